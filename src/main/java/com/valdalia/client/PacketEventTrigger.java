/*
 * Drains the client's incoming packet queue, passing each packet to firePacketArrivedEvent until
 * removeIncomingPacket returns null. Packets added during the loop are handled in the same call,
 * and the result is always null.
 */
package com.valdalia.client;

import com.valdalia.client.packets.InPacket;

import java.util.concurrent.Callable;

public class PacketEventTrigger<T> implements Callable<T> {
    private ClientModel client;
    
    public PacketEventTrigger(ClientModel c) {
        client = c;
    }
    
    @Override
    public T call() throws Exception {
        InPacket packet;
        for (packet = client.removeIncomingPacket(); packet != null; packet = client.removeIncomingPacket()) {
            client.firePacketArrivedEvent(packet);
        }

        return null;
    }
}
