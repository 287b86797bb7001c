/*
 * Lets a Cordova page switch the pull-down and pull-up refresh gestures of the activity's
 * PullToRefreshLayout and stop their animations. The two enable actions store the page's flag,
 * apply it at once and put a touch listener on the engine's web view. At each finger-down, that
 * listener allows pull-down only near the scroll top and pull-up only near the page end. The two
 * end actions look up the layout and post refreshFinish or loadmoreFinish to the UI thread.
 */
package com.dornezo.common.plugin;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.uftobacco.common.yytcommonlib.R;
import com.dornezo.common.custom.PullToRefreshLayout;
import com.dornezo.common.custom.YCWebView;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONException;

/**
 * 下拉刷新..
 */
public class YCRefresh extends CordovaPlugin {
	private static final String TAG = "YCRefresh";

	private static final String ENABLEPULLDOWNREFRESH = "enablePullDownRefresh";
	private static final String ENABLEPULLUPREFRESH = "enablePullUpRefresh";
	private static final String ENDREFRESHING = "endRefreshing";// 结束下拉刷新动画
	private static final String ENDREFRESHINGWITHNOMOREDATA = "endRefreshingWithNoMoreData";// 结束上拉加载动画

	private CallbackContext callbackContext;
	// The page's last value for each enable action; the web view's one touch listener checks both.
	private String pullDown, pullUp;

	/**
	 * Dispatches on the action name and returns true for every action, unknown ones included; any
	 * exception is only printed.
	 */
	@Override
	public boolean execute(String action, CordovaArgs args,
			CallbackContext callbackContext) throws JSONException {
		this.callbackContext = callbackContext;
		try {
			if (ENABLEPULLDOWNREFRESH.equals(action)) {
				enablePullDownRefresh(args);
				return true;
			} else if (ENABLEPULLUPREFRESH.equals(action)) {
				enablePullUpRefresh(args);
				return true;
			} else if (ENDREFRESHING.equals(action)) {
				endRefreshing(args);
				return true;
			} else if (ENDREFRESHINGWITHNOMOREDATA.equals(action)) {
				endRefreshingWithNoMoreData(args);
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	private void enablePullDownRefresh(CordovaArgs args) {
		final PullToRefreshLayout layout = (PullToRefreshLayout) cordova
				.getActivity().findViewById(R.id.refresh_view);
		final YCWebView view = (YCWebView) this.webView.getEngine().getView();
		try {
			// With no first argument getString throws, the empty catch below swallows it, and the
			// stored flag, layout and listener all stay as they were.
			final String enable = args.getString(0);
			pullDown = enable;
			Log.e(TAG, "enable:" + enable);
			// Only the exact string "true" enables the gesture; any other value, such as "1" or
			// "TRUE", disables it.
			if (enable != null && "true".equals(enable)) {
				layout.setCanPullDown(true);
			} else {
				layout.setCanPullDown(false);
			}

			// A view keeps only one touch listener, so this and enablePullUpRefresh replace each
			// other's listener on the web view, and each rechecks both flags.
			view.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						// A scroll offset of 2 pixels or less counts as the top, so scrollY 1
						// still allows a pull-down while scrollY 3 blocks it.
						if (view.getScrollY() <= 2) {
							if (enable != null && "true".equals(enable)) {
								layout.setCanPullDown(true);
							}
						} else {
							layout.setCanPullDown(false);
						}
						// Pull-up is recomputed here so that installing this listener keeps the
						// rule that enablePullUpRefresh set.
						layout.setCanPullUp("true".equals(pullUp) && atPageEnd(view));
					}
					// Returning false leaves the event unconsumed, so the web view still scrolls
					// and handles taps.
					return false;
				}
			});
		} catch (JSONException e) {
		}

	}

	private void enablePullUpRefresh(CordovaArgs args) {
		final PullToRefreshLayout layout = (PullToRefreshLayout) cordova
				.getActivity().findViewById(R.id.refresh_view);
		final YCWebView view = (YCWebView) this.webView.getEngine().getView();
		try {
			final String enable = args.getString(0);
			pullUp = enable;
			if (enable != null && "true".equals(enable)) {
				layout.setCanPullUp(true);
			} else {
				layout.setCanPullUp(false);
			}

			view.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						// Within 2 pixels of the page's end counts as at the end; only there may a
						// pull-up start.
						if (atPageEnd(view)) {
							if (enable != null && "true".equals(enable)) {
								layout.setCanPullUp(true);
							}
						} else {
							layout.setCanPullUp(false);
						}
						// The same as the pull-down listener but mirrored, so whichever enable
						// call ran last still applies both flags.
						layout.setCanPullDown("true".equals(pullDown) && view.getScrollY() <= 2);
					}
					return false;
				}
			});
		} catch (JSONException e) {
		}

	}

	private void endRefreshing(CordovaArgs args) {
		final PullToRefreshLayout layout = (PullToRefreshLayout) cordova
				.getActivity().findViewById(R.id.refresh_view);

		// The layout is looked up on the calling thread, but its animation is ended on the UI
		// thread, where view changes must run; the null check skips the call when the activity has
		// no refresh_view.
		cordova.getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if(layout!=null){
					layout.refreshFinish(0);
				}
			}
		});
		
	}

	private void endRefreshingWithNoMoreData(CordovaArgs args) {
		// 结束上拉加载动画
		final PullToRefreshLayout layout = (PullToRefreshLayout) cordova.getActivity().findViewById(R.id.refresh_view);
		// Posted to the UI thread for the same reason as in endRefreshing.
		cordova.getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				layout.loadmoreFinish(0);
			}
		});
	}

	/** Within 2 pixels of the page's end counts as at the end. */
	private static boolean atPageEnd(YCWebView view) {
		// The content height is multiplied by the scale to get screen pixels; for example, content
		// 1000 at scale 1.5 gives 1500, and with height 800 and scrollY 698, 1498 >= 1498 holds.
		return view.getScrollY() + view.getHeight() >= view.getContentHeight() * view.getScale() - 2;
	}
}
