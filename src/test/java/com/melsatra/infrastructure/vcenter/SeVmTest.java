/*
 * Drives SE VM creation, management-IP changes and vNIC moves through Harness.call against the
 * running service, then checks the results by reading the VMs directly through a vSphere session.
 * setUp registers the cloud, builds the SE package with SeImageTest.createSeOva and opens the
 * session. Each test builds its requests with createReq, which records every VM name in made so
 * that tearDown can power off and destroy whatever those names still match. The helpers vm, prop,
 * nics and network read back a VM, its vApp properties and its cards, while mgmtIp and moveNic
 * wrap the two configuration RPCs and check the identifiers they echo. One test swaps VC_Mgr's
 * static cloud list so it can call the service implementation in-process.
 */
package com.melsatra.infrastructure.vcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.melsatra.protobuf.ViMgrCommon.SEVMCreateProgress;
import com.melsatra.protobuf.ViMgrCommon.SEVMCreateProgressSingle;
import com.melsatra.protobuf.ViMgrCommon.VCENTER_MGR_STATUS;
import com.melsatra.protobuf.ViMgrCommon.VIMGR_STATUS;
import com.melsatra.protobuf.ViMgrCommon.VISeVmOvaParams;
import com.melsatra.protobuf.ViMgrCommon.VISetvNicNwReq;
import com.melsatra.protobuf.ViMgrCommon.VISetvNicNwRsp;
import com.melsatra.protobuf.ViMgrCommon.VIVmVnicInfo;
import com.melsatra.protobuf.ViMgrCommon.VNIC_IP_TYPE;
import com.melsatra.protobuf.vCenterMgr.VICreateSEVMReq;
import com.melsatra.protobuf.vCenterMgr.VICreateSEVMRsp;
import com.melsatra.protobuf.vCenterMgr.VISeVmIpParams;
import com.melsatra.protobuf.vCenterMgr.VISetMgmtIpSEVMReq;
import com.melsatra.protobuf.vCenterMgr.VISetMgmtIpSEVMRsp;
import com.melsatra.protobuf.vCenterMgr.VIVMPowerChangeReq;
import com.google.protobuf.RpcCallback;
import com.vmware.vim25.ArrayUpdateOperation;
import com.vmware.vim25.VAppProductSpec;
import com.vmware.vim25.VAppPropertyInfo;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualEthernetCard;
import com.vmware.vim25.VirtualEthernetCardDistributedVirtualPortBackingInfo;
import com.vmware.vim25.VirtualEthernetCardNetworkBackingInfo;
import com.vmware.vim25.VirtualMachineConfigSpec;
import com.vmware.vim25.VirtualMachinePowerState;
import com.vmware.vim25.VmConfigSpec;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.Task;
import com.vmware.vim25.mo.VirtualMachine;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import controller.Controller;

/**
 * J11 (SE VM deployment from the generated package, progress, management IP) and J12 (management
 * IP change, vNIC moves) through the RPC port; what the vCenter stand-in then holds is read with
 * the vSphere client.
 */
public class SeVmTest {

	static final String CLOUD = "se-vm-cloud";
	/**
	 * This is the package that setUp has generated; tests that need a missing or different package
	 * derive their paths from it or from the same directory.
	 */
	static final String OVA = new File(Harness.SE_IMAGE_DIR, "se.ova").getAbsolutePath();
	// VM names stay taken in a stand-in that outlives the run
	static final String RUN = Long.toString(System.currentTimeMillis() % 100000000L, 36);
	/**
	 * The list holds every name passed to createReq, including repeats and creates that failed;
	 * tearDown skips names with no VM behind them.
	 */
	static final List<String> made = new ArrayList<String>();
	/**
	 * Datacenter returned by Harness.registerCloud for CLOUD, put into every create request.
	 */
	static String dc;
	/**
	 * vSphere session used only to read back what the service made, so the checks do not depend on
	 * the service's own answers.
	 */
	static ServiceInstance si;

