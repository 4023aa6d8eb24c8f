/*
 * Keeps at most one selected OverlayItem and draws it as a pin, with an optional translucent
 * radius circle and an address bubble. All map geometry goes through abstract hooks that a
 * map-specific subclass implements. A double tap either moves the item or creates one at the
 * tapped point, then centers the map there. The street address is fetched on a background task,
 * and that task writes the result back into the item and requests a redraw.
 */
package com.valdalia.client.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.valdalia.client.activity.R;
import com.valdalia.client.beans.Position;
import com.valdalia.client.net.LoadAddressAsync;
import com.valdalia.client.util.FuncUtils;

public abstract class SelectPositionOverlayBase {
	/**
	 * setItem must be called before execute, because handle writes into item. Clearing
	 * loadingAddress lets a null result be fetched again on the next loadAddress.
	 */
	class LoadAddressTask extends LoadAddressAsync {
		OverlayItem item;
		public LoadAddressTask(Context context, Position pos) {
			super(context,pos);
		}
		public void setItem(OverlayItem item) {
			this.item = item;
		}
		@Override
		public void handle(String result) {
			item.loadingAddress = false;
			item.setAddress(result);
			invalidate();
		}
	}
    private Drawable pointer;
    private boolean drawTip=true;
    
    /**
     * oldX, oldY and lastClickTime record the last single press, used to detect a double tap.
     * deltaX and deltaY are a pixel offset applied to the pin and to the position committed on
     * release.
     */
    float oldX=0;
    float oldY = 0;
    int deltaX = 0;
    int deltaY = 0;
    long lastClickTime=0;
    private boolean down = false;
    public OverlayItem item;
    private Drawable normalPaopao;
    private Context context;
    public  SelectPositionOverlayBase(Activity context) {
    	this.context=context;
    	// The bubble is fixed at 300×50 dp, and drawTip centers itself using these bounds.
    	normalPaopao= context.getResources().getDrawable(R.drawable.frame_big3);
    	normalPaopao.setBounds(0,0,FuncUtils.dip2px(context,300) ,FuncUtils.dip2px(context,50));    	
    }
	public abstract float getCircleRad(Position pos, float initR,  Point p1);
	public abstract void drawAt(Canvas canvas, Drawable drawable, int i, int j, Boolean aBoolean);
	public abstract void invalidate();
	public abstract Point toPixels(Position position);

	public abstract Position fromPixels(int x, int y);
	public abstract void animateTo(Position pos);
	
	public OverlayItem getOverlayItem()
	{
		return item;
	}
	public void addOverlayItem(OverlayItem overlay )
	{
		// Replaces any existing item. Parameters, including pointer, are loaded before the item is
		// visible to draw.
		loadParam(overlay);
		this.item = overlay;
		
	}
	public void loadAddress(OverlayItem item)
	{
		// Starts a fetch only when no address is stored and none is in flight, so repeated taps do
		// not launch duplicate tasks.
		if(item.getAddress()==null&&!item.loadingAddress)//取地址
		{
			item.loadingAddress=true;
			LoadAddressTask task =new LoadAddressTask(context,item.getPosition());
			task.setItem(item);
			task.execute();
		}
	}
	public void loadParam(final  OverlayItem overlay )
	{
		loadAddress(overlay);
		
		drawTip=overlay.isDrawTip();
		// draw needs pointer, and it is loaded only here, so items should be set through
		// addOverlayItem rather than through the public field.
		pointer=context.getResources().getDrawable(R.drawable.selectpostion);
		pointer.setBounds(0, 0, pointer.getIntrinsicWidth(), pointer.getIntrinsicHeight());
	}
	public void clear()
	{
		item=null;
		
	}
	public void removeOverlayItem(Object overlay ) 
	{
		// The argument is ignored; whatever item is held is cleared.
		item=null;
	}
	public void draw(Canvas canvas, boolean shadow) {
		if(item==null){
			return ;
		}
        Point pt = toPixels(item.getPosition());
        // Anchors the pin's bottom center on the point. For a 40×60 pointer at (200,300), x=180
        // and y=240.
        int x=pt.x-pointer.getIntrinsicWidth()/2;
        int y=-pointer.getIntrinsicHeight()+pt.y;
        int canvas_x ,canvas_y;
        
        // Draw type 3 ignores the drag offset. Every type shifts the image 15 px to the right.
        if(item.getDrawType()==3)
        {
        	canvas_x=x+15;
        	canvas_y=y;
        }
        else
        {
        	canvas_x=deltaX+x+15;
        	canvas_y=deltaY+y;
        }
        // Bound 0 is a 31×39 dp hit box at the offset pin position, without the 15 px shift.
        // onTouchEvent tests presses against it through getTouched.
        item.setBound(0,new Rect(deltaX+x, deltaY+y,deltaX+x+FuncUtils.dip2px(context,31),deltaY+y+FuncUtils.dip2px(context,39)));
        drawAt(canvas, pointer, canvas_x,canvas_y, false);

		if(item.getRadius()>0)
			drawRadius(canvas,item);
		if(drawTip)
			drawTip(canvas,item);
   }
	public void drawRadius(Canvas canvas,OverlayItem overlay)
	{       
		// The same red paint first fills the circle at alpha 10, then strokes it at alpha 35,
		// which gives a faint disc with a stronger rim.
		Paint painter = new Paint();
		painter.setColor(Color.RED);
		painter.setAlpha(10);
		painter.setDither(true);
		painter.setStyle(Paint.Style.FILL);
		painter.setStrokeCap(Paint.Cap.ROUND);
		painter.setStrokeJoin(Paint.Join.ROUND);
		painter.setStrokeWidth(1);
		Position pos = overlay.getPosition();
		float lng = pos.getLon();
		float lat = pos.getLat();
		
		// A stored center replaces the pin position only when both coordinates are nonzero. The
		// item's own Position is changed for the hooks and restored at the end.
		if(overlay.getCenter_lng()!=0&&overlay.getCenter_lat()!=0)
		{
			pos.setLat(overlay.getCenter_lat());
			pos.setLon(overlay.getCenter_lng());
		}
		
		Point p1 = toPixels(pos);
		canvas.drawCircle(p1.x, p1.y, getCircleRad(pos,overlay.getRadius(),p1), painter);
		painter.setColor(Color.RED);
		painter.setAlpha(35);
		painter.setStyle(Paint.Style.STROKE);
		canvas.drawCircle(p1.x, p1.y, getCircleRad(pos,overlay.getRadius(),p1), painter);
		pos.setLat(lat);
		pos.setLon(lng);
	}
	
