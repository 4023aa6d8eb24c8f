/*
 * Offers one method per client request. Each method checks that the app has a logged-in user,
 * builds the matching outgoing packet and queues it with addSendPacket. When there is no user, or
 * the user is not logged in, nothing is queued. addFriend and getStrangerInfo also return the
 * queued packet's sequence number, or -1 when nothing was queued.
 */
package com.valdalia.client;

import com.valdalia.client.beans.Setting;
import com.valdalia.client.packets.out.AddFriendPacket;
import com.valdalia.client.packets.out.DeleteFriendPacket;
import com.valdalia.client.packets.out.GetFriendListPacket;
import com.valdalia.client.packets.out.GetFriendPositionPacket;
import com.valdalia.client.packets.out.GetPrintPacket;
import com.valdalia.client.packets.out.GetStrangerInfoPacket;
import com.valdalia.client.packets.out.OpenPacket;
import com.valdalia.client.packets.out.RecommendFriendRequestPacket;
import com.valdalia.client.packets.out.ReportFinishInitPacket;
import com.valdalia.client.packets.out.ReportMessageReadPacket;
import com.valdalia.client.packets.out.ReportWrittingPacket;
import com.valdalia.client.packets.out.SuggestionPacket;
import com.valdalia.client.packets.out.UpdateMySettingPacket;
import com.valdalia.client.packets.out.UploadContactsPacket;
import com.valdalia.client.packets.out.UploadGPSPacket;
import com.valdalia.client.packets.out.UploadPositionPacket;
import com.valdalia.client.packets.out.UploadWeiboFriendlistPacket;
import com.valdalia.client.util.ZuLog;

public class CommonRequestClient extends GroupRequestClient{
		
	public void uploadContacts(String addContacts, String delContacts) {
		// getUser_2() is checked for null before isLogged(), so a missing user object means
		// nothing is sent.
		if(app.getUser_2() != null && app.getUser_2().isLogged()){
			UploadContactsPacket packet = new UploadContactsPacket();
			// The added and deleted contact strings are passed to the packet exactly as given.
			packet.setAddContacts(addContacts);
			packet.setDelContacts(delContacts);
			addSendPacket(packet);
		}
	}
	
	public void uploadWeiboFriendList(String weibofriendlist, byte friendtype ){
		if(app.getUser_2() != null && app.getUser_2().isLogged()){
			UploadWeiboFriendlistPacket packet = new UploadWeiboFriendlistPacket();
			// The friend list string and the friend type byte go into the packet unchanged.
			packet.setWeibofriend(weibofriendlist);
			packet.setFriendType(friendtype);
			addSendPacket(packet);
		}
		
	}
	
	public void getPrints(String myPhone){
		if(app.getUser_2() != null && app.getUser_2().isLogged()){
			// The phone number goes to the packet's constructor.
			GetPrintPacket packet = new GetPrintPacket(myPhone);		
			addSendPacket(packet);
		}
	}
	
	public void getMyFriendList() {
		if(app.getUser_2() != null && app.getUser_2().isLogged()){
			// The log line is written only when the request is actually queued.
			ZuLog.d("request", "friendlist");
			GetFriendListPacket packet = new GetFriendListPacket();		
			addSendPacket(packet);
		}
	}
	
	public void getRecommendFriend( int type){
		if(app.getUser_2() != null && app.getUser_2().isLogged()){
			ZuLog.d("Recommend", "Request Recommend");
			// The type value is passed straight to the packet.
			RecommendFriendRequestPacket packet = new RecommendFriendRequestPacket(type);
			addSendPacket(packet);
		}
	}
	
	public void uploadPosition(String phoneStateInfo){
		if(app.getUser_2() != null && app.getUser_2().isLogged()){
			UploadPositionPacket packet = new UploadPositionPacket();
			// The phone state string is stored on the packet unchanged.
			packet.setPhoneStateInfo(phoneStateInfo);
			addSendPacket(packet);
		}
	}
	
