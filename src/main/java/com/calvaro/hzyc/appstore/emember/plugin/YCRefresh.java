/*
 * Cordova plugin that lets the page switch the pull-down and pull-up gestures of the refresh_view
 * layout on or off, and end a running refresh or load. execute picks the action by name, and the
 * two enable actions store the page's flag in a field. Each enable action then installs a touch
 * listener on the engine's view, which on every ACTION_DOWN decides from the scroll position
 * whether a pull may start. The two end actions post the layout call to the UI thread. An
 * exception from any action is printed, and the call still returns true.
 */
package com.calvaro.hzyc.appstore.emember.plugin;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.calvaro.hzyc.appstore.emember.R;
import com.dornezo.common.custom.PullToRefreshLayout;
import com.dornezo.common.custom.YCWebView;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONException;

 public class YCRefresh extends CordovaPlugin {
	 
	 
	 private static final String TAG="YCRefresh";
	 
	 /**
	  * These strings must match the action names the page passes to execute exactly; an unknown
	  * name matches none of them and does nothing.
	  */
	 private static final String ENABLEPULLDOWNREFRESH = "enablePullDownRefresh";
	 private static final String ENABLEPULLUPREFRESH = "enablePullUpRefresh";
	 private static final String ENDREFRESHING = "endRefreshing";
	 private static final String ENDREFRESHINGWITHNOMOREDATA = "endRefreshingWithNoMoreData";
	 private CallbackContext callbackContext;
	 // The page's last value for each enable action; the web view's one touch listener checks both.
	 private String pullDown, pullUp;
	 
	 @Override
		public boolean execute(String action, CordovaArgs args,
				CallbackContext callbackContext) throws JSONException {
			// Overwritten on every call, so it holds only the latest call's callback.
			this.callbackContext = callbackContext;
			 try {
				 if (ENABLEPULLDOWNREFRESH.equals(action)) {
					 // 启动下拉刷新结果数据请求view
					 enablePullDownRefresh(args);
					
				} else if (ENABLEPULLUPREFRESH.equals(action)) {
					// 启动上拉加载结果数据请求
					enablePullUpRefresh(args);
					
				} else if (ENDREFRESHING.equals(action)) {
					endRefreshing(args);
				} else if (ENDREFRESHINGWITHNOMOREDATA.equals(action)) {
					endRefreshingWithNoMoreData(args);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			 // Returning true tells Cordova the action was handled, even for an unknown action or
			 // one that threw.
			 return true;
		}
	
	 
	 private void enablePullDownRefresh(CordovaArgs args){
		
		 // The layout is looked up again on each call. If the id is absent this is null, and the
		 // NullPointerException from setCanPullDown is not a JSONException, so it reaches the
		 // catch in execute.
		 final PullToRefreshLayout layout = (PullToRefreshLayout) this.cordova.getActivity().findViewById(R.id.refresh_view);
		 
		 // The cast assumes the engine's view is a YCWebView; any other view throws
		 // ClassCastException, which execute catches.
		 final YCWebView view=(YCWebView)webView.getEngine().getView();
		 
		 try {
			// Only the exact string "true" enables the gesture; "True", "1" or anything else
			// disables it.
			final String enable=args.getString(0);
			pullDown = enable;
			Log.e(TAG, "enable:"+enable);
			 if(enable!=null&&"true".equals(enable)){
	        	  //向下滑动，显示下拉刷新
	        	  layout.setCanPullDown(true);	
			  }else{
				  layout.setCanPullDown(false);
				  
			  }
			   // This replaces any earlier touch listener on the web view, so it rechecks the
			   // pull-up flag too.
			   view.setOnTouchListener(new View.OnTouchListener() {  
		            @Override
		            public boolean onTouch(View v, MotionEvent event) {  
		                switch (event.getAction()) {  	       
		                case MotionEvent.ACTION_DOWN:  
		                    // A scrollY of 2 or less counts as the top. With scrollY 1 and the
		                    // flag "true", a pull-down may start; with scrollY 40 it may not. At
		                    // the top with the flag off, nothing is set here, so the earlier false
		                    // stays.
		                    if(view.getScrollY() <= 2){ 
		                    	if(enable!=null&&"true".equals(enable)){
				        	  //向下滑动，显示下拉刷新
				        	  layout.setCanPullDown(true);	
		                    	 }
		                   }
		                    else{
		                        layout.setCanPullDown(false);
		                    }       
		                    // The flag is recomputed from the other field, so whichever listener
		                    // was installed last still governs both gestures.
		                    layout.setCanPullUp("true".equals(pullUp) && atPageEnd(view));
		                    break;  
		                case MotionEvent.ACTION_UP: 
		                	
		                	break;
		                default:  
		                    break;  
		                }  
		                // Returning false leaves the event unconsumed, so the web view still
		                // scrolls normally.
		                return false;  
		            }  
		           });
			   
		} catch (JSONException e) {
			
		}
       
	 }
	 
private void enablePullUpRefresh(CordovaArgs args){
		
		 final PullToRefreshLayout layout = (PullToRefreshLayout) this.cordova.getActivity().findViewById(R.id.refresh_view);
		 
		 final YCWebView view=(YCWebView)webView.getEngine().getView();
		 
		 try {
			final String enable=args.getString(0);
			pullUp = enable;
			 if(enable!=null&&"true".equals(enable)){
	        	  //向上滑动，显示加载更多
	        	  layout.setCanPullUp(true);	
			  }else{
				  layout.setCanPullUp(false);
				  
			  }
			   // This listener mirrors the pull-down one: it gates pull-up on the page's end and
			   // rechecks the pull-down flag.
			   view.setOnTouchListener(new View.OnTouchListener() {  
		            @Override
		            public boolean onTouch(View v, MotionEvent event) {  
		                switch (event.getAction()) {  	       
		                case MotionEvent.ACTION_DOWN:  
		                    // Within 2 px of the page's end counts as at the end; only there may a
		                    // pull-up start.
		                    if(atPageEnd(view)){ 
		                    	if(enable!=null&&"true".equals(enable)){
				        	  //向上滑动，显示加载更多
				        	  layout.setCanPullUp(true);	
		                    	 }
		                   }
		                    else{
		                        layout.setCanPullUp(false);
		                        
		                    }       
		                    layout.setCanPullDown("true".equals(pullDown) && view.getScrollY() <= 2);
		                    break;  
		                case MotionEvent.ACTION_UP: 
		                	
		                	break;
		                default:  
		                    break;  
		                }  
		                return false;  
		            }  
		           });
		} catch (JSONException e) {
		
		}
     }
	
	 /**
	  *  结束下拉刷新时调用 。
	  * @param args
	  */
	 
	 
	   private void endRefreshing(CordovaArgs args) {
		   final PullToRefreshLayout layout = (PullToRefreshLayout) this.cordova.getActivity().findViewById(R.id.refresh_view);
			this.cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                	if(layout!=null){
                		// If the layout is missing, the call is skipped without any error.
                		layout.refreshFinish(0);
                	}
                }
            });
			
			
		}
	 
	   private void endRefreshingWithNoMoreData(CordovaArgs args) {
		   final PullToRefreshLayout layout = (PullToRefreshLayout) this.cordova.getActivity().findViewById(R.id.refresh_view);
			 // execute runs off the UI thread, so the layout update is posted to it; a missing
			 // refresh_view throws there.
			 this.cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                	layout.loadmoreFinish(0);
                }
            });
		
	}
	 
	 /** Within 2 pixels of the page's end counts as at the end. */
	 private static boolean atPageEnd(YCWebView view) {
	 	// Content height is scaled to view pixels before the comparison. For example, with scrollY
	 	// 1200, height 800, content height 1000 and scale 2.0, the check is 2000 >= 1998, which is
	 	// true.
	 	return view.getScrollY() + view.getHeight() >= view.getContentHeight() * view.getScale() - 2;
	 }
}
