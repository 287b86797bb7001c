/*
 * A Cordova system WebView that reports scroll changes to an optional callback and turns a
 * rightward swipe from the left screen edge into a call to the page's YC.Navigation.leftHandler().
 * onTouchEvent feeds every event into a VelocityTracker created on demand. It records where the
 * touch went down, and on release it measures the distance and vertical speed, then recycles the
 * tracker. The event always continues to the normal WebView handling.
 */
package com.dornezo.common.custom;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;

import org.apache.cordova.engine.SystemWebView;

public class YCWebView extends SystemWebView {

    /**
     * Distances are pixels; the speed limit is pixels per second because velocity is computed per
     * 1000 ms.
     */
    private static final int YSPEED_MIN = 1000;
    private static final int XDISTANCE_MIN = 100;
    private static final int YDISTANCE_MIN = 100;
    private float xDown, yDown, xMove, yMove;
    private VelocityTracker mVelocityTracker;
    private OnScrollChangedCallback mOnScrollChangedCallback;

    public YCWebView(Context context) {
        super(context);
    }

    public YCWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {

        super.onScrollChanged(l, t, oldl, oldt);

        if (mOnScrollChangedCallback != null) {
            // The change since the previous position is reported first, then the new position;
            // e.g. t moving from 200 to 260 gives onScroll(0, 60) then onScrollChanged(l, 260).
            mOnScrollChangedCallback.onScroll(l - oldl, t - oldt);
            mOnScrollChangedCallback.onScrollChanged(l, t);
        }
    }

    public OnScrollChangedCallback getOnScrollChangedCallback() {
        return mOnScrollChangedCallback;
    }

    public void setOnScrollChangedCallback(
            final OnScrollChangedCallback onScrollChangedCallback) {
        mOnScrollChangedCallback = onScrollChangedCallback;
    }

    /**
     * Impliment in the activity/fragment/view that you want to listen to the webview
     */
    public static interface OnScrollChangedCallback {
        public void onScroll(int dx, int dy);
        public void onScrollChanged(int l, int t);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        createVelocityTracker(event);

        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:
                // Raw screen coordinates, so the edge test is against the screen's left edge
                // rather than the view's.
                xDown = event.getRawX();
                yDown = event.getRawY();
                break;

            case MotionEvent.ACTION_UP:

                xMove = event.getRawX();
                yMove = event.getRawY();

                int distanceX = (int) (xMove - xDown);
                int distanceY = (int) (yMove - yDown);
                int ySpeed = getScrollVelocity();

                Log.e(VIEW_LOG_TAG,"distanceY:" + distanceY);
                Log.e(VIEW_LOG_TAG,"ySpeed:" + ySpeed);

                // A swipe counts when it starts within 100 px of the left edge, moves over 100 px
                // right, drifts under 100 px vertically and is slower than 1000 px/s vertically;
                // e.g. down at x=40, up at x=250 with dy=30 at 400 px/s triggers it.
                if (xDown < XDISTANCE_MIN && distanceX > XDISTANCE_MIN && Math.abs(distanceY) < YDISTANCE_MIN && ySpeed < YSPEED_MIN) {
                    getCordovaWebView().sendJavascript("YC.Navigation.leftHandler()");
                }

                recycleVelocityTracker();

                break;

            default:
                break;
        }

        // The gesture check never consumes the touch; scrolling and taps still reach the WebView.
        return super.onTouchEvent(event);
    }

    private void createVelocityTracker(MotionEvent event) {

        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }

        mVelocityTracker.addMovement(event);
    }

    private void recycleVelocityTracker() {
        mVelocityTracker.recycle();
        mVelocityTracker = null;
    }

    private int getScrollVelocity() {

        // A unit of 1000 gives pixels per second for the events gathered since the tracker was
        // created.
        mVelocityTracker.computeCurrentVelocity(1000);

        // ySpeed会为负值
        return Math.abs((int) mVelocityTracker.getYVelocity());
    }
}
