/*
 * Starts the service through Harness and sends the request marker over a plain socket to port
 * 5007, expecting the response marker back. It then sends KillVcenter through the RPC helper and
 * waits for the started process to end with exit code 9.
 */
package com.melsatra.infrastructure.vcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melsatra.protobuf.Common.NullObj;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** J15: the heartbeat frame is answered; KillVcenter ends the process with code 9. */
public class ProcessControlTest {

	@Test
	public void heartbeatIsAnsweredAndKillVcenterExitsWith9() throws Exception {
		Harness.startService();
		try (Socket s = new Socket("localhost", 5007)) {
			// With a 30-second read timeout, a missing reply makes the read below throw
			// SocketTimeoutException instead of blocking the test forever.
			s.setSoTimeout(30000);
			OutputStream out = s.getOutputStream();
			out.write("##AviReqMarker##".getBytes(StandardCharsets.ISO_8859_1));
			out.flush();
			InputStream in = s.getInputStream();
			byte[] buf = new byte[64];
			int n = in.read(buf);
			assertEquals("##AviRespMarker##", new String(buf, 0, n, StandardCharsets.ISO_8859_1));
		}

		Process service = Harness.service;
		Harness.call("KillVcenter", NullObj.getDefaultInstance());
		// waitFor returns false on timeout, so a process that has not ended within 30 seconds
		// fails the assertion; exitValue is read only after the process has ended.
		assertTrue(service.waitFor(30, TimeUnit.SECONDS));
		assertEquals(9, service.exitValue());
	}
}
