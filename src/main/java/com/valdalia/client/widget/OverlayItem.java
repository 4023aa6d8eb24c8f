package com.valdalia.client.widget;

import android.graphics.Rect;

import com.valdalia.client.beans.Position;
import com.valdalia.client.util.FuncUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Map marker state: the position, its distance text and radius, and per-button hit rectangles that
 * are recorded while drawing.
 */
public class OverlayItem {
	private float center_lng;
	private float center_lat;
	/**
	 * Keys are the decimal form of the int index given to setBound, so getTouched can parse them
	 * back to ints.
	 */
	private HashMap<String, Rect> btnBounds = new HashMap<String, Rect>();
	private int drawType = OverlayItem.type_NORMAL;
	private boolean drawTip = true;

	public static final int type_NORMAL = 1;
	public static final int type_BUDDY = 2;
	public static final int type_REMIND = 3;

	public Boolean loadingAddress = false;

	private Position mPosition;
	private String distance;
	private float radius;

	private Boolean isShowTip = false;

	public OverlayItem(Position mPosition, String distance, float radius) {
		this.mPosition = mPosition;
		this.distance = distance;
		this.radius = radius;

	}

	public float getRadius() {
		return radius;
	}

	public void setRadius(float radius) {
		this.radius = radius;
	}

	int touchedIndex = -1;

	/**
	 * Returns the index of a stored bound strictly containing (x, y); points on an edge miss. When
	 * bounds overlap, HashMap iteration order decides the winner, not insertion order. The result,
	 * or -1 when nothing is hit, is also kept in touchedIndex.
	 */
	public int getTouched(float x, float y) {
		Iterator<Map.Entry<String, Rect>> iter = btnBounds.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, Rect> entry = iter.next();

			Rect bound = entry.getValue();
			if (null != bound && x > bound.left && x < bound.right
					&& y < bound.bottom && y > bound.top) {
				int i = Integer.parseInt(entry.getKey().toString());
				touchedIndex = i;
				return i;
			}
		}
		touchedIndex = -1;
		return -1;
	}

	public int resetTouched() {
		touchedIndex = -1;
		return touchedIndex;
	}

	public void setBound(int i, Rect bound) {
		btnBounds.put(String.valueOf(i), bound);
	}

	public Rect getBound(String key) {
		return btnBounds.get(key);
	}

	public void setPosition(Position pos) {
		mPosition = pos;
		// Clearing the flag lets a new address lookup start for the new position.
		loadingAddress = false;

	}

	public Position getPosition() {
		return mPosition;
	}

	public void setDistance(String distance) {
		this.distance = distance;
	}

	public String getDistance() {
		return distance;
	}

	/**
	 * mPosition must be non-null here and in getAddress; only the time getters guard against null.
	 */
	public void setAddress(String address) {
		mPosition.setAddress(address);
	}

	public String getAddress() {
		return mPosition.getAddress();

	}

	/**
	 * Returns an empty string when there is no position.
	 */
	public String getHourAndMinute() {
		return null != mPosition ? FuncUtils.getHourAndMinute(mPosition
				.getTime()) : "";
	}

	public void setTipStatus(Boolean status) {
		isShowTip = status;
	}

	public Boolean getTipStatus() {
		return isShowTip;
	}

	public String getShortDescriptTime() {
		return null != mPosition ? FuncUtils.getShortDescript(mPosition
				.getTime()) : "";
	}

	public void setDrawTip(boolean drawTip) {
		this.drawTip = drawTip;
	}

	public boolean isDrawTip() {
		return drawTip;
	}

	public void setDrawType(int drawType) {
		this.drawType = drawType;
	}

	public int getDrawType() {
		return drawType;
	}

	public void setCenter_lng(float center_lng) {
		this.center_lng = center_lng;
	}

	public float getCenter_lng() {
		return center_lng;
	}

	public void setCenter_lat(float center_lat) {
		this.center_lat = center_lat;
	}

	public float getCenter_lat() {
		return center_lat;
	}

}
