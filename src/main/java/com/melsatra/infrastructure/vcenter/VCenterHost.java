/*
 * Plain holder for a host's name, managed object id and the name of its cluster, each set and read
 * through paired accessors with no checks.
 */
package com.melsatra.infrastructure.vcenter;

public class VCenterHost {
	public VCenterHost() {}
	
    String Name;
    String ManagedObjId;
    String ClusterName;
                
    public void setName(String host_name) {
    	this.Name = host_name;
    }
    
    public void setManagedObjId(String managed_object_id) {
    	this.ManagedObjId = managed_object_id;
    }
    
    public void setClusterName(String cluster_name) {
    	this.ClusterName = cluster_name;
    }
    
    public String getName() {
    	return this.Name;
    }
    
    public String getManagedObjId() {
    	return this.ManagedObjId;
    }
    
    public String getClusterName() {
    	return this.ClusterName;
    }
}
