/*
 * Carries one received request: the server to reply through, the channel it came in on and its
 * bytes, in public fields set by the constructor.
 */
package com.melsatra.infrastructure.tcp_rpc;

import java.nio.channels.SocketChannel;

class TcpServerRequest {
    public TcpServer server_;
    public SocketChannel socket_;
    public byte[] data_;

    public TcpServerRequest(TcpServer server, SocketChannel socket, byte[] data) {
        this.server_ = server;
        this.socket_ = socket;
        this.data_ = data;
    }
}
