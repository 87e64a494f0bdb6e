/*
 * Runs two perf-monitor jobs end to end over the service's RPC calls. Setup registers three
 * clouds, takes two VMs from the J6 datacenter listing, starts a monitor for J6 and for J7, and
 * adds one VM and that VM's host to each. Both tests read MetricsUpdate messages through metric(),
 * which keeps the first message per entity id in the shared static map, so either test may run
 * first and still find its own message. The J6 test checks the message fields, then removes the
 * VM, stops the monitor and waits for VIGetDCDetails to report status 1. The J7 test compares the
 * introspection replies with what was sent.
 */
package com.melsatra.infrastructure.vcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.melsatra.protobuf.Common;
import com.melsatra.protobuf.MetricsAgentRpc.MetricsAgentMessage;
import com.melsatra.protobuf.MetricsAgentRpc.VmStats;
import com.melsatra.protobuf.Options;
import com.melsatra.protobuf.ViMgrCommon.EntityCounters;
import com.melsatra.protobuf.ViMgrCommon.InterestedHosts;
import com.melsatra.protobuf.ViMgrCommon.InterestedVMs;
import com.melsatra.protobuf.ViMgrCommon.VIPerformanceMonitorInfo;
import com.melsatra.protobuf.ViMgrCommon.VcenterPerfCounter;
import com.melsatra.protobuf.ViMgrCommon.VcenterSupportedCounters;
import com.melsatra.protobuf.ViMgrCommon.VmwarePerfCounterInfo;
import com.melsatra.protobuf.ViMgrCommon.VmwarePerfMetricId;
import com.melsatra.protobuf.ViMgrRuntime.VIMgrVMRuntime;
import com.melsatra.protobuf.vCenterMgr.InterestedVM;
import com.melsatra.protobuf.vCenterMgr.VIGetDCDetailsReq;
import com.melsatra.protobuf.vCenterMgr.VIGetDCDetailsRsp;
import com.melsatra.protobuf.vCenterMgr.VIGetVMReq;
import com.melsatra.protobuf.vCenterMgr.VIGetVMRsp;
import com.melsatra.protobuf.vCenterMgr.VIPerformanceMonitorVM;
import com.melsatra.protobuf.vCenterMgr.VIRetrieveEntityCounterReq;

import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import controller.Controller;

/**
 * J6 (metrics to the metrics agent on :5009) and J7 (metrics introspection), through the service's
 * RPC port. Each job has its own cloud and VM. The perf timer ticks at start and then every 60 s;
 * the tick at start finds nothing to send (an add is taken only once the monitor exists), so both
 * clouds start here and their tests wait for the second tick together.
 */
public class PerfMetricsTest {

	/**
	 * Cloud names; "vm-" plus a cloud name is the uuid each watched VM is given, and that uuid is
	 * the entity id its metrics arrive under.
	 */
	static final String J6 = "perf-j6", J7 = "perf-j7";
	static String dc6, dc7;
	static VIMgrVMRuntime vm6, vm7;
	/**
	 * Wall-clock time just before the monitors start; every metric() call measures its 90 s limit
	 * from here, so the budget is shared by both tests rather than restarted per call.
	 */
	static long started;
	/** The first MetricsUpdate received for each entity_id. */
	static final Map<String, MetricsAgentMessage> metrics = new HashMap<String, MetricsAgentMessage>();

	@BeforeClass
	public static void startMonitors() throws Exception {
		// Its returned datacenter is not kept; only its presence as a cloud matters.
		Harness.registerCloud("perf-none"); // a cloud without a perf monitor: J7 passes over it
		dc6 = Harness.registerCloud(J6);
		dc7 = Harness.registerCloud(J7);
		// Only J6's datacenter is listed, and both VMs come from it: the last entry and the one
		// before it, so the list needs at least two VMs or the second index throws.
		VIGetVMRsp vms = Harness.call("VIGetVMDatacenter", VIGetVMReq.newBuilder()
				.setAdmin(Harness.admin()).setCloudUuid(J6).setDatacenter(dc6).build());
		vm6 = vms.getVmList(vms.getVmListCount() - 1);
		vm7 = vms.getVmList(vms.getVmListCount() - 2);
		started = System.currentTimeMillis();
		watch(J6, dc6, vm6);
		watch(J7, dc7, vm7);
	}

	@AfterClass
	public static void stopMonitors() throws Exception {
		// J6's monitor is stopped here too, even when the J6 test has already stopped it; neither
		// reply is checked.
		Harness.call("VIStopPerformanceMonitor", monitor(J6, dc6));
		Harness.call("VIStopPerformanceMonitor", monitor(J7, dc7));
	}

