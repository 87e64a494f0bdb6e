package com.melsatra.infrastructure.tcp_rpc;

import com.melsatra.protobuf.Common;
import com.melsatra.protobuf.TcpRpc;
import com.google.protobuf.Descriptors;
import com.google.protobuf.Message;
import com.google.protobuf.RpcCallback;
import com.google.protobuf.RpcChannel;
import com.google.protobuf.RpcController;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.UUID;

public class TcpRpcChannel implements RpcChannel {

	private TcpClient            tcp_client_;
	private TcpRpcRespProcessor  resp_processor_;

	public TcpRpcChannel(TcpClient tcp_client) {
		tcp_client_ = tcp_client;
		resp_processor_ = (TcpRpcRespProcessor)tcp_client_.resp_processor();
	}

	@Override
	public void callMethod(final Descriptors.MethodDescriptor method,
			final RpcController controller,
			final Message request,
			final Message response,
			final RpcCallback<Message> done) {

		// Without a connection, an RPC controller or a request we cannot
		// proceed, so report an empty response and return.
		if ((!tcp_client_.connected()) ||
					(controller == null) || 
					(request == null)) {
						done.run(null);
			return;
		}

		TcpClientRpcController rpc_controller =
				(TcpClientRpcController)controller;

		// Register the callback on the RPC controller.
		rpc_controller.set_callback(done);

		// Send the request.
		try {
			send_rpc_request(method, request, rpc_controller, response);
		} catch (Exception e) {
			e.printStackTrace();
			done.run(null);
			return;
		}
	}

	private void send_rpc_request (final Descriptors.MethodDescriptor method,
			final Message request, final TcpClientRpcController rpc_controller,
			final Message response) throws IOException {

		if (!request.isInitialized()) {
			throw new IOException("Request not initialized");
		}

		TcpRpc.TcpRpcRequest rpc_request = TcpRpc.TcpRpcRequest.newBuilder()
						.setServiceName(method.getService().getFullName())
						.setMethodName(method.getName())
						.setUuid(UUID.randomUUID().toString())
						.setRequestData(request.toByteString())
						.build();

		// Register for the response before sending: it can come back before send_data returns.
		rpc_controller.set_request(rpc_request);
		// If the response is invalid or void, none comes.
		if (response != null &&
				!Common.VoidResponse.getDefaultInstance().getDescriptorForType().getName().equalsIgnoreCase(response.getDescriptorForType().getName())) {
			resp_processor_.register_resp_cb(rpc_controller);
		}

		ByteArrayOutputStream output_stream = new ByteArrayOutputStream();
        output_stream.write(rpc_request.toByteArray());
        output_stream.write(
        			"##AviReqMarker##".getBytes());
		tcp_client_.send_data(output_stream.toByteArray());
	}


}
