/*
 * Creates a service-engine virtual machine on one vCenter host, either by importing an OVF
 * descriptor and streaming its disk files over an HttpNfc lease or, when a source VM name is set,
 * by cloning that VM. InitializeCreateSEVMVCenterConnection must run first, because it opens the
 * ServiceInstance, stores the cloud and records the API version that vmWareCreateAVISEfromOVF and
 * its helpers rely on. Before anything is created, the host's CPU and memory reservations are
 * checked against its capacity. Those totals include other creations in the cloud's outstanding
 * list that are already reporting progress on the same host. After the VM exists,
 * performPostVmCreationTasks resizes it, rewires its NICs and polls for its UUID. Each status the
 * main flow returns is produced by returnStatus, which logs out the connection, and
 * StopVcenterUpload may be called from another thread to abort an upload.
 */
package com.melsatra.infrastructure.vcenter;

import com.melsatra.protobuf.ViMgrCommon;
import com.vmware.vim25.AboutInfo;
import com.vmware.vim25.AlreadyExists;
import com.vmware.vim25.ArrayUpdateOperation;
import com.vmware.vim25.DatastoreSummary;
import com.vmware.vim25.DistributedVirtualSwitchPortConnection;
import com.vmware.vim25.DuplicateName;
import com.vmware.vim25.HostConfigFault;
import com.vmware.vim25.HostCpuInfo;
import com.vmware.vim25.HostHardwareInfo;
import com.vmware.vim25.HostNetworkConfig;
import com.vmware.vim25.HostNetworkPolicy;
import com.vmware.vim25.HostPortGroupConfig;
import com.vmware.vim25.HostPortGroupSpec;
import com.vmware.vim25.HostVirtualSwitchConfig;
import com.vmware.vim25.HostVirtualSwitchSpec;
import com.vmware.vim25.HttpNfcLeaseDeviceUrl;
import com.vmware.vim25.HttpNfcLeaseInfo;
import com.vmware.vim25.HttpNfcLeaseState;
import com.vmware.vim25.InvalidName;
import com.vmware.vim25.InvalidProperty;
import com.vmware.vim25.KeyValue;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.NotFound;
import com.vmware.vim25.OvfConsumerOstNode;
import com.vmware.vim25.OvfCreateImportSpecParams;
import com.vmware.vim25.OvfCreateImportSpecResult;
import com.vmware.vim25.OvfFileItem;
import com.vmware.vim25.OvfNetworkInfo;
import com.vmware.vim25.OvfNetworkMapping;
import com.vmware.vim25.OvfParseDescriptorParams;
import com.vmware.vim25.OvfParseDescriptorResult;
import com.vmware.vim25.ResourceAllocationInfo;
import com.vmware.vim25.ResourceInUse;
import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.TaskInfo;
import com.vmware.vim25.TaskInfoState;
import com.vmware.vim25.VAppPropertyInfo;
import com.vmware.vim25.VAppPropertySpec;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualDeviceBackingInfo;
import com.vmware.vim25.VirtualDeviceConfigSpec;
import com.vmware.vim25.VirtualDeviceConfigSpecOperation;
import com.vmware.vim25.VirtualDeviceConnectInfo;
import com.vmware.vim25.VirtualDisk;
import com.vmware.vim25.VirtualDiskFlatVer2BackingInfo;
import com.vmware.vim25.VirtualEthernetCard;
import com.vmware.vim25.VirtualEthernetCardDistributedVirtualPortBackingInfo;
import com.vmware.vim25.VirtualEthernetCardNetworkBackingInfo;
import com.vmware.vim25.VirtualMachineCloneSpec;
import com.vmware.vim25.VirtualMachineConfigInfo;
import com.vmware.vim25.VirtualMachineConfigSpec;
import com.vmware.vim25.VirtualMachinePowerState;
import com.vmware.vim25.VirtualMachineRelocateSpec;
import com.vmware.vim25.VirtualMachineRuntimeInfo;
import com.vmware.vim25.VirtualMachineStorageInfo;
import com.vmware.vim25.VirtualMachineUsageOnDatastore;
import com.vmware.vim25.VmConfigInfo;
import com.vmware.vim25.VmConfigSpec;
import com.vmware.vim25.mo.ComputeResource;
import com.vmware.vim25.mo.Datacenter;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.DistributedVirtualPortgroup;
import com.vmware.vim25.mo.DistributedVirtualSwitch;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.HostNetworkSystem;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.HttpNfcLease;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.Network;
import com.vmware.vim25.mo.ResourcePool;
import com.vmware.vim25.mo.ServerConnection;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.Task;
import com.vmware.vim25.mo.VirtualMachine;
import com.vmware.vim25.mo.util.MorUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.rmi.RemoteException;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.utils.IOUtils;
import org.apache.log4j.Logger;

/**
 * Holds the inputs and working state for a single VM creation. The public fields act as inputs to
 * vmWareCreateAVISEfromOVF, and several are overwritten during the run, such as hostName, ovfFile,
 * sevmFolder, cpuReservation, se_ver, vmUuid, progressPercent and status_string.
 */
public class VCMgrCreateVMFromOVAParams extends vCenterObj
{
   /**
    * Chunk size in bytes (64 KiB) for the HTTPS chunked streaming mode in uploadVmdkFile, and the
    * upper bound of its read buffer.
    */
   private final int CHUNK_LEN = 65536;
   /**
    * Created and started only after the import lease is ready. uploadVmdkFile pushes cumulative
    * percentages into it, and it is interrupted and joined on each exit from the upload phase.
    */
   public VIMgrLeaseProgressUpdater leaseUpdater;
   private ServiceInstance si;
   private Folder rootFolder;
   static Logger logger = Logger.getLogger(VCMgrCreateVMFromOVAParams.class.getName());
   /**
    * Abort flag set by StopVcenterUpload from another thread. Every read and write goes through
    * this object's monitor, and the flag is checked after each chunk in uploadVmdkFile and after
    * each file in the upload loop.
    */
   private boolean stop_upload = false;
   /**
    * API version reported by vCenter, replaced during connection setup. performPostVmCreationTasks
    * parses its major number to decide whether to turn off UPT compatibility on the NICs.
    */
   private String apiVer = "5.1";

   public String vmName;
   public String hostMOR;
   public String hostName = "";
   public String ovfFile;
   public String controllerIp;
   public String controllerClusterUuid;
   public String gateway = "";
   public String dns = "";
   public String ipAddr = "";
   public String netmask = "";
   public String defaultValue = "";
   public int num_se_cores;
   /**
    * Port-group MOR values, one per data NIC. performPostVmCreationTasks maps entry i to the NIC
    * after the first one (index i+1). In apicMode the array is replaced by nine copies of the
    * internal network's MOR value.
    */
   public String[] vnicPortGroups;
   public String rm_cookie;
   /**
    * Host CPU frequency in MHz: the hardware Hz divided by 1,000,000, so 2,400,000,000 Hz gives
    * 2400. It is multiplied by hostCores for capacity and by num_se_cores for the reservation.
    */
   public int hostCpuMhz;
   public int hostCores;
   public boolean performCpuReserv = false;
   /**
    * MHz the new VM needs, computed as num_se_cores times hostCpuMhz. Other concurrent creations
    * read it from the outstanding list when they total the host's reservations.
    */
   public long cpuReservation;
   /**
    * Memory for the new VM. It is passed as MemoryMB to the reconfigure, used as the reservation
    * when performMemReserv is set, and summed by concurrent creations on the same host.
    */
   public long numMem;
   public boolean performMemReserv = false;
   /**
    * Approximate flat deployment size taken from the parsed descriptor; it is passed to the
    * cloud's datastore check as the space the disks need.
    */
   public long sevmVmdkFileSize;
   /**
    * Requested disk capacity in KB. Only values above 10*1024*1024 add a disk edit in
    * performPostVmCreationTasks.
    */
   public int sevmDiskSizeKb;
   /**
    * Host memory as the hardware byte count divided by 1,000,000, so 68,719,476,736 bytes becomes
    * 68,719.
    */
   public long hostMemSize;
   /**
    * Datastore chosen by the cloud's CheckHostDatastore. A null result stops the flow before any
    * VM is created; otherwise this datastore receives the import or the clone.
    */
   private Datastore host_ds_used = null;
   /**
    * Slash-separated folder path under the datacenter's VM folder. An empty value is replaced with
    * a fixed default folder name during creation.
    */
   public String sevmFolder;
   public String internal;
   public String seMgmtNw; 
   /**
    * Names translated to datastore MOR values inside the discovered datacenter before the
    * datastore check. Its length is read unconditionally, so it must not be null; an empty array
    * sends a null list to the check.
    */
   public String[] hostDatastoreNames = null;
   public boolean include = false;
   public ViMgrCommon.VcenterDatastoreMode ds_mode;
   public boolean apicMode = false;
   public String sevmName = "";
   /**
    * Version passed to the cloud's UUID lookup. It is reset to 1 for each OVF import, overwritten
    * by the descriptor's version property when present, and set to 2 after a clone.
    */
   public int se_ver = 1;
   public boolean cpu_socket_affinity = false;
   public String dcName;
   /**
    * Placeholder until the VM is found. It is then replaced by the VM's config UUID, and later by
    * the value that the cloud's retrieveVmUuid returns.
    */
   public String vmUuid = "Unknown";
   /**
    * Percent of the current step: uploaded bytes for an OVF import, or the clone task's reported
    * progress. A non-zero value makes this creation count against its host when other creations
    * total reservations.
    */
   public int progressPercent;
   /**
    * Human-readable outcome for the caller. Failing steps overwrite it, and returnStatus records
    * the final message.
    */
   public String status_string;
   /**
    * Cloud context that supplies the outstanding-creation list and its lock, OVF reading,
    * datastore selection and UUID lookup.
    */
   public vCenterCloud cloud;

   /**
    * Must succeed before vmWareCreateAVISEfromOVF, which relies on si, rootFolder, cloud and
    * apiVer. Any exception while connecting, applying the timeout or reading AboutInfo returns
    * SEVM_CREATE_FAILURE with a message and leaves rootFolder unset. The cloud is stored only
    * after the timeout has been applied.
    */
   public ViMgrCommon.VCENTER_MGR_STATUS InitializeCreateSEVMVCenterConnection(String urlStr, String Name, String Password, vCenterCloud cloud)
   {
      try
      {
         this.si = new ServiceInstance(new URL(urlStr), Name, Password,
               false);
         VC_Mgr.vCenterSetSiTimeout(this.si);
	      this.cloud = cloud;
         AboutInfo about = this.si.getAboutInfo();
         this.apiVer = about.getApiVersion();
      }
      catch (Exception e)
      {
         logger.info("ServiceInstance() Error..." + e.toString());
         VC_Mgr.storeException("ServiceInstance() Error..."+ e.toString(), e);
         status_string = "Could not connect to vCenter : " + urlStr; 
         return ViMgrCommon.VCENTER_MGR_STATUS.SEVM_CREATE_FAILURE;
      }
      // Reached only after a successful connect; the root folder is the starting point for the
      // management-network lookup.
      this.rootFolder = this.si.getRootFolder();
      return ViMgrCommon.VCENTER_MGR_STATUS.SEVM_SUCCESS;
   }

   /**
    * Only raises the flag. The running upload notices it after its current chunk, and the upload
    * loop then aborts the lease and returns SEVM_CREATE_FAIL_ABORTED.
    */
   public void StopVcenterUpload()
   {
      synchronized (this)
      {
         this.stop_upload = true;
      }
   }

   /**
    * Powers the VM off if its runtime reports poweredOn, then destroys it. A failed or throwing
    * power-off returns without attempting the destroy. Destroy failures are only stored, so
    * callers get no result and continue with their own failure status.
    */
   public void destroyVM(VirtualMachine vm)
   {
      if (vm == null)
      {
         logger.info("VM Null");
         return;
      }

      // The power state is compared by its string form, case-insensitively. A null runtime skips
      // straight to the destroy.
      if((vm.getRuntime() != null) && vm.getRuntime().getPowerState().toString().equalsIgnoreCase("poweredOn"))
	   {
	      try
	      {
	         VC_Mgr.answerVcenterPossibleVMQuestion(vm);
	         Task task_poweroff = vm.powerOffVM_Task();
	         String result_str = task_poweroff.waitForTask();
	         logger.info("Power Off SE VM result -> : " + result_str);
	         if (result_str != Task.SUCCESS)
	         {
	            try
	            {
	               TaskInfo taskinfo = task_poweroff.getTaskInfo();
	               logger.info(taskinfo.getError().getFault().getFaultMessage()[0].getMessage());
	               logger.info(taskinfo.getError().getFault().getFaultMessage()[0].getKey());
	            }
	            catch(Exception e)
	            {
	               logger.info("Could not retrieve TaskInfo");
	               VC_Mgr.storeException("Could not Power off VM : " + vm.getName(), e);
	            }
	            logger.info("Could not Power off VM : "+ vm.getName());
	            return;
	         }
	      }
	      catch (Exception e)
	      {
	         VC_Mgr.storeException("Could not Power off VM : " + vm.getName(), e);
	         return;
	      }
	   }
      // The destroy is attempted when the VM was not powered on or when the power-off task
      // succeeded.
      try
      {
         Task destroy_vm_task = vm.destroy_Task();
         String result = destroy_vm_task.waitForTask();
         if (result == Task.SUCCESS)
            logger.info("Deleted VM :");
	   } catch(Exception e) {
         VC_Mgr.storeException("Could not Destroy VM ", e);
	   }
	   return;
	}
	
	
	/**
	 * Walks or builds the folder path one segment per call, with level indexing into the split
	 * path. Empty segments from leading or doubled slashes are skipped, an existing child is
	 * matched case-insensitively, and a missing child is created. For example, '/A//B' splits into
	 * '', 'A', '', 'B' and yields parent/A/B, creating A and B if needed.
	 */
	public Folder retrieveFolderforSEVM(Folder parentFolder, String path, int level)
	                                                                         throws InvalidName, DuplicateName, RuntimeFault, RemoteException {
		
	   String[] path_tokens = path.split("/");
	   if (level == path_tokens.length)
			return parentFolder;
		
		String sevm_folder = path_tokens[level];
		
		if (sevm_folder.length() == 0) {
			return retrieveFolderforSEVM(parentFolder, path, level+1);
		}

		
		ManagedEntity[] ChildFolder = parentFolder.getChildEntity();
		for (int k=0;k<ChildFolder.length;k++){
			if (ChildFolder[k].getName().equalsIgnoreCase(sevm_folder)) {
				logger.info("Folder : "+sevm_folder+" found ");
				return retrieveFolderforSEVM((Folder)ChildFolder[k], path, level+1);
			}
		}
		
		Folder newChildFolder = parentFolder.createFolder(sevm_folder);
		return retrieveFolderforSEVM(newChildFolder, path, level+1);
	}

