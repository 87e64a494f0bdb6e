/*
 * Holds what discovery reported about a peer switch: which protocol produced it, device, chassis,
 * port, management address and system name. Each is stored and returned as given.
 */
package com.melsatra.infrastructure.vcenter;

public class PeerSwitchInfo {
	
	/**
	 * Three discovery types; UNKNOWN is the value besides CDP and LLDP.
	 */
	public enum DiscType {
		CDP,
		LLDP,
		UNKNOWN
	}
	
	//Peer switch discovery information
	private DiscType cdp;
	private String device;
	private String chassis;
	private String port;
	private String mgmtaddr;
	private String systemname;
	
	public void setCdp(DiscType cdp) {
		this.cdp = cdp;
	}

	public void setDevice(String device) {
		this.device = device;
	}

	public void setChassis(String chassis) {
		this.chassis = chassis;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public void setMgmtAddr(String mgmtaddr) {
		this.mgmtaddr = mgmtaddr;
	}
	
	public void setSystemName(String systemname) {
		this.systemname = systemname;
	}

	public DiscType getCdp() {
		return this.cdp;
	}

	public String getDevice() {
		return this.device;
	}

	public String getChassis() {
		return this.chassis;
	}

	public String getPort() {
		return this.port;
	}

	public String getMgmtAddr() {
		return this.mgmtaddr;
	}
	
	public String getSystemName(){
		return this.systemname;
	}

}
