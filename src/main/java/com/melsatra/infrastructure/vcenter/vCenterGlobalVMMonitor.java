/*
 * Watches all virtual machines under one vCenter datacenter's VM folder and forwards their changes
 * to a local VI manager service over a TCP protobuf RPC. The constructor first sets up the shared
 * RPC client, then logs in to vCenter and resolves the folder, view manager and property
 * collector. run() takes an initial snapshot through vCenterInitializeVmMonitor and then loops on
 * waitForUpdatesEx, passing along the version string each call returns. Every update set goes
 * through parseVmUpdateSet, which turns each object update into a VMInfo record and hands the
 * batch to sendVIMgrVMNotification. The RPC client, its threads and its stub are static, so all
 * monitor instances in the process share one connection.
 */
package com.melsatra.infrastructure.vcenter;

import com.melsatra.infrastructure.tcp_rpc.TcpClient;
import com.melsatra.infrastructure.tcp_rpc.TcpClientRpcController;
import com.melsatra.infrastructure.tcp_rpc.TcpRespProcessor;
import com.melsatra.infrastructure.tcp_rpc.TcpRpcChannel;
import com.melsatra.infrastructure.tcp_rpc.TcpRpcRespProcessor;
import com.melsatra.protobuf.Common;
import com.melsatra.protobuf.VIMgr;
import com.melsatra.protobuf.ViMgrCommon;
import com.melsatra.protobuf.ViMgrRuntime;
import com.google.protobuf.RpcCallback;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ObjectSpec;
import com.vmware.vim25.ObjectUpdate;
import com.vmware.vim25.PropertyChange;
import com.vmware.vim25.PropertyFilterSpec;
import com.vmware.vim25.PropertyFilterUpdate;
import com.vmware.vim25.PropertySpec;
import com.vmware.vim25.UpdateSet;
import com.vmware.vim25.WaitOptions;
import com.vmware.vim25.mo.ContainerView;
import com.vmware.vim25.mo.Datacenter;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.PropertyCollector;
import com.vmware.vim25.mo.ServerConnection;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.ViewManager;
import com.vmware.vim25.mo.VirtualMachine;
import com.vmware.vim25.mo.util.MorUtil;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Meant to run on its own thread; run() keeps polling until the thread is interrupted, a backoff
 * sleep fails or an exception escapes from update parsing.
 */
public class vCenterGlobalVMMonitor implements Runnable {
	/**
	 * Only the host portion of urlStr; this is the value sent as the vCenter URL in every RPC
	 * message.
	 */
	String vCenterUrl;
	String urlStr;
	String Name;
	String Password;
	/**
	 * Value of the datacenter managed object reference whose VM folder is watched.
	 */
	String discDcMor;
	
	vCenterCloud cloud;
	vCenterPerfMonitor vCenter_Perf_Mon = null;
	String cloud_uuid;
	Thread global_vm_monitor_thread;
	PropertyCollector sipc;
	ServiceInstance vCenter_si = null;
	Folder vCenter_vmFolder;
	ViewManager vCenter_view_mgr;
	
	/**
	 * Set after a successful reconnect; the next notification carries it once, and
	 * sendVIMgrVMNotification then clears it.
	 */
	boolean resync = false;
	/**
	 * True when the last update version contained an underscore; sent with the next notification
	 * and then cleared.
	 */
	boolean more = false;
	
	/**
	 * Static, so one response processor, TCP client, channel and stub serve every monitor
	 * instance; vi_mgr_connected records whether they exist.
	 */
	static TcpRespProcessor resp_processor;
	static TcpRpcChannel channel;
	static TcpClient vimgr_tcp_client;
	static Thread vimgr_tcp_thread;
	static Thread resp_processor_thread;
	static VIMgr.VIMgrService.Stub vimgr_client_rpc_stub;
	static boolean vi_mgr_connected = false;
	
	/**
	 * Reset to zero after each successful reconnect.
	 */
	int vCenter_reconnect_retries = 0;
	static Logger logger = Logger.getLogger(vCenterGlobalVMMonitor.class.getName());	

	/**
	 * Pairs a VM reference with its update kind; parseVmUpdateSet keeps these in the same order as
	 * the VMInfo array so both can be matched by index.
	 */
	class VmNotifReason {
		public ManagedObjectReference vm_mor;
		public String notification;
	}
	