	public void drawTip(Canvas canvas, OverlayItem overlay)
	{
	    Point pt = toPixels(overlay.getPosition());
	    Rect rect=normalPaopao.getBounds();
	    int x=pt.x-rect.width()/2;
        // Puts the bubble above the pin, centered on it horizontally. With pt.y=300, a pointer 60
        // px high and a bubble 100 px high, y=300-30-100-25=145.
        int y=pt.y - pointer.getIntrinsicHeight()/2-rect.height()-25;
        drawAt(canvas, normalPaopao, x,y, false);

    	String tip = overlay.getAddress();
    	// A null or empty address falls back to the noAddress string.
    	if(tip==null||"".equals(tip))
    	{
    		tip=context.getResources().getString(R.string.noAddress);
    	}
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setColor(Color.WHITE);
        paint.setTextSize(FuncUtils.dip2px(context,15));//设置大小
        Paint.FontMetrics fm = paint.getFontMetrics();
        // The baseline sits a line height minus 4 below the bubble top plus 10, and the text is
        // inset 32 px.
        int h = (int) (fm.bottom - fm.top)-4;
    	canvas.drawText(tip, x+30+2, y+10+h, paint);
	}
	
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		down=false;
        switch (event.getAction())
        {
        case MotionEvent.ACTION_UP:{
        	if(item!=null&&down==true)
        	{
        		
        		Point pt = toPixels(item.getPosition());

                item.setPosition(fromPixels(pt.x+deltaX,pt.y+deltaY));
             	deltaX=0;
            	deltaY=0;
        		return true;
        	}
        }break;
        case MotionEvent.ACTION_DOWN:{   
        	long current = System.currentTimeMillis();
            // A press counts as a double tap when it comes within 1000 ms of the last recorded
            // press and lies under 20 px away on each axis. For example, (100,100) at t=0 and then
            // (110,95) at t=600 is a double tap.
            if( current- lastClickTime <=1000&&Math.abs(x-oldX)<20&&Math.abs(y-oldY)<20)//连续双击
	        {
            	if(item!=null)
            	{

            		// Moves the existing item. loadAddress fetches only if that item has no stored
            		// address.
            		item.setPosition(fromPixels((int)x,(int)y));
                	loadAddress(item);
            	}
            	else
            	{
            		// A new item starts its address fetch through addOverlayItem.
            		addOverlayItem(new OverlayItem(fromPixels((int)x,(int)y),null,0));
            	}

            	animateTo(fromPixels((int)x,(int)y));
            	deltaX=0;
            	deltaY=0;
            	down=true;
	        	return true;
	      }
	 	      
	 	    // Time and place are recorded only for presses that were not treated as a double tap.
	 	    lastClickTime= current;
            oldX = x;
            oldY = y;
            if(item!=null)
            {
            	// If getTouched returns 0 at the press point, the event is consumed so the map
            	// does not act on it.
            	if( item.getTouched((int)x,(int) y)==0)
   	            {
   	            	return true;
   	            }
            }

        }break;
        }
        // Unhandled events return false so the map still pans and zooms.
        return false;
	}
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Key events are never consumed.
		return false;
	}
}
