/*
 * Contract for consuming bytes TcpClient read; implementations also run as threads.
 */
package com.melsatra.infrastructure.tcp_rpc;

public interface TcpRespProcessor extends Runnable{
	public void process_resp (byte[] data, int count);
}