	/**
	 * Start and stop both name a monitor by admin, cloud uuid and datacenter uuid.
	 */
	static VIPerformanceMonitorInfo monitor(String cloud, String dc) {
		return VIPerformanceMonitorInfo.newBuilder().setAdmin(Harness.admin()).setCloudUuid(cloud).setDcUuid(dc).build();
	}

	/**
	 * Returns a builder rather than a message so each caller can add either interested VMs or
	 * interested hosts before building.
	 */
	static VIPerformanceMonitorVM.Builder perfVms(String cloud, String dc) {
		return VIPerformanceMonitorVM.newBuilder().setAdmin(Harness.admin()).setCloudUuid(cloud).setDatacenter(dc);
	}

	/** Starts the cloud's perf monitor, then watches the VM (as uuid "vm-<cloud>") and its host. */
	static void watch(String cloud, String dc, VIMgrVMRuntime vm) throws Exception {
		Harness.call("VIStartPerformanceMonitor", monitor(cloud, dc));
		InterestedVM watched = InterestedVM.newBuilder().setVmMor(vm.getManagedObjectId()).setVmUuid("vm-" + cloud).build();
		// The add is retried every 200 ms, up to 50 times (about 10 s), until the entity-counter
		// introspection reports the VM under its new uuid. If that never happens the loop just
		// ends and later assertions fail.
		for (int i = 0; i < 50 && !counters(vm.getManagedObjectId()).getUuid().equals("vm-" + cloud); i++) {
			Harness.call("VIAddPerformanceMonitorVMReq", perfVms(cloud, dc).addInterestedVms(watched).build());
			Thread.sleep(200);
		}
		// The host is added once, without a check; its MOR is derived from the VM's host string by
		// VC_Mgr.retrieveMOR.
		Harness.call("VIAddPerformanceMonitorVMReq", perfVms(cloud, dc).addInterestedHosts(VC_Mgr.retrieveMOR(vm.getHost())).build());
	}

	/**
	 * Introspection for one entity by MOR; it serves both as the readiness probe in watch() and as
	 * the source of seq_no, refresh rate and last values in the tests.
	 */
	static EntityCounters counters(String mor) throws Exception {
		return Harness.call("VcenterMgrRetrieveEntityCounter", VIRetrieveEntityCounterReq.newBuilder().setMor(mor).build());
	}

	/** The first MetricsUpdate for the entity, waited for up to 90 s after the monitors started. */
	static MetricsAgentMessage metric(String entity_id) throws Exception {
		// Messages for other entities are not thrown away: each received message is stored under
		// its own entity id, and only the first one for an id is kept. A J7 message read while
		// waiting for J6 is therefore still there for the J7 test.
		while (!metrics.containsKey(entity_id)) {
			// The wait is whatever is left of the 90 s, never less than 1 ms; at 100 s after start
			// it polls once for 1 ms instead of passing a negative timeout.
			Controller.Received r = Controller.nextReceived("MetricsUpdate", Math.max(1, started + 90000 - System.currentTimeMillis()));
			// A null result means the remaining time ran out with no further MetricsUpdate.
			assertNotNull("no MetricsUpdate for " + entity_id, r);
			MetricsAgentMessage m = (MetricsAgentMessage) r.message;
			if (!metrics.containsKey(m.getEntityId())) metrics.put(m.getEntityId(), m);
		}
		return metrics.get(entity_id);
	}

