/*
 * Callback interface with one no-argument method for location-change notifications.
 */
package com.valdalia.client.events;

public interface ILocationListener {
	public void onLocationChanged();
}
