/*
 * Checks each inventory query against a cloud registered once for the class. setUp opens its own
 * vCenter session, adds a folder with one subfolder under DC0's VM folder, and clones DC0_H0_VM0
 * into a powered-off VM carrying two vApp properties; the test then compares the service's answers
 * with that inventory. Ids are checked against the naming the service uses: a managed object id
 * followed by "-" and the cloud uuid. tearDown removes the clone, then the folder, then logs out.
 * The static fields carry state from setUp to the tests and tearDown, so setUp must finish first.
 */
package com.melsatra.infrastructure.vcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.google.protobuf.Message;
import com.melsatra.protobuf.Options.IpAddrType;
import com.melsatra.protobuf.ViMgrCommon.DatastoreInfo;
import com.melsatra.protobuf.ViMgrCommon.RetrieveVcenterDatastoreRsp;
import com.melsatra.protobuf.ViMgrCommon.RetrieveVcenterSubfoldersRsp;
import com.melsatra.protobuf.ViMgrCommon.SubfolderInfo;
import com.melsatra.protobuf.ViMgrCommon.VIMGR_STATUS;
import com.melsatra.protobuf.ViMgrCommon.VM_Type;
import com.melsatra.protobuf.ViMgrRuntime.VIMgrClusterRuntime;
import com.melsatra.protobuf.ViMgrRuntime.VIMgrGuestNicRuntime;
import com.melsatra.protobuf.ViMgrRuntime.VIMgrHostRuntime;
import com.melsatra.protobuf.ViMgrRuntime.VIMgrNWRuntime;
import com.melsatra.protobuf.ViMgrRuntime.VIMgrVMRuntime;
import com.melsatra.protobuf.vCenterMgr.VIGetClusterRsp;
import com.melsatra.protobuf.vCenterMgr.VIGetDCDetailsRsp;
import com.melsatra.protobuf.vCenterMgr.VIGetHostRsp;
import com.melsatra.protobuf.vCenterMgr.VIGetPGRsp;
import com.melsatra.protobuf.vCenterMgr.VIGetVMRsp;
import com.vmware.vim25.ArrayUpdateOperation;
import com.vmware.vim25.VAppPropertyInfo;
import com.vmware.vim25.VAppPropertySpec;
import com.vmware.vim25.VirtualMachineCloneSpec;
import com.vmware.vim25.VirtualMachineConfigSpec;
import com.vmware.vim25.VirtualMachineRelocateSpec;
import com.vmware.vim25.VmConfigSpec;
import com.vmware.vim25.mo.Datacenter;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.VirtualMachine;

import java.util.List;
import java.util.function.Predicate;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import controller.Controller;

/**
 * J3: the inventory queries through the RPC port, for a cloud registered here, after adding to
 * the stand-in a folder with a subfolder and an SE VM (a clone carrying the SE's vApp properties).
 */
public class InventoryTest {

	static final String CLOUD = "j3-cloud";
	/**
	 * A suffix that keeps names distinct between runs on the same vCenter; 12,345,678 ms gives
	 * "345678".
	 */
	static final String RUN = Long.toString(System.currentTimeMillis() % 1000000);
	static final String FOLDER = "j3-folder-" + RUN, SUBFOLDER = "j3-sub-" + RUN, SE = "j3-se-" + RUN;
	static String dcId;
	static ServiceInstance si;
	static Folder folder;
	static VirtualMachine se;

	/**
	 * One vApp property to add; each property needs its own key, so 0 and 1 are used.
	 */
	static VAppPropertySpec property(int key, String id, String value, String default_value) {
		VAppPropertyInfo info = new VAppPropertyInfo();
		info.setKey(key);
		info.setId(id);
		info.setCategory("Application");
		info.setClassId("");
		info.setInstanceId("");
		info.setValue(value);
		info.setDefaultValue(default_value);
		VAppPropertySpec spec = new VAppPropertySpec();
		spec.setOperation(ArrayUpdateOperation.add);
		spec.setInfo(info);
		return spec;
	}

	@BeforeClass
	public static void setUp() throws Exception {
		// Registers the cloud through the service and keeps its datacenter id for every query.
		dcId = Harness.registerCloud(CLOUD);
		si = Harness.session();
		Datacenter dc = (Datacenter) Harness.find(si, "Datacenter", Harness.DC);
		folder = dc.getVmFolder().createFolder(FOLDER);
		folder.createFolder(SUBFOLDER);

		VmConfigSpec vapp = new VmConfigSpec();
		// AVICNTRL is later read back as the VM's controller IP and AVIOVFVERSION as its SE
		// version.
		vapp.setProperty(new VAppPropertySpec[] {property(0, "AVICNTRL", "10.40.0.1", ""),
				property(1, "AVIOVFVERSION", "1", "1")});
		VirtualMachineConfigSpec config = new VirtualMachineConfigSpec();
		config.setVAppConfig(vapp);
		VirtualMachineCloneSpec clone = new VirtualMachineCloneSpec();
		// An empty relocate spec leaves placement to the source's defaults.
		clone.setLocation(new VirtualMachineRelocateSpec());
		clone.setPowerOn(false);
		clone.setTemplate(false);
		clone.setConfig(config);
		VirtualMachine source = (VirtualMachine) new InventoryNavigator(dc.getVmFolder()).searchManagedEntity("VirtualMachine", "DC0_H0_VM0");
		// waitForTask returns the task's final state as a string.
		assertEquals("success", source.cloneVM_Task(dc.getVmFolder(), SE, clone).waitForTask());
		se = (VirtualMachine) new InventoryNavigator(dc.getVmFolder()).searchManagedEntity("VirtualMachine", SE);
	}

