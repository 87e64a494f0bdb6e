/*
 * Plain holder for a virtual NIC's MAC address and port group name, plus a flag marking it as the
 * management NIC, each stored and returned unchanged.
 */
package com.melsatra.infrastructure.vcenter;

public class VCenterVirtualNic {
	public VCenterVirtualNic() {}
	
	String mac_addr;
	String port_group;
	/**
	 * The flag is false until setvNicMgmt(true) is called.
	 */
	boolean mgmt_vNic;
	VCenterIPAddr vnic_ip;
	
	public void setvNicMac(String mac_addr) {
		this.mac_addr = mac_addr;
	}
	
	public void setvNicPortgroup(String port_group) {
		this.port_group = port_group;
	}

	public void setvNicMgmt(boolean mgmt_nic) {
		this.mgmt_vNic = mgmt_nic;
	}
	
	public String getvNicMac() {
		return mac_addr;
	}
	
	public String getvNicPortgroup() {
		return port_group;
	}
	
	public boolean getvNicMgmt() {
		return this.mgmt_vNic;
	}
}
