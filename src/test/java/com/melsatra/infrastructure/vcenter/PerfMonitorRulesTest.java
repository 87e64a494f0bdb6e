/*
 * Exercises vCenterPerfMonitor in this JVM without going through the RPC service. Setup logs one
 * monitor in to the vCenter the Harness starts and replaces the static metrics-agent stub with one
 * that appends each request to the shared sent list, so the tests read exactly what the monitor
 * sends. The tests build EntityPerfInfo and PerfCounter objects by hand. They check how VmStats
 * fields, metric periods and seq numbers are chosen, how sample series are reduced to one value
 * per counter, and that a removed entity is skipped and then dropped by one run cycle. Each test
 * clears sent before the calls it checks.
 */
package com.melsatra.infrastructure.vcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melsatra.protobuf.MetricsAgentRpc;
import com.melsatra.protobuf.MetricsAgentRpc.MetricsAgentMessage;
import com.melsatra.protobuf.MetricsAgentRpc.VmStats;
import com.melsatra.protobuf.Options.MetricPeriod;
import com.melsatra.protobuf.ViMgrCommon;
import com.vmware.vim25.GuestDiskInfo;
import com.vmware.vim25.GuestInfo;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.PerfCounterInfo;
import com.vmware.vim25.PerfEntityMetric;
import com.vmware.vim25.PerfMetricId;
import com.vmware.vim25.PerfMetricIntSeries;
import com.vmware.vim25.PerfMetricSeries;
import com.vmware.vim25.PerfSampleInfo;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.VirtualMachine;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TreeSet;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules J6 and J7 rest on, on a perf monitor in this JVM logged in to the vCenter stand-in;
 * its metrics go to a stub that keeps them.
 */
public class PerfMonitorRulesTest {

	/**
	 * One monitor shared by all tests; a test that changes refreshRate sets it back to 60.
	 */
	static vCenterPerfMonitor monitor;
	static final List<MetricsAgentMessage> sent = new ArrayList<MetricsAgentMessage>();

	@BeforeClass
	public static void setUp() throws Exception {
		Harness.startVcenter();
		String url = "https://" + Harness.VCENTER + "/sdk";
		monitor = new vCenterPerfMonitor(url, Harness.USER, Harness.PASSWORD, "perf-rules",
				new vCenterCloud(url, Harness.USER, Harness.PASSWORD, "datacenter-2", "perf-rules"));
		// The connected flag and the stub are static, so they apply to every vCenterPerfMonitor in
		// this JVM, not only this one.
		vCenterPerfMonitor.metricsagent_connected = true;
		// The lambda is the RPC channel: it records the request and never calls done, so nothing
		// waits on a reply.
		vCenterPerfMonitor.metricsagent_client_rpc_stub = MetricsAgentRpc.MetricsListenerService.newStub(
				(method, controller, request, prototype, done) -> sent.add((MetricsAgentMessage) request));
		// the fault point each cycle passes (VC_Mgr.main sets these in the service)
		VC_Mgr.fault_api = ViMgrCommon.FAULT_API_TYPE.CREATE_SE;
		VC_Mgr.fault_status_code = ViMgrCommon.VCENTER_MGR_STATUS.SEVM_SUCCESS;
	}

	/**
	 * The counter is global-instance with counterVal left at its default of 0 unless a test sets
	 * it.
	 */
	static PerfCounter counter(int id, String name, String type, String unit) {
		PerfCounter c = new PerfCounter();
		c.setCounterId(id);
		c.counterName = name;
		c.counterType = type;
		c.metric_unit = unit;
		c.counterInstance = PerfCounter.Instance.INSTANCE_GLOBAL;
		return c;
	}

	/**
	 * An integer series for one counter id and instance; the empty instance is the aggregate
	 * series and numbered instances are per-CPU, as the parse test relies on.
	 */
	static PerfMetricSeries series(int id, String instance, long... values) {
		PerfMetricIntSeries s = new PerfMetricIntSeries();
		PerfMetricId mid = new PerfMetricId();
		mid.setCounterId(id);
		mid.setInstance(instance);
		s.setId(mid);
		s.setValue(values);
		return s;
	}

