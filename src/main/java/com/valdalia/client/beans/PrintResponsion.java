/*
 * Holds one phone's list of Position records plus an error code.
 */
package com.valdalia.client.beans;

import java.util.ArrayList;

public class PrintResponsion {
	private String phone;
	private int error;
	private ArrayList<Position> prints ;

	public PrintResponsion() {
		prints = new ArrayList<Position>();
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public ArrayList<Position> getPrints() {
		return prints;
	}

	public void add(Position p) {
		prints.add(p);
	}

	public void remove(Position p) {
		prints.remove(p);
	}

	/**
	 * Linear scan that returns the first Position whose time equals the argument exactly, or null;
	 * remove matches by identity, since Position does not override equals.
	 */
	public Position getPosByTime(long time) {
		for (Position p : prints) {
			if (p.getTime() == time) {
				return p;
			}
		}
		return null;
	}

	public int getError() {
		return error;
	}

	public void setError(int error) {
		this.error = error;
	}
}
