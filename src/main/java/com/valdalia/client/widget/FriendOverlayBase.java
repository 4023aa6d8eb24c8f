/*
 * Draws a marker for each friend on a map and one expanded info bubble for the selected friend,
 * then turns taps on those drawings into actions. Subclasses supply the map side: projection both
 * ways (toPixels, fromPixels), drawing a drawable at a pixel, redraw, animation and scrolling. The
 * selected friend is kept as tipId, and draw() paints every other icon first and the selected item
 * last, so its bubble sits on top. While drawing, hit rectangles are stored in each item through
 * setBound: 0 for the icon, 1 to 3 for the action buttons and 4 for the close button. onTouchEvent
 * then tests taps through getTouched, so touch handling depends on an earlier draw. addTipItem may
 * start an address lookup in the background; when it finishes, the address is stored and the map
 * is redrawn.
 */
package com.valdalia.client.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.FontMetrics;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.valdalia.client.activity.ChatActivity;
import com.valdalia.client.activity.R;
import com.valdalia.client.activity.ValdaliaApp;
import com.valdalia.client.beans.Position;
import com.valdalia.client.cache.FriendDataItem;
import com.valdalia.client.model.IBaseActivity;
import com.valdalia.client.net.LoadAddressAsync;
import com.valdalia.client.util.FileUtil;
import com.valdalia.client.util.FuncUtils;

import java.util.ArrayList;

public abstract class FriendOverlayBase {

	/**
	 * Frame drawn behind each friend icon. The constructor sizes it to 56×72 dp.
	 */
	private Drawable normalFrame;
	private Drawable blueFrame;
	/**
	 * Bubble background. It is sized to the screen width minus 20 px by 160 dp, and drawTip lays
	 * out all bubble content from these bounds.
	 */
	private Drawable normalPaopao;
	private Drawable btnBackground;
	private Drawable defaultIcon;
	private Context context;
	private ArrayList<FriendOverlayItem> items;
	private int screenWidth;
	private IBaseActivity iActivity;

	/**
	 * tipIcons and tipTxt are parallel arrays indexed by drawButton's index. Index 0 is the first
	 * button for the user's own marker, 1 is the first button for others, and 2 and 3 are shared.
	 */
	private int[] tipIcons = { R.drawable.tipsetting, R.drawable.tipchat,
			R.drawable.tipprint, R.drawable.tipline };
	private int[] tipTxt = { R.string.tipsetting, R.string.tipchat,
			R.string.tipprint, R.string.tipline };
	private static final String noAddres = "正在获取地址...";
	/**
	 * Uid of the friend whose bubble is shown. The empty string means no bubble, because isTip
	 * never matches it.
	 */
	private String tipId = "";
	/**
	 * oldX and oldY hold the point of the last ACTION_DOWN, so ACTION_MOVE can tell a drag of more
	 * than 5 px from a tap.
	 */
	float oldX = 0;
	float oldY = 0;

	public FriendOverlayBase(Activity context) {
		iActivity = (IBaseActivity) context;
		screenWidth = context.getWindowManager().getDefaultDisplay().getWidth();
		this.context = context;
		normalFrame = context.getResources().getDrawable(
				R.drawable.frame_small2);
		normalFrame.setBounds(0, 0, FuncUtils.dip2px(context, 56),
				FuncUtils.dip2px(context, 72));
		blueFrame = context.getResources().getDrawable(R.drawable.blue_location);
		blueFrame.setBounds(0,0,blueFrame.getIntrinsicWidth(),blueFrame.getIntrinsicHeight());
		normalPaopao = context.getResources()
				.getDrawable(R.drawable.frame_big2);
		normalPaopao.setBounds(0, 0, screenWidth-20,
				FuncUtils.dip2px(context, 160));
		btnBackground = context.getResources().getDrawable(R.drawable.mapbtn_bg);
		btnBackground.setBounds(0, 0, btnBackground.getIntrinsicWidth(), btnBackground.getIntrinsicHeight());
		if (defaultIcon != null) {
			defaultIcon.setBounds(0, 0, defaultIcon.getIntrinsicWidth(),
					defaultIcon.getIntrinsicHeight());
		}
		this.items = new ArrayList<FriendOverlayBase.FriendOverlayItem>();
	}
	
	/**
	 * Null items are ignored, and so are items already present by equals, so the same item is
	 * never drawn twice.
	 */
	public void addOverlayItem(FriendOverlayItem item){
		if(item!=null && !items.contains(item)){
			items.add(item);
		}
	}
	
