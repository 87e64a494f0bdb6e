// Stand-in for the controller side of the vCenter manager service (for tests and manual runs).
// listen: the peer that receives the service's notifications (VIMgrService, localhost:5008) and
//         metrics (MetricsListenerService, localhost:5009); prints each message received.
// call:   sends one RPC to vCenterMgrService (localhost:5007) or TestRpcService (localhost:7001)
//         and prints the answer.
// Built on the project's tcp_rpc classes and the generated protobuf stubs; one file, so it also
// runs by single-file source launch.
package controller;

import com.google.protobuf.Descriptors;
import com.google.protobuf.Message;
import com.google.protobuf.RpcCallback;
import com.google.protobuf.RpcChannel;
import com.google.protobuf.RpcController;
import com.google.protobuf.Service;
import com.google.protobuf.TextFormat;
import com.melsatra.infrastructure.tcp_rpc.TcpClient;
import com.melsatra.infrastructure.tcp_rpc.TcpClientRpcController;
import com.melsatra.infrastructure.tcp_rpc.TcpRpcChannel;
import com.melsatra.infrastructure.tcp_rpc.TcpRpcRequestProcessor;
import com.melsatra.infrastructure.tcp_rpc.TcpRpcRespProcessor;
import com.melsatra.infrastructure.tcp_rpc.TcpServer;
import com.melsatra.protobuf.Common;
import com.melsatra.protobuf.MetricsAgentRpc;
import com.melsatra.protobuf.Test;
import com.melsatra.protobuf.VIMgr;
import com.melsatra.protobuf.vCenterMgr;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class Controller {

	public static final int VCENTER_MGR_PORT = 5007;
	public static final int VIMGR_PORT = 5008;
	public static final int METRICS_PORT = 5009;
	public static final int TEST_PORT = 7001;

	static final String USAGE =
		"usage: Controller listen\n" +
		"         serve VIMgrService on localhost:5008 and MetricsListenerService on localhost:5009,\n" +
		"         print each message received\n" +
		"       Controller call <port> <Rpc> ['<request in protobuf text format>'] [timeout_seconds]\n" +
		"         send one request; port 5007: vCenterMgrService, 7001: TestRpcService\n" +
		"         (5008, 5009: the listeners); default timeout 300 s\n";

	// ---------------------------------------------------------------- listen

	/** One message received by a listener. */
	public static final class Received {
		public final String service;
		public final String rpc;
		public final Message message;

		Received(String service, String rpc, Message message) {
			this.service = service;
			this.rpc = rpc;
			this.message = message;
		}

		@Override
		public String toString() {
			return service + "." + rpc + " {\n" + TextFormat.printer().printToString(message) + "}";
		}
	}

	private static final Set<Integer> listening_ = new HashSet<Integer>();
	private static final List<Received> received_ = new LinkedList<Received>();
	private static volatile boolean print_ = false;
	private static volatile boolean keep_ = true;

	/**
	 * Starts the VIMgrService listener on localhost:5008 and the MetricsListenerService listener
	 * on localhost:5009, once per JVM (later calls return at once). Each message received is
	 * kept for nextReceived(). Throws if a port cannot be bound.
	 */
	public static synchronized void startListeners() throws IOException {
		startListener(VIMGR_PORT, VIMgr.VIMgrService.newStub(null));
		startListener(METRICS_PORT, MetricsAgentRpc.MetricsListenerService.newStub(null));
	}

	/**
	 * Waits up to timeout_ms for a message of the rpc named (any rpc if null), removes it from
	 * the received ones and returns it; null on timeout. Others stay for later calls.
	 */
	public static Received nextReceived(String rpc, long timeout_ms) throws InterruptedException {
		long deadline = System.currentTimeMillis() + timeout_ms;
		synchronized (received_) {
			while (true) {
				Iterator<Received> it = received_.iterator();
				while (it.hasNext()) {
					Received r = it.next();
					if (rpc == null || r.rpc.equals(rpc)) {
						it.remove();
						return r;
					}
				}
				long left = deadline - System.currentTimeMillis();
				if (left <= 0) {
					return null;
				}
				received_.wait(left);
			}
		}
	}

	/** Drops every message received so far. */
	public static void clearReceived() {
		synchronized (received_) {
			received_.clear();
		}
	}

	private static void startListener(int port, Service proto) throws IOException {
		if (listening_.contains(port)) {
			return;
		}
		// One handler thread keeps the messages in arrival order.
		TcpRpcRequestProcessor req_processor = new TcpRpcRequestProcessor(1);
		// The constructor binds the port.
		TcpServer server = new TcpServer(InetAddress.getByName("localhost"), port, req_processor);
		req_processor.registerService(new Listener(proto));
		start_daemon(req_processor, "listener-" + port + "-requests");
		start_daemon(server, "listener-" + port);
		listening_.add(port);
	}

	private static void received(Received r) {
		if (print_) {
			System.out.println(TcpRpcRequestProcessor.getCurrentTimeStamp() + " " + r);
		}
		if (keep_) {
			synchronized (received_) {
				received_.add(r);
				received_.notifyAll();
			}
		}
	}

	/**
	 * Serves every rpc of a generated service: takes the descriptors and prototypes from the
	 * service's stub, hands each request to received() and answers with the empty response
	 * (VoidResponse, which the request processor does not send).
	 */
	static final class Listener implements Service {
		private final Service proto_;

		Listener(Service proto) {
			proto_ = proto;
		}

		@Override
		public Descriptors.ServiceDescriptor getDescriptorForType() {
			return proto_.getDescriptorForType();
		}

		@Override
		public void callMethod(Descriptors.MethodDescriptor method, RpcController controller,
				Message request, RpcCallback<Message> done) {
			received(new Received(method.getService().getName(), method.getName(), request));
			done.run(proto_.getResponsePrototype(method));
		}

		@Override
		public Message getRequestPrototype(Descriptors.MethodDescriptor method) {
			return proto_.getRequestPrototype(method);
		}

		@Override
		public Message getResponsePrototype(Descriptors.MethodDescriptor method) {
			return proto_.getResponsePrototype(method);
		}
	}

	// ---------------------------------------------------------------- call

	/** The generated stub of the service served on a port. */
	static Service stub(int port, RpcChannel channel) {
		switch (port) {
		case VCENTER_MGR_PORT:
			return vCenterMgr.vCenterMgrService.newStub(channel);
		case VIMGR_PORT:
			return VIMgr.VIMgrService.newStub(channel);
		case METRICS_PORT:
			return MetricsAgentRpc.MetricsListenerService.newStub(channel);
		case TEST_PORT:
			return Test.TestRpcService.newStub(channel);
		default:
			throw new IllegalArgumentException("no service known on port " + port +
					" (5007, 5008, 5009, 7001)");
		}
	}

	/** The rpc named (exact name, else ignoring case) of the service on a port. */
	public static Descriptors.MethodDescriptor method(int port, String rpc) {
		Descriptors.ServiceDescriptor service = stub(port, null).getDescriptorForType();
		Descriptors.MethodDescriptor method = service.findMethodByName(rpc);
		if (method == null) {
			for (Descriptors.MethodDescriptor m : service.getMethods()) {
				if (m.getName().equalsIgnoreCase(rpc)) {
					method = m;
				}
			}
		}
		if (method == null) {
			throw new IllegalArgumentException("no rpc " + rpc + " in " + service.getName());
		}
		return method;
	}

	/** Parses a request for the rpc from protobuf text format. */
	public static Message parseRequest(int port, String rpc, String text)
			throws TextFormat.ParseException {
		Descriptors.MethodDescriptor method = method(port, rpc);
		Message.Builder builder =
				stub(port, null).getRequestPrototype(method).newBuilderForType();
		TextFormat.merge(text, builder);
		return builder.build();
	}

	static boolean isOneWay(Descriptors.MethodDescriptor method) {
		return method.getOutputType().getFullName().equals(
				Common.VoidResponse.getDescriptor().getFullName());
	}

	/**
	 * Sends one request to the service on localhost:port and returns its response, or null for a
	 * one-way rpc (VoidResponse) once the request has reached the server. Throws IOException if the
	 * client cannot connect or no answer comes within timeout_ms.
	 */
	public static Message call(int port, String rpc, Message request, long timeout_ms)
			throws IOException, InterruptedException {
		return call(port, rpc, request, timeout_ms, true);
	}

	static Message call(int port, String rpc, Message request, long timeout_ms, boolean close)
			throws IOException, InterruptedException {
		Descriptors.MethodDescriptor method = method(port, rpc);
		if (request.getDescriptorForType() != method.getInputType()) {
			throw new IllegalArgumentException(method.getName() + " takes " +
					method.getInputType().getName() + ", not " +
					request.getDescriptorForType().getName());
		}
		if (!request.isInitialized()) {
			// The channel would drop it silently.
			throw new IllegalArgumentException("request not initialized: " +
					request.findInitializationErrors());
		}
		long deadline = System.currentTimeMillis() + timeout_ms;

		RespProcessor resp_processor = new RespProcessor();
		Thread resp_thread = start_daemon(resp_processor, "controller-resp-" + port);
		TcpClient client = new TcpClient(InetAddress.getByName("localhost"), port, resp_processor);
		Thread client_thread = start_daemon(client, "controller-client-" + port);
		try {
			// The channel drops a call made before the client is connected.
			while (!client.connected()) {
				if (System.currentTimeMillis() > deadline) {
					throw new IOException("could not connect to localhost:" + port);
				}
				Thread.sleep(10);
			}

			Service stub = stub(port, new TcpRpcChannel(client));
			TcpClientRpcController controller = new TcpClientRpcController(stub);
			final CompletableFuture<Message> result = new CompletableFuture<Message>();
			stub.callMethod(method, controller, request, new RpcCallback<Message>() {
				@Override
				public void run(Message response) {
					result.complete(response);
				}
			});

			if (isOneWay(method)) {
				if (result.isDone()) {
					throw new IOException("call dropped: client not connected to localhost:" + port);
				}
				// No reply comes for a one-way rpc: send a heartbeat (an empty frame) behind the
				// request; its answer, or the server closing the connection, shows the request
				// has been read.
				client.send_data("##AviReqMarker##".getBytes(StandardCharsets.ISO_8859_1));
				if (!resp_processor.awaitMarker(client, deadline)) {
					throw new IOException("no heartbeat answer from localhost:" + port +
							" after " + method.getName() + ": delivery not confirmed");
				}
				return null;
			}

			Message response;
			try {
				response = result.get(Math.max(1, deadline - System.currentTimeMillis()),
						TimeUnit.MILLISECONDS);
			} catch (TimeoutException e) {
				throw new IOException("no response to " + method.getName() + " from localhost:" +
						port + " within " + timeout_ms + " ms");
			} catch (java.util.concurrent.ExecutionException e) {
				throw new IOException(e.getCause());
			}
			if (response == null) {
				throw new IOException("call dropped: client not connected to localhost:" + port +
						", or the server could not serve " + method.getName());
			}
			return response;
		} finally {
			if (close) {
				client_thread.interrupt();
				resp_thread.interrupt();
			}
		}
	}

	/** The project's response processor, also noting every response marker seen. */
	static final class RespProcessor extends TcpRpcRespProcessor {
		private static final String MARKER = "##AviRespMarker##";
		private int markers_ = 0;

		@Override
		public void process_resp(byte[] data, int count) {
			String s = new String(data, 0, count, StandardCharsets.ISO_8859_1);
			synchronized (this) {
				for (int i = s.indexOf(MARKER); i != -1; i = s.indexOf(MARKER, i + 1)) {
					markers_++;
				}
				notifyAll();
			}
			super.process_resp(data, count);
		}

		synchronized boolean awaitMarker(TcpClient client, long deadline)
				throws InterruptedException {
			while (markers_ == 0 && client.connected()) {
				long left = deadline - System.currentTimeMillis();
				if (left <= 0) {
					return false;
				}
				wait(Math.min(left, 50));
			}
			return true;
		}
	}

	private static Thread start_daemon(Runnable r, String name) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		t.start();
		return t;
	}

	// ---------------------------------------------------------------- main

	public static void main(String[] args) throws Exception {
		if (args.length == 1 && args[0].equals("listen")) {
			print_ = true;
			keep_ = false;
			try {
				startListeners();
			} catch (IOException e) {
				System.err.println("cannot listen: " + e);
				System.exit(1);
			}
			System.out.println("listening: VIMgrService on localhost:" + VIMGR_PORT +
					", MetricsListenerService on localhost:" + METRICS_PORT);
			Thread.currentThread().join();
			return;
		}
		if (args.length >= 3 && args.length <= 5 && args[0].equals("call")) {
			System.exit(callMain(args));
		}
		System.err.print(USAGE);
		System.exit(2);
	}

	private static int callMain(String[] args) throws InterruptedException {
		int port;
		long timeout_ms = 300000;
		try {
			port = Integer.parseInt(args[1]);
			if (args.length == 5) {
				timeout_ms = Long.parseLong(args[4]) * 1000;
			}
		} catch (NumberFormatException e) {
			System.err.print(USAGE);
			return 2;
		}
		String rpc = args[2];
		String text = args.length >= 4 ? args[3] : "";

		Message request;
		try {
			request = parseRequest(port, rpc, text);
		} catch (TextFormat.ParseException e) {
			System.err.println("request text does not parse as " +
					method(port, rpc).getInputType().getName() + ": " + e.getMessage());
			return 2;
		} catch (IllegalArgumentException e) {
			System.err.println(e.getMessage());
			return 2;
		}
		String name = method(port, rpc).getName();
		try {
			Message response = call(port, name, request, timeout_ms, false);
			if (response == null) {
				System.out.println(name + ": request sent (one-way rpc, no response)");
			} else {
				String out = TextFormat.printer().printToString(response);
				System.out.println(name + " response (" +
						response.getDescriptorForType().getName() + "):" +
						(out.isEmpty() ? " (empty)" : ""));
				System.out.print(out);
			}
			return 0;
		} catch (IOException | IllegalArgumentException e) {
			System.err.println(name + " failed: " + e.getMessage());
			return 1;
		}
	}
}