   /**
    * Terminal step for every status of the main flow. It logs and stores the message, then logs
    * out the server connection, so no vCenter call may follow it on this instance.
    */
   public ViMgrCommon.VCENTER_MGR_STATUS returnStatus(String status_str, ViMgrCommon.VCENTER_MGR_STATUS status)
   {
      logger.info(status_str);
      status_string = status_str;
      this.si.getServerConnection().logout();
      return status;
   }
   
   
   /**
    * Main flow, in a fixed order. It resolves the host and its hardware and checks CPU and memory
    * headroom. It then finds the management network and destination folder, reads and parses the
    * descriptor and chooses a datastore. Next it either clones (when sevmName is set) or imports
    * and uploads the disks, and finally runs performPostVmCreationTasks. Each failure returns a
    * specific status through returnStatus.
    */
   @Override
   public ViMgrCommon.VCENTER_MGR_STATUS vmWareCreateAVISEfromOVF() throws Exception
   {
      ServerConnection sc;
      // The host is addressed by the MOR value in hostMOR, not by name; hostName is filled in from
      // the resolved entity.
      ManagedObjectReference host_mor = new ManagedObjectReference();
      host_mor.setType("HostSystem");
      host_mor.setVal(this.hostMOR);
      HostSystem host = null;
      HostHardwareInfo host_hardware = null;
      HostCpuInfo cpu_info = null;

      try
      {
         sc = this.si.getServerConnection();
         host = (HostSystem) MorUtil.createExactManagedEntity(sc, host_mor);
         this.hostName = host.getName();
         host.getNetworks();
         host_hardware = host.getHardware();
         cpu_info = host_hardware.getCpuInfo();
         VC_Mgr.induceRandomException(ViMgrCommon.FAULT_API_TYPE.CREATE_SE, ViMgrCommon.VCENTER_MGR_STATUS.SEVM_CREATE_FAIL_NO_HW_INFO);
      } catch(Exception e) {
         this.status_string = "VM :" + vmName+"Host : "+this.hostMOR+" No Hardware Info";
         VC_Mgr.storeException(this.status_string, e);
         return returnStatus(this.status_string, ViMgrCommon.VCENTER_MGR_STATUS.SEVM_CREATE_FAIL_NO_HW_INFO);
      }

         logger.info("Host Name : "+host.getName());
         logger.info("Network : "+ host.getNetworks()[0].getName());
         // Everything up to the lease handling sits inside this branch. When the host reports no
         // CPU info, control falls through to the final SEVM_CREATE_FAIL_NO_CPU return at the end
         // of the method.
         if(cpu_info!= null)
         {
        	// The logical thread count is used as the core count for capacity.
        	this.hostCores = (int) cpu_info.getNumCpuThreads();
            this.hostCpuMhz = (int) (cpu_info.getHz()/1000000);
            logger.info("Host num CPU cores : "+ this.hostCores);
            logger.info("Host CPU per core  : "+ this.hostCpuMhz);
            this.hostMemSize = host_hardware.getMemorySize();
            this.hostMemSize = this.hostMemSize/1000000;
            logger.info("Host memory : "+ this.hostMemSize);

            logger.info("Validating CPU reservation for Host :"+host.getName());
            // Capacity example: 16 threads at 2400 MHz give 38,400 MHz in total, and with
            // num_se_cores = 2 the new VM needs 4,800 MHz.
            long host_total_cpu = this.hostCores * this.hostCpuMhz;
            long host_current_cpu_reservation = 0;
            long host_current_mem_reservation = 0;

            this.cpuReservation = this.num_se_cores*this.hostCpuMhz;

         try{
            // Sums the CPU and memory reservations of powered-on VMs on the host. A VM whose
            // runtime is null is not skipped and is counted when its config is present.
            VirtualMachine [] vms = host.getVms();
            for (int h = 0; h < vms.length ; h++)
            {
               VirtualMachine vm = vms[h];
               if((vm.getRuntime() != null) && vm.getRuntime().getPowerState() != VirtualMachinePowerState.poweredOn)
               {
                   logger.info("Ignoring VM : "+vm.getName()+ " as it is not poweredOn");
                  continue;
               }
               if(vm.getConfig() != null)
               {   
            	   if(vm.getConfig().getCpuAllocation() != null)
            	   {
            		   long vm_reservation = vm.getConfig().getCpuAllocation().getReservation();
            		   host_current_cpu_reservation += vm_reservation; 
            		   logger.info("VM : "+vm.getName() + " CPU Reservation : "+vm_reservation);
            	   }
                   if(vm.getConfig().getMemoryAllocation() != null)
                   {
                	   long vm_reservation = vm.getConfig().getMemoryAllocation().getReservation();
                	   host_current_mem_reservation += vm_reservation; 
                	   logger.info("VM : "+vm.getName() + " Mem Reservation : "+vm_reservation);
                   }
                }
            }
            VC_Mgr.induceRandomException(ViMgrCommon.FAULT_API_TYPE.CREATE_SE, ViMgrCommon.VCENTER_MGR_STATUS.SEVM_CREATE_FAIL_NO_CPU);
            VC_Mgr.induceRandomException(ViMgrCommon.FAULT_API_TYPE.CREATE_SE, ViMgrCommon.VCENTER_MGR_STATUS.SEVM_CREATE_FAIL_NO_MEM);
         }catch(Exception e) {
            this.status_string = "Host : " + host.getName() + " does not have adequate resources - Service Engine : " + this.vmName +
                                       " requires a CPU reservation of : " + this.cpuReservation + 
                                       " MHZ available : " +  (host_total_cpu - host_current_cpu_reservation) + " MHZ";
            VC_Mgr.storeException(status_string, e);
            return returnStatus(status_string, ViMgrCommon.VCENTER_MGR_STATUS.SEVM_CREATE_FAIL_NO_CPU);
         }
         
      // The read lock guards iteration of the cloud's shared outstanding list against writers
      // using the same lock. It is released in finally even if a field read throws.
      this.cloud.create_vm_list_lock.readLock().lock();
      try
      {
         for (VCMgrCreateVMFromOVAParams SEVMCreateOutstanding : this.cloud.vCenterSEVMOutstandingCreateList)
         {
            if (SEVMCreateOutstanding == this)
               continue;
            // Counts other creations on the same host (matched case-insensitively by MOR value)
            // that have reported progress. Those still at 0 percent are not included, and this
            // instance is skipped by identity.
            if (SEVMCreateOutstanding.progressPercent != 0 && 
                        SEVMCreateOutstanding.hostMOR.equalsIgnoreCase(host_mor.getVal()))
            {
               logger.info("Outstanding SE VM creation... CPU : "+SEVMCreateOutstanding.cpuReservation +
                           "Memory : "+ SEVMCreateOutstanding.numMem);
               host_current_cpu_reservation += SEVMCreateOutstanding.cpuReservation;
               host_current_mem_reservation += SEVMCreateOutstanding.numMem;
            }
         }
      }
      finally
      {
         cloud.create_vm_list_lock.readLock().unlock();
      }
      
            logger.info("Total CPU MHz reserved by existing VMs : "+host_current_cpu_reservation);
            logger.info("CPU MHz needed by new SEVM             : "+ this.cpuReservation);
            logger.info("Host Total CPU MHz capable             : "+host_total_cpu);
            logger.info("Mem(bytes) reserved by existing VMs    : "+host_current_mem_reservation);
            logger.info("Mem(bytes) needed by new SEVM          : "+ this.numMem);
            logger.info("Host Total Mem(bytes) capable          : "+this.hostMemSize);
            // Example: with 38,400 MHz in total, 30,000 already reserved and 4,800 needed, the sum
            // of 34,800 fits. With 35,000 reserved, the sum of 39,800 exceeds the total and the
            // message reports 3,400 MHz available.
            if((host_current_cpu_reservation+this.cpuReservation) > host_total_cpu)
            {
               this.status_string = "Host : " + host.getName() + " does not have adequate resources - Service Engine : " + this.vmName +
                                       " requires a CPU reservation of : " + this.cpuReservation + 
                                       " MHZ available : " +  (host_total_cpu - host_current_cpu_reservation) + " MHZ";
               return returnStatus(status_string, ViMgrCommon.VCENTER_MGR_STATUS.SEVM_CREATE_FAIL_NO_CPU);
            }

            // Memory uses the same test against hostMemSize, which is the byte count divided by
            // 1,000,000.
            if((host_current_mem_reservation+this.numMem) > this.hostMemSize)
            {
               this.status_string = "Host : " + host.getName() + " does not have adequate resources - Service Engine : " + this.vmName +
                                       " requires a memory reservation of : " + this.numMem + 
                                       " MB available : " +  (this.hostMemSize - host_current_mem_reservation) + " MB";
               return returnStatus(status_string, ViMgrCommon.VCENTER_MGR_STATUS.SEVM_CREATE_FAIL_NO_MEM);
            }
        
         Network MgmtNw = null;
         Datacenter host_dc = null;
         try
         {
            // The datacenter name is recorded for the caller. host_dc is used below for the VM
            // folder, so a null datacenter surfaces as an exception in the folder step.
            host_dc = VC_Mgr.getDC(host);
            if (host_dc != null)
            	this.dcName = host_dc.getName();
            logger.info("The SE Mgmt Network is : " + this.seMgmtNw);
            VCMgrRetrieveHostMgmtNetwork rtvHostMgmtNw = new VCMgrRetrieveHostMgmtNetwork();
            rtvHostMgmtNw.sethost(host.getName());
            // Resolves the management network named by seMgmtNw for this host. Both an exception
            // and a null result end with SEVM_CREATE_FAIL_NO_MGMT_NW.
            MgmtNw = rtvHostMgmtNw.RetrieveHostMgmtNetwork(this.si, this.rootFolder, this.seMgmtNw);
            VC_Mgr.induceRandomException(ViMgrCommon.FAULT_API_TYPE.CREATE_SE, ViMgrCommon.VCENTER_MGR_STATUS.SEVM_CREATE_FAIL_NO_MGMT_NW);
         }
         catch(Exception e)
         {
            this.status_string = "Host : " + host.getName()+" does not have Management Network -"+ this.seMgmtNw;
            VC_Mgr.storeException(status_string, e);
            return returnStatus(status_string, ViMgrCommon.VCENTER_MGR_STATUS.SEVM_CREATE_FAIL_NO_MGMT_NW);
         }

            if(MgmtNw == null)
            {
               this.status_string = "Host : " + host.getName()+" does not have Management Network -"+ this.seMgmtNw;
               return returnStatus(status_string, ViMgrCommon.VCENTER_MGR_STATUS.SEVM_CREATE_FAIL_NO_MGMT_NW);
            }

            Folder SEVMFolder = null;
            try
            {
               Folder vmFolder = host_dc.getVmFolder();
               // With no folder given, only a direct child of the VM folder with the default name
               // is looked up or created. A given path goes through retrieveFolderforSEVM, which
               // builds every missing level.
               if(this.sevmFolder.length() == 0)
               {
                  logger.info("No vmFolder supplied. Assuming AviSeFolder");
                  this.sevmFolder = "AviSeFolder";
                  boolean SEVMFolderFound = false;
                  ManagedEntity [] vmFolderEntities = vmFolder.getChildEntity();
                  for (int k = 0; k < vmFolderEntities.length; k++)
                  {
                     if (vmFolderEntities[k].getName().equalsIgnoreCase(this.sevmFolder))
                     {
                        SEVMFolderFound = true;
                        SEVMFolder = (Folder) vmFolderEntities[k];
                        logger.info("Folder : " + this.sevmFolder + " found ");
                        break;
                    }
                  }
                  if (!SEVMFolderFound)
                  {
                     SEVMFolder = vmFolder.createFolder(this.sevmFolder);
                  }
                 logger.info("Folder for SE VM : "+ SEVMFolder.getName());
               }
               else
               {
                 SEVMFolder = retrieveFolderforSEVM(vmFolder, this.sevmFolder, 0);
               }
               VC_Mgr.induceRandomException(ViMgrCommon.FAULT_API_TYPE.CREATE_SE, ViMgrCommon.VCENTER_MGR_STATUS.SEVM_CREATE_FAIL_OVF_ERROR);
            }
            catch(Exception e)
            {
               this.status_string = "Error: Could not create SE Folder for SE VM : "+this.vmName;
               VC_Mgr.storeException(status_string, e);
               return returnStatus(status_string, ViMgrCommon.VCENTER_MGR_STATUS.SEVM_CREATE_FAIL_OVF_ERROR);
            }
            // Swaps the extension of ovfFile for .ovf in the same directory. For '/img/se.ova' the
            // prefix is '/img' and the name part keeps its leading slash as '/se', so the result
            // is '/img' + separator + '/se.ovf'. The path needs a '/' and the name needs a '.', or
            // substring throws.
            int lastfileseparator = this.ovfFile.lastIndexOf('/'); 
            String OvfFilePrefix = this.ovfFile.substring(0, lastfileseparator); 
            String OvfFileName = this.ovfFile.substring(lastfileseparator);
            int lastperiodpos = OvfFileName.lastIndexOf('.');
            OvfFileName = OvfFileName.substring(0, lastperiodpos);
            this.ovfFile = OvfFilePrefix+File.separatorChar+OvfFileName+".ovf";
            logger.info("The OVF file name is : " + this.ovfFile);

         String ovfDescriptor = null;
         try {
            ovfDescriptor = this.cloud.readOvfContent(this.ovfFile);
         } catch (IOException e) {
            this.status_string = "Could not read OVF descriptor from OVF file :" + this.ovfFile + " SE VM : " + this.vmName;
            VC_Mgr.storeException(status_string, e);
            return returnStatus(status_string, ViMgrCommon.VCENTER_MGR_STATUS.SEVM_CREATE_FAIL_OVF_ERROR);
         }
         logger.info("ovfDesc:" + ovfDescriptor);

         // OvfCreateImportSpecParams importSpecParams to set various
         // properties of the OVF Import Spec
         OvfCreateImportSpecParams importSpecParams = new OvfCreateImportSpecParams();
         // The import spec targets this host and names the new entity vmName. The deployment
         // option is left empty in both the import and the parse parameters.
         importSpecParams.setHostSystem(host.getMOR());
         importSpecParams.setLocale("US");
         importSpecParams.setEntityName(this.vmName);
         importSpecParams.setDeploymentOption("");

         OvfParseDescriptorParams pdp = new OvfParseDescriptorParams();
         pdp.setLocale("US");
         pdp.setDeploymentOption("");

         //OvfParseDescriptorResult to retrieve
         // the detailed description of OVF file
         OvfParseDescriptorResult pdr = null;
         try
         {
            // Parsing yields the size estimate, the network list, the properties and the annotated
            // OST used further down.
            pdr = this.si.getOvfManager().parseDescriptor(ovfDescriptor, pdp);
            this.sevmVmdkFileSize = pdr.getApproximateFlatDeploymentSize();
            String[] hostDatastoreProvidedList = null;
            // When datastore names are given, each is looked up by name under the discovered
            // datacenter's datastore folder and replaced by its MOR value. A name that is not
            // found leaves ds null, and the resulting exception is caught below and reported as a
            // descriptor read failure.
            if ( this.hostDatastoreNames.length > 0) {
               ManagedObjectReference dc_mor = new ManagedObjectReference();
               dc_mor.setType("Datacenter");
               dc_mor.setVal(this.cloud.getDiscDatacenter());
               Datacenter dc = null;
               try{
                  sc = this.si.getServerConnection();
                  dc = (Datacenter) MorUtil.createExactManagedEntity(sc, dc_mor);
               }catch(Exception e) {
                  this.status_string = "Host : " + host.getName()+"No Datastore available for VM : " + this.vmName;
                  return returnStatus(status_string, ViMgrCommon.VCENTER_MGR_STATUS.SEVM_CREATE_FAIL_OVF_ERROR);
               }
               if(dc == null) {
                  this.status_string = "Host : " + host.getName()+"No Datastore available for VM : " + this.vmName;
                  return returnStatus(status_string, ViMgrCommon.VCENTER_MGR_STATUS.SEVM_CREATE_FAIL_OVF_ERROR);
               }

               hostDatastoreProvidedList = new String[this.hostDatastoreNames.length];
               int i = 0;
               for (String ds_name : this.hostDatastoreNames)
               {
                  Datastore ds = (Datastore) new InventoryNavigator(dc.getDatastoreFolder()).searchManagedEntity("Datastore", ds_name);
                  logger.info("Datastore Name : "+ ds_name);
                  logger.info("Datastore Mor : "+ ds.getMOR().getVal());
                  hostDatastoreProvidedList[i] = ds.getMOR().getVal();
                  i++;
               }
            }
            // The cloud picks the datastore from the host, the optional MOR list, the include
            // flag, the mode and the required size. A null result is handled right after the
            // catch.
            this.host_ds_used = this.cloud.CheckHostDatastore(host, hostDatastoreProvidedList, this.include, 
                                                                                  this.ds_mode, this.sevmVmdkFileSize);
         }
         catch (Exception e)
         {
            this.status_string = "Could not read OVF descriptor from OVF file :" + this.ovfFile+" SE VM : "+ this.vmName;
            VC_Mgr.storeException(status_string, e);
            return returnStatus(status_string, ViMgrCommon.VCENTER_MGR_STATUS.SEVM_CREATE_FAIL_OVF_ERROR);
         }
         logger.info("SEVM Flat Deployment file size : " + this.sevmVmdkFileSize);

         if ( this.host_ds_used == null)
         {
            this.status_string = "Host : " + host.getName()+"No Datastore available for VM : " + this.vmName;
            return returnStatus(status_string, ViMgrCommon.VCENTER_MGR_STATUS.SEVM_CREATE_FAIL_OVF_ERROR);
         }


         // A non-empty source VM name switches to cloning. The parsed descriptor has already
         // served for the size estimate and the datastore choice.
         if (this.sevmName.length() > 0)
         {
            logger.info("Performing Clone VM operation instead of OVF Deploy");
            return createSEVMFromClone(host, MgmtNw, SEVMFolder, this.host_ds_used);
         }
         // To retrieve the OVF network mappings
         OvfNetworkInfo[] nis = pdr.getNetwork();
         // The first OVF network maps to the management network. With more than one, every other
         // network maps to the internal port group, which is created on the host if missing. For
         // example, three OVF networks map to mgmt, internal, internal.
         OvfNetworkMapping[] networkMapping = new OvfNetworkMapping[nis.length];
         Network avi_int_nw = null;
         if(nis.length > 1)
         {
            logger.info("More than One Network present in the Service Engine OVA ");
           try
           {
               avi_int_nw = retrieveAviInternalNetwork(host);
               VC_Mgr.induceRandomException(ViMgrCommon.FAULT_API_TYPE.CREATE_SE, ViMgrCommon.VCENTER_MGR_STATUS.SEVM_CREATE_NO_HOST_VM_NETWORK);
           }
           catch(Exception e)
           {
              this.status_string = "Could not Retrieve 'Avi Internal Network' from Host : "+ host.getName();
              VC_Mgr.storeException(status_string, e);
              return returnStatus(status_string, ViMgrCommon.VCENTER_MGR_STATUS.SEVM_CREATE_NO_HOST_VM_NETWORK);
           }
           if (avi_int_nw == null)
           {
              this.status_string = "Could not Retrieve 'Avi Internal Network' from Host : "+ host.getName();
              return returnStatus(status_string, ViMgrCommon.VCENTER_MGR_STATUS.SEVM_CREATE_NO_HOST_VM_NETWORK);
           }
           for (int i = 0; i < nis.length; i++)
           {
              OvfNetworkMapping ovfnmap = new OvfNetworkMapping();
              ovfnmap.setName(nis[i].getName());
              if(i == 0)
              {
                 logger.info("Setting Network vNic["+ i +"] = " + MgmtNw.getName());
                 ovfnmap.setNetwork(MgmtNw.getMOR());
              }
              else
              {
                 logger.info("Setting Network vNic["+ i +"] = " + avi_int_nw.getName());
                 ovfnmap.setNetwork(avi_int_nw.getMOR());
              }
              networkMapping[i] = ovfnmap;
           }
           importSpecParams.setNetworkMapping(networkMapping);
        }
        else
        {
           logger.info("Only One Network present in the Service Engine OVA");
           OvfNetworkMapping ovfnmap = new OvfNetworkMapping();
           ovfnmap.setName(nis[0].getName());
           ovfnmap.setNetwork(MgmtNw.getMOR()); // to set networkmapping to destination management network
           networkMapping[0] = ovfnmap;
           importSpecParams.setNetworkMapping(networkMapping);
        }

        //To detect ovf properties set in the ovf descriptor of VM and create them
        //KeyValue is to store the properties
        KeyValue[] propertymappings = new KeyValue[pdr.getProperty() == null ? 0 : pdr.getProperty().length]; 
        //To retrieve the properties of the ovf
        VAppPropertyInfo pdrproperty[] = pdr.getProperty();
        boolean MgmtIpPresent = false;

        int j = 0;
        this.se_ver = 1;

        // Builds one key/value pair per descriptor property, except the version property, which
        // only sets se_ver. j counts the pairs kept, so the array can be trimmed afterwards.
        for (int i = 0; pdrproperty != null && i < pdrproperty.length; i++)
        {
           KeyValue propertymap = new KeyValue();
           logger.info("Key ["+ i +"] = " + pdrproperty[i].getClassId() + 
             (pdrproperty[i].getClassId().equals("")?"":".") + 
             pdrproperty[i].getId() +
             (pdrproperty[i].getInstanceId().equals("")?"":".") + 
             pdrproperty[i].getInstanceId());

           // The key is classId.id.instanceId, with the dot dropped beside an empty part. Class
           // 'c', id 'ip' and instance '1' give 'c.ip.1'; an empty class and instance give just
           // 'ip'.
           propertymap.key = pdrproperty[i].getClassId() + 
                (pdrproperty[i].getClassId().equals("")?"":".") + pdrproperty[i].getId() +
                (pdrproperty[i].getInstanceId().equals("")?"":".") + 
                            pdrproperty[i].getInstanceId();

           // These two ids are set before the version branch. No test in the else branch matches
           // them, so their values are kept.
           if (pdrproperty[i].getId().equalsIgnoreCase("AVICNTRL"))
           {
              propertymap.value = this.controllerIp;
           }
           if (pdrproperty[i].getId().equalsIgnoreCase("AVICNTRL_CLUSTERUUID"))
           {
              propertymap.value = this.controllerClusterUuid;
           }

           if (pdrproperty[i].getId().equalsIgnoreCase("AVIOVFVERSION"))
           {
              this.se_ver = Integer.parseInt(pdrproperty[i].getDefaultValue());
              logger.info("AVIOVFVERSION : "+this.se_ver);
           }
           else
           {
              // Exact ids are compared case-insensitively, while the mgmt-ip, mgmt-mask and vmname
              // tests are case-sensitive prefixes. An id matching nothing gets defaultValue.
              if (pdrproperty[i].getId().equalsIgnoreCase("AVISETYPE") ||
                  pdrproperty[i].getId().equalsIgnoreCase("AVIINTERNAL"))
              {
                propertymap.value = this.internal;
              }

              if (pdrproperty[i].getId().equalsIgnoreCase("default-gw"))
              {
                 propertymap.value = this.gateway;
              }

              if (pdrproperty[i].getId().equalsIgnoreCase("DNS"))
              {
                 propertymap.value = this.dns;
              }

              // Being a prefix match, any id that starts with mgmt-ip, such as mgmt-ip-0, receives
              // ipAddr and counts toward the fixed-policy choice.
              if (pdrproperty[i].getId().startsWith("mgmt-ip"))
              {
                 propertymap.value = this.ipAddr;
                 MgmtIpPresent = this.ipAddr.length() > 0;
              }

              if (pdrproperty[i].getId().startsWith("mgmt-mask"))
              {
                 propertymap.value = this.netmask;
              }

              if(pdrproperty[i].getId().startsWith("vmname"))
              {
                 propertymap.value = this.vmName;
              }

              if(propertymap.value == null)
              {
                 propertymap.value = this.defaultValue;
              }

              propertymappings[j] = propertymap;
              j++;

              logger.info("propertmap.key   : " + propertymap.key);
              logger.info("propertmap.value : " + propertymap.value);
            }
         }

         // To set the properties of the OVF Import Spec
         importSpecParams.setPropertyMapping(java.util.Arrays.copyOf(propertymappings, j));

         // To set parameters to create thin provision disks
         importSpecParams.setDiskProvisioning("thin");

         // IPv4 protocol for the VM
         importSpecParams.setIpProtocol("IPv4");

         // Fixed IP allocation policy only when a management IP is present
         importSpecParams.setIpAllocationPolicy(MgmtIpPresent ? "fixedPolicy" : "");
         logger.info("IpAllocationPolicy : "+ (MgmtIpPresent ? "fixedPolicy" : "dhcp"));

         // The instantiation OST copies id and type from the parsed root and from its direct
         // children only; deeper levels are not carried over.
         OvfConsumerOstNode importSpecOvfConsumerOstNode = new OvfConsumerOstNode();
         importSpecOvfConsumerOstNode.setId(pdr.getAnnotatedOst().getId());
         importSpecOvfConsumerOstNode.setType(pdr.getAnnotatedOst().getType());

         OvfConsumerOstNode[] pdrChildNode = pdr.getAnnotatedOst().getChild();
         OvfConsumerOstNode[] importSpecChildNodes = new OvfConsumerOstNode[pdrChildNode.length];

         for (int i = 0; i < pdrChildNode.length; i++) {
             OvfConsumerOstNode importSpecChildNode = new OvfConsumerOstNode();
             importSpecChildNode.setId(pdrChildNode[i].getId());
             importSpecChildNode.setType(pdrChildNode[i].getType());
             importSpecChildNodes[i] = importSpecChildNode;
         }
         // To get spec for the child nodes of the OVF Import Spec
         importSpecOvfConsumerOstNode.setChild(importSpecChildNodes);
         importSpecParams.setInstantiationOst(importSpecOvfConsumerOstNode);

         ResourcePool rp = null;
         OvfCreateImportSpecResult ovfImportResult = null;
         try
         {
            // The host's parent is cast to ComputeResource to obtain the resource pool that
            // receives the vApp import.
            rp = ((ComputeResource)host.getParent()).getResourcePool();
            ovfImportResult =  this.si.getOvfManager().createImportSpec(ovfDescriptor, rp, this.host_ds_used, importSpecParams);
         }
         catch (Exception e)
         {
            this.status_string = "VM : " + vmName+"Host : "+host.getName()+" OvfManager failed to create ovfImportResult";
            VC_Mgr.storeException(status_string, e);
            return returnStatus(status_string, ViMgrCommon.VCENTER_MGR_STATUS.SEVM_CREATE_FAIL_OVF_ERROR);
         }
         if(ovfImportResult == null)
         {
            this.status_string = "VM : " + vmName+"Host : "+host.getName()+" OvfManager failed to create ovfImportResult";
            return returnStatus(status_string, ViMgrCommon.VCENTER_MGR_STATUS.SEVM_CREATE_FAIL_OVF_ERROR);
         }

         // Total size of all files to upload
         long totalBytes = addTotalBytes(ovfImportResult);
         logger.info("Total bytes: " + totalBytes);
         HttpNfcLease httpNfcLease = null;
         HttpNfcLeaseInfo lease_info = null;
         HttpNfcLeaseState hls = null;
         try
         {
            // importVApp returns a lease right away. This loop polls its state once per second
            // until it is ready or in error, and gives up after 601 sleeps (about ten minutes)
            // with SEVM_CREATE_FAIL_NO_LEASE.
            httpNfcLease = rp.importVApp(ovfImportResult.getImportSpec(), SEVMFolder, host);
            lease_info = httpNfcLease.getInfo();
            int num_wait_lease_periods = 0;
            while (true)
            {
               hls = httpNfcLease.getState();
               if (hls == HttpNfcLeaseState.ready || hls == HttpNfcLeaseState.error)
               {
                  VC_Mgr.induceRandomException(ViMgrCommon.FAULT_API_TYPE.CREATE_SE,
                        ViMgrCommon.VCENTER_MGR_STATUS.SEVM_CREATE_FAIL_NO_LEASE);
                  break;
               }
               Thread.sleep(1000);
               if(++num_wait_lease_periods > 600)
               {
            	  this.status_string = "Failed to acquire lease for VM : "+this.vmName;
                  return returnStatus(status_string, ViMgrCommon.VCENTER_MGR_STATUS.SEVM_CREATE_FAIL_NO_LEASE);
               }
            }
         } catch (Exception e) {
        	 // On any exception after the lease exists, the lease is aborted before the status is
        	 // returned.
        	 if(httpNfcLease != null) {
        		 httpNfcLease.httpNfcLeaseAbort(null);
        	 }
        	 
             this.status_string = "Could not retrieve the lease for Service Engine : "+this.vmName;
        	 VC_Mgr.storeException(status_string, e);
             return returnStatus(status_string, ViMgrCommon.VCENTER_MGR_STATUS.SEVM_CREATE_FAIL_NO_LEASE); 
         }

         // An error state skips this branch and returns SEVM_CREATE_FAIL_NO_LEASE at the end of
         // the method.
         if (hls.equals(HttpNfcLeaseState.ready))
         {
            logger.info("HttpNfcLeaseState: ready ");
            HttpNfcLeaseInfo httpNfcLeaseInfo = httpNfcLease.getInfo();
            printHttpNfcLeaseInfo(httpNfcLeaseInfo);

            // The updater gets the lease, this instance and 5000. It is started before any upload
            // so uploadVmdkFile can hand it percentages.
            this.leaseUpdater = new VIMgrLeaseProgressUpdater(httpNfcLease, this, 5000);
            this.leaseUpdater.start();

            // Running sum of the sizes of files already uploaded, so progress across several disks
            // accumulates against totalBytes.
            long bytesAlreadyWritten = 0;
            for (HttpNfcLeaseDeviceUrl deviceUrl : httpNfcLeaseInfo.getDeviceUrl())
            {
               // Each lease device URL is paired with the file items whose device id equals its
               // import key. The file path is resolved against the directory of ovfFile, and the
               // '*' in the URL is replaced by the host name.
               String deviceKey = deviceUrl.getImportKey();
               for (OvfFileItem ovfFileItem : ovfImportResult.getFileItem())
               {
                  if (deviceKey.equals(ovfFileItem.getDeviceId()))
                  {
                     logger.info("Import key==OvfFileItem device id: " + deviceKey);
                     String absoluteFile = new File(this.ovfFile).getParent() + File.separator + ovfFileItem.getPath();
                     String urlToPost = deviceUrl.getUrl().replace("*", host.getName());
                     logger.info("URL to Post : " + urlToPost);
                     try
                     {
                        uploadVmdkFile(ovfFileItem.isCreate(), absoluteFile, urlToPost, bytesAlreadyWritten, totalBytes, this.vmName);
                        VC_Mgr.induceRandomException(ViMgrCommon.FAULT_API_TYPE.CREATE_SE,
                                                                              ViMgrCommon.VCENTER_MGR_STATUS.SEVM_CREATE_FAIL_ABORTED);
                     }
                     catch (Exception e)
                     {
                        VC_Mgr.storeException("Could not upload VMDLK file... for SE : "+this.vmName, e);
                        logger.info("Could not upload VMDLK file... Stop the vCenter Monitor");
                        this.leaseUpdater.interrupt();
                        try
                        {
                           this.leaseUpdater.join();
                           httpNfcLease.httpNfcLeaseAbort(null);
                        }
                        catch (Exception e1)
                        {
                        }
                        this.status_string = "SE VM : "+ this.vmName + " VMDK upload aborted ";
                        return returnStatus(status_string, ViMgrCommon.VCENTER_MGR_STATUS.SEVM_CREATE_FAIL_ABORTED);
                     }
                     // Checked after each file, so a stop requested during or between uploads
                     // aborts the lease before the next file starts.
                     boolean stop = false;
                     synchronized (this)
                     {
                        stop = this.stop_upload;
                     }
                     if (stop == true)
                     {
                        this.leaseUpdater.interrupt();
                        try
                        {
                           this.leaseUpdater.join();
                           httpNfcLease.httpNfcLeaseAbort(null);
                        }
                        catch (Exception e)
                        {
                        }
                        this.status_string = "SE VM : " + this.vmName + " VMDK upload aborted ";
                        return returnStatus(status_string, ViMgrCommon.VCENTER_MGR_STATUS.SEVM_CREATE_FAIL_ABORTED);
                     }
                     // Advanced by the item's declared size, the same value that addTotalBytes
                     // summed into totalBytes.
                     bytesAlreadyWritten += ovfFileItem.getSize();
                     logger.info("Completed uploading the VMDK file:" + absoluteFile + " for SEVM : " + this.vmName);
                  }
              }
            }
            try
            {
               // Stops the updater, then reports 100 percent. A failure here returns
               // SEVM_CREATE_FAIL_ABORTED.
               this.leaseUpdater.interrupt();
               this.leaseUpdater.join();
               httpNfcLease.httpNfcLeaseProgress(100);
            }
            catch (Exception e)
            {
               this.status_string = "Could not retrieve the lease on "+ host.getName() +" for vmdk file of Service Engine : "+this.vmName;
               VC_Mgr.storeException(status_string, e);
               return returnStatus(status_string, ViMgrCommon.VCENTER_MGR_STATUS.SEVM_CREATE_FAIL_ABORTED);
            }
            // A failed complete is only logged; finding the VM afterwards decides the outcome.
            try
            {
               httpNfcLease.httpNfcLeaseComplete();
            }
            catch (Exception e)
            {
               logger.info("Error in Lease Complete for "+this.vmName + "Ignoring");
            }
            
            // Polls the target folder until the imported VM appears with a config; this also fills
            // vmUuid.
            VirtualMachine vm = waitForVmObjInVcenter(SEVMFolder, this.vmName);
            if(vm == null) {
               this.status_string = "Failed to retrieve UUID for SE VM : "+this.vmName;
               logger.info(this.status_string);
               return returnStatus(status_string, ViMgrCommon.VCENTER_MGR_STATUS.SEVM_CREATE_FAILURE);
            }
            logger.info("vmUuid : "+this.vmUuid);
            return performPostVmCreationTasks(host, vm);
         }
         this.status_string =  "Could not retrieve the lease on %s "+ host.getName() + "for vmdk file of Service Engine : " + this.vmName;
         return returnStatus(status_string, ViMgrCommon.VCENTER_MGR_STATUS.SEVM_CREATE_FAIL_NO_LEASE);
       }  
       // Reached only when the host hardware has no CPU info.
       this.status_string =  "VM :" + this.vmName+"Host : "+host.getName()+" CPU MHz cannot be retrieved";
       return returnStatus(status_string, ViMgrCommon.VCENTER_MGR_STATUS.SEVM_CREATE_FAIL_NO_CPU);
     }
	
	
	/**
	 * Polls the folder subtree every 2 seconds for a VM with this name that has a readable config,
	 * for at most 1001 attempts (about 33 minutes). It then copies the config UUID into vmUuid,
	 * and an empty UUID destroys the VM. It returns null with status_string set when the VM is
	 * missing, has no config or has no UUID.
	 */
	public VirtualMachine waitForVmObjInVcenter(Folder SEVMFolder, String vmName) {
	   VirtualMachine vm = null;
	   int retry_count = 0;
	   while(vm == null){
		  logger.info("Retrying retrieving vm for SE VM : "+vmName);
		  try{
			  Thread.sleep(2000);
			  vm = (VirtualMachine) new InventoryNavigator(SEVMFolder).searchManagedEntity("VirtualMachine", vmName);
		  }
		  catch(Exception e){
			  this.status_string = "Failed to retrieve UUID for SE VM : "+vmName;
			  }
		  try{
		     if(vm != null && vm.getConfig() != null)
		  	    break;
		  }catch(Exception e){
			  logger.info("Could not invoke vm.getConfig(). Ignoring..");
			  
		  }
		  if (++retry_count > 1000)
			  break;
	       }
		
	   if(vm == null || vm.getConfig() == null) {
		   this.status_string = "Failed to retrieve UUID for SE VM : "+vmName;
		   return null;
	   }
	
	   this.vmUuid = vm.getConfig().getUuid();
	   if(this.vmUuid.length() == 0)
	   {
		   destroyVM(vm);
		   this.status_string = "Failed to retrieve UUID for SE VM : "+vmName;
		   return null;
	   }
	   
	   return vm;
	}
	   

	
	/**
	 * Same path walk as retrieveFolderforSEVM, but read-only. The first missing segment returns
	 * null instead of creating a folder, and the caller then falls back to the root folder.
	 */
	public Folder retrieveSEVMCloneFolder(Folder parentFolder, String path, int level) throws InvalidName, DuplicateName, RuntimeFault, RemoteException
	{
	   String[] path_tokens = path.split("/");
	   if (level == path_tokens.length)
		   return parentFolder;
		
		String clonevm_folder = path_tokens[level];
		
		if (clonevm_folder.length() == 0) {
			return retrieveSEVMCloneFolder(parentFolder, path, level+1);
		}
		
		ManagedEntity[] ChildFolder = parentFolder.getChildEntity();
		for (int k=0;k<ChildFolder.length;k++){
			if (ChildFolder[k].getName().equalsIgnoreCase(clonevm_folder)) {
				logger.info("Folder : "+clonevm_folder+" found ");
				return retrieveSEVMCloneFolder((Folder)ChildFolder[k], path, level+1);
			}
	    }
		
	    return null;
	}
	
