/*
 * Mutable record of one port group: name, datacenter name and uuid, managed object id, VLAN id,
 * switch name, dvs flag, port count, auto expand flag and notification, each with a setter and
 * getter. vlan_id_range is a public NumericRange array held apart from the single vlan_id. vms and
 * hosts are package-private arrays without accessors.
 */
package com.melsatra.infrastructure.vcenter;

import com.vmware.vim25.NumericRange;

public class PGInfo {
	// All pg information
	private String pgName;
	private String dcName;
	private String dcUuid;
	private String managedObjectId;
	/**
	 * Nothing here ties this single id to vlan_id_range; callers decide which of the two to fill,
	 * and unset fields stay at 0 or null.
	 */
	private int vlan_id;
	private String switch_name;
	private boolean dvs;
	/**
	 * Set only through setNumPorts and 0 until then.
	 */
	private int num_ports;
	private boolean auto_expand;
	private String notification;
	public NumericRange[] vlan_id_range;
	String vms[];		// VMs connected to this pg
					// TODO : peer nics
	String hosts[];		// hosts attached to this pg

	public void setpgName(String pg_name) {
		this.pgName = pg_name;
	}

	public void setdcName(String dc_name) {
		this.dcName = dc_name;
	}

	public void setdcUuid(String dc_uuid) {
		this.dcUuid = dc_uuid;
	}
	
	public void setpgManagedObjectId(String managed_object_id) {
		this.managedObjectId = managed_object_id;
	}

	public void setpgVlan(int vlan_id) {
		this.vlan_id = vlan_id;
	}

	public void setSwitchName(String switch_name) {
		this.switch_name = switch_name;
	}
	
	public void setDvs(boolean dvs) {
		this.dvs = dvs;
	}

	public void setAutoExpand(boolean auto_expand) {
		this.auto_expand = auto_expand;
	}

	public void setNotification(String notif) {
		this.notification = notif;
	}

	public void setNumPorts(int ports) {
		this.num_ports = ports;
	}
	
	public String getpgName() {
		return this.pgName;
	}

	public String getdcName() {
		return this.dcName;
	}

	public String getdcUuid() {
		return this.dcUuid;
	}
	
	public String getpgManagedObjectId() {
		return this.managedObjectId;
	}

	public int getpgVlan() {
		return this.vlan_id;
	}

	public String getNotification() {
		return this.notification;
	}
	
	public String getSwitchName() {
		return this.switch_name;
	}
	
	public boolean getDvs() {
		return this.dvs;
	}

	public boolean getAutoExpand() {
		return this.auto_expand;
	}

	public int getNumPorts() {
		return this.num_ports;
	}
}
