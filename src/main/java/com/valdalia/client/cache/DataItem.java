/*
 * Base cache entry with an id, a timestamp and a state code; Cache skips entries whose id is
 * already present and sorts entries newest first by time.
 */
package com.valdalia.client.cache;

public class DataItem {
	protected long time;
	protected int Id;
	protected int state;

	public static int State_INIT=0;//初始化
    public static int State_LOAD=1;//网络已请求
    public static int State_PROFILE=2;//属性已匹配
    public static int State_EXPIRED=3;//属性过期/请求过期
    public static int State_FOREVER=4;//永久存储, 不清除。
	public int getId() {
		return Id;
	}

	public void setId(int id) {
		Id = id;
	}

	public int getState() {
		return state;
	}

	public void setState(int st) {
		state = st;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long t) {
		time = t;
	}
	
}
