/*
 * Checks the VerifyLogin RPC, sent through Harness.call, in three cases: good credentials, a wrong
 * password, and an address where nothing listens. Each case checks the returned status, that
 * start_ts comes back unchanged, and the datacenter list.
 */
package com.melsatra.infrastructure.vcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melsatra.protobuf.ViMgrCommon.VIDCInfo;
import com.melsatra.protobuf.ViMgrCommon.VIMGR_STATUS;
import com.melsatra.protobuf.ViMgrCommon.VcenterLogin;
import com.melsatra.protobuf.ViMgrCommon.VcenterLoginRsp;

import org.junit.Test;

/** J1: VerifyLogin through the service's RPC port. */
public class VerifyLoginTest {

	/**
	 * Every request uses Harness.USER as the username. start_ts is a free tag that each test
	 * expects to see echoed in the response.
	 */
	static VcenterLoginRsp login(String url, String password, String start_ts) throws Exception {
		return Harness.call("VerifyLogin", VcenterLogin.newBuilder().setVcenterUrl(url)
				.setUsername(Harness.USER).setPassword(password).setStartTs(start_ts).build());
	}

	@Test
	public void loginGivesVcenterNameAndDatacenters() throws Exception {
		VcenterLoginRsp rsp = login(Harness.VCENTER, Harness.PASSWORD, "j1-ok");
		assertEquals(VIMGR_STATUS.VIMGR_SUCCESS, rsp.getStatus());
		assertEquals("j1-ok", rsp.getStartTs());
		assertTrue(rsp.getVcenterName(), rsp.getVcenterName().contains("vCenter Server"));
		// Protobuf messages compare by field value, so this passes only if one datacenter has
		// exactly the name Harness.DC and the id "datacenter-2". The list is printed if the check
		// fails.
		assertTrue(rsp.getDatacentersList().toString(), rsp.getDatacentersList().contains(
				VIDCInfo.newBuilder().setName(Harness.DC).setManagedObjectId("datacenter-2").build()));
	}

	@Test
	public void wrongPasswordAndNoListenerGiveTheirStatuses() throws Exception {
		VcenterLoginRsp bad = login(Harness.VCENTER, "wrong", "j1-bad");
		assertEquals(VIMGR_STATUS.VIMGR_BAD_CREDENTIALS, bad.getStatus());
		assertEquals("j1-bad", bad.getStartTs());
		// A rejected login still answers, with its own status and no datacenters.
		assertEquals(0, bad.getDatacentersCount());

		// nothing listens on 127.0.0.99:443
		VcenterLoginRsp none = login("127.0.0.99", Harness.PASSWORD, "j1-none");
		// A host that cannot be reached gives VIMGR_NO_HOST, which is distinct from
		// VIMGR_BAD_CREDENTIALS.
		assertEquals(VIMGR_STATUS.VIMGR_NO_HOST, none.getStatus());
		assertEquals("j1-none", none.getStartTs());
		assertEquals(0, none.getDatacentersCount());
	}
}
