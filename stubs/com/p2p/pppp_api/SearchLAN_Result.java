// Stand-in for the vendor P2P library's LAN search result (native PPPP library, not available here).
package com.p2p.pppp_api;

public class SearchLAN_Result
{
	private final String devId;
	private final String modelName;
	private final String ipAddr;

	public SearchLAN_Result(byte[] did, String model, String ip) {
		devId = new String(did);
		modelName = model;
		ipAddr = ip;
	}

	public String getDevId() {
		return devId;
	}

	public String getModelName() {
		return modelName;
	}

	public String getIPAddr() {
		return ipAddr;
	}
}
