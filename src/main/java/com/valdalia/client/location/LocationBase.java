/*
 * The start, stop and request contract that ZuLocationManager drives on each location source.
 */
package com.valdalia.client.location;

public interface LocationBase {
	void request();
	
	void start();
	
	void stop();
}
