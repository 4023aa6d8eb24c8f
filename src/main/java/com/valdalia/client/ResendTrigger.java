/*
 * Keeps sent packets that await a reply and sweeps them once their deadline passes. add queues a
 * packet and schedules this callable at its timeout, and remove drops the packet a reply matches.
 * call moves every expired packet either back to the send queue or, as an ERROR_TIMEOUT packet,
 * onto the incoming queue. The list is guarded by this object's monitor.
 */
package com.valdalia.client;

import com.valdalia.client.packets.ErrorPacket;
import com.valdalia.client.packets.InPacket;
import com.valdalia.client.packets.OutPacket;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * 等待应答的数据包。到期未应答时重发一次(发送后由连接再放回此处)，再到期则投递超时错误包
 */
public class ResendTrigger<T> implements Callable<T> {
	private ClientModel client;
	private LinkedList<OutPacket> packets = new LinkedList<OutPacket>();

	public ResendTrigger(ClientModel client) {
		this.client = client;
	}

	/**
	 * 加入等待队列，并在其超时时刻安排一次检查
	 */
	public synchronized void add(OutPacket packet) {
		packets.add(packet);
		// The delay is the time left until the packet's absolute timeout, clamped at 0, so a
		// timeout already 200 ms past runs the check at once; each add schedules its own check.
		client.schedule(this, Math.max(0, packet.getTimeout() - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
	}

	public synchronized void remove(InPacket ack) {
		for (Iterator<OutPacket> i = packets.iterator(); i.hasNext();) {
			// Matching is decided by the reply's equals against each waiting packet, and only the
			// first match is removed.
			if (ack.equals(i.next())) {
				i.remove();
				break;
			}
		}
	}

	@Override
	public T call() throws Exception {
		ArrayList<OutPacket> expired = new ArrayList<OutPacket>();
		long now = System.currentTimeMillis();
		synchronized (this) {
			for (Iterator<OutPacket> i = packets.iterator(); i.hasNext();) {
				OutPacket packet = i.next();
				// One run handles every expired packet, not just the one whose schedule fired;
				// packets already removed by a reply are simply absent.
				if (packet.getTimeout() <= now) {
					expired.add(packet);
					i.remove();
				}
			}
		}
		// Expired packets are handed to the client outside the lock, so add and remove on other
		// threads never wait on those calls.
		for (OutPacket packet : expired) {
			if (packet.needResend()) {
				client.addSendPacket(packet);
			} else {
				ErrorPacket error = new ErrorPacket(ErrorPacket.ERROR_TIMEOUT);
				error.setTimeoutPacket(packet);
				client.addIncomingPacket(error);
			}
		}
		return null;
	}
}
