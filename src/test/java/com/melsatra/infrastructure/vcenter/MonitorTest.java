/*
 * Checks VM and resource monitoring, monitor versions and fault injection through the service,
 * reading the notifications it sends to the listeners Harness starts; the last two tests then call
 * VC_Mgr and vCenterCloud directly in this JVM. Notifications are pulled per rpc name from
 * Controller.nextReceived, and await filters them by datacenter id and a predicate, discarding the
 * rest. Each monitor test starts its monitor, reads the first batches, changes the vCenter
 * inventory through its own session, waits for the matching notification and stops the monitor in
 * a finally block, then shows that nothing more arrives. Since await discards what it skips, the
 * order of waits inside a test matters.
 */
package com.melsatra.infrastructure.vcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.protobuf.Message;
import com.melsatra.protobuf.VIMgr;
import com.melsatra.protobuf.ViMgrCommon;
import com.melsatra.protobuf.ViMgrCommon.FAULT_API_TYPE;
import com.melsatra.protobuf.ViMgrCommon.VCENTER_MGR_STATUS;
import com.melsatra.protobuf.vCenterMgr;
import com.vmware.vim25.DVPortgroupConfigSpec;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ObjectUpdate;
import com.vmware.vim25.ObjectUpdateKind;
import com.vmware.vim25.PropertyFilterUpdate;
import com.vmware.vim25.UpdateSet;
import com.vmware.vim25.VirtualMachineConfigSpec;
import com.vmware.vim25.VirtualMachineFileInfo;
import com.vmware.vim25.mo.ComputeResource;
import com.vmware.vim25.mo.Datacenter;
import com.vmware.vim25.mo.DistributedVirtualSwitch;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.Task;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.function.Predicate;

import org.junit.Test;

import controller.Controller;

/**
 * J4 VM monitoring, J5 resource monitoring, J8 monitor versions, J14 fault injection: through the
 * RPC port, notifications taken from the controller stand-in; then the rules they rest on.
 */
public class MonitorTest {

	/**
	 * Notification rpc names the service sends, used as queue keys for Controller.nextReceived.
	 */
	static final String VM_NOTIF = "VIGlobalVMNotification";
	static final String RES_NOTIF = "VIGlobalResourceNotification";
	static final String STATUS_NOTIF = "VIVcenterConnectStatus";

	// ------------------------------------------------------------ helpers

	static vCenterMgr.VIVcenterMonitorReq monitor(String cloud, String dc) {
		// The same request serves to start and to stop either monitor.
		return vCenterMgr.VIVcenterMonitorReq.newBuilder().setAdmin(Harness.admin())
				.setCloudUuid(cloud).setDcUuid(dc).build();
	}

	/** The next notification of the rpc for dc that test accepts (others are dropped); null on timeout. */
	@SuppressWarnings("unchecked")
	static <T extends Message> T await(String rpc, String dc, Predicate<T> test, long timeout_ms) throws Exception {
		// Each wait is bounded by the time left, so the whole call never exceeds timeout_ms.
		long deadline = System.currentTimeMillis() + timeout_ms;
		long left;
		while ((left = deadline - System.currentTimeMillis()) > 0) {
			Controller.Received r = Controller.nextReceived(rpc, left);
			// Nothing at all arrived for this rpc in the remaining time.
			if (r == null) return null;
			T m = (T) r.message;
			// dc_uuid is read reflectively so one helper fits every notification type; a skipped
			// message is consumed and lost to later waits.
			if (dc.equals(m.getField(m.getDescriptorForType().findFieldByName("dc_uuid"))) && test.test(m)) return m;
		}
		return null;
	}

	/** The first batch for dc and those following while it says more. */
	static <T extends Message> List<T> firstBatches(String rpc, String dc) throws Exception {
		// Reads at least one batch and keeps reading while a batch sets more; batches with more
		// true, true, false give 3 messages.
		List<T> all = new ArrayList<>();
		T n;
		do {
			n = await(rpc, dc, m -> true, 60000);
			assertNotNull("no " + rpc + " for " + dc, n);
			all.add(n);
		} while ((Boolean) n.getField(n.getDescriptorForType().findFieldByName("more")));
		return all;
	}