	@BeforeClass
	public static void setUp() throws Exception {
		// Order matters: the cloud must be registered before the package is built for it, and the
		// build must return 0 before any create can use the OVA.
		dc = Harness.registerCloud(CLOUD);
		assertEquals(0, SeImageTest.createSeOva(CLOUD));
		si = Harness.session();
	}

	@AfterClass
	public static void tearDown() throws Exception {
		// A name recorded several times is handled the same way: after the first pass destroys its
		// VM, vm returns null for the repeats, which are skipped.
		for (String name : made) {
			VirtualMachine vm = vm(name);
			if (vm == null) continue;
			// The VM is powered off first because vSphere will not destroy a VM that is powered
			// on; waitForTask blocks until each task ends, so the next VM starts on a settled
			// inventory.
			if (vm.getRuntime().getPowerState() == VirtualMachinePowerState.poweredOn) vm.powerOffVM_Task().waitForTask();
			vm.destroy_Task().waitForTask();
		}
	}

	static VICreateSEVMReq.Builder createReq(String name, String host, int cores, long mem_mb, String ovf) {
		made.add(name);
		return VICreateSEVMReq.newBuilder().setAdmin(Harness.admin()).setCloudUuid(CLOUD).setDatacenter(dc)
				.setSevmParams(VISeVmOvaParams.newBuilder().setSevmName(name).setVcenterHost(host)
						.setVcenterOvfPath(ovf).setControllerIpAddr("10.10.1.1").setControllerClusterUuid("cluster-1")
						.setVcenterNumSeCores(cores).setVcenterNumMem(mem_mb).setRmCookie("cookie-" + name)
						.setVcenterVmFolder("").setVcenterInternal("false").setVcenterSeMgmtNw("VM Network"))
				.addVnicPortgroups("dvportgroup-13").addVnicPortgroups("network-7");
	}

	/**
	 * Deploys with 1 core and 1024 MB from the generated OVA and requires both success codes. It
	 * then finds the VM by name and requires its config uuid to equal the one in the answer, so
	 * the handle returned is the VM the service reports.
	 */
	static VirtualMachine deploy(String name, String host) throws Exception {
		VICreateSEVMRsp rsp = Harness.call("VICreateSEVM", createReq(name, host, 1, 1024, OVA).build());
		// The whole response is the failure message, which shows every field when the details code
		// is not SEVM_SUCCESS.
		assertEquals(rsp.toString(), VCENTER_MGR_STATUS.SEVM_SUCCESS, rsp.getDetails());
		assertEquals(VIMGR_STATUS.VIMGR_SUCCESS, rsp.getStatus());
		assertEquals(name, rsp.getSevmName());
		VirtualMachine vm = vm(name);
		assertEquals(vm.getConfig().getUuid(), rsp.getSevmUuid());
		return vm;
	}

	/**
	 * Lookup by name in the session; the tests rely on a null result when no VM has that name.
	 */
	static VirtualMachine vm(String name) throws Exception {
		return (VirtualMachine) Harness.find(si, "VirtualMachine", name);
	}

	/**
	 * Linear scan of the VM's vApp properties by id; returns null when no property has that id.
	 */
	static String prop(VirtualMachine vm, String id) throws Exception {
		for (VAppPropertyInfo p : vm.getConfig().getVAppConfig().getProperty()) {
			if (p.getId().equals(id)) return p.getValue();
		}
		return null;
	}

	/** The VM's network cards in device order: NIC 1 is the management one. */
	static List<VirtualEthernetCard> nics(VirtualMachine vm) throws Exception {
		List<VirtualEthernetCard> cards = new ArrayList<VirtualEthernetCard>();
		for (VirtualDevice d : vm.getConfig().getHardware().getDevice()) {
			if (d instanceof VirtualEthernetCard) cards.add((VirtualEthernetCard) d);
		}
		return cards;
	}

