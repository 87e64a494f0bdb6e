/*
 * Runs a single-threaded, non-blocking TCP server on one Selector. run accepts connections, hands
 * the bytes of each read to the TcpRequestProcessor, and flushes queued replies. Replies arrive
 * through send_data, which may be called from another thread. It appends to a per-connection list
 * in pending_socket_writes_, switches the key to write interest and wakes the selector. write_data
 * drains that list and switches the key back to read interest once the list is empty. The
 * constructor already binds the listening socket, so it must succeed before run is started on its
 * own thread.
 */
package com.melsatra.infrastructure.tcp_rpc;

import com.melsatra.infrastructure.tcp_rpc.test.TestRpcServiceImpl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.SelectorProvider;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class TcpServer implements Runnable {
	private InetAddress addr_;
	private int port_;
	private ServerSocketChannel server_channel_;
	private Selector selector_;
	/**
	 * One 128 KiB buffer is shared by every connection. read_data clears it before each read and
	 * passes its backing array plus numRead to the processor, so only the first numRead bytes are
	 * valid, and the next read on the loop thread overwrites them.
	 */
	private ByteBuffer readBuffer = ByteBuffer.allocate(128 * 1024);
	private TcpRequestProcessor req_processor_;
	/**
	 * Outgoing queues are keyed by the channel's hashCode. An entry is added on accept and removed
	 * when the peer closes or a read or write fails. send_data and write_data both synchronize on
	 * the list itself.
	 */
	private Hashtable<Integer, List<ByteBuffer>> pending_socket_writes_ =
		new Hashtable<Integer, List<ByteBuffer>>();

	public TcpServer(InetAddress addr, int port,
				TcpRequestProcessor req_processor)
		throws IOException {
		addr_ = addr;
		port_ = port;
		selector_ = init_selector();
		req_processor_ = req_processor;
	}

	/**
	 * Never returns. Each selected key is removed from the selected set before it is handled, so
	 * the next select does not report it again. Any exception is printed and the loop goes on with
	 * a fresh select. Per pass a key is handled for one readiness type only, with accept first,
	 * then read, then write.
	 */
	public void run() {
		while (true) {
			try {
				selector_.select();
				Iterator<SelectionKey> selectedKeys = selector_.selectedKeys().iterator();
				while (selectedKeys.hasNext()) {
					SelectionKey key = selectedKeys.next();
					selectedKeys.remove();

					// A key cancelled earlier, for example after a failed read, would throw on the
					// readiness checks below, so it is skipped.
					if (!key.isValid()) {
						continue;
					}

					if (key.isAcceptable()) {
						accept_connection(key);
					} else if (key.isReadable()) {
						read_data(key);
					} else if (key.isWritable()) {
						write_data(key);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				continue;
			}
		}
	}

	/**
	 * A new connection starts with read interest only and an empty write queue. Without that
	 * queue, send_data drops any reply for the channel.
	 */
	private void accept_connection(SelectionKey key) throws IOException {
		ServerSocketChannel serverSocketChannel = (ServerSocketChannel) key.channel();

		SocketChannel socketChannel = serverSocketChannel.accept();
		socketChannel.configureBlocking(false);

		socketChannel.register(selector_, SelectionKey.OP_READ);

		List<ByteBuffer> pending_writes = new LinkedList<ByteBuffer>();
		pending_socket_writes_.put(socketChannel.hashCode(), pending_writes);
	}

	/**
	 * If the channel has no queue (never accepted, or already closed) the data is dropped without
	 * error. ByteBuffer.wrap shares the caller's array rather than copying it, so the array must
	 * not change until it is sent. Setting interest to OP_WRITE alone pauses read events until
	 * write_data empties the queue.
	 */
	public void send_data(byte[] data, SocketChannel socketChannel) throws IOException {
		List<ByteBuffer> pending_writes = pending_socket_writes_.get(socketChannel.hashCode());
		if (pending_writes == null) {
			return;
		}
		synchronized (pending_writes) {
			pending_writes.add(ByteBuffer.wrap(data));
			if (socketChannel.isConnected()) {
				SelectionKey key = socketChannel.keyFor(selector_);
				key.interestOps(SelectionKey.OP_WRITE);
			}
		}
		// Makes a select() that is blocked on the loop thread return, so the new write interest
		// takes effect without waiting for other traffic.
		selector_.wakeup();
	}

	/**
	 * Reads at most 128 KiB per event. A return of -1 means the peer closed. Both that case and an
	 * IOException drop the queue, cancel the key and close the channel. A read of 0 bytes is still
	 * passed on, with length 0.
	 */
	private void read_data(SelectionKey key) throws IOException {
		SocketChannel socketChannel = (SocketChannel) key.channel();

		readBuffer.clear();

		int numRead;
		try {
			numRead = socketChannel.read(readBuffer);
		} catch (IOException e) {
			pending_socket_writes_.remove(socketChannel.hashCode());
			key.cancel();
			socketChannel.close();
			return;
		}

		if (numRead == -1) {
			pending_socket_writes_.remove(socketChannel.hashCode());
			socketChannel.close();
			key.cancel();
			return;
		}

		req_processor_.process_req(this, socketChannel, readBuffer.array(), numRead);
	}

	/**
	 * Sends queued buffers in order. A partial write leaves that buffer at the head with its
	 * position advanced and stops the loop, so the next writable event resumes mid-buffer. Only a
	 * fully drained queue returns the key to read interest.
	 */
	private void write_data(SelectionKey key) throws IOException {
		SocketChannel socketChannel = (SocketChannel) key.channel();

		List<ByteBuffer> pending_writes = pending_socket_writes_.get(socketChannel.hashCode());

		if (pending_writes == null) {
			return;
		}

		synchronized (pending_writes) {
			while (!pending_writes.isEmpty()) {
				ByteBuffer buf = pending_writes.get(0);

				try {
					socketChannel.write(buf);
				} catch (IOException e) {
					pending_socket_writes_.remove(socketChannel.hashCode());
					key.cancel();
					socketChannel.close();
					return;
				}

				if (buf.remaining() > 0)
					break;

				pending_writes.remove(0);
			}

			if (pending_writes.isEmpty()) {
				key.interestOps(SelectionKey.OP_READ);
			}
		}
	}

	/**
	 * Opens the selector and binds the non-blocking listening channel to addr_ and port_. The
	 * constructor must therefore set those two fields before calling this.
	 */
	private Selector init_selector() throws IOException {
		Selector socketSelector = SelectorProvider.provider().openSelector();

		server_channel_ = ServerSocketChannel.open();
		server_channel_.configureBlocking(false);

		server_channel_.socket().bind(new InetSocketAddress(addr_, port_));

		server_channel_.register(socketSelector, SelectionKey.OP_ACCEPT);

		return socketSelector;
	}

	/**
	 * Starts the request processor thread (constructed with 10), then the server thread on
	 * localhost port 7001, then registers the test service with the processor.
	 */
	public static void main(String[] args) {

		try {
	// INIT PROTO BUF SERVER
			TcpRpcRequestProcessor req_processor =
			new TcpRpcRequestProcessor(10);

			Thread req_proc_th = new Thread(req_processor);
			req_proc_th.start();

			Thread server_th = new Thread(
					new TcpServer(InetAddress.getByName("localhost"), 7001, req_processor));
			server_th.start();

			TestRpcServiceImpl svc_impl = new TestRpcServiceImpl();
			req_processor.registerService(svc_impl);

		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