	/** Drops the notifications of rpc received so far, makes a change, then asserts none comes for dc. */
	static void assertSilent(String rpc, String dc, Runnable change) throws Exception {
		// A zero wait takes only what is already queued, so old notifications cannot be mistaken
		// for a reply to the change.
		while (Controller.nextReceived(rpc, 0) != null) {
		}
		change.run();
		// Seven seconds with nothing for this datacenter counts as silence.
		assertNull("notification after stop", await(rpc, dc, m -> true, 7000));
	}

	static Datacenter dc0(ServiceInstance si) throws Exception {
		return (Datacenter) Harness.find(si, "Datacenter", Harness.DC);
	}

	/**
	 * Managed object ids, to compare with the ids the notifications carry.
	 */
	static Set<String> mors(ManagedEntity[] es) {
		Set<String> s = new HashSet<>();
		for (ManagedEntity e : es) s.add(e.getMOR().getVal());
		return s;
	}

	/** A powered-off VM made on the stand-in directly, on host 127.0.0.2. */
	static String createVm(ServiceInstance si, String name) throws Exception {
		Datacenter dc = dc0(si);
		// The host is found by name in DC0's host folder; its parent compute resource supplies the
		// resource pool.
		HostSystem h = (HostSystem) new InventoryNavigator(dc.getHostFolder()).searchManagedEntity("HostSystem", "127.0.0.2");
		VirtualMachineConfigSpec spec = new VirtualMachineConfigSpec();
		spec.setName(name);
		spec.setMemoryMB(32L);
		spec.setNumCPUs(1);
		spec.setGuestId("otherGuest");
		VirtualMachineFileInfo files = new VirtualMachineFileInfo();
		// Only the datastore is named, and the vCenter picks the VM's file path.
		files.setVmPathName("[LocalDS_0]");
		spec.setFiles(files);
		Task t = dc.getVmFolder().createVM_Task(spec, ((ComputeResource) h.getParent()).getResourcePool(), h);
		assertEquals(Task.SUCCESS, t.waitForTask());
		// The task result is the new VM's reference; its value is the id notifications will carry.
		return ((ManagedObjectReference) t.getTaskInfo().getResult()).getVal();
	}

	/** A portgroup made on the stand-in's DVS0 directly; its MOR value. */
	static String addPortgroup(ServiceInstance si, String name) throws Exception {
		DistributedVirtualSwitch dvs = (DistributedVirtualSwitch) Harness.find(si, "DistributedVirtualSwitch", "DVS0");
		DVPortgroupConfigSpec spec = new DVPortgroupConfigSpec();
		spec.setName(name);
		spec.setNumPorts(8);
		spec.setType("earlyBinding");
		spec.setAutoExpand(true);
		dvs.addDVPortgroup_Task(new DVPortgroupConfigSpec[] {spec}).waitForTask(); // may say failed though made
		// The id is looked up by name after the task, whatever state the task reports.
		return Harness.find(si, "DistributedVirtualPortgroup", name).getMOR().getVal();
	}