   /**
    * Clone path. sevmName is split at its last '/' into a folder path, searched from the root, and
    * a VM name; 'Templates/se' looks for 'se' under root/Templates, while '/se' or 'se' searches
    * from the root. The source is cloned onto the chosen datastore, host and host resource pool,
    * left powered off and not marked as a template. Its vApp properties and NICs are then
    * rewritten before the common post-creation tasks.
    */
   public ViMgrCommon.VCENTER_MGR_STATUS createSEVMFromClone(HostSystem host, Network MgmtNw, Folder clone_vm_folder, Datastore host_ds_used) throws Exception
   {
      Folder sevm_source_folder;
      String sevmFilePrefix;
      String sevmFileName;
      ViMgrCommon.VCENTER_MGR_STATUS op_status = ViMgrCommon.VCENTER_MGR_STATUS.SEVM_SUCCESS;
      sevm_source_folder = this.si.getRootFolder();
      
      if(this.sevmName.split("/").length > 1) {
    	int lastfileseparator = this.sevmName.lastIndexOf('/'); 
    	sevmFilePrefix = this.sevmName.substring(0, lastfileseparator); 
    	sevmFileName = this.sevmName.substring(lastfileseparator+1);
    	if(sevmFilePrefix.length() > 0) {
    		sevm_source_folder = retrieveSEVMCloneFolder(sevm_source_folder, sevmFilePrefix, 0);
    		if(sevm_source_folder == null)
    			sevm_source_folder = this.si.getRootFolder();
    	}
      }
      else
    	 sevmFileName = this.sevmName; 
         
      logger.info("Clone VM : "+sevmFileName);	
      // InventoryNavigator searches the whole subtree below the source folder, so a VM with that
      // name anywhere under it can match.
      VirtualMachine source_vm = (VirtualMachine) new InventoryNavigator(sevm_source_folder).searchManagedEntity("VirtualMachine", sevmFileName);
      if(source_vm == null)
      {
    	  this.status_string =  "Could not retrieve the lease on %s "+ host.getName() + "for vmdk file of Service Engine : " + this.vmName;
          logger.info(this.status_string);
          return returnStatus(status_string, ViMgrCommon.VCENTER_MGR_STATUS.SEVM_NO_SOURCE_CLONE);
      }
      
      VirtualMachineRelocateSpec relocateSpec = new VirtualMachineRelocateSpec();
      relocateSpec.setDatastore(host_ds_used.getMOR());
      relocateSpec.setHost(host.getMOR());
      relocateSpec.setPool(((ComputeResource)host.getParent()).getResourcePool().getMOR());
      
      VirtualMachineCloneSpec cloneSpec = new VirtualMachineCloneSpec();
      cloneSpec.setLocation(relocateSpec);
      cloneSpec.setPowerOn(false);
      cloneSpec.setTemplate(false);
      Task task = source_vm.cloneVM_Task(clone_vm_folder, this.vmName, cloneSpec);
      logger.info("Launching the VM clone task for SEVM : "+ this.vmName);
      
      // CheckForTaskSuccess polls the clone task and copies its progress into progressPercent,
      // which makes this creation visible to concurrent reservation checks.
      String status = CheckForTaskSuccess(task);
      if( status == Task.SUCCESS)
      {
    	logger.info("SEVM : " + this.vmName + " cloned successfully");
    	VirtualMachine sevm = waitForVmObjInVcenter(clone_vm_folder, this.vmName);
    	if(sevm == null) {
           logger.info(this.status_string);
           return returnStatus(status_string, ViMgrCommon.VCENTER_MGR_STATUS.SEVM_CREATE_FAILURE);
    	}
    	op_status = setSeVmOvfProperties(sevm);
    	if(op_status != ViMgrCommon.VCENTER_MGR_STATUS.SEVM_SUCCESS) {
     	   logger.info(this.status_string);
           return returnStatus(status_string, op_status);
        }
    	
    	op_status = setSeVmVnicPortgroup(sevm, MgmtNw);
    	if(op_status != ViMgrCommon.VCENTER_MGR_STATUS.SEVM_SUCCESS) {
       	   logger.info(this.status_string);
           return returnStatus(status_string, op_status);
        }
    	
    	this.status_string = "SUCCESS";
    	logger.info("vm UUID : "+this.vmUuid);
    	// Cloned VMs always use version 2 for the UUID lookup.
    	this.se_ver = 2;
    	return performPostVmCreationTasks(host, sevm);
        
      }
      
      this.status_string = "SEVM : " + this.vmName+ " cloned operation failed";
      logger.info(this.status_string);
      return returnStatus(this.status_string, ViMgrCommon.VCENTER_MGR_STATUS.SEVM_CREATE_FAILURE);
   }

