/*
 * Holds a profile update (nickname, feeling, image name and image bytes) and converts it to and
 * from a byte layout in a ByteBuffer; update copies nickname and feeling onto a FriendDataItem.
 */
package com.valdalia.client.beans;

import com.valdalia.client.cache.FriendDataItem;

import java.nio.ByteBuffer;

public class Setting {
	private String nickName;
	private String feeling;
	private byte[] bitmap;
	private String imgName;
	
	public void setNickName(String nickName){
		this.nickName = nickName;
	}
	
	public String getNickName(){
		return nickName;
	}
	
	public void setFeeling(String feeling){
		this.feeling = feeling;
	}
	
	public String getFeeling(){
		return feeling;
	}
	
	public void setBitmap(byte[] bitmap){
		this.bitmap = bitmap;
	}
	
	public byte[] getBitmap(){
		return bitmap;
	}
	
	public void setImgName(String imgName){
		this.imgName = imgName;
	}
	
	public String getImgName(){
		return imgName;
	}
	
	//返回填后的len
	public short fill(ByteBuffer buf){
		short len = 0;
		
		// Each string is written as one length byte followed by its bytes in the default charset,
		// and a null string writes the single byte 0xff; e.g. nickName "Ann" writes 03 and three
		// bytes, adding 4 to len.
		if (nickName != null){
			byte[] bytes = nickName.getBytes();
			buf.put((byte)bytes.length); len += 1;
			buf.put(bytes); len += bytes.length;
		}else{
			buf.put((byte)(0xff)); len++;
		}
		
		if (feeling != null){
			byte[] bytes = feeling.getBytes();
			buf.put((byte)bytes.length); len += 1;
			buf.put(bytes); len += bytes.length;
		}else{
			buf.put((byte)(0xff)); len++;
		}
		
		// imgName has no length prefix, so it has to be the last field; its bytes still count
		// toward the returned total.
		if (imgName != null){
			buf.put(imgName.getBytes()); len += imgName.getBytes().length;
		}
		
		return len;
	}
	
	public void parse(ByteBuffer in,int sizeRemaining){
		short len = 0;
		// The byte is sign-extended into a short, and masking a negative value restores 0 to 255;
		// e.g. a stored 0xC8 reads as -56 and becomes 200.
		short i = in.get();len += 1;
		// 长度字节按无符号处理
		if (i < 0) i &= 0xff;
		if (i > 0){
			byte[] bytesNick = new byte[i];
			in.get(bytesNick);
			nickName = new String(bytesNick);
			len += i;
		}
		
		i = in.get();len += 1;
		if (i < 0) i &= 0xff;
		if (i > 0){
			byte[] bytesFall = new byte[i];
			in.get(bytesFall);
			feeling = new String(bytesFall);
			len += i;
		}
		// 剩余部分为头像数据
		if (sizeRemaining > len){
			// sizeRemaining is the size of the whole record, so all bytes after the two strings
			// form the bitmap; e.g. 20 bytes, with a 4-byte nick field and a 1-byte empty feeling
			// field, leave 15.
			bitmap = new byte[sizeRemaining - len];
			in.get(bitmap);
			
		}
	}
	
	public void update(FriendDataItem user){
		//只是更新心情和昵称
		if (user != null){
			user.setNickName(nickName);
			user.setFeeling(feeling);
		}
	}
}
