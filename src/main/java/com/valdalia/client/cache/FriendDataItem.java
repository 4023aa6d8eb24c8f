/*
 * Holds one contact's cached profile: identity, display strings, share and online state, position
 * and a contact category. Setting the remark name also refills its shouPin and quanPin spellings,
 * and setting the icon can switch the category to DEVICE, so these setters do more than store a
 * value. compareTo orders items by share, highest first, and then by shouPin, while equals and
 * hashCode both rest on nickName, phone, icon, feeling, share and uid.
 */
package com.valdalia.client.cache;

import com.valdalia.client.beans.Position;
import com.valdalia.client.util.CnToSpell;

import java.io.Serializable;

public class FriendDataItem extends DataItem implements Serializable{
    private static final long serialVersionUID = -2495313670664707288L;
    public static final int STRANGE = 1;//陌生人
    public static final int NORMAL = 0;//普通好友
    public static final int ME = 2;//自己
    public static final int SECRETARY = 3;//秘书
    public static final int DEVICE = 4;//设备
    
    public static final int OFFLINE = 0;
    public static final int ONLINE = 1;
    public static final int ANY_FRIEND = -1;
    
    public static final int SHARE_ME_TA = 1;//我分享给他
    public static final int SHARE_TA_ME = 2;//他分享给我
    public static final int SHARE_MUTUAL = 3;//互相分享
    public static final int SHARE_NO = 0;//相互不分享
    public static final int SHARE_NOT_REGIEST = -1;//对方不是自己的好友或对方未注册
    
    /**
     * Return values of compareTo; lower means this item sorts before the other.
     */
    static final int lower = -1;
    static final int equal = 0;
    static final int higher = 1;
    
    private String uid;
    private String phone;
    private String nickName;
    private String feeling;
    private String icon;
    
    /**
     * Starts at SHARE_NOT_REGIEST (-1), so an item whose share is never set sorts after every
     * other share state in compareTo.
     */
    private int share = -1;
    private boolean verifyStatus;//验证状态
    
    private int online;//是否登录
    private Position position;//位置
    
    private String shouPin;//首拼
    private String quanPin;//全拼
    public String getShouPin() {
        return shouPin;
    }
    public void setShouPin(String shouPin) {
        this.shouPin = shouPin;
    }
    
    /**
     * Larger share values sort first, e.g. SHARE_MUTUAL (3) against SHARE_ME_TA (1) returns lower;
     * ties fall to shouPin compared lexicographically, where a null shouPin sorts before a
     * non-null one and two nulls count as equal.
     */
    public int compareTo(FriendDataItem item){
        
        if(this.share > item.share)
            return lower;
        if(this.share < item.share)
            return higher;
        
        if(this.shouPin != null && item.shouPin != null)
            return (this.shouPin.compareTo(item.shouPin));
        if(this.shouPin == null)
            return item.shouPin == null ? equal : lower;
        return higher;
    }
    
    private String localName;//备注名
    private int category;//好友分类
    
