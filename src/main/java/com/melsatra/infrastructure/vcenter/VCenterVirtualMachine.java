/*
 * Plain holder for a virtual machine's name, uuid, managed object id, power state, type,
 * notification and host. Each value passes through its setter and getter unchanged. A public list
 * holds its virtual NICs.
 */
package com.melsatra.infrastructure.vcenter;

import java.util.ArrayList;
import java.util.List;

public class VCenterVirtualMachine {
	public VCenterVirtualMachine() {}
	
	String name;
	String vmuuid;
	String ManagedObjId;
	String PowerState;
	/**
	 * The type stays 1 on any object whose setVMType is never called.
	 */
	int vm_type=1;
	String notification;
	String host;
	
	/**
	 * The list is public and mutable, so callers add VCenterVirtualNic entries directly rather
	 * than through a setter.
	 */
	public List<VCenterVirtualNic> vNics = new ArrayList<VCenterVirtualNic>();
	
	public void setVMName(String vm_name) {
		this.name = vm_name;
	}
		
	public void setVMUuid(String vm_uuid) {
		this.vmuuid = vm_uuid;
	}
	
	public void setVMManagedObjId(String vm_obj_id) {
		this.ManagedObjId = vm_obj_id;
	}
	
	public void setVMPowerState(String vm_powerstate) {
		this.PowerState = vm_powerstate;
	}
	
	public void setVMType(int vm_type) {
		this.vm_type = vm_type;
	}
	
	public void setVMNotification(String vm_notification) {
		this.notification = vm_notification;
	}
	
	public void setVMHost(String host) {
		this.host = host;
	}
	
	public String getVMName() {
		return this.name;
	}
	
	public String getVMUuid() {
		return this.vmuuid;
	}
	
	public String getVMManagedObjId() {
		return this.ManagedObjId;
	}
	
	public String getVMPowerState() {
		return this.PowerState;
	}
	
    public int getVMType() {
		return this.vm_type;
	}
	
    public String getVMNotification() {
    	return this.notification;
    }
    
    public String getVMHost() {
    	return this.host;
    }
}
