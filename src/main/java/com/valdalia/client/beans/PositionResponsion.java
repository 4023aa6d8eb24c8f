/*
 * Carries one friend's entry from a position reply through setters and getters. position stays
 * null until setPosition runs, so readers check getError before using it.
 */
package com.valdalia.client.beans;

/**
 * One friend's answer in a position reply: error 0 carries a position.
 */
public class PositionResponsion {
	private String phone;
	private int error;
	private Position position;

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getPhone() {
		return phone;
	}

	public void setError(int error) {
		this.error = error;
	}

	public int getError() {
		return error;
	}

	public void setPosition(Position position) {
		this.position = position;
	}

	public Position getPosition() {
		return position;
	}
}
