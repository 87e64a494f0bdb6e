/*
 * Pairs a name with a managed object id through the dvs-prefixed accessors, storing and returning
 * both unchanged.
 */
package com.melsatra.infrastructure.vcenter;

public class DVSInfo {
	private String dvsName;
	private String managedObjectId;
	
	public void setdvsName(String dvs_name) {
		this.dvsName = dvs_name;
	}

	public void setdvsManagedObjectId(String managed_object_id) {
		this.managedObjectId = managed_object_id;
	}

	public String getdvsName() {
		return this.dvsName;
	}

	public String getdvsManagedObjectId() {
		return this.managedObjectId;
	}	
}