	/**
	 * The item is removed and appended so it ends up last. draw paints in list order and touch
	 * scans from the end, so this item is drawn on top and hit first. An address lookup starts
	 * when the address is empty or ends with either listed suffix. The loadingAddress flag stops a
	 * second task for the same item until LoadAddressTask.handle clears it.
	 */
	public void addTipItem(FriendOverlayItem item){
		if(item!=null){
			if(items.contains(item)){
				items.remove(item);
			}
			if((item.getAddress()==null || item.getAddress().equals("") || item.getAddress().endsWith("市") || item.getAddress().endsWith("区"))
					&& !item.loadingAddress){
				item.loadingAddress = true;;
				new LoadAddressTask(context,item).execute();
			}
			this.items.add(item);
		}
	}

	public void clear() {
		items.clear();
	}

	/**
	 * Null or empty ids are ignored, so clearTip is the only way to deselect.
	 */
	public void setTip(String id) {
		if (id != null && !id.equals("")) {
			this.tipId = id;
		}
	}

	public boolean isTip(String id) {
		if (id == null || id.equals("")) {
			return false;
		} else {
			return id.equals(tipId);
		}
	}

	public void clearTip() {
		this.tipId = "";
	}

	/**
	 * Linear search that returns the first item whose friend uid equals the argument, or null when
	 * there is none.
	 */
	public FriendOverlayItem hasItem(String phone) {
		for (FriendOverlayItem item : items) {
			if (item.getFriend().getUid().equals(phone)) {
				return item;
			}
		}
		return null;
	}
	
	public void removeOverlayItem(Object item){
		if(item!=null)
			this.items.remove(item);
	}
	
	public abstract Point toPixels(Position pos);
	
	public abstract void drawAt(Canvas c,  Drawable drawable, int x, int y, Boolean shadow);

	public abstract void invalidate();
	
	public abstract void animateTo(Position pos);
	
	public abstract Position fromPixels(int x,int y);
	
	public abstract void scrollBy(int x, int y);
	
	/**
	 * The selected item is skipped in the loop and drawn after it, so its icon and bubble paint
	 * over every other marker. If several items share the uid, the last one is the one drawn with
	 * the bubble.
	 */
	public void draw(Canvas c, boolean shadow) {
		FriendOverlayItem tipItem = null; 
		for (FriendOverlayItem item : items) {
			// Items with no friend are neither drawn nor able to become the tip item here.
			if (item.getFriend() != null) {
				if (isTip(item.getFriend().getUid())) {
					tipItem = item;
					continue;
				}
				drawIcon(c, item);
			}
		}
		if(tipItem !=null ){
			drawIcon(c, tipItem);
			drawTip(c, tipItem);
		}
	}

	/**
	 * Anchors the 72 dp tall frame so its bottom edge sits on the map point. For example, at
	 * density 1 with the point at (200,300), left is 171 and top is 228, and the icon hit rect
	 * (index 0) is (171,228,231,288).
	 */
	public void drawIcon(Canvas c, FriendOverlayItem item) {
		Point pt = toPixels(item.getPosition());
		int left = pt.x - FuncUtils.dip2px(context, 58) / 2;
		int top = pt.y - FuncUtils.dip2px(context, 72);
		item.setBound(0, new Rect(left, top, left + FuncUtils.dip2px(context, 60), top
				+ FuncUtils.dip2px(context, 60)));
		// R.drawable.vakeer is passed to FileUtil.getIcon as its fallback resource.
		Drawable icon = FileUtil.getIcon(context, item.getFriend().getIcon(),
				R.drawable.vakeer);
		icon.setBounds(0, 0, FuncUtils.dip2px(context, 52),
				FuncUtils.dip2px(context, 52));
		// The frame is drawn before the icon, so the 52 dp icon, inset 2 dp, lies over it.
		drawAt(c, normalFrame, left, top,false);
		drawAt(c, icon, left + FuncUtils.dip2px(context, 2), top
				+ FuncUtils.dip2px(context, 2),false);
	}

