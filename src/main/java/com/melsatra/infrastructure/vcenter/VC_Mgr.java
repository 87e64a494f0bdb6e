/*
 * Keeps the static state and helpers behind a management RPC service. main parses -log and
 * -threads, configures log4j, and creates the cloud list, the controller IP list, their fair
 * read/write locks and the fault-injection defaults. Only then does it start a TCP RPC server on
 * localhost, whose registered service calls these helpers. The cloud list is read under a read
 * lock and changed under the write lock, and creation goes through the synchronized
 * createVcenterCloud. Helpers that open their own sessions through the vim25 library set a
 * 20-second timeout and the en locale first, and log out on failure.
 */
package com.melsatra.infrastructure.vcenter;

import com.melsatra.infrastructure.tcp_rpc.TcpRespProcessor;
import com.melsatra.infrastructure.tcp_rpc.TcpRpcChannel;
import com.melsatra.infrastructure.tcp_rpc.TcpRpcRequestProcessor;
import com.melsatra.infrastructure.tcp_rpc.TcpServer;
import com.melsatra.protobuf.ViMgrCommon;
import com.vmware.vim25.ChoiceOption;
import com.vmware.vim25.ElementDescription;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ObjectSpec;
import com.vmware.vim25.PropertySpec;
import com.vmware.vim25.SelectionSpec;
import com.vmware.vim25.TraversalSpec;
import com.vmware.vim25.VirtualMachineQuestionInfo;
import com.vmware.vim25.VirtualMachineRuntimeInfo;
import com.vmware.vim25.mo.Datacenter;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.SessionManager;
import com.vmware.vim25.mo.View;
import com.vmware.vim25.mo.VirtualMachine;
import com.vmware.vim25.ws.Client;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteException;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class VC_Mgr {
	
	/**
	 * Fixed TCP port the RPC server listens on; VCMgrStartRPCServer binds it to localhost only.
	 */
	private static final int VCMgrServerRPCPort = 5007;
	/**
	 * Worker count handed to TcpRpcRequestProcessor; main replaces the default 15 with the
	 * argument that follows -threads.
	 */
	public static int num_thread_pools = 15;
    static Logger logger = Logger.getLogger(VC_Mgr.class);
    /**
     * A separate logger name lets the log4j configuration route storeException and
     * storeObjectError output apart from normal logging.
     */
    static Logger exceptLogger = Logger.getLogger("exceptions");
    /**
     * Shared list of clouds; reads hold the read lock of vcenter_cloud_list_lock, and add and
     * remove hold its write lock.
     */
    static List<vCenterCloud> vCenterCloudList;
    static ReentrantReadWriteLock vcenter_cloud_list_lock;
    static TcpRespProcessor resp_processor;
    static TcpRpcChannel channel;
    /**
     * Armed fault: a call whose api and status numbers both match fails while fault_count is above
     * zero, and each hit uses up one count; main starts the count at 0, so nothing fails until
     * storeFaultInfo runs.
     */
    static ViMgrCommon.FAULT_API_TYPE fault_api;
    static ViMgrCommon.VCENTER_MGR_STATUS fault_status_code;
    static int             fault_count;
    /**
     * The cluster uuid and the controller IP list are both consulted by CheckControllerIp under
     * controllerIps_lock.
     */
    static String          controllerClusterUuid;
	static List<String> 	 controllerIps;
    static ReentrantReadWriteLock controllerIps_lock;
    /**
     * Set after the image script succeeds, so later runScript calls return true without running it
     * again.
     */
    static boolean seOvaGenerated = false;
    
    public static String getCurrentTimeStamp() {
    	// A new SimpleDateFormat is made per call because that class is not thread-safe, and a
    	// shared instance would need locking.
    	SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    	Date now = new Date();
    	return sdfDate.format(now);
    }
    
    public static String RetrieveUUID(String vCenter_Ip, String mor_val) {
    	return  mor_val + "-" + vCenter_Ip;
    }
    
    /**
     * Returns true when the given IP equals any controller IP ignoring case, or when the given
     * cluster uuid equals controllerClusterUuid ignoring case; either match is enough, and the
     * read lock keeps the check consistent with writers.
     */
    public static boolean CheckControllerIp(String sevm_ctlr_ip, String cntlr_cluster_uuid) {
        boolean is_ctlr_ip = false;

        controllerIps_lock.readLock().lock();
        try {
            for (String ctlr_ip : controllerIps) {
                if (ctlr_ip.equalsIgnoreCase(sevm_ctlr_ip)) {
                    is_ctlr_ip = true;
                    break;
                }
            }

            if (controllerClusterUuid.equalsIgnoreCase(cntlr_cluster_uuid)) {
                is_ctlr_ip = true;
            }

            return is_ctlr_ip;
        } finally {
            controllerIps_lock.readLock().unlock();
        }
    }
    
    /**
     * Tests reachability with a TCP connect to port 443 and a 2000 ms timeout; any failure,
     * including refusal or timeout, returns false, while an error closing the connected socket is
     * ignored, so a completed connect gives true.
     */
    public static boolean PingPoller(String ip_address) {
    	//NOTE: this code assumes https
    	Socket echoSocket = null;

    	try {
    		echoSocket = new Socket();	
    		echoSocket.connect(new InetSocketAddress(ip_address, 443), 2000);
    	}
    	catch (Exception e) {
    		logger.info("Cannot connect to port 443 of IP  "+ip_address+" "+e.getMessage());
    		return false;
    	}
    	
    	try {
    		echoSocket.close();
    	}
    	catch (Exception e) {}
		
    	return true;
    }
    
    /**
     * Arms the fault injector from the request; the new count replaces any count that remains.
     */
    public static void storeFaultInfo(ViMgrCommon.VIFaultInjection fault_params) {
    	fault_api = fault_params.getApi();
    	fault_status_code = fault_params.getStatus();
    	fault_count = fault_params.getCount();
		
		logger.info("API : "+fault_api.toString() +" Status : "+fault_status_code.toString() + " Count : "+fault_count);
    }
    
    /**
     * Throws when the armed fault matches, so a caller that puts it inside its try sends the
     * injected exception down its normal error path; armed with count 2, the first two matching
     * calls throw and the third returns.
     */
    public static void induceRandomException(ViMgrCommon.FAULT_API_TYPE api, ViMgrCommon.VCENTER_MGR_STATUS status) throws Exception {
    	if((fault_api.getNumber() == api.getNumber()) && (fault_status_code.getNumber() == status.getNumber()) && (fault_count > 0)) {
			logger.info("Generating fault for api : "+api.toString()+ " status : "+status.toString());
    		fault_count--;
    		throw new Exception ("");
    	}
    }
    
    /**
     * Same match and decrement as induceRandomException, but it reports a hit as true instead of
     * throwing, for callers such as runScript that branch on it.
     */
    public static boolean checkForFaultInject(ViMgrCommon.FAULT_API_TYPE api, ViMgrCommon.VCENTER_MGR_STATUS status) throws Exception {
    	if((fault_api.getNumber() == api.getNumber()) && (fault_status_code.getNumber() == status.getNumber()) && (fault_count > 0)) {
			logger.info("Generating fault for api : "+api.toString()+ " status : "+status.toString());
    		fault_count--;
    		return true;
    	}
    	
    	return false;
    }
    
    /**
     * Same check again, returning a boolean and declaring no exception.
     */
    public static boolean induceVMNotifBurst(ViMgrCommon.FAULT_API_TYPE api, ViMgrCommon.VCENTER_MGR_STATUS status) {
    	if((fault_api.getNumber() == api.getNumber()) && (fault_status_code.getNumber() == status.getNumber()) && (fault_count > 0)) {
			logger.info("Generating fault for api : "+api.toString()+ " status : "+status.toString());
    		fault_count--;
    		return true;
    	}
    	return false;
    }
    
    public static boolean VerifyVcenterLogin(String vCenterIp, String user, String password) {
		String urlStr = "https://"+vCenterIp+"/sdk";
    	
    	try {
    		new ServiceInstance(new URL(urlStr),	user, password, false).getServerConnection().logout();
        } 
    	catch (Exception e)  {
    		logger.info("ServiceInstance() Error..." + e.toString());
    		return false;
        }
    	
    	return true;
    }
    
    /**
     * Walks up the parent chain until it finds a parent whose reference type is Datacenter. It
     * tests parents rather than en itself, so passing a Datacenter looks above it, and reaching an
     * entity with no parent returns null.
     */
    public static Datacenter getDC(ManagedEntity en) {
    	if(en!=null) {
    	    ManagedEntity parent=en.getParent();
    	    if (parent != null && parent.getMOR().getType().equals("Datacenter")) return (Datacenter)parent;
    	    return getDC(en.getParent());
    	}
    	return null;
    }
    
    /**
     * Writes one delimited block to the exceptions logger: the caller's context string, the
     * exception, its message and its full stack trace, captured through a StringWriter.
     */
    public static void storeException(String obj_info, Exception e) {
    	
    	exceptLogger.info("===========================================================================");
    	exceptLogger.info("Object Info : "+obj_info);
    	exceptLogger.info(e);
    	StringWriter sw = new StringWriter();
    	e.printStackTrace(new PrintWriter(sw));
    	String stack = sw.toString();
		exceptLogger.info("Message     : "+e.getMessage());
    	exceptLogger.info("StackTrace  : ");
		exceptLogger.info(stack);
		exceptLogger.info("===========================================================================");
    }
    
    /**
     * Writes the same block without exception details, for object problems that have no Throwable.
     */
    public static void storeObjectError(String obj_info) {
    	
    	exceptLogger.info("===========================================================================");
    	exceptLogger.info("Object Info : "+obj_info);
    	exceptLogger.info("===========================================================================");
    }
    
	public static void main (String[] args) throws Exception {
		int i;
		String logfile_name = null;

		// Each flag takes the argument after it as its value, and the flags may come in any order.
		for (i=0;i<args.length;i++) {
			if (args[i].equalsIgnoreCase("-log")) {
				logfile_name = args[i+1];
			}
			
			if (args[i].equalsIgnoreCase("-threads")) {
				num_thread_pools = Integer.parseInt(args[i+1]);
				logger.info("Number of threads : "+num_thread_pools);
			}
		}
		
		// Without -log a default console setup is used; with it, the named file is read as a log4j
		// properties file.
		if (logfile_name == null) {
			BasicConfigurator.configure();
		}
		else {
			PropertyConfigurator.configure(logfile_name);
		}
		
		// The shared state must exist before the RPC server starts, because the helpers called
		// through the registered service read these lists, locks and fault fields.
		vCenterCloudList = new ArrayList<vCenterCloud>();
		// Passing true makes the lock fair, so a steady stream of readers cannot starve a waiting
		// writer.
		vcenter_cloud_list_lock = new ReentrantReadWriteLock(true);
		controllerIps = new CopyOnWriteArrayList<String>();
	    controllerIps_lock = new ReentrantReadWriteLock(true);
		fault_api = ViMgrCommon.FAULT_API_TYPE.CREATE_SE;
		fault_status_code = ViMgrCommon.VCENTER_MGR_STATUS.SEVM_SUCCESS;
		fault_count = 0;
		
		logger.info("Starting VCMgrStartRPCServer()");
		VCMgrStartRPCServer();
    }
    
    public static void VCMgrStartRPCServer(){
        	
        	try{
	        	// The request processor runs on its own thread with num_thread_pools workers, and
	        	// a TcpServer thread bound to localhost on VCMgrServerRPCPort feeds it; the
	        	// service is registered with the processor after both threads have started.
	        	TcpRpcRequestProcessor req_processor = new TcpRpcRequestProcessor(num_thread_pools);
	        	(new Thread(req_processor)).start();
	        	(new Thread(new TcpServer(InetAddress.getByName("localhost"), VCMgrServerRPCPort, req_processor))).start();
	        	vCenterMgrServiceImplementation vi_mgr_svc_impl =  new vCenterMgrServiceImplementation();
	 		    req_processor.registerService(vi_mgr_svc_impl);
        	}
        	catch(IOException e){
    			// An IOException here, for example from resolving localhost, is only stored;
    			// nothing retries the start.
    			storeException("Could not start RPC Server", e);
        	}
        }

	/**
	 * Sets 20-second connect and read timeouts on the session's web-service client, then switches
	 * the session to the en locale; the helpers here call it on each ServiceInstance they create,
	 * and it is synchronized on the class.
	 */
	public static synchronized void vCenterSetSiTimeout(ServiceInstance si) {
		Client wsc = si.getServerConnection().getVimService().getWsc();
		wsc.setConnectTimeout(20000); //20s
		wsc.setReadTimeout(20000);
		vCenterSetLocaleEn(si);
	}
	
	public static String retrieveMOR(String uuid) {
		String[] parts = uuid.split("-");
		String mor = parts[0]+"-"+parts[1];
		return mor;
	}
	
	public static String convertUUID(String new_prefix, String uuid) {
		int index= uuid.indexOf("-");
		String substring = uuid.substring(index);
		return new_prefix+substring;
	}
	
	/*
	 * This code is for creating ObjectSpecs for propertyFilterSpec to set the Spec for Pulling changes.
	 */
	//create ObjectSpec
	 public static ObjectSpec createObjSpec(View view) 
	 { 
		 // The property collector starts at the view object; setSkip(true) leaves the view itself
		 // out of the results, while the traversal along its view property reaches the objects the
		 // view contains.
		 ObjectSpec oSpec = new ObjectSpec(); 
		 oSpec.setSkip(true); 
		 oSpec.setObj(view.getMOR()); 
		 // scope the sweep within the view 
		 TraversalSpec tSpec = new TraversalSpec(); 
		 tSpec.setType(view.getMOR().getType());
		 tSpec.setPath("view"); 
		 oSpec.setSelectSet(new SelectionSpec[] {tSpec}); 
		 return oSpec; 
	 }

	 /*
	  * This code is for creating PropertySpecs for propertyFilterSpecs to set the Propertie Specs for Pulling changes.
	  */
	 //create PropertySpec 
 	 public static PropertySpec createPropSpec(String type, String[] props) 
 	 { 
 		 // setAll(false) limits collection to the paths in props for objects of the given type.
 		 PropertySpec pSpec = new PropertySpec(); 
 		 pSpec.setType(type); 
 		 pSpec.setAll(Boolean.FALSE); 
 		 pSpec.setPathSet(props); 
 		 return pSpec; 
 	 }
 	 
 	 /**
 	  * Copies the list into an array under the read lock, so callers can iterate the snapshot
 	  * after the lock is released while other threads add or remove clouds.
 	  */
 	 public static vCenterCloud[] retrieveVcenterClouds() {
 		vCenterCloud array[];
 		vcenter_cloud_list_lock.readLock().lock();
 		array = new vCenterCloud[vCenterCloudList.size()];
 		vCenterCloudList.toArray(array);
 		vcenter_cloud_list_lock.readLock().unlock();
 		
 		return array;
 	 }

 	 /**
 	  * Scans the list in order and returns the first cloud whose checkForMatchingCloud accepts the
 	  * uuid and datacenter reference, or null; the read lock is released on both the match path
 	  * and the no-match path.
 	  */
 	 public static vCenterCloud retrieveVcenterCloud (String cloud_uuid, String dc_mor) {
 		vcenter_cloud_list_lock.readLock().lock();
 		for (vCenterCloud cloud: vCenterCloudList) {
 			if (cloud.checkForMatchingCloud(cloud_uuid, dc_mor)) {
 	   			logger.info("vCenterCloud present for vCenter : "+cloud_uuid+" Datacenter : "+dc_mor);
 				vcenter_cloud_list_lock.readLock().unlock();
 				return cloud;
 			}
 		}
 		vcenter_cloud_list_lock.readLock().unlock();
		logger.info("vCenterCloud not present for vCenter : "+cloud_uuid+" Datacenter : "+dc_mor);
 		return null;
 	 }
 	 
	 /**
	  * Get-or-create. The lookup takes the read lock and the add takes the write lock separately,
	  * so the class-level synchronization is what stops two concurrent calls for the same uuid and
	  * datacenter from both missing the lookup and adding duplicates.
	  */
	 public static synchronized vCenterCloud createVcenterCloud(String vcenter_url, String username, String password, String dc_mor, String cloud_uuid) {
		 
		 vCenterCloud cloud = retrieveVcenterCloud(cloud_uuid, dc_mor);
		 
		 if (cloud == null) {
			 cloud = new vCenterCloud(vcenter_url,username,
				 					  password,dc_mor, cloud_uuid);
				
			 logger.info("Creating new vCenterCloud for vCenter : "+vcenter_url+" Datacenter : "+dc_mor);
			 vcenter_cloud_list_lock.writeLock().lock();
			 try {
				 vCenterCloudList.add(cloud);
			 }
			 finally {
				 vcenter_cloud_list_lock.writeLock().unlock();
			 }
			 logger.info("New vCenterCloud created for vCenter : "+vcenter_url+" Datacenter : "+dc_mor);
		 }
		 return cloud;
	 }
	 
	 public static void deleteVcenterCloud(vCenterCloud cloud, String vcenter_url, String dc_mor) {
		 // A null cloud does nothing; removal matches the stored cloud by equals, and the URL and
		 // datacenter arguments appear only in the log line.
		 if (cloud == null) {
			 return;
		 }
		 
		 vcenter_cloud_list_lock.writeLock().lock();
		 try {
			 vCenterCloudList.remove(cloud);
		 }
		 finally {
			 vcenter_cloud_list_lock.writeLock().unlock();
		 }
		 
		 logger.info("vCenterCloud deleted for vCenter : "+vcenter_url+" Datacenter : "+dc_mor+" num remaining : "+vCenterCloudList.size());
	 }
	 
	 public static ManagedEntity RetrieveManagedEntity(String urlStr,
										 	String username, String password, String ObjectType,
										 	String ObjectName) throws Exception {
		 
		 ServiceInstance si = null;
		 // Opens a session, finds an entity by type and name under the root folder, and returns it
		 // with the session still logged in; only the failure path logs out before rethrowing.
		 try {
			 si = new ServiceInstance(new URL(urlStr), username, password, false);
			 vCenterSetSiTimeout(si);
			 si.getServerConnection();
			 Folder rootFolder = si.getRootFolder();
			 ManagedEntity entity = new InventoryNavigator(rootFolder).searchManagedEntity(ObjectType, ObjectName);
			 // The fault hook sits after the search, so an armed RESYNC_ERROR fault exercises the
			 // logout-and-rethrow path even when the search succeeded.
			 induceRandomException(ViMgrCommon.FAULT_API_TYPE.RESYNC_ERROR, ViMgrCommon.VCENTER_MGR_STATUS.SEVM_INVALID_DATA);
			 return entity;
		 }
		 catch (Exception e) {
			 if (si != null) {
				 si.getServerConnection().logout();
			 }
			 throw e;
		 }		
	}	 
	 
	 public static Object[] RetrievePGNames (String urlStr, String username, String password, String datacenter) throws Exception {
		 
		 ServiceInstance si = null;
		 // Finds the named datacenter and lists every Network entity under its network folder as
		 // PGInfo objects holding the reference value and name; the session is logged out on
		 // success and on failure, and failures are also stored before being rethrown.
		 try {
			 Vector<PGInfo> pgVector = new Vector<PGInfo>();
			 si = new ServiceInstance(new URL(urlStr), username, password, false);
			 vCenterSetSiTimeout(si);
			 logger.info("retrieved si");
			 si.getServerConnection();
			 Folder rootFolder = si.getRootFolder();
			 Datacenter dc = (Datacenter)new InventoryNavigator(rootFolder).searchManagedEntity("Datacenter", datacenter);

			 logger.info("Datacenter : "+dc.getName());

			 Folder networkFolder = dc.getNetworkFolder();
			 
			 // The true argument makes the search recursive, so networks inside subfolders are
			 // included.
			 ManagedEntity[] pgs = new InventoryNavigator(networkFolder).searchManagedEntities(new String[][] {{"Network", "name"},},true);

			 for (int i=0;i<pgs.length;i++) {
				 ManagedObjectReference mor = pgs[i].getMOR();
				 
				 PGInfo pgInfo = new PGInfo();
				 pgInfo.setpgManagedObjectId(mor.get_value());
				 pgInfo.setpgName(pgs[i].getName());
				 pgVector.add(pgInfo);
			 }
			 
			 // The returned Object[] holds PGInfo elements.
			 Object[] networks = pgVector.toArray();
			 si.getServerConnection().logout();
			 
			 return networks;
		 }
		 catch (Exception e) {
			 VC_Mgr.storeException("Get PGNames Exception : ", e);
			 if (si != null) {
				 si.getServerConnection().logout();
			 }
			 throw e;
		 }
	}
	 
	 /**
	  * If the VM is blocked on a pending question, answers it with the choice labelled Cancel,
	  * matched ignoring case, while other choices are only logged. A failed answer is stored
	  * rather than thrown, and a null VM or a VM with no question returns at once.
	  */
	 public static void answerVcenterPossibleVMQuestion(VirtualMachine vm) {
		 if (vm == null) {
			 return;
		 }
		 
		 VirtualMachineRuntimeInfo vm_runtime = vm.getRuntime();
		 VirtualMachineQuestionInfo question = vm_runtime.getQuestion(); 

		 if(question != null) {
			 ChoiceOption Choice= question.getChoice(); 
			 ElementDescription info[] = Choice.getChoiceInfo();

			 logger.info("Vitual Machine : "+vm.getName());

			  for(int k=0; k < info.length ; k++)
			  {
				 ElementDescription description  =info[k];
				 logger.info("Question Choice : "+description.getLabel());

				 if(description.getLabel().equalsIgnoreCase("Cancel"))
				 {
					 logger.info("Answering the Question..  Id : "+question.getId() + " Action : "+description.getLabel());
					 try {
						 vm.answerVM(question.getId().toString(), description.getKey());
					 }
					 catch(Exception e) {
						 VC_Mgr.storeException("Failed to Respond to Question", e);
					 }
				 }
			  }
		 }		 
	 }
	 
	 public static void vCenterSetLocaleEn(ServiceInstance si) {
		 SessionManager sm = si.getSessionManager();
		 String locales[] = sm.getSupportedLocaleList();

		 // j ends equal to locales.length only when no entry is exactly en, and the next check
		 // uses that as the not-found signal.
		 int j=0;
		 for (j=0; j<locales.length; j++) {
			 if (locales[j].equals("en")) {
				 break;
			 }
		 }
		
		 if (j==locales.length) {
			 logger.info("vCenter does not have Locale en");
			 return;
		 }
		// A failure to set the locale is stored and ignored, so the session keeps its previous
		// locale.
		try {
			 sm.setLocale("en");
		 }
		 catch (Exception e) {
			 VC_Mgr.storeException("Exception in setting Locale to en", e);
		 }
		 
		 return;
	 }
	 
	 /**
	  * Runs the image command once per process: after a success, seOvaGenerated makes later calls
	  * return true at once. Any failure, including an armed SIMULATE_OVA_ERR fault, clears the
	  * flag, runs the fixed cleanup command and returns false, so the next call tries again.
	  */
	 public static boolean runScript(String sCommandString)
	 {
		 String error_string = "Success";
		 
		 if (seOvaGenerated) {
			 logger.info("SE Ova for vCenter Cloud already generatedi");
			 return true; 
		 }
		 
		 CommandLine oCmdLine = CommandLine.parse(sCommandString);
		 DefaultExecutor oDefaultExecutor = new DefaultExecutor();
		 // Only exit value 0 counts as success for this executor.
		 oDefaultExecutor.setExitValue(0);
		 try
		 {
			 int iExitValue = oDefaultExecutor.execute(oCmdLine);
			 seOvaGenerated = true;
			 
			 if(iExitValue != 0)
			 {
				 seOvaGenerated = false;
				 logger.info("Error while executing script : %s" + sCommandString);
			 }

			 try {
				 // An injected fault turns a real success into a failure and drives the cleanup
				 // path below.
				 if (checkForFaultInject(ViMgrCommon.FAULT_API_TYPE.SIMULATE_OVA_ERR, ViMgrCommon.VCENTER_MGR_STATUS.SEVM_INVALID_DATA)) {
					seOvaGenerated = false;
					logger.info("Fault injected for create ova script");
				 }
			 }
			 catch (Exception e) {
			 	 logger.info("checkForFaultInject() failed. Ignoring");
			 }
		 } 
		 catch (ExecuteException e) 
		 {
			 // ExecuteException is caught before IOException because it is a subclass of
			 // IOException; both handlers clear the flag and lead into cleanup.
			 error_string = "Exception in executing runScript %s" + sCommandString;
			 VC_Mgr.storeException(error_string, e);
			 logger.info(error_string);
			 seOvaGenerated = false;
		 } catch (IOException e) 
		 {
			 error_string = "Permission Denied in executing runScript %s" + sCommandString;
			 VC_Mgr.storeException(error_string, e);
			 logger.info(error_string);
			 seOvaGenerated = false;
		 }
		 
		 if (!seOvaGenerated) {
			 // A cleanup error is only stored, and the method still returns false.
			 CommandLine eCmdLine = CommandLine.parse("/opt/avi/scripts/generate_se_image.py --imagetype ova --cleanup");
			 DefaultExecutor eDefaultExecutor = new DefaultExecutor();
			 eDefaultExecutor.setExitValue(0);
			 try {
				 eDefaultExecutor.execute(eCmdLine);
				 logger.info("Successfully deleted ova's");
			 }
			 catch (Exception e) {
				 VC_Mgr.storeException("Error in deleting ova's", e);
			 }
			 return false;
		 }
		 
		 return true;
	 }
}
