/*
 * Mutable holder for a datacenter's name, managed object id and notification. Callers assign the
 * public string arrays hosts, vms, nws and clusters directly. No value is checked or copied.
 */
package com.melsatra.infrastructure.vcenter;

public class DCInfo {
	// All DC information
	private String dcName;
	private String managedObjectId;
	private String notification;
	public String[] hosts;
	public String[] vms;
	public String[] nws;
	public String[] clusters;

	public void setdcName(String dc_name) {
		this.dcName = dc_name;
	}

	public void setdcManagedObjectId(String managed_object_id) {
		this.managedObjectId = managed_object_id;
	}

	public void setNotification(String notif) {
		this.notification = notif;
	}

	public String getdcName() {
		return this.dcName;
	}

	public String getdcManagedObjectId() {
		return this.managedObjectId;
	}

	public String getNotification() {
		return this.notification;
	}
}