	/**
	 * A distributed-port backing yields its port group key, such as "dvportgroup-13"; any other
	 * backing is read as a standard network backing, which yields its device name, such as "VM
	 * Network".
	 */
	static String network(VirtualEthernetCard card) {
		if (card.getBacking() instanceof VirtualEthernetCardDistributedVirtualPortBackingInfo) {
			return ((VirtualEthernetCardDistributedVirtualPortBackingInfo) card.getBacking()).getPort().getPortgroupKey();
		}
		return ((VirtualEthernetCardNetworkBackingInfo) card.getBacking()).getDeviceName();
	}

	/**
	 * The default is DHCP with no address, and a non-null ip switches to static with that address
	 * and gateway. rpc selects VISetMgmtIpSEVM or VIModifyMgmtIpSEVM, and macs may be empty, as in
	 * the modify calls.
	 */
	static VISetMgmtIpSEVMRsp mgmtIp(String rpc, VirtualMachine vm, String ip, String gw, String... macs) throws Exception {
		VISeVmIpParams.Builder ipp = VISeVmIpParams.newBuilder().setMgmtIpType(VNIC_IP_TYPE.VNIC_IP_TYPE_DHCP);
		if (ip != null) ipp.setMgmtIpType(VNIC_IP_TYPE.VNIC_IP_TYPE_STATIC).setMgmtIpAddr(ip).setDefaultGw(gw);
		String uuid = vm.getConfig().getUuid(); // a failure may remove the VM
		VISetMgmtIpSEVMRsp rsp = Harness.call(rpc, VISetMgmtIpSEVMReq.newBuilder().setAdmin(Harness.admin())
				.setSevmUuid(uuid).setCloudUuid(CLOUD).setSevmMor(vm.getMOR().getVal())
				.setIpParams(ipp).addAllVnicMacs(Arrays.asList(macs)).build());
		// The service must echo the uuid read before the call, even when the call fails and the VM
		// is gone.
		assertEquals(uuid, rsp.getSevmUuid());
		return rsp;
	}

	/**
	 * Moves one card, named by its MAC, to a port group and returns the service's status; the VM's
	 * MOR must come back unchanged whatever the outcome.
	 */
	static VCENTER_MGR_STATUS moveNic(VirtualMachine vm, String mac, String portgroup) throws Exception {
		VISetvNicNwRsp rsp = Harness.call("VISetvNicNw", VISetvNicNwReq.newBuilder().setVcenterAdmin(Harness.admin())
				.setVcenterSevmMor(vm.getMOR().getVal()).setSevmUuid(vm.getConfig().getUuid())
				.addVcenterVnicInfo(VIVmVnicInfo.newBuilder().setMacAddr(mac).setVcenterPortgroup(portgroup)).build());
		assertEquals(vm.getMOR().getVal(), rsp.getVcenterSevmMor());
		return rsp.getStatus();
	}