   /**
    * Returns the name of the first of the VM's datastores that also appears in its per-datastore
    * usage, comparing names case-insensitively. If none matches, the last datastore's name is
    * returned; if the VM lists no datastores, the result is null.
    */
   public String getDataStoreName(VirtualMachine vm, int size) throws Exception 
   {
	   String dsName = null;
       Datastore [] datastores = vm.getDatastores();
       VirtualMachineStorageInfo storage_info = vm.getStorage();
       ServerConnection sc = this.si.getServerConnection();

       for (int i=0; i<datastores.length; i++)
       {
          DatastoreSummary ds = datastores[i].getSummary();
          dsName = ds.getName();

          VirtualMachineUsageOnDatastore[] usages = storage_info.getPerDatastoreUsage();          
          for (int j=0; j<usages.length; j++)
          {
             VirtualMachineUsageOnDatastore usage = usages[j];
             ManagedObjectReference ds_used = usage.getDatastore();
             Datastore ds_obj = new Datastore(sc, ds_used);
             if(ds_obj.getName().equalsIgnoreCase(dsName))
             {
                return dsName;
             }
         }
       }

       return dsName;
   }
    
     
   /**
    * Builds an edit spec for the VM's disk. The first flat version-2 disk whose backing datastore
    * name matches getDataStoreName supplies the controller key, device key and unit number. The
    * spec sets the capacity to sevmDiskSizeKb with a persistent backing at '[ds] name/name.vmdk'.
    * If no disk matches, all three keys stay 0.
    */
   public VirtualDeviceConfigSpec getDiskDeviceConfigSpec(VirtualMachine vm) throws Exception
   {
      VirtualDeviceConfigSpec diskSpec = new VirtualDeviceConfigSpec();
      VirtualMachineConfigInfo vmConfigInfo = vm.getConfig();
      VirtualDisk disk = new VirtualDisk();
      VirtualDiskFlatVer2BackingInfo diskfileBacking = new VirtualDiskFlatVer2BackingInfo();

      String dsName = getDataStoreName(vm, (this.sevmDiskSizeKb *1024));
      logger.info("Datastore Name : "+dsName);
      int ckey = 0;
      int dkey = 0;
      int unitNumber = 0;
      //Storing Controller info into variables
      VirtualDevice[] devices = vmConfigInfo.getHardware().getDevice();
      for (int i = 0; i < devices.length; i++)
      {
          VirtualDevice device = devices[i];
          VirtualDeviceBackingInfo backing = device.getBacking();
          if (backing instanceof VirtualDiskFlatVer2BackingInfo)
          {
             ManagedObjectReference ds = ((VirtualDiskFlatVer2BackingInfo)backing).getDatastore();
             ServerConnection sc = this.si.getServerConnection();
             Datastore ds_obj = new Datastore(sc, ds);
             logger.info("DS OBJ Name : "+ds_obj.getName());
             if (ds_obj.getName().equalsIgnoreCase(dsName))
             {
                ckey = devices[i].getControllerKey();
                dkey = devices[i].getKey();
                unitNumber = devices[i].getUnitNumber();
                break;
             }
          }
      }
      String fileName = "["+dsName+"] "+vm.getName()+"/"+vm.getName()+".vmdk";
      //Set all disk backing infos
      diskfileBacking.setFileName(fileName);
      diskfileBacking.setDiskMode("persistent");

      //Set all disk info
      disk.setControllerKey(ckey);
      disk.setKey(dkey);
      disk.setUnitNumber(unitNumber);
      disk.setBacking(diskfileBacking);
      disk.setCapacityInKB(this.sevmDiskSizeKb);
      logger.info("Controller Key : "+disk.getControllerKey()+
                        "Unit Number : "+disk.getUnitNumber()+"Backing ; "+
                        disk.getBacking()+ "Capacity : "+disk.getCapacityInKB());                    
      diskSpec.setOperation(VirtualDeviceConfigSpecOperation.edit);
      diskSpec.setDevice(disk);
      return diskSpec;
   }
  