	@Test
	public void metricsReachTheAgentUntilRemovedAndStopped() throws Exception {
		// The host's entity id is the VM runtime's host string, and the host's message is checked
		// exactly like the VM's, including the VM entity type.
		for (MetricsAgentMessage m : new MetricsAgentMessage[] { metric("vm-" + J6), metric(vm6.getHost()) }) {
			// The first message sent for an entity carries seq 0.
			assertEquals(0, m.getSeqNo());
			assertEquals(Options.MetricsEntityType.VM_METRICS_ENTITY, m.getEntity());
			VmStats s = m.getVmStats();
			assertEquals("AGGREGATED/AGGREGATED", s.getNodeObjId());
			assertTrue(s.hasMetricPeriod() && s.getMetricPeriod() == Options.MetricPeriod.METRIC_PERIOD_1MINUTE);
			assertTrue(s.hasHypervisor() && s.getHypervisor() == Common.Hypervisor.VMWARE_ESX);
			// the stand-in answers QueryPerf with non-zero samples for both counters
			assertTrue(s.getCpuReady() > 0 && s.getCpuMaxlimited() > 0);
		}
		String mor = vm6.getManagedObjectId();
		// One send has moved the entity's counter from 0 to 1, so this also expects that no second
		// send has happened yet.
		assertEquals(1, counters(mor).getSeqNo());

		Harness.call("VIRemovePerformanceMonitorVMReq", perfVms(J6, dc6)
				.addInterestedVms(InterestedVM.newBuilder().setVmMor(mor)).build());
		// The removal is polled for up to about 10 s in the global interested-VM list, since the
		// reply to the remove call comes back before the list is known to change.
		for (int i = 0; i < 50 && interestedVms().getVmMorList().contains(mor); i++) Thread.sleep(200);
		assertFalse(interestedVms().getVmMorList().contains(mor));

		Harness.call("VIStopPerformanceMonitor", monitor(J6, dc6));
		VIGetDCDetailsReq dc = VIGetDCDetailsReq.newBuilder().setAdmin(Harness.admin()).setCloudUuid(J6).setDatacenter(dc6).build();
		int status = 0;
		// The status is assigned inside the loop condition so its last value is kept for the
		// assert; after 50 tries at 0 the assert fails.
		for (int i = 0; i < 50 && (status = ((VIGetDCDetailsRsp) Harness.call("VIGetDCDetails", dc)).getStatus()) == 0; i++) Thread.sleep(200);
		assertEquals("cloud removed", 1, status);
	}

	/**
	 * Takes only the admin, so the list covers the interested VMs of every cloud, not just J6 or
	 * J7.
	 */
	static InterestedVMs interestedVms() throws Exception {
		return Harness.call("VcenterMgrRetrieveInterestedVMs", Harness.admin());
	}

	@Test
	public void introspectionGivesWatchedEntitiesCountersAndLastValues() throws Exception {
		String mor = vm7.getManagedObjectId();
		assertTrue(interestedVms().getVmMorList().contains(mor));
		InterestedHosts hosts = Harness.call("VcenterMgrRetrieveInterestedHosts", Harness.admin());
		assertTrue(hosts.getHostMorList().contains(VC_Mgr.retrieveMOR(vm7.getHost())));

		VcenterSupportedCounters supported = Harness.call("VcenterMgrRetrieveVcenterSupportedCounters", Harness.admin());
		assertEquals(Harness.VCENTER, supported.getVcenter());
		VmwarePerfCounterInfo ready = null;
		// Keeps the last counter with that name, or null if there is none, which then fails the
		// comparison below.
		for (VmwarePerfCounterInfo c : supported.getCountersList()) if (c.getName().equals("cpu_ready_summation")) ready = c;
		// Whole-message equality, so any extra or missing field in the counter info fails the
		// test.
		assertEquals(VmwarePerfCounterInfo.newBuilder().setName("cpu_ready_summation").setKey(12).setLevel(1)
				.setCounterType("delta").setUnitInfo("millisecond").build(), ready);

		MetricsAgentMessage sent = metric("vm-" + J7);
		EntityCounters ec = counters(mor);
		assertEquals("vm-" + J7, ec.getUuid());
		assertEquals(vm7.getName(), ec.getName());
		// The per-entity refresh rate is 20 s, which differs from the 60 s timer tick.
		assertEquals(20, ec.getRefreshRate());
		// Counters read after a send show the next seq: a message with seq 0 leaves the entity at
		// 1.
		assertEquals(sent.getSeqNo() + 1, ec.getSeqNo());
		// The entity supports more counters than it watches, and it watches at least one; the next
		// line limits those watched to ids 12 and 400.
		assertTrue(ec.getSupportedCount() > ec.getInterestedCount() && ec.getInterestedCount() > 0);
		for (VmwarePerfMetricId id : ec.getInterestedList()) assertTrue(id.getCounterId() == 12 || id.getCounterId() == 400);
		Map<String, Long> values = new HashMap<String, Long>();
		// A repeated counter name overwrites the earlier value.
		for (VcenterPerfCounter c : ec.getCountersList()) values.put(c.getName(), c.getValue());
		// The cast boxes the long so it is compared as a Long with the map value; a missing name
		// yields null and fails.
		assertEquals((Long) sent.getVmStats().getCpuReady(), values.get("cpu_ready_summation"));
		assertEquals((Long) sent.getVmStats().getCpuMaxlimited(), values.get("cpu_maxlimited_summation"));
	}
}
