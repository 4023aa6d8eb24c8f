/*
 * A mutable holder filled through setters for one reminder recipient row; owner is the one field
 * exposed by a getter.
 */
package com.valdalia.client.beans;

/**
 * One t_remindee row.
 */
public class Remindee {
	private int rid;
	private String data;
	private long time;
	private String owner;

	public void setRid(int rid) {
		this.rid = rid;
	}

	public void setData(String data) {
		this.data = data;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public String getOwner() {
		return owner;
	}
}
