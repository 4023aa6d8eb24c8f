/*
 * Holds a map of Friend records and a second string map, and converts the friends into
 * FriendDataItem objects for callers that work with DataItem lists. Friend keeps a contact's
 * profile, share relation, online flag and position, plus two spellings of the local name from
 * CnToSpell; the constructor and setLocalName recompute both so they follow the name. Friend is a
 * non-static inner class, so each instance belongs to an enclosing Contacter.
 */
package com.valdalia.client.beans;

import com.valdalia.client.cache.DataItem;
import com.valdalia.client.cache.FriendDataItem;
import com.valdalia.client.util.CnToSpell;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Contacter implements Serializable {
	private static final long serialVersionUID = -793173950380501041L;
	/**
	 * Keyed by a string; getContacts reads only the values, so the key never reaches the output.
	 */
	private HashMap<String, Friend> contacts;
	private HashMap<String, String> PhoneAndIds;
	
	/**
	 * Both maps are kept by reference, so later changes made by the caller show through here.
	 */
	public Contacter(HashMap<String, Friend> contacts,HashMap<String, String> PhoneAndIDs){
		this.contacts = contacts;
		this.PhoneAndIds = PhoneAndIDs;
	}
	
	/**
	 * Builds one FriendDataItem per friend in HashMap iteration order, which is unsorted. Returns
	 * null rather than an empty list when contacts is empty, because the list is created only on
	 * the first entry.
	 */
	public ArrayList<DataItem> getContacts(){
    	ArrayList<DataItem> items = null;
    	Iterator<Map.Entry<String, Friend>> iter = contacts.entrySet().iterator();
		while(iter.hasNext()) {
    		Map.Entry<String, Friend> element = iter.next();
			String key = element.getKey();
			Friend friend = element.getValue();
			FriendDataItem item = new FriendDataItem();
			item.setUid(friend.getUid());
			item.setPhone(friend.getOriginPhone());
			item.setFeeling(friend.getFeeling());
			item.setIcon(friend.getIcon());
			item.setLocalName(friend.getLocalName());
			item.setNickName(friend.getNickName());
			item.setOnline(friend.getOnline());
			item.setShare(friend.getShare());
			item.setPosition(friend.getPosition());
			item.setShouPin(friend.getShouPin());
			item.setQuanPin(friend.getQuanPin());
			item.setVerifyStatus(friend.getVerifyStatus());
			item.setAuthStr(friend.getAuthStr());
			// The id is taken from the item's own hashCode after every other field has been set.
			item.setId(item.hashCode());
			if(items == null)
				items = new ArrayList<DataItem>();
			items.add(item);
    	}
		return items;
    }

	/**
	 * Returns the stored map itself, so a caller that modifies it changes this Contacter.
	 */
	public HashMap<String, String> getPhoneAndIds() {
		return PhoneAndIds;
	}

	public class Friend implements Serializable{
		
		private static final long serialVersionUID = -2495313670664707288L;
		/**
		 * Results of compareTo: lower puts this friend first, higher puts it after.
		 */
		static final int lower = -1,equal = 0,higher = 1;
		public static final int SHARE_NOT_REGIEST = -1;
		public static final int SHARE_NO = 0;
		public static final int SHARE_ME_TA = 1;
		public static final int SHARE_TA_ME = 2;
		public static final int SHARE_MUTUAL = 3;

		public static final int OFFLINE = 0;
		public static final int ONLINE = 1;

		private String uid;
		private String phone;
		private String localName;
		private String nickName;
        private String feeling;
        private String icon;
        /**
         * Starts at -1 (SHARE_NOT_REGIEST) until a share value is set.
         */
        private int share = -1;
        private int online;
        private Position position;
        private String shouPin;
        private String quanPin;
        private boolean isIconLoading = false;
        private boolean verifyStatus;
        private String authStr = "";
        
        public Friend(){
        }
        
        /**
         * uid and verifyStatus stay unset here. shouPin is computed with the true flag and quanPin
         * with false.
         */
        public Friend (String phone, String localname,
        		String nickname, String feeling, String icon,
        		int share, int online, Position position){
            this.phone = phone;
            this.localName = localname;
            this.nickName = nickname;
            this.feeling = feeling;
            this.icon = icon;
            this.share = share;
            this.online = online;
            this.position = position;
            this.shouPin = CnToSpell.getSpell(localname, true);
            this.quanPin = CnToSpell.getSpell(localname, false);
        }

        public int getOnline (){
            return online;

        }
        public void setOnline (int online){
            this.online = online;
        }
        
        public String getOriginPhone (){
            return this.phone;
        }

        
        /**
         * Ignores null and strings shorter than two characters and keeps the earlier phone; for
         * example, "5" leaves the value unchanged.
         */
        public void setOriginPhone(String phone){
            if(phone != null && phone.length() > 1)
            	this.phone = phone;
        }
        
        public boolean getVerifyStatus(){
        	return verifyStatus;
        }
        
        public void setVerifyStatus(boolean verifyStatus){
        	this.verifyStatus = verifyStatus;
        }

        public String getUid(){
        	return uid;
        }
        
        public void setUid(String uid){
        	this.uid = uid;
        }
        
        public String getAuthStr(){
        	return authStr;
        }
        
        public void setAuthStr(String authStr){
        	this.authStr = authStr;
        }

        public String getNickName(){
        	return nickName;
        }

        public void setNickName(String nickName){
            this.nickName = nickName;
        }

        public String getLocalName(){
        	return localName;
        }
        
        /**
         * Tries a non-empty localName, then a non-empty nickName, then defaultname; for example,
         * localName "" and nickName "Bo" give "Bo".
         */
        public String getDisplayName(String defaultname){
        	if(localName != null && !localName.equals(""))
        		return localName;
        	else if(nickName != null && !nickName.equals("")){
        		return nickName;
        	} else {
        		return defaultname;
        	}
        }

        public void setLocalName(String localName){
            this.localName = localName;
            setShouPin();
            setQuanPin();
        }

        public String getFeeling(){
        	return this.feeling;
        }

        public void setFeeling(String feeling){
            this.feeling = feeling;
        }

        public String getIcon (){
            return this.icon;
        }

        public void setIcon(String icon){
            this.icon = icon;
        }

        public int getShare(){
            return this.share;
        }

        public void setShare(int share){
            this.share = share;
        }

        /**
         * Only the value ONLINE (1) counts; any other stored value reads as not logged in.
         */
        public boolean isLogged(){
        	if(this.online == ONLINE)
        		return true;
        	else 
        		return false;
        }

        public void setLogged(boolean b){
            if (b) {
                this.online = 1;
            } else {
                this.online = 0;
            }
        }

        public Position getPosition(){
            return this.position;
        }

        public void setPosition(Position position){
            this.position = position;
        }

        public String getShouPin(){
        	return shouPin;
        }

        public String getQuanPin(){
            return quanPin;
        }

        /**
         * Recomputes from the current localName, so it must run after localName changes, as
         * setLocalName does.
         */
        public void setShouPin(){
            this.shouPin = CnToSpell.getSpell(localName, true);
        }

        public void setQuanPin(){
            this.quanPin = CnToSpell.getSpell(localName, false);
        }
        
        public boolean isIconLoading(){
        	return isIconLoading;
        }
        
        public void setIconLoading(boolean isIconLoading){
        	this.isIconLoading = isIconLoading;
        }

        /**
         * A higher share sorts first: a share of 1 against 3 gives higher (1), which places this
         * friend after. With equal shares the result is lower (-1) unless both shouPin values are
         * non-null and differ. The method never returns equal (0).
         */
        public int compareTo(Friend ioi) {
            int flag = lower;
            if (share < ioi.share)
                flag = higher;
            else if (share == ioi.share){
            	flag = lower;
	            if(shouPin != null && ioi.shouPin != null){
	            	//如果手拼不相等
	    			if (!shouPin.equals(ioi.shouPin)){
	    				//由手拼的比较结果决定本对象和ioi本对象的比较结果
	    				flag =shouPin.compareTo(ioi.shouPin);
	    			}	
	            }
            }

            return flag;
        }
	}
}
