/*
 * Contract for consuming bytes a TcpServer read from one socket; implementations also run as
 * threads.
 */
package com.melsatra.infrastructure.tcp_rpc;

import java.nio.channels.SocketChannel;

public interface TcpRequestProcessor extends Runnable{
	public void process_req (TcpServer server, SocketChannel socket,
			byte[] data, int count);
}
