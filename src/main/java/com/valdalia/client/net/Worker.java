/*
 * Daemon thread that calls the registered connection's process and then waits up to 100 ms on the
 * selector. The short wait lets queued sends go out promptly. registerConnection must come before
 * start, because run dereferences conn. The loop ends when shutdown clears running or when process
 * reports a broken connection, and the selector is closed either way.
 */
package com.valdalia.client.net;

import java.io.IOException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;

/**
 * 驱动一个连接读写的线程。select带短超时，以便发现其他线程放入发送队列的包
 */
public class Worker extends Thread {
	private static final long SELECT_TIMEOUT = 100;

	private Selector selector;
	private TCPConnection conn;
	private volatile boolean running = true;

	public Worker() throws IOException {
		super("Worker");
		setDaemon(true);
		selector = Selector.open();
	}

	public boolean registerConnection(TCPConnection conn) throws ClosedChannelException {
		conn.getChannel().register(selector, SelectionKey.OP_READ, conn);
		this.conn = conn;
		return true;
	}

	@Override
	public void run() {
		try {
			while (running && conn.process()) {
				selector.select(SELECT_TIMEOUT);
				// process reads whatever has arrived, whichever key fired, so selected keys are
				// simply cleared.
				selector.selectedKeys().clear();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				selector.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public void shutdown() {
		running = false;
		// wakeup ends a pending select at once instead of waiting out the timeout.
		selector.wakeup();
	}
}