	public vCenterGlobalVMMonitor(String urlStr, String Name, String Password,
			String discDcMor, String cloud_uuid, vCenterCloud cloud) {

		this.urlStr = urlStr;
		this.vCenterUrl = urlStr.split("/")[2];
		this.Name = Name;
		this.Password = Password;
		this.vCenterUrl = vCenterUrl;
		this.cloud = cloud;
		this.cloud_uuid = cloud_uuid;
		this.discDcMor = discDcMor;
		this.vCenter_Perf_Mon = cloud.PerfMonitor;
		// Must run before any status message is sent, because sendVIVcenterConnectStatus uses the
		// static stub created here.
		vCenterVMMonitorCreateVimgrRPCClient();
		
		try {
			vCenter_si = new ServiceInstance(
					new URL(urlStr), Name,	Password, false);
			// Applies the shared timeout settings to the new connection before it is first used.
			VC_Mgr.vCenterSetSiTimeout(vCenter_si);
			sendVIVcenterConnectStatus(true);
			ServerConnection sc = this.vCenter_si.getServerConnection();
			// Builds the datacenter reference from its stored value instead of searching the
			// inventory.
			ManagedObjectReference dc_mor = new ManagedObjectReference();
			dc_mor.setType("Datacenter");
			dc_mor.setVal(discDcMor);
			Datacenter dc = (Datacenter) MorUtil
					.createExactManagedEntity(sc, dc_mor);
			vCenter_vmFolder = dc.getVmFolder();
			sipc = vCenter_si.getPropertyCollector();
			vCenter_view_mgr = vCenter_si.getViewManager();

		} catch (RemoteException e) {
			// On failure the connection fields stay unset, and a disconnected status is reported
			// instead.
			VC_Mgr.storeException("vCenter :"+urlStr+" RemoteException for ServiceInstance", e);
			this.sendVIVcenterConnectStatus(false);
		} catch (MalformedURLException e) {
			VC_Mgr.storeException("vCenter :"+urlStr+" MalformedURLException for ServiceInstance", e);
			this.sendVIVcenterConnectStatus(false);
		}
	}

	public void SetCloudPerfMonitor(vCenterPerfMonitor PerfMonitor) {
		vCenter_Perf_Mon = PerfMonitor;
	}

	/**
	 * Repeats the constructor's login sequence but also catches any other exception; returns true
	 * only when every step succeeded.
	 */
	public boolean vCenterReconnect() {
		try {
			vCenter_si = new ServiceInstance(
					new URL(urlStr), Name,	Password, false);
			VC_Mgr.vCenterSetSiTimeout(vCenter_si);

			sendVIVcenterConnectStatus(true);
			ServerConnection sc = this.vCenter_si.getServerConnection();
			ManagedObjectReference dc_mor = new ManagedObjectReference();
			dc_mor.setType("Datacenter");
			dc_mor.setVal(this.discDcMor);
			Datacenter dc = (Datacenter) MorUtil
					.createExactManagedEntity(sc, dc_mor);
			vCenter_vmFolder = dc.getVmFolder();
			sipc = vCenter_si.getPropertyCollector();
			vCenter_view_mgr = vCenter_si.getViewManager();

		} catch (RemoteException e) {
			VC_Mgr.storeException("vCenter :"+urlStr+" RemoteException for ServiceInstance", e);
			sendVIVcenterConnectStatus(false);
			return false;
		} catch (MalformedURLException e) {
			VC_Mgr.storeException("vCenter :"+urlStr+" MalformedURLException for ServiceInstance", e);
			sendVIVcenterConnectStatus(false);
			return false;
		} catch (Exception e) {
			VC_Mgr.storeException("vCenter :"+urlStr+" Exception for ServiceInstance", e);
			sendVIVcenterConnectStatus(false);
			return false;
		}

		logger.info("Opened new Service Instance for VM Monitor");
		this.vCenter_reconnect_retries = 0;
		return true;
	}

