/*
 * Connects to vCenter and prepares one SE VM, given by its managed-object id. When dhcp is false,
 * it first rewrites the VM's vApp properties mgmt-ip and default-gw through a reconfigure task. It
 * then powers the VM on its current host and marks each NIC listed in mac_addrs as connected.
 * InitializeVCenterConnection must succeed first, and the public input fields must be set before
 * SetMgmtIpSEVM runs. Each failure after the VM is found powers the VM off and destroys it through
 * destroyVM. Each exit through returnStatus logs out of the session, so one instance serves one
 * call.
 */
package com.melsatra.infrastructure.vcenter;

import com.melsatra.protobuf.ViMgrCommon;
import com.melsatra.protobuf.ViMgrCommon.VCENTER_MGR_STATUS;
import com.vmware.vim25.ArrayUpdateOperation;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.TaskInfo;
import com.vmware.vim25.VAppProductInfo;
import com.vmware.vim25.VAppProductSpec;
import com.vmware.vim25.VAppPropertyInfo;
import com.vmware.vim25.VAppPropertySpec;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualDeviceBackingInfo;
import com.vmware.vim25.VirtualDeviceConfigSpec;
import com.vmware.vim25.VirtualDeviceConfigSpecOperation;
import com.vmware.vim25.VirtualDeviceConnectInfo;
import com.vmware.vim25.VirtualEthernetCard;
import com.vmware.vim25.VirtualEthernetCardDistributedVirtualPortBackingInfo;
import com.vmware.vim25.VirtualEthernetCardNetworkBackingInfo;
import com.vmware.vim25.VirtualMachineConfigInfo;
import com.vmware.vim25.VirtualMachineConfigSpec;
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

public class VCMgrSetMgmtIPSeVM extends vCenterObj
{
    /**
     * Session created by InitializeVCenterConnection and closed by returnStatus; SetMgmtIpSEVM and
     * returnStatus need it to be set.
     */
    private ServiceInstance si;
    private com.vmware.vim25.mo.Folder rootFolder;

    static Logger logger = Logger.getLogger(VCMgrSetMgmtIPSeVM.class.getName());

    public String           sevm_mor;
    public String           gateway;
    public String           dns;
    public String           ipAddr;
    /**
     * Message from whichever exit path ran last; vmWareModifyvNic also writes it, and
     * SetMgmtIpSEVM may overwrite that text with its own.
     */
    public String           status_string;
    /**
     * MACs of the NICs to connect, matched against the VM's ethernet cards ignoring case; an empty
     * array skips the vNic step entirely.
     */
    public String           mac_addrs[];
    /**
     * Defaults to true, which skips the vApp property rewrite so ipAddr and gateway are never
     * applied; set false to apply them.
     */
    public boolean          dhcp = true;

    public com.vmware.vim25.mo.Folder getRootFolder() {
            return rootFolder;
    }

    public void setRootFolder(com.vmware.vim25.mo.Folder rootFolder) {
            this.rootFolder = rootFolder;
    }

