/*
 * Checks how SE placement is decided: host capacity and host reachability over the service's RPC
 * calls, and, inside this JVM, vCenterCloud.CheckHostDatastore's choice of datastore and the
 * charging of outstanding VM creations to their hosts. Setup registers a cloud and runs a Python
 * generator that writes the OVA, whose disk size the capacity check divides free space by. The RPC
 * test compares the results with LocalDS_0's current free space, read over a separate session. The
 * last test puts its own vCenterCloud into VC_Mgr's static cloud list and calls the service
 * implementation directly, removing the cloud again in finally.
 */
package com.melsatra.infrastructure.vcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.melsatra.protobuf.vCenterMgr.HostAccess;
import com.melsatra.protobuf.vCenterMgr.HostReachabilityReq;
import com.melsatra.protobuf.vCenterMgr.HostReachabilityRsp;
import com.melsatra.protobuf.vCenterMgr.VcenterHostCapabilityInfo;
import com.melsatra.protobuf.vCenterMgr.VcenterHostsCapabilityRsp;
import com.melsatra.protobuf.ViMgrCommon;
import com.melsatra.protobuf.ViMgrCommon.QueryHostsCapabilityReq;
import com.melsatra.protobuf.ViMgrCommon.VcenterDatastoreMode;
import com.vmware.vim25.DatastoreHostMount;
import com.vmware.vim25.DatastoreInfo;
import com.vmware.vim25.DatastoreSummary;
import com.vmware.vim25.HostMountInfo;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.VirtualMachine;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.junit.BeforeClass;
import org.junit.Test;

/** J9: SE placement checks (VcenterMgrQueryHostsCapability, VICheckHostReachability). */
public class PlacementCheckTest {

	static final String CLOUD = "issue9-j9";
	/**
	 * Absolute, because the path is passed to the service as the request's OVF path.
	 */
	static final String OVA = new File("target/issue9-se/se.ova").getAbsolutePath();
	/**
	 * The expected number of SE disks per host is LocalDS_0's free space divided by this.
	 */
	static final long OVF_DISK = 4096; // the generator's se-disk1.vmdk ovf:size
	static String dc;

	@BeforeClass
	public static void setUp() throws Exception {
		dc = Harness.registerCloud(CLOUD);
		// The generator writes into SE_IMAGE_DIR, set to the OVA's parent directory; a non-zero
		// exit code fails setup.
		ProcessBuilder pb = new ProcessBuilder("python3", "stubs/se_image/generate_se_image.py", "--imagetype", "ova");
		pb.environment().put("SE_IMAGE_DIR", new File(OVA).getParent());
		// inheritIO sends the generator's output to the test's own console, and waitFor blocks
		// until it exits.
		assertEquals(0, pb.inheritIO().start().waitFor());
	}

	/**
	 * Each host's uuid is its MOR plus "-" plus the cloud, which lets replies be matched to hosts;
	 * the request asks for 1 CPU and 1024 MB on "VM Network".
	 */
	static QueryHostsCapabilityReq.Builder query(String cloud, String... host_mors) {
		QueryHostsCapabilityReq.Builder req = QueryHostsCapabilityReq.newBuilder().setAdmin(Harness.admin())
				.setCloudUuid(cloud).setDatacenter("datacenter-2-" + cloud).setOvfPath(OVA)
				.setNumCpu(1).setMemory(1024).setSeMgmtNw("VM Network");
		for (String mor : host_mors) {
			req.addHostList(ViMgrCommon.HostInfo.newBuilder().setName(mor).setMor(mor).setUuid(mor + "-" + cloud));
		}
		return req;
	}

	/**
	 * Opens a new session on each call and logs out in finally, even if the lookup throws.
	 */
	static long freeSpace() throws Exception {
		ServiceInstance si = Harness.session();
		try {
			return ((Datastore) Harness.find(si, "Datastore", "LocalDS_0"))
					.getInfo().getFreeSpace();
		} finally {
			si.getServerConnection().logout();
		}
	}