	@Test
	public void seVmIsDeployedThenGetsItsManagementIp() throws Exception {
		// RUN keeps this name distinct from the names of earlier runs.
		final String name = "se-j11-" + RUN;
		final List<Integer> percents = new ArrayList<Integer>();
		final List<Throwable> failed = new ArrayList<Throwable>();
		// The poller runs beside the blocking deploy and records each progress percent reported
		// for this VM. Assertion errors thrown on this thread would not fail the test, so they are
		// collected in failed; both lists are guarded by the percents monitor.
		Thread poller = new Thread() {
			public void run() {
				while (!isInterrupted()) {
					try {
						SEVMCreateProgress p = (SEVMCreateProgress) Controller.call(Controller.VCENTER_MGR_PORT,
								"VcenterMgrRetrieveSEVMCreateProgress", Harness.admin(), 2000);
						for (SEVMCreateProgressSingle s : p.getSevmsList()) {
							if (!s.getSevmName().equals(name)) continue;
							assertEquals("cookie-" + name, s.getRmCookie());
							synchronized (percents) { percents.add(s.getProgressPercent()); }
						}
						// Polls about every 50 ms so that several distinct percentages are likely
						// to be seen during the create.
						Thread.sleep(50);
					} catch (InterruptedException e) {
						// interrupt() lands here while sleeping, or is seen by the loop test, and
						// either way the thread ends.
						return;
					} catch (IOException e) {
						// the client channel may miss a quick answer: it registers its callback after sending
					} catch (Throwable e) {
						synchronized (percents) { failed.add(e); }
					}
				}
			}
		};
		poller.start();
		VirtualMachine vm;
		try {
			vm = deploy(name, "host-21");
		} finally {
			poller.interrupt();
			poller.join();
		}
		// Comparing with an empty list puts any collected errors into the failure message.
		assertEquals(new ArrayList<Throwable>(), failed);
		assertFalse(percents.isEmpty());
		// The percentages must never decrease, for example [0, 40, 40, 100], and the last one read
		// must be 100.
		for (int i = 1; i < percents.size(); i++) assertTrue(percents.toString(), percents.get(i - 1) <= percents.get(i));
		assertEquals(100, (int) percents.get(percents.size() - 1));
		// Once the create is done, the VM must no longer be listed as in progress.
		SEVMCreateProgress after = Harness.call("VcenterMgrRetrieveSEVMCreateProgress", Harness.admin());
		for (SEVMCreateProgressSingle s : after.getSevmsList()) assertFalse(s.getSevmName().equals(name));

		assertEquals("AviSeFolder", vm.getParent().getName());
		assertEquals(VirtualMachinePowerState.poweredOff, vm.getRuntime().getPowerState());
		assertEquals(1, vm.getConfig().getHardware().getNumCPU());
		assertEquals(1024, vm.getConfig().getHardware().getMemoryMB());
		// These vApp properties carry the controller address, the cluster uuid and the internal
		// flag "false" from createReq.
		assertEquals("10.10.1.1", prop(vm, "AVICNTRL"));
		assertEquals("cluster-1", prop(vm, "AVICNTRL_CLUSTERUUID"));
		assertEquals("false", prop(vm, "AVISETYPE"));
		List<VirtualEthernetCard> nics = nics(vm);
		// Card 1 is on the management network; cards 2 and 3 follow the requested port groups,
		// with network-7 read back by its device name "VM Network".
		assertEquals("VM Network", network(nics.get(0)));
		assertEquals("dvportgroup-13", network(nics.get(1)));
		assertEquals("VM Network", network(nics.get(2)));

		// Index 3 is the fourth card, which the package has but createReq gives no port group.
		String mac1 = nics.get(0).getMacAddress(), mac4 = nics.get(3).getMacAddress();
		VISetMgmtIpSEVMRsp rsp = mgmtIp("VISetMgmtIpSEVM", vm, "10.10.2.5/24", "10.10.2.1", mac1);
		assertEquals(rsp.getStatusString(), VCENTER_MGR_STATUS.SEVM_SUCCESS, rsp.getStatus());
		// Setting the management IP also powers the VM on.
		assertEquals(VirtualMachinePowerState.poweredOn, vm.getRuntime().getPowerState());
		assertEquals("10.10.2.5/24", prop(vm, "mgmt-ip"));
		assertEquals("10.10.2.1", prop(vm, "default-gw"));

		// DHCP: the vApp properties stay, the VM is powered on, the NIC given is connected
		Harness.call("VIVMPowerChange", VIVMPowerChangeReq.newBuilder().setAdmin(Harness.admin())
				.setVmMor(vm.getMOR().getVal()).setPowerChangeAction("PowerOff").build());
		assertEquals(VirtualMachinePowerState.poweredOff, vm.getRuntime().getPowerState());
		moveNic(vm, mac4, "AVI_DUMMY_NW"); // imported cards are all connected: disconnect one
		// The card list is re-read after the move because the earlier list reflects the VM as it
		// was then.
		assertFalse(nics(vm).get(3).getConnectable().isConnected());
		assertEquals(VCENTER_MGR_STATUS.SEVM_SUCCESS, mgmtIp("VISetMgmtIpSEVM", vm, null, null, mac4).getStatus());
		assertEquals(VirtualMachinePowerState.poweredOn, vm.getRuntime().getPowerState());
		assertEquals("10.10.2.5/24", prop(vm, "mgmt-ip"));
		assertTrue(nics(vm).get(3).getConnectable().isConnected());
	}

