/*
 * Mutable record of one host. It holds identity (name, managed object id, cluster name and uuid,
 * datacenter name), CPU package, core and thread counts, hz and mem, maintenance, power and
 * connection state, and a notification, each with a plain setter and getter. The port group names
 * and mors, pnics, mgmtPortgroups and vm_mors are package-private arrays with no accessors, so
 * code in the same package assigns and reads them directly.
 */
package com.melsatra.infrastructure.vcenter;

public class HostInfo {
	//All Host Information
	private String hostName;
	private String managedObjectId;
	private String clusterName;
	private String clusterUuid;
	private String dcName;
	private int numCpuPackages;
	private int numCpuCores;
	private int numCpuThreads;
	/**
	 * hz and mem are longs stored exactly as passed, with no unit conversion here.
	 */
	private long hz;
	private long mem;
	/**
	 * Defaults to false, as the int counts default to 0, until the setter runs.
	 */
	private boolean maintenanceMode; // true or false
	private String powerState;
	private String connectionState;
	private String notification;
	/**
	 * portGroups and portGroupMors are separate arrays; nothing in this class keeps their lengths
	 * or order in step.
	 */
	String portGroups[];
	String portGroupMors[];
	/**
	 * Each entry is a PeerSwitchInfo record.
	 */
	PeerSwitchInfo[] pnics;
	String[] mgmtPortgroups;
	String[] vm_mors;
	
	public void sethostName(String host_name) {
		this.hostName = host_name;
	}

	public void setManagedObjectId(String managed_object_id) {
		this.managedObjectId = managed_object_id;
	}

	public void setClusterUuid(String cluster_uuid) {
		this.clusterUuid = cluster_uuid;
	}
	
	public void setclusterName(String cluster_name) {
		this.clusterName = cluster_name;
	}

	public void setdcName(String dc_name) {
		this.dcName = dc_name;
	}

	public void setCpuPackages(int num_cpu_packages) {
		this.numCpuPackages = num_cpu_packages;
	}

	public void setCpuCores(int num_cpu_cores) {
		this.numCpuCores = num_cpu_cores;
	}

	public void setCpuThreads(int num_cpu_threads) {
		this.numCpuThreads = num_cpu_threads;
	}

	public void setCpuHz(long hz) {
		this.hz = hz;
	}

	public void setMem(long mem) {
		this.mem = mem;
	}

	public void setPowerState(String power_state) {
		this.powerState = power_state;
	}
	
	public void setConnectionState(String connection_state) {
		this.connectionState = connection_state;
	}
	public void setMaintenanceMode(boolean maintenance_mode) {
		this.maintenanceMode = maintenance_mode;
	}

	public void setNotification(String notif) {
		this.notification = notif;
	}

	public String gethostName() {
		return this.hostName;
	}

	public String getManagedObjectId() {
		return this.managedObjectId;
	}

	public String getClusterUuid() {
		return this.clusterUuid;
	}
	
	public String getclusterName() {
		return this.clusterName;
	}

	public String getdcName() {
		return this.dcName;
	}

	public int getCpuPackages() {
		return this.numCpuPackages;
	}

	public int getCpuCores() {
		return this.numCpuCores;
	}

	public int getCpuThreads() {
		return this.numCpuThreads;
	}

	public long getCpuHz() {
		return this.hz;
	}

	public long getMem() {
		return this.mem;
	}

	public String getPowerState() {
		return this.powerState;
	}
	
	public String getConnectionState() {
		return this.connectionState;
	}
	public boolean getMaintenanceMode() {
		return this.maintenanceMode;
	}

	public String getNotification() {
		return this.notification;
	}
}