	static void destroy(ManagedEntity e) {
		try {
			// Wraps checked exceptions so the helper can be used where none may be thrown.
			e.destroy_Task().waitForTask();
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	// ------------------------------------------------------------ the jobs, through the RPC port

	@Test
	public void vmMonitorSendsEnterModifyReconnectLeaveAndStops() throws Exception {
		Harness.stopService(); // a fresh service: this is its first VM monitor, no VI Mgr client exists yet
		String cloud = "issue6-vmmon";
		String dc = Harness.registerCloud(cloud);
		ServiceInstance si = Harness.session();
		Harness.call("VIStartVMMonitor", monitor(cloud, dc));
		try {
			// A connected status precedes the first VM batches.
			assertNotNull(await(STATUS_NOTIF, dc, (VIMgr.VIVcenterStatus s) -> s.getConnectStatus(), 30000));
			Set<String> entered = new HashSet<>();
			for (VIMgr.VIGlobalVMNotif n : MonitorTest.<VIMgr.VIGlobalVMNotif>firstBatches(VM_NOTIF, dc)) {
				assertEquals(Harness.VCENTER, n.getVcenterUrl());
				for (VIMgr.VIVMNotif v : n.getVmNotifyListList()) {
					assertEquals("enter", v.getOperation());
					entered.add(v.getVmInfo().getManagedObjectId());
				}
			}
			// The first batches announce every VM in DC0 as entering, no more and no fewer.
			assertEquals(mors(new InventoryNavigator(dc0(si).getVmFolder()).searchManagedEntities("VirtualMachine")), entered);

			String vm = createVm(si, "issue6-vmmon-a");
			// A VM made directly on the vCenter is announced as entering, powered off, with the
			// registered datacenter id.
			assertNotNull(await(VM_NOTIF, dc, (VIMgr.VIGlobalVMNotif n) -> n.getVmNotifyListList().stream().anyMatch(v ->
					v.getOperation().equals("enter") && v.getVmInfo().getManagedObjectId().equals(vm)
					&& v.getVmInfo().getName().equals("issue6-vmmon-a") && v.getVmInfo().getPowerstate().equals("poweredOff")
					&& v.getVmInfo().getVcenterDatacenterUuid().equals(dc)), 30000));

			vCenterMgr.VIVMPowerChangeRsp power = Harness.call("VIVMPowerChange", vCenterMgr.VIVMPowerChangeReq.newBuilder()
					.setAdmin(Harness.admin()).setVmMor(vm).setPowerChangeAction("PowerOn").build());
			// Powering on through the service succeeds and is then reported as a modify with the
			// new power state.
			assertEquals(ViMgrCommon.VIMGR_STATUS.VIMGR_SUCCESS, power.getStatus());
			assertNotNull(await(VM_NOTIF, dc, (VIMgr.VIGlobalVMNotif n) -> n.getVmNotifyListList().stream().anyMatch(v ->
					v.getOperation().equals("modify") && v.getVmInfo().getManagedObjectId().equals(vm)
					&& v.getVmInfo().getPowerstate().equals("poweredOn")), 30000));

			// a failing poll closes the session (status false), reconnects (true) and resyncs
			ViMgrCommon.VIFaultInjection fault = ViMgrCommon.VIFaultInjection.newBuilder()
					.setApi(FAULT_API_TYPE.VM_MONITOR).setStatus(VCENTER_MGR_STATUS.SEVM_SUCCESS).setCount(1).build();
			Harness.call("VcenterMgrFault", fault);
			assertNotNull(await(STATUS_NOTIF, dc, (VIMgr.VIVcenterStatus s) -> !s.getConnectStatus(), 30000));
			assertNotNull(await(STATUS_NOTIF, dc, (VIMgr.VIVcenterStatus s) -> s.getConnectStatus(), 30000));
			// The resync after reconnecting reports the VM again as entering.
			assertNotNull(await(VM_NOTIF, dc, (VIMgr.VIGlobalVMNotif n) -> n.getResync() && n.getVmNotifyListList().stream()
					.anyMatch(v -> v.getOperation().equals("enter") && v.getVmInfo().getManagedObjectId().equals(vm)), 30000));

			vCenterMgr.VIDeleteSEVMRsp del = Harness.call("VIDeleteSEVM", vCenterMgr.VIDeleteSEVMReq.newBuilder()
					.setAdmin(Harness.admin()).setCloudUuid(cloud).setDatacenter(dc)
					.setSevmName("issue6-vmmon-a").setSevmMor(vm).build());
			assertEquals(VCENTER_MGR_STATUS.SEVM_SUCCESS, del.getStatus());
			// Deletion through the service is reported as a leave whose VM name is "DELETE", and
			// the VM is gone from the vCenter.
			assertNotNull(await(VM_NOTIF, dc, (VIMgr.VIGlobalVMNotif n) -> n.getVmNotifyListList().stream().anyMatch(v ->
					v.getOperation().equals("leave") && v.getVmInfo().getManagedObjectId().equals(vm)
					&& v.getVmInfo().getName().equals("DELETE")), 30000));
			assertNull(Harness.find(si, "VirtualMachine", "issue6-vmmon-a"));

			// stopped while it waits to reconnect, it neither reconnects nor reports anything more
			Harness.call("VcenterMgrFault", fault);
			// The monitor is now down and waiting to reconnect when the finally block stops it.
			assertNotNull(await(STATUS_NOTIF, dc, (VIMgr.VIVcenterStatus s) -> !s.getConnectStatus(), 30000));
		} finally {
			Harness.call("VIStopVMMonitor", monitor(cloud, dc));
		}
		// After the stop, creating a VM produces no VM notification.
		assertSilent(VM_NOTIF, dc, () -> {
			try {
				createVm(si, "issue6-vmmon-b");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		// A zero wait: no connection status is already queued either.
		assertNull(await(STATUS_NOTIF, dc, m -> true, 0));
		destroy(Harness.find(si, "VirtualMachine", "issue6-vmmon-b"));
	}

	@Test
	public void resourceMonitorSendsInventoryAndNetworkChangesAndStops() throws Exception {
		String cloud = "issue6-resmon";
		String dc = Harness.registerCloud(cloud);
		ServiceInstance si = Harness.session();
		Datacenter dc0 = dc0(si);
		Harness.call("VIStartResourceMonitor", monitor(cloud, dc));
		try {
			// Clusters and datacenters are recorded as "operation name", hosts and networks by
			// managed object id.
			Set<String> hosts = new HashSet<>(), clusters = new HashSet<>(), networks = new HashSet<>(), dcs = new HashSet<>();
			for (VIMgr.VIGlobalResourceNotif n : MonitorTest.<VIMgr.VIGlobalResourceNotif>firstBatches(RES_NOTIF, dc)) {
				for (VIMgr.VIHostNotif h : n.getHostNotifyListList()) {
					assertEquals("enter", h.getOperation());
					// Host uuid is the managed object id plus "-" and the cloud uuid.
					assertEquals(h.getHostInfo().getManagedObjectId() + "-" + cloud, h.getHostInfo().getUuid());
					assertEquals("connected", h.getHostInfo().getConnectionState());
					hosts.add(h.getHostInfo().getManagedObjectId());
				}
				for (VIMgr.VIClusterNotif c : n.getClusterNotifyListList()) {
					assertEquals(dc, c.getClusterInfo().getDatacenterUuid());
					clusters.add(c.getOperation() + " " + c.getClusterInfo().getName());
				}
				for (VIMgr.VIPGNotif p : n.getPgNotifyListList()) {
					assertEquals("enter", p.getOperation());
					networks.add(p.getPgInfo().getManagedObjectId());
				}
				for (VIMgr.VIDCNotif d : n.getDcNotifyListList()) dcs.add(d.getOperation() + " " + d.getDcInfo().getName());
			}
			assertEquals(mors(new InventoryNavigator(dc0.getHostFolder()).searchManagedEntities("HostSystem")), hosts);
			assertTrue(clusters.contains("enter DC0_C0"));
			// The first batches name every Network in DC0's network folder.
			assertEquals(mors(new InventoryNavigator(dc0.getNetworkFolder()).searchManagedEntities("Network")), networks);
			// Exactly one datacenter notification: DC0 entering.
			assertEquals(Set.of("enter DC0"), dcs);

			String pg = addPortgroup(si, "issue6-resmon-pg");
			// A new distributed portgroup enters with its switch name and the dvs flag set.
			assertNotNull(await(RES_NOTIF, dc, (VIMgr.VIGlobalResourceNotif n) -> n.getPgNotifyListList().stream().anyMatch(p ->
					p.getOperation().equals("enter") && p.getPgInfo().getName().equals("issue6-resmon-pg")
					&& p.getPgInfo().getManagedObjectId().equals(pg) && p.getPgInfo().getDvs()
					&& p.getPgInfo().getSwitchName().equals("DVS0")), 30000));
			destroy(Harness.find(si, "DistributedVirtualPortgroup", "issue6-resmon-pg"));
			// Destroying it is reported as a leave with the same id.
			assertNotNull(await(RES_NOTIF, dc, (VIMgr.VIGlobalResourceNotif n) -> n.getPgNotifyListList().stream().anyMatch(p ->
					p.getOperation().equals("leave") && p.getPgInfo().getManagedObjectId().equals(pg)), 30000));

			// the next poll fails; stopped before it or in the wait to reconnect, it ends there
			Harness.call("VcenterMgrFault", ViMgrCommon.VIFaultInjection.newBuilder().setApi(FAULT_API_TYPE.RESOURCE_MONITOR)
					.setStatus(VCENTER_MGR_STATUS.SEVM_SUCCESS).setCount(1).build());
		} finally {
			Harness.call("VIStopResourceMonitor", monitor(cloud, dc));
		}
		Thread.sleep(6000); // the monitor's last poll may still report
		// After the stop and the pause, a new portgroup produces no resource notification.
		assertSilent(RES_NOTIF, dc, () -> {
			try {
				addPortgroup(si, "issue6-resmon-pg2");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		destroy(Harness.find(si, "DistributedVirtualPortgroup", "issue6-resmon-pg2"));
	}

	@Test
	public void monitorVersionsRiseWhileMonitorsRun() throws Exception {
		String cloud = "issue6-version";
		String dc = Harness.registerCloud(cloud);
		Harness.call("VIStartVMMonitor", monitor(cloud, dc));
		Harness.call("VIStartResourceMonitor", monitor(cloud, dc));
		try {
			// Waiting for the first batches makes sure both monitors have polled before the first
			// reading.
			firstBatches(VM_NOTIF, dc);
			firstBatches(RES_NOTIF, dc);
			vCenterMgr.VcenterMonitorVersionReq req = vCenterMgr.VcenterMonitorVersionReq.getDefaultInstance();
			vCenterMgr.VcenterMonitorVersionRsp before = Harness.call("VcenterMgrRetrieveMonitorVersion", req);
			// Six seconds between readings, long enough for each monitor to poll again.
			Thread.sleep(6000);
			vCenterMgr.VcenterMonitorVersionRsp after = Harness.call("VcenterMgrRetrieveMonitorVersion", req);
			// Datacenters are compared by index, which relies on both readings listing them in the
			// same order.
			assertEquals(before.getDatacenterCount(), after.getDatacenterCount());
			boolean rose = false;
			for (int i = 0; i < after.getDatacenterCount(); i++) {
				vCenterMgr.VcenterDcMonitorVersion b = before.getDatacenter(i), a = after.getDatacenter(i);
				// Other clouds' datacenters may not be monitored, so one datacenter with both
				// versions higher and both timestamps set is enough.
				rose |= a.getVmMonitorListVer() > b.getVmMonitorListVer() && a.getResourceMonitorListVer() > b.getResourceMonitorListVer()
						&& !a.getVmMonitorTs().isEmpty() && !a.getResourceMonitorTs().isEmpty();
			}
			assertTrue("no cloud's VM and resource monitor versions rose: " + after, rose);
		} finally {
			Harness.call("VIStopVMMonitor", monitor(cloud, dc));
			Harness.call("VIStopResourceMonitor", monitor(cloud, dc));
		}
	}

	@Test
	public void faultFailsNextValidateOnceAndDeleteNetworkSendsLeave() throws Exception {
		String cloud = "issue6-fault";
		String dc = Harness.registerCloud(cloud);
		// RESYNC_ERROR with count 1 fails exactly the next validation; the one after succeeds with
		// the same id.
		Harness.call("VcenterMgrFault", ViMgrCommon.VIFaultInjection.newBuilder()
				.setApi(FAULT_API_TYPE.RESYNC_ERROR).setStatus(VCENTER_MGR_STATUS.SEVM_INVALID_DATA).setCount(1).build());
		ViMgrCommon.VIValidateVcenterReq validate = ViMgrCommon.VIValidateVcenterReq.newBuilder()
				.setAdmin(Harness.admin()).setDatacenter(Harness.DC).setCloudUuid(cloud).build();
		ViMgrCommon.VIValidateVcenterRsp failed = Harness.call("VIValidateVcenter", validate);
		assertEquals(ViMgrCommon.VIMGR_STATUS.VIMGR_FAILURE, failed.getStatus());
		assertFalse(failed.hasDiscoveryDcUuid());
		ViMgrCommon.VIValidateVcenterRsp ok = Harness.call("VIValidateVcenter", validate);
		assertEquals(ViMgrCommon.VIMGR_STATUS.VIMGR_SUCCESS, ok.getStatus());
		assertEquals(dc, ok.getDiscoveryDcUuid());

		Harness.call("VIStartResourceMonitor", monitor(cloud, dc));
		try {
			firstBatches(RES_NOTIF, dc);
			// Deleting a network only sends a leave for it; the network stays in the vCenter.
			Harness.call("VcenterMgrDeleteNetwork", ViMgrCommon.VIDeleteNetworkFilter.newBuilder()
					.setVcenterUrl(Harness.VCENTER).setDatacenter(dc).setNetworkUuid("network-7-" + cloud).build());
			VIMgr.VIGlobalResourceNotif n = await(RES_NOTIF, dc, m -> m.getPgNotifyListCount() > 0, 30000);
			assertNotNull(n);
			// One portgroup notification, the leave for network-7 under its cloud-qualified uuid.
			assertEquals(1, n.getPgNotifyListCount());
			VIMgr.VIPGNotif p = n.getPgNotifyList(0);
			assertEquals("leave", p.getOperation());
			assertEquals("network-7", p.getPgInfo().getManagedObjectId());
			assertEquals("network-7-" + cloud, p.getPgInfo().getUuid());
			// only the notification: the network stays in vCenter
			assertEquals("network-7", Harness.find(Harness.session(), "Network", "VM Network").getMOR().getVal());
		} finally {
			Harness.call("VIStopResourceMonitor", monitor(cloud, dc));
		}
	}

	// ------------------------------------------------------------ rules

	@Test
	public void faultHitsOnlyItsApiAndStatusForCountTimes() throws Exception {
		// A fault for one api and status, armed for 2 hits.
		VC_Mgr.storeFaultInfo(ViMgrCommon.VIFaultInjection.newBuilder()
				.setApi(FAULT_API_TYPE.RESYNC_ERROR).setStatus(VCENTER_MGR_STATUS.SEVM_INVALID_DATA).setCount(2).build());
		// A different status or a different api is not a hit and uses nothing up.
		assertFalse(VC_Mgr.checkForFaultInject(FAULT_API_TYPE.RESYNC_ERROR, VCENTER_MGR_STATUS.SEVM_SUCCESS));
		assertFalse(VC_Mgr.checkForFaultInject(FAULT_API_TYPE.VM_MONITOR, VCENTER_MGR_STATUS.SEVM_INVALID_DATA));
		try {
			// A matching call throws; this is the first of the 2 hits.
			VC_Mgr.induceRandomException(FAULT_API_TYPE.RESYNC_ERROR, VCENTER_MGR_STATUS.SEVM_INVALID_DATA);
			fail("armed fault not thrown");
		} catch (Exception expected) {
		}
		// The second matching call reports the burst, using up the count.
		assertTrue(VC_Mgr.induceVMNotifBurst(FAULT_API_TYPE.RESYNC_ERROR, VCENTER_MGR_STATUS.SEVM_INVALID_DATA));
		// With the count spent, matching calls neither report nor throw.
		assertFalse(VC_Mgr.checkForFaultInject(FAULT_API_TYPE.RESYNC_ERROR, VCENTER_MGR_STATUS.SEVM_INVALID_DATA));
		VC_Mgr.induceRandomException(FAULT_API_TYPE.RESYNC_ERROR, VCENTER_MGR_STATUS.SEVM_INVALID_DATA);
	}

	/**
	 * A leave update for one object, carrying only its type and id.
	 */
	static ObjectUpdate leave(String type, String mor) {
		ManagedObjectReference ref = new ManagedObjectReference();
		ref.setType(type);
		ref.setVal(mor);
		ObjectUpdate ou = new ObjectUpdate();
		ou.setObj(ref);
		ou.setKind(ObjectUpdateKind.leave);
		return ou;
	}

	@Test
	public void resourceBatchKeepsEveryLeaveButOtherDatacenters() throws Exception {
		// Built directly, for datacenter-2 with cloud uuid c9, without registering it.
		vCenterCloud cloud = new vCenterCloud("https://127.0.0.1/sdk", "user", "pass", "datacenter-2", "c9");
		PropertyFilterUpdate pfu = new PropertyFilterUpdate();
		// One leave of each resource type plus two datacenters, only one of which is this cloud's.
		pfu.setObjectSet(new ObjectUpdate[] {leave("HostSystem", "host-9"), leave("ClusterComputeResource", "domain-c9"),
				leave("Network", "network-9"), leave("DistributedVirtualPortgroup", "dvportgroup-9"),
				leave("Datacenter", "datacenter-9"), leave("Datacenter", "datacenter-2")});
		UpdateSet set = new UpdateSet();
		set.setFilterSet(new PropertyFilterUpdate[] {pfu});
		Vector<HostInfo> hosts = new Vector<>();
		Vector<ClusterInfo> clusters = new Vector<>();
		Vector<PGInfo> pgs = new Vector<>();
		Vector<DCInfo> dcs = new Vector<>();
		// Sorts the updates into the host, cluster, portgroup and datacenter vectors.
		cloud.parseUpdateSet(set, null, "127.0.0.1", hosts, clusters, pgs, dcs);
		VIMgr.VIGlobalResourceNotif n = cloud.makeVIMgrResourceNotification("127.0.0.1", true, true, hosts, clusters, pgs, dcs);

		assertNotNull("batch dropped", n);
		// datacenter-2 and cloud c9 give "datacenter-2-c9".
		assertEquals("datacenter-2-c9", n.getDcUuid());
		assertTrue(n.getResync() && n.getMore());
		assertEquals(1, n.getHostNotifyListCount());
		assertEquals("leave", n.getHostNotifyList(0).getOperation());
		// Leave uuids also get the "-c9" suffix: host-9 becomes host-9-c9.
		assertEquals("host-9-c9", n.getHostNotifyList(0).getHostInfo().getUuid());
		assertEquals("domain-c9-c9", n.getClusterNotifyList(0).getClusterInfo().getUuid());
		// Networks and distributed portgroups both become portgroup notifications, the network
		// first.
		assertEquals(2, n.getPgNotifyListCount());
		assertEquals("network-9-c9", n.getPgNotifyList(0).getPgInfo().getUuid());
		assertEquals("leave", n.getPgNotifyList(1).getOperation());
		// datacenter-9's leave is dropped; only this cloud's own datacenter stays.
		assertEquals(1, n.getDcNotifyListCount());
		assertEquals("datacenter-2", n.getDcNotifyList(0).getDcInfo().getManagedObjectId());
		assertEquals("leave", n.getDcNotifyList(0).getOperation());
	}
}