	/**
	 * Centres the bubble horizontally on the point and places it above the marker. For example,
	 * with screenWidth 480 at density 1 the bubble is 460×160; for a point at (240,400), left is
	 * 10 and top is 400−160−46 = 194. The close button is drawn at the top-right corner, inset 10
	 * px, and registered as bound 4.
	 */
	public void drawTip(Canvas c, FriendOverlayItem item) {
		Point pt = toPixels(item.getPosition());
		Rect rect = normalPaopao.getBounds();
		int left = pt.x - rect.width() / 2;
		int top = pt.y - rect.height() - FuncUtils.dip2px(context, 70)*2/3;
		drawAt(c, normalPaopao, left, top,false);
		item.setBound(4, drawCloseButton(c, item.touchedIndex == 4, left + rect.width() - 10, top + 10));
		top += FuncUtils.dip2px(context, 20);
		left += FuncUtils.dip2px(context, 30);
		int left0 = left;
		String name = "";
		if(item.isMe){
			name = context.getResources().getString(R.string.me);
		}else{
			name = item.getFriend().getDisplayName(
					"未知好友");
		}
		String address = item.getAddress();
		if (address == null || "".equals(address)) {
			address = noAddres;
		}
		String time = FuncUtils.getShortDescript(item.getFriend().getPosition()
				.getTime());
		if (item.isMe()) {
			// For the user's own marker, the time line shows location accuracy instead.
			time= getAccacy(item.getPosition());
		}
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		paint.setColor(Color.WHITE);
		paint.setTextSize(FuncUtils.dip2px(context, 20));
		FontMetrics fm = paint.getFontMetrics();
		// Row height comes from the 20 dp bold font metrics minus 4 px.
		int height = (int) (fm.bottom - fm.top);
		height -= 4;
		int width = (int) paint.measureText(name);
		left += 2;
		top += height;
		c.drawText(name, left, top, paint);
		paint.setTypeface(Typeface.MONOSPACE);
		paint.setTextSize(FuncUtils.dip2px(context, 13));
		String feeling = item.getFriend().getFeeling();
		feeling = feeling == null ? "" : feeling;
		// The mood text fits into the bubble width left over after the name, less 40 px, and is
		// drawn 10 px to the right of the name.
		feeling = getHandleString(paint, rect.width() - left - width - 40, feeling);
		c.drawText(feeling, left + width + 10, top, paint);
		
		left = left0; 
		paint.setTextSize(FuncUtils.dip2px(context, 14));
		// line height keeps the metrics measured for the name line
		height = (int) (fm.bottom - fm.top);
		height -= 4;
		address = getHandleString(paint, rect.width() - left - 10, address);
		top += height ;
		c.drawText(address, left, top, paint);
		
		paint.setTextSize(FuncUtils.dip2px(context, 14));
		left = left0; 
		height = (int) (fm.bottom - fm.top);
		height -= 4;
		// The time width is measured so the distance can be drawn 10 px after it on the same row.
		width = (int) paint.measureText(time);

		top += height ;
		c.drawText(time, left, top, paint);
		paint.setTextSize(FuncUtils.dip2px(context, 14));
		c.drawText(item.getDistance(), left+width+10, top, paint);
		
		// By default, three 80 dp button slots are centred in the bubble. For category 4, the
		// first button is omitted. The start is computed from a 50 dp block centred in the bubble,
		// moved back one slot, and the gap widens to 135 dp, so buttons 2 and 3 straddle the
		// centre.
		int interval = FuncUtils.dip2px(context, 80);
		left = left0 - FuncUtils.dip2px(context, 30);
		left += (rect.width()-interval*3)/2;
		if(item.getFriend().getCategory() != 4){
			if (item.isMe) {
				top += FuncUtils.dip2px(context, 10);
				item.setBound(1, drawButton(c, item.touchedIndex==1, 0, left, top, paint));
			} else {
				top += FuncUtils.dip2px(context, 10);
				item.setBound(1, drawButton(c, item.touchedIndex==1, 1, left, top, paint));
			}
			left += interval;
		}else{
			top += FuncUtils.dip2px(context, 10);
			left = left0 - FuncUtils.dip2px(context, 30) + (rect.width()-FuncUtils.dip2px(context, 50))/2;
			left -=interval;
			interval += FuncUtils.dip2px(context, 55);
		}
		// Bounds 2 and 3 are set on every draw. Bound 1 is set only when the category is not 4.
		item.setBound(2, drawButton(c, item.touchedIndex==2, 2, left, top, paint));
		item.setBound(3, drawButton(c, item.touchedIndex==3, 3, left+interval, top, paint));
	}
	
	/**
	 * Shortens des from the end and appends "..." until the measured width is at most width.
	 * Because of the pre-decrement, the first cut drops two characters: "abcdef" becomes
	 * "abcd...", then "abc...", down to "...". Text that already fits, including the empty string,
	 * is returned unchanged.
	 */
	public String getHandleString(Paint paint,int width,String des){
		String result = des;
		int itemWidth = (int) paint.measureText(des);
		for(int i=des.length()-1;itemWidth>width&&--i>=0;){
			result = des.substring(0,i);
			result+="...";
			itemWidth = (int) paint.measureText(result);
		}
		return result;
	}
	