	/**
	 * Returns the update version to poll from next, or null if creating the view, creating the
	 * filter or the first fetch failed.
	 */
	public String vCenterInitializeVmMonitor() {
		// create view for updates.
		ContainerView vCenter_cv = null;
		try {
			// The true flag makes the view recursive, so VMs in nested subfolders are included.
			vCenter_cv = vCenter_view_mgr.createContainerView(
					vCenter_vmFolder,
					new String[] { "VirtualMachine" }, true);
		} catch (Exception e) {
			VC_Mgr.storeException("vCenter :"+urlStr+"Exception in createContainerView()", e);
			return null;
		}

		// create property spec for updates
		PropertyFilterSpec cv_pfs = new PropertyFilterSpec();
		cv_pfs.setObjectSet(new ObjectSpec[] { VC_Mgr.createObjSpec(vCenter_cv), });
		cv_pfs.setPropSet(new PropertySpec[] { VC_Mgr.createPropSpec(
			"VirtualMachine",
			new String[] { 
					"config.vAppConfig.property[0].id",
					"config.vAppConfig.property[1].value",
					"config.uuid",
					"config.template",
					"runtime.powerState",
					"runtime.connectionState",
					"config.name", 
					"config.hardware",
					"config.cpuAllocation",
					"config.memoryAllocation",
					"guest.net"
				}), });

		try {
			// The second argument true requests partial updates, so later update sets report only
			// the properties that changed.
			sipc.createFilter(cv_pfs, true);
		} catch (Exception e) {
			VC_Mgr.storeException("vCenter :"+this.urlStr+"Exception createFilter()", e);
			return null;
		}

		// Retrieve updates.
		WaitOptions woptions = new WaitOptions();
		// A zero wait makes the call return at once, and the empty version string asks for the
		// full current state instead of changes.
		woptions.setMaxWaitSeconds(0);
		// At most 20 object updates per call, so a larger inventory arrives over several calls.
		woptions.setMaxObjectUpdates(20);
		UpdateSet uSet = null;

		// Retrieve update
		try {
			uSet = sipc.waitForUpdatesEx(
					"", woptions);
		} catch (Exception e) {
			VC_Mgr.storeException("Exception in waitForUpdateEx ", e);
		}

		if (uSet == null) {
			return null;
		}

		String ver = uSet.getVersion();
		// The code treats a version with an underscore as meaning more updates are pending; for
		// example, a version that splits into two parts sets more to true.
		if (ver.split("_").length > 1) {
			more = true;
		} else {
			more = false;
		}
		logger.info("More flag : " + more);
		logger.info("Resync flag : " + resync);
		
		// The initial batch is also parsed, so the receiver gets the starting state before any
		// changes.
		parseVmUpdateSet(uSet);
		return ver;
	}

	/**
	 * Synchronized and static so that concurrent constructors build only one client; later calls
	 * reuse it and still return true.
	 */
	public static synchronized boolean vCenterVMMonitorCreateVimgrRPCClient() {
		// Create RPC Client
		try {			
			if (vi_mgr_connected == false) {
				// The response processor thread starts first because the TCP client is handed that
				// processor when it is created.
				resp_processor = new TcpRpcRespProcessor();
				resp_processor_thread = new Thread(resp_processor);
				resp_processor_thread.start();
	
				vimgr_tcp_client = new TcpClient(InetAddress.getByName("localhost"), 5008, resp_processor);
				vimgr_tcp_thread = new Thread(vimgr_tcp_client);
				vimgr_tcp_thread.start();
	
				channel = new TcpRpcChannel(vimgr_tcp_client);
				vimgr_client_rpc_stub = VIMgr.VIMgrService.newStub(channel);
				// The flag is set last, so an exception above leaves it false and the next call
				// tries again.
				vi_mgr_connected = true;
			} else {
				logger.info("Reusing existing resp_processor/vimgr_tcp_client");
			}
			
			return true;	
		} catch (Exception e) {
    		VC_Mgr.storeException("Unable to create VIMgr TPC Client for VM Monitor", e);
    		return false;
		}
	}

	/**
	 * Logs out and drops the service instance, then reports the vCenter as disconnected.
	 */
	public void vCenterClose() {	
		this.logger.info("Closing existing VM Monitor ");
		if (vCenter_si != null) {
			this.vCenter_si.getServerConnection().logout();
			this.vCenter_si = null;
		}

		this.sendVIVcenterConnectStatus(false);
	}
	
