/*
 * Checks VM power changes and SE VM deletion against a simulated vCenter, always on fresh clones
 * of DC0_C0_RP0_VM1. setUp registers the cloud and opens a direct ServiceInstance session. The
 * tests read VMs and power states through that session. tearDown logs it out. Changes go either
 * through the service's RPCs (VIVMPowerChange, VIDeleteSEVM) or straight through the
 * VCMgrVMPowerChange and VCMgrDeleteVM classes. Each change is then checked against the state that
 * the session reports.
 */
package com.melsatra.infrastructure.vcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.melsatra.protobuf.ViMgrCommon.VCENTER_MGR_STATUS;
import com.melsatra.protobuf.ViMgrCommon.VIMGR_STATUS;
import com.melsatra.protobuf.vCenterMgr.VIDeleteSEVMReq;
import com.melsatra.protobuf.vCenterMgr.VIDeleteSEVMRsp;
import com.melsatra.protobuf.vCenterMgr.VIVMPowerChangeReq;
import com.melsatra.protobuf.vCenterMgr.VIVMPowerChangeRsp;
import com.vmware.vim25.VirtualMachineCloneSpec;
import com.vmware.vim25.VirtualMachinePowerState;
import com.vmware.vim25.VirtualMachineRelocateSpec;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.Task;
import com.vmware.vim25.mo.VirtualMachine;


import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** J13: VM power changes (VIVMPowerChange) and SE VM deletion (VIDeleteSEVM), on clones of a simulator VM. */
public class VmPowerDeleteTest {

	/**
	 * Cloud uuid registered in setUp; delete() also builds the datacenter name from it.
	 */
	static final String CLOUD = "issue9-j13";
	static String dc;
	/**
	 * Shared by both tests; opened in setUp and read by vm() and power().
	 */
	static ServiceInstance si;

	@BeforeClass
	public static void setUp() throws Exception {
		// VIDeleteSEVM is sent with this cloud uuid, so the cloud is registered before any test
		// runs.
		dc = Harness.registerCloud(CLOUD);
		si = Harness.session();
	}

	@AfterClass
	public static void tearDown() {
		si.getServerConnection().logout();
	}

	/**
	 * The deletion test expects null here for a VM name that no longer exists.
	 */
	static VirtualMachine vm(String name) throws Exception {
		return (VirtualMachine) Harness.find(si, "VirtualMachine", name);
	}

	/** A copy of DC0_C0_RP0_VM1 named name, powered on or off. */
	static VirtualMachine cloneVm(String name, boolean on) throws Exception {
		VirtualMachine src = vm("DC0_C0_RP0_VM1");
		VirtualMachineCloneSpec spec = new VirtualMachineCloneSpec();
		// The clone spec takes a location; this one is empty and names no host, pool or datastore.
		spec.setLocation(new VirtualMachineRelocateSpec());
		spec.setPowerOn(on);
		// The test fails unless the clone task ends in SUCCESS, so the lookup by name that follows
		// should find the new VM.
		assertEquals(Task.SUCCESS, src.cloneVM_Task((Folder) src.getParent(), name, spec).waitForTask());
		return vm(name);
	}

	/**
	 * The tests read this after each change, so it must reflect the state at that moment.
	 */
	static VirtualMachinePowerState power(VirtualMachine vm) {
		return vm.getRuntime().getPowerState();
	}

	static VIVMPowerChangeRsp powerChange(String mor, String action) throws Exception {
		return Harness.call("VIVMPowerChange", VIVMPowerChangeReq.newBuilder().setAdmin(Harness.admin())
				.setVmMor(mor).setPowerChangeAction(action).build());
	}

	/**
	 * The datacenter is derived from the cloud uuid: CLOUD gives "datacenter-2-issue9-j13".
	 */
	static VIDeleteSEVMRsp delete(String cloud, String name, String mor) throws Exception {
		return Harness.call("VIDeleteSEVM", VIDeleteSEVMReq.newBuilder().setAdmin(Harness.admin())
				.setCloudUuid(cloud).setDatacenter("datacenter-2-" + cloud).setSevmName(name).setSevmMor(mor).build());
	}

