/*
 * Implements the generated test RPC service used to exercise the TCP server. ping builds a reply
 * with status 0 and a fixed alive message, prints the request's uuid and count, and hands the
 * reply to the callback. oneWay prints the request's fields and completes its callback with null.
 * The create, update, delete, pong and vcenter overrides have empty bodies.
 */
package com.melsatra.infrastructure.tcp_rpc.test;

import com.melsatra.protobuf.Common;
import com.melsatra.protobuf.CrudRpc;
import com.melsatra.protobuf.Test;
import com.google.protobuf.RpcCallback;
import com.google.protobuf.RpcController;

public class TestRpcServiceImpl extends Test.TestRpcService {

    @Override
    public void create(RpcController controller, CrudRpc.CreateReq request,
                       RpcCallback<CrudRpc.CreateRsp> done) {
    }

    @Override
    public void update(RpcController controller, CrudRpc.UpdateReq request,
                       RpcCallback<CrudRpc.UpdateRsp> done) {
    }

    @Override
    public void delete(RpcController controller, CrudRpc.DeleteReq request,
                       RpcCallback<CrudRpc.DeleteRsp> done) {
    }

    /**
     * The reply is fully built and the log lines printed before done.run. That call is the only
     * way the response leaves this method.
     */
    @Override
    public void ping(RpcController controller, Test.PingReq request, RpcCallback<Test.PingRsp> done) {
        Test.PingRsp rsp = Test.PingRsp.newBuilder()
                             .setStatus(0)
                             .setIAmAlive("Java Monsieur Alive!!!")
                             .build();
        System.out.println("Ping request rcvd, response sent");
        System.out.println("Ping uuid=" + request.getUuid() + " count=" + request.getCount());

        done.run(rsp);
    }

    @Override
    public void pong(RpcController controller, Test.PongReq request, RpcCallback<Test.PongRsp> done) {
    }

	@Override
	public void vcenter(RpcController controller, Test.VcenterConnectReq request,
			RpcCallback<Test.VcenterConnectResp> done) {
	}
	
	@Override
	public void oneWay(RpcController controller, Test.OneWayReq request,
			RpcCallback<Common.VoidResponse> done) {
		System.out.println("OneWay request rcvd, response sent");
        System.out.println("OneWay notification=" + request.getNotification() + " count=" + request.getUuid());
		// The callback is completed with null rather than a Common.VoidResponse message.
		done.run(null);
	}

}