   /**
    * Applies sizing in one reconfigure task, then NIC UPT settings in a second, then re-points the
    * data NICs and polls the cloud for the UUID. Any failed or throwing reconfigure, failed NIC
    * change or UUID timeout destroys the VM before returning its status through returnStatus. On
    * success status_string is 'SUCCESS'.
    */
   public ViMgrCommon.VCENTER_MGR_STATUS performPostVmCreationTasks(HostSystem host, VirtualMachine vm) throws Exception {
      VirtualMachineConfigSpec vmConfigSpec = new VirtualMachineConfigSpec ();
      
      logger.info("Setting CPU cores for SE VM: " +this.vmName +" to : " + this.num_se_cores + "(MHz)");
      // A zero or negative core count falls back to 2 vCPUs.
      if(this.num_se_cores > 0)
          vmConfigSpec.setNumCPUs(this.num_se_cores);
      else {
    	  vmConfigSpec.setNumCPUs(2);
      }
      
      // With socket affinity, cores per socket equals the vCPU count, giving a single socket.
      if(this.cpu_socket_affinity)
  	     vmConfigSpec.setNumCoresPerSocket(this.num_se_cores);
      
      // The CPU reservation is always set explicitly: cpuReservation when requested, otherwise 0,
      // overwriting whatever the imported or cloned VM carried.
      if(this.performCpuReserv)
      {
    	 logger.info("Setting CPU reservation for SE VM: " +this.vmName +" to : " + this.cpuReservation + "(MHz)");
    	 ResourceAllocationInfo cpu_ra_Info = new ResourceAllocationInfo();
      	 cpu_ra_Info.setReservation(this.cpuReservation);
      	 vmConfigSpec.setCpuAllocation(cpu_ra_Info);
      }
      else {
      	ResourceAllocationInfo cpu_ra_Info = new ResourceAllocationInfo();
      	cpu_ra_Info.setReservation(0L);
      	vmConfigSpec.setCpuAllocation(cpu_ra_Info);
      }
       
      logger.info("Setting mem for SE VM: " +this.vmName +" to : " + this.numMem + "(MB)");
      // Memory falls back to 2048 MB when numMem is not positive. The memory reservation follows
      // the same set-or-zero pattern as CPU.
      if(this.numMem > 0)
          vmConfigSpec.setMemoryMB(this.numMem);
      else { 
    	  long default_se_mem = 2048;
          vmConfigSpec.setMemoryMB(default_se_mem);
      }
      if(performMemReserv)
      { 
         ResourceAllocationInfo mem_ra_Info = new ResourceAllocationInfo();
         logger.info("Setting Mem reservation for SE VM: " +this.vmName +" to : " + this.numMem + "(MB)");
         mem_ra_Info.setReservation(this.numMem);
         vmConfigSpec.setMemoryAllocation(mem_ra_Info);
      }
      else {
      	ResourceAllocationInfo mem_ra_Info = new ResourceAllocationInfo();
      	mem_ra_Info.setReservation(0L);
      	vmConfigSpec.setMemoryAllocation(mem_ra_Info);
      }
      
      // Resize the disk when more than 10 GB is requested
      if(this.sevmDiskSizeKb > 10*1024*1024) {
         logger.info("Setting Disk size for SE VM: " +this.vmName +" to : " + this.sevmDiskSizeKb + "(KB)");
         // Exceptions from building the disk spec are not caught in this method and reach the
         // caller.
         VirtualDeviceConfigSpec vdiskSpec = getDiskDeviceConfigSpec(vm);
         if(vdiskSpec != null)
         {
            VirtualDeviceConfigSpec[] vdiskSpecArray = {vdiskSpec};
            vmConfigSpec.setDeviceChange(vdiskSpecArray);
         }
      }
      
      String result_str;
      try
      {
         // The result is compared with Task.SUCCESS. On any other result the first fault message
         // is logged when available, and the VM is destroyed.
         Task task = vm.reconfigVM_Task(vmConfigSpec);
         result_str = task.waitForTask();
         if (result_str != Task.SUCCESS)
         {
            try
            {
               TaskInfo taskinfo = task.getTaskInfo();
               logger.info(taskinfo.getError().getFault().getFaultMessage()[0].getMessage());
               logger.info(taskinfo.getError().getFault().getFaultMessage()[0].getKey());
            }
            catch(Exception e)
            {
               logger.info("Could not retrieve TaskInfo");
            }

            destroyVM(vm);
            this.status_string = "Failed to reconfigure VM:" + this.vmName;
            return returnStatus(status_string, ViMgrCommon.VCENTER_MGR_STATUS.SEVM_CREATE_FAIL_NO_CPU);
         }
         logger.info("Reconfigured SE VM :" + this.vmName);
         VC_Mgr.induceRandomException(ViMgrCommon.FAULT_API_TYPE.CREATE_SE, ViMgrCommon.VCENTER_MGR_STATUS.SEVM_CREATE_FAIL_NO_CPU); 
      }
      catch (Exception e)
      {
    	 destroyVM(vm);
         this.status_string = "Failed CPU reconfiguration for VM:" + this.vmName;
         VC_Mgr.storeException(status_string, e);
         return returnStatus(status_string, ViMgrCommon.VCENTER_MGR_STATUS.SEVM_CREATE_FAIL_NO_CPU);
      }
      
      // Disable direct path IO when the API major version is above 5
      VirtualMachineConfigSpec vmConfigSpecUpt = new VirtualMachineConfigSpec ();
      // Only the major number matters. '6.7' gives 6 and fills the second spec with NIC edits,
      // while '5.5' gives 5 and leaves it empty. A version without a dot skips the check. The
      // second reconfigure runs in every case.
      String [] api_split= this.apiVer.split( "\\." );
      logger.info("apiVer : "+this.apiVer+"api_split.length : "+api_split.length);
      if(api_split.length > 1) {
          int major_ver = Integer.parseInt(api_split[0]);
          logger.info("major ver : "+major_ver);
          if(major_ver > 5) {
             this.vmWareDisableUniversalPassThrough(vm, vmConfigSpecUpt);
             logger.info("Disabling DirectPathIO. vCenter Ver : "+this.apiVer);
          }
      }
      try
      {
         Task task = vm.reconfigVM_Task(vmConfigSpecUpt);
         result_str = task.waitForTask();
         if (result_str != Task.SUCCESS)
         {
            try
            {
               TaskInfo taskinfo = task.getTaskInfo();
               logger.info(taskinfo.getError().getFault().getFaultMessage()[0].getMessage());
               logger.info(taskinfo.getError().getFault().getFaultMessage()[0].getKey());
            }
            catch(Exception e)
            {
               logger.info("Could not retrieve TaskInfo");
            }

            destroyVM(vm);
            this.status_string = "Failed to reconfigure VM:" + this.vmName;
            return returnStatus(status_string, ViMgrCommon.VCENTER_MGR_STATUS.SEVM_CREATE_FAIL_NO_CPU);
         }
         logger.info("Reconfigured SE VM :" + this.vmName);
         VC_Mgr.induceRandomException(ViMgrCommon.FAULT_API_TYPE.CREATE_SE, ViMgrCommon.VCENTER_MGR_STATUS.SEVM_CREATE_FAIL_NO_CPU); 
      }
      catch (Exception e)
      {
    	 destroyVM(vm);
         this.status_string = "Failed to Disable DirectPath IO for VM:" + this.vmName;
         VC_Mgr.storeException(status_string, e);
         return returnStatus(status_string, ViMgrCommon.VCENTER_MGR_STATUS.SEVM_CREATE_FAIL_NO_CPU);
      }

      ViMgrCommon.VCENTER_MGR_STATUS status = ViMgrCommon.VCENTER_MGR_STATUS.SEVM_SUCCESS;
      this.status_string = "SUCCESS";
      // Looked up, and created if missing, even outside apicMode. In apicMode its MOR value
      // replaces every one of the nine data NIC entries.
      Network avi_int_nw = retrieveAviInternalNetwork(host);
      if(this.apicMode && avi_int_nw != null){
     	 this.vnicPortGroups = new String[9];
         for(int i=0;i<9;i++)
         {
            String portgroup = avi_int_nw.getMOR().getVal(); 
            logger.info("Port group : "+portgroup);
            this.vnicPortGroups[i] = portgroup;
         }  
      }
      // Entry i re-points NIC i+1. A failure status from vmWareModifyvNic, such as no free
      // distributed ports, is returned after destroying the VM.
      if (this.vnicPortGroups.length > 0)
      {
         try
         {
            status = vmWareModifyvNic(vm, this.vnicPortGroups, false);
            VC_Mgr.induceRandomException(ViMgrCommon.FAULT_API_TYPE.CREATE_SE, ViMgrCommon.VCENTER_MGR_STATUS.SEVM_VNIC_FAILURE);
         }catch (Exception e) {
        	 destroyVM(vm);
             VC_Mgr.storeException(this.status_string, e);
             return returnStatus(this.status_string, ViMgrCommon.VCENTER_MGR_STATUS.SEVM_VNIC_FAILURE);
         }
      	
         if (status.equals(ViMgrCommon.VCENTER_MGR_STATUS.SEVM_SUCCESS)== false) {
            destroyVM(vm);
            return returnStatus(this.status_string, status);
         }else
         {
            logger.info("vNic modification successfull for VM : "+this.vmName);
            status = ViMgrCommon.VCENTER_MGR_STATUS.SEVM_SUCCESS;
         }
      }
      
      // Polls the cloud for the UUID using se_ver, sleeping 10 seconds after each miss. The 12th
      // miss (about two minutes) destroys the VM and returns SEVM_VNIC_FAILURE.
      int num_wait_periods = 0;
      while (true) 
      {
         this.vmUuid = cloud.retrieveVmUuid(this.se_ver, vm);
      	if(this.vmUuid != null && this.vmUuid.length() != 0)
         {          
            break;
         }else{ 
            Thread.sleep(10000);
            if ((num_wait_periods + 1) > 11) {
               destroyVM(vm);
               logger.info("Failed to retrieve UUID for " + this.vmName);
               this.status_string = "Failed to retrieve UUID for " + this.vmName;
               return returnStatus(this.status_string, ViMgrCommon.VCENTER_MGR_STATUS.SEVM_VNIC_FAILURE);
            }
           num_wait_periods++;
         }
      }
      logger.info("VM UUID : "+this.vmUuid);
      return returnStatus(this.status_string, ViMgrCommon.VCENTER_MGR_STATUS.SEVM_SUCCESS);
   }
    