	@Test
	public void seVmManagementIpIsChangedAndNicsMoved() throws Exception {
		// A different host from the first test, with the same 1-core, 1024 MB shape.
		VirtualMachine vm = deploy("se-j12-" + RUN, "host-34");
		List<VirtualEthernetCard> nics = nics(vm);
		assertEquals(VCENTER_MGR_STATUS.SEVM_SUCCESS,
				mgmtIp("VISetMgmtIpSEVM", vm, "10.10.3.5/24", "10.10.3.1", nics.get(0).getMacAddress()).getStatus());

		// No MACs are passed: the modify call changes only the address and gateway.
		VISetMgmtIpSEVMRsp rsp = mgmtIp("VIModifyMgmtIpSEVM", vm, "10.10.3.6/24", "10.10.3.254");
		assertEquals(rsp.getStatusString(), VCENTER_MGR_STATUS.SEVM_SUCCESS, rsp.getStatus());
		assertEquals("10.10.3.6/24", prop(vm, "mgmt-ip"));
		assertEquals("10.10.3.254", prop(vm, "default-gw"));
		assertEquals(VirtualMachinePowerState.poweredOn, vm.getRuntime().getPowerState());
		// The config's modified time is kept to prove that repeating the same values leaves the VM
		// untouched.
		long modified = vm.getConfig().getModified().getTimeInMillis();
		rsp = mgmtIp("VIModifyMgmtIpSEVM", vm, "10.10.3.6/24", "10.10.3.254");
		assertEquals(VCENTER_MGR_STATUS.SEVM_SUCCESS, rsp.getStatus());
		// The same values are answered as success with a status string beginning "Ignoring", and
		// the modified time below stays the same.
		assertTrue(rsp.getStatusString(), rsp.getStatusString().startsWith("Ignoring"));
		assertEquals(modified, vm.getConfig().getModified().getTimeInMillis());

		// a VM already off: its IP is changed all the same, and it is powered on
		Harness.call("VIVMPowerChange", VIVMPowerChangeReq.newBuilder().setAdmin(Harness.admin())
				.setVmMor(vm.getMOR().getVal()).setPowerChangeAction("PowerOff").build());
		rsp = mgmtIp("VIModifyMgmtIpSEVM", vm, "10.10.3.7/24", "10.10.3.254");
		assertEquals(rsp.getStatusString(), VCENTER_MGR_STATUS.SEVM_SUCCESS, rsp.getStatus());
		assertEquals("10.10.3.7/24", prop(vm, "mgmt-ip"));
		assertEquals(VirtualMachinePowerState.poweredOn, vm.getRuntime().getPowerState());

		// The target is given in uuid form (port group plus "-" plus cloud), and the card ends on
		// "dvportgroup-13", so the cloud suffix is removed before the move.
		assertEquals(VCENTER_MGR_STATUS.SEVM_SUCCESS, moveNic(vm, nics.get(2).getMacAddress(), "dvportgroup-13-" + CLOUD));
		// AVI_DUMMY_NW lands the card on "Avi Internal" and leaves it disconnected, as checked
		// below.
		assertEquals(VCENTER_MGR_STATUS.SEVM_SUCCESS, moveNic(vm, nics.get(3).getMacAddress(), "AVI_DUMMY_NW"));
		// A MAC that no card of the VM has is refused with its own status.
		assertEquals(VCENTER_MGR_STATUS.SEVM_VNIC_MAC_ADDR_ERROR, moveNic(vm, "00:00:00:00:00:01", "network-7-" + CLOUD));
		nics = nics(vm);
		assertEquals("dvportgroup-13", network(nics.get(2)));
		assertTrue(nics.get(2).getConnectable().isConnected());
		assertEquals("Avi Internal", network(nics.get(3)));
		assertFalse(nics.get(3).getConnectable().isConnected());
	}