	/**
	 * Returns an empty string for a null position and a fixed message above 1000 m. Otherwise it
	 * returns the accuracy truncated to whole metres inside the text, for example 35.7 gives 35.
	 */
	public String getAccacy(Position p){
		String accuracy = "";
		if(p!=null){
			if(p.getAccuracy()>1000){
				accuracy = "精确度大于1000米";
			}else{
				accuracy ="精确到"+(int)(p.getAccuracy()/100.0*100)+"米";
			}
		}
		return accuracy;
	}

	/**
	 * Draws a 70×30 dp button background, an icon scaled to 20 dp high while keeping its aspect
	 * ratio, and the label 10 dp after the icon. It returns the background rectangle as the hit
	 * area. For example, at density 1 a 40×32 icon becomes 25×20. The label uses the caller's
	 * current paint size.
	 */
	private Rect drawButton(Canvas c, Boolean isPressed, int index, int left,
			int top, Paint paint) {
		int left0 = left;
		int top0 = top;
		int bgWidth = FuncUtils.dip2px(context, 70);
		int bgHeight = FuncUtils.dip2px(context, 30);
		String txt = context.getString(tipTxt[index]);
		Drawable bg = context.getResources().getDrawable(
				isPressed ? R.drawable.tipbg_pressed : R.drawable.tipbg
		);
		bg.setBounds(0, 0, bgWidth, bgHeight);
		drawAt(c, bg, left0, top0, false);
		Drawable icon = context.getResources().getDrawable(tipIcons[index]);
		int iconHeight = FuncUtils.dip2px(context, 20);
		int iconWidth = icon.getIntrinsicWidth() * iconHeight
				/ icon.getIntrinsicHeight();
		FontMetrics fm = paint.getFontMetrics();
		int height = (int) (fm.bottom - fm.top);
		int width = (int) paint.measureText(txt);
		int offsetLeft = (bgWidth - iconWidth - width - 10) / 2;
		int offsetTop = (bgHeight - iconWidth) / 2;
		icon.setBounds(0, 0, iconWidth, iconHeight);
		top0 += offsetTop;
		drawAt(c, icon, left0 + offsetLeft, top0,false);
		left0 += FuncUtils.dip2px(context, 10) + iconWidth;
		int offsetBottom = (iconHeight - height) / 2;
		c.drawText(txt, left0, top0
				+ (iconHeight - offsetBottom - FuncUtils.dip2px(context, 5)),
				paint);
		return new Rect(left, top, left + bgWidth,
				top + bgHeight);
	}

	/**
	 * Draws a 25 dp square button whose right edge is at right, and returns its rectangle as the
	 * hit area.
	 */
	private Rect drawCloseButton(Canvas c, Boolean isPressed, int right, int top) {
		int btnWidth = FuncUtils.dip2px(context, 25);
		int btnHeight = FuncUtils.dip2px(context, 25);
		Drawable bgDrawable = context.getResources().getDrawable(
				isPressed ? R.drawable.close_original : R.drawable.close_down
		);
		bgDrawable.setBounds(0, 0, btnWidth, btnHeight);
		drawAt(c, bgDrawable, right - btnWidth, top,false);
		return new Rect(right - btnWidth, top, right, top
				+ btnHeight);
	}

