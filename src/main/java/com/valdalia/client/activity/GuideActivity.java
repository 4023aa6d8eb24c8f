/*
 * Builds a five-page guide pager in code, with a row of dots over its bottom edge that follows the
 * selected page. On creation it starts reading the phone contacts. For login type 2 or 3 it also
 * starts a Weibo contact task whose result is uploaded with that type. startUse picks the next
 * screen from the friend list. The pager adapter reuses one prebuilt view per page.
 */
package com.valdalia.client.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.valdalia.client.cache.DataItem;
import com.valdalia.client.widget.ReadContactCase;
import com.valdalia.client.widget.WeiboContactTask;

import java.util.ArrayList;

/**
 * Post-login guide: pages item01…item05 with page indicators. It uploads the phone contacts and,
 * after a Sina or QQ login ("logintype" 2 or 3), the Weibo friends; the last page leads on.
 */
public class GuideActivity extends Activity {
	/**
	 * The array order is the page order; dots is sized from it, so adding a layout here adds a
	 * page and a dot together.
	 */
	private static final int[] PAGES = { R.layout.item01, R.layout.item02,
			R.layout.item03, R.layout.item04, R.layout.item05 };
	private ValdaliaApp app;
	private ArrayList<View> pageViews = new ArrayList<View>();
	private ImageView[] dots = new ImageView[PAGES.length];

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		app = (ValdaliaApp) getApplication();

		FrameLayout main = new FrameLayout(this);
		ViewPager viewPager = new ViewPager(this);
		main.addView(viewPager);
		viewPager.setId(R.id.guidePages);
		LinearLayout viewGroup = new LinearLayout(this);
		viewGroup.setGravity(Gravity.CENTER_HORIZONTAL);
		// Added after the pager in the FrameLayout, the dot row is drawn over the pager and
		// anchored at the bottom.
		main.addView(viewGroup, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
		for (int i = 0; i < PAGES.length; i++) {
			pageViews.add(getLayoutInflater().inflate(PAGES[i], null));
			dots[i] = new ImageView(this);
			dots[i].setPadding(5, 0, 5, 20);
			viewGroup.addView(dots[i]);
		}
		setContentView(main);
		// The first dot is lit before any page change, since the listener only fires on later
		// selections.
		showDot(0);
		viewPager.setAdapter(new GuidePageAdapter());
		viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				showDot(position);
			}
		});

		// The contact read runs every time the guide is created, whatever the login type.
		new ReadContactCase(app, getString(R.string.get_contacts)).execute();
		// A missing extra reads as 0, so no Weibo task starts.
		final int loginType = getIntent().getIntExtra("logintype", 0);
		if (loginType == 2 || loginType == 3) {
			new WeiboContactTask(loginType, this) {
				@Override
				public void handle(String friendIds) {
					app.uploadWeiboFriends(friendIds, (byte) loginType);
				}
			}.start();
		}
	}

	private void showDot(int position) {
		// Exactly one dot gets the focused image; a position outside 0–4 leaves all dots plain.
		for (int i = 0; i < dots.length; i++)
			dots[i].setImageResource(i == position ? R.drawable.page_indicator_focused
					: R.drawable.page_indicator);
	}

	/**
	 * The last page's button: friends to invite first, if there are any, else the main screen.
	 */
	public void startUse(View view) {
		ArrayList<DataItem> friends = app.getFriendDataItemList();
		// A null or empty friend list goes straight to the main screen.
		Intent intent = friends != null && friends.size() > 0 ? new Intent(this,
				InviteFriendOpenActivity.class) : app.getMainTabActivity(this);
		startActivity(intent);
		finish();
	}

	class GuidePageAdapter extends PagerAdapter {
		public int getCount() {
			return pageViews.size();
		}

		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		public void destroyItem(View arg0, int arg1, Object arg2) {
			((ViewGroup) arg0).removeView(pageViews.get(arg1));
		}

		/**
		 * The page's prebuilt view is added to the container and also returned as its key, which
		 * is why isViewFromObject can compare by identity and destroyItem removes that same view.
		 */
		public Object instantiateItem(View arg0, int arg1) {
			((ViewGroup) arg0).addView(pageViews.get(arg1));
			return pageViews.get(arg1);
		}
	}
}
