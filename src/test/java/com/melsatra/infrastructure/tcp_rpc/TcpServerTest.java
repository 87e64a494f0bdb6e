/*
 * Exercises the RPC server started on port 7001 and a TcpClient talking to a plain listener,
 * checking the marker framing: each serialized request ends with REQ_MARKER and each response with
 * RESP_MARKER. Tests write raw frames over plain sockets through send, read replies back through
 * read, and parse them as TcpRpcRequest or TcpRpcResponse protobufs. Servers, clients and response
 * processors run on daemon threads from start, and await polls conditions such as a connected
 * client or a closed channel. The shared server is started once, before any test runs.
 */
package com.melsatra.infrastructure.tcp_rpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.protobuf.ByteString;
import com.melsatra.protobuf.TcpRpc.TcpRpcRequest;
import com.melsatra.protobuf.TcpRpc.TcpRpcResponse;
import com.melsatra.protobuf.Test.PingReq;
import com.melsatra.protobuf.Test.PingRsp;
import com.melsatra.protobuf.Test.OneWayReq;
import com.melsatra.protobuf.Test.TestRpcService;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.Test;

import controller.Controller;

/** T1: the test RPC server on localhost:7001, and the framing of its requests and responses. */
public class TcpServerTest {

	/**
	 * Appended after every serialized request; a reader treats the bytes before it as one frame.
	 */
	private static final String REQ_MARKER = "##AviReqMarker##";
	/**
	 * Ends every response frame, so a response is complete only once these bytes arrive.
	 */
	private static final String RESP_MARKER = "##AviRespMarker##";

	/**
	 * Runs once before all tests; the tests that connect to port 7001 depend on TcpServer.main
	 * having started the server there.
	 */
	@BeforeClass
	public static void startServer() {
		TcpServer.main(new String[0]);
	}

	@Test
	public void pingIsAnsweredAndOneWayIsTaken() throws Exception {
		// A full round trip through Controller with a 30 s timeout; a successful Ping answers
		// status 0 and a fixed alive string.
		PingRsp rsp = (PingRsp) Controller.call(Controller.TEST_PORT, "Ping",
				PingReq.newBuilder().setUuid("u1").setCount(1).build(), 30000);
		assertEquals(0, rsp.getStatus());
		assertEquals("Java Monsieur Alive!!!", rsp.getIAmAlive());
		// A one-way rpc gets no reply, so Controller.call returns null instead of waiting for a
		// response.
		assertNull(Controller.call(Controller.TEST_PORT, "OneWay",
				OneWayReq.newBuilder().setNotification("hello").setUuid("u2").build(), 30000));
	}

	@Test
	public void requestSplitAcrossReadsIsNotMixedWithAnotherClients() throws Exception {
		// Two connections to one server, to show the server keeps a separate partial-frame buffer
		// per connection.
		try (Socket a = new Socket("localhost", 7001); Socket b = new Socket("localhost", 7001)) {
			byte[] fa = request("TestRpcService", "Ping", "uA", PingReq.getDefaultInstance().toByteString());
			// Only the first 5 bytes of A's frame and no marker, so the server holds an unfinished
			// request for A.
			a.getOutputStream().write(fa, 0, 5);
			// Gives the server time to read A's partial bytes before B's complete request arrives.
			Thread.sleep(300);
			send(b, request("TestRpcService", "Ping", "uB", PingReq.getDefaultInstance().toByteString()));
			// B's reply carries B's uuid, so A's pending bytes were not prepended to B's frame.
			assertEquals("uB", TcpRpcResponse.parseFrom(read(b, RESP_MARKER)).getRequestUuid());
			// The rest of A's frame plus the marker completes A; joined with the first 5 bytes it
			// parses as A's request.
			send(a, Arrays.copyOfRange(fa, 5, fa.length));
			assertEquals("uA", TcpRpcResponse.parseFrom(read(a, RESP_MARKER)).getRequestUuid());
		}
	}

	@Test
	public void requestThatCannotBeServedIsAnsweredWithAnError() throws Exception {
		// Three requests that cannot be served: an unknown method, an unknown service, and raw
		// bytes in place of a serialized PingReq.
		byte[][] requests = {
			request("TestRpcService", "NoSuchRpc", "u5", PingReq.getDefaultInstance().toByteString()),
			request("NoSuchService", "Ping", "u6", PingReq.getDefaultInstance().toByteString()),
			request("TestRpcService", "Ping", "u7", ByteString.copyFrom(new byte[] {0x0a, 0x05, 'a'}))};
		for (byte[] req : requests) {
			// A fresh connection per request, so each error reply is read on its own.
			try (Socket s = new Socket("localhost", 7001)) {
				send(s, req);
				TcpRpcResponse rsp = TcpRpcResponse.parseFrom(read(s, RESP_MARKER));
				// Even a failed request is answered with its own uuid, recovered by parsing the
				// bytes that were sent.
				assertEquals(TcpRpcRequest.parseFrom(req).getUuid(), rsp.getRequestUuid());
				// Any status other than 0, the success value seen for Ping, marks the failure.
				assertNotEquals(0, rsp.getStatus());
			}
		}
	}