   /**
    * Polls a task until it leaves the running and queued states, then returns the final state as a
    * string. A running poll sleeps 1 second and records the task's progress in progressPercent.
    * Any other state sleeps 2 seconds, including the final one.
    */
   public String CheckForTaskSuccess(Task task) throws RuntimeFault, RemoteException, InterruptedException
   {
      TaskInfoState tState = null;
      int tries = 0;
      int maxTries = 3;
      Exception getInfoException = null;
      int runningDelayInMillSecond = 1000;
      int queuedDelayInMillSecond = 2000;
      
      do 
      {
   	     tState = null;
         getInfoException = null;
         tries = 0;
         TaskInfo taskInfo = null;
         do 
         {
            // Each outer poll allows three attempts at reading the state. After the third it
            // rethrows the last exception, wrapping anything other than RuntimeFault or
            // RemoteException in RuntimeException. Three null states with no exception throw
            // NullPointerException.
            if (++tries > maxTries) 
            {
     	         if (getInfoException == null)
                 {
                    throw new NullPointerException();
                 }
                 if (getInfoException instanceof RuntimeFault) 
                 {
                    throw (RuntimeFault) getInfoException;
                 }
                 if (getInfoException instanceof RemoteException) 
                 {
                    throw (RemoteException) getInfoException;
                 }
                 throw new RuntimeException(getInfoException);
            }
            try 
            {
               taskInfo = task.getTaskInfo();
               tState = taskInfo.getState();
            } catch (Exception e) {
                getInfoException = e;
            }
         } while (tState == null);
         if (tState.equals(TaskInfoState.running))
         {
            Thread.sleep(runningDelayInMillSecond);
            if(taskInfo.getProgress() != null)
            {
               logger.info("Progress :  "+ taskInfo.getProgress());
               this.progressPercent = taskInfo.getProgress();
            }
         } 
         else {
    	    Thread.sleep(queuedDelayInMillSecond);
        }
      } while (tState.equals(TaskInfoState.running) || tState.equals(TaskInfoState.queued));
      return tState.toString();
   }
	
	
   /**
    * Builds ten port-group entries for a cloned VM: entry 0 is the management network's MOR value
    * and entries 1 to 9 are the literal internal port-group name. They go through vmWareModifyvNic
    * in clone mode, where a NIC whose entry matches no host network MOR value keeps its backing.
    * The VM needs at least ten qualifying NICs, since a missing index yields no spec and fails the
    * change. Any failure destroys the VM.
    */
   public ViMgrCommon.VCENTER_MGR_STATUS setSeVmVnicPortgroup(VirtualMachine sevm, Network MgmtNw)
   {
      VirtualMachineRuntimeInfo vmRuntimeInfo = sevm.getRuntime();
      ManagedObjectReference hmor = vmRuntimeInfo.getHost();
      ManagedObjectReference nmor = null;
      new HostSystem(sevm.getServerConnection(),hmor);
      Network avi_int_nw = null;
      String [] vnic_pgs = new String [10];

      for (int i = 0; i < 10; i++)
      {
         String portgroup;
         if(i == 0)
            portgroup = MgmtNw.getMOR().getVal(); 
         else
            portgroup = "Avi Internal";
         
         vnic_pgs[i]=portgroup;
         logger.info("Port group["+i+"] :" + vnic_pgs[i]);
       }
	        
       if(sevm == null)
    	   logger.info("sevm null");
       ViMgrCommon.VCENTER_MGR_STATUS status = ViMgrCommon.VCENTER_MGR_STATUS.SEVM_SUCCESS;
       try{
          status = vmWareModifyvNic(sevm, vnic_pgs, true);
       }catch (Exception e){
           VC_Mgr.storeException(this.status_string, e);
           destroyVM(sevm);
           return ViMgrCommon.VCENTER_MGR_STATUS.SEVM_VNIC_FAILURE;
       }
       if (status != ViMgrCommon.VCENTER_MGR_STATUS.SEVM_SUCCESS) {
           destroyVM(sevm);
           return status;
       }
       this.status_string = "SUCCESS";
       return ViMgrCommon.VCENTER_MGR_STATUS.SEVM_SUCCESS;
    }
   
   /**
    * Rewrites every vApp property of the cloned VM as an edit. Six ids are matched exactly,
    * ignoring case, and overwritten from controllerIp, controllerClusterUuid, internal, ipAddr,
    * netmask and gateway; all other properties are sent back unchanged. A missing vApp config or
    * property list, a thrown reconfigure or a non-success result returns SEVM_CREATE_FAILURE with
    * status_string set.
    */
   public ViMgrCommon.VCENTER_MGR_STATUS setSeVmOvfProperties(VirtualMachine sevm) {
	   VmConfigInfo vAppCfg = null;
	   try{
	      vAppCfg = sevm.getConfig().getVAppConfig();
	   }
	   catch(Exception e){
		   this.status_string = "SEVM : " + this.vmName+" Could not retrieve VirtualMachine vApp Info";
		   logger.info(this.status_string);
		   return ViMgrCommon.VCENTER_MGR_STATUS.SEVM_CREATE_FAILURE;
	   }
	   
	   if(vAppCfg == null || vAppCfg.getProperty() == null)
	   {
		   this.status_string = "SEVM : " + this.vmName+" Could not retrieve VirtualMachine vApp Info";
		   logger.info(this.status_string);
		   return ViMgrCommon.VCENTER_MGR_STATUS.SEVM_CREATE_FAILURE;
	   }

	   VAppPropertyInfo[] property = vAppCfg.getProperty();
       VAppPropertySpec[] propertyspec = new VAppPropertySpec[property.length];

	   
	   // The VAppPropertyInfo objects read from the config are modified in place and wrapped as
	   // edit specs.
	   for (int i=0; i<property.length; i++)
	   {
	      VAppPropertyInfo  prop = property[i];
	      VAppPropertySpec propspec = new VAppPropertySpec();
	      logger.info("Property Info["+ i +  "] : Description : " + prop.getDescription() + " Id : "+ prop.getId() + " Value : "+ prop.getValue());
	      if(prop.id.equalsIgnoreCase("AVICNTRL"))
	      {
	    	 prop.setValue(this.controllerIp);
	      }
	      if(prop.id.equalsIgnoreCase("AVICNTRL_CLUSTERUUID"))
	      {
	    	 prop.setValue(this.controllerClusterUuid);
	      }
	      if(prop.id.equalsIgnoreCase("AVISETYPE"))
	      {
	    	 prop.setValue(this.internal);
	      }
	      if(prop.id.equalsIgnoreCase("mgmt-ip"))
	      {
	    	 prop.setValue(this.ipAddr);
	      }
	      if(prop.id.equalsIgnoreCase("mgmt-mask"))
	      {
	    	 prop.setValue(this.netmask);
	      }
	      if(prop.id.equalsIgnoreCase("default-gw"))
	      {
	    	 prop.setValue(this.gateway);
	      }
	    
	      propspec.setInfo(prop);
	      propspec.setOperation(ArrayUpdateOperation.edit);
	      propertyspec[i] = propspec;
	   }
	   
	   
	   VirtualMachineConfigSpec vmConfigSpec = new VirtualMachineConfigSpec ();
       VmConfigSpec vAppConfigSpec = new VmConfigSpec();
       vAppConfigSpec.setProperty(propertyspec);
       vmConfigSpec.setVAppConfig(vAppConfigSpec);
       String result_str = null;
       try
       {
          Task task_vapp_reconfig = null;
 	      task_vapp_reconfig = sevm.reconfigVM_Task(vmConfigSpec);
		  result_str = task_vapp_reconfig.waitForTask();
		  if (result_str != Task.SUCCESS)
          {
             try
	         {
                 TaskInfo taskinfo = task_vapp_reconfig.getTaskInfo();
                 System.out.println(taskinfo.getError().getFault().getFaultMessage()[0].getMessage());
                 System.out.println(taskinfo.getError().getFault().getFaultMessage()[0].getKey());
             }           
	         catch(Exception e)
             {
                 logger.info("Could not retrieve TaskInfo");
             }
             this.status_string = "SEVM : "+ this.vmName + " Could not retrieve TaskInfo while changing  vApp Info";
             logger.info(this.status_string);
             return ViMgrCommon.VCENTER_MGR_STATUS.SEVM_CREATE_FAILURE;
		 }
	   }catch (Exception e) {
	       this.status_string = "SEVM : " + this.vmName+" vApp Reconfig task failed";
	       logger.info(this.status_string);
	       return ViMgrCommon.VCENTER_MGR_STATUS.SEVM_CREATE_FAILURE;
	   }
		
	   this.status_string = "SUCCESS";
	   return ViMgrCommon.VCENTER_MGR_STATUS.SEVM_SUCCESS;
   }
  
