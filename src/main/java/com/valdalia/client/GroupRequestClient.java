/*
 * Queues group requests through addSendPacket when the current user exists and is logged in. Each
 * method returns the queued packet's sequence number, or -1 when nothing was sent.
 * requestGroupInfo throttles requests per group id using a map of the last request time in
 * seconds.
 */
package com.valdalia.client;

import com.valdalia.client.packets.out.ExitGroupPacket;
import com.valdalia.client.packets.out.GetGroupInfoPacket;
import com.valdalia.client.packets.out.GroupActionPacket;
import com.valdalia.client.packets.out.InviteGroupMemberPacket;

import java.util.ArrayList;
import java.util.HashMap;

public class GroupRequestClient extends ClientModel {
    private static final String TAG = "GroupRequestClient";
    
    /**
     * Maps each group id to the second of its last info request; nothing in this class removes
     * entries.
     */
    private HashMap<Integer, Integer> requestingGroupList = new HashMap<Integer, Integer>(); // groupId,time
	
	public int createMultiGroup(ArrayList<String> multiTalkFriend) {
	    int sequence = -1;
        
	    if (app.getUser_2() != null && app.getUser_2().isLogged()) {
            GroupActionPacket packet = new GroupActionPacket(1,multiTalkFriend);

            addSendPacket(packet);
            sequence = packet.getSequence();
        }
        
        return sequence;
	}
	
	public int cmdExitGroup(int groupId) {
        int sequence = -1;
        
        if (app.getUser_2() != null && app.getUser_2().isLogged()) {
            ExitGroupPacket packet = new ExitGroupPacket(groupId);
            addSendPacket(packet);
            sequence = packet.getSequence();
        }
        return sequence;
	}
	
	/**
	    * desc: 提交查询群资料(成员,详情)请求，同一群60秒内只请求一次
	    */
	public int requestGroupInfo(int groupId){
	      Integer lasttime = requestingGroupList.get(groupId);
          // Epoch seconds are cast to int before they are compared.
          int nowtime = (int) (System.currentTimeMillis() /1000);
          // A request is allowed only when more than 60 seconds have passed. With a last time of
          // 1000, a request at 1060 is skipped and one at 1061 is sent. The time is recorded
          // before the login check, so an attempt made while logged out also blocks the next 60
          // seconds.
          if (null == lasttime || nowtime-lasttime>60) {
              requestingGroupList.put(groupId, nowtime);
              if (app.getUser_2() != null && app.getUser_2().isLogged()) {
                  GetGroupInfoPacket packet = new GetGroupInfoPacket(groupId);
                  addSendPacket(packet);
                  return packet.getSequence();
              }
          }
          return -1;
	}
	
	/**
     * desc: 给群添加成员
     */
	public int requestAddMemberToGroup(int groupId, int count, String invitors, int len){
	   int sequence = -1;
       if (app.getUser_2() != null && app.getUser_2().isLogged()) {
            // The packet constructor takes the invitor string before the count, the reverse of
            // this method's parameter order.
            InviteGroupMemberPacket packet = new InviteGroupMemberPacket(groupId,invitors,count);
            addSendPacket(packet);
            sequence = packet.getSequence();
       }
       return sequence;
	}
	
    
}
