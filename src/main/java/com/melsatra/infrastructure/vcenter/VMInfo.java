/*
 * Carries one virtual machine's properties as a mutable bean: each setter stores its value as
 * given and the matching getter returns it, with no validation or derived state. Most fields start
 * at Java defaults (null, 0, false); only ver is set, to 1, by the package-private constructor, so
 * instances are created only inside this package and setVer can replace that value. The NIC list
 * is a public array field with no accessor and stays null until a caller assigns it.
 */
package com.melsatra.infrastructure.vcenter;

public class VMInfo {
	private String vmName;
	private String vmUUID;
	
	private String   vmPowerState;
	private String   managedObjectId;
	private String   host;
	private String   notification;
	private String   datacenter;
	private String   dc_uuid;
	private String   dc_mor;
	private String   vAppName;
	private String   vAppVendor;
	private String   controllerIPAddr;
	private String   controllerClusterUuid;
	private String   se_type;
	private String   connectionState;
	
	private int      num_cpu;
	private int      cpu_shares;
	/**
	 * Reservations and memory are held as long, while shares and CPU count are int; each setter
	 * takes the same width, so nothing is narrowed here.
	 */
	private long     cpu_reservation;
	private long     memory;
	private int      mem_shares;
	private long     memory_reservation;
	private boolean  controller;
	/**
	 * Reads 1 unless setVer replaces it, since the constructor and setVer are the only writers.
	 */
	private int      ver;

  private boolean  se_vm;
  private boolean  template;

	/**
	 * Public and directly assignable, so callers read or replace it without a getter; nothing here
	 * copies it or checks its length.
	 */
	public NicInfo[] vm_nic;

	VMInfo () {
	  this.ver = 1;
	}
	
	public void setvmName(String vm_name) { this.vmName = vm_name; }
	
	public void setvmUUID(String vm_uuid) { this.vmUUID = vm_uuid; }
	public void setvmPowerState(String vm_power_state) { this.vmPowerState = vm_power_state; }
	public void setvmManagedObjectId(String managed_object_id) { this.managedObjectId = managed_object_id; }
	public void setHost(String host) { this.host = host; }
	
	public void setvmNotification(String notification) { this.notification = notification; }
	public void setvmDatacenter(String datacenter) { this.datacenter = datacenter; }
	public void setvmDcUuid(String dc_uuid) { this.dc_uuid = dc_uuid; }
	public void setvmDcmor(String dc_mor) { this.dc_mor = dc_mor; }
	public void setvmvAppName(String vappname) { this.vAppName = vappname; }
	public void setvmvAppVendor(String vappvendor) { this.vAppVendor = vappvendor; }
	public void setControllerIPAddr(String controller_ip_addr) { this.controllerIPAddr = controller_ip_addr; }
	public void setControllerClusterUuid(String controller_cluster_uuid) { this.controllerClusterUuid = controller_cluster_uuid; }
	public void setSeType(String se_type) { this.se_type = se_type; }

	public void setConnectionState(String connection_state) { this.connectionState = connection_state; }

	public void setsevm(boolean se_vm) { this.se_vm = se_vm; }
	public void settemplate(boolean template) { this.template = template; }

	/**
	 * Numeric setters accept any value, including zero and negatives; a numeric getter called
	 * before its setter returns 0, and a boolean one returns false.
	 */
	public void setnumcpu(int num_cpu) { this.num_cpu=num_cpu; }
	public void setcpushares(int cpu_shares) { this.cpu_shares=cpu_shares; }
	public void setcpureservation(long cpu) { this.cpu_reservation=cpu; }
	public void setmem(long mem) { this.memory = mem; }
	public void setmemshares(int mem_shares) { this.mem_shares = mem_shares; }

	public void setmemreservation(long mem) { this.memory_reservation=mem; }

	public void setcontroller(boolean cntlr) { this.controller=cntlr; }
	
	public void setVer(int ver) { this.ver=ver; }
	
	public String getvmName() {  return vmName;  }
	public String getvmUUID() {  return vmUUID;  }
	public String getvmPowerState() {  return vmPowerState;  }
	public String getvmManagedObjectId() {  return managedObjectId;  }  
  public String getHost() {  return host;  }  
	
	public String getvmNotification() {  return notification;  }
	public String getvmDatacenter() {  return datacenter;  }
	public String getvmDcUuid() {  return dc_uuid;  }
	public String getvmDcmor() {  return dc_mor;  }
	public String getvmvAppName() {  return vAppName;  }
	public String getvmvAppVendor() {  return vAppVendor;  }
	public String getControllerIPAddr() {  return controllerIPAddr;  }	
	public String getControllerClusterUuid() {  return controllerClusterUuid;  }	
	public String getSeType() {	return se_type;	}	


  public boolean getsevm() {  return se_vm;  }
  public boolean gettemplate() {  return template;  }

  public int getnumcpu() {  return num_cpu; }
  public int getcpushares() {  return cpu_shares;  }
  public long getcpureservation() {  return cpu_reservation;   }  
   
	public String getConnectionState() {  return connectionState;  }
	public long getmem() { return memory; }
	public int getmemshares() { return mem_shares; }
	public long getmemreservation() { return memory_reservation; }

	public boolean getcontroller() {  return controller;  }
	
	public int getVer() {  return ver;  }
	
}
