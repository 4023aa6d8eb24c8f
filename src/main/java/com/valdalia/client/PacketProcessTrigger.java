/*
 * Buffers incoming packets in the inherited packetQueue and drains them when call runs, handing
 * each to a handler chosen by its command number and then, in most cases, to the app's UI
 * listeners. The queue methods all lock on this object, so producers can add packets while call
 * drains them one at a time. The constructor asks the client to schedule this object with a 90000
 * ms delay.
 */
package com.valdalia.client;

import android.os.Handler;

import com.valdalia.client.activity.ValdaliaApp;
import com.valdalia.client.packets.InPacket;

import java.util.Iterator;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

public class PacketProcessTrigger<T> extends ProcessRemindTrigger implements Callable<T> {

    private static final String TAG = "PacketProcessTrigger";

    public PacketProcessTrigger(ValdaliaClient zc, ValdaliaApp app, Handler handler) {
        super(zc, app, handler);
        // Passes this object as the Callable with a delay of 90000 milliseconds; call is not
        // invoked directly here.
        zc.schedule(this, 90000L, TimeUnit.MILLISECONDS);
    }

    @Override
    public synchronized void add(InPacket packet) {
        // The lock keeps this offer from interleaving with a peek, poll or iteration on another
        // thread.
        packetQueue.offer(packet);
    }

    @Override
    public synchronized void clear() {
        packetQueue.clear();
    }

    /**
     * Returns the head without removing it, or null when the queue is empty.
     */
    @Override
    public synchronized InPacket get() {
        return packetQueue.peek();
    }

    @Override
    public synchronized InPacket remove() {
        // Takes the head off the queue, or returns null when it is empty; call relies on that null
        // to stop its loop.
        return packetQueue.poll();
    }

    @Override
    public synchronized void remove(InPacket ack) {
        // Removes only the first packet equal to ack, even if duplicates are queued. Nothing
        // happens when none matches, and a null ack throws NullPointerException once the queue
        // holds a packet.
        Iterator<InPacket> i = packetQueue.iterator();
        while(i.hasNext()) {
            InPacket packet = i.next();
            if (ack.equals(packet)) {
                i.remove();
                break;
            }
        }
    }

    @Override
    public T call() throws Exception {
        InPacket e = this.remove();
        while(e != null) {
            // Only command 46 sets this, from the app's background state; for every other command
            // it stays false.
            boolean background = false;
            switch (e.getCommand()) {
                case 46:
                    background = ValdaliaApp.isBackground(app);
                    processAllopatryLogin(e);
                    break;
                case 1:
                    processLoginReply(e);
                    break;
                case 4:
                    processUploadPositionReply(e);
                    break;
                case 2:
                    processUploadContactReply(e);
                    break;
                case 3:
                    processGetFriendListReply(e);
                    break;
                case 33:
                case 34:
                case 35:
                case 36:
                case 37:
                case 38:
                case 39:
                case 47:
                    processServerPush(e);
                    // Command 39 gets a remind check on top of the server-push handling it shares
                    // with the other listed commands.
                    if (e.getCommand() == 39) {
                        processCheckRemind(e);
                    }
                    break;
                case 12:
                    processSendMessageReply(e);
                    break;
                case 18:
                    processUploadWeiboReply(e);
                    break;
                case 11:
                    processUpdateMySetting(e);
                    break;
                case 32:
                    processReceiveFriendSettingUpdate(e);
                    break;
                case 7:
                case 8:
                case 9:
                case 10:
                    processRequestOpenReply(e);
                    break;
                case 19:
                    processAddFriend(e);
                    break;
                case 22:
                    processGetStrangerInfo(e);
                    break;
                case 120:
                    processErrorPacket(e);
                    break;
                case 17:
                    processRemoveFriendshipReply(e);
                    break;
                case 16:
                    paocessDeleteFriendReply(e);
                    break;
                case 13:
                    processRecommendPacket(e);
                    break;
                case 30:
                    processReceiveFriendMessage(e);
                    break;
                case 28:
                    processSendGroupMessageReply(e);
                    break;
                case 20:
                    processReceiveRemindMessage(e);
                    break;
                case 71:
                    processExitGroupReply(e);
                    break;
                case 40:
                    processReceiveSystemMessage(e);
                    break;
                case 48:
                    processCreateGroup(e);
                    break;
                case 43:
                    processInviteMemberToGroup(e);
                    break;
                case 31:
                    processFriendWriting(e);
                    break;
                case 73:
                    processGetGroupInfo(e);
                    break;
                case 72:
                    processReceiveGroupMessage(e);
                    break;
                case 54:
                case 74:
                    processGroupNotice(e);
                    break;
                case 41:
                case 42:
                    processMessageStatusChanged(e);
                    break;
            }
            // Runs for every packet, including commands with no case above. For example, a 46
            // packet arriving while the app is in the background is processed but not passed to
            // the UI, and no packet is passed while the mode is Logoff.
            if (app.getMode() != ValdaliaApp.Mode.Logoff && !background) {
                app.notifyUpdateUIListener(e);
            }
            // Fetched only after notification, so the next packet is read once this one is fully
            // handled.
            e = this.remove();
        }
        return null;
    }
}
