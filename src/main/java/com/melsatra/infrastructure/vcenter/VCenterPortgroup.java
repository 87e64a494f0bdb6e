/*
 * Plain holder for a port group's name, managed object id and dvs string, plus a public list of
 * virtual machine strings that callers fill directly.
 */
package com.melsatra.infrastructure.vcenter;

import java.util.ArrayList;
import java.util.List;

public class VCenterPortgroup {
	public VCenterPortgroup() {}
	
	String name;
	String ManagedObjId;
	String dvs;
	public List<String> virtual_machines = new ArrayList<String> ();
	
	public void setPgName(String pg_name) {
		this.name = pg_name;
	}
	
	public void setPgManagedObjId(String managed_obj) {
		this.ManagedObjId = managed_obj;
	}
	
    public void setPgDVS(String dvs) {
		this.dvs = dvs;
	}
	
	public String getPgName() {
		return this.name;
	}
	
	public String getPgManagedObjId() {
		return this.ManagedObjId;
	}
	
    public String getPgDVS() {
		return this.dvs;
	}
	
}
