/*
 * Lays out every adapter row side by side in one horizontal strip and moves the strip with the
 * finger. setAdapter builds all child views up front. onMeasure sums their natural widths, and
 * onLayout places them left to right, shifted by offset, and works out maxOffset. The gesture
 * listener clamps offset into 0..maxOffset and asks for a new layout. Every touch goes to the
 * gesture detector, which also turns a tap into an item click.
 */
package com.valdalia.client.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * A one-row list that lays its adapter's rows out from left to right and scrolls sideways when
 * dragged. A tap on a row is an item click with that row's view.
 */
public class HorizontialListView extends AdapterView<ListAdapter> {

	private ListAdapter adapter;
	/**
	 * How far, in pixels, the strip is shifted left; it always stays within 0..maxOffset.
	 */
	private int offset;
	/**
	 * Set by onLayout, so it is 0 until the first layout and a drag before then moves nothing.
	 */
	private int maxOffset;
	private GestureDetector detector;

	public HorizontialListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Claiming the down event keeps the rest of the gesture coming to this view.
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				// dx is the previous x minus the current one, so dragging left gives a positive dx
				// and moves the rows left.
				offset = Math.max(0, Math.min(maxOffset, offset + (int) dx));
				requestLayout();
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				// Hit-tests by x only. The child index equals the adapter position because
				// setAdapter adds the views in order.
				for (int i = 0; i < getChildCount(); i++) {
					View child = getChildAt(i);
					if (e.getX() >= child.getLeft() && e.getX() < child.getRight()) {
						performItemClick(child, i, adapter.getItemId(i));
						break;
					}
				}
				return true;
			}
		});
	}

	@Override
	public ListAdapter getAdapter() {
		return adapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		this.adapter = adapter;
		offset = 0;
		removeAllViewsInLayout();
		// Each row view is made once here with no recycled view, so every row of the adapter
		// exists as a child at the same time.
		for (int i = 0; i < adapter.getCount(); i++) {
			View child = adapter.getView(i, null, this);
			LayoutParams p = child.getLayoutParams();
			// addViewInLayout with preventRequestLayout skips a layout pass per child; the single
			// requestLayout below covers them all.
			addViewInLayout(child, -1, p != null ? p : new LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT), true);
		}
		requestLayout();
		invalidate();
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public void setSelection(int position) {
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = 0, height = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			LayoutParams p = child.getLayoutParams();
			// An unspecified width spec lets each row take its natural width; the height follows
			// the parent's spec less the vertical padding.
			child.measure(getChildMeasureSpec(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 0, p.width),
					getChildMeasureSpec(heightMeasureSpec, getPaddingTop() + getPaddingBottom(), p.height));
			width += child.getMeasuredWidth();
			height = Math.max(height, child.getMeasuredHeight());
		}
		setMeasuredDimension(resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
				resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int x = getPaddingLeft() - offset;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(x, getPaddingTop(), x + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
			x += child.getMeasuredWidth();
		}
		// x + offset is the left padding plus all row widths. For example, rows totalling 500 px
		// in a 300 px view with no padding give a maxOffset of 200.
		maxOffset = Math.max(0, x + offset + getPaddingRight() - (r - l));
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Returning the detector's result means children never get touches themselves; they are
		// reached only through performItemClick.
		return detector.onTouchEvent(ev);
	}
}