	static GuestDiskInfo disk(long capacity, long free) {
		GuestDiskInfo d = new GuestDiskInfo();
		d.setCapacity(capacity);
		d.setFreeSpace(free);
		return d;
	}

	@Test
	public void vmStatsFieldsAreFilledByCounterNameAndPeriodFromRefreshRate() throws Exception {
		TreeSet<Integer> keys = new TreeSet<Integer>();
		// The keys are sorted by the TreeSet, so the string comparison does not depend on the
		// order the monitor holds them in.
		for (PerfCounterInfo c : monitor.ipcis) keys.add(c.getKey());
		assertEquals("counters named by VmStats options", "[12, 400]", keys.toString());

		EntityPerfInfo e = new EntityPerfInfo();
		e.uuid = "vm-rules-1";
		e.seq_no = 4;
		e.mor = new ManagedObjectReference();
		e.mor.setType("VirtualMachine");
		e.mor.setVal("vm-rules-1");
		// The VirtualMachine has no server connection; only getGuest is overridden, so
		// retrieveVmDiskUsage gets two disks without a vCenter call: 200 capacity with 50 free,
		// and 100 with 100 free.
		e.entity = new VirtualMachine(null, e.mor) {
			@Override
			public GuestInfo getGuest() {
				GuestInfo g = new GuestInfo();
				g.setDisk(new GuestDiskInfo[] { disk(200, 50), disk(100, 100) });
				return g;
			}
		};
		// The 400 counter's name is in upper case and its value stays 0, yet the expected message
		// sets cpu_maxlimited to 0. mem_usage_average has a value of 7 but no field in the
		// expected message.
		e.stats_counters = new PerfCounter[] { counter(12, "cpu_ready_summation", "delta", "millisecond"),
				counter(400, "CPU_MAXLIMITED_SUMMATION", "delta", "millisecond"), counter(24, "mem_usage_average", "absolute", "percent") };
		e.stats_counters[0].counterVal = 250;
		e.stats_counters[2].counterVal = 7;
		// The expected disk1_usage of 75 matches the first disk alone, (200 - 50) / 200 = 75
		// percent; both disks together would give 150 / 300 = 50.
		monitor.retrieveVmDiskUsage(e);
		sent.clear();
		// Per the asserts below, 300 s maps to the 5-minute period, 3600 s to 1 hour and 20 s to 1
		// minute.
		int[] rates = { 300, 3600, 20 };
		for (int rate : rates) {
			monitor.refreshRate = rate;
			monitor.sendMetricsagentNotification(e);
		}
		// Restores the shared monitor's rate for the other tests.
		monitor.refreshRate = 60;

		VmStats s = sent.get(0).getVmStats();
		assertEquals(VmStats.newBuilder().setNodeObjId("AGGREGATED/AGGREGATED").setMetricPeriod(MetricPeriod.METRIC_PERIOD_5MINUTE)
				.setHypervisor(com.melsatra.protobuf.Common.Hypervisor.VMWARE_ESX).setDisk1Usage(75)
				.setCpuReady(250).setCpuMaxlimited(0).build(), s);
		assertEquals("vm-rules-1", sent.get(0).getEntityId());
		assertEquals(MetricPeriod.METRIC_PERIOD_1HOUR, sent.get(1).getVmStats().getMetricPeriod());
		assertEquals(MetricPeriod.METRIC_PERIOD_1MINUTE, sent.get(2).getVmStats().getMetricPeriod());
		// Only the first send after retrieveVmDiskUsage carries disk usage.
		assertFalse("disk usage is sent once", sent.get(1).getVmStats().hasDisk1Usage());
		// Each send uses the entity's current seq_no and then advances it, so starting at 4 gives
		// 4, 5, 6 and leaves 7.
		assertEquals("[4, 5, 6]", "[" + sent.get(0).getSeqNo() + ", " + sent.get(1).getSeqNo() + ", " + sent.get(2).getSeqNo() + "]");
		assertEquals(7, e.seq_no);
	}

