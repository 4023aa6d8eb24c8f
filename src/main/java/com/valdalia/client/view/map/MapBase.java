/*
 * Gives map wrappers helpers that pair centering with zooming, built only on four abstract
 * operations that each subclass maps onto its own map view.
 */
package com.valdalia.client.view.map;

public abstract class MapBase  {

	
	public void setZoomAndCenter(float  lat, float lon,int zoomlvel){
		setCenter(lat, lon);
		// A level of zero or below leaves the current zoom as it is.
		if (zoomlvel >0 ) 
		   setZoom(zoomlvel);
	}
	public void adapter(float lat,float lon ,float lat_with,float lon_with){
		
		setCenter(lat, lon);
		// Spans come in as degrees and are scaled to microdegrees, so 0.25 becomes 250000.
		zoomToSpan((int)(lat_with *1E6),(int)(lon_with*1E6));
	}
	public abstract void setCenter(float lat,float lng);
	
	public abstract void setZoom(int zoomLevel); 
	
	public abstract void zoomToSpan(int width, int height);
	
	public abstract int getZoomLevel();
	
}
