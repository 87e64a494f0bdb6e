/*
 * Checks cloud registration and the controller-IP rules of VC_Mgr. The first test goes through
 * Harness to the service process; the other two call VC_Mgr directly in this JVM and overwrite its
 * static fields, with the cloud-list test putting the originals back in a finally block.
 * Registering a cloud makes later calls that name its datacenter id answer for it.
 */
package com.melsatra.infrastructure.vcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.melsatra.protobuf.ViMgrCommon.VIControllerIps;
import com.melsatra.protobuf.ViMgrCommon.VIMGR_STATUS;
import com.melsatra.protobuf.ViMgrCommon.VIValidateVcenterReq;
import com.melsatra.protobuf.ViMgrCommon.VIValidateVcenterRsp;
import com.melsatra.protobuf.vCenterMgr.VIGetDCDetailsReq;
import com.melsatra.protobuf.vCenterMgr.VIGetDCDetailsRsp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.junit.Test;

/** J2: cloud registration through the RPC port; the cloud list and the controller IPs it keeps (in-JVM). */
public class CloudRegistrationTest {

	/**
	 * Sends one controller IP with the registration request.
	 */
	static VIValidateVcenterRsp validate(String dc, String cloud_uuid) throws Exception {
		return Harness.call("VIValidateVcenter", VIValidateVcenterReq.newBuilder().setAdmin(Harness.admin())
				.setDatacenter(dc).setCloudUuid(cloud_uuid).addControllerIps("10.20.0.1").build());
	}

	@Test
	public void validateRegistersTheCloudOfANamedDatacenter() throws Exception {
		VIValidateVcenterRsp rsp = validate(Harness.DC, "j2-cloud");
		assertEquals(VIMGR_STATUS.VIMGR_SUCCESS, rsp.getStatus());
		// The datacenter id is the datacenter's managed object id, "datacenter-2", joined by "-"
		// to the cloud uuid.
		assertEquals("datacenter-2-j2-cloud", rsp.getDiscoveryDcUuid());
		assertEquals("6.5", rsp.getApiVersion());
		assertTrue(rsp.getVcenterName(), rsp.getVcenterName().contains("vCenter Server"));

		// the cloud now answers for its datacenter id
		VIGetDCDetailsRsp dc = Harness.call("VIGetDCDetails", VIGetDCDetailsReq.newBuilder()
				.setAdmin(Harness.admin()).setDatacenter(rsp.getDiscoveryDcUuid()).setCloudUuid("j2-cloud").build());
		assertEquals(0, dc.getStatus());
		assertEquals(Harness.DC, dc.getDcInfo().getName());

		// A datacenter name the vCenter lacks fails and leaves the id unset.
		VIValidateVcenterRsp none = validate("j2-no-such-dc", "j2-cloud-2");
		assertEquals(VIMGR_STATUS.VIMGR_FAILURE, none.getStatus());
		assertFalse(none.hasDiscoveryDcUuid());
	}

	@Test
	public void cloudListCopiesWhileCloudsComeAndGoHoldOnlyClouds() throws Exception {
		// Saves the shared list and lock, installs fresh ones for this test, and restores the
		// originals in finally.
		List<vCenterCloud> clouds = VC_Mgr.vCenterCloudList;
		ReentrantReadWriteLock lock = VC_Mgr.vcenter_cloud_list_lock;
		VC_Mgr.vCenterCloudList = new ArrayList<vCenterCloud>();
		VC_Mgr.vcenter_cloud_list_lock = new ReentrantReadWriteLock(true);
		AtomicBoolean stop = new AtomicBoolean();
		// Keeps adding and removing clouds so that readers race with writers.
		Thread churn = new Thread(() -> {
			for (int i = 0; !stop.get(); i++) {
				vCenterCloud c = VC_Mgr.createVcenterCloud("https://127.0.0.1/sdk", "u", "p", "datacenter-2", "j2-churn-" + i);
				VC_Mgr.deleteVcenterCloud(c, "127.0.0.1", "datacenter-2");
			}
		});
		churn.start();
		try {
			// For about 2 s, copies the list through retrieveVcenterClouds and requires every
			// element to be non-null.
			for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end; ) {
				for (vCenterCloud c : VC_Mgr.retrieveVcenterClouds()) {
					assertNotNull(c);
				}
			}
		} finally {
			stop.set(true);
			churn.join();
			VC_Mgr.vCenterCloudList = clouds;
			VC_Mgr.vcenter_cloud_list_lock = lock;
		}
	}

	@Test
	public void controllerIpsAreKeptOnceAndMatched() {
		// Starts from one known IP; the update repeats one new IP and the existing one.
		VC_Mgr.controllerIps = new CopyOnWriteArrayList<String>(Arrays.asList("10.30.0.1"));
		VC_Mgr.controllerIps_lock = new ReentrantReadWriteLock(true);
		VC_Mgr.controllerClusterUuid = "j2-cluster";
		new vCenterMgrServiceImplementation().vIUpdateControllerIps(null, VIControllerIps.newBuilder()
				.addControllerIps("10.30.0.2").addControllerIps("10.30.0.1").addControllerIps("10.30.0.2").build(), null);

		assertEquals(Arrays.asList("10.30.0.1", "10.30.0.2"), VC_Mgr.controllerIps);
		// With "Not Applicable" the IP must be in the list; a matching cluster uuid is accepted
		// even for an unlisted IP.
		assertTrue(VC_Mgr.CheckControllerIp("10.30.0.2", "Not Applicable"));
		assertFalse(VC_Mgr.CheckControllerIp("10.30.0.3", "Not Applicable"));
		assertTrue(VC_Mgr.CheckControllerIp("10.30.0.3", "j2-cluster"));
	}
}
