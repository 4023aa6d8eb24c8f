/*
 * Manages the TCP session to the messaging server: it logs in, logs out, disconnects and sends
 * chat messages, building on the queues and app reference of CommonRequestClient. login first
 * tears down any old session, then connects using a stored host, the built-in default, or a host
 * fetched over HTTP, and finally queues a LoginPacket. A static isLoging flag, shared by all
 * instances, blocks overlapping logins until logout or a scheduled reset clears it. im_send queues
 * an outgoing packet only when the user is already logged in; otherwise it starts a login.
 */
package com.valdalia.client;

import com.valdalia.client.activity.ValdaliaApp;
import com.valdalia.client.net.HttpHandle;
import com.valdalia.client.net.TCPConnection;
import com.valdalia.client.net.Worker;
import com.valdalia.client.packets.out.LoginPacket;
import com.valdalia.client.packets.out.SendGroupIMPacket;
import com.valdalia.client.packets.out.SendIMPacket;
import com.valdalia.client.util.FuncUtils;
import com.valdalia.client.util.Preferences;
import com.valdalia.client.util.ZuLog;
import com.valdalia.client.util.ValdaliaDispatch;

import java.net.InetSocketAddress;
import java.nio.channels.ClosedChannelException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ValdaliaClient extends CommonRequestClient {

    private static final String TAG = "ValdaliaClient";

    /**
     * Static, so it is shared across all ValdaliaClient instances. It is set before connecting,
     * and cleared by logout or by the timer scheduled in login.
     */
    private static boolean isLoging = false;

    protected TCPConnection conn;

    protected Worker runner;

    /**
     * 2 * 15 = 30; it is passed as the delay for the task that clears isLoging.
     */
    private static final int LOGIN_TIME_OUT = 2 * 15;

    public ValdaliaClient(ValdaliaApp app) {
        this.app = app;
    }

    /**
     * Returns false only when no network is available or the connection attempts run out. It also
     * returns true when a login is already in progress, in which case nothing is connected or
     * queued.
     */
    public synchronized boolean login(String imsi, byte netType) {

        ZuLog.fileLog(TAG, "client is logining!");

        if (!app.isNetWorkAvailable()) {
            return false;
        }

        if (!isLoging) {
            ZuLog.d(TAG, "login");
            // logout clears both queues and closes the previous connection and worker, so old
            // packets are not sent on the new socket. Because logout resets isLoging, the flag is
            // set only after this call.
            logout();

            isLoging = true;

            // clears the logging-in flag if the login does not finish in time
            ValdaliaDispatch.schedule(new Runnable() {

                @Override
                public void run() {
                    if (isLoging) {
                        isLoging = false;
                    }
                }
            }, LOGIN_TIME_OUT, (byte) 7);

            // A stored host is tried first. On each failure getHostPortFromServer supplies the
            // next address, or null, which connectToHost rejects at once. count is tested 0, 1, 2,
            // 3, 4, so there are at most five connection attempts. On the fifth failure the method
            // returns false while isLoging is still true, and the flag stays true until the
            // scheduled reset.
            if (Preferences.getHostIp() != null && Preferences.getHostPort() > 0) {
                InetSocketAddress address = new InetSocketAddress(Preferences.getHostIp(),
                        Preferences.getHostPort());
                int count = 0;
                while (!connectToHost(address)) {

                    address = this.getHostPortFromServer();

                    if (count++ > 3) {
                        return false;
                    }
                }
            } else {
                InetSocketAddress address = new InetSocketAddress(Valdalia.REMOTE_SERVER_IP,
                        Valdalia.REMOTE_SERVER_PORT);
                int count = 0;
                while (!connectToHost(address)) {

                    address = this.getHostPortFromServer();

                    if (count++ > 3) {
                        return false;
                    }
                }
            }

            String accounts = Preferences.getAccounts();
            String password = Preferences.getPassword();

            ZuLog.fileLog(TAG, "login info:imsi,accounts,pass,netType:" + imsi + "," + accounts + ","
                    + "***" + "," + netType);

            // A non-empty stored password sends the account, password and stored login type.
            // Otherwise a non-empty imsi sends login type 3 with an empty account and password. If
            // both are empty, no packet is queued, yet the method still returns true.
            if (password != null && !password.equals("")) {
                byte loginType = Preferences.getLoginFashion();
                sendQueue.add(new LoginPacket(imsi, loginType, accounts, password, netType));
            } else {
                if (imsi != null && !imsi.equals("")) {
                    sendQueue.add(new LoginPacket(imsi, (byte) 3, "", "", netType));
                }
            }
        }
        ZuLog.fileLog(TAG, "login finished!");
        return true;
    }

    /**
     * Creates a new TCPConnection on every call and replaces conn even when the attempt fails. It
     * returns true only when the Worker registers the connection and starts. Exceptions are
     * printed and turned into false.
     */
    public boolean connectToHost(InetSocketAddress address) {
        if (address != null) {
            conn = new TCPConnection(address, this);
            try {
                conn.start();

                try {
                    runner = new Worker();
                    if (runner.registerConnection(conn)) {
                        runner.start();
                        return true;
                    }
                } catch (ClosedChannelException e) {
                    e.printStackTrace();
                }
            } catch (Exception ioe) {
                ioe.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Returns the first data entry whose status is 1. It returns null when there is no response,
     * the top-level status is not 1, no entry is active, or the JSON fails to parse.
     */
    public InetSocketAddress getHostPortFromServer() {
        String info = HttpHandle.httpRequest(app.getApplicationContext(), Valdalia.HOST_UTC_URL);
        if (info != null) {
            try {
                JSONObject infoJson = new JSONObject(info);
                if (infoJson != null) {
                    int status = infoJson.getInt("status");
                    if (status == 1) {
                        JSONArray array = infoJson.getJSONArray("data");
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject host = array.getJSONObject(i);
                            if (host.getInt("status") == 1) {
                                String ip = host.getString("ip");
                                int port = host.getInt("port");
                                // Storing the address makes the next login try this host first.
                                Preferences.storeIP(ip);
                                Preferences.storePort(port);
                                return new InetSocketAddress(ip, port);
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public static boolean isLogining() {
        return isLoging;
    }

    public static void setIsLogining(boolean loging) {
        isLoging = loging;
    }

    /**
     * Queues are cleared, and the user is marked logged out, only when a user object exists; the
     * connection and worker are released either way.
     */
    public void logout() {

        ZuLog.fileLog(TAG, "client is logouting!");

        if (app.getUser_2() != null) {
            receiveQueue.clear();
            sendQueue.clear();
            ZuLog.fileLog(TAG, "logout  setLogged false!");
            app.getUser_2().setLogged(false);
        }

        if (conn != null) {
            conn.dispose();
        }
        if (runner != null) {
            runner.shutdown();
        }

        setIsLogining(false);
        ZuLog.fileLog(TAG, "client is logout finished!");
    }

    /**
     * Unlike logout, this leaves isLoging as it is and needs getUser_2 to be non-null.
     */
    public void disConnect() {
        ZuLog.fileLog(TAG, "disConnect  setLogged false!");
        app.getUser_2().setLogged(false);
        receiveQueue.clear();
        sendQueue.clear();
        if (conn != null) {
            conn.dispose();
        }
        if (runner != null) {
            runner.shutdown();
        }
    }

    /**
     * Category 3 sends a group packet, and any other category sends a one-to-one packet. Group
     * messages addressed to the master uid are skipped.
     */
    public void im_send(String receiver, int rowID, String msg, String imgName, String position,
            int category) {

        if (app.getUser_2() == null)
            return;

        // When the user is not logged in, this only starts a login; the message itself is neither
        // sent nor queued.
        if (!app.getUser_2().isLogged()) {
            ZuLog.d("im_send", "login");
            login(app.getIMSI(), FuncUtils.getNetType(app));
        } else {
            // category 3 is a group message
            if (category == 3) {
                if (!receiver.equals(app.getMasterUid())) {
                    SendGroupIMPacket packet = new SendGroupIMPacket();
                    packet.setRowid(rowID);
                    // Group receivers must be numeric strings, because Integer.valueOf throws
                    // NumberFormatException on anything else.
                    packet.setReceiver(Integer.valueOf(receiver));
                    packet.setMessage(msg);
                    packet.setPosition(position);
                    packet.setImageName(imgName);
                    addSendPacket(packet);
                }
            } else {
                SendIMPacket packet = new SendIMPacket();
                packet.setRowId(rowID);
                packet.setReceiver(receiver);
                packet.setMessage(msg);
                packet.setPosition(position);
                packet.setImageName(imgName);
                addSendPacket(packet);
            }
        }
    }
}