	public void uploadLocation(int longitude, int latitude, short accuracy){
		if(app.getUser_2() != null && app.getUser_2().isLogged()){
			UploadGPSPacket packet = new UploadGPSPacket();
			// The request type byte 1 is set before the coordinates. Longitude and latitude go in
			// as ints and accuracy as a short, unconverted.
			packet.setReuqestType((byte)1);
			packet.setLongitude(longitude);
			packet.setLatitude(latitude);
			packet.setAccuracy(accuracy);
			addSendPacket(packet);
		}
	}
	
	public void getFriendPosition(String friendPhones){
		if(app.getUser_2() != null && app.getUser_2().isLogged()){
			// friendPhones is handed to the packet as a single string.
			GetFriendPositionPacket packet = new GetFriendPositionPacket(friendPhones);
			addSendPacket(packet);
		}
	}

	
	public void requestOpen(byte command,  String friendPhone){
		if(app.getUser_2() != null && app.getUser_2().isLogged()){
			// The command byte and the friend's phone are given to the packet in this order.
			OpenPacket packet = new OpenPacket(command, friendPhone);
			addSendPacket(packet);
		}
	}
	
	public void deleteFriendRequest(byte command,  String friendPhone){
		if(app.getUser_2() != null && app.getUser_2().isLogged()){
			// Built like the open request, from a command byte and a phone.
			DeleteFriendPacket packet = new DeleteFriendPacket(command, friendPhone);
			addSendPacket(packet);
		}
	}	
	
	public void reportMessageStatus(String friendPhone){
		if(app.getUser_2() != null && app.getUser_2().isLogged()){
			// Marks the messages from this friend as read.
			ReportMessageReadPacket packet= new ReportMessageReadPacket(friendPhone);
			addSendPacket(packet);
		}
	}
	
	public void reportIamWriting(String friendPhone){
		if(app.getUser_2() != null && app.getUser_2().isLogged()){
			// Reports to this friend's phone that the user is writing.
			ReportWrittingPacket packet= new ReportWrittingPacket(friendPhone);
			addSendPacket(packet);
		}
	}
	
	public void reportFinishInit(){
		if(app.getUser_2() != null && app.getUser_2().isLogged()){
			// The packet carries no arguments.
			ReportFinishInitPacket packet = new ReportFinishInitPacket();
			addSendPacket(packet);
		}
	}
	
	public void updateSetting(Setting set){
		if(app.getUser_2() != null && app.getUser_2().isLogged()){			
			UpdateMySettingPacket packet = new UpdateMySettingPacket();
			// The whole Setting object is handed to the packet.
			packet.setMySetting(set);
			addSendPacket(packet);
		}
	}
	
	public void commitSuggestion(String suggestion){
		if(app.getUser_2() != null && app.getUser_2().isLogged()){
			// The suggestion text goes into the packet's constructor.
			SuggestionPacket packet = new SuggestionPacket(suggestion);
			addSendPacket(packet);
		}
	}
	/**
	 * 添加好友
	 * @param type
	 * @param friendPhone
	 * @return
	 */
	public int addFriend(byte type, String friendPhone){
		if(app.getUser_2() != null && app.getUser_2().isLogged()){
			AddFriendPacket packet = new AddFriendPacket(type,friendPhone);
			addSendPacket(packet);
			// The sequence is read after queuing; -1 below means the user was missing or not
			// logged in.
			return packet.getSequence();
		}
		return -1;
	}
	
	public int getStrangerInfo(String friendPhone){
		if(app.getUser_2() != null && app.getUser_2().isLogged()){
			GetStrangerInfoPacket packet = new GetStrangerInfoPacket(friendPhone);
			addSendPacket(packet);
			// The sequence is returned the same way as in addFriend, with -1 when nothing was
			// queued.
			return packet.getSequence();
		}
		return -1;
	}
}
