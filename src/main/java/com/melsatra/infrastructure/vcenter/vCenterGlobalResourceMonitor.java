/*
 * Watches one vCenter datacenter through a property-collector filter over recursive container
 * views of hosts, clusters, networks and datacenters, and forwards each batch of changes to a
 * local VIMgr RPC service as a VIGlobalResourceNotif. run creates or reuses the TCP RPC client
 * that all instances share through static fields, initializeGlobalResourceMonitor installs the
 * filter and sends the first batch, and the loop then waits on the returned version. cloud parses
 * each update set into host, cluster, port group and datacenter lists and builds the request. A
 * failed wait closes the session, backs off, reconnects and re-initializes with resync set, while
 * an interrupt ends the loop and, if no vCenter cloud remains, stops the shared RPC threads.
 */
package com.melsatra.infrastructure.vcenter;

import com.melsatra.infrastructure.tcp_rpc.TcpClient;
import com.melsatra.infrastructure.tcp_rpc.TcpClientRpcController;
import com.melsatra.infrastructure.tcp_rpc.TcpRespProcessor;
import com.melsatra.infrastructure.tcp_rpc.TcpRpcChannel;
import com.melsatra.infrastructure.tcp_rpc.TcpRpcRespProcessor;
import com.melsatra.protobuf.Common;
import com.melsatra.protobuf.VIMgr;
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
import com.vmware.vim25.mo.PropertyCollector;
import com.vmware.vim25.mo.ServerConnection;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.ViewManager;
import com.vmware.vim25.mo.util.MorUtil;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.Vector;

import org.apache.log4j.Logger;

//*****vCenter Resource specific APIS ********
public class vCenterGlobalResourceMonitor implements Runnable {
  String      vCenterUrl;
  String      urlStr;
  String      Name;
  String      Password;
  String      discDcMor;

  vCenterCloud      cloud;
  /**
   * Set after a reconnect so the next notification carries it; parseUpdateAndSendNotif clears both
   * flags once a request has been built.
   */
  boolean     resync = false;
  /**
   * True when the last version string contains an underscore: "12_3" splits into two parts and
   * sets it, "12" gives one part and clears it.
   */
  boolean     more = false;
  Thread      global_resource_monitor_thread;
  
	PropertyCollector sipc;

	ServiceInstance   vCenter_si = null;
	Folder            vCenter_rootFolder;
	Folder            vCenter_hostFolder;
	Folder            vCenter_networkFolder;
	ViewManager       vCenter_view_mgr;

	/**
	 * Static, so every monitor in the process shares one response processor, TCP client, channel
	 * and stub, created once while vi_mgr_connected is false.
	 */
	static  TcpRespProcessor  resp_processor;
	static  TcpRpcChannel     channel;
	static  TcpClient         vimgr_tcp_client;
	static  Thread            vimgr_tcp_thread;
	static  Thread            resp_processor_thread;
	static VIMgr.VIMgrService.Stub vimgr_client_rpc_stub;

  static boolean vi_mgr_connected = false;
  
	int vCenter_reconnect_retries = 0;
	
	static Logger logger = Logger.getLogger(vCenterGlobalVMMonitor.class.getName());

