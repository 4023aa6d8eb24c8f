/*
 * Holds a FIFO queue of incoming packets, together with the app and a Handler for subclasses.
 * Every queue method is synchronized on the instance, so threads adding and taking packets can
 * share it.
 */
package com.valdalia.client;

import android.os.Handler;

import com.valdalia.client.activity.ValdaliaApp;
import com.valdalia.client.packets.InPacket;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

public class BaseProcess {
	protected ValdaliaApp app;
	protected Handler handler;
	protected Queue<InPacket> packetQueue;

	public BaseProcess(ValdaliaClient client, ValdaliaApp app, Handler h){
		this.app = app;
		this.handler = h;
		this.packetQueue = new LinkedList<InPacket>();
		
	}

	public synchronized void add(InPacket ack){
		packetQueue.offer(ack);
	}
	
	public synchronized void clear(){
		packetQueue.clear();
	}
	
	public synchronized InPacket get(){
		// Peeks without removing; both this and remove() return null on an empty queue.
		return packetQueue.peek();
	}
	
	public synchronized InPacket remove(){
		return packetQueue.poll();
	}
		
	
	public synchronized void remove(InPacket ack) {
		// find
		for (Iterator<InPacket> iterator = packetQueue.iterator(); iterator.hasNext();) {
			InPacket packet = iterator.next();
			// Only the first equal packet is removed.
			if (ack.equals(packet)) {
				iterator.remove();
				break;
			}
		}
	}
}
