package com.melsatra.infrastructure.tcp_rpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.melsatra.protobuf.Test.PingReq;
import com.melsatra.protobuf.Test.PingRsp;
import com.melsatra.protobuf.Test.OneWayReq;

import org.junit.Test;

import controller.Controller;

/** T1: the test RPC server on localhost:7001. */
public class TcpServerTest {

	@Test
	public void pingIsAnsweredAndOneWayIsTaken() throws Exception {
		TcpServer.main(new String[0]);
		PingRsp rsp = (PingRsp) Controller.call(Controller.TEST_PORT, "Ping",
				PingReq.newBuilder().setUuid("u1").setCount(1).build(), 30000);
		assertEquals(0, rsp.getStatus());
		assertEquals("Java Monsieur Alive!!!", rsp.getIAmAlive());
		assertNull(Controller.call(Controller.TEST_PORT, "OneWay",
				OneWayReq.newBuilder().setNotification("hello").setUuid("u2").build(), 30000));
	}
}
