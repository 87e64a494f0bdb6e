/*
 * Server-side RPC dispatch. process_req cuts each socket's byte stream into marker-delimited
 * request frames and queues them, and run(), on its own thread, takes them in order and hands each
 * to one of three thread pools. A TcpRpcRequestHandler parses the frame as a TcpRpcRequest, finds
 * the Service registered under its service name, decodes the body with that service's request
 * prototype and calls it. The callback wraps the result in a TcpRpcResponse and sends it, followed
 * by the response marker, through the originating TcpServer. Empty frames are heartbeats and get a
 * bare marker back.
 */
package com.melsatra.infrastructure.tcp_rpc;

import com.melsatra.protobuf.Common;
import com.melsatra.protobuf.TcpRpc;
import com.google.protobuf.Descriptors;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.RpcCallback;
import com.google.protobuf.Service;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TcpRpcRequestProcessor implements TcpRequestProcessor {

	/**
	 * Filled by process_req and drained by run(); its monitor guards both and carries the
	 * wait/notify handoff.
	 */
	private List<TcpServerRequest> queue_ = new LinkedList<TcpServerRequest>();

	/**
	 * Keyed by service descriptor full name, which is what TcpRpcChannel writes as a request's
	 * service name.
	 */
	private final Map<String, Service> service_map_ = new HashMap<String, Service>();

	private ExecutorService executor_;
	/**
	 * Separate pools let the named methods run without waiting behind ordinary calls in executor_.
	 */
	private ExecutorService high_priority_executor_;
	private ExecutorService long_running_executor_;

	private int thread_pool_size_;

	// We will read a partial request in the serialized format and cache it,
	// per socket, until the next valid request is received.
	private Map<SocketChannel, String> cached_msgs_ = new WeakHashMap<SocketChannel, String>();
	
	public static String getCurrentTimeStamp() {
		// A new formatter is made per call because SimpleDateFormat instances are not thread-safe.
		SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");	
		Date now = new Date();
		return sdfDate.format(now);
	}
	
	public TcpRpcRequestProcessor(int thread_pool_size) {
		thread_pool_size_ = thread_pool_size;
		executor_ = Executors.newFixedThreadPool(thread_pool_size_);

		high_priority_executor_ = Executors.newFixedThreadPool(5);
		long_running_executor_ = Executors.newFixedThreadPool(8);
	}
	
	public void process_req(TcpServer server, SocketChannel socket, 
						byte[] data, int count) {
		
		// Split the cached partial request plus the new data into rpc
		// requests at the marker and queue each of them.
		String cached_msg = cached_msgs_.getOrDefault(socket, "");
		// Holds the cached text's bytes followed by the new bytes, so frames are copied out as raw
		// bytes at the same offsets used in str_data.
		byte[] new_data = new byte[cached_msg.length() + count];

		// ISO-8859-1 maps every byte to one char, so string indexes match byte offsets.
		String str_data = cached_msg + new String(data, 0, count, StandardCharsets.ISO_8859_1);
		String marker = "##AviReqMarker##";
		int start_index = 0;
		int pos = 0;
		int bytes_processed = 0;
		System.arraycopy(cached_msg.getBytes(StandardCharsets.ISO_8859_1), 0,
				new_data, 0, cached_msg.length());
		System.arraycopy(data, 0, new_data,
				cached_msg.length(), count);

		// Extract the rpc requests
		while ((pos = str_data.indexOf(marker, start_index)) != -1) {
			String msg_req = str_data.substring(start_index, pos);
			byte[] req_data  = new byte[msg_req.length()];
			System.arraycopy(new_data, start_index, req_data,
					0, msg_req.length());
			
			synchronized (queue_) {
				queue_.add(new TcpServerRequest(server, socket, req_data));
				// Wakes one waiting run() loop per queued frame.
				queue_.notify();
			}
			
			bytes_processed += (pos + marker.length() - start_index);
			start_index = pos + marker.length();
		}
		int bytes_saved = str_data.length() - start_index;
		// The tail after the last marker, possibly empty, replaces the cached text and becomes the
		// prefix of this socket's next data.
		cached_msgs_.put(socket, str_data.substring(start_index, str_data.length()));
	}
	
	/**
	 * Loops on a dedicated thread; only an interrupt while waiting ends it.
	 */
	public void run() {
		while(true) {
			TcpServerRequest request;
			synchronized (queue_) {
				// The loop re-checks emptiness to cover spurious wakeups.
				while (queue_.isEmpty()) {
					try {
					queue_.wait();
					} catch(InterruptedException e){
						return;
					}
				}
				request = queue_.remove(0);
			}
			
			TcpRpcRequestHandler handler = new TcpRpcRequestHandler(request);
			try {
	            // Both checks parse the frame. A frame that does not parse throws here and goes to
	            // executor_, where the handler answers with status 1. Empty frames count as high
	            // priority, so heartbeats use high_priority_executor_.
	            if (handler.check_for_high_priority_method()) {
	                high_priority_executor_.execute(handler);
	                continue;
	            } else if (handler.check_for_long_running_method()) {
	                long_running_executor_.execute(handler);
	                continue;
	            }
			
				executor_.execute(handler);
			} catch (Exception ex) {
				// The request does not parse: the handler answers it with an error.
				executor_.execute(handler);
			}
		}
	}


	public void registerService(Service service) {
		synchronized (service_map_) {
			service_map_.put(service.getDescriptorForType().getFullName(),
					service);
		}
	}

	class TcpRpcRequestHandler implements Runnable {
		
		private TcpServerRequest   tcp_req_;
		private TcpRpc.TcpRpcRequest req_;
		/**
		 * Each handler owns its own builder, filled across init_resp and send_resp, so handlers
		 * never share response state.
		 */
		private TcpRpc.TcpRpcResponse.Builder resp_builder_ =
							TcpRpc.TcpRpcResponse.newBuilder();

		public TcpRpcRequestHandler(TcpServerRequest tcp_req) {
			tcp_req_ = tcp_req;
		}

		@Override
		public void run() {
			// An empty frame is a heartbeat; it gets a bare response marker and no protobuf
			// message.
			if (tcp_req_.data_.length == 0) {
				send_hb();
				return;
			}

			try {
			parse_request();

			init_resp();
			
			// false means no service is registered under the request's name; an exception means
			// the frame or its body does not parse.
			if (handle_request()) {
				return;
			}
			} catch (Exception ex) {
				
			}
			// Unknown service or method, or data that does not parse: answer
			// with a non-zero status so that the client does not wait forever.
			resp_builder_.setStatus(1);
			send_resp(Common.VoidResponse.getDefaultInstance());
		}
		/**
		 * Parses the frame itself instead of using req_, so it can run before parse_request; true
		 * for empty frames and for one named method.
		 */
		public boolean check_for_high_priority_method() throws InvalidProtocolBufferException  {
            TcpRpc.TcpRpcRequest req = null;
            if (tcp_req_.data_.length == 0) {
                return true;
            }
            req = TcpRpc.TcpRpcRequest.newBuilder().mergeFrom(tcp_req_.data_).build();
            if (req.getMethodName().equalsIgnoreCase(
                    "VcenterMgrRetrieveSEVMCreateProgress")) {
                return true;
            }
            return false;
        }

        /**
         * Consulted only when the high-priority check returned false; true for empty frames and
         * for two named methods.
         */
        public boolean check_for_long_running_method() throws InvalidProtocolBufferException  {
            TcpRpc.TcpRpcRequest req = null;
            if (tcp_req_.data_.length == 0) {
                return true;
            }
            req = TcpRpc.TcpRpcRequest.newBuilder().mergeFrom(tcp_req_.data_).build();
            if (req.getMethodName().equalsIgnoreCase("VICreateSEVM")
                    || req.getMethodName().equalsIgnoreCase("VISetMgmtIpSEVM")) {
                return true;
            }
            return false;
        }
		private void parse_request() throws InvalidProtocolBufferException {
			req_ = TcpRpc.TcpRpcRequest.newBuilder().mergeFrom(tcp_req_.data_).build();
		}
		
		/**
		 * Looks up the service under service_map_'s lock, decodes the body with the method's
		 * request prototype, and invokes the service; the reply arrives later through Callback.
		 */
		public boolean handle_request() throws InvalidProtocolBufferException {
			Service service = null;
			synchronized (service_map_) {
				service = service_map_.get(req_.getServiceName());
			}
			if (service == null) {
				return false;
			}
			Descriptors.MethodDescriptor method =
					service.getDescriptorForType().findMethodByName(
							req_.getMethodName()); 
			Message request =
					service.getRequestPrototype(method).
						newBuilderForType().
						mergeFrom(req_.getRequestData()).build();

			Callback callback = new Callback();

			//Call the service implementation.
			service.callMethod(method, null, request, callback);

			return true;
		}
		
		private class Callback implements RpcCallback<Message> {

			@Override
			public void run(Message resp) {

				// A null or VoidResponse result produces no reply; TcpRpcChannel registers no
				// waiter for VoidResponse calls, so none is expected.
				if (resp == null ||
						Common.VoidResponse.getDefaultInstance().getDescriptorForType().
							equals(resp.getDescriptorForType())) {
					return;
				}
				// Now, send the response back to the client.
				send_resp(resp);	
			}
			
		}

		private void init_resp() {
			// Initialize the response from the request.
			resp_builder_.setMethodName(req_.getMethodName());
			resp_builder_.setServiceName(req_.getServiceName());
			// The uuid is echoed so the client can match this response to its waiting controller.
			resp_builder_.setRequestUuid(req_.getUuid());
			resp_builder_.setStatus(0);
		}

		private void send_resp(Message resp) {
			try {

				if (!tcp_req_.socket_.isConnected()) {
					return;
				}

				// The body goes inside the TcpRpcResponse envelope, which is followed by the
				// marker that TcpRpcRespProcessor splits on.
				resp_builder_.setResponseData(resp.toByteString());

				ByteArrayOutputStream output_stream = new ByteArrayOutputStream();
				output_stream.write(resp_builder_.build().toByteArray());
				output_stream.write(
						"##AviRespMarker##".getBytes());
				// Written back to the socket the request arrived on.
				tcp_req_.server_.send_data(output_stream.toByteArray(),
						tcp_req_.socket_);
			} catch (IOException e) {
				e.printStackTrace();
			} 
		}
		

		/**
		 * Heartbeat reply: the marker alone, which the client splits into an empty frame.
		 */
		private void send_hb() {
			try {

				if (!tcp_req_.socket_.isConnected()) {
					return;
				}

				ByteArrayOutputStream output_stream =
						new ByteArrayOutputStream();
				output_stream.write(
						"##AviRespMarker##".getBytes());
				tcp_req_.server_.send_data(output_stream.toByteArray(),
										tcp_req_.socket_);
			} catch (IOException e) {
				e.printStackTrace();
			} 
		}
	}
}