	@Test
	public void powerChangesAndDeletion() throws Exception {
		VirtualMachine vm = cloneVm("issue9-j13-vm", true);
		String mor = vm.getMOR().getVal();
		// Each row holds an action and the power state expected after it. A Reboot of a running VM
		// leaves it poweredOn.
		String[][] steps = {{"PowerOff", "poweredOff"}, {"PowerOn", "poweredOn"}, {"Reboot", "poweredOn"}};
		for (String[] step : steps) {
			VIVMPowerChangeRsp rsp = powerChange(mor, step[0]);
			assertEquals(step[0], VIMGR_STATUS.VIMGR_SUCCESS, rsp.getStatus());
			assertEquals(mor, rsp.getVmMor());
			assertEquals(step[0], rsp.getPowerChangeAction());
			// The enum's toString gives names such as "poweredOff", which are compared with
			// step[1].
			assertEquals(step[0], step[1], power(vm).toString());
		}
		// Suspend is not accepted: the RPC reports failure, and the next line checks the VM is
		// still on.
		assertEquals(VIMGR_STATUS.VIMGR_FAILURE, powerChange(mor, "Suspend").getStatus());
		assertEquals(VirtualMachinePowerState.poweredOn, power(vm));

		VIDeleteSEVMRsp rsp = delete(CLOUD, "issue9-j13-vm", mor);
		assertEquals(VCENTER_MGR_STATUS.SEVM_SUCCESS, rsp.getStatus());
		assertEquals("SUCCESS", rsp.getStatusString());
		assertEquals(mor, rsp.getSevmMor());
		assertEquals(CLOUD, rsp.getCloudUuid());
		assertNull(vm("issue9-j13-vm"));
		// Deleting the same VM a second time fails, because it is already gone.
		assertEquals(VCENTER_MGR_STATUS.SEVM_DELETE_FAILURE, delete(CLOUD, "issue9-j13-vm", mor).getStatus());
	}

	/**
	 * Bypasses the RPC: connects to Harness.SDK_URL and returns the operation's own status string.
	 */
	static String powerChangeOp(String mor, String action) throws Exception {
		VCMgrVMPowerChange op = new VCMgrVMPowerChange();
		op.InitializeVCenterConnection(Harness.SDK_URL, Harness.USER, Harness.PASSWORD);
		return op.VmPowerChange(mor, action);
	}

	@Test
	public void powerChangeFromOffAndUnknownTargets() throws Exception {
		VirtualMachine vm = cloneVm("issue9-j13-off", false);
		String mor = vm.getMOR().getVal();
		try {
			// The lowercase action name "poweroff" is accepted here.
			assertEquals("SUCCESS", powerChangeOp(mor, "poweroff")); // already off: nothing to do
			assertEquals(VirtualMachinePowerState.poweredOff, power(vm));
			assertEquals("SUCCESS", powerChangeOp(mor, "Reboot")); // off: only powered on
			assertEquals(VirtualMachinePowerState.poweredOn, power(vm));
		} finally {
			VCMgrDeleteVM op = new VCMgrDeleteVM();
			op.InitializeVCenterConnection(Harness.SDK_URL, Harness.USER, Harness.PASSWORD);
			op.DeleteVM(mor);
		}
		// An unknown VM id fails both the power change and the deletion, here also with an
		// unregistered cloud.
		assertEquals(VIMGR_STATUS.VIMGR_FAILURE, powerChange("vm-999999", "PowerOn").getStatus());
		assertEquals(VCENTER_MGR_STATUS.SEVM_DELETE_FAILURE, delete("issue9-nocloud", "x", "vm-999999").getStatus());
	}
}