   /**
    * Sums the sizes of all file items, logging each one; a null item list gives 0. The total is
    * the denominator for upload progress.
    */
   public long addTotalBytes(OvfCreateImportSpecResult ovfImportResult) {
      OvfFileItem[] fileItemArr = ovfImportResult.getFileItem();
      long totalBytes = 0;
      if (fileItemArr != null) {
          for (OvfFileItem fi : fileItemArr) {
              printOvfFileItem(fi);
              totalBytes += fi.getSize();
          }
      }
      return totalBytes;
   }
   
   /**
    * Streams one disk file to the lease URL over HTTPS in chunked mode. It flushes after every
    * chunk and passes the cumulative percent to progressPercent and the lease updater. Example:
    * 500 bytes from earlier files, 250 from this one and 1,000 in total give (500 + 250) * 100 /
    * 1000 = 75. A raised stop flag ends the loop early, and the caller decides whether to abort.
    */
   private void uploadVmdkFile(boolean put, String diskFilePath, String urlStr, long bytesAlreadyWritten, long totalBytes, String vmName) throws IOException {
       HttpsURLConnection conn = (HttpsURLConnection) new URL(urlStr).openConnection();
       conn.setDoOutput(true);
       conn.setUseCaches(false);
       conn.setChunkedStreamingMode(CHUNK_LEN);
       conn.setRequestMethod(put ? "PUT" : "POST");   // PUT or POST depending on whether the file is created
       conn.setRequestProperty("Connection", "Keep-Alive");
       conn.setRequestProperty("Content-Type", "application/x-vnd.vmware-streamVmdk");
       conn.setRequestProperty("Content-Length", Long.toString(new File(diskFilePath).length()));
       BufferedOutputStream bos = new BufferedOutputStream(conn.getOutputStream());
       BufferedInputStream diskis = new BufferedInputStream(new FileInputStream(diskFilePath));
       // The buffer is sized from available() right after opening and capped at CHUNK_LEN, so a
       // large file reads 64 KiB at a time.
       int bytesAvailable = diskis.available();
       int bufferSize = Math.min(bytesAvailable, CHUNK_LEN);
       // read image file
       byte[] buffer = new byte[bufferSize];
       long totalBytesWritten = 0;
       boolean stop;
       while (true) {
           int bytesRead = diskis.read(buffer, 0, bufferSize);
           if (bytesRead == -1) {
              logger.info("Total bytes written: " + totalBytesWritten+" for SEVM : "+vmName);
              break;
           }
           totalBytesWritten += bytesRead;
           bos.write(buffer, 0, bytesRead);
           bos.flush();
           this.progressPercent = (int) ((bytesAlreadyWritten + totalBytesWritten) * 100 / totalBytes);
           this.leaseUpdater.setPercent(progressPercent);
           stop = false;
           synchronized (this) {
               stop = this.stop_upload;
           }
           if (stop == true) {
               logger.info("Need to stop the upload of SEVM : "+vmName);
               break;
           }
       }
       // After the loop the input and output streams are closed and the connection is
       // disconnected, whether the file finished or a stop was seen.
       diskis.close();
       bos.flush();
       bos.close();
       conn.disconnect();   
    }

   
   /**
    * Logs each device URL's keys and URL, then the lease timeout and total disk capacity.
    */
   private void printHttpNfcLeaseInfo(HttpNfcLeaseInfo info) {
       logger.info("================ HttpNfcLeaseInfo ================");
       HttpNfcLeaseDeviceUrl[] deviceUrlArr = info.getDeviceUrl();
       for (HttpNfcLeaseDeviceUrl durl : deviceUrlArr) {
           logger.info("Device URL Import Key: " + durl.getImportKey());
           logger.info("Device URL Key: " + durl.getKey());
           logger.info("Device URL : " + durl.getUrl());
           logger.info("Updated device URL: " + durl.getUrl());
       }
       logger.info("Lease Timeout: " + info.getLeaseTimeout());
       logger.info("Total Disk capacity: " + info.getTotalDiskCapacityInKB());
       logger.info("==================================================");
   }

   private void printOvfFileItem(OvfFileItem fi) {
       logger.info("================ OvfFileItem ================");
       logger.info("chunkSize: " + fi.getChunkSize());
       logger.info("create: " + fi.isCreate());
       logger.info("deviceId: " + fi.getDeviceId());
       logger.info("path: " + fi.getPath());
       logger.info("size: " + fi.getSize());
       logger.info("==============================================");
   }

   /**
    * Extracts each entry of a tar file into outputDir. Directory entries are created with mkdirs
    * when missing, and a failure throws IllegalStateException. File entries are copied from the
    * archive stream into a new file at outputDir/entry name, whose parent directory must already
    * exist.
    */
   private void unTar(File inputFile, File outputDir) throws FileNotFoundException, IOException, ArchiveException {
	        logger.info(String.format("Untaring %s to dir %s",
	                inputFile.getAbsolutePath(),
	                outputDir.getAbsolutePath()));
	        InputStream is = new FileInputStream(inputFile); 
	        TarArchiveInputStream tarInputStream = (TarArchiveInputStream) new ArchiveStreamFactory()
	            .createArchiveInputStream("tar", is);
	            
	        TarArchiveEntry entry = null; 
	        while ((entry = tarInputStream.getNextEntry()) != null) {
	          File outputFile = new File(outputDir, entry.getName());
	          if(entry.isDirectory()) {
	        	logger.info(String.format("Attempting to write output directory %s",outputFile.getAbsolutePath()));
	        	if(!outputFile.exists()) {
	                 logger.info(String.format("Attempting to create output directory %s",outputFile.getAbsolutePath()));
	                 if(!outputFile.mkdirs()) {
	                	 throw new IllegalStateException(String.format("Couldn't create directory %s",outputFile.getAbsolutePath())); 
	                 }
	              }
	          } else {
	            logger.info(String.format("Creating output file %s",outputFile.getAbsolutePath()));
	            OutputStream outputFileStream = new FileOutputStream(outputFile); 
	            IOUtils.copy(tarInputStream, outputFileStream);
	            outputFileStream.close();
	          }
	        } 
	        tarInputStream.close();
   }
    
   
   public String removeExtension(String filePath) {
     File f = new File(filePath);
     
     // if it's a directory, don't remove the extention
     if (f.isDirectory()) return filePath;

     String name = f.getName();

     // Examples: '/tmp/se.tar.gz' gives '/tmp/se.tar', while '/tmp/.profile' has its only period
     // at position 0 and is returned unchanged.
     final int lastPeriodPos = name.lastIndexOf('.');
     if (lastPeriodPos <= 0)
     {
       // No period after first character - return name as it was passed in
       return filePath;
     }
     else
     {
       // Remove the last period and everything after it
       File renamed = new File(f.getParent(), name.substring(0, lastPeriodPos));
       return renamed.getPath();
     }
     }

    
   /**
    * This method retrieves "Avi Internal" Network. 
    * Conditions for this:
    * If vSwitch0 does not exist, create vSwitch0
    * If vSwitch0 already exists, walk through all the Port Groups on vSwitch0; 
    * if "Avi Internal" does not exist, create "Avi Internal" with vLan 0
    * if "Avi Internal" already exists, return its Network object
    * 
    * @param host - Hostsystem Object
    * @return the "Avi Internal" Network, or null if it could not be retrieved
    */
   private Network retrieveAviInternalNetwork(HostSystem host) {
      HostNetworkSystem hns = null;
      try 
      {
         hns = host.getHostNetworkSystem();
      }
      catch(Exception e)
      {
         VC_Mgr.storeException("Could not retrieve Host Network System", e);
         return null;
      }
      // These flags drive the creation steps below. The port-group search runs only inside the
      // vSwitch0 match and leaves both loops once the port group is seen.
      boolean vswitch_found = false;
      boolean vmnetwork_found = false;

      // Walk through the vSwitches only if the network config is not null
      if(hns.getNetworkConfig() != null)
      {
         HostNetworkConfig hnc = hns.getNetworkConfig();
         if (hnc.getVswitch() != null)
         { 
            HostVirtualSwitchConfig [] hvscs = hnc.getVswitch();
            for(int vsc_idx = 0; vsc_idx < hvscs.length; vsc_idx++)
            {
               HostVirtualSwitchConfig hvsc = hvscs[vsc_idx];
               if (hvsc.getName().equalsIgnoreCase("vSwitch0") == true)
               {
                  vswitch_found = true;
                  if (hnc.getPortgroup() != null)
                  {
                     HostPortGroupConfig [] hpgcs = hnc.getPortgroup();
                     for (int hpg_idx = 0; hpg_idx < hpgcs.length; hpg_idx++)
                     {
                        HostPortGroupConfig hpgc = hpgcs[hpg_idx];
                        if (hpgc.getSpec() != null)
                        {
                           HostPortGroupSpec hpgs = hpgc.getSpec();
                           // Look for an existing "Avi Internal" port group on vSwitch0
                           if (hpgs.getVswitchName().equalsIgnoreCase("vSwitch0"))
                           {
                              if (hpgs.getName().equalsIgnoreCase("Avi Internal"))
                              {
                                 vmnetwork_found = true;
                                 break;
                              }
                           }
                        }
                     }
                  }
                  if (vmnetwork_found == true)
                     break;
               }
             }
            logger.info(" ");
          }
        }
        // A null network config leaves vswitch_found false, so creating vSwitch0 is attempted. If
        // the switch already exists, AlreadyExists returns null.
        if (vswitch_found == false)
        {
           // vSwitch0 does not exist, create it
           logger.info("Creating vSwitch0");
           HostVirtualSwitchSpec spec = new HostVirtualSwitchSpec();
           spec.setNumPorts(127);
           try 
           {
              hns.addVirtualSwitch("vSwitch0", spec);
              vswitch_found = true;
           } 
           catch (HostConfigFault e)
           {
              VC_Mgr.storeException("HostConfigFault in creating vSwitch0", e);
              return null;
           } 
           catch (ResourceInUse e)
           {
              VC_Mgr.storeException("ResourceInUse in creating vSwitch0", e);
              return null;
           }
           catch (AlreadyExists e) 
           {
              VC_Mgr.storeException("AlreadyExists in creating vSwitch0", e);
              return null;
           }
           catch (RuntimeFault e)
           {
              VC_Mgr.storeException("RuntimeFault in creating vSwitch0", e);
              return null;
           }
           catch (RemoteException e)
           {
              VC_Mgr.storeException("RemoteException  in creating vSwitch0", e);
              return null;
           }
        }
        // The port group uses VLAN 0 on vSwitch0 with an empty network policy. Any fault while
        // adding it returns null; otherwise the method waits 4 seconds before looking it up.
        if (vswitch_found == true && vmnetwork_found == false)
        {
           logger.info("Creating Avi Internal");
           HostPortGroupSpec hpgs = new HostPortGroupSpec();
           hpgs.setName("Avi Internal");
           hpgs.setVlanId(0);
           hpgs.setVswitchName("vSwitch0");
           hpgs.setPolicy(new HostNetworkPolicy());

           try 
           {
              hns.addPortGroup(hpgs);
           } 
           catch (HostConfigFault e)
           {
              VC_Mgr.storeException("HostConfigFault  in creating Avi Internal", e);
              return null;
           }
           catch (AlreadyExists e) 
           {
              VC_Mgr.storeException("AlreadyExists  in creating Avi Internal", e);
              return null;
           }
           catch (NotFound e) 
           {
              VC_Mgr.storeException("NotFound  in creating Avi Internal", e);
              return null;
           }
           catch (RuntimeFault e) 
           {
              VC_Mgr.storeException("RuntimeFault  in creating Avi Internal", e);
              return null;
           }
           catch (RemoteException e) 
           {
              VC_Mgr.storeException("RemoteException  in creating Avi Internal", e);
              return null;
           }
           try 
           {
              Thread.sleep(4000);
           } 
           catch (Exception e1) 
           {
              VC_Mgr.storeException("Exception in Thread", e1);
           }
        }
        Network avi_int_nw = null;
        // The host's network list is re-read up to five times, 5 seconds apart (about 25 seconds),
        // so a freshly added port group has time to appear; the first name match is returned.
        for(int checkForAviInternalCount=0; checkForAviInternalCount<5 ;checkForAviInternalCount++)
        {
           avi_int_nw = this.checkForAviInternalNetwork(host);
           if(avi_int_nw != null)
              return avi_int_nw;
           else 
           {
              try 
              {
                 Thread.sleep(5000);
              } 
              catch (InterruptedException e) 
              {
                 VC_Mgr.storeException("InterruptedException for Check for Avi Internal ", e);
              }
           }
         }
        logger.info("Could not retrieve Network object for Avi Internal Network");
        return null;
    }