	/**
	 * Connects right away; on RemoteException or MalformedURLException the fields not yet assigned
	 * stay null, so initialization returns null and run's first wait throws and takes the
	 * reconnect path. A urlStr with fewer than two slashes throws ArrayIndexOutOfBoundsException
	 * before any connection is tried.
	 */
	public vCenterGlobalResourceMonitor(String urlStr, String Name, String Password, String discDcMor, vCenterCloud cloud) {
    this.urlStr = urlStr;
    vCenterUrl = urlStr.split("/")[2];
    this.Name = Name;
    this.Password = Password;
    this.cloud = cloud;
    this.discDcMor = discDcMor;
    vCenter_reconnect_retries = 0;
    
    try {
      vCenter_si = new ServiceInstance(new URL(urlStr), Name, Password, false);
      VC_Mgr.vCenterSetSiTimeout(vCenter_si);
      ServerConnection sc = vCenter_si.getServerConnection();
      ManagedObjectReference dc_mor = new ManagedObjectReference();
      dc_mor.setType("Datacenter");
      dc_mor.setVal(this.discDcMor);
      // The host and network views are scoped to this one datacenter's folders, while the
      // Datacenter view later uses the root folder and so covers every datacenter.
      Datacenter dc = (Datacenter) MorUtil.createExactManagedEntity(sc, dc_mor);
      this.vCenter_hostFolder = dc.getHostFolder();
      this.vCenter_networkFolder = dc.getNetworkFolder();
			this.vCenter_rootFolder = vCenter_si.getRootFolder();
			this.sipc = vCenter_si.getPropertyCollector();
			this.vCenter_view_mgr = vCenter_si.getViewManager();
		} catch (java.rmi.RemoteException e) {
			VC_Mgr.storeException("vCenter :" + urlStr +" RemoteException for ServiceInstance", e);
		} catch (java.net.MalformedURLException e) {
			VC_Mgr.storeException("vCenter :" + urlStr +" MalformedURLException for ServiceInstance", e);
		}
	}
	
	/**
	 * Rebuilds the same state as the constructor but also catches any other Exception and returns
	 * false, so run keeps backing off; it does not log out an old session, which run does first
	 * through vCenterClose.
	 */
	public boolean vCenterReconnect()
	{
    try {
      vCenter_si = new ServiceInstance(new URL(urlStr), Name, Password, false);
      VC_Mgr.vCenterSetSiTimeout(vCenter_si);
      ServerConnection sc = vCenter_si.getServerConnection();
      ManagedObjectReference dc_mor = new ManagedObjectReference();
      dc_mor.setType("Datacenter");
      dc_mor.setVal(this.discDcMor);
      Datacenter dc = (Datacenter) MorUtil.createExactManagedEntity(sc, dc_mor);
      this.vCenter_hostFolder = dc.getHostFolder();
      this.vCenter_networkFolder = dc.getNetworkFolder();
			this.vCenter_rootFolder = vCenter_si.getRootFolder();
			this.sipc = vCenter_si.getPropertyCollector();
			this.vCenter_view_mgr = vCenter_si.getViewManager();
    } catch (RemoteException e) {
      VC_Mgr.storeException("vCenter :" + urlStr +" RemoteException for ServiceInstance", e);
      return false;
    } catch (MalformedURLException e) {
      VC_Mgr.storeException("vCenter :" + urlStr +" MalformedURLException for ServiceInstance", e);
  	  return false; 
    } catch (Exception e) {
      VC_Mgr.storeException("vCenter :" + urlStr +" Exception for ServiceInstance", e);
      return false;
    }
    
		logger.info("Initiated new Global Resource Monitor ");
    vCenter_reconnect_retries = 0;
	  return true;
	}