	@AfterClass
	public static void tearDown() throws Exception {
		// Each step checks for null, so a setUp that failed partway still cleans up what it made;
		// the VM goes before the folder.
		if (se != null) se.destroy_Task().waitForTask();
		if (folder != null) folder.destroy_Task().waitForTask();
		if (si != null) si.getServerConnection().logout();
	}

	/** One call; the request is written in protobuf text format after admin, datacenter and cloud_uuid. */
	static <T extends Message> T ask(String rpc, String datacenter, String cloud_uuid, String more) throws Exception {
		// Builds the request in protobuf text format, with string values in single quotes; more is
		// appended as-is, for example "folder: 'rootfolder'".
		return Harness.call(rpc, Controller.parseRequest(Controller.VCENTER_MGR_PORT, rpc,
				"admin { vcenter_url: '" + Harness.VCENTER + "' name: '" + Harness.USER + "' password: '" +
				Harness.PASSWORD + "' } datacenter: '" + datacenter + "' cloud_uuid: '" + cloud_uuid + "' " + more));
	}

	static <T> T find(List<T> list, Predicate<T> p) {
		// Asserts a match exists; on failure the message prints the whole list.
		T found = list.stream().filter(p).findFirst().orElse(null);
		assertNotNull("not found in " + list, found);
		return found;
	}