	/**
	 * Items are scanned from the end of the list, which is the reverse of draw order, so the
	 * marker drawn on top is hit first. Returning true consumes the event. Returning false lets
	 * the map handle it.
	 */
	public boolean onTouchEvent(MotionEvent event) {

		float x = event.getX();
		float y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			for (int i = items.size() - 1; i >= 0; i--) {
				FriendOverlayItem item = items.get(i);
				// The return value of getTouched is not used on DOWN.
				item.getTouched(x,y);
			}
			oldX = x ;
			oldY = y ;
			break;
		case MotionEvent.ACTION_UP:
			for (int i = items.size() - 1; i >= 0; i--) {
				FriendOverlayItem item = items.get(i);
				int clickIndex = item.getTouched(x, y);
				// A tap on a button (index above 0) counts only for the item whose bubble is
				// showing.
				if (item.getTipStatus() && clickIndex > 0) {
					switch (clickIndex) {
					case 1:
						if (item.isMe) {
							iActivity.gotoSetting();
						} else {
							gotoChat(item.getFriend().getUid());
						}
						break;
					case 2:
						gotoPrint(item);
						break;
					case 3:
						gotoLine(item.getPosition());
						break;
					case 4:
						// Same effect as clearTip, followed by a redraw so the bubble disappears.
						this.tipId ="";
						invalidate();
						break;
					default:
						break;
					}
					item.resetTouched();
					return true;
				}
				
				// A tap on an unselected item's icon (index 0) selects it. The map then animates
				// to a point 70 px above the marker, giving the bubble room above it.
				if (!item.getTipStatus()
						&& clickIndex == 0) {
					setTip(item.getFriend().getUid());
					Point pt = toPixels(item.getPosition());
					pt.y -= 70;
					animateTo(fromPixels(pt.x, pt.y));
					invalidate();
					return true;
				}
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// While any item reports a touched bound, moves are consumed so the map does not pan
			// under a held button.
			for (FriendOverlayItem o : this.items) {
				if(o.touchedIndex >= 0){
					return true;
				}
			}
			// Otherwise, a drag of more than 5 px in either axis from the DOWN point closes the
			// bubble.
			if(Math.abs(oldX-x)>5 || Math.abs(oldY-y)>5){
				clearTip();
			}
		}
		return false;
	}
	
	/**
	 * Keys are never consumed here.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		return false;
	}
	
	/**
	 * A non-static inner class, so getTipStatus can compare against the enclosing overlay's tipId.
	 * The user's own item is given an empty distance.
	 */
	public class FriendOverlayItem extends OverlayItem {

		private FriendDataItem friend;
		private boolean isMe; 

		public FriendOverlayItem(FriendDataItem friend, boolean isMe, String disatnce) {
			super(friend.getPosition(), disatnce, 0);
			this.friend = friend;
			setPosition(friend.getPosition());
			this.isMe = isMe;

			if(isMe) setDistance("");
			
		}
		
		public FriendDataItem getFriend(){
			return friend;
		}
		
		public boolean isMe() {
			return isMe;
		}

		@Override
		public Boolean getTipStatus() {
			return getFriend().getUid().equals(tipId);
		}
		
		/**
		 * Sets the same position on the friend data and on the overlay item so the two stay in
		 * step.
		 */
		public void updatePosition(Position p){
			friend.setPosition(p);
			this.setPosition(p);
		}
		
		public void update(){
			Position p = friend.getPosition();
			if(p!=null&& p.getLat()!=0){
				p.getLon();
			}
		}

	}
	
	/**
	 * Opens an ACTION_VIEW intent with a geo: URI built from the position's latitude and
	 * longitude.
	 */
	public void gotoLine(Position pos){
		Intent mIntent = new Intent();
		mIntent.setAction(Intent.ACTION_VIEW);
		String url = "geo:"+pos.getLat()+","+pos.getLon();
		Uri uri = Uri.parse(url);
		Intent it = new Intent(Intent.ACTION_VIEW, uri);
		context.startActivity(it);
		
	}
	
	/**
	 * On completion, stores the looked-up address, clears the loading flag so a later addTipItem
	 * can retry, and redraws the map through the outer overlay.
	 */
	class LoadAddressTask extends LoadAddressAsync{
		
		FriendOverlayItem item;

		public LoadAddressTask(Context context,FriendOverlayItem item){
			super(context,item.getPosition());
			this.item = item;
		}
		
		@Override
		public void handle(String result) {
			item.setAddress(result);
			item.loadingAddress = false;
			FriendOverlayBase.this.invalidate();
		}
		
	}
	
	/**
	 * The isStranger extra is always true. The friendPhone extra is added only for a non-empty id.
	 */
	public void gotoChat(String phone){
		Intent intent = new Intent(context, ChatActivity.class);
		intent.putExtra("isStranger", true);
		if (phone != null
				&& !"".equals(phone)) {
			intent.putExtra("friendPhone", phone);
		}
		context.startActivity(intent);
	}
	
	/**
	 * The app supplies the print screen's intent, and it receives the friend's uid and a display
	 * name. The user's own item gets a fixed name literal instead.
	 */
	public void gotoPrint(FriendOverlayItem item){
		ValdaliaApp app = (ValdaliaApp)context.getApplicationContext();
		Intent intent = app.getPrintActivity(context);
		intent.putExtra("id", item.getFriend().getUid());
		String name = "";
		name = item.getFriend().getDisplayName("未知好友");
		if(item.isMe){
			name = "我";
		}
		intent.putExtra("name", name);
		context.startActivity(intent);
	}
}
