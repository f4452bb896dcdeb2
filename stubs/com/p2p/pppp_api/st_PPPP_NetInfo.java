// Stand-in for the vendor P2P library's network-detect result (native PPPP library, not available here).
package com.p2p.pppp_api;

public class st_PPPP_NetInfo
{
	String myLanIP = "";
	String myWanIP = "";
	int natType;

	public String getMyLanIP() {
		return myLanIP;
	}

	public String getMyWanIP() {
		return myWanIP;
	}

	public int getNatType() {
		return natType;
	}
}
