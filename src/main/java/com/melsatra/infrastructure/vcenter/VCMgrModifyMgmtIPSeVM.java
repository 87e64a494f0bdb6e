/*
 * Changes the management IP address and default gateway stored in a VM's vApp properties, through
 * a vCenter connection. InitializeVCenterConnection must succeed first, because it creates the
 * ServiceInstance that ModifyMgmtIpSEVM and returnStatus use, and the caller sets sevm_mor, ipAddr
 * and gateway beforehand. ModifyMgmtIpSEVM looks up the VM and its host, copies the vApp product
 * and property arrays into edit specs with the two values replaced, and skips the change when
 * neither value differs. Otherwise it powers the VM off, reconfigures it and powers it on again on
 * the same host. Every status it returns passes through returnStatus, which logs out of the
 * session.
 */
package com.melsatra.infrastructure.vcenter;

import com.melsatra.protobuf.ViMgrCommon;
import com.vmware.vim25.ArrayUpdateOperation;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.TaskInfo;
import com.vmware.vim25.VAppProductInfo;
import com.vmware.vim25.VAppProductSpec;
import com.vmware.vim25.VAppPropertyInfo;
import com.vmware.vim25.VAppPropertySpec;
import com.vmware.vim25.VirtualMachineConfigSpec;
import com.vmware.vim25.VirtualMachinePowerState;
import com.vmware.vim25.VmConfigInfo;
import com.vmware.vim25.VmConfigSpec;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.ServerConnection;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.Task;
import com.vmware.vim25.mo.VirtualMachine;
import com.vmware.vim25.mo.util.MorUtil;

import java.net.URL;

import org.apache.log4j.Logger;

public class VCMgrModifyMgmtIPSeVM extends vCenterObj{
    /**
     * Set only by InitializeVCenterConnection; ModifyMgmtIpSEVM and returnStatus dereference it
     * without a null check.
     */
    private ServiceInstance si;
    private Folder rootFolder;
    static Logger logger = Logger.getLogger (VCMgrModifyMgmtIPSeVM.class.getName());
    
    /**
     * Managed-object id string of the target VM, turned into a VirtualMachine reference at the
     * start of ModifyMgmtIpSEVM.
     */
    public String sevm_mor;
    /**
     * Written into the vApp property whose id is default-gw, compared ignoring case with the
     * current value.
     */
    public String gateway;
    public String dns;
    /**
     * Written into the vApp property whose id is mgmt-ip; the log line calls it an address with
     * mask.
     */
    public String ipAddr;
    /**
     * Holds the message of the last outcome, which returnStatus also logs.
     */
    public String status_string;
    public boolean dhcp = true;
    
    public Folder getRootFolder(){
    	return rootFolder;
    }
    
    public void setRootFolder(Folder rootFolder){
    	this.rootFolder = rootFolder;
    }
    
    @Override
    public boolean InitializeVCenterConnection(String urlStr, String Name, String Password) {
 	   try {
 		  si = new ServiceInstance(new URL(urlStr), Name, Password, false);
 		  VC_Mgr.vCenterSetSiTimeout(si);
 	   } catch (Exception e) {
 		  logger.info("ServiceInstance() Error..." + e.toString());
 		  return false;
 	   }
 	   setRootFolder(si.getRootFolder());
        return true;
    }
    
    /**
     * Logs the message, logs out of the server connection and passes the status through, so each
     * return from ModifyMgmtIpSEVM ends the session opened by InitializeVCenterConnection.
     */
    public ViMgrCommon.VCENTER_MGR_STATUS returnStatus(String status_str, ViMgrCommon.VCENTER_MGR_STATUS status){
    	  logger.info(status_str);
		  si.getServerConnection().logout();
		  return status;
    }
    
