/*
 * Carries per-call state between TcpRpcChannel and TcpRpcRespProcessor: the service whose
 * descriptor names the call, the request whose uuid completes the lookup key, and the callback to
 * run with the response. The failure and cancel methods do nothing; failed and isCanceled report
 * false and errorText returns null.
 */
package com.melsatra.infrastructure.tcp_rpc;

import com.melsatra.protobuf.TcpRpc;
import com.google.protobuf.Message;
import com.google.protobuf.RpcCallback;
import com.google.protobuf.RpcController;
import com.google.protobuf.Service;

public class TcpClientRpcController implements RpcController {
	
	private Service service_;
	private RpcCallback<Message> cb_;
	private TcpRpc.TcpRpcRequest req_;
	
	public TcpClientRpcController(Service service) {
		service_ = service;
	}

	public Service service() {
		return service_;
	}

	public TcpRpc.TcpRpcRequest request() {
		return req_;
	}
	
	public RpcCallback<Message> callback() {
		return cb_;
	}
	
	public void set_request(TcpRpc.TcpRpcRequest req) {
		req_ = req;
	}

	public void set_callback(RpcCallback<Message> cb) {
		cb_ = cb;
	}

	@Override
	public void reset() {
	}

	@Override
	public boolean failed() {
		return false;
	}

	@Override
	public String errorText() {
		return null;
	}

	@Override
	public void startCancel() {
	}

	@Override
	public void setFailed(String reason) {
	}

	@Override
	public boolean isCanceled() {
		return false;
	}

	@Override
	public void notifyOnCancel(RpcCallback<Object> callback) {
	}

}