	public String initializeGlobalResourceMonitor() {


		ContainerView Host_cv = null, Cluster_cv = null, Network_cv = null, Datacenter_cv = null;
		try {
			Host_cv = vCenter_view_mgr.createContainerView(vCenter_hostFolder, new String[] { "HostSystem" }, true);
			Cluster_cv = vCenter_view_mgr.createContainerView(vCenter_hostFolder, new String[] { "ClusterComputeResource" }, true);
			Network_cv = vCenter_view_mgr.createContainerView(vCenter_networkFolder, new String[] { "Network" }, true);
			Datacenter_cv = vCenter_view_mgr.createContainerView(vCenter_rootFolder, new String[] { "Datacenter" }, true);
		} catch (Exception e) {
			VC_Mgr.storeException("vCenter :" + urlStr + "Exception", e);
			return null;
		}

		PropertyFilterSpec cv_pfs = new PropertyFilterSpec();
		cv_pfs.setObjectSet(new ObjectSpec[] { VC_Mgr.createObjSpec(Host_cv), 
				VC_Mgr.createObjSpec(Cluster_cv),
				VC_Mgr.createObjSpec(Network_cv),
				VC_Mgr.createObjSpec(Datacenter_cv) });

		cv_pfs.setPropSet(new PropertySpec[] { VC_Mgr.createPropSpec("HostSystem", new String[] { "name", "vm", "hardware", "network", "config.network", "runtime" }), 
				VC_Mgr.createPropSpec("ClusterComputeResource", new String[] { "name", "host" }),
				VC_Mgr.createPropSpec("Network", new String[] { "name", "host", "vm" }),
				VC_Mgr.createPropSpec("Datacenter", new String[] { "name" }) });
		try {
			// Any failure here returns null, just like a failed view creation, and the four views
			// already made are not used further.
			sipc.createFilter(cv_pfs, true);
		} catch (Exception e) {
			VC_Mgr.storeException("vCenter :" + urlStr + "Exception createFilter()",  e);
			return null;
		}

		// An empty version asks for the current state rather than for changes, and maxWaitSeconds
		// 0 keeps this first call from blocking, so it fetches the initial batch, with
		// maxObjectUpdates suggesting at most 20 objects.
		WaitOptions woptions = new WaitOptions();
		woptions.setMaxWaitSeconds(0);
		woptions.setMaxObjectUpdates(20);

		UpdateSet uSet = null;
		try {
			uSet = sipc.waitForUpdatesEx("", woptions);
		} catch (Exception e1) {
			VC_Mgr.storeException("Exception : ", e1);
		}
		if (uSet == null)
			return null;
		String ver = uSet.getVersion();
		if (ver.split("_").length > 1)
			more = true;
		else more = false;
		logger.info("More flag : " + more);
		logger.info("Resync flag : " + resync);
		parseUpdateAndSendNotif(uSet);

		return ver;
	}
	

	/**
	 * Static synchronized so that monitors starting together build the shared client only once;
	 * later calls log the reuse and return true. The response processor is started first because
	 * the TCP client on localhost port 5008 takes it as an argument.
	 */
	public static synchronized boolean vCenterResourceMonitorCreateVimgrRPCClient() {
    try {
      if (vi_mgr_connected == false) {
        resp_processor = new TcpRpcRespProcessor();
        resp_processor_thread = new Thread(resp_processor);
        resp_processor_thread.start();
        
        vimgr_tcp_client = new TcpClient(InetAddress.getByName("localhost"), 5008, resp_processor);
        vimgr_tcp_thread = new Thread(vimgr_tcp_client);
        vimgr_tcp_thread.start();
             
        channel = new TcpRpcChannel(vimgr_tcp_client);
        vimgr_client_rpc_stub = VIMgr.VIMgrService.newStub(channel);
        vi_mgr_connected = true;
      }
      else {
        logger.info("Reusing existing resp_processor/vimgr_tcp_client");
      }
      return true;
    } 
    catch (Exception e) {
      VC_Mgr.storeException("Unable to create VIMgr TPC Client for Resource Monitor", e);
      return false;
    }  
	}	
	
	/**
	 * A second call does nothing because vCenter_si is null; sipc and the folders still point at
	 * the closed session until vCenterReconnect replaces them.
	 */
	public void vCenterClose()
	{
		logger.info("Closing existing Global Resource Monitor");
    if (this.vCenter_si != null) {
    	this.vCenter_si.getServerConnection().logout();
    	this.vCenter_si = null;
    }
	}	
	