	public void run() {
		ContainerView vCenter_cv = null;

		// The shared client may have been torn down by another monitor's shutdown, so it is
		// recreated here if needed.
		if (vCenterVMMonitorCreateVimgrRPCClient() == false) {
			logger.info("[global VM Monitor] Could not create RPC client");
			return;
		}
				
		// initialize the monitor for update
		String ver = vCenterInitializeVmMonitor();

		// Backoff in milliseconds that grows across consecutive failures.
		int reconnect_delay = 0;
		UpdateSet uSet = null;
		WaitOptions woptions = new WaitOptions();
		// Waits up to 5 seconds per call, so the loop returns regularly to check the interrupt
		// flag even when nothing changes.
		woptions.setMaxWaitSeconds(5);
		woptions.setMaxObjectUpdates(20);

		while (true) {
			try {
				// Each pass asks for changes made after ver, the version returned by the previous
				// pass.
				logger.info("[global vm Monitor] vCenter_url : "+vCenterUrl+" DC : " + this.discDcMor+" Waiting update from version: " + ver);

				// Retrieve update
				uSet = sipc.waitForUpdatesEx(
						ver, woptions);

				// update monitor version
				this.cloud.incrementVMMonitorVersion();
			} catch (Exception e) {
				// On failure the monitor closes, waits, and tries to reconnect; three failures in
				// a row wait 5, 10 and then 15 seconds, and a successful reconnect resets the
				// delay to zero.
				VC_Mgr.storeException("vCenter :"+urlStr+" waitForUpdatesEx() error", e);
				vCenterClose();
				reconnect_delay+=5000;
				
				try {
					Thread.sleep(reconnect_delay);
				} catch (Exception e1) {
					VC_Mgr.storeException("Thread.sleep() Exception : ", e1);
					break;
				}

				if (vCenterReconnect() == true) {
					// After a reconnect, the filter and full snapshot are rebuilt, and the next
					// message is marked as a resync.
					this.resync = true;
					ver = vCenterInitializeVmMonitor();
					
					// reset the delay
					reconnect_delay = 0;
				}
				
				// Skips update processing for this pass because uSet still holds the previous
				// batch.
				continue;
			} catch (OutOfMemoryError e) {
				logger.info("Out Of Memory");
				System.exit(1);
			}

			// A null set means the wait timed out with no changes, so ver stays the same.
			if (uSet != null) {
				ver = uSet.getVersion();
				if (ver != null) {
					if (ver.split("_").length > 1) {
						more = true;
					} else {
						more = false;
					}
					logger.info("More flag : " + more);
					logger.info("Resync flag : " + resync);
					parseVmUpdateSet(uSet);
				} else {
					// A set without a version is not parsed, and the loop polls again.
					continue;
				}
			}

			// Checked after every pass, so an interrupt takes effect within about one wait period.
			if (Thread.currentThread().isInterrupted()) {
				vCenterCloud[] vcenter_clouds = VC_Mgr.retrieveVcenterClouds();
				// The shared RPC threads are shut down only when the cloud list is non-null and
				// empty; otherwise only this monitor exits.
				if ((vcenter_clouds != null) && (vcenter_clouds.length < 1)) { // Global VM Monitor should be killed only when none of the clouds are present
					logger.info("Interrupting threads. vcenter_clouds_size: " + vcenter_clouds.length);
					// The TCP thread is stopped and joined before the response processor, which it
					// feeds.
					vimgr_tcp_thread.interrupt();
					try {
						vimgr_tcp_thread.join();
					} catch (InterruptedException e) {
						VC_Mgr.storeException("Exception : ", e);
					}
			
					resp_processor_thread.interrupt();
					try {
						resp_processor_thread.join();
					} catch (InterruptedException e) {
						VC_Mgr.storeException("Exception : ", e);
					}
			
					// Clearing these and resetting the flag lets the next
					// vCenterVMMonitorCreateVimgrRPCClient call build a fresh client.
					vimgr_tcp_thread = null;
					vimgr_tcp_client = null;
					resp_processor_thread = null;
					resp_processor = null;
					channel = null;
					vi_mgr_connected = false;
				}
				
				logger.info("We are getting out of the Global VM Monitor Thread for vCenter :"+urlStr);
				if (vCenter_si != null) {
					vCenter_si.getServerConnection().logout();
				}
				break;
			}
		}
	}

	/**
	 * Logs each object update's type, value and kind, followed by each of its property changes.
	 */
	private void printUpdateSet(UpdateSet uSet) {
		PropertyFilterUpdate[] pfu = uSet.getFilterSet();
		for (int i = 0; i < pfu.length; ++i) {
			ObjectUpdate[] ous = pfu[i].getObjectSet();
			for (int j = 0; ous != null && j < ous.length; ++j) {
				// Debugging Info
				this.logger.info((ous[j].getObj()).getType()
						+ ":" + (ous[j].getObj().get_value())
						+ " " + ous[j].getKind());
				PropertyChange[] pcs = ous[j].getChangeSet();
				for (int k = 0; pcs != null && k < pcs.length; ++k) {
					// Debugging Info
					this.logger.info(pcs[k].getName()+ "->" + pcs[k].getVal());
				}
			}
		}
	}

