/*
 * Map-independent position-picking logic; subclasses supply the map operations through the
 * abstract methods. The constructor reads lat, lon and radius from the intent and picks a zoom
 * from the radius. It then draws the user's stored position or the given point, and dims the hint
 * panel. whereAmI and locateMe re-center on the user, falling back to an async fetch that calls
 * locateMe again. Because the constructor calls abstract methods, subclass overrides run before
 * their own constructor bodies.
 */
package com.valdalia.client.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.valdalia.client.beans.Position;
import com.valdalia.client.location.GetPositionAsync;
import com.valdalia.client.widget.OverlayItem;
import com.valdalia.client.widget.ZuDialog;

public abstract class SelectPositionActivityBase {

    @SuppressWarnings("unused")
	private static final String TAG = "SelectPositionActivityBase";

    private Activity activity;
	private RelativeLayout isShow_RL;
    private ValdaliaApp app;

    /**
     * The marker this class draws; each redraw removes the old one first, so it keeps at most one
     * on the map.
     */
    public OverlayItem myItem;
    /**
     * Set once in the constructor from the radius; later redraws reuse it.
     */
    int zoom=16;

    public SelectPositionActivityBase(Activity activity){
        this.activity=activity;
        this.app = (ValdaliaApp)this.activity.getApplication();
        
        float lat = this.activity.getIntent().getFloatExtra("lat",0);
        float lon = this.activity.getIntent().getFloatExtra("lon",0);
        float radius = this.activity.getIntent().getFloatExtra("radius", 0);

        // Exact float matches only: a radius of 2000 gives zoom 14, and any unlisted radius such
        // as 1500 keeps 16.
        if (radius == 1000)
			zoom = 15;
		else if (radius == 2000)
			zoom = 14;
		else if (radius == 5000)
			zoom = 13;
		else if (radius == 10000)
			zoom = 12;
        
        // Lat and lon both 0 count as no position given, so the user's stored position is shown
        // instead.
        if(lat == 0 && lon == 0)
        	drawMyPosition(radius);
        else
        	drawPosition(lat,lon,"","",radius);	
        
		isShow_RL = (RelativeLayout) activity.findViewById(R.id.selectposition_isShow);
		// Alpha 150 of 255 leaves the hint panel partly transparent.
		isShow_RL.getBackground().setAlpha(150);//0~255透明度值
    }

    public abstract void adapter(float lat,float lng, float width, float height);
    public abstract void addOverlayItem(OverlayItem item);
    public abstract void removeOverlayItem(OverlayItem item);
    public abstract OverlayItem getOverlayItem();
    public abstract void setZoomAndCenter(float lat, float lng, int zoomLevel);
    public abstract int getZoomLevel();
    public abstract void invalidate();

    public void onPause() {
        MobclickAgent.onPause(this.activity);
    }

    public void onResume() {
        MobclickAgent.onResume(this.activity);
    }

    /**
     * Does nothing when the user has no stored position, leaving any earlier marker in place.
     */
    private void drawMyPosition(float radius){
    	Position pos=this.app.getUser_2().getPosition();
        if(pos!=null){
        	setZoomAndCenter(pos.getLat(), pos.getLon(), zoom);

            if(myItem!=null)
                removeOverlayItem(myItem);
            myItem = new OverlayItem(pos,null,radius);
            addOverlayItem(myItem);
        }
    }

    protected void drawPosition(float lat, float lng,String addr,String title, float radius) {
        // Skips (0, 0) the same way the constructor does.
        if(lat != 0 || lng != 0){
        	setZoomAndCenter(lat, lng, zoom);
        	
            Position pos = new Position();
            pos.setLat(lat);
            pos.setLon(lng);

            if(myItem!=null)
                removeOverlayItem(myItem);
            myItem = new OverlayItem(pos,null,radius);
            addOverlayItem(myItem);
        }
    }

    public void whereAmI(View view){
    	// Without a network the marker is cleared, so a later getSelectPosition falls back to the
    	// overlay's item or the toast.
    	if(!app.isNetWorkAvailable()){
    		if(myItem!=null)
                removeOverlayItem(myItem);
    		myItem = null;
    		new ZuDialog(this.activity).showNoNetworkToLocationDialog();
    	}else{
    		locateMe(true);
    	}
    }
    public void onShow(View view){
    	isShow_RL.setVisibility(View.GONE);
	}

	/**
	 * Prefers myItem, then the overlay's item.
	 */
	public void getSelectPosition(View v) {
		if (myItem != null) {
			Intent intent = new Intent();
			intent.putExtra("x", (int) (myItem.getPosition().getLon() * 1E6));
			intent.putExtra("y", (int) (myItem.getPosition().getLat() * 1E6));
			intent.putExtra("addr", myItem.getAddress());
			intent.putExtra("title", "1");
			this.activity.setResult(Activity.RESULT_OK, intent);
			this.activity.finish();
		} else if(getOverlayItem()!=null){
			Position pos = getOverlayItem().getPosition();
			Intent intent = new Intent();
			intent.putExtra("x", (int)(pos.getLon()*1E6));
			intent.putExtra("y", (int)(pos.getLat()*1E6));
			intent.putExtra("addr", pos.getAddress());
			this.activity.setResult(Activity.RESULT_OK, intent);
			this.activity.finish();
		} else {
			Toast.makeText(this.activity, "您还没有选择位置", Toast.LENGTH_LONG).show();
		}
	}

    /**
     * showTip is true only from whereAmI; GetPositionTask calls back with false, so a second
     * failed lookup just clears the marker and starts no new fetch.
     */
    public void locateMe(boolean showTip){
        Position pos=this.app.getUser_2().getPosition();
        if(pos!=null){
            float radius = this.activity.getIntent().getFloatExtra("radius",0);
            drawMyPosition(radius);
            invalidate();
        }else{
            if(myItem!=null)
                removeOverlayItem(myItem);
            myItem = null;
            if(showTip){
				if(this.app.isNetWorkAvailable()){
					 new GetPositionTask(this.activity).execute();
				}else
					Toast.makeText(this.activity, R.string.locationerror, Toast.LENGTH_SHORT).show();
			}           
        }
    }
    
    /**
     * Runs the async position lookup, then retries locateMe without tips once it is handled.
     */
    public class GetPositionTask extends GetPositionAsync {
		public GetPositionTask(Activity activity) {
			super(activity);
		}

		@Override
		public void handle(Position pos) {
			locateMe(false);
		}
	}
}