	@Test
	public void queriesDescribeTheRegisteredDatacenter() throws Exception {
		VIGetDCDetailsRsp dc = ask("VIGetDCDetails", dcId, CLOUD, "");
		assertEquals(0, dc.getStatus());
		assertEquals(Harness.DC, dc.getDcInfo().getName());
		// The registered id wraps the managed object id, which is returned separately.
		assertEquals("datacenter-2", dc.getDcInfo().getManagedObjectId());
		assertEquals(dcId, dc.getDcInfo().getUuid());

		VIGetVMRsp vms = ask("VIGetVMDatacenter", dcId, CLOUD, "");
		assertEquals(0, vms.getStatus());
		VIMgrVMRuntime vm = find(vms.getVmListList(), v -> v.getName().equals(SE));
		// A VM uuid is "vm-" followed by the uuid in the VM's config.
		assertEquals("vm-" + se.getConfig().getUuid(), vm.getUuid());
		assertEquals(se.getMOR().getVal(), vm.getManagedObjectId());
		// The vApp properties set in setUp make the clone count as an SE VM.
		assertEquals(VM_Type.VMTYPE_SE_VM, vm.getVcenterVmType());
		assertEquals("10.40.0.1", vm.getControllerIpAddr());
		assertEquals(1, vm.getSeVer());
		assertEquals(dcId, vm.getVcenterDatacenterUuid());
		VIMgrGuestNicRuntime nic = vm.getGuestNic(0);
		// The network uuid also ends in "-" and the cloud uuid.
		assertTrue(nic.getNetworkUuid(), nic.getNetworkUuid().endsWith("-" + CLOUD));
		assertEquals(IpAddrType.V4, nic.getGuestIp(0).getPrefix().getIpAddr().getType());
		// The VM's first guest IP is reported as IPv4 and starts with "127.1.".
		assertTrue(nic.toString(), nic.getGuestIp(0).getPrefix().getIpAddr().getAddr().startsWith("127.1."));
		assertEquals(1, find(vms.getVmListList(), v -> v.getName().equals("DC0_H0_VM0")).getSeVer());

		VIGetHostRsp hosts = ask("VIGetHost", dcId, CLOUD, "");
		assertEquals(0, hosts.getStatus());
		// The VM's host field holds the host's uuid, not its managed object id.
		VIMgrHostRuntime host = find(hosts.getHostListList(), h -> h.getUuid().equals(vm.getHost()));
		assertEquals(host.getManagedObjectId() + "-" + CLOUD, host.getUuid());
		assertTrue(host.getVmUuidsList().contains(vm.getUuid()));
		// network-7 is the "VM Network" network, as the portgroup query confirms below.
		assertTrue(host.getNetworkUuidsList().contains("network-7-" + CLOUD));
		assertEquals("connected", host.getConnectionState());
		assertTrue(host.getCpuHz() > 0 && host.getMem() > 0 && host.getNumCpuCores() > 0);
		assertEquals("vmnic0", host.getPnics(0).getDevice());

		VIGetClusterRsp clusters = ask("VIGetCluster", dcId, CLOUD, "");
		VIMgrClusterRuntime cluster = find(clusters.getClusterListList(), c -> c.getName().equals("DC0_C0"));
		assertEquals(dcId, cluster.getDatacenterUuid());
		assertEquals("datacenter-2", cluster.getDatacenterManagedObjectId());
		assertEquals(cluster.getManagedObjectId() + "-" + CLOUD, cluster.getUuid());
		// host-50 is one of DC0_C0's hosts in the vCenter's inventory.
		assertTrue(cluster.getHostUuidsList().contains("host-50-" + CLOUD));

		VIGetPGRsp pgs = ask("VIGetPGDatacenter", dcId, CLOUD, "");
		VIMgrNWRuntime nw = find(pgs.getPgListList(), p -> p.getName().equals("VM Network"));
		assertEquals("network-7-" + CLOUD, nw.getUuid());
		assertEquals(dcId, nw.getDatacenterUuid());
		assertTrue(nw.getHostUuidsList().contains(host.getUuid()));
		VIMgrNWRuntime dvpg = find(pgs.getPgListList(), p -> p.getName().equals("DC0_DVPG0"));
		assertTrue(dvpg.getDvs());
		assertEquals("DVS0", dvpg.getSwitchName());

		// This query takes the datacenter name, DC0, rather than the registered id.
		VIGetPGRsp names = ask("VIGetPGNames", Harness.DC, CLOUD, "");
		assertEquals(0, names.getStatus());
		assertEquals("network-7-" + CLOUD, find(names.getPgListList(), p -> p.getManagedObjectId().equals("network-7")).getUuid());

		// 'rootfolder' lists the top folders, which must include the new folder with its managed
		// object id.
		RetrieveVcenterSubfoldersRsp root = ask("VIGetSubfolders", dcId, CLOUD, "folder: 'rootfolder'");
		assertEquals(VIMGR_STATUS.VIMGR_SUCCESS, root.getStatus());
		assertTrue(root.getFolderInfo().getSubfoldersList().contains(SubfolderInfo.newBuilder()
				.setName(FOLDER).setManagedObjectId(folder.getMOR().getVal()).build()));
		// Naming the new folder lists its one subfolder.
		RetrieveVcenterSubfoldersRsp sub = ask("VIGetSubfolders", dcId, CLOUD, "folder: '" + FOLDER + "'");
		assertEquals(VIMGR_STATUS.VIMGR_SUCCESS, sub.getStatus());
		assertEquals(SUBFOLDER, sub.getFolderInfo().getSubfolders(0).getName());
		assertEquals(1, sub.getFolderInfo().getSubfoldersCount());

		RetrieveVcenterDatastoreRsp ds = ask("VIGetDatastores", dcId, CLOUD, "");
		assertEquals(VIMGR_STATUS.VIMGR_SUCCESS, ds.getStatus());
		DatastoreInfo local = find(ds.getDsInfo().getDatastoresList(), d -> d.getName().equals("LocalDS_0"));
		// A datastore lists its hosts by managed object id.
		assertTrue(local.getHostNamesList().contains(host.getManagedObjectId()));
	}

	@Test
	public void unknownCloudOrFolderGivesFailure() throws Exception {
		// A cloud never registered, with an id built in the registered form.
		String none = "j3-none", noneDc = "datacenter-2-" + none;
		for (String rpc : new String[] {"VIGetDCDetails", "VIGetHost", "VIGetCluster", "VIGetVMDatacenter", "VIGetPGDatacenter"}) {
			Message rsp = ask(rpc, noneDc, none, "");
			// The status field is read reflectively because the response types differ; 1 is their
			// failure value.
			assertEquals(rpc, 1, rsp.getField(rsp.getDescriptorForType().findFieldByName("status")));
		}
		assertEquals(VIMGR_STATUS.VIMGR_FAILURE, ((RetrieveVcenterDatastoreRsp) ask("VIGetDatastores", noneDc, none, "")).getStatus());
		assertEquals(VIMGR_STATUS.VIMGR_FAILURE, ((RetrieveVcenterSubfoldersRsp) ask("VIGetSubfolders", noneDc, none, "folder: 'rootfolder'")).getStatus());
		// Even a registered cloud fails for a folder that does not exist.
		assertEquals(VIMGR_STATUS.VIMGR_FAILURE, ((RetrieveVcenterSubfoldersRsp) ask("VIGetSubfolders", dcId, CLOUD, "folder: 'j3-no-such-folder'")).getStatus());
	}
}
