/*
 * Single-method callback that is handed each arrived InPacket.
 */
package com.valdalia.client.events;

import com.valdalia.client.packets.InPacket;

/**
 * 包监听接口.
 */
public interface IPacketListener {

	public void packetArrived(InPacket packet);

}