	@Test
	public void hostsCapabilityAndReachability() throws Exception {
		long free = freeSpace(); // the real disk's free space: it drifts, so compare within 1%
		VcenterHostsCapabilityRsp rsp = Harness.call("VcenterMgrQueryHostsCapability", query(CLOUD, "host-21", "host-50").build());
		assertEquals(0, rsp.getStatus());
		assertEquals("VM Network", rsp.getSeMgmtNw());
		assertEquals(2, rsp.getHostListCount());
		for (VcenterHostCapabilityInfo h : rsp.getHostListList()) {
			assertTrue(h.getUuid(), h.getDiskOk());
			assertEquals(0, h.getCpuUsed());
			assertEquals(0, h.getMemUsed());
			// The tolerance is 1% of the expected count: a free space of 409,600,000 gives 100,000
			// disks, accepted within ±1,000.
			assertEquals(free / OVF_DISK, h.getNumSeDisk(), free / OVF_DISK / 100.0);
		}
		// Replies keep the order of the request's hosts.
		assertEquals("host-50-" + CLOUD, rsp.getHostList(1).getUuid());

		// the only datastore listed for exclusion: nothing fits
		rsp = Harness.call("VcenterMgrQueryHostsCapability", query(CLOUD, "host-34").setVcenterDsInclude(false)
				.addVcenterDsInfo(ViMgrCommon.VcenterDatastore.newBuilder().setDatastoreName("LocalDS_0")).build());
		assertEquals(0, rsp.getStatus());
		assertFalse(rsp.getHostList(0).getDiskOk());
		assertEquals(0, rsp.getHostList(0).getNumSeDisk());
		// a listed datastore that vCenter does not know is passed over
		rsp = Harness.call("VcenterMgrQueryHostsCapability", query(CLOUD, "host-34").setVcenterDsInclude(true)
				.addVcenterDsInfo(ViMgrCommon.VcenterDatastore.newBuilder().setDatastoreName("no-such-ds"))
				.addVcenterDsInfo(ViMgrCommon.VcenterDatastore.newBuilder().setDatastoreName("LocalDS_0")).build());
		// In include mode the unknown name is ignored and LocalDS_0 still counts.
		assertTrue(rsp.getHostList(0).getDiskOk());

		// A cloud that was never registered gives status 1.
		assertEquals(1, ((VcenterHostsCapabilityRsp) Harness.call("VcenterMgrQueryHostsCapability",
				query("issue9-nocloud", "host-21").build())).getStatus());

		HostReachabilityRsp reach = Harness.call("VICheckHostReachability", HostReachabilityReq.newBuilder()
				.setAdmin(Harness.admin())
				.addHosts(HostAccess.newBuilder().setHostname("127.0.0.2").setHostUuid("host-21-" + CLOUD))
				.addHosts(HostAccess.newBuilder().setHostname("127.0.0.9").setHostUuid("host-99-" + CLOUD)).build());
		assertEquals(Harness.VCENTER, reach.getVcenterUrl());
		assertTrue(reach.getHosts(0).getReachable());
		assertFalse(reach.getHosts(1).getReachable());
		assertEquals("host-99-" + CLOUD, reach.getHosts(1).getHostUuid());
		assertTrue(reach.getVcenterAccessOk());
		// No hosts are given; only the wrong password changes vcenter_access_ok to false.
		reach = Harness.call("VICheckHostReachability", HostReachabilityReq.newBuilder().setAdmin(
				Harness.admin().toBuilder().setPassword("wrong")).build());
		assertFalse(reach.getVcenterAccessOk());
	}

	static ManagedObjectReference ref(String type, String mor) {
		ManagedObjectReference ref = new ManagedObjectReference();
		ref.setType(type);
		ref.setVal(mor);
		return ref;
	}

	/**
	 * A HostSystem with no server connection whose datastore list is set by the test and whose
	 * name is its MOR value.
	 */
	static class FakeHost extends HostSystem {
		Datastore[] ds;
		FakeHost(String mor) { super(null, ref("HostSystem", mor)); }
		@Override public Datastore[] getDatastores() { return ds; }
		@Override public String getName() { return getMOR().getVal(); }
	}

	/** A datastore mounted on the given hosts, with that free space and number of VMs. */
	static Datastore ds(String mor, long free, int vms, String mode, FakeHost... hosts) {
		DatastoreInfo info = new DatastoreInfo();
		info.setFreeSpace(free);
		DatastoreSummary summary = new DatastoreSummary();
		summary.setFreeSpace(free);
		summary.setMaintenanceMode(mode);
		// Every mount is keyed by a host's MOR and marked mounted, so a datastore built with two
		// hosts is shared between them.
		DatastoreHostMount[] mounts = new DatastoreHostMount[hosts.length];
		for (int i = 0; i < hosts.length; i++) {
			mounts[i] = new DatastoreHostMount();
			mounts[i].setKey(hosts[i].getMOR());
			mounts[i].setMountInfo(new HostMountInfo());
			mounts[i].getMountInfo().setMounted(true);
		}
		// Returns the same info, summary and mount objects on every call; getVms returns an array
		// of nulls, so only its length, the VM count, matters.
		return new Datastore(null, ref("Datastore", mor)) {
			@Override public DatastoreInfo getInfo() { return info; }
			@Override public DatastoreSummary getSummary() { return summary; }
			@Override public DatastoreHostMount[] getHost() { return mounts; }
			@Override public VirtualMachine[] getVms() { return new VirtualMachine[vms]; }
			@Override public String getName() { return mor; }
			@Override public String toString() { return mor; }
		};
	}

