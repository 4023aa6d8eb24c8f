/*
 * Keeps an in-memory cache of the conversation list and of the messages of the chat currently
 * open, both loaded through the application's database adapter. The conversation list holds one
 * summary item per friend, group or category-8 contact. It is loaded at construction and kept
 * sorted newest first. New, sent and removed messages patch both caches through
 * updateLatestMessage and the update and delete methods instead of reloading them. chatPhone
 * records which one-to-one chat chatItems holds, and chatTotalSize holds the total message count
 * the database reported for that chat.
 */
package com.valdalia.client.util;

import android.content.Context;

import com.valdalia.client.activity.ValdaliaApp;
import com.valdalia.client.beans.DBMessage;
import com.valdalia.client.beans.MessageStatistcItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class MsgManager {
	private static MsgManager _instance = null;
	/**
	 * Conversation summaries, newest first. This stays null until the list is loaded or the first
	 * message is added.
	 */
	private ArrayList<MessageStatistcItem> friendItems;
	/**
	 * Messages of the chat last loaded. New messages are inserted at index 0.
	 */
	private ArrayList<DBMessage> chatItems;

    /**
     * Total message count of the loaded chat. It is taken from the id of the first row the adapter
     * returns, then moved by one as messages are added through updateLatestMessage.
     */
    private long chatTotalSize;
	
	private ValdaliaApp app;

    /**
     * Phone of the one-to-one chat held in chatItems. It is null after a group chat is loaded, so
     * phone lookups then always reload.
     */
    private String chatPhone;

    /**
     * Orders summaries by newest time, descending. For times 100 and 200, compare(item100,
     * item200) returns 1, so the 200 item sorts first.
     */
    public class MsgItemComparator implements Comparator<MessageStatistcItem> {

			@Override
			public int compare(MessageStatistcItem t1, MessageStatistcItem t2) {
				if(t1.getNewlyTime() < t2.getNewlyTime()){
					return 1;
				}else if(t1.getNewlyTime() > t2.getNewlyTime()){
					return -1;
				}else{
					return 0;
				}
			}

    }
    
    /**
     * Gives messages the same descending order, by create time.
     */
    public class DBMessageComparator implements Comparator<DBMessage>{

		@Override
		public int compare(DBMessage t1, DBMessage t2) {
			if(t1.getCreateTime() - t2.getCreateTime() < 0){
				return 1;
			}else if(t1.getCreateTime() - t2.getCreateTime() > 0){
				return -1;
			}else{
				return 0;
			}
		}
    }
    
    
	/**
	 * The application context must be a ValdaliaApp, otherwise the cast throws ClassCastException.
	 */
	public MsgManager(Context act){
		app = (ValdaliaApp)act.getApplicationContext();
		constrctFriendsList();
	}
	
	public void constrctFriendsList(){
		// Without a user nothing is loaded, and friendItems keeps its current value, which is null
		// on first construction.
		if(app.getUser_2() != null){
			friendItems = app.getDBAdapter().getLatestMessageList(app.getMasterUid());
			sortFriendItemsByTime();
			app.getDBAdapter().statisticsUnreadMessage(app.getMasterUid(), friendItems);
		}
	}
	
	public ArrayList<DBMessage> getChatMsgByGroup(String myphone, int groupId, int pageSize){
        // Group ids of zero or less return null without touching the cache.
        if(groupId <= 0) {
            return null;
        }else{
            // Clearing chatPhone stops getChatMsgByPhone from treating the group messages as a
            // cached one-to-one chat.
            chatPhone = null;
            chatItems = app.getDBAdapter().getChatMsgByGroup(myphone, groupId, pageSize);
            // A null result is retried once. If it is still null, the total is reset to 0 and null
            // is returned.
            if(chatItems == null){
                chatItems = app.getDBAdapter().getChatMsgByGroup(myphone, groupId, pageSize);
            }
            if(chatItems == null){
                chatTotalSize = 0;
            }else{
                // the first entry carries the total message count in its id
                DBMessage msg = chatItems.remove(0);
                chatTotalSize = msg.getId();
            }

        }

		return chatItems;
	}
	
	public ArrayList<DBMessage> getChatMsgByPhone(String myPhone, String friendPhone, int pageSize){
        if("".equals(friendPhone) || friendPhone == null){
            return null;
        }
        
        // A cache hit needs the same friend and at least pageSize messages already held. Only for
        // pageSize 30 is the list trimmed from the end: with 45 cached, 15 are removed, while
        // pageSize 20 returns all 45.
        if(chatPhone != null && chatPhone.equals(friendPhone) && chatItems != null && chatItems.size() >= pageSize){
        	if(pageSize == 30){
	        	while(chatItems.size() > pageSize){
	        		chatItems.remove(chatItems.size() - 1);
	        	}
        	}
        	return chatItems;
        }

        chatPhone = friendPhone;
        chatItems = app.getDBAdapter().getChatMsgByPhone(myPhone, friendPhone, pageSize);
        // As in getChatMsgByGroup, a null result is retried once before the total is reset to 0.
        if(chatItems == null){
            chatItems = app.getDBAdapter().getChatMsgByPhone(myPhone, friendPhone, pageSize);
        }
        if(chatItems == null){
            chatTotalSize = 0;
        }else{
            // the first entry carries the total message count in its id
            DBMessage msg = chatItems.remove(0);
            chatTotalSize = msg.getId();
        }

		return chatItems;
	}

    public long getToatalChatSize(){
        return chatTotalSize;
    }

    /**
     * Sums unreadCount over all summaries, giving 0 when the list is not loaded.
     */
    public int getTotalUnreadCount(){
    	int count = 0;
    	if(friendItems != null){
    		for(int i = 0; i < friendItems.size(); i ++){
    			count += friendItems.get(i).getUnreadCount();
    		}

    		return count;
    	}

        return count;
    }

    public boolean haveGroupMsg(int groupId){
        if(friendItems != null){
        	int count = friendItems.size();
    		for(int i = 0; i < count; i ++){
    			MessageStatistcItem item = friendItems.get(i);
    			// Category 3 items are groups whose id is the uuid, truncated to int before
    			// comparing.
    			if (item.getCategory() == 3){
                   int id = (int)item.getUUid();
                    if (id == groupId){
                        return true;
                    }
                }
    		}
    	}

        return false;
    }
	
	/**
	 * friendPhone is matched against the uuid as decimal text for categories 3 and 8, and against
	 * the phone ignoring case otherwise. Only the first match is marked read and has its unread
	 * count zeroed. friendPhone must be non-null.
	 */
	public void updateReadStatus(String friendPhone){
    	if (friendItems != null){
    		int count = friendItems.size();
    		for(int i = 0; i < count; i ++){
    			MessageStatistcItem item = friendItems.get(i);
    			int category = item.getCategory();
    			if (category == 3){
    				int id = (int)item.getUUid();
    				String tmp = String.valueOf(id);
    				if(friendPhone.equals(tmp)){
    					item.setReadStatus(1);
                        item.setUnreadCount(0);
    					return;
    				}
    			}else if (category == 8){
    				long friemdId = item.getUUid();
    				String tmp = String.valueOf(friemdId);
    				if(friendPhone.equals(tmp)){
    					item.setReadStatus(1);
                        item.setUnreadCount(0);
    					return;
    				}
    			}else{
    				String phone = friendItems.get(i).getFriendPhone();
    				if(phone.equalsIgnoreCase(friendPhone)){
    					item.setReadStatus(1);
                        item.setUnreadCount(0);
    					return;
    				}
    			}
    		}
    	}
    }

	/**
	 * Replaces the summary of the conversation msg belongs to with a new item built from msg, or
	 * appends one if none exists, then re-sorts. A null msg instead reloads the whole list from
	 * the database and lowers chatTotalSize by one.
	 */
	public void updateLatestMessage(String address, DBMessage msg, boolean isSend){
        boolean isAdded = false;
		if(msg != null){
			MessageStatistcItem item = new MessageStatistcItem();
			item.setFriendPhone(address);
			item.setNewlyMsgBody(msg.getMsgbody());
			item.setNewlyTime(msg.getCreateTime());
            item.setReadStatus(0);
			item.setCategory(msg.getCategory());
			item.setUUid(msg.getUuid());
			item.setRowId(msg.getId());
            item.setReceiveStatus(-2);
            if(!isSend) {
                // An incoming message starts at one unread. A sent message leaves the count at the
                // item's default.
                item.setUnreadCount(1);
            }
			if(friendItems != null){
				int count = friendItems.size();
				for(int i = 0; i < count; i ++){
					MessageStatistcItem tmp = friendItems.get(i);

                    isAdded = false;

					String phone = tmp.getFriendPhone();
                    int groupId = (int)tmp.getUUid();
                    int friendid = (int)tmp.getUUid();
                    int type = tmp.getCategory();

                    // Categories 3 and 8 only match items of the same category. All other
                    // categories match each other by address.
                    if(tmp.getCategory() == 3 && msg.getCategory() != 3){
                        continue;
                    }
                    if(msg.getCategory() == 3 && tmp.getCategory() != 3){
                        continue;
                    }
                    if(tmp.getCategory() == 8 && msg.getCategory() != 8){
                        continue;
                    }
                    if(msg.getCategory() == 8 && tmp.getCategory() != 8){
                        continue;
                    }
                    if(type == 3){
                        // Groups and category 8 compare the int-truncated uuid with msg's uuid.
                        // All others compare the phone to address, ignoring case.
                        if(groupId == msg.getUuid()){
                            isAdded = true;
                        }
                    }else if(type == 8){
                        if(msg.getCategory() == 8 && friendid == msg.getUuid()){
                            isAdded = true;
                        }
                    }else{
                        if(phone.equalsIgnoreCase(address)){
                            isAdded = true;
                        }
                    }

                    if(isAdded){
                        if(!isSend) {
                            // An incoming message for an item with 2 unread gives the replacement
                            // item 3 unread.
                            item.setUnreadCount(tmp.getUnreadCount() + 1);
                        }

                        friendItems.set(i, item);
                        isAdded = true;
                        break;
                    }
				}
				
				if(!isAdded) {
                    friendItems.add(item);
                }
			}else{
				friendItems = new ArrayList<MessageStatistcItem>();
				friendItems.add(item);
			}
			
			// The open chat gets msg at its head only when address equals chatPhone, so group
			// messages never reach it here while chatPhone is null.
			if(chatPhone != null && chatPhone.equals(address)){
				if(chatItems == null){
	                chatItems = new ArrayList<DBMessage>();
	            }
				
	    		chatItems.add(0, msg);
                chatTotalSize = chatTotalSize + 1;
	    	}
			
		}else{
            constrctFriendsList();
            chatTotalSize = chatTotalSize - 1;
		}
		

		//sort
		sortFriendItemsByTime();
	}
	
	/**
	 * Saves an outgoing message. A row id of 0 or more means success, and the summary keyed by the
	 * receiver is then updated without raising its unread count. The row id, or the adapter's
	 * failure value, is returned.
	 */
	public int saveMessage(DBMessage msg){
		int rowid = app.getDBAdapter().saveOutMsgToDB(
				(int)msg.getUuid(),
				msg.getSenderUid(), msg.getReceiverUid(), 
				msg.getMsgbody(), msg.getXy(), msg.getImageUrl(), msg.getCategory());
	
		if(rowid >= 0){
				msg.setId(rowid);
				updateLatestMessage(msg.getReceiverUid(), msg, true);
		}
		
		return rowid;
	}
	
	public void saveInviteMessage(String toPhone, String content){
         // The message is stored as category 3 with uuid 0. The adapter's result is discarded and
         // the caches are not updated.
         app.getDBAdapter().saveOutMsgToDB(0, app.getMasterUid(), toPhone, content, null, null, 3);
	}
	
	/**
	 * Sets status and uuid on the cached message with this row id only while its status is -1,
	 * then copies them to the summary with the same row id. Nothing changes, summaries included,
	 * when no chat is cached.
	 */
	public void updateSendStatus(int rowid, long uuid, int status){
		if(chatItems != null){
			int count = chatItems.size();
	    	for(int i = 0; i < count; i ++){
	    		DBMessage tmpMsg = chatItems.get(i);
	    		if(rowid == tmpMsg.getId()){
	    			if (tmpMsg.getSendStatus() == -1){
	    				tmpMsg.setSendStatus(status);			
	    				tmpMsg.setUuid(uuid);
		    			break;
	    			}
	    		}
	    	}
	    	
	    	if(friendItems != null){
	            for(MessageStatistcItem item : friendItems){
	                if(item.getRowId() == rowid){
	                    item.setUUid(uuid);
	                    item.setReceiveStatus(status);
	                    break;
	                }
	            }
        	}

            return;
		}
	}
	
	public void updateSendStatus(String uids, int status){
		if(chatItems != null){
			// uids is a comma-separated list of numeric ids. A value such as "," splits to an
			// empty array and returns, while a non-numeric part makes parseLong throw
			// NumberFormatException.
			String tmps[] = uids.split(",");
            if(tmps.length == 0){
                return;
            }

            for(DBMessage msg : chatItems){
                for(int i = 0; i < tmps.length; i ++){
                	if(msg.getUuid() == Long.parseLong(tmps[i])){
                		msg.setSendStatus(status);
                	}
                }
            }
        	
            if(friendItems != null){
                for(MessageStatistcItem fitem : friendItems){
                    for(int i = 0; i < tmps.length; i ++){
                    	if(fitem.getUUid() == Long.parseLong(tmps[i])){
                    		fitem.setReceiveStatus(status);
                    	}
                    }
                }
            	
            }

            return;
		}
	}
	
    /**
     * Marks cached messages whose uuid equals groupId as read and zeroes unread on summaries with
     * that uuid. It does nothing when no chat is cached.
     */
    public void updateGroupReceiveStatus(int groupId){
    	if(chatItems != null){
            for(DBMessage msg : chatItems){
                if(msg.getUuid() == groupId){
                    msg.setReadStatus(1);
                }
            }
        	
            if(friendItems != null){
                for(MessageStatistcItem item : friendItems){
                    if(item.getUUid() == groupId){
                        item.setUnreadCount(0);
                    }
                }
            	
            }

            return;
        }
    }
    
	public void updateReceiveStatus(String friendPhone){
		if(chatItems != null){
			
			// Messages are marked read only if the open chat is friendPhone. Summaries are matched
			// by exact phone, case included.
			if(chatPhone != null && chatPhone.equals(friendPhone)){
				for(DBMessage msg : chatItems){
	    			msg.setReadStatus(1);
	    		}
			}
			
        	if(friendItems != null){
                for(MessageStatistcItem item : friendItems){
                	if(item.getFriendPhone().equals(friendPhone)){
                		item.setUnreadCount(0);
                	}
                }
        	}
        }
	}
	
	/**
	 * Removes the first summary of the given category that matches friendPhone, which is a numeric
	 * group id for category 3. It then clears the cached chat if its first message belongs to that
	 * conversation. Returns true whenever the list is loaded, even with no match. For category 3,
	 * a non-numeric friendPhone throws NumberFormatException.
	 */
	public boolean deleteRecrodsOfFriend(String friendPhone,int category){
        if(friendItems != null){
        	int count = friendItems.size();
        	MessageStatistcItem item;
        	for(int i = 0; i < count; i ++){
        		item = friendItems.get(i);
        		if(item.getCategory() == category){
        			if(item.getCategory() == 3 && category == 3){
        				int groupid = (int)item.getUUid();
        				if(groupid == Integer.valueOf(friendPhone)){
                			friendItems.remove(i);
                			break;
                		}
        			}else{
        				String phone = item.getFriendPhone();
                		if(phone.equalsIgnoreCase(friendPhone)){
                			friendItems.remove(i);
                			break;
                		}
        			}	
        		}
        	}
        	
        	if(chatItems != null && chatItems.size() != 0){
        		DBMessage msg = chatItems.get(0);
        		if(msg.getCategory() == 3){
        			if(category == 3 && msg.getUuid() == Integer.valueOf(friendPhone)){
        				chatItems.clear();
        			}
        		}else{
        			if(msg.getSenderUid().equals(friendPhone) || msg.getReceiverUid().equals(friendPhone)){
        				chatItems.clear();
        			}
        		}
        	}
        	return true;
        }
        
        return false;
	}
	
	/**
	 * The argument is compared with message row ids, and chatItems must be non-null. Only the
	 * first match is removed, and chatTotalSize is left unchanged.
	 */
	public boolean deleteMsgByRowid(int uuid){
		boolean result = false;
        int count = chatItems.size();
        for(int i = 0; i < count; i ++){
            long id = chatItems.get(i).getId();
            if(uuid == id){
                chatItems.remove(i);
                result = true;
                break;
            }
        }
        
        return result;
	}
	
	public void sortFriendItemsByTime(){
        Comparator comp = new MsgItemComparator();
        if(friendItems != null && !friendItems.isEmpty()){
            Collections.sort(friendItems, comp);
        }
	}

    /**
     * chatItems must be non-null here, unlike sortFriendItemsByTime, which checks its list first.
     */
    public void sortChatItemsByTime(){
        Comparator comp = new  DBMessageComparator();
        if(!chatItems.isEmpty()){
            Collections.sort(chatItems, comp);
        }
    }
	
	public ArrayList<MessageStatistcItem> getFriendItems() {
		return friendItems;
	}

	public void setFriendItems(ArrayList<MessageStatistcItem> friendItems) {
		this.friendItems = friendItems;
	}

	public void setChatPhone(String chatPhone) {
		this.chatPhone = chatPhone;
	}
	
	public String getChatPhone(){
		return chatPhone;
	}

    /**
     * The instance is created once from the first caller's context; later calls ignore their
     * argument.
     */
    public static MsgManager getInstance(Context act){
        if(_instance == null){
            _instance = new MsgManager(act);
        }

        return _instance;
    }

    /**
     * Empties both lists but keeps chatPhone and chatTotalSize.
     */
    public void clear(){
        if(friendItems != null){
            friendItems.clear();
        }
        if(chatItems != null){
            chatItems.clear();
        }


    }
}
