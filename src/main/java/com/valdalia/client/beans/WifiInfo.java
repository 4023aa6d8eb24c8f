/*
 * Bare holder for one public mac string.
 */
package com.valdalia.client.beans;

public class WifiInfo {
	public String mac;

}
