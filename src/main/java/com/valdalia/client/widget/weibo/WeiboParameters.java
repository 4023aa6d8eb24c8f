/*
 * Two parallel lists keep keys and values in insertion order, duplicates allowed; Utility reads
 * them directly by index.
 */
package com.valdalia.client.widget.weibo;

import java.util.ArrayList;

/**
 * 有序的请求参数表
 */
public class WeiboParameters {
	ArrayList<String> keys = new ArrayList<String>();
	ArrayList<String> values = new ArrayList<String>();

	public void add(String key, String value) {
		keys.add(key);
		values.add(value);
	}

	public void addAll(WeiboParameters parameters) {
		keys.addAll(parameters.keys);
		values.addAll(parameters.values);
	}
}
