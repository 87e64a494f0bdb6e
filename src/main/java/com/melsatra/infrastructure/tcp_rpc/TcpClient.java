/*
 * Runs a single non-blocking TCP connection on its own thread. run() opens the channel, then loops
 * on one selector: it finishes the connect, writes queued buffers and hands every read to the
 * TcpRespProcessor given at construction. Other threads call send_data, which appends to
 * pending_writes_ under its lock, switches the key to write interest once connected_ is set, and
 * wakes the selector. The loop ends only when its thread is interrupted; it then closes the
 * channel and clears connected_.
 */
package com.melsatra.infrastructure.tcp_rpc;

import com.google.protobuf.Message;
import com.google.protobuf.RpcCallback;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.SelectorProvider;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class TcpClient implements Runnable {

	private InetAddress           addr_;
	private int                   port_;
	private SocketChannel         socket_;
	private Selector              selector_;
	/**
	 * Volatile because callers such as TcpRpcChannel read it from other threads; it is set only
	 * after finishConnect succeeds and cleared when the channel closes.
	 */
	private volatile boolean      connected_ = false;


	/**
	 * One 128 KiB buffer is reused for every read, so the response processor must consume the
	 * bytes before read_data returns.
	 */
	private ByteBuffer read_buffer_ = ByteBuffer.allocate(128 * 1024);

	private TcpRespProcessor resp_processor_;

	/**
	 * Guarded by its own monitor and shared between send_data callers and the selector thread in
	 * write_data; buffers are written in insertion order.
	 */
	private List<ByteBuffer> pending_writes_ = new LinkedList<ByteBuffer>();
	
	public TcpClient(InetAddress addr, int port,
			TcpRespProcessor resp_processor) throws IOException {
		addr_ = addr;
		port_ = port;
        resp_processor_ = resp_processor;
        selector_ = init_selector();
	}


	public void run() {
        try {
			// The connect starts here, on the loop's thread; if it fails, the thread ends without
			// entering the loop.
			socket_ = initiate_connection();
		} catch (IOException e1) {
			e1.printStackTrace();
			return;
		}
        while(true) {
            try {
                selector_.select();
                Iterator selectedKeys = this.selector_.selectedKeys().iterator();
                while (selectedKeys.hasNext()) {
                	SelectionKey key = (SelectionKey) selectedKeys.next();
                    // Selected keys must be removed by hand, or the selector reports them again on
                    // the next select.
                    selectedKeys.remove();
                    if(!key.isValid()) {
                    	continue;
                    }
                    if (key.isConnectable()) {
                    	establish_connection(key);
                    } else if (key.isReadable()) {
                    	read_data(key);
                    } else if (key.isWritable()) {
                    	write_data(key);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Interrupting the thread also makes select() return, so this check is reached soon
            // after interrupt().
            if(Thread.currentThread().isInterrupted()) {
            	System.out.println("We are getting out of the TcpClient thread");
            	break;
            }
        }
        try {
        	socket_.close();
        } catch (Exception e) {
        	e.printStackTrace();
        }
        connected_ = false;
	}

	/**
	 * Callable from any thread. Before the connection completes, data is only queued;
	 * establish_connection later sets write interest and flushes it.
	 */
	public void send_data(byte[] data) throws IOException {
		synchronized (pending_writes_) {
			pending_writes_.add(ByteBuffer.wrap(data));
			if(connected_) {
				SelectionKey key = socket_.keyFor(selector_);
				// This replaces the interest set rather than adding to it, so reads are not
				// reported until write_data drains the queue and restores OP_READ.
				key.interestOps(SelectionKey.OP_WRITE);
			}
		}
		// Wakes a blocked select() so the new interest takes effect; this is done outside the
		// lock.
		selector_.wakeup();
	}

	private void read_data(SelectionKey key) throws IOException {
		SocketChannel socketChannel = (SocketChannel) key.channel();

		read_buffer_.clear();

		// Attempt to read off the channel
		int numRead = 0;
		try {
			// At most one read happens per readiness event; message boundaries are left to the
			// processor.
			numRead = socketChannel.read(read_buffer_);
		} catch (IOException e) {
			// The remote forcibly closed the connection, cancel
			// the selection key and close the channel.
			key.cancel();
			socketChannel.close();
			connected_ = false;
			return;
		}

		if (numRead == -1) {
			// Remote entity shut the socket down cleanly. Do the
			// same from our end and cancel the channel.
			key.channel().close();
			key.cancel();
			connected_ = false;
			return;
		}

		// Only positions 0 to numRead-1 of the backing array are valid.
		resp_processor_.process_resp(read_buffer_.array(), numRead);
	}

	private void write_data(SelectionKey key) throws IOException {
		synchronized (pending_writes_) {
			while (!pending_writes_.isEmpty()) {
				ByteBuffer buf = pending_writes_.get(0);
				// A non-blocking write may take only part of the buffer; its position records
				// progress, so the same buffer resumes on the next write event.
				socket_.write(buf);
				if (buf.remaining() > 0) {
					break;
				}
				pending_writes_.remove(0);
			}
			if(pending_writes_.isEmpty()) {
				key.interestOps(SelectionKey.OP_READ);
			}
		}
	}

	private void establish_connection(SelectionKey key) throws IOException {
		SocketChannel socketChannel = (SocketChannel) key.channel();
		try {
			// On failure connected_ stays false, so send_data keeps queueing without touching the
			// cancelled key.
			socketChannel.finishConnect();
		} catch (IOException e) {
			key.cancel();
			return;
		}
		connected_ = true;
		// Write interest flushes anything queued before the connection existed; with an empty
		// queue, write_data switches straight to OP_READ.
		key.interestOps(SelectionKey.OP_WRITE);
	}
	
	private SocketChannel initiate_connection() throws IOException {
		SocketChannel socketChannel = SocketChannel.open();
		socketChannel.configureBlocking(false);

		socketChannel.connect(new InetSocketAddress(addr_, port_));
		socketChannel.register(selector_, SelectionKey.OP_CONNECT);
		return socketChannel;
	}
	
	public void reconnect() throws IOException {
		// A closed channel cannot connect again: open and register a new one.
		socket_ = initiate_connection();
		// Wakes the loop so its next select covers the new channel.
		selector_.wakeup();
	}
	
	private Selector init_selector() throws IOException {
        return SelectorProvider.provider().openSelector();
    }
	
	public boolean connected() {
		return connected_;
	}
	
	public TcpRespProcessor resp_processor() {
		return resp_processor_;
	}
	
	static class ClientRpcCallback<T extends Message> implements RpcCallback<T> {
		@Override
		public void run(T parameter) {}
	};

}
