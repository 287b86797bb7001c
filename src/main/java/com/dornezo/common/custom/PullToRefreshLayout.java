package com.dornezo.common.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * Holds a refresh header, the content and a load-more footer, in that order. Where enabled, pulling
 * the content down past the header's height asks for a refresh, and pulling it up past the footer's
 * asks for more; the header or footer then stays in view until refreshFinish or loadmoreFinish.
 */
public class PullToRefreshLayout extends ViewGroup {

	public interface OnRefreshListener {
		void onRefresh(PullToRefreshLayout pullToRefreshLayout);

		void onLoadMore(PullToRefreshLayout pullToRefreshLayout);
	}

	private static final int IDLE = 0;
	private static final int REFRESHING = 1;
	private static final int LOADING = 2;

	private OnRefreshListener listener;
	private boolean canPullDown;
	private boolean canPullUp;
	private int state = IDLE;
	private float offset;
	private float lastY;

	public PullToRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		this.listener = listener;
	}

	public void setCanPullDown(boolean canPullDown) {
		this.canPullDown = canPullDown;
	}

	public void setCanPullUp(boolean canPullUp) {
		this.canPullUp = canPullUp;
	}

	/** Ends a refresh: the header slides away. */
	public void refreshFinish(int result) {
		if (state == REFRESHING) {
			settle(IDLE, 0);
		}
	}

	/** Ends a load: the footer slides away. */
	public void loadmoreFinish(int result) {
		if (state == LOADING) {
			settle(IDLE, 0);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				lastY = event.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				float dy = event.getY() - lastY;
				lastY = event.getY();
				if (state == IDLE && (offset > 0 || offset == 0 && dy > 0 && canPullDown)) {
					offset = Math.max(0, offset + dy / 2);
				} else if (state == IDLE && (offset < 0 || offset == 0 && dy < 0 && canPullUp)) {
					offset = Math.min(0, offset + dy / 2);
				}
				if (offset != 0) {
					requestLayout();
					return true;
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (state == IDLE && offset != 0) {
					release();
					return true;
				}
				break;
			default:
				break;
		}
		return super.dispatchTouchEvent(event);
	}

	private void release() {
		int header = getChildCount() > 0 ? getChildAt(0).getMeasuredHeight() : 0;
		int footer = getChildCount() > 2 ? getChildAt(2).getMeasuredHeight() : 0;
		if (offset > 0 && offset >= header) {
			settle(REFRESHING, header);
			if (listener != null) {
				listener.onRefresh(this);
			}
		} else if (offset < 0 && -offset >= footer) {
			settle(LOADING, -footer);
			if (listener != null) {
				listener.onLoadMore(this);
			}
		} else {
			settle(IDLE, 0);
		}
	}

	private void settle(int newState, float newOffset) {
		state = newState;
		offset = newOffset;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int childHeight = i == 1
					? MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
					: MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);
			child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), childHeight);
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int top = (int) offset;
		int width = r - l;
		if (getChildCount() > 0) {
			View header = getChildAt(0);
			header.layout(0, top - header.getMeasuredHeight(), width, top);
		}
		if (getChildCount() > 1) {
			View content = getChildAt(1);
			content.layout(0, top, width, top + content.getMeasuredHeight());
		}
		if (getChildCount() > 2) {
			View footer = getChildAt(2);
			int bottom = top + (b - t);
			footer.layout(0, bottom, width, bottom + footer.getMeasuredHeight());
		}
	}
}
