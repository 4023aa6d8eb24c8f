/*
 * Serializable location fix with longitude, latitude, accuracy, address and time, plus a check
 * that the coordinates are usable.
 */
package com.valdalia.client.beans;

import java.io.Serializable;

public class Position implements Serializable {
private static final long serialVersionUID = -548973396630825076L;

	private long time;
	
	private float lon;
	private float lat;
	/**
	 * Stored as a short, but getAccuracy widens it to int.
	 */
	private short accuracy; 
	private String address;
	
	
	public Position(){
		
	}
	
	public Position(float lon, float lat, short accuracy, String address, long time){
		this.lon = lon;
		this.lat = lat;
		this.accuracy = accuracy;
		this.address = address;
		this.time = time;
	}
	
	public int getAccuracy() {
		return accuracy;
	}

	public void setAccuracy(short accuracy) {
		this.accuracy = accuracy;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public long getTime() {
		return time;
	}
	
	public void setTime(long time){
		this.time = time;
	}
	
	public void setLon(float lon){
		this.lon = lon;
	}
	
	public void setLat(float lat){
		this.lat = lat;
	}
	
	public float getLon(){
		return lon;
	}
	
	public float getLat(){
		return lat;
	}
	
	public boolean isValid(){
		// Bounds are strict, and the exact point (0, 0) is rejected; e.g. lat 90 or lon 180 fail,
		// as does a Position built with the empty constructor, whose fields default to 0.
		return lat > -90 && lat < 90 && lon > -180 && lon < 180 && !(lon == 0.0 && lat == 0.0);
	}

}