	/**
	 * Builds VMInfo records from one update set and sends one notification message per property
	 * filter.
	 */
	private void parseVmUpdateSet(UpdateSet uSet) {
		PropertyFilterUpdate[] pfu = uSet.getFilterSet();
		Vector<ManagedEntity> vmVector = new Vector<ManagedEntity>();
		Vector<VmNotifReason> VmNotifVector = new Vector<VmNotifReason>();
		Vector<VmNotifReason> VmNotifLeaveVector = new Vector<VmNotifReason>();
		Vector<VMInfo> VmLeaveVector = new Vector<VMInfo>();

		VmNotifVector.clear();			

		for (int i = 0; i < pfu.length; ++i) {
			ObjectUpdate[] ous = pfu[i].getObjectSet();
			int num_vms = 0;
			
			for (int j = 0; ous != null && j < ous.length; ++j) {
				ManagedObjectReference vm_mor = ous[j].getObj();
				String notification_type = ous[j].getKind().toString();

				// A VM that left the view cannot be queried, so a placeholder record is built from
				// its reference alone.
				if (notification_type.equals("leave")) {
					VmNotifReason vm_leave_notif = new VmNotifReason();
					vm_leave_notif.vm_mor = vm_mor;
					vm_leave_notif.notification = notification_type;
					VmNotifLeaveVector.add(vm_leave_notif);
					
					VMInfo vm_info = new VMInfo();
					vm_info.setvmManagedObjectId(vm_mor.getVal());
					vm_info.setvmNotification(notification_type);
					// Name and datacenter are set to DELETE, and most other fields are set to Not
					// Applicable; sendVIMgrVMNotification still sends leave entries despite their
					// Not Applicable UUID.
					vm_info.setvmName("DELETE");
					vm_info.setvmvAppName("Not Applicable");
					vm_info.setvmvAppVendor("Not Applicable");
					vm_info.setControllerIPAddr("Not Applicable");
					vm_info.setsevm(false);
					vm_info.setSeType("Not Applicable");
					vm_info.setvmUUID("Not Applicable");
					vm_info.setvmPowerState("Not Applicable");
					vm_info.setConnectionState("Not Applicable");
					vm_info.settemplate(false);
					vm_info.setcpureservation(0L);
					vm_info.setmemreservation(0L);
					vm_info.setHost("");
					vm_info.setvmDatacenter("DELETE");
					vm_info.setvmDcUuid("Not Applicable");
					vm_info.settemplate(false);
					vm_info.setControllerClusterUuid("Not Applicable");
					VmLeaveVector.add(vm_info);
					
					continue;
				}

				// Non-leave updates are turned into entities so that their datacenter and
				// properties can be read.
				ManagedEntity vm = MorUtil.createExactManagedEntity(
						vCenter_si.getServerConnection(), vm_mor);
				String dc_ref = null;
				try {
					Datacenter vm_dc = VC_Mgr.getDC(vm);
					dc_ref = vm_dc.getMOR().getVal();
					// VMs outside the discovered datacenter are skipped, as are VMs whose
					// datacenter lookup throws.
					if (!this.cloud.isDiscDatacenter(dc_ref)) {
						continue;
					}
				} catch (Exception e) {
					VC_Mgr.storeException(
							"Could not retrive Datacenter for vm : " + vm_mor.getVal(),
							e);
					continue;
				}

				num_vms++;
				vmVector.add(vm);
				VmNotifReason vm_notif_reason = new VmNotifReason();
				vm_notif_reason.vm_mor = vm_mor;
				vm_notif_reason.notification = notification_type;
				VmNotifVector.add(vm_notif_reason); 
			}

			// Collect the VMs of the discovered datacenter
			ManagedEntity[] vms = new ManagedEntity[num_vms];

			// Copies the collected entities into the array passed to the property lookup.
			for (int j = 0; j < vmVector.size(); ++j) {
				vms[j] = vmVector.get(j);
			}

			// Send dcUUID to retrieveVMProperties function.
			Datacenter dc=null;
			ManagedObjectReference dc_mor = new ManagedObjectReference();
			dc_mor.setType("Datacenter");
			dc_mor.setVal(this.cloud.getDiscDatacenter());

			ServerConnection sc = this.vCenter_si.getServerConnection();
			dc = (Datacenter) MorUtil.createExactManagedEntity(sc, dc_mor);

			logger.info("Num VMs : " + vms.length);
			// Property lookup for the collected VMs, tagged with the UUID built from the cloud
			// UUID and the discovered datacenter.
			VMInfo vm_list[] = this.cloud.retrieveVMProperties(this.vCenter_si,	vms, VC_Mgr.RetrieveUUID(this.cloud_uuid, this.cloud.getDiscDatacenter()));
			
			VMInfo global_vm_list[] = null;
			if (vm_list != null) {
				// Leave records come first, followed by the looked-up VMs; with 2 leaves and 3
				// looked-up VMs, the array has 5 slots, leaves at 0 and 1 and VMs at 2 to 4.
				global_vm_list = new VMInfo[vm_list.length + VmLeaveVector.size()];
			} else {
				global_vm_list = new VMInfo[VmLeaveVector.size()];
			}
			
			for (int j = 0; j < VmLeaveVector.size(); j++) {
				global_vm_list[j] = VmLeaveVector.get(j);
			}
			
			int k = 0;
			if (vm_list != null) {
				// A null entry from the lookup leaves its slot null, but k still advances, so the
				// later VMs keep their positions.
				for (int j = VmLeaveVector.size(); (k < vm_list.length) && (j < global_vm_list.length); j++) {
					VMInfo vm_info = vm_list[k++];
					if (vm_info != null) {
						vm_info.setvmDatacenter(this.cloud.getDiscDatacenter());
						global_vm_list[j] = vm_info;
					}
				}
			}
			
			Vector<VmNotifReason>VmGlobalNotifVector = new Vector<VmNotifReason>();
			// Leave reasons are added first so that index i matches global_vm_list[i].
			VmGlobalNotifVector.addAll(VmNotifLeaveVector);
			VmGlobalNotifVector.addAll(VmNotifVector);			

			// A size difference is only logged; sending goes ahead either way.
			if (global_vm_list.length != VmGlobalNotifVector.size()) {
				logger.info("Length mismatch -> VM List : " + global_vm_list.length +
						" != VmGlobalNotifVector : " + VmGlobalNotifVector.size());
			}

			// Fault injection: the same notification is sent 1000 times, with a one-second pause
			// at m = 0, 10, ..., 990, which makes 100 pauses in total.
			if (VC_Mgr.induceVMNotifBurst(ViMgrCommon.FAULT_API_TYPE.SIM_VM_BULK_NOTIF,ViMgrCommon.VCENTER_MGR_STATUS.SEVM_SUCCESS)) {
				// Fault injection: resend the same notification in a burst, pausing every 10 sends.
				for (int m = 0; m < 1000; m++) {
					sendVIMgrVMNotification(global_vm_list, VmGlobalNotifVector);

					if (m % 10 == 0) {
						try {
							Thread.sleep(1000);
						} catch (Exception e) {
							logger.info("pass");
						}
					}
				}
				VmGlobalNotifVector.clear();
			} else {
				sendVIMgrVMNotification(global_vm_list, VmGlobalNotifVector);
				VmGlobalNotifVector.clear();
			}
		}
	}
	
