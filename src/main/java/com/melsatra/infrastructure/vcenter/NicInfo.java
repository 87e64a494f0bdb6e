/*
 * Holds one vNic's MAC, port group name and that group's mor, label, connected flag and management
 * flag, set and read through plain accessors. The ip_address array has no accessor and is reached
 * directly within the package.
 */
package com.melsatra.infrastructure.vcenter;

public class NicInfo {
	String mac_addr;
	String port_group;
	String managed_obj_id;
	String label;
	boolean connected;
	boolean mgmt_vNic;//true: management vNic
	VCenterIPAddr[] ip_address;

	public void setvNicMac(String mac_addr) {
		this.mac_addr = mac_addr;
	}

	public void setvNicPortgroup(String port_group) {
		this.port_group = port_group;
	}

	public void setvNicMgmt(boolean mgmt_nic) {
		this.mgmt_vNic = mgmt_nic;
	}

	/**
	 * setvNicPgMor and getvNicPgMor write and read managed_obj_id.
	 */
	public void setvNicPgMor(String managed_obj_id) {
		this.managed_obj_id = managed_obj_id;
	}
	
	public void setConnected(boolean connected) {
		this.connected = connected;
	}
	
	public void setLabel(String label) {
		this.label = label;
	}
	
	public String getvNicMac() {
		return this.mac_addr;
	}

	public String getvNicPortgroup() {
		return this.port_group;
	}

	public boolean getvNicMgmt() {
		return this.mgmt_vNic;
	}

	public String getvNicPgMor() {
		return this.managed_obj_id;
	}
	
	public boolean getConnected(){
		return this.connected;
	}
	
	public String getLabel() {
		return label;
	}
}
