// Stand-in for the vendor P2P library's session info type (native PPPP library, not available here).
package com.p2p.pppp_api;

public class st_PPPP_Session
{
	int mode; // 0 = P2P direct, 1 = relay; the stand-in always connects directly

	public int getMode() {
		return mode;
	}
}