	/**
	 * Registers an SE VM, and the host it runs on, with the performance monitor, at most once per
	 * VM and with a reference count per host.
	 */
	private void AddPerformanceMonitorVM(VMInfo vm_info) {
		
    	ManagedObjectReference vm_mor = new ManagedObjectReference();
    	vm_mor.setType("VirtualMachine");
    	vm_mor.setVal(vm_info.getvmManagedObjectId());
    	
    	ManagedObjectReference host_mor = new ManagedObjectReference();
    	host_mor.setType("HostSystem");
    	host_mor.setVal(vm_info.getHost());
    	
    	boolean vm_found = false;
    	
    	// Holding the lock across both the search and the add keeps two threads from registering
    	// the same VM or host twice.
    	this.cloud.perf_mon_list_lock.lock();
    	
    	try {
    	    	// Matches by type and reference value, ignoring case.
    	    	for (InterestedEntity interest_vm: this.cloud.perf_mon_vm_list) {
    	    		if (interest_vm.mor.getType().equalsIgnoreCase("VirtualMachine") &&
    	    				interest_vm.mor.getVal().equalsIgnoreCase(vm_info.getvmManagedObjectId())) {
    	    			vm_found = true;
    	    			break;
    	    		}
    	    	}
    	    	
    	    	if (!vm_found) {
    	    		if (this.vCenter_Perf_Mon != null) {
    	    			logger.info("Adding Interested VM : "+vm_mor.getVal());

        	    		ServerConnection sc = vCenter_si.getServerConnection();
        		    	VirtualMachine vm  = (VirtualMachine)MorUtil.createExactManagedEntity(sc, vm_mor);
        		    	String vmUuid = this.cloud.retrieveVmUuid(vm_info.getVer(), vm);
        		    	logger.info("Se ver : " + vm_info.getVer()+"VM UUID : "+vmUuid);
        		    	InterestedEntity vm_to_add = new InterestedEntity();
        		    	vm_to_add.mor = vm_mor;
        		    	// The performance monitor key is the VM's UUID with an "se-" prefix.
        		    	vm_to_add.uuid = "se-"+vmUuid;
        		    	
    	    			this.cloud.perf_mon_vm_list.add(vm_to_add);
    	    			this.vCenter_Perf_Mon.AddVMPerfParams(vm_to_add.mor, vm_to_add.uuid);
    	    		} else {
    	    			logger.info("vCenter_Perf_Mon is null");
    	    		}
    	    	}

    	    	boolean host_found = false;
    	    	for (InterestedEntity interest_host: this.cloud.perf_mon_host_list) {
    	    		if (interest_host.mor.getType().equalsIgnoreCase("HostSystem") &&
    	    				interest_host.mor.getVal().equalsIgnoreCase(vm_info.getHost())) {
    	    			host_found = true;
    	    			// The host count rises only for a newly added VM: new VM A on host H
    	    			// creates H with a count of 1, new VM B on H makes it 2, and A again
    	    			// leaves it at 2.
    	    			if (!vm_found) {
    	    				interest_host.ref_count++;
    	    			}
    	    			break;
    	    		}
    	    	}
    	    	
    	    	if (!host_found) {
    	    		if (this.vCenter_Perf_Mon != null) {
    	    			logger.info("Adding Interested Host : "+host_mor.getVal());

    	    			InterestedEntity host_to_add = new InterestedEntity();
    	    			host_to_add.mor = host_mor;
    	    			host_to_add.ref_count = 1;
    	    			
    	    			this.cloud.perf_mon_host_list.add(host_to_add);    	    	        
    	    			this.vCenter_Perf_Mon.AddHostPerfParams(host_mor);
    	    		} else {
    	    			logger.info("vCenter_Perf_Mon is null");
    	    		}
    	    	}
        } catch (Exception e) {
        	VC_Mgr.storeException("AddPerfMonitorVM : ", e);
		} finally {
			// Released in finally, so an exception during registration cannot leave the lock held.
			this.cloud.perf_mon_list_lock.unlock();
		}
	}
	

