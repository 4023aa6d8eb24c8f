// Stand-in for the AMap map SDK's checked exception.
package com.amap.mapapi.core;

public class AMapException extends Exception {
	public AMapException(String message) {
		super(message);
	}
}
