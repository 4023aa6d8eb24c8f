/*
 * Decodes one server packet from a buffer. It switches the buffer to little-endian, reads the
 * one-byte command, and hands the buffer to the InPacket subclass chosen for that command, whose
 * constructor parses header and body. Unlisted commands become UnknownInPacket, which skips the
 * body by its declared length. Any exception during parsing is printed and null is returned, so
 * callers must check for null.
 */
package com.valdalia.client.packets;

import com.valdalia.client.exception.PacketParseException;
import com.valdalia.client.packets.in.AllopatryLoginReplyPacket;
import com.valdalia.client.packets.in.DeleteFriendReplyPacket;
import com.valdalia.client.packets.in.EventNotifyPacket;
import com.valdalia.client.packets.in.ExitGroupReplyPacket;
import com.valdalia.client.packets.in.GetAddFriendReplyPacket;
import com.valdalia.client.packets.in.GetCreateGroupPacket;
import com.valdalia.client.packets.in.GetFriendListReplyPacket;
import com.valdalia.client.packets.in.GetFriendPositionReplyPacket;
import com.valdalia.client.packets.in.GetGroupInfoReplyPacket;
import com.valdalia.client.packets.in.GetMessageStatusChangedPacket;
import com.valdalia.client.packets.in.GetPrintReplyPacket;
import com.valdalia.client.packets.in.GetStrangerInfoReplyPacket;
import com.valdalia.client.packets.in.GroupNoticePacket;
import com.valdalia.client.packets.in.InviteGroupMemberReplyPacket;
import com.valdalia.client.packets.in.LoginReplyPacket;
import com.valdalia.client.packets.in.OpenReplyPacket;
import com.valdalia.client.packets.in.ReceiveFriendSettingPacket;
import com.valdalia.client.packets.in.ReceiveGroupMessagePacket;
import com.valdalia.client.packets.in.ReceiveMessagePacket;
import com.valdalia.client.packets.in.ReceiveSystemMessagePacket;
import com.valdalia.client.packets.in.RemindMessagePacket;
import com.valdalia.client.packets.in.RemmendFriendSend;
import com.valdalia.client.packets.in.RemoveFriendshipReplyPacket;
import com.valdalia.client.packets.in.SendGroupIMReplyPacket;
import com.valdalia.client.packets.in.SendIMReplyPacket;
import com.valdalia.client.packets.in.SuggestionReplyPacket;
import com.valdalia.client.packets.in.UpdateMySettingReplyPacket;
import com.valdalia.client.packets.in.UploadContactsReplyPacket;
import com.valdalia.client.packets.in.UploadGPSReplyPacket;
import com.valdalia.client.packets.in.UploadPositionReplyPacket;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 数据包解析器.
 * 只用于解析服务器发来的包
 */
public class PacketParser {
	
	/**
	 * 获取包指令
	 * 
	 * @param buf
	 * @return
	 */
	private byte getCommand(ByteBuffer buf) {
        // Consumes the first byte, so the InPacket header parsing that follows starts at the
        // sequence byte.
        return buf.get();
	}