	/**
	 * When a notification response arrives, the TCP client thread is stopped, joined and started
	 * again on the same client object.
	 */
	static RpcCallback<Common.VoidResponse> VIMgrVMNotificationCb = new RpcCallback<Common.VoidResponse>() {
	    @Override
	    public void run(Common.VoidResponse response) {
	    	logger.info("===========================================");
	    	logger.info("VIMgrVMNotificationCb invoked");
	    	logger.info("===========================================");
	    	
    		vimgr_tcp_thread.interrupt();
    		try {
    			vimgr_tcp_thread.join();
    		} catch (InterruptedException e) {
    			VC_Mgr.storeException("Interrrupted Exception for VIMgrVMNotificationCb", e);
    		}
    		
    		vimgr_tcp_thread = new Thread(vimgr_tcp_client);
    		vimgr_tcp_thread.start();
	    }
	};
	
	/**
	 * Builds one global notification from parallel arrays, where vm_list[i] is described by
	 * VmNotifVector.get(i), and sends it asynchronously.
	 */
	private void sendVIMgrVMNotification(VMInfo[] vm_list, Vector<VmNotifReason> VmNotifVector ) {		
   		try {
    		TcpClientRpcController rpc_controller = new TcpClientRpcController(vimgr_client_rpc_stub);
    		VIMgr.VIGlobalVMNotif.Builder req_bldr = VIMgr.VIGlobalVMNotif.newBuilder();
    		
    		req_bldr.setVcenterUrl(this.vCenterUrl);
    		req_bldr.setDcUuid(VC_Mgr.RetrieveUUID(this.cloud_uuid, this.cloud.getDiscDatacenter()));  	
    		req_bldr.setResync(this.resync);
    		req_bldr.setMore(this.more);
    		
    		//clear resync as we have resync one vm notify message
    		this.resync = false;
    		this.more = false;
    		
    		for (int i = 0; i < vm_list.length; i++) {
    			VMInfo vm_info = vm_list[i];
    			VmNotifReason vm_notif_reason = VmNotifVector.get(i);
    			this.logger.info("VM : " + vm_notif_reason.vm_mor.getVal()+" Notification Reason : " +vm_notif_reason.notification);
   				
    			// Only VMs with a real UUID, and leave records, are added to the message; other
    			// placeholders are left out.
    			if ( (!vm_info.getvmUUID().contains("Not Applicable")) || (vm_notif_reason.notification.equalsIgnoreCase("leave")) ) {
    				VIMgr.VIVMNotif.Builder vi_notif_bldr = VIMgr.VIVMNotif.newBuilder();
    				// The operation is set only when the paired reason refers to the same VM,
    				// which guards against the two lists drifting out of step.
    				if (vm_notif_reason.vm_mor.getVal().equalsIgnoreCase(vm_info.getvmManagedObjectId())) {
    					vi_notif_bldr.setOperation(vm_notif_reason.notification);
    					// An SE VM, other than a leaving one, is registered for performance
    					// monitoring when its controller IP and cluster check passes.
    					if (vm_info.getsevm() && (!vm_notif_reason.notification.equalsIgnoreCase("leave"))) {
    						String sevm_ctlr_ip = vm_info.getControllerIPAddr();
    						String cntlr_cluster_uuid = vm_info.getControllerClusterUuid();
    						this.logger.info("SE Controller IP : "+sevm_ctlr_ip+" Cluster UUID : "+cntlr_cluster_uuid);
    						if (VC_Mgr.CheckControllerIp(sevm_ctlr_ip, cntlr_cluster_uuid)) {
    							AddPerformanceMonitorVM(vm_info);
    						}
    					}
    				}
    				
    	    		// For leave records this is the DELETE marker; for other VMs it is the
    	    		// discovered datacenter set during parsing.
    	    		vi_notif_bldr.setDatacenter(vm_info.getvmDatacenter());
    				ViMgrRuntime.VIMgrVMRuntime.Builder vminfo_bldr = ViMgrRuntime.VIMgrVMRuntime.newBuilder();
					this.cloud.CreateVMRuntime(this.vCenterUrl, vminfo_bldr, vm_info);	
					vi_notif_bldr.setVmInfo(vminfo_bldr);
					
					req_bldr.addVmNotifyList(vi_notif_bldr);
    			}
    		}
    		
    		VIMgr.VIGlobalVMNotif req = req_bldr.build();
       		// Asynchronous call; VIMgrVMNotificationCb runs when the reply arrives.
       		vimgr_client_rpc_stub.vIGlobalVMNotification(rpc_controller, req, VIMgrVMNotificationCb); 
   		} catch (Exception e){
   			VC_Mgr.storeException("Could not send VM Notification to VI Mgr", e);
   		}    		
	}
	
