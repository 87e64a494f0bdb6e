/*
 * Mutable holder for one cluster's name, its datacenter's name and uuid, its managed object id and
 * a notification string, filled through paired setters and getters with no checks. host_uuids is a
 * public array assigned directly.
 */
package com.melsatra.infrastructure.vcenter;

public class ClusterInfo {
	//All Cluster Information
	private String clusterName;
	private String dcName;
	private String dcUuid;
	/**
	 * Read and written through setclusterManagedObjectId and getclusterManagedObjectId.
	 */
	private String managedObjectId;
	private String notification;
	public String[] host_uuids;

	public void setclusterName(String cluster_name) {
		this.clusterName = cluster_name;
	}

	public void setdcName(String dc_name) {
		this.dcName = dc_name;
	}

	public void setdcUuid(String dc_uuid) {
		this.dcUuid = dc_uuid;
	}

	public void setclusterManagedObjectId(String managed_object_id) {
		this.managedObjectId = managed_object_id;
	}

	public void setNotification(String notif) {
		this.notification = notif;
	}

	public String getclusterName() {
		return this.clusterName;
	}

	public String getdcName() {
		return this.dcName;
	}

	public String getdcUuid() {
		return this.dcUuid;
	}
	
	public String getclusterManagedObjectId() {
		return this.managedObjectId;
	}

	public String getNotification() {
		return this.notification;
	}
}