    @Override
    public ViMgrCommon.VCENTER_MGR_STATUS ModifyMgmtIpSEVM() throws Exception{
	   // The reference is built from the id string alone, with its type fixed to VirtualMachine,
	   // so the entity lookup below can resolve it.
	   ManagedObjectReference vm_mor = new ManagedObjectReference();
	   vm_mor.setType("VirtualMachine");
	   vm_mor.setVal(sevm_mor);
	   
	   ServerConnection sc = si.getServerConnection();
	   VirtualMachine sevm = (VirtualMachine)MorUtil.createExactManagedEntity(sc, vm_mor);

	   if (sevm == null){
		  status_string = "Could not retrieve VirtualMachine object for SE VM : ";
		  return returnStatus(status_string, ViMgrCommon.VCENTER_MGR_STATUS.SEVM_SET_MGMT_IP_FAILED);
	   }

	   if (sevm.getConfig() == null){
		   status_string = "Could not retrieve VirtualMachine Config for SE VM : " + sevm.getName();
           return returnStatus(status_string, ViMgrCommon.VCENTER_MGR_STATUS.SEVM_SET_MGMT_IP_FAILED);
	   }
	   
	   if (sevm.getRuntime() == null){
		   status_string = "Could not retrieve Host for SE VM : " + sevm.getName();
           return returnStatus(status_string, ViMgrCommon.VCENTER_MGR_STATUS.SEVM_SET_MGMT_IP_FAILED);
	   }
	   
	   // The host is captured now so that every later power-on call starts the VM on the host it
	   // was running on before the change.
	   HostSystem host = (HostSystem) MorUtil.createExactManagedObject(si.getServerConnection(), sevm.getRuntime().getHost());
	   
	   if (host == null){
              status_string = "Could not retrieve Host for SE VM : " + sevm.getName();
              return returnStatus(status_string, ViMgrCommon.VCENTER_MGR_STATUS.SEVM_SET_MGMT_IP_FAILED);
	   }
	   
	   VmConfigInfo vAppCfg = null;
	   
	   try{
	       // An exception from this VC_Mgr call or from reading the vApp config is reported as
	       // SEVM_SET_MGMT_IP_FAILED instead of leaving the method.
	       VC_Mgr.induceRandomException(ViMgrCommon.FAULT_API_TYPE.MODIFY_MGMT_IP, 
	               ViMgrCommon.VCENTER_MGR_STATUS.SEVM_SET_MGMT_IP_FAILED);
	   
	       vAppCfg = sevm.getConfig().getVAppConfig();
	   }
	   catch(Exception e){
	           status_string = "Could not retrieve VirtualMachine vApp Info for SE VM : " + sevm.getName();
	           return returnStatus(status_string, ViMgrCommon.VCENTER_MGR_STATUS.SEVM_SET_MGMT_IP_FAILED);
	   }

	   // All three parts are required, since both the product and the property arrays are sent
	   // back in full below.
	   if (vAppCfg == null || vAppCfg.getProduct() == null || vAppCfg.getProperty() == null){
              status_string = "Could not retrieve VirtualMachine vApp Info for SE VM : " + sevm.getName();
              return returnStatus(status_string, ViMgrCommon.VCENTER_MGR_STATUS.SEVM_SET_MGMT_IP_FAILED);
	   }
	   
	   
	   VAppProductInfo[] product = vAppCfg.getProduct();
	   // The product specs match the product array index for index; each entry is sent back
	   // unchanged with an edit operation.
	   VAppProductSpec[] productspec = new VAppProductSpec[product.length]; 
	   for (int i =0; i < product.length; i++){
		  VAppProductInfo prod = product[i];
		  VAppProductSpec prodspec = new VAppProductSpec();
		  logger.info("Product Info[" + i + "] : Name : " + prod.getName() + " URL : " + prod.getAppUrl() + " Vendor : " + prod.getVendor());
		  prodspec.setInfo(prod);
		  prodspec.setOperation(ArrayUpdateOperation.edit);	
		  productspec[i] = prodspec;
	   }
	   
	   /*
	    * Get the new vApp property spec to set the IP address and the gateway
	    */
	   
	   
	   boolean ip_changed = true, gw_changed = true;
	   // Every property gets an edit spec, but only the mgmt-ip and default-gw values are
	   // replaced; all others are re-sent as read.
	   VAppPropertyInfo[] property = vAppCfg.getProperty();
	   VAppPropertySpec[] propertyspec = new VAppPropertySpec[property.length];
	   for (int i = 0; i< property.length; i++){
		  VAppPropertyInfo prop = property[i];
		  VAppPropertySpec propspec = new VAppPropertySpec();
		  logger.info("Property Info[" + i + "] : Description : " + prop.getDescription() + " Id : " + prop.getId() + " Value : " + prop.getValue());
		  // Both flags start true, so a VM with no mgmt-ip or no default-gw property still goes
		  // through the update.
		  if (prop.id.equalsIgnoreCase("mgmt-ip")) {
		    logger.info("Setting IP Address/Mask to : " + this.ipAddr);
		    if (this.ipAddr.equalsIgnoreCase(prop.getValue()))
		    { 
		              logger.info("IP Address in vApp " + prop.getValue() + " same as one provided");
		              ip_changed = false;
		    }
		    else
	                  ip_changed = true;
		    prop.setValue(this.ipAddr);
		  }
		  if (prop.id.equalsIgnoreCase("default-gw")) {
		    logger.info("Setting Default Gateway to : " + this.gateway);
	                  if (this.gateway.equalsIgnoreCase(prop.getValue()))
	                  { 
	                      logger.info("Gateway in vApp " + prop.getValue() + " same as one provided");
	                      gw_changed = false;
	                  }
	                  else
	                      gw_changed = true;
    		    prop.setValue(this.gateway);
		  }
		  propspec.setInfo(prop);
		  propspec.setOperation(ArrayUpdateOperation.edit);	
		  propertyspec[i] = propspec;
	   }
	   
	   // Example: if mgmt-ip already equals ipAddr and default-gw equals gateway, ignoring case,
	   // both flags are false and the method reports SEVM_SUCCESS without power-cycling the VM.
	   if (!ip_changed && !gw_changed){
	             logger.info("Both IP and Gateway did not change. Ignoring the update to SE VM : " + sevm.getName());
	             status_string = "Ignoring OVF Params update for SE VM : " + sevm.getName();
	             return returnStatus(status_string, ViMgrCommon.VCENTER_MGR_STATUS.SEVM_SUCCESS);
	   }
	   
	   /* Power off, reconfigure the vApp properties with a Task, then power on */
	   try{
	       // Reused for the result of each of the three tasks in turn.
	       String result_str = null;
	       
	       /* Power off */
               // A VM that is already off is not powered off again.
               if (sevm.getRuntime().getPowerState() != VirtualMachinePowerState.poweredOff) {
                   logger.info("Powering off SE VM : " + sevm.getName());

                   // Called before the power-off task is created.
                   VC_Mgr.answerVcenterPossibleVMQuestion(sevm);

                   Task task_poweroff = sevm.powerOffVM_Task();
                   result_str = task_poweroff.waitForTask();
                   logger.info("Power off SE VM result -> : " + result_str);
               
                   // The constant goes first in the comparison, so a null task result also counts
                   // as a failure.
                   if (!"success".equals(result_str)){
                       // Only the first fault message is logged; any exception while reading it is
                       // caught so that the failure status is still returned.
                       try{
                           TaskInfo taskinfo = task_poweroff.getTaskInfo();
                           logger.info(taskinfo.getError().getFault().getFaultMessage()[0].getMessage());
                           logger.info(taskinfo.getError().getFault().getFaultMessage()[0].getKey());
                       }
                       catch(Exception e){
                           logger.info("Could not retrieve TaskInfo"); 
                       }
               		  status_string = "Could not Power Off SE VM : " + sevm.getName();
               		  // The VM is not reconfigured here, so its power state stays as the failed
               		  // task left it.
               		  return returnStatus(status_string, ViMgrCommon.VCENTER_MGR_STATUS.SEVM_SET_MGMT_IP_FAILED);
                   }
               }

	       
	       
	   	    	// Only the vApp part of the VM config spec is filled in, so the reconfigure task
	   	    	// is given no other VM settings.
	   	    	VirtualMachineConfigSpec vmConfigSpec = new VirtualMachineConfigSpec();
	   	    	VmConfigSpec vAppConfigSpec = new VmConfigSpec();

	   	    	vAppConfigSpec.setProperty(propertyspec);
	   	    	vAppConfigSpec.setProduct(productspec);
	   	    	
	   	    	vmConfigSpec.setVAppConfig(vAppConfigSpec);
	   	    	
	   	    	Task task_vapp_reconfig = null;
	   	    	
	   	    	
	   	    	// The VM is already off at this point. If this step fails, it is powered on again
	   	    	// before the method returns.
	   	    	task_vapp_reconfig = sevm.reconfigVM_Task(vmConfigSpec);

	   	    	result_str = task_vapp_reconfig.waitForTask();
	               if(!"success".equals(result_str)){
	            	   
	                   try{
	                       TaskInfo taskinfo = task_vapp_reconfig.getTaskInfo();
	                       logger.info(taskinfo.getError().getFault().getFaultMessage()[0].getMessage());
	                       logger.info(taskinfo.getError().getFault().getFaultMessage()[0].getKey());
	                   }
	                   catch(Exception e){
	                       logger.info("Could not retrieve TaskInfo"); 
	                   }
	            		  status_string = "Could not reconfigure VirtualMachine vApp Config for SE VM : " + sevm.getName();
	            		  // The result of this power-on is not checked; the failure status is
	            		  // returned either way.
	            		  sevm.powerOnVM_Task(host).waitForTask();
	            		  return returnStatus(status_string, ViMgrCommon.VCENTER_MGR_STATUS.SEVM_SET_MGMT_IP_FAILED);
	               }
	               logger.info("Changed the vApp parameters to the new IP Address for SE VM : " + sevm.getName());
		      
		    /* Call power on */
		    logger.info("Powering on SE VM : " + sevm.getName());
		    
		    Task task_poweron = sevm.powerOnVM_Task(host);
		    result_str = task_poweron.waitForTask();

		    logger.info("Power on SE VM result -> : " + result_str);

	             // A failed power-on is logged and reported without another attempt, so the VM may
	             // stay off with the new properties applied.
	             if (!"success".equals(result_str)){
	                   try{
	                       TaskInfo taskinfo = task_poweron.getTaskInfo();
	                       logger.info(taskinfo.getError().getFault().getFaultMessage()[0].getMessage());
	                       logger.info(taskinfo.getError().getFault().getFaultMessage()[0].getKey());
	                   }
	                   catch(Exception e){
	                       logger.info("Could not retrieve TaskInfo"); 
	                   }

	            		  status_string = "Could not Power Up SE VM : " + sevm.getName();
	            		  return returnStatus(status_string, ViMgrCommon.VCENTER_MGR_STATUS.SEVM_SET_MGMT_IP_FAILED);
	            	  
	             }             
	             
           }
	   catch(Exception e){
		  status_string = "Could not change Management IP for SE VM : " + sevm.getName();
		  try{
		      if (sevm.getRuntime().getPowerState() == VirtualMachinePowerState.poweredOff)
		          sevm.powerOnVM_Task(host).waitForTask();
		  }
		  catch(Exception e1){
		      logger.info("Could not Power Up SE VM : " + sevm.getName());
		  }
		  return returnStatus(status_string, ViMgrCommon.VCENTER_MGR_STATUS.SEVM_SET_MGMT_IP_FAILED);
	   }
	   
	   // Reached only after all three tasks report success, or after the reconfigure and power-on
	   // succeed for a VM that was already off.
	   status_string = "Successfully assigned Management Network IP address for SE VM : " + sevm.getName();

	   return returnStatus(status_string, ViMgrCommon.VCENTER_MGR_STATUS.SEVM_SUCCESS);
    }
}