	/**
	 * Same restart sequence as VIMgrVMNotificationCb, but for connect status replies.
	 */
	static RpcCallback<Common.VoidResponse> VIVcenterConnectStatusCb = new RpcCallback<Common.VoidResponse>() {
	    @Override
	    public void run(Common.VoidResponse response) {
	    	logger.info("===========================================");
	    	logger.info("VIVcenterConnectStatusCb invoked");
	    	logger.info("===========================================");
	    	
    		vimgr_tcp_thread.interrupt();
    		try {
    			vimgr_tcp_thread.join();
    		} catch (InterruptedException e) {
    			VC_Mgr.storeException("Interrrupted Exception for VIVcenterConnectStatusCb", e);
    		}
    		
    		vimgr_tcp_thread = new Thread(vimgr_tcp_client);
    		vimgr_tcp_thread.start();
	    }
	};
	
	/**
	 * Reports whether the vCenter connection is up for this vCenter and datacenter UUID; failures
	 * are stored, not thrown.
	 */
	private void  sendVIVcenterConnectStatus(boolean status ) {		
   		try {
    		TcpClientRpcController rpc_controller = new TcpClientRpcController(vimgr_client_rpc_stub);
    		VIMgr.VIVcenterStatus.Builder req_bldr = VIMgr.VIVcenterStatus.newBuilder();
    		
			req_bldr.setVcenterUrl(this.vCenterUrl);
    		req_bldr.setDcUuid(VC_Mgr.RetrieveUUID(this.cloud_uuid, this.cloud.getDiscDatacenter()));  
    		req_bldr.setConnectStatus(status);

    		VIMgr.VIVcenterStatus req = req_bldr.build();
       		vimgr_client_rpc_stub.vIVcenterConnectStatus(rpc_controller, req, VIVcenterConnectStatusCb); 
   		} catch (Exception e){
   			VC_Mgr.storeException("Could not send Vcenter Status Notification to VI Mgr", e);
   		}    		
	}
}