	@Test
	public void datastoreChoiceFollowsListModeAndSpace() throws Exception {
		FakeHost h = new FakeHost("host-1");
		Datastore local = ds("ds-local", 900, 1, "normal", h);
		Datastore shared = ds("ds-shared", 500, 3, "normal", h, new FakeHost("host-2"));
		Datastore maint = ds("ds-maint", 900, 9, "inMaintenance", h);
		Datastore other = ds("ds-other", 900, 9, "normal", new FakeHost("host-2"));
		// All four are listed on host-1, including ds-other, which is mounted only on host-2, and
		// ds-maint, which is in maintenance.
		h.ds = new Datastore[] {local, shared, maint, other};
		vCenterCloud cloud = new vCenterCloud("https://127.0.0.1/sdk", "u", "p", "datacenter-2", "c");
		VcenterDatastoreMode any = VcenterDatastoreMode.VCENTER_DATASTORE_ANY;

		// With no list, ds-maint and ds-other drop out; of ds-local (1 VM) and ds-shared (3 VMs),
		// the one with more VMs wins.
		assertSame(shared, cloud.CheckHostDatastore(h, null, true, any, 100)); // mounted here, normal: most VMs
		// The include list matches names without regard to case.
		assertSame(local, cloud.CheckHostDatastore(h, new String[] {"DS-LOCAL"}, true, any, 100));
		// With false the list excludes, leaving ds-local.
		assertSame(local, cloud.CheckHostDatastore(h, new String[] {"ds-shared"}, false, any, 100));
		// With both excluded and the other two disqualified, nothing is left.
		assertNull(cloud.CheckHostDatastore(h, new String[] {"ds-shared", "ds-local"}, false, any, 100));
		// ds-local is mounted on one host and ds-shared on two, which is what the local and shared
		// modes tell apart.
		assertSame(local, cloud.CheckHostDatastore(h, null, true, VcenterDatastoreMode.VCENTER_DATASTORE_LOCAL, 100));
		assertSame(shared, cloud.CheckHostDatastore(h, null, true, VcenterDatastoreMode.VCENTER_DATASTORE_SHARED, 100));
		// ds-shared's 500 is below 600.
		assertSame(local, cloud.CheckHostDatastore(h, null, true, any, 600)); // only local has more free space
		// ds-local's 900 does not satisfy a need of 900, so free space must be strictly greater.
		assertNull(cloud.CheckHostDatastore(h, null, true, any, 900));
	}

	@Test
	public void outstandingCreationsCountOnTheirHostOnly() throws Exception {
		vCenterCloud cloud = new vCenterCloud("https://" + Harness.VCENTER + "/sdk", Harness.USER, Harness.PASSWORD,
				"datacenter-2", "issue9-inflight");
		// Host 21 gets 2 + 1 = 3 cores and 1024 + 512 = 1536 MB; host 34's creation must not count
		// toward either host queried.
		int[][] creates = {{21, 2, 1024}, {21, 1, 512}, {34, 4, 4096}}; // host, cores, MB
		for (int[] c : creates) {
			VCMgrCreateVMFromOVAParams op = new VCMgrCreateVMFromOVAParams();
			op.hostMOR = "host-" + c[0];
			op.num_se_cores = c[1];
			op.numMem = c[2];
			cloud.vCenterSEVMOutstandingCreateList.add(op);
		}
		// Creates the static list and its lock under the class monitor only if nothing has created
		// them yet.
		synchronized (VC_Mgr.class) {
			if (VC_Mgr.vCenterCloudList == null) {
				VC_Mgr.vcenter_cloud_list_lock = new ReentrantReadWriteLock(true);
				VC_Mgr.vCenterCloudList = new ArrayList<vCenterCloud>();
			}
		}
		VC_Mgr.vCenterCloudList.add(cloud);
		AtomicReference<VcenterHostsCapabilityRsp> rsp = new AtomicReference<>();
		try {
			// The reply is read right after this call, so the test expects the callback to run
			// before the call returns.
			new vCenterMgrServiceImplementation().vcenterMgrQueryHostsCapability(null,
					query("issue9-inflight", "host-21", "host-42").setVcenterSeDiskSizeKB(1024 * 1024).build(), rsp::set);
		} finally {
			// Removed in finally so the static list does not keep this cloud after the test.
			VC_Mgr.vCenterCloudList.remove(cloud);
		}
		VcenterHostCapabilityInfo h21 = rsp.get().getHostList(0), h42 = rsp.get().getHostList(1);
		assertEquals(3, h21.getCpuUsed());
		assertEquals(1536, h21.getMemUsed());
		// Host 42 has no outstanding creation, so it is charged nothing.
		assertEquals(0, h42.getCpuUsed());
		assertEquals(0, h42.getMemUsed());
		long free = freeSpace(); // the controller's disk size (KB) replaces the OVF's
		// A disk of 1024 × 1024 KB is 1 GiB, so the expected count is free >> 30, within 1% but
		// never less than 1.
		assertEquals(free >> 30, h21.getNumSeDisk(), Math.max(1, (free >> 30) / 100.0));
	}
}
