/*
 * Tracks packet traffic. Outgoing packets wait in a send queue capped at 128 entries. Received
 * packets go to a receive queue, and each one submits packetEventTrigger to an executor shared by
 * all instances. Packets that need acknowledgement get a ConfirmPacket queued at once, and
 * firePacketArrivedEvent first clears the matching resend entry and then calls every listener. The
 * queue methods are synchronized on the instance.
 */
package com.valdalia.client;

import com.valdalia.client.activity.ValdaliaApp;
import com.valdalia.client.events.IPacketListener;
import com.valdalia.client.exception.PacketParseException;
import com.valdalia.client.packets.InPacket;
import com.valdalia.client.packets.OutPacket;
import com.valdalia.client.packets.PacketParser;
import com.valdalia.client.packets.out.ConfirmPacket;

import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Timer;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

public class ClientModel {
	private static final String TAG = "ClientModel";
	/**
	 * This executor is static, so release() disposes it for every ClientModel.
	 */
	protected static SingleExecutor executor = new SingleExecutor();
	protected PacketParser parser = new PacketParser();
	protected ValdaliaApp app;
	
	/**
	 * 数据包到达事件触发器
	 */
	protected Callable<Object> packetEventTrigger = new PacketEventTrigger<Object>(this);
	
	/**
	 * 数据包重发触发器
	 */
	protected ResendTrigger<Object> resendTrigger = new ResendTrigger<Object>(this);
	
	/**
	 * 发送数据包队列
	 */	
	protected Queue<OutPacket> sendQueue = new LinkedList<OutPacket>();
	
	
	/**
	 * 接收数据包队列
	 */	
	protected Queue<InPacket> receiveQueue = new LinkedList<InPacket>();
	
	/**
	 * The concurrent queue lets firePacketArrivedEvent iterate while other threads add or remove
	 * listeners, without locking.
	 */
	protected Queue<IPacketListener> listeners = new ConcurrentLinkedQueue<IPacketListener>();
	
	/**
	 * 心跳消息的定时器
	 */	
	protected Timer heartTimer;
	
	/**
	 * 注册网络数据包到达事件监听者
	 * 
	 * @param listener
	 */
	public void registerPacketArrivedListener(IPacketListener listener) {
		listeners.add(listener);
	}

	
	public void removePacketArrivedListener(IPacketListener listener){
		if(listeners != null)
			listeners.remove(listener);
		
	}
	
	public void removeAllPacketListener(){
		if(listeners != null)
			listeners.clear();
	}
	
	public void removeResendPacket(InPacket ack){
		resendTrigger.remove(ack);
	}
	
	
	public synchronized OutPacket removeSendPacket(){
		return sendQueue.poll();
	}
	
	/**
	 * 向所有注册的Listener发送到达事件
	 * @param e
	 */
	public void firePacketArrivedEvent(InPacket e) {
		// Listeners are called on the caller's thread, in registration order.
		removeResendPacket(e);
		for (IPacketListener listener : listeners) {
			listener.packetArrived(e);
		}
	}
	
	/**
	 * 删除接收队列中的一条数据
	 * @return
	 */
	public synchronized InPacket removeIncomingPacket(){
		return receiveQueue.poll();
	}
			
	/**
	 * 将扩展请求操作放到线程池
	 * 
	 * @param packetProcessTrigger
	 */
	public <T> void submit(Callable<T> packetProcessTrigger) {
		executor.submit(packetProcessTrigger);
	}
	/**
	 * 封装执行句柄，延时执行
	 */
	public <T> void schedule(Callable<T> callable,
			long delay, TimeUnit unit){
		executor.schedule(callable, delay, unit);		
	}
	
	public void release(){		
		executor.dispose();
	}
	
	/**
	 * synchronized 防止并发操作时的错误数据
	 * @param packet
	 */
	public synchronized void addSendPacket(OutPacket packet){
		// may lost packet
		if (sendQueue.size() > 127) {
			// At 128 waiting packets the oldest is dropped before the new one is added, so the
			// queue never exceeds 128 entries.
			sendQueue.poll();
		}		
		sendQueue.offer(packet);
	}
	
	/**
	 * 检查发送队列是否为空
	 * @return
	 */
	public synchronized boolean isSendQueueEmpty(){
		return sendQueue.isEmpty();
	}
		
	/**
	 * 将包加入重发队列
	 * @param packet
	 */
	public synchronized void pushResend(OutPacket packet){
		resendTrigger.add(packet);
	}
	
	
	
	/**
	 * 清空发送队列
	 */
	public synchronized void clearSendQueue(){
		sendQueue.clear();
	}
	
	/**
	 * 解析收到的网络数据包
	 * @param buf
	 * @return
	 * @throws PacketParseException
	 */
	public InPacket parseIncomingPacket(ByteBuffer buf) throws PacketParseException{
		return parser.parseIncoming(buf);
	}
	
	
	/**
	 * 加入接收队列
	 * @param packet
	 */
	public synchronized void addIncomingPacket( InPacket packet){
		// The packet is queued before the trigger is submitted, so the trigger can find it.
		receiveQueue.add(packet);		
		// trigger listen
		executor.submit(packetEventTrigger);
		
		// check need confirm
		if (packet.needAck()) {
			// Keeps the low 10 bits of the header (mask 255+256+512 = 0x3FF); for example, 0x1E05
			// becomes 0x205. The confirmation goes through the same capped send queue.
			short header = packet.getServerHeader();
			// 取低10位
			header &= 255+256+512;
			ConfirmPacket confirmPacket = new ConfirmPacket(header);
			addSendPacket(confirmPacket);			
		}
	}
}
