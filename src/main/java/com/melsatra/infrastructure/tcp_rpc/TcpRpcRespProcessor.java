/*
 * Client-side response handling. TcpClient's thread calls process_resp to cut the byte stream into
 * marker-delimited frames and queue them, and run() hands each frame to a new thread. There the
 * handler parses a TcpRpcResponse, finds the controller TcpRpcChannel registered under service
 * name and request uuid, runs its callback and removes the registration. Frames with no registered
 * controller are dropped.
 */
package com.melsatra.infrastructure.tcp_rpc;

import com.melsatra.protobuf.TcpRpc;
import com.google.protobuf.Descriptors;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class TcpRpcRespProcessor implements TcpRespProcessor {

	/**
	 * Guarded by its own monitor; process_resp adds and run() removes, with wait/notify.
	 */
	private List<byte[]> resp_queue_ = new LinkedList<byte[]>();
	
	/**
	 * Keyed "service full name:request uuid"; an entry lives from before its request is sent until
	 * its response is handled.
	 */
	private Map<String, TcpClientRpcController> resp_cbs_ = new HashMap<String, TcpClientRpcController>();

	// A partial response is cached until its marker is received.
	private String cached_msg = "";
	
	public TcpRpcRespProcessor() {
		
	}
	
	/**
	 * Runs on TcpClient's selector thread; the cached tail is a single field, so one instance
	 * serves one connection.
	 */
	public void process_resp (byte[] data, int count) {

		// Split the cached partial response plus the new data into rpc responses
		// at the marker and queue each of them.
		// ISO-8859-1 maps every byte to one char, so string indexes match byte offsets.
		String str_data = cached_msg + new String(data, 0, count, StandardCharsets.ISO_8859_1);
		String marker = "##AviRespMarker##";
		int start_index = 0;
		int pos = 0;
		int bytes_processed = 0;
	
		// Extract the rpc responses
		while ((pos = str_data.indexOf(marker, start_index)) != -1) {
			String msg_resp = str_data.substring(start_index, pos);
			// ISO-8859-1 turns each char back into the byte it came from, giving the exact frame
			// bytes.
			byte[] resp_data  = msg_resp.getBytes(StandardCharsets.ISO_8859_1);
			
			synchronized (resp_queue_) {
				resp_queue_.add(resp_data);
				resp_queue_.notify();
			}
			
			bytes_processed += (pos + marker.length() - start_index);
			start_index = pos + marker.length();
		}
		// Example: empty cache and data "X" + marker + "Y" (the marker is 17 chars). "X" is queued
		// and "Y" is kept for the next call.
		cached_msg = str_data.substring(start_index);
	}
	
	public void run() {
		while(true) {
			byte[] resp_;
			synchronized (resp_queue_) {
				while (resp_queue_.isEmpty()) {
					try {
						resp_queue_.wait();
					} catch(InterruptedException e){
						System.out.println("We are getting out of the TcpRpcRespProcessor thread");
						return;
					}
				}
				resp_ = resp_queue_.remove(0);
			}
			// Catches an interrupt that did not arrive during wait().
			if(Thread.currentThread().isInterrupted()) {
            	System.out.println("We are getting out of the TcpRpcRespProcessor thread");
            	break;
            }
			TcpRpcResponseHandler handler =
					new TcpRpcResponseHandler(resp_);
			// One thread per response, so callbacks for different calls may run concurrently and
			// in any order.
			Thread handler_thread = new Thread(handler);
			handler_thread.start();
		}
	}

	/**
	 * Called by TcpRpcChannel before send_data, so a fast response still finds its controller; the
	 * key matches what the server echoes back.
	 */
	void register_resp_cb(TcpClientRpcController controller) {
		String rsp_cb_key = controller.service().getDescriptorForType().getFullName() + ":" +
				controller.request().getUuid();
		synchronized (resp_cbs_) {
			resp_cbs_.put(rsp_cb_key, controller);
		}
	}
	
	class TcpRpcResponseHandler implements Runnable {

		private byte[] resp_bytes_;
		private TcpRpc.TcpRpcResponse resp_;

		public TcpRpcResponseHandler(byte[] resp) {
			resp_bytes_ = resp;
		}

		@Override
		public void run() {
			try {
				parse_response();
				handle_response();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		private void parse_response() throws InvalidProtocolBufferException {
			resp_ = TcpRpc.TcpRpcResponse.newBuilder().mergeFrom(resp_bytes_).build();
		}
		
		/**
		 * Returns false when no controller waits for this key, true once its callback has run.
		 */
		public boolean handle_response() throws InvalidProtocolBufferException {
			String rsp_cb_key = resp_.getServiceName() + ":" +
						resp_.getRequestUuid();
			TcpClientRpcController controller = null;
			synchronized (resp_cbs_) {
				controller = resp_cbs_.get(rsp_cb_key);
			}
			if (controller == null) {
				return false;
			}
			// A non-zero status is the server's error reply, and the callback gets null.
			if (resp_.getStatus() != 0) {
				// The server could not handle the request: no response.
				controller.callback().run(null);
				synchronized (resp_cbs_) {
					resp_cbs_.remove(rsp_cb_key);
				}
				return true;
			}
			// The method is resolved from the name echoed in the response, and its response
			// prototype decodes the body.
			Descriptors.MethodDescriptor method =
					controller.service().getDescriptorForType().findMethodByName(
							resp_.getMethodName());
			Message response =
					controller.service().getResponsePrototype(method).
						newBuilderForType().
						mergeFrom(resp_.getResponseData()).build();

			controller.callback().run(response);
			
			synchronized (resp_cbs_) {
				controller = resp_cbs_.remove(rsp_cb_key);
			}
			return true;
		}
		

	}


}
