/*
 * Single method, given the InPacket that triggered the interface update.
 */
package com.valdalia.client.events;

import com.valdalia.client.packets.InPacket;

/**
 * 收到包后更新界面的监听接口.
 */
public interface IUpdateUIListener {

	public void beginUpdateUI(InPacket packet);

}
