/*
 * Deletes one virtual machine by its managed object id over a vim25 ServiceInstance connection.
 * InitializeVCenterConnection must succeed first, because DeleteVM and CloseVcenterConnection both
 * use the si it creates. DeleteVM powers the VM off if it is on, then destroys it, waiting on each
 * task. Every return statement in DeleteVM logs out first, so one connection serves one deletion.
 */
package com.melsatra.infrastructure.vcenter;

import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.VirtualMachinePowerState;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.ServerConnection;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.Task;
import com.vmware.vim25.mo.VirtualMachine;
import com.vmware.vim25.mo.util.MorUtil;

import java.net.URL;

import org.apache.log4j.Logger;

public class VCMgrDeleteVM extends vCenterObj {
	private ServiceInstance si;
	private Folder rootFolder;
	static Logger logger = Logger.getLogger(VCMgrDeleteVM.class.getName());
	
	public Folder getRootFolder() {
		return rootFolder;
	}

	public void setRootFolder(Folder rootFolder) {
		this.rootFolder = rootFolder;
	}
	
	@Override
	public boolean InitializeVCenterConnection(String urlStr, String Name, String Password) {
		try {
			si =  new ServiceInstance(new URL(urlStr), Name, Password, false);
			VC_Mgr.vCenterSetSiTimeout(si);
		}catch (Exception e) {
			logger.info("ServiceInstance() Error..."+e.toString());
			return false;
		}
		setRootFolder(si.getRootFolder());
		return true;
	}
	
	/**
	 * Logs out through si's server connection, so si must have been created.
	 */
	public void CloseVcenterConnection() {
		ServerConnection sc = si.getServerConnection();
		sc.logout();
		return;
	}

	@Override
	public String DeleteVM(String vmRef) throws Exception {
		String result = null;
		ManagedObjectReference vm_mor = new ManagedObjectReference();
		vm_mor.setType("VirtualMachine");
		vm_mor.setVal(vmRef);

		ServerConnection sc =  si.getServerConnection();
		VirtualMachine vm = (VirtualMachine) MorUtil.createExactManagedEntity(sc, vm_mor);
		// A null entity means nothing matches vmRef, so the method returns before any task starts.
		if (vm == null) {
			logger.info("Could not retrieve VirtualMachine object for VM : " +vmRef);
			CloseVcenterConnection();
			logger.info("No VM " + vmRef + " found");
			return "Error : No VM " + vmRef +" found" ;
		}

		if (vm.getConfig() != null){
			logger.info("VM UUID : " + vm.getConfig().getUuid());
		}
		
		VirtualMachinePowerState vm_power_state = null;
		
		if (vm.getRuntime() != null) {
			vm_power_state = vm.getRuntime().getPowerState();
			// Only the poweredOn state triggers a power-off, and the VC_Mgr call runs before that
			// task is submitted. Any other state goes straight to destroy.
			if (vm_power_state.compareTo(VirtualMachinePowerState.poweredOn) == 0) {
				VC_Mgr.answerVcenterPossibleVMQuestion(vm); 
				Task poweroff_vm_task = vm.powerOffVM_Task();
				result = poweroff_vm_task.waitForTask();
				// Any result other than Task.SUCCESS stops here, so destroy is never attempted
				// after a failed power-off.
				if (result != Task.SUCCESS) {
					CloseVcenterConnection();
					logger.info("Could not Powered Off VM :" +vmRef);
					return "Error : Could not Power Off VM " + vmRef;
				}
				logger.info("Powered Off VM :" +vmRef);
	
			}
		}

		// Reached when the VM was not powered on, or after a successful power-off.
		Task destroy_vm_task = vm.destroy_Task();
		result = destroy_vm_task.waitForTask();

		if (result == Task.SUCCESS) {
			logger.info("Deleted VM :" +vmRef);
			CloseVcenterConnection();
			return "SUCCESS";
		} else {
			CloseVcenterConnection();
			logger.info("Could not Delete VM :" +vmRef);
			return ("Error : Could not Delete VM :" +vmRef);
		}
	}
}