	/**
	 * A package without the version property and with three NICs; a clone of its VM, which lacks
	 * the NICs a clone sets; then that VM without vApp products gets a static IP.
	 */
	@Test
	public void seVmFromAnotherPackageItsCloneAndNoProducts() throws Exception {
		// Builds a second package from the generated se.ovf by dropping any line with
		// AVIOVFVERSION and every line naming Network adapter 4 through 10. The pattern requires
		// "<" right after the number, so "Network adapter 1<" is kept while "Network adapter 10<"
		// is dropped.
		File dir = new File(Harness.SE_IMAGE_DIR, "small").getAbsoluteFile();
		dir.mkdirs();
		List<String> lines = new ArrayList<String>();
		for (String l : Files.readAllLines(new File(Harness.SE_IMAGE_DIR, "se.ovf").toPath())) {
			if (!l.contains("AVIOVFVERSION") && !l.matches(".*Network adapter ([4-9]|10)<.*")) lines.add(l);
		}
		Files.write(new File(dir, "small.ovf").toPath(), lines);
		Files.copy(new File(Harness.SE_IMAGE_DIR, "se-disk1.vmdk").toPath(), new File(dir, "se-disk1.vmdk").toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		String name = "se-small-" + RUN, clone = "se-clone-" + RUN;
		// Only small.ovf and the disk are written, yet the request names small.ova in the same
		// directory, and the create must still succeed.
		VICreateSEVMRsp rsp = Harness.call("VICreateSEVM", createReq(name, "host-50", 1, 1024, dir + "/small.ova").build());
		assertEquals(rsp.toString(), VCENTER_MGR_STATUS.SEVM_SUCCESS, rsp.getDetails());
		VirtualMachine vm = vm(name);
		// Adapters 1 to 3 survive the filter, so the VM has exactly three cards.
		assertEquals(3, nics(vm).size());
		assertEquals("10.10.1.1", prop(vm, "AVICNTRL"));

		// With setVcenterSevmName naming the three-card VM, the request must fail with
		// SEVM_VNIC_FAILURE and leave no VM under the clone's name.
		rsp = Harness.call("VICreateSEVM", createReq(clone, "host-50", 1, 1024, OVA).setVcenterSevmName(name).build());
		assertEquals(rsp.toString(), VCENTER_MGR_STATUS.SEVM_VNIC_FAILURE, rsp.getDetails());
		assertNull(vm(clone));

		// The first vApp product is removed by key through a plain vSphere reconfigure, so the VM
		// is left with no products at all.
		VmConfigSpec vapp = new VmConfigSpec();
		VAppProductSpec remove = new VAppProductSpec();
		remove.setOperation(ArrayUpdateOperation.remove);
		remove.setRemoveKey(vm.getConfig().getVAppConfig().getProduct()[0].getKey());
		vapp.setProduct(new VAppProductSpec[] {remove});
		VirtualMachineConfigSpec spec = new VirtualMachineConfigSpec();
		spec.setVAppConfig(vapp);
		assertEquals(Task.SUCCESS, vm.reconfigVM_Task(spec).waitForTask());
		assertNull(vm.getConfig().getVAppConfig().getProduct());
		// With no products, setting a static IP fails with SEVM_SET_MGMT_IP_FAILED.
		assertEquals(VCENTER_MGR_STATUS.SEVM_SET_MGMT_IP_FAILED, mgmtIp("VISetMgmtIpSEVM", vm, "10.10.4.5/24", "10.10.4.1").getStatus());
		assertNull(vm(name)); // removed, as on the other failures
	}

	/** A create just started, its host not yet read, is listed by the progress rpc (in-JVM). */
	@Test
	public void progressListsACreateBeforeItsHostIsKnown() throws Exception {
		// VC_Mgr's static cloud list and its lock are saved so that the finally block can restore
		// them for every later test in the same JVM.
		List<vCenterCloud> clouds = VC_Mgr.vCenterCloudList;
		ReentrantReadWriteLock lock = VC_Mgr.vcenter_cloud_list_lock;
		try {
			vCenterCloud cloud = new vCenterCloud("https://127.0.0.1/sdk", "u", "p", "datacenter-2", "progress-cloud");
			// The pending create has no host set, so the progress answer must still list it, at 0
			// percent.
			VCMgrCreateVMFromOVAParams op = new VCMgrCreateVMFromOVAParams();
			op.vmName = "se-starting";
			op.controllerIp = "10.10.1.1";
			op.ovfFile = "/d/se.ova";
			op.rm_cookie = "c1";
			cloud.vCenterSEVMOutstandingCreateList.add(op);
			VC_Mgr.vCenterCloudList = new ArrayList<vCenterCloud>(Arrays.asList(cloud));
			VC_Mgr.vcenter_cloud_list_lock = new ReentrantReadWriteLock();
			final List<SEVMCreateProgress> answers = new ArrayList<SEVMCreateProgress>();
			// The implementation is called directly with a null controller; the assertions read
			// answers right after the call, so the callback must have run before it returns.
			new vCenterMgrServiceImplementation().vcenterMgrRetrieveSEVMCreateProgress(null, Harness.admin(),
					new RpcCallback<SEVMCreateProgress>() {
						public void run(SEVMCreateProgress p) { answers.add(p); }
					});
			assertEquals("se-starting", answers.get(0).getSevms(0).getSevmName());
			assertEquals(0, answers.get(0).getSevms(0).getProgressPercent());
		} finally {
			VC_Mgr.vCenterCloudList = clouds;
			VC_Mgr.vcenter_cloud_list_lock = lock;
		}
	}

	/** The create's refusals: login, host, CPU and memory admission, OVF beside the path, port groups. */
	@Test
	public void seVmCreateFailuresAreAnswered() throws Exception {
		String name = "se-bad-" + RUN;
		VICreateSEVMReq.Builder req = createReq(name, "host-42", 1, 1024, OVA);
		// Only the password is changed, so the login is the first and only refusal.
		req.getAdminBuilder().setPassword("wrong");
		VICreateSEVMRsp rsp = Harness.call("VICreateSEVM", req.build());
		assertEquals(VIMGR_STATUS.VIMGR_FAILURE, rsp.getStatus());
		assertEquals(VCENTER_MGR_STATUS.SEVM_CREATE_FAILURE, rsp.getDetails());
		assertEquals(name, rsp.getSevmName());

		// Each refusal below changes one value from the valid request: an unknown host, 3 cores, 2
		// cores with 4295 MB, and a package path in a directory that does not exist.
		rsp = Harness.call("VICreateSEVM", createReq(name, "host-999", 1, 1024, OVA).build());
		assertEquals(VCENTER_MGR_STATUS.SEVM_CREATE_FAIL_NO_HW_INFO, rsp.getDetails());
		rsp = Harness.call("VICreateSEVM", createReq(name, "host-42", 3, 1024, OVA).build());
		assertEquals(VCENTER_MGR_STATUS.SEVM_CREATE_FAIL_NO_CPU, rsp.getDetails());
		rsp = Harness.call("VICreateSEVM", createReq(name, "host-42", 2, 4295, OVA).build());
		assertEquals(VCENTER_MGR_STATUS.SEVM_CREATE_FAIL_NO_MEM, rsp.getDetails());
		assertEquals(VIMGR_STATUS.VIMGR_FAILURE, rsp.getStatus());
		rsp = Harness.call("VICreateSEVM", createReq(name, "host-42", 1, 1024, OVA.replace("se.ova", "none/se.ova")).build());
		assertEquals(VCENTER_MGR_STATUS.SEVM_CREATE_FAIL_OVF_ERROR, rsp.getDetails());
		// None of these refusals may leave a VM behind.
		assertNull(vm(name));

		// a port group the host lacks: refused, the VM imported is removed again
		rsp = Harness.call("VICreateSEVM", createReq(name, "host-42", 1, 1024, OVA).setVnicPortgroups(1, "network-999").build());
		// Replacing port group 1 (network-7) with network-999 makes the request fail only after
		// the import, and the imported VM must be gone afterwards.
		assertEquals(VCENTER_MGR_STATUS.SEVM_VNIC_FAILURE, rsp.getDetails());
		assertNull(vm(name));
	}
}
