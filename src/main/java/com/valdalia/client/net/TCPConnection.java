/*
 * Owns one non-blocking socket to the server. start connects synchronously, and then a Worker
 * calls process repeatedly. Each call splits received bytes into frames for the client and then
 * drains the client's send queue. A partly written outgoing packet stays in out until the channel
 * takes the rest. On a broken or failing connection, fail disposes the channel once and queues an
 * ErrorPacket, so the client learns of it through its normal incoming path.
 */
package com.valdalia.client.net;

import com.valdalia.client.Valdalia;
import com.valdalia.client.ValdaliaClient;
import com.valdalia.client.packets.ErrorPacket;
import com.valdalia.client.packets.InPacket;
import com.valdalia.client.packets.OutPacket;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SocketChannel;

/**
 * 与服务器的TCP连接。服务器包头6字节：命令、序号、服务器头(u16)、长度(u16)，小端
 */
public class TCPConnection {
	private static final int HEAD_LENGTH = 6;

	private InetSocketAddress address;
	private ValdaliaClient client;
	private SocketChannel channel;
	/**
	 * Holds unparsed bytes between calls. 131072 bytes is more than the largest frame, 6 + 65535,
	 * so one whole frame always fits.
	 */
	private ByteBuffer in = ByteBuffer.allocate(0x20000).order(ByteOrder.LITTLE_ENDIAN);
	/**
	 * Non-null only while an outgoing packet is partly written.
	 */
	private ByteBuffer out;
	private volatile boolean disposed;

	public TCPConnection(InetSocketAddress address, ValdaliaClient client) {
		this.address = address;
		this.client = client;
	}

	/**
	 * 同步连接，失败时抛出异常；连接后转为非阻塞
	 */
	public void start() throws IOException {
		channel = SocketChannel.open();
		try {
			channel.socket().connect(address, Valdalia.SOCKET_TIMEOUT_SEND);
			channel.configureBlocking(false);
		} catch (IOException e) {
			channel.close();
			throw e;
		}
	}

	SocketChannel getChannel() {
		return channel;
	}

	/**
	 * 读入已到达的数据并分包，再写出发送队列。连接出错时返回false
	 */
	boolean process() {
		try {
			if (channel.read(in) < 0)
				return fail(ErrorPacket.ERROR_CONNECTION_BROKEN);
			in.flip();
			while (in.remaining() >= HEAD_LENGTH) {
				// Bytes 4 and 5 of the header hold the body length as an unsigned 16-bit value, so
				// a stored -1 reads as 65535. The absolute get leaves position unmoved if the
				// frame turns out to be incomplete.
				int length = in.getShort(in.position() + 4) & 0xffff;
				if (in.remaining() < HEAD_LENGTH + length)
					break;
				ByteBuffer frame = ByteBuffer.allocate(HEAD_LENGTH + length);
				in.get(frame.array());
				InPacket packet = client.parseIncomingPacket(frame);
				if (packet != null)
					client.addIncomingPacket(packet);
			}
			// compact moves a partial frame to the start and readies the buffer for the next read.
			in.compact();
			while (out != null || !client.isSendQueueEmpty()) {
				if (out == null) {
					OutPacket packet = client.removeSendPacket();
					if (packet == null)
						break;
					// a fresh buffer: the length is written at absolute index 2
					out = ByteBuffer.allocate(0x10004);
					packet.fill(out);
					out.flip();
					// Packets needing acknowledgement get a deadline and are registered for resend
					// as soon as they are serialized.
					if (packet.needAck()) {
						packet.setTimeout(System.currentTimeMillis() + Valdalia.TIMEOUT_SEND);
						client.pushResend(packet);
					}
				}
				channel.write(out);
				// The socket took only part of the buffer; the rest is written on a later call
				// before any new packet.
				if (out.hasRemaining())
					break;
				out = null;
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return fail(ErrorPacket.ERROR_NETWORK);
		}
	}

	private boolean fail(int errorCode) {
		// Several failures queue only one ErrorPacket, because the first one sets disposed.
		if (!disposed) {
			dispose();
			client.addIncomingPacket(new ErrorPacket(errorCode));
		}
		return false;
	}

	public void dispose() {
		disposed = true;
		try {
			if (channel != null)
				channel.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
