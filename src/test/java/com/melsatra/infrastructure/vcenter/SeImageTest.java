package com.melsatra.infrastructure.vcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melsatra.protobuf.Common.NullObj;
import com.melsatra.protobuf.ViMgrCommon.FAULT_API_TYPE;
import com.melsatra.protobuf.ViMgrCommon.VCENTER_MGR_STATUS;
import com.melsatra.protobuf.ViMgrCommon.VIFaultInjection;
import com.melsatra.protobuf.vCenterMgr.VIGetDCDetailsReq;
import com.melsatra.protobuf.vCenterMgr.VIGetDCDetailsRsp;

import java.io.File;

import org.junit.Test;

/** J10: VICreateSeOvaForCloud runs the SE image generator; a failure runs its cleanup. */
public class SeImageTest {

	static int createSeOva(String cloud_uuid) throws Exception {
		VIGetDCDetailsRsp rsp = Harness.call("VICreateSeOvaForCloud", VIGetDCDetailsReq.newBuilder()
				.setAdmin(Harness.admin()).setCloudUuid(cloud_uuid).setDatacenter("datacenter-2-" + cloud_uuid).build());
		assertEquals(cloud_uuid, rsp.getCloudUuid());
		return rsp.getStatus();
	}

	@Test
	public void seImageIsBuiltAndAFailureCleansUp() throws Exception {
		// A success is remembered for the life of the process: start from a new one.
		Harness.startService();
		Harness.call("KillVcenter", NullObj.getDefaultInstance());
		for (int i = 0; i < 300 && Harness.listening("localhost", 5007); i++) Thread.sleep(100);
		Harness.registerCloud("se-image-cloud");
		File dir = new File(Harness.SE_IMAGE_DIR);

		assertEquals(1, createSeOva("se-image-no-such-cloud"));

		// The generator runs, then the injected fault fails the job: the cleanup removes the package.
		dir.mkdirs();
		new File(dir, "se.ova").createNewFile();
		Harness.call("VcenterMgrFault", VIFaultInjection.newBuilder().setApi(FAULT_API_TYPE.SIMULATE_OVA_ERR)
				.setStatus(VCENTER_MGR_STATUS.SEVM_INVALID_DATA).setCount(1).build());
		assertEquals(1, createSeOva("se-image-cloud"));
		assertFalse(new File(dir, "se.ova").exists());
		assertFalse(new File(dir, "se.ovf").exists());

		assertEquals(0, createSeOva("se-image-cloud"));
		for (String f : new String[] {"se.ova", "se.ovf", "se-disk1.vmdk"}) {
			assertTrue(f, new File(dir, f).length() > 0);
		}
	}
}
