/*
 * Connects to vCenter and applies one power operation to a VM given by its managed-object id. The
 * operation is PowerOff, PowerOn or Reboot, matched by name ignoring case.
 * InitializeVCenterConnection must succeed first. VmPowerChange calls CloseVcenterConnection on
 * every exit, so one instance serves one operation. The result is "SUCCESS", an error string, null
 * when the VM is not found, or a rethrown exception after VC_Mgr stores it.
 */
package com.melsatra.infrastructure.vcenter;

import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.VirtualMachinePowerState;
import com.vmware.vim25.VirtualMachineRuntimeInfo;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.ServerConnection;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.Task;
import com.vmware.vim25.mo.VirtualMachine;
import com.vmware.vim25.mo.util.MorUtil;

import java.net.URL;

import org.apache.log4j.Logger;

public class VCMgrVMPowerChange extends vCenterObj
{
    /**
     * Session opened by InitializeVCenterConnection; CloseVcenterConnection and VmPowerChange need
     * it to be set.
     */
    private ServiceInstance si;
    private com.vmware.vim25.mo.Folder rootFolder;

    static Logger logger = Logger.getLogger(VCMgrVMPowerChange.class.getName());


    public com.vmware.vim25.mo.Folder getRootFolder() {
            return rootFolder;
    }

    public void setRootFolder(com.vmware.vim25.mo.Folder rootFolder) {
            this.rootFolder = rootFolder;
    }

   @Override
   public boolean InitializeVCenterConnection(String urlStr,String Name,String Password)
   {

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
    * Logs out of the vCenter session; VmPowerChange calls it on each of its exits.
    */
   public void CloseVcenterConnection()
   {
       si.getServerConnection().logout();
   }

    @Override
    public String VmPowerChange(String vmRef,String Operation) throws Exception
    {

        try {



            String result=null;
            // Set when a power task does not report success or the operation name is unknown; it
            // alone decides between "SUCCESS" and the error string.
            boolean op_status_error = false;
             ManagedObjectReference vm_mor = new ManagedObjectReference();
               vm_mor.setType("VirtualMachine");
               vm_mor.setVal(vmRef);

               ServerConnection sc = si.getServerConnection();
               VirtualMachine vm = (VirtualMachine) MorUtil.createExactManagedEntity(sc, vm_mor);

         if (vm ==null)
            {
              logger.info("Could not retrieve VirtualMachine object for VM : " + vmRef);
              CloseVcenterConnection();
              return null;
            }

         logger.info("VM UUID : "+ vm.getConfig().getUuid());
         VirtualMachineRuntimeInfo vm_runtime = vm.getRuntime();
         VirtualMachinePowerState vm_power_state=null;

         if(vm_runtime != null) {

             vm_power_state = vm_runtime.getPowerState();
         }
         else
         {
             // A VM without runtime info returns an error string instead of null, after the
             // session is closed.
             CloseVcenterConnection();
             logger.info("Could not Retrieve vm_power_state for VM :" + vmRef);
             return "Error : Could not Retrieve vm_runtime for VM "+vmRef;

         }


         // PowerOff acts only on a poweredOn VM, and PowerOn only on a poweredOff one. In any
         // other state nothing runs and the call still returns "SUCCESS"; for example, PowerOff on
         // a suspended VM.
         if (Operation.equalsIgnoreCase("PowerOff"))
         {
             logger.info("Operation : PowerOff VM Power state : "+vm_power_state.toString());
             if(vm_power_state.compareTo(VirtualMachinePowerState.poweredOn) == 0)
             {
                 logger.info("VM Power state : Powered On. Powering down");
                 VC_Mgr.answerVcenterPossibleVMQuestion(vm);
                 Task poweroff_vm_task = vm.powerOffVM_Task();
                 result = poweroff_vm_task.waitForTask();

                 if(result == Task.SUCCESS) {
                       logger.info("Powered Off VM :"+vmRef);
                 }
                 else {
                      op_status_error = true;
                 }
            }
         }
           else if (Operation.equalsIgnoreCase("PowerOn"))
               {

             logger.info("Operation : PowerOn VM Power state : "+vm_power_state.toString());
         if(vm_power_state.compareTo(VirtualMachinePowerState.poweredOff) == 0)
           {
            logger.info("VM Power state : Powered Off. Powering On");
            // Power-on is sent to the host the VM is currently registered on.
            ManagedObjectReference hostMOR = vm_runtime.getHost();

      com.vmware.vim25.mo.HostSystem host = (com.vmware.vim25.mo.HostSystem)MorUtil.createExactManagedObject(si.getServerConnection(), hostMOR);

            Task poweron_vm_task = vm.powerOnVM_Task(host);
            result = poweron_vm_task.waitForTask();

            if(result == Task.SUCCESS) {
                 logger.info("Powered On VM :"+vmRef);
                    }
    else {
            op_status_error = true;
        }
    }
               }
         else if (Operation.equalsIgnoreCase("Reboot"))
               {

             logger.info("Operation : Reboot VM Power state : "+vm_power_state.toString());
             // Reboot powers off only a poweredOn VM and does not check that power-off's result.
             // It then always issues a power-on, and only that result decides success.
             if(vm_power_state.compareTo(VirtualMachinePowerState.poweredOn) == 0)
           {
            logger.info("VM Power state : Powered On. Powering down");

            VC_Mgr.answerVcenterPossibleVMQuestion(vm);
            Task poweroff_vm_task = vm.powerOffVM_Task();
            result = poweroff_vm_task.waitForTask();

            if(result == Task.SUCCESS) {
                 logger.info("Powered Off VM :"+vmRef);
                  }
           }
            ManagedObjectReference hostMOR = vm_runtime.getHost();

      com.vmware.vim25.mo.HostSystem host = (com.vmware.vim25.mo.HostSystem)MorUtil.createExactManagedObject(si.getServerConnection(), hostMOR);
            Task poweron_vm_task = vm.powerOnVM_Task(host);
            result = poweron_vm_task.waitForTask();

            if(result == Task.SUCCESS) {
                 logger.info("Powered On VM :"+vmRef);
                    }
    else {
               op_status_error = true;
        }

        }
         else
               {
                 // Any other operation name is an error and the VM is left untouched.
                 op_status_error = true;
               }


   CloseVcenterConnection();

        if (op_status_error == false)
               return "SUCCESS";

           logger.info("Could not perform Power operation On VM :"+vmRef);
          return "Error : Could not perform Power operation On VM "+vmRef;
    }
    catch (Exception e)
   {
    // The exception is stored with the operation and VM id, the session is closed, and the
    // exception is rethrown to the caller.
    VC_Mgr.storeException("Could not perform  "+Operation+" on VM : " + vmRef, e);
     CloseVcenterConnection();
    throw e;
   }
    }


   }
