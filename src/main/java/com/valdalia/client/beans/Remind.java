/*
 * A mutable holder for one reminder row, with a getter and setter per column. Values are stored as
 * given.
 */
package com.valdalia.client.beans;

/**
 * One t_remind row.
 */
public class Remind {
	private int rid;
	private String title;
	private String icon;
	private long time;
	/**
	 * The setting string is kept raw, with no parsing here.
	 */
	private String setting;
	private String address;

	public void setRid(int rid) {
		this.rid = rid;
	}

	public int getRid() {
		return rid;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getIcon() {
		return icon;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public long getTime() {
		return time;
	}

	public void setSetting(String setting) {
		this.setting = setting;
	}

	public String getSetting() {
		return setting;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getAddress() {
		return address;
	}
}