   @Override
   public boolean InitializeVCenterConnection(String urlStr,String Name,String Password) {

       try {
           // Any exception here, including a malformed URL, is logged and reported as false,
           // leaving si unset.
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
    * Logs the message, ends the vCenter session and returns the given status unchanged; after it
    * runs, any further call on this object needs a new InitializeVCenterConnection.
    */
   public VCENTER_MGR_STATUS returnStatus(String status_str,VCENTER_MGR_STATUS status)
   {

       logger.info(status_str);
       si.getServerConnection().logout();
       return status;

   }
    @Override
    public VCENTER_MGR_STATUS SetMgmtIpSEVM() throws Exception
    {

        ManagedObjectReference vm_mor;
        com.vmware.vim25.mo.VirtualMachine sevm;
        com.vmware.vim25.mo.HostSystem host;
        ServerConnection sc;

                // A reference typed VirtualMachine is built from the stored id string so MorUtil
                // can wrap it as a VirtualMachine entity.
                vm_mor = new ManagedObjectReference();
                vm_mor.setType("VirtualMachine");
                vm_mor.setVal(this.sevm_mor);
                sc= si.getServerConnection();
                sevm = (VirtualMachine) MorUtil.createExactManagedEntity(sc, vm_mor);
                        // With no VM object there is nothing to clean up, so this is the one
                        // failure path that does not call destroyVM.
                        if(sevm == null)
                {
                    status_string = "Could not retrieve VirtualMachine object for SE VM : ";
                    return (returnStatus(status_string,VCENTER_MGR_STATUS.SEVM_SET_MGMT_IP_FAILED));
                }

            String result_str=null;

            // Config and runtime are read later for the vApp data, the NIC devices and the host,
            // so a missing one destroys the VM and fails the call.
            if (sevm.getConfig() == null) {
                status_string = "Could not retrieve VirtualMachine Config for SE VM : " + sevm.getName();
                destroyVM(sevm);
                return (returnStatus(status_string,VCENTER_MGR_STATUS.SEVM_SET_MGMT_IP_FAILED));
                }
                if (sevm.getRuntime() == null) {
                    status_string = "Could not retrieve Host for SE VM : " + sevm.getName();
                    destroyVM(sevm);
                    return (returnStatus(status_string,VCENTER_MGR_STATUS.SEVM_SET_MGMT_IP_FAILED));
                }


                /* Get the host System */

               host = (HostSystem) MorUtil.createExactManagedObject(si.getServerConnection(), sevm.getRuntime()
                                                                                                  .getHost());
                // The host the VM is registered on is resolved here, and the later power-on is
                // sent to that same host.
                if (host == null) {
                        status_string = "Could not retrieve Host for SE VM : " + sevm.getName();
                        destroyVM(sevm);
                        return (returnStatus(status_string,VCENTER_MGR_STATUS.SEVM_SET_MGMT_IP_FAILED));
                }

               // With dhcp true this whole block is skipped and the VM goes straight to power-on
               // with its vApp properties untouched.
               if (!dhcp) {




                VmConfigInfo vAppCfg = null;
                try {
                // This VC_Mgr call sits inside the try, so any exception it throws takes the same
                // destroy-and-fail path as a failed vApp read.
                VC_Mgr.induceRandomException(ViMgrCommon.FAULT_API_TYPE.SET_MGMT_IP,VCENTER_MGR_STATUS.SEVM_SET_MGMT_IP_FAILED);
        /* Get the VmConfigInfo */
                vAppCfg = sevm.getConfig().getVAppConfig();

                } catch (Exception e) {
                     status_string = "Could not retrieve VirtualMachine vApp Info for SE VM : " + sevm.getName();
                    destroyVM(sevm);
                    return (returnStatus(status_string,VCENTER_MGR_STATUS.SEVM_SET_MGMT_IP_FAILED));
                }

              // Both the product and property arrays are needed to build the edit spec; a VM
              // without them fails here.
              if (vAppCfg == null || vAppCfg.getProduct() == null || vAppCfg.getProperty() == null) {
                  status_string = "Could not retrieve VirtualMachine vApp Info for SE VM : " + sevm.getName();
                    destroyVM(sevm);
                    return (returnStatus(status_string,VCENTER_MGR_STATUS.SEVM_SET_MGMT_IP_FAILED));

        }

                /* Create a new VirtualMachineConfigSpec to reconfig the VM */
        VAppProductInfo[] product = vAppCfg.getProduct();
        // Each existing product is sent back with its current info and operation edit, so the
        // product spec has one entry per product in the same order.
        VAppProductSpec[] productspec = new VAppProductSpec[product.length];
        for (int i = 0; i < product.length; i++) {
            VAppProductInfo prod = product[i];
            VAppProductSpec prodspec = new VAppProductSpec();
            logger.info("Product Info[" + i + "]" + " : Name : "+prod.getName() + " URL : "+prod.getAppUrl() + " Vendor : "+prod.getVendor());

            prodspec.setInfo(prod);
            prodspec.setOperation(ArrayUpdateOperation.edit);
            productspec[i] = prodspec;
        }

        // Each property is also sent back as an edit. Only the ids mgmt-ip and default-gw,
        // compared ignoring case, get new values. For example, an id of MGMT-IP takes ipAddr and
        // default-gw takes gateway, while any other id keeps its current value.
        VAppPropertyInfo[] property =  vAppCfg.getProperty();
        VAppPropertySpec[] propertyspec = new VAppPropertySpec[property.length];
        for (int i = 0; i < property.length; i++) {
            VAppPropertyInfo prop = property[i];
            VAppPropertySpec propspec = new VAppPropertySpec();
            logger.info("Property Info[" + i + "]" + " : Description : "+prop.getDescription() + " Id : "+prop.getId() + " Value : "+prop.getValue());
            if (prop.id.equalsIgnoreCase("mgmt-ip"))
            {
                logger.info("Setting IP Address/Mask to : " +this.ipAddr);
                // setValue changes the VAppPropertyInfo object read from the config, and that same
                // object is placed into the spec below.
                prop.setValue(this.ipAddr);
            }
            if (prop.id.equalsIgnoreCase("default-gw"))
            {
                logger.info("Setting Default Gateway to : " +this.gateway);
                prop.setValue(this.gateway);
            }
            propspec.setInfo(prop);
            propspec.setOperation(ArrayUpdateOperation.edit);
            propertyspec[i] = propspec;
        }


        // Only the vApp part of the config spec is filled in, so this reconfigure carries no
        // device or hardware changes.
        VirtualMachineConfigSpec vmConfigSpec = new VirtualMachineConfigSpec();

        VmConfigSpec vAppConfigSpec = new VmConfigSpec();

        vAppConfigSpec.setProperty(propertyspec);
        vAppConfigSpec.setProduct(productspec);

        vmConfigSpec.setVAppConfig(vAppConfigSpec);


        /* Rconfig the VM */

        try {
            Task task_vapp_reconfig = null;

            // waitForTask blocks until the vCenter task ends and returns its final state string.
            task_vapp_reconfig = sevm.reconfigVM_Task(vmConfigSpec);
            result_str = task_vapp_reconfig.waitForTask();

        // On failure, the first fault message and key are logged when present. A missing error or
        // an empty fault list is caught and logged, so the VM is still destroyed.
        if (result_str != Task.SUCCESS) {
            try {
                TaskInfo taskinfo = task_vapp_reconfig.getTaskInfo();

                logger.info(taskinfo.getError().getFault().getFaultMessage()[0].getMessage());
                logger.info(taskinfo.getError().getFault().getFaultMessage()[0].getKey());
            } catch (Exception e) {
                logger.info("Could not retrieve TaskInfo");
            }
            status_string = "Could not reconfigure VirtualMachine vApp Config for SE VM : " + sevm.getName();
            destroyVM(sevm);
            return (returnStatus(status_string,VCENTER_MGR_STATUS.SEVM_SET_MGMT_IP_FAILED));
            }
        }catch (Exception e)
        {
            // Exceptions while submitting or waiting on the task also destroy the VM; this message
            // does not include the VM name.
            status_string = "Could not reconfigure VirtualMachine vApp Config for SE VM ";
            destroyVM(sevm);
            return (returnStatus(status_string,VCENTER_MGR_STATUS.SEVM_SET_MGMT_IP_FAILED));
        }

    }   //Non-DHCP part closes here


        /* power on the sevm first */

                try {
                        // Power-on runs for both the DHCP and the static path, on the host
                        // resolved earlier.
                        logger.info("Powering on SE VM : " + sevm.getName());
                        Task task_poweron = sevm.powerOnVM_Task(host);
                        result_str = task_poweron.waitForTask();
                        logger.info("Power on SE VM result -> : " + result_str);
                        if (result_str != Task.SUCCESS) {
            try {
                TaskInfo taskinfo = task_poweron.getTaskInfo();

                logger.info(taskinfo.getError().getFault().getFaultMessage()[0].getMessage());
                logger.info(taskinfo.getError().getFault().getFaultMessage()[0].getKey());
            } catch (Exception e) {
                logger.info("Could not retrieve TaskInfo");
            }
            status_string = "Could not Power Up SE VM " + sevm.getName();
            destroyVM(sevm);
            // Power-on failures report SEVM_CREATE_FAIL_POWER_ON rather than the set-management-IP
            // status.
            return (returnStatus(status_string,VCENTER_MGR_STATUS.SEVM_CREATE_FAIL_POWER_ON));
        }
            // This VC_Mgr call comes after a successful power-on, so an exception from it reaches
            // destroyVM with a running VM, which destroyVM powers off first.
            VC_Mgr.induceRandomException(ViMgrCommon.FAULT_API_TYPE.SET_MGMT_IP,VCENTER_MGR_STATUS.SEVM_CREATE_FAIL_POWER_ON);
    } catch (Exception e) {
        status_string = "Could not Power Up SE VM : " +sevm.getName();
        destroyVM(sevm);
        return (returnStatus(status_string,VCENTER_MGR_STATUS.SEVM_CREATE_FAIL_POWER_ON));
    }


         VCENTER_MGR_STATUS status=VCENTER_MGR_STATUS.SEVM_SUCCESS;

         // An empty MAC list skips NIC changes, and the call succeeds right after power-on.
         if (this.mac_addrs.length > 0) {
             try {
                     // Statuses returned by vmWareModifyvNic, such as SEVM_VNIC_NO_PG_PORTS, pass
                     // through unchanged. Exceptions it throws become SEVM_VNIC_FAILURE in the
                     // catch below.
                     status = vmWareModifyvNic(sevm);
                     if (!status.equals(VCENTER_MGR_STATUS.SEVM_SUCCESS)) {
                        status_string = "Could not move the Network Interfaces of SE VM : " +sevm.getName()
                                                                                            + " into connected state";
                        destroyVM(sevm);
                        return (returnStatus(status_string,status));
                    }
                 logger.info("vNic modification successfull for VM : " + sevm.getName());
                 status = VCENTER_MGR_STATUS.SEVM_SUCCESS;
        } catch (Exception e) {
             status_string = "Could not move the Network Interfaces of SE VM : " + sevm.getName()
                                                                                      + " into connected state";
            destroyVM(sevm);
            return (returnStatus(status_string,VCENTER_MGR_STATUS.SEVM_VNIC_FAILURE));
        }
   }

            // Reached only when every earlier step succeeded; the session is then closed by
            // returnStatus.
            status_string = "Successfully assigned Management Network IP address for SE VM : " + sevm.getName();

     return (returnStatus(status_string,VCENTER_MGR_STATUS.SEVM_SUCCESS));

    }


    /**
     * Powers the VM off when its runtime reports poweredOn, then destroys it. If power-off fails
     * or throws, the method returns without destroying, so a poweredOn VM is destroyed only after
     * a successful power-off. If runtime is null, the power-off step is skipped. Errors are logged
     * or stored with VC_Mgr and never thrown, so callers go on to their own failure return.
     */
    public void destroyVM(com.vmware.vim25.mo.VirtualMachine vm) {

                if ((vm.getRuntime() != null) &&
                (vm.getRuntime().getPowerState().toString().equalsIgnoreCase("poweredOn"))) {
            try {
                // Any pending VM question is answered through VC_Mgr before the power-off task is
                // started and waited on.
                VC_Mgr.answerVcenterPossibleVMQuestion(vm);
                Task task_poweroff = vm.powerOffVM_Task();
                String result_str = task_poweroff.waitForTask();
                logger.info("Power Off SE VM result -> : " + result_str);
                if (result_str != Task.SUCCESS) {
                    try {
                        TaskInfo taskinfo = task_poweroff.getTaskInfo();

                        logger.info(taskinfo.getError().getFault().getFaultMessage()[0].getMessage());
                        logger.info(taskinfo.getError().getFault().getFaultMessage()[0].getKey());
                    } catch (Exception e) {
                        logger.info("Could not retrieve TaskInfo");
                // An exception is stored only when reading the task error fails; a plain failed
                // result is only logged.
                VC_Mgr.storeException("Could not Power off VM : " + vm.getName(), e);
            }
                    logger.info("Could not Power off VM : " + vm.getName());
                    return;
                }
            }
        catch (Exception e){
        VC_Mgr.storeException("Could not Power off VM : " + vm.getName(), e);
        return;
        }
    }

    try {

            Task destroy_vm_task = vm.destroy_Task();
       String result = destroy_vm_task.waitForTask();
            // A destroy task that does not report success returns quietly; only exceptions are
            // stored through VC_Mgr.
            if (result != Task.SUCCESS)
                return;
            logger.info("Deleted VM :");


    } catch (Exception e) {
         VC_Mgr.storeException("Could not Destroy VM ", e);
        return;
    }
   }


   /**
    * Builds one edit spec per entry of mac_addrs, in the same order, then applies them all in a
    * single reconfigure task. Failures in spec building or in the task become a returned status
    * plus status_string rather than an exception.
    */
   public VCENTER_MGR_STATUS vmWareModifyvNic(com.vmware.vim25.mo.VirtualMachine sevm) throws Exception {

               String result = null;

               logger.info("Modifying vNics for VM : " + sevm.getName());

       VirtualMachineConfigSpec vmConfigSpec = new VirtualMachineConfigSpec();

       VirtualDeviceConfigSpec[] vNicConfigSpec = null;

       // The loop returns early on the first MAC without a matching NIC, so no reconfigure task is
       // sent unless every listed MAC was found.
       vNicConfigSpec = new VirtualDeviceConfigSpec[mac_addrs.length];
       for (int i = 0; i < mac_addrs.length; i++) {
        logger.info("Creating nicSpec for Mac : " + mac_addrs[i]);
        VirtualDeviceConfigSpec nicSpec = null;
        try {
            VC_Mgr.induceRandomException(ViMgrCommon.FAULT_API_TYPE.SET_MGMT_IP,VCENTER_MGR_STATUS.SEVM_VNIC_FAILURE);
            nicSpec = getNICDeviceConfigSpec(sevm, i, mac_addrs[i]);
        } catch (Exception e) {
            status_string = "Error : Creating nicSpec for Mac : " + mac_addrs[i];
            logger.info(status_string);
            return (VCENTER_MGR_STATUS.SEVM_VNIC_FAILURE);
        }
       // Null means no network-backed ethernet card on the VM carries this MAC.
       if (nicSpec == null)
       {
            status_string = "Error : Creating nicSpec for Mac : " + mac_addrs[i];
            logger.info(status_string);
            return (VCENTER_MGR_STATUS.SEVM_VNIC_FAILURE);
       }
        vNicConfigSpec[i] = nicSpec;
    }



    try {
        vmConfigSpec.setDeviceChange(vNicConfigSpec);
        Task reconfig_task = sevm.reconfigVM_Task(vmConfigSpec);
        result = reconfig_task.waitForTask();
        logger.info("reconfig_task.waitForTask returns -> " + result);
        if (result != Task.SUCCESS) {
            try {
                TaskInfo taskinfo = reconfig_task.getTaskInfo();

                // Only this fault key maps to SEVM_VNIC_NO_PG_PORTS, with vCenter's message copied
                // into status_string. Any other fault, or a fault that cannot be read, gives
                // SEVM_VNIC_FAILURE.
                if (taskinfo.getError().getFault().getFaultMessage()[0].getKey().equalsIgnoreCase
                            ("com.vmware.vim.vpxd.dvs.noFreePgPort.label")) {
                    status_string = taskinfo.getError().getFault().getFaultMessage()[0].getMessage();
                    logger.info(status_string);
                    return (VCENTER_MGR_STATUS.SEVM_VNIC_NO_PG_PORTS);
                }

                status_string = "Error Changing vNic for VM : " + sevm.getName();
                logger.info(status_string);
                return (VCENTER_MGR_STATUS.SEVM_VNIC_FAILURE);
            } catch (Exception e) {
                logger.info("Could not retrieve TaskInfo");
                status_string = "Error Changing vNic for VM : " + sevm.getName();
                logger.info(status_string);
                return (VCENTER_MGR_STATUS.SEVM_VNIC_FAILURE);
                }
            }

        } catch (Exception e) {
            status_string = "Error Changing vNic for VM : " + sevm.getName();
            logger.info(status_string);
            return (VCENTER_MGR_STATUS.SEVM_VNIC_FAILURE);
        }
               logger.info("Done with NIC for VM:" +sevm.getName());

        return (VCENTER_MGR_STATUS.SEVM_SUCCESS);

    }

   /**
    * Scans the VM's hardware devices for an ethernet card backed by a standard network or a
    * distributed port whose MAC equals mac_addr, ignoring case. The first match has its connect
    * flags set in place and is wrapped in an edit spec. Null is returned when nothing matches.
    */
   public VirtualDeviceConfigSpec getNICDeviceConfigSpec(com.vmware.vim25.mo.VirtualMachine vm, int vnic_number, String mac_addr) throws Exception {

               VirtualDeviceConfigSpec nicSpec = new VirtualDeviceConfigSpec();
               VirtualMachineConfigInfo vmConfigInfo = vm.getConfig();

       VirtualDevice[] vds = vmConfigInfo.getHardware().getDevice();


        nicSpec.setOperation(VirtualDeviceConfigSpecOperation.edit);
        for (int i = 0; i < vds.length; i++) {
        VirtualDeviceBackingInfo device_backing = vds[i].getBacking();
        if (device_backing != null &&
        (((device_backing instanceof VirtualEthernetCardDistributedVirtualPortBackingInfo) ||
        (device_backing instanceof VirtualEthernetCardNetworkBackingInfo)))) {
        VirtualEthernetCard virtualethernetcard = (VirtualEthernetCard) vds[i];

        if (virtualethernetcard.getMacAddress().equalsIgnoreCase(mac_addr)) {
            logger.info("Making vNic Mac : " + mac_addr + " to Connected State");
            // A card without connectable info is still returned in the spec, just without connect
            // flags changed.
            if (virtualethernetcard.getConnectable() != null) {
            VirtualDeviceConnectInfo device_connect_info = virtualethernetcard.getConnectable();
            logger.info("Setting vNic to connected state");
            device_connect_info.setConnected(true);
                device_connect_info.setStartConnected(true);
            }

            nicSpec.setDevice(virtualethernetcard);
            return nicSpec;
            }
        }
    }
       return null;



   }
}
