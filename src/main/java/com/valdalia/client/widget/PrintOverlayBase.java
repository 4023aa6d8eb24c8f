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

import java.util.ArrayList;

/**
 * Draws each item as a time badge over its position, plus an address bubble when the item's tip is
 * on. Subclasses supply projection, redraw, camera animation and the raw draw call.
 */
public abstract class PrintOverlayBase {
	private Context context;
	private ArrayList<OverlayItem> items;
	/**
	 * Static, so every instance shares these; each constructor rewrites them with the same
	 * dip-based size.
	 */
	private static int bgWidth;
	private static int bgHeight;

	float oldX = 0;
	float oldY = 0;
	private Drawable tipBg;
	private Drawable normalPaopao;

	private static final String noAddres = "正在获取地址...";

	public PrintOverlayBase(Activity activity) {
		this.context = activity;

		bgWidth = FuncUtils.dip2px(context, 60);
		bgHeight = FuncUtils.dip2px(context, 35);
		tipBg = activity.getResources().getDrawable(R.drawable.printbg);
		tipBg.setBounds(0, 0, bgWidth, bgHeight);
		normalPaopao = activity.getResources()
				.getDrawable(R.drawable.frame_big3);
		normalPaopao.setBounds(0, 0, FuncUtils.dip2px(context, 300),
				FuncUtils.dip2px(context, 70));
		items = new ArrayList<OverlayItem>();
	}

	public abstract void invalidate();

	public abstract Point toPixels(Position pos);

	public abstract void animateTo(Position pos);

	public abstract void drawAt(Canvas canvas, Drawable drawable, int x, int y,
			Boolean shadow);

	public void addOverlayItem(OverlayItem item) {

		items.add(item);
	}

	public void clear() {
		items.clear();
	}

	public void removeOverlayItem(Object object) {
		items.remove(object);
	}

	public void draw(Canvas canvas, boolean shadow) {
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		paint.setColor(Color.WHITE);
		paint.setTextSize(FuncUtils.dip2px(context, 15));
		Paint.FontMetrics fm = paint.getFontMetrics();
		// Line height from the font metrics minus 4 px, used as the baseline offset from the top
		// of the badge.
		int h = (int) (fm.bottom - fm.top) - 4;

		int left, top;

		for (OverlayItem overlayItem : items) {
			Point point = toPixels(overlayItem.getPosition());
			// The badge is centered on the point and sits fully above it. A 60x35 px badge at
			// point (200,300) spans (170,265)-(230,300).
			left = point.x - bgWidth / 2;
			top = point.y - bgHeight;

			// Bound 0 is the one ACTION_UP treats as a badge tap. It is reset every frame, so hits
			// follow panning and zoom.
			overlayItem.setBound(0,
					new Rect(left, top, left + bgWidth, top + bgHeight));

			drawAt(canvas, tipBg, left, top, false);
			int strlen = (int) paint.measureText(overlayItem.getHourAndMinute());
			canvas.drawText(overlayItem.getHourAndMinute(), left
					+ (bgWidth - strlen) / 2, top + h, paint);
			// Items paint in list order, so later items cover earlier ones; moving a tapped item
			// to the end keeps its tip on top.
			if (overlayItem.getTipStatus()){
			   drawTip(canvas, overlayItem);
			}

		}

	}

	public void drawTip(Canvas canvas, OverlayItem item) {
		Point point = toPixels(item.getPosition());
		Rect location = normalPaopao.getBounds();
		int left = point.x - location.width() / 2;
		// The bubble is centered on the point, and its bottom sits half a badge height above the
		// point.
		int top = point.y - bgHeight / 2 - location.height();
		drawAt(canvas, normalPaopao, left, top, false);

		top += 10;
		left += 30;
		String address = item.getAddress();
		// "".endsWith(address) is true only for an empty address, so both null and empty show the
		// placeholder.
		if (address == null || "".endsWith(address))
			address = PrintOverlayBase.noAddres;
		String timeString = item.getShortDescriptTime();
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		paint.setColor(Color.WHITE);
		paint.setTextSize(FuncUtils.dip2px(context, 15));
		Paint.FontMetrics fm = paint.getFontMetrics();
		int h = (int) (fm.bottom - fm.top) - 4;
		int w = (int) paint.measureText(address);
		left += 2;
		top += h;
		canvas.drawText(address, left, top, paint);
		paint.setTextSize(FuncUtils.dip2px(context, 12));
		// fm was read at the 15 dip size, so the second line keeps the larger line height.
		h = (int) (fm.bottom - fm.top) - 4;
		left += 2;
		canvas.drawText(timeString, left, top + h, paint);
		w = (int) paint.measureText(timeString);
		canvas.drawText(item.getDistance(), left + w + 2 + 10, top + h, paint);

	} 

	class LoadAddressTask extends LoadAddressAsync {

		OverlayItem item;

		public LoadAddressTask(Context context, Position position) {
			super(context, position);
		}

		public void setItem(OverlayItem item) {
			this.item = item;
		}

		/**
		 * Runs when the lookup ends. Clearing the flag lets getAddress try again if the address is
		 * still null.
		 */
		public void handle(String address) {
			item.loadingAddress = false;
			item.setAddress(address);

			invalidate();
		};
	}

	/**
	 * Starts at most one lookup per item: none while one is running, and none once an address is
	 * set.
	 */
	public void getAddress(OverlayItem item) {
		if (null == item.getAddress() && false == item.loadingAddress) {
			item.loadingAddress = true;
			LoadAddressTask async = new LoadAddressTask(context,
					item.getPosition());
			async.setItem(item);
			async.execute();
		}
	}

	public boolean onTouchEvent(MotionEvent event) {
		float nowX = event.getX();
		float nowY = event.getY();

		OverlayItem item;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Scans from the end, topmost item first, and consumes the event if any bound of any
			// item is hit.
			for (int i = items.size() - 1; i >= 0; i--) {

				item = items.get(i);
				int touched = item.getTouched(nowX, nowY);
				if (touched >= 0) {
					invalidate();
					return true;
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			for (int i = items.size() - 1; i >= 0; i--) {

				item = items.get(i);
				int touched = item.getTouched(nowX, nowY);
				// Only a hit on bound 0 of an item whose tip is hidden counts. A tap on an open
				// tip falls through and returns false.
				if (!item.getTipStatus() && touched==0) {
					// bring the tapped item to the front and show only its tip
					items.remove(item);
					items.add(item);

					item.setTipStatus(true);
					for (OverlayItem item2 : items) {
						if (item2.equals(item))
							continue;
						item2.setTipStatus(false);
					}
					// Centers the map on the tapped item.
					animateTo(item.getPosition());
					if (null == item.getAddress() && false == item.loadingAddress) {
						item.loadingAddress = true;
						LoadAddressTask async = new LoadAddressTask(context,
								item.getPosition());
						async.setItem(item);
						async.execute();
					}
					invalidate();
					return true;
				} else if (item.getTipStatus()) {
				}

			}
			break;
		}
		return false;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}

}
