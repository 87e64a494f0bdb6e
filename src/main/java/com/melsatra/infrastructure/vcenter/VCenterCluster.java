/*
 * Plain holder for a cluster's name and managed object id, set and read through paired accessors,
 * plus a public list of host strings that callers change directly.
 */
package com.melsatra.infrastructure.vcenter;

import java.util.ArrayList;
import java.util.List;

public class VCenterCluster {
	public VCenterCluster() {}
	
    String name;
    String ManagedObjId;
    public List<String> hosts = new ArrayList<String>();
    
    public void setClusterName(String cluster_name) {
    	this.name = cluster_name;
    }
    
    public void setClusterManagedObjId(String managed_object_id) {
    	this.ManagedObjId = managed_object_id;
    }

    public String getClusterName() {
    	return this.name;
    }
    
    public String getClusterManagedObjId() {
    	return this.ManagedObjId;
    }
    
 }