	public void run() {
    if (vCenterResourceMonitorCreateVimgrRPCClient() == false) {
      logger.info("[global Resource Monitor] Could not create RPC client");
      return;
    }   
    
    String ver = initializeGlobalResourceMonitor();
    
		WaitOptions woptions = new WaitOptions();
		// With a five-second cap, waitForUpdatesEx returns null when nothing changed, so the
		// interrupt check below runs at least that often.
		woptions.setMaxWaitSeconds(5);
		woptions.setMaxObjectUpdates(20);

		UpdateSet uSet = null;
		int reconnect_delay = 0;
		while (true) {
		  try {
		    logger.info("[global Resource Monitor] vCenter_url : " + vCenterUrl + " DC : " + discDcMor + " Waiting update from version: " + ver);
        uSet = this.sipc.waitForUpdatesEx(ver, woptions);
        cloud.incrementResourceMonitorVersion();
		  } catch (Exception e) {
		    VC_Mgr.storeException("vCenter :" + urlStr + " waitForUpdatesEx() error", e);
		    vCenterClose();
		    
        // wait five seconds longer after each failed reconnect, forever
        reconnect_delay =  reconnect_delay + 5000;
        // If this sleep is interrupted, the loop breaks and run returns without the shared-thread
        // teardown below.
        try {
          Thread.sleep(reconnect_delay);
        } catch (Exception e1) {
          VC_Mgr.storeException("Thread.sleep() Exception : ", e1);
          break;
        }
        
		    // The old filter belonged to the closed session, so a new one is installed and the
		    // next notification carries resync; the delay drops to 0 only on success, so repeated
		    // failures wait 5, 10, 15 seconds and so on.
		    if (vCenterReconnect() == true)
		    {
		    	resync = true;
					ver = initializeGlobalResourceMonitor();
		      reconnect_delay = 0;
		    }
		    continue;
		  } catch (OutOfMemoryError e) {
      	logger.info("Out Of Memory");
      	System.exit(1);
	      }

		  if (uSet != null) {
		    ver = uSet.getVersion();
		    if (ver == null)
		      continue;
		    if (ver.split("_").length > 1)
		      more = true;
			  else more = false;
		    logger.info("more : " + more);
		    logger.info("resync : " + resync);
		    parseUpdateAndSendNotif(uSet);
		  }

		  // once no vCenter cloud remains, also stop the shared RPC threads
		  if (Thread.currentThread().isInterrupted()) {
		      vCenterCloud vcenter_clouds[];
		      vcenter_clouds = VC_Mgr.retrieveVcenterClouds();
			    // A null cloud list skips the teardown; an empty one joins the TCP thread and then
			    // the response processor thread and resets vi_mgr_connected, so the next monitor
			    // builds a fresh client and replaces the stub.
			    if ((vcenter_clouds != null) && ((vcenter_clouds.length) < 1)) {
			    	logger.info("Interrupting all the thread. vCenter : " + urlStr);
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
			        
			        vimgr_tcp_thread = null;
			        vimgr_tcp_client = null;
			        resp_processor_thread = null;
			        resp_processor = null;
			        channel = null;
				      vi_mgr_connected = false;
			    }
		    logger.info("We are getting out of the Global Resource Monitor Thread for vCenter :" + urlStr);
		    vCenterClose();
		    break;
		  }
		}
		
	}

	
	private static void printUpdateSet(UpdateSet uSet) {
		PropertyFilterUpdate[] pfu = uSet.getFilterSet();
		for (int i = 0; i < pfu.length; i++) {
			ObjectUpdate[] ous = pfu[i].getObjectSet();
			for (int j = 0; ous != null && j < ous.length; j++) {
				logger.info(ous[j].getObj().getType() + ":" + ous[j].getObj().get_value() + " " + ous[j].getKind());
				PropertyChange[] pcs = ous[j].getChangeSet();
				for (int k = 0; pcs != null && k < pcs.length; k++) {
					logger.info(pcs[k].getName() + "->" + pcs[k].getVal());
				}
			}
		}
	}
	
