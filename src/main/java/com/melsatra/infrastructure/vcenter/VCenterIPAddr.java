/*
 * Plain holder for an IP address string with an integer type and an integer netmask, stored and
 * returned unchanged with no parsing or validation.
 */
package com.melsatra.infrastructure.vcenter;

public class VCenterIPAddr {
	public VCenterIPAddr() {}
	
	int ip_addr_type;
	String ip_addr;
	int ip_netmask;
         
	
	 public void setIPAddrType(int ip_addr_type) {
		 this.ip_addr_type = ip_addr_type;
	 }
	 
	 public void setIpAddr(String ip_addr) {
		 this.ip_addr = ip_addr;
	 }
	 
	 public void setIpNetmask(int ip_netmask) {
		 this.ip_netmask = ip_netmask;
	 }
	 
	 public int getIPAddrType() {
		 return this.ip_addr_type;
	 }
	 
	 public String getIpAddr() {
		 return this.ip_addr;
	 }

	 public int getIPNetmask() {
		 return this.ip_netmask;
	 }
	 
}