	/**
	 * 解析收到的包数据并生成对应的包数据，解析失败时返回null
	 * 
	 * @param buf
	 * @return
	 * @throws PacketParseException
	 */
    public InPacket parseIncoming(ByteBuffer buf) throws PacketParseException {
        InPacket packet = null;

        try {

            // Must come before any multi-byte read, since the serverHeader short in
            // InPacket.parseHeader depends on it; the order stays set on the caller's buffer after
            // return.
            buf.order(ByteOrder.LITTLE_ENDIAN);
            byte command = getCommand(buf);
            // The command is a signed byte, so values above 127 arrive negative and fall to the
            // default case; an incoming 120, the command ErrorPacket uses, also lands there.
            switch (command) {
                case 1:
                    packet = new LoginReplyPacket(buf, command);
                    break;
                case 2:
                    packet = new UploadContactsReplyPacket(buf, command);
                    break;
                case 3:
                    packet = new GetFriendListReplyPacket(buf, command);
                    break;
                case 4:
                    packet = new UploadPositionReplyPacket(buf, command);
                    break;
                case 5:
                    packet = new GetFriendPositionReplyPacket(buf, command);
                    break;
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                    // Commands 6 to 10 share one class; the command is passed to every
                    // constructor, so a shared class can tell which command it received.
                    packet = new OpenReplyPacket(buf, command);
                    break;
                case 11:
                    packet = new UpdateMySettingReplyPacket(buf, command);
                    break;
                case 12:
                    packet = new SendIMReplyPacket(buf, command);
                    break;

                case 13:
                    packet = new RemmendFriendSend(buf, command);
                    break;
                case 16:
                    packet = new DeleteFriendReplyPacket(buf, command);
                    break;
                case 17:
                    packet = new RemoveFriendshipReplyPacket(buf, command);
                    break;
                case 18:
                    // Same class as command 2.
                    packet = new UploadContactsReplyPacket(buf, command);
                    break;
                case 19:
                    packet = new GetAddFriendReplyPacket(buf,command);
                    break;
                case 20:
                    packet = new RemindMessagePacket(buf,command);
                    break;
                case 46:
                    packet = new AllopatryLoginReplyPacket(buf,command);
                    break;
                case 119:
                    packet = new UploadGPSReplyPacket(buf,command);
                    // Cases are not in numeric order; a new command must not repeat any label
                    // here, since duplicate case labels fail to compile.
                    break;

                    // 意见反馈
                case 21:
                    packet = new SuggestionReplyPacket(buf,command);
                    break;	
                case 22:
                    packet = new GetStrangerInfoReplyPacket(buf, command);
                    break;
                    // -- 消息 -----
                case 24:
                    packet = new GetPrintReplyPacket(buf,command);
                    break;
					
                    // 创建群返回
                case 48:
                    packet = new GetCreateGroupPacket(buf, command);
                    break;
                case 73:
                    packet = new GetGroupInfoReplyPacket(buf, command);
                    break;
                case 71:
                    packet = new ExitGroupReplyPacket(buf, command);
                    break;
                case 28:
                    packet = new SendGroupIMReplyPacket(buf, command);
                    break;
                case 43:
                    packet = new InviteGroupMemberReplyPacket(buf,command);
                    break;
                case 54:
                case 74:
                    // Both 54 and 74 map to this class.
                    packet = new GroupNoticePacket(buf, command);
                    break;
                case 72:
                    packet = new ReceiveGroupMessagePacket(buf, command);
                    break;
                case 30:
                    packet = new ReceiveMessagePacket(buf, command);
                    break;
                case 31:
                case 33:
                case 34:
                case 35:
                case 36:
                case 37:
                case 38:
                case 39:
                case 47:
                    // Nine commands share this class: 31, 33 to 39, and 47; 32, between them, is
                    // handled separately.
                    packet = new EventNotifyPacket(buf, command);
                    break;
                case 40:
                    packet = new ReceiveSystemMessagePacket(buf, command);
                    break;
                case 32:
                    packet = new ReceiveFriendSettingPacket(buf, command);
                    break;
                case 41:
                case 42:
                    // 41 and 42 share one class.
                    packet = new GetMessageStatusChangedPacket(buf, command);
                    break;
                default:
                    // Keeps the stream aligned for commands this client does not know by consuming
                    // their declared body length.
                    packet = new UnknownInPacket(buf, command);
                    break;
					
            }

        } catch (PacketParseException e) {
            e.printStackTrace();
        } catch (Exception e) {
            // Any other exception, including runtime ones from a subclass parser, is handled the
            // same way.
            e.printStackTrace();
        }

        // Null here means parsing failed, not that the command was unknown.
        return packet;
    }	
}