  /**
   * Runs when the service answers a notification: it interrupts and joins the TCP client thread,
   * then starts a new thread on the same vimgr_tcp_client object, so the client object is kept
   * while its thread is replaced.
   */
  static RpcCallback<Common.VoidResponse> VIMgrResourceNotificationCb = new RpcCallback<Common.VoidResponse>() {
		public void run(Common.VoidResponse arg0) {
			logger.info("===========================================");
			logger.info("VIMgrResourceNotificationCb invoked");
			logger.info("===========================================");
			// Interrupt the TCP client thread
			vimgr_tcp_thread.interrupt();
			try {
				vimgr_tcp_thread.join();
			} catch (InterruptedException e) {
				VC_Mgr.storeException("VIMgrResourceNotificationCb Interrrupted Exception", e);
			}
			//Start new thread
			vimgr_tcp_thread = new Thread(vimgr_tcp_client);
			vimgr_tcp_thread.start();    
		}
	};

	
  /**
   * Sends one hand-built port group leave notification: the id is the first two dash-separated
   * parts of uuid, so "a-b-c" gives "a-b", and a uuid without a dash throws
   * ArrayIndexOutOfBoundsException. Text fields are filled with DELETE and numbers with 0, and
   * local flags send resync and more as false without touching the instance flags.
   */
  public void sendFaultInjectedNetworkDelete(String uuid) {
    Vector<HostInfo> hostVector = new Vector<HostInfo>();
    Vector<ClusterInfo> clusterVector = new Vector<ClusterInfo>();
    Vector<PGInfo> pgVector = new Vector<PGInfo>();
    Vector<DCInfo> dcVector = new Vector<DCInfo>();
    boolean local_resync = false;
    boolean local_more = false;

    PGInfo pgInfo = new PGInfo();
    String uuid_split[] = uuid.split("-");
    String mor = uuid_split[0]+"-"+uuid_split[1];
    pgInfo.setpgManagedObjectId(mor);
    pgInfo.setNotification("leave");
    pgInfo.setpgName("DELETE");
    pgInfo.setdcName("DELETE");
    pgInfo.setpgVlan(0);
    pgInfo.setSwitchName("DELETE");
    pgInfo.setDvs(false);
    pgInfo.setNumPorts(0);
    pgInfo.setAutoExpand(false);
    pgInfo.setdcUuid("DELETE");
    pgVector.add(pgInfo);
		logger.info("");
    
		VIMgr.VIGlobalResourceNotif req =  cloud.makeVIMgrResourceNotification(vCenterUrl, local_resync, local_more, hostVector, clusterVector, pgVector, dcVector);        
        if (req == null) {
          logger.info("No update sent");
          return;
        }
        try {
          
          TcpClientRpcController rpc_controller = new TcpClientRpcController(vimgr_client_rpc_stub);
          vimgr_client_rpc_stub.vIGlobalResourceNotification(rpc_controller, req, VIMgrResourceNotificationCb);
        }
        catch (Exception e) {
          VC_Mgr.storeException("parseUpdateAndSendNotif Exception", e);
        }
  }
	
	
  /**
   * The four vectors start empty and are filled by cloud.parseUpdateSet; a null request returns
   * before the flags are cleared, so resync and more carry over to the next batch.
   */
  private void parseUpdateAndSendNotif(UpdateSet uSet) {
    Vector<HostInfo> hostVector = new Vector<HostInfo>();
    Vector<ClusterInfo> clusterVector = new Vector<ClusterInfo>();
    Vector<PGInfo> pgVector = new Vector<PGInfo>();
    Vector<DCInfo> dcVector = new Vector<DCInfo>();
    ServerConnection sc = vCenter_si.getServerConnection();
    
        cloud.parseUpdateSet(uSet, sc, vCenterUrl, hostVector, clusterVector, pgVector, dcVector);

        VIMgr.VIGlobalResourceNotif req =  cloud.makeVIMgrResourceNotification(vCenterUrl, resync, more, hostVector, clusterVector, pgVector, dcVector);        
        if (req == null) {
          logger.info("No update sent");
          return;
        }
        try {
          
          TcpClientRpcController rpc_controller = new TcpClientRpcController(vimgr_client_rpc_stub);
          // VIMgrResourceNotificationCb is the completion callback; an exception while sending is
          // stored, and the flags are still cleared afterwards.
          vimgr_client_rpc_stub.vIGlobalResourceNotification(rpc_controller, req, VIMgrResourceNotificationCb);
        }
        catch (Exception e) {
          VC_Mgr.storeException("parseUpdateAndSendNotif Exception", e);
        }
        resync = false;
        more= false;
  }	
}
