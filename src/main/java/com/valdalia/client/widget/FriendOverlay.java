/*
 * Map overlay for friends' markers that passes drawing, key and touch events, and item bookkeeping
 * to an inner FriendOverlayBase subclass. That subclass supplies the map-specific steps
 * FriendOverlayBase calls back into (projection between screen and geo points, animated moves,
 * scrolling and redraw), all through the MapView given to the constructor. The creating Activity
 * must be a MainTabActivity.
 */
package com.valdalia.client.widget;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.map.MapView;
import com.valdalia.client.activity.MainTabActivity;
import com.valdalia.client.beans.Position;
import com.valdalia.client.cache.FriendDataItem;

public class FriendOverlay extends
		com.amap.mapapi.map.Overlay {

	private FriendOverlayAdpater adapter;

	
	public FriendOverlay(Activity context,MapView mapview) {
		adapter = new FriendOverlayAdpater(context,mapview);
		// This cast throws ClassCastException if the context is any other kind of Activity.
		activity = (MainTabActivity) context;
	}
	
	
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		adapter.draw(canvas, shadow);
	}

	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return adapter.onKeyDown(keyCode, event);
	}
	public boolean onTouchEvent(MotionEvent event, MapView mapView) {
		// The mapView argument is not used; the adapter works on the view it was built with.
		return adapter.onTouchEvent(event);
	}
	
	
	public void removeOverlayItem( FriendOverlayBase.FriendOverlayItem item){
		 adapter.removeOverlayItem(item);
	}
	public void addOverlayItem(FriendOverlayBase.FriendOverlayItem item){
		adapter.addOverlayItem(item);
	}
	public void addTipItem(FriendOverlayBase.FriendOverlayItem item){
		adapter.addTipItem(item);
	}
	public Boolean isTip(String name){
		return adapter.isTip(name);
	}
	public void setTip(String name){
		adapter.setTip(name);
		
	}
	public FriendOverlayBase.FriendOverlayItem hasItem(String Uid){
		return adapter.hasItem(Uid);
		
	}
	MainTabActivity activity;
	/**
	 * FriendOverlayItem is an inner class of FriendOverlayBase, so each item is created through
	 * the adapter instance that will own it.
	 */
	public FriendOverlayBase.FriendOverlayItem createItem(FriendDataItem friend, Boolean isTip,String distance){
		return adapter.new FriendOverlayItem(friend, isTip, distance);
	}
	
	class FriendOverlayAdpater extends FriendOverlayBase{
		MapView mapview;
		public FriendOverlayAdpater(Activity context , MapView mapview){
			super(context);
			this.mapview=mapview;
		}
		@Override
		public void invalidate() {
			mapview.invalidate();
		}
		@Override
		public Point toPixels(Position pos) {
			// Position degrees become microdegrees for the projection; null lets the projection
			// create the returned Point.
			return mapview.getProjection().toPixels(new GeoPoint( (int)(pos.getLat()*1E6), (int)(pos.getLon()*1E6)), null);
		}
		@Override
		public void animateTo(Position pos) {
			mapview.getController().animateTo(new GeoPoint( (int)(pos.getLat()*1E6), (int)(pos.getLon()*1E6)));
		}
		@Override
		public void drawAt(Canvas canvas, Drawable icon, int left, int top, Boolean bool) {
			// Calls the static drawAt inherited from the map Overlay class, because the adapter
			// itself does not extend Overlay.
			FriendOverlay.drawAt(canvas, icon, left, top, bool);
		}
		
		@Override
		public Position fromPixels(int x,int y){
			GeoPoint pt = mapview.getProjection().fromPixels(x, y);
			// Microdegrees are divided back to degrees, so 30500000 becomes 30.5; the other
			// Position fields get zero or empty values.
			return new Position( (float)(pt.getLongitudeE6()/1E6 ), (float)(pt.getLatitudeE6() /1E6),(short)0,"",0L);
		}
		@Override
		public void scrollBy(int x, int y) {
			mapview.getController().scrollBy(x, y);
		}
	}
	
}