	@Test
	public void sampleValuesAreCombinedByCounterTypeUnitAndInstance() {
		EntityPerfInfo e = new EntityPerfInfo();
		e.stats_counters = new PerfCounter[] { counter(12, "cpu_ready_summation", "delta", "millisecond"),
				counter(24, "mem_usage_average", "absolute", "percent"), counter(148, "net_received_average", "rate", "kiloBytesPerSecond"),
				counter(2, "cpu_usage_none", "rate", "percent") };
		PerfEntityMetric pem = new PerfEntityMetric();
		PerfSampleInfo info = new PerfSampleInfo();
		info.setTimestamp(Calendar.getInstance());
		info.setInterval(20);
		pem.setSampleInfo(new PerfSampleInfo[] { info });
		pem.setValue(new PerfMetricSeries[] {
				// the aggregate series comes first; the per-CPU series then replace it: (450 + 900) / 2
				series(12, "", 100, 200, 300), series(12, "0", 1000, 1500, 2000), series(12, "1", 3000, 3000, 3000),
				series(24, "", 4000, 5000, 6046), series(148, "", 100, 150) });
		monitor.parsePerfMetric(e, pem);

		assertEquals(675, e.stats_counters[0].counterVal);
		// (4000 + 5000 + 6046) / 3 = 5015 in integer arithmetic, and 5015 / 100 = 50.
		assertEquals("average, in hundredths of a percent", 50, e.stats_counters[1].counterVal);
		// (100 + 150) / 2 = 125 KB/s, and 125 × 8 = 1000.
		assertEquals("average, kilobytes to kilobits", 1000, e.stats_counters[2].counterVal);
		assertEquals(0, e.stats_counters[3].counterVal);
		// The time stamp is the sample's Date rendered with String.valueOf.
		assertEquals(String.valueOf(info.getTimestamp().getTime()), e.time_stamp);

		// a result with no samples (a powered-off VM) clears the values and keeps the last time stamp
		monitor.parsePerfMetric(e, new PerfEntityMetric());
		// The value from the first parse is reset to 0.
		assertEquals(0, e.stats_counters[0].counterVal);
		assertEquals(String.valueOf(info.getTimestamp().getTime()), e.time_stamp);
	}

	@Test
	public void removedEntityIsSkippedAndDroppedAtTheEndOfTheCycle() throws Exception {
		// The first VM the inventory search returns from the root folder; its host is taken from
		// its runtime.
		VirtualMachine vm = (VirtualMachine) new InventoryNavigator(monitor.vCenter_rootFolder).searchManagedEntities("VirtualMachine")[0];
		ManagedObjectReference host = vm.getRuntime().getHost();
		monitor.AddVMPerfParams(vm.getMOR(), "vm-rules-2");
		monitor.AddHostPerfParams(host);
		// The second add of the same MOR adds no entry, so the list holds only the VM and the
		// host.
		monitor.AddVMPerfParams(vm.getMOR(), "vm-rules-2");
		assertEquals(2, monitor.entity_list.size());
		// The VM is at index 0 because it was added before the host.
		EntityPerfInfo watched = monitor.entity_list.get(0);
		assertEquals(20, watched.refreshRate);
		for (PerfMetricId id : watched.interested_pmis) assertTrue(id.getCounterId() == 12 || id.getCounterId() == 400);

		// After the single run below, the removed host has not been sent and is no longer in the
		// list.
		monitor.RemoveHostPerfParams(host);
		sent.clear();
		// One cycle, run on the test thread, that queries vCenter for every listed entity.
		monitor.run();
		assertEquals(1, sent.size());
		assertEquals("vm-rules-2", sent.get(0).getEntityId());
		// The value comes from the performance query the run made, not from a preset field.
		assertTrue(sent.get(0).getVmStats().getCpuReady() > 0);
		assertEquals(1, monitor.entity_list.size());
		assertEquals(vm.getMOR().getVal(), monitor.entity_list.get(0).mor.getVal());
	}
}