    /**
     * Scans the host's networks for a case-insensitive name match with the internal port group. A
     * failure to read the list is printed and yields null.
     */
    public Network checkForAviInternalNetwork(HostSystem host) 
    {
       Network [] host_networks = null;
       try 
       {
          host_networks = host.getNetworks();
       }
       catch (InvalidProperty e1) 
       {
          e1.printStackTrace();
       }
       catch (RuntimeFault e1)
       {
          e1.printStackTrace();
       }
       catch (RemoteException e1)
       {
          e1.printStackTrace();
       }
       for (int i = 0; host_networks != null && i < host_networks.length; i++)
       {
          Network nw = host_networks[i];
          if(nw.getName().equalsIgnoreCase("Avi Internal"))
             return nw;
       }
       return null;
    }
    
    /**
     * Adds an edit with UPT compatibility turned off for every NIC with a standard or
     * distributed-port backing to the caller's spec. It runs no task itself; the caller applies
     * the spec. Counting first sizes the array exactly.
     */
    public ViMgrCommon.VCENTER_MGR_STATUS vmWareDisableUniversalPassThrough(VirtualMachine vm,
              VirtualMachineConfigSpec vmConfigSpec) throws Exception
    {
       VirtualMachineConfigInfo vmConfigInfo = vm.getConfig();
       VirtualDevice [] vds = vmConfigInfo.getHardware().getDevice();

       int num_eth_dev = 0;

       for (int i = 0; i < vds.length; i++)
       {
          VirtualDeviceBackingInfo device_backing = vds[i].getBacking();
          if (device_backing != null)
          {
             if (device_backing instanceof VirtualEthernetCardDistributedVirtualPortBackingInfo 
               || device_backing instanceof VirtualEthernetCardNetworkBackingInfo)
             {
                num_eth_dev+=1;
             }
          }      
       }
        
       VirtualDeviceConfigSpec [] vNicConfigSpec = null;
       vNicConfigSpec = new VirtualDeviceConfigSpec[num_eth_dev];

       int vNicConfigSpec_idx = 0;
       for (int i = 0; i < vds.length; i++) 
       {
          VirtualDeviceBackingInfo device_backing = vds[i].getBacking();
          if (device_backing != null)
          {
             if (device_backing instanceof VirtualEthernetCardDistributedVirtualPortBackingInfo
                 || device_backing instanceof VirtualEthernetCardNetworkBackingInfo)
             {
                VirtualDeviceConfigSpec nicSpec = new VirtualDeviceConfigSpec();
                nicSpec.setOperation(VirtualDeviceConfigSpecOperation.edit);
                VirtualEthernetCard virtualethernetcard = (VirtualEthernetCard)vds[i];
                virtualethernetcard.setUptCompatibilityEnabled(false);
                nicSpec.setDevice(virtualethernetcard);
                vNicConfigSpec[vNicConfigSpec_idx] = nicSpec;
                vNicConfigSpec_idx += 1;
             }
          }
       }
       vmConfigSpec.setDeviceChange(vNicConfigSpec);
       return ViMgrCommon.VCENTER_MGR_STATUS.SEVM_SUCCESS;
    }
    

    

    /**
     * Builds one NIC edit per port-group entry through getNICDeviceConfigSpec and applies them in
     * a single reconfigure, so any missing spec fails the whole change before vCenter is touched.
     * A failed task whose first fault key is the distributed-switch no-free-port label returns
     * SEVM_VNIC_NO_PG_PORTS with vCenter's message. Other failures return SEVM_VNIC_FAILURE.
     */
    public ViMgrCommon.VCENTER_MGR_STATUS vmWareModifyvNic(VirtualMachine vm,  String [] vnic_pgs, boolean clone_vm) throws Exception
    {
       String result = null;
       Task reconfig_task = null;
       VirtualMachineConfigSpec vmConfigSpec = new VirtualMachineConfigSpec ();
       VirtualDeviceConfigSpec [] vNicConfigSpec = null;
       vNicConfigSpec = new VirtualDeviceConfigSpec[vnic_pgs.length];
       
       for (int i = 0; i < vnic_pgs.length; i++)
       {
          logger.info("Creating nicSpec for Portgroup : "+ vnic_pgs[i]);
          VirtualDeviceConfigSpec nicSpec = getNICDeviceConfigSpec(vm, i, vnic_pgs[i], clone_vm);
          
          if(nicSpec == null)
          {
             this.status_string =  "Error : Creating nicSpec for Portgroup : "+ vnic_pgs[i];
             logger.info(this.status_string);
             return ViMgrCommon.VCENTER_MGR_STATUS.SEVM_VNIC_FAILURE;
          }
          vNicConfigSpec[i] = nicSpec;
       }
       vmConfigSpec.setDeviceChange(vNicConfigSpec);
       
       reconfig_task = vm.reconfigVM_Task(vmConfigSpec);
       result = reconfig_task.waitForTask();
       logger.info("reconfig_task.waitForTask returns -> "+ result);
       if (result != Task.SUCCESS)
       {
          try
          {
             TaskInfo taskinfo = reconfig_task.getTaskInfo();
             if(taskinfo.getError().getFault().getFaultMessage()[0].getKey().equalsIgnoreCase("com.vmware.vim.vpxd.dvs.noFreePgPort.label")) {
                this.status_string = taskinfo.getError().getFault().getFaultMessage()[0].getMessage();
                logger.info(this.status_string);
                return ViMgrCommon.VCENTER_MGR_STATUS.SEVM_VNIC_NO_PG_PORTS;
             }
             this.status_string = "Error Changing vNic for VM : " + vm.getName();
             logger.info(this.status_string);
             return ViMgrCommon.VCENTER_MGR_STATUS.SEVM_VNIC_FAILURE;
        }
	    catch(Exception e)
	    {
	       logger.info("Could not retrieve TaskInfo");
	       this.status_string = "Error Changing vNic for VM : " + vm.getName();
	       logger.info(this.status_string);
	       return ViMgrCommon.VCENTER_MGR_STATUS.SEVM_VNIC_FAILURE;
	    }
		}
		logger.info ("Done with NIC for VM:" + vm.getName());
        return ViMgrCommon.VCENTER_MGR_STATUS.SEVM_SUCCESS;
    }
     
    /**
     * Selects one NIC of the VM and returns an edit spec for it. The port group is found among the
     * host's networks by MOR value. A distributed port group yields a port-connection backing with
     * the switch UUID and portgroup key; a standard one yields a network backing with its name and
     * MOR. Outside clone mode, a port group that is not found returns null.
     */
    public VirtualDeviceConfigSpec getNICDeviceConfigSpec(VirtualMachine vm, int vnic_number, String portgroup, boolean clone_vm) throws Exception
    {
       VirtualDeviceConfigSpec nicSpec = new VirtualDeviceConfigSpec();
       VirtualMachineConfigInfo vmConfigInfo = vm.getConfig();
       VirtualMachineRuntimeInfo vmRuntimeInfo = vm.getRuntime();
       ManagedObjectReference hmor = vmRuntimeInfo.getHost();
       ManagedObjectReference nmor = null;
       HostSystem host = new HostSystem(vm.getServerConnection(),hmor);
       Network [] nws = host.getNetworks();
       Network vnic_network = null;
       
       for(int i=0; i < nws.length; i++)
       {
          nmor = nws[i].getMOR();
          if (nmor.getVal().equalsIgnoreCase(portgroup))
          {
            logger.info("Network Name :" + nws[i].getName());
            nmor = nws[i].getMOR();
            vnic_network = nws[i];
            break;
          }
       }
       if(vnic_network == null) {
    	  if(!clone_vm) {
             logger.info("Could not retrieve Network in Host : " + host.getName());
             return null;
    	  }
       }
     
       Object nicBacking = null;
       if(vnic_network != null)
       {
          if (vnic_network instanceof DistributedVirtualPortgroup)
          {
             String portgroup_name = vnic_network.getName();
             logger.info("Changing to dVS Network "+portgroup_name);
             
             VirtualEthernetCardDistributedVirtualPortBackingInfo dvs_nicBacking = new
                                                             VirtualEthernetCardDistributedVirtualPortBackingInfo ();

             DistributedVirtualPortgroup dvPG = (DistributedVirtualPortgroup ) MorUtil.createExactManagedObject(vm.getServerConnection(), nmor);
             DistributedVirtualSwitch dVSInfo = (DistributedVirtualSwitch) MorUtil.createExactManagedObject(vm.getServerConnection(),
                                                                                 dvPG.getConfig().getDistributedVirtualSwitch());
             DistributedVirtualSwitchPortConnection dvPGconn = new DistributedVirtualSwitchPortConnection();
             dvPGconn.setSwitchUuid(dVSInfo.getUuid());
             dvPGconn.setPortgroupKey(dvPG.getKey());
             dvs_nicBacking.setPort(dvPGconn);
             nicBacking = dvs_nicBacking;
          }else {
             String portgroup_name = vnic_network.getName();
        	 logger.info("Changing to vSwitch Network "+portgroup_name);
             
             VirtualEthernetCardNetworkBackingInfo vSwitch_nicBacking = new
             VirtualEthernetCardNetworkBackingInfo ();
             vSwitch_nicBacking.setDeviceName(portgroup_name);
             vSwitch_nicBacking.setNetwork(nmor);
             vSwitch_nicBacking.setInPassthroughMode(false);
             nicBacking = vSwitch_nicBacking;
          }
       }
       
       VirtualDevice [] vds = vmConfigInfo.getHardware().getDevice();
       nicSpec.setOperation(VirtualDeviceConfigSpecOperation.edit);

       // NICs are counted in device order among devices with a network or distributed-port
       // backing.
       int candidate_vnic_number = 0;
       for (int i = 0; i < vds.length; i++) 
       {
          VirtualDeviceBackingInfo device_backing = vds[i].getBacking();
          if (device_backing != null) 
          {
             if (device_backing instanceof VirtualEthernetCardDistributedVirtualPortBackingInfo
                 || device_backing instanceof VirtualEthernetCardNetworkBackingInfo)
             {
                // Example with qualifying NICs A, B and C: in clone mode vnic_number 1 edits B,
                // while outside clone mode vnic_number 1 edits C, because the first NIC is left as
                // it is.
                if(clone_vm) {
                   if(candidate_vnic_number == vnic_number) {
                      VirtualEthernetCard virtualethernetcard = (VirtualEthernetCard)vds[i];
                      if(vnic_network != null) {
                         logger.info("Changing vNic : "+vnic_number+" to Network "+ vnic_network.getName());
                         // Only NIC 0 is connected or disconnected here; other NICs keep their
                         // connection state and change only their backing, if one was built.
                         if((virtualethernetcard.getConnectable() != null) && (vnic_number == 0)) {
                            VirtualDeviceConnectInfo device_connect_info=virtualethernetcard.getConnectable();
                            logger.info("Setting vNic to connected state");
                            device_connect_info.setConnected(true);
                            device_connect_info.setStartConnected(true);
                         }
                      } else {
                         logger.info("Changing vNic : "+vnic_number+" to disconnected");
                         if((virtualethernetcard.getConnectable() != null) && (vnic_number == 0)) {
                            VirtualDeviceConnectInfo device_connect_info=virtualethernetcard.getConnectable();
                            device_connect_info.setConnected(false);
                            device_connect_info.setStartConnected(false);
                         }
                      }
                      if(nicBacking != null) {
                         virtualethernetcard.setBacking( (VirtualDeviceBackingInfo) nicBacking );
                      }
                      nicSpec.setDevice(virtualethernetcard);
                      return nicSpec;
                   }
                }else{
                   // Outside clone mode the chosen NIC always gets the new backing and, when it
                   // has connect info, is set connected and start-connected.
                   if(candidate_vnic_number == vnic_number+1)
                   {
                      logger.info("Changing Avi Internal Network for vNic : " + (vnic_number+1));
                      VirtualEthernetCard virtualethernetcard = (VirtualEthernetCard)vds[i];
                      virtualethernetcard.setBacking( (VirtualDeviceBackingInfo) nicBacking );
                      if (virtualethernetcard.getConnectable() != null)
                      {
                         VirtualDeviceConnectInfo device_connect_info=virtualethernetcard.getConnectable();
                         logger.info("Setting vNic to connected state");
                         device_connect_info.setConnected(true);
                         device_connect_info.setStartConnected(true);
                      }
                      nicSpec.setDevice(virtualethernetcard);
                      return nicSpec;
                    }
                }  
                candidate_vnic_number++;
            }
         }
      }
    // Reached when there are fewer qualifying NICs than the requested index.
    return null;
 }
}