    public void setPhone(String phone) {
        this.phone = phone;
    }
    public String getPhone() {
        return phone;
    }
    public void setUid(String uid) {
        this.uid = uid;
    }
    public String getUid() {
        return uid;
    }
    public void setVerifyStatus(boolean verifyStatus) {
        this.verifyStatus = verifyStatus;
    }
    public boolean isVerifyStatus() {
        return verifyStatus;
    }
    public void setLocalName(String localname) {
        
        // Spellings are recomputed only when the name differs from the stored one: shouPin from
        // getSpell with true, quanPin from getSpell with false.
        if(this.localName == null || !this.localName.equals(localname))
        {
            this.localName = localname;
            setShouPin(CnToSpell.getSpell(localname, true));
            setQuanPin(CnToSpell.getSpell(localname, false));
        }
    }
    public String getLocalName() {
        return localName;
    }
    public void setNickName(String nick) {
        // A null nick is ignored, so it never clears an existing nickName.
        if(nick != null && (this.nickName == null || !nickName.equals(nick)))
            this.nickName = nick;
    }
    public String getNickName() {
        return nickName;
    }
    public void setFeeling(String feeling) {
        this.feeling = feeling;
    }
    public String getFeeling() {
        return feeling;
    }
    public void setIcon(String icon) {
        
        //跟据icon判断分类
        if(icon != null && icon.indexOf("device_") != -1)
        {
            // The icon's last character must be a digit or parseInt throws; e.g. "device_3" gives
            // tail 3 and sets DEVICE, while "device_0" leaves the category as it was, and no icon
            // ever moves an item out of DEVICE.
            int tail = Integer.parseInt(icon.substring(icon.length()-1, icon.length()));
            if(tail > 0)
            {
                this.category = DEVICE;
            }
        }
        
        this.icon = icon;
    }
    public String getIcon() {
        return icon;
    }
    
    
    public boolean isLogged() {
        // Only ONLINE counts as logged in; setOnline accepts any int, and every other value reads
        // as not logged.
        return this.online == 1;
    }
    public void setLogged(boolean logged) {
        if(logged)
            this.online = ONLINE;
        else
            this.online = OFFLINE;
    }
    
    public void setOnline(int online) {
        this.online = online;
    }
    public int getOnline() {
        return this.online;
    }
    
    public void setShare(int share) {
        this.share = share;
    }
    public int getShare() {
        return share;
    }
    
    public void setPosition(Position position) {
        this.position = position;
    }
    public Position getPosition() {
        return position;
    }
    
    public void setQuanPin(String quanPin) {
        this.quanPin = quanPin;
    }
    public String getQuanPin() {
        return quanPin;
    }

    private boolean isIconLoading = false;
    public void setIconLoading(boolean isIconLoading) {
        this.isIconLoading = isIconLoading;
    }
    public boolean isIconLoading() {
        return isIconLoading;
    }
    private String authStr="";
    public void setAuthStr(String authStr) {
        this.authStr = authStr;
    }
    public String getAuthStr() {
        return authStr;
    }
    public void setCategory(int category) {
        this.category = category;
    }
    public int getCategory() {
        return category;
    }
    
    /**
     * The remark name wins over nickName, and empty strings count as missing; e.g. localName ""
     * with nickName "abc" yields "abc", and both missing yields the given fallback.
     */
    public String getDisplayName(String unknown) {//unknown:未知用户
        String displayname = unknown;//未知用户
        
        if(this.localName != null && !this.localName.equals(""))
            displayname = this.localName;
        else if(this.nickName != null && !this.nickName.equals(""))
            displayname = this.nickName;
        
        return displayname;
    }
    
    @Override
    public int hashCode() {
        // Built from toString, which covers the same fields equals compares, so equal items get
        // equal hashes.
        return Math.abs(this.toString().hashCode());
    }
    @Override
    public String toString() {
        // share and uid are joined with no separator, and null fields print as "null".
        return phone+"_"+nickName+"_"+icon+"_"+feeling+"_"+share+uid;
    }
    
    @Override
    public boolean equals(Object item) {
        // Compares nickName, phone, feeling and icon null-safely, share by value and uid by
        // calling equals on this item's uid, so uid must be set here; localName, position, online
        // state and category play no part.
        FriendDataItem mItem = (FriendDataItem)item;
        
        return ((this.nickName == null && mItem.getNickName() == null) || (this.nickName != null && mItem.getNickName() != null ) 
                && this.nickName.equals(mItem.getNickName())) 
                && ((this.phone == null && mItem.getPhone() == null)||(this.phone != null && mItem.getPhone() != null)
                        && this.phone.equals(mItem.getPhone())) 
                && this.uid.equals(mItem.getUid()) 
                && this.share == mItem.getShare() 
                && ((this.feeling == null && mItem.getFeeling() == null)||(this.feeling != null && mItem.getFeeling() != null)
                        && this.feeling.equals(mItem.getFeeling()))
                && ((this.icon == null && mItem.getIcon() == null)||(this.icon != null && mItem.getIcon() != null)
                        && this.icon.equals(mItem.getIcon()));
    }
    
    
    
}