	@Test
	public void serverClosesConnectionWhosePeerLeavesDuringAReply() throws Exception {
		// Completed with the server-side channel on the processor's first callback, so the test
		// can send on that connection.
		final CompletableFuture<SocketChannel> accepted = new CompletableFuture<SocketChannel>();
		int port;
		// Port 0 asks for a free port; the probe socket is closed at once so TcpServer can bind
		// the same port.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		// A processor that only records the channel; its run loop does nothing.
		TcpServer server = new TcpServer(InetAddress.getByName("localhost"), port, new TcpRequestProcessor() {
			public void process_req(TcpServer server, SocketChannel socket, byte[] data, int count) {
				accepted.complete(socket);
			}
			public void run() {
			}
		});
		start(server);
		Socket peer = new Socket("localhost", port);
		// One byte is enough to trigger process_req and hand over the channel.
		peer.getOutputStream().write(1);
		SocketChannel channel = accepted.get(10, TimeUnit.SECONDS);
		// More than the socket buffers hold, so the reply is still pending when the peer leaves.
		server.send_data(new byte[64 << 20], channel);
		// Lets the server start writing before the peer disconnects mid-reply.
		Thread.sleep(500);
		peer.close();
		// The server must close the channel once the peer is gone; await allows up to 10 s.
		await(() -> !channel.isOpen());
	}

	@Test
	public void clientTakesSplitAndFailedResponsesAndReconnects() throws Exception {
		// Stands where the RPC server would be; the 10 s accept timeout makes a missing connect
		// fail the test instead of hanging it.
		try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getByName("localhost"))) {
			listener.setSoTimeout(10000);
			// The response processor runs on its own thread and completes callbacks as responses
			// arrive.
			TcpRpcRespProcessor resp_processor = new TcpRpcRespProcessor();
			start(resp_processor);
			TcpClient client = new TcpClient(InetAddress.getByName("localhost"), listener.getLocalPort(),
					resp_processor);
			start(client);
			Socket peer = listener.accept();
			// Calls are issued only after the client reports a connection.
			await(client::connected);
			TestRpcService stub = TestRpcService.newStub(new TcpRpcChannel(client));

			// The response's marker comes in a later read than its data.
			CompletableFuture<PingRsp> split = new CompletableFuture<PingRsp>();
			// The callback completes the future with whatever response the client delivers.
			stub.ping(new TcpClientRpcController(stub), PingReq.getDefaultInstance(), split::complete);
			// The peer receives the request framed with REQ_MARKER, exactly as the server would.
			TcpRpcRequest req = TcpRpcRequest.parseFrom(read(peer, REQ_MARKER));
			peer.getOutputStream().write(response(req, 0).setResponseData(
					PingRsp.newBuilder().setIAmAlive("yes").build().toByteString()).build().toByteArray());
			// Separates the response bytes from their marker, so the client has to keep partial
			// data between reads.
			Thread.sleep(300);
			peer.getOutputStream().write(RESP_MARKER.getBytes(StandardCharsets.ISO_8859_1));
			assertEquals("yes", split.get(10, TimeUnit.SECONDS).getIAmAlive());

			// A response with an error status leaves the callback without a response.
			CompletableFuture<PingRsp> failed = new CompletableFuture<PingRsp>();
			stub.ping(new TcpClientRpcController(stub), PingReq.getDefaultInstance(), failed::complete);
			req = TcpRpcRequest.parseFrom(read(peer, REQ_MARKER));
			// Status 1 and no response data; the marker follows in the same burst.
			peer.getOutputStream().write(response(req, 1).build().toByteArray());
			peer.getOutputStream().write(RESP_MARKER.getBytes(StandardCharsets.ISO_8859_1));
			// A failed call still runs the callback, but with null.
			assertNull(failed.get(10, TimeUnit.SECONDS));

			// After the peer closes the connection, reconnect makes a new one.
			peer.close();
			// The client notices the closed connection and reports it before reconnect is called.
			await(() -> !client.connected());
			client.reconnect();
			// reconnect opens a new connection, accepted on the same listener.
			try (Socket again = listener.accept()) {
				await(client::connected);
			}
		}
	}

	/**
	 * Serialized request only; send adds the marker.
	 */
	private static byte[] request(String service, String rpc, String uuid, ByteString data) {
		return TcpRpcRequest.newBuilder().setServiceName(service).setMethodName(rpc).setUuid(uuid)
				.setRequestData(data).build().toByteArray();
	}

	/**
	 * Echoes service, method and uuid from the request so the client can match the response to its
	 * pending call.
	 */
	private static TcpRpcResponse.Builder response(TcpRpcRequest req, int status) {
		return TcpRpcResponse.newBuilder().setServiceName(req.getServiceName())
				.setMethodName(req.getMethodName()).setRequestUuid(req.getUuid()).setStatus(status);
	}

	private static void send(Socket s, byte[] frame) throws IOException {
		s.getOutputStream().write(frame);
		s.getOutputStream().write(REQ_MARKER.getBytes(StandardCharsets.ISO_8859_1));
	}

	/** Reads one frame from a plain socket, without its marker. */
	private static byte[] read(Socket s, String marker) throws IOException {
		// A 10 s read timeout, so a reply that never comes fails the test.
		s.setSoTimeout(10000);
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// ISO-8859-1 maps each byte to exactly one char, so endsWith compares the marker byte for
		// byte; the buffer is checked after every byte read.
		while (!buf.toString(StandardCharsets.ISO_8859_1).endsWith(marker)) {
			int b = s.getInputStream().read();
			if (b == -1) {
				// The peer closed before a whole frame arrived.
				throw new EOFException();
			}
			buf.write(b);
		}
		// Drops the trailing marker; for a 20-byte frame plus a 17-byte marker, 37 bytes are read
		// and 20 returned.
		return Arrays.copyOf(buf.toByteArray(), buf.size() - marker.length());
	}

	private static void start(Runnable r) {
		Thread t = new Thread(r);
		// Daemon, so threads still looping after a test do not keep the JVM alive.
		t.setDaemon(true);
		t.start();
	}

	private static void await(BooleanSupplier condition) throws InterruptedException {
		// Polls every 20 ms for up to 10 s, then asserts once more, so a condition still false at
		// the deadline fails the test.
		long deadline = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
			Thread.sleep(20);
		}
		assertTrue(condition.getAsBoolean());
	}
}
