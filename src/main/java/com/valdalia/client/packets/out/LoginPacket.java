/*
 * Builds the login request from the IMSI bytes, a zero pin byte, a packed flags short, the login
 * type, then either two zero lengths or a length-prefixed account and password. The platform
 * string from Valdalia.PLATFORM_INFO comes last. len is tallied at each step and handed to
 * setLength at the end.
 */
package com.valdalia.client.packets.out;

import com.valdalia.client.Valdalia;
import com.valdalia.client.exception.PacketParseException;
import com.valdalia.client.packets.OutPacket;

import java.nio.ByteBuffer;

public class LoginPacket extends OutPacket {

    /**
     * IMSI 用于标识SIM卡的
     */
    private String imsi;

    /**
     * 登录方式
     */
    private byte loginType;

    /**
     * 账号
     * <p>
     * 为null时不写入
     */
    private String accounts;

    /**
     * 密码
     * <p>
     * 为null时不写入
     */
    private String password;

    /**
     * Get aux state, such as GPRS/EDGE network.
     */
    private byte netType;

    /**
     * 客户端类型1
     */
    private static final byte client = 1;

    public LoginPacket(String imsi, byte loginType, String accounts, String password, byte mNetType) {
        super((byte) 0x01, true);

        this.imsi = imsi;
        this.loginType = loginType;
        this.accounts = accounts;
        this.password = password;
        netType = mNetType;
    }

    @Override
    protected void parseBody(ByteBuffer buffer) throws PacketParseException {

    }

    @Override
    protected void parseHeader(ByteBuffer buffer) throws PacketParseException {

    }

    @Override
    public void putBody(ByteBuffer buffer) {

        buffer.put(imsi.getBytes());

        // pin 置为 0
        byte blank[] = new byte[1];

        buffer.put(blank);

        // len starts at 16 to cover the IMSI and the blank byte together, not the count of bytes
        // actually written.
        short len = 16;

        // 网络类型、客户端类型及标志位
        short t = 0;
        // The shifts leave netType at bit 13 and above, client at bit 8 and 14 in the low bits;
        // netType 2 gives (2<<13)|(1<<8)|14 = 16654.
        t |= netType;
        t <<= 5;
        t |= client;
        t <<= 2;
        t <<= 6;
        t |= 14;

        buffer.putShort(t);
        len += 2;
        buffer.put(loginType);
        len += 1;

        // Type 3 sends two zero lengths; for any other type, a null account or password omits its
        // whole field, length prefix included.
        if (loginType == 3) {
            buffer.putShort((short) 0);
            len += 2;

            buffer.putShort((short) 0);
            len += 2;
        } else {
            if (accounts != null) {
                byte[] acc = accounts.getBytes();
                buffer.putShort((short) acc.length);
                len += 2;
                buffer.put(acc);
                len += acc.length;
            }

            if (password != null) {
                byte[] pas = password.getBytes();
                buffer.putShort((short) pas.length);
                len += 2;
                buffer.put(pas);
                len += pas.length;
            }

        }

        byte[] platform = Valdalia.PLATFORM_INFO.getBytes();
        // The platform bytes carry no length prefix, so they run to the end of the body.
        buffer.put(platform);
        len += platform.length;

        setLength(len, buffer);

    }
}
