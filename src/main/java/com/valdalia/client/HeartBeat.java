/*
 * Each time its timer fires, queues a heartbeat packet on the client, but only when a current user
 * exists and is logged in; otherwise that run sends nothing.
 */
package com.valdalia.client;

import com.valdalia.client.packets.out.HeartBeatPacket;

import java.util.TimerTask;

public class HeartBeat extends TimerTask{

    private static final String TAG = "HeartBeat";
    
	private ValdaliaClient client;

	public HeartBeat(ValdaliaClient client) {
		this.client = client;
	}

	@Override
	public synchronized void run() {
		if (client.app.getUser_2() != null && client.app.getUser_2().isLogged()) {
			HeartBeatPacket packet = new HeartBeatPacket();
			client.addSendPacket(packet);
		}
	}
}
