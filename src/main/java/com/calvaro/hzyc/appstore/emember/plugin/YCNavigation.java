/*
 * A Cordova plugin that lets page JavaScript set up the activity's action bar custom header: title
 * text, title icon and title tap, the left button, the right buttons and menu, a search box,
 * visibility and translucency. Each execute call reloads headerView from the action bar's custom
 * view and then dispatches on the action name. Handlers read their arguments on the calling thread
 * and change views inside runOnUiThread. Taps on header views run YC.Navigation handler functions
 * in the web view. Longer item lists go to the DropPopupWindow activity as a JSON string extra
 * named "items".
 */
package com.calvaro.hzyc.appstore.emember.plugin;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.calvaro.hzyc.appstore.emember.R;
import com.dornezo.common.custom.YCWebView;
import com.dornezo.common.util.Logger;
import com.dornezo.common.util.ResDrawableImgUtil;
import com.calvaro.hzyc.appstore.emember.views.DropPopupWindow;
import com.dornezo.common.views.ImageButtonWithText;
import com.dornezo.common.views.TextButtonWithImage;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YCNavigation extends CordovaPlugin {
	/**
	 * Reassigned on every execute call; the queued runnables read this field when they run, not
	 * when they are queued.
	 */
	private View headerView;
	private CallbackContext callbackContext;
	private static final String SETTITLE_METHOD = "setTitle", SETLEFT_METHOD = "setLeft", SETRIGHT_METHOD = "setRight", SETMENU_METHOD = "setMenu", SETTITLEICON_METHOD = "setTitleIcon", SETTITLECLICK_METHOD = "setTitleClick", SETHEADERSEARCH_METHOD="setHeaderSearch", SETTRANSLUCENT_METHOD = "setIndexTranslucent", ISHOW_METHOD = "isShow";
	private static final String TAG = "YCNavigation";
	public boolean execute(final String action, final JSONArray args,final CallbackContext callbackContext) throws JSONException {
		// This runs before the try block, so an exception here leaves execute instead of reaching
		// the error callback.
		headerView = cordova.getActivity().getActionBar().getCustomView();
		try {
			this.callbackContext = callbackContext;
			// The action names differ, so at most one branch runs. Every action, known or not,
			// returns true; an exception is printed and passed to the callback.
			if (SETTITLE_METHOD.equals(action)) {
				setTitle(args,this.callbackContext);
			}
			if (SETTITLEICON_METHOD.equals(action)) {
				setTitleIcon(args,this.callbackContext);
			}
			if (SETTITLECLICK_METHOD.equals(action)){
				setTitleClick(args,this.callbackContext);
			}
			// Only left sits outside the else, but because the action names differ, the else
			// branch just holds the remaining independent checks.
			if (SETLEFT_METHOD.equals(action)) {
				setLeft(args);
			} else {
				if (SETRIGHT_METHOD.equals(action)) {
					setRight(args);
				}
				if (SETMENU_METHOD.equals(action)) {
					setMenu(args,this.callbackContext);
				}
				if (SETTRANSLUCENT_METHOD.equals(action)) {
					setIndexTranslucent(args,this.callbackContext);
				}
				if (ISHOW_METHOD.equals(action)) {
					isShow(args,this.callbackContext);
				}
				if (SETHEADERSEARCH_METHOD.equals(action)) {
					setHeaderSearch(args,this.callbackContext);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			callbackContext.error(e.toString());
		}

		return true;
	}

	/**
	 * Setting the background to 0 clears any title icon, so setTitleIcon must run after this to
	 * show one. success is sent as soon as the UI work is queued, before the text changes.
	 */
	private void setTitle(final JSONArray args,final CallbackContext ctx) throws Exception {
		final String title = args.getString(0);
		cordova.getActivity().runOnUiThread(new Runnable() {
			public void run() {
				TextButtonWithImage titleView = (TextButtonWithImage) headerView.findViewById(R.id.header_view_title);
				titleView.textView.setText("" + title);
				titleView.imageView.setBackgroundResource(0);
				
			}
		});
		ctx.success();
	}

	private void setTitleIcon(final JSONArray args,final CallbackContext ctx) throws Exception {
		String icon = args.getString(0);
		// The lookup uses the icon name with ".png" appended. A result of -1 means not found, and
		// in that case the current image is kept.
		final int resId = ResDrawableImgUtil.getResourceIdByIdentifier(cordova.getActivity(), icon + ".png");
		cordova.getActivity().runOnUiThread(new Runnable() {
			public void run() {
				TextButtonWithImage titleView = (TextButtonWithImage) headerView.findViewById(R.id.header_view_title);
				if (resId != -1) {
					titleView.imageView.setBackgroundResource(resId);
				}
			}
		});
		ctx.success();
	}
	
	private void setTitleClick(final JSONArray args,final CallbackContext ctx) throws Exception {
		// Unlike the other handlers, this looks up the view on the calling thread. Only the
		// listener is set on the UI thread.
		final TextButtonWithImage titleView = (TextButtonWithImage) headerView.findViewById(R.id.header_view_title);
		cordova.getActivity().runOnUiThread(new Runnable() {
			public void run() {
				titleView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Each call replaces the previous listener, so repeated calls do not stack
						// handlers.
						webView.sendJavascript("YC.Navigation.titleHandler()");
					}
				});
			}
		});
	}

	/**
	 * "show" is required: Boolean.parseBoolean returns true only for "true" in any letter case, so
	 * "yes" hides the button. If "show" is missing, the JSONException is logged before anything
	 * changes. A missing "text" blanks the label.
	 */
	private void setLeft(final JSONArray args) throws Exception {
		final JSONObject data = args.getJSONObject(0);
		cordova.getActivity().runOnUiThread(new Runnable() {
			@SuppressLint("NewApi")
			public void run() {
				ImageButtonWithText leftBtn = (ImageButtonWithText) headerView.findViewById(R.id.header_view_left_btn);
				try {
					String show=data.getString("show");
					leftBtn.setVisibility(Boolean.parseBoolean(show)?View.VISIBLE:View.GONE);
					String icon=null;
					if(data.has("icon")){
						icon=data.getString("icon");
					}
					// With no "icon" key, the previous image stays. setRight instead clears it.
					if (icon!=null) {
						int resId = ResDrawableImgUtil.getResourceIdByIdentifier(cordova.getActivity(), icon + ".png");
						if (resId != -1) {
							leftBtn.imageView.setBackgroundResource(resId);
						}
					}
					
					leftBtn.textView.setText(data.has("text")?data.getString("text"):"");
					leftBtn.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							webView.sendJavascript("YC.Navigation.leftHandler()");
						}
					});
				} catch (JSONException e) {
					Log.e(TAG, "获取TEXT出错。");
					e.printStackTrace();
				}
			}
		});
	}

	private void setRight(final JSONArray args) throws Exception {
		final JSONObject data = args.getJSONObject(0);
		cordova.getActivity().runOnUiThread(new Runnable() {
			@SuppressLint("NewApi")
			public void run() {
				final JSONArray array;
				ImageButtonWithText rightSecondBtn = (ImageButtonWithText) headerView.findViewById(R.id.header_view_right_second_btn);
				try {
					String show=data.getString("show");
					rightSecondBtn.setVisibility(!Boolean.parseBoolean(show)?View.GONE:View.VISIBLE);
					String icon=null;
					if(data.has("icon")){
						icon=data.getString("icon");
					}
					if(icon!=null){
						int resId = ResDrawableImgUtil.getResourceIdByIdentifier(cordova.getActivity(), icon + ".png");
						if (resId!=-1) {
							rightSecondBtn.imageView.setBackgroundResource(resId); 
						}
					}else {
						// No "icon" key clears the image, so a button that had an icon loses it.
						rightSecondBtn.imageView.setBackgroundResource(0); 
					}
					rightSecondBtn.textView.setText(data.has("text")?data.getString("text"):"");

					// When "items" is present and non-empty, a tap opens the popup list. Otherwise
					// the tap calls rightHandler in the page.
					array=data.has("items")?data.getJSONArray("items"):null;
					
					rightSecondBtn.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							if(array!=null&&array.length()>0){
								Intent i=new Intent(cordova.getActivity(),com.calvaro.hzyc.appstore.emember.views.DropPopupWindow.class);
								JSONArray items;
								try {
									// This reads "items" again from the captured data, which gives
									// the same array that was tested above.
									items = data.getJSONArray("items");
									String itemsStr = items.toString();
									i.putExtra("items",itemsStr);
									cordova.getActivity().startActivity(i);
								} catch (JSONException e) {
									e.printStackTrace();
								}
								
							}else{
								webView.sendJavascript("YC.Navigation.rightHandler()");
							}
						}
					});
					
				} catch (JSONException e) {
					Log.e(TAG, "获取TEXT出错。");
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Items are reversed, then entries 0 and 1 fill the rightmost and second buttons. For example,
	 * [A,B,C] becomes [C,B,A]: the first button shows C, and the second shows "more" and opens the
	 * popup with [C,B,A]. With [A,B], the first button shows B and the second shows A.
	 */
	private void setMenu(final JSONArray args,final CallbackContext callCtx) throws Exception {
		final JSONObject data = args.getJSONObject(0);
		final JSONArray itemsTemp = data.has("items")?data.getJSONArray("items"):null;
		cordova.getActivity().runOnUiThread(new Runnable() {
			public void run() {
				try {
					// items in reverse order: the rightmost button shows the last item
					final JSONArray items=new JSONArray();
					if (itemsTemp != null) {
						for(int i=itemsTemp.length()-1;i>=0;i--){
							items.put(itemsTemp.get(i));
						}
					}
					//1.最右边的，如果只有一个，则显示
					ImageButtonWithText rightFirstBtn = (ImageButtonWithText) headerView.findViewById(R.id.header_view_right_fisrst_btn);
					// items is always a new array here, so only the length decides. With zero
					// items, both buttons are hidden.
					if (items!=null&&items.length()>=1) {
						String icon=null;
						if(items.getJSONObject(0).has("iconId")){
							icon=items.getJSONObject(0).getString("iconId");
						}
						if (icon!=null) {
							int resId = ResDrawableImgUtil.getResourceIdByIdentifier(cordova.getActivity(), icon + ".png");
							if (resId!=-1) {
								rightFirstBtn.imageView.setBackgroundResource(resId);
							}
						}
						if (items.getJSONObject(0).has("text")) {
							rightFirstBtn.textView.setText(items.getJSONObject(0).getString("text"));
						}
						rightFirstBtn.setVisibility(View.VISIBLE);
						rightFirstBtn.setOnClickListener(new OnClickListener() {
							public void onClick(View v) {
								try {
									// The id is put inside single quotes in the script, so
									// menuHandler receives it as a string.
									webView.sendJavascript("YC.Navigation.menuHandler('" + items.getJSONObject(0).getString("id") + "')");
								} catch (JSONException e) {
									callCtx.error("获取右边第一个按钮的id出错。"+ e.getMessage());
									Log.e(TAG, "获取右边第一个按钮的id出错。"+ e.getMessage(), e);
									e.printStackTrace();
								}
							}
						});
					} else {
						rightFirstBtn.setVisibility(View.GONE);
					}
					//2.右边第二个按钮：只有两个时显示第二个菜单项，多于两个时显示“更多”按钮并打开下拉列表
					ImageButtonWithText rightSecondBtn = (ImageButtonWithText) headerView.findViewById(R.id.header_view_right_second_btn);
					if (items!=null&&items.length()>=2) {
						rightSecondBtn.setVisibility(View.VISIBLE);
						String icon=null;
						if(items.getJSONObject(1).has("iconId")){
							icon=items.getJSONObject(1).getString("iconId");
						}
						
						// With exactly two items, the image comes from the second item's iconId.
						// With more than two, it is the fixed "icon_more.png".
						int resId = ResDrawableImgUtil.getResourceIdByIdentifier(cordova.getActivity(), items.length()==2?icon +".png":"icon_more.png");
						if (resId != -1) {
							rightSecondBtn.imageView.setBackgroundResource(resId);
						}
						// The text is set only for exactly two items. With more, the button keeps
						// whatever text it had before.
						if (items.length()==2&&items.getJSONObject(1).has("text")) {
							rightSecondBtn.textView.setText(items.length()==2?items.getJSONObject(1).getString("text") : "");
						}
						rightSecondBtn.setOnClickListener(new OnClickListener() {
							public void onClick(View v) {
								// items is the reversed copy, so the popup lists the entries in
								// reversed order.
								if(items!=null&&items.length()>2){
									Intent i=new Intent(cordova.getActivity(),com.calvaro.hzyc.appstore.emember.views.DropPopupWindow.class);
									String itemsStr = items.toString();
									i.putExtra("items",itemsStr);
									cordova.getActivity().startActivity(i);
								}else{
									try {
										webView.sendJavascript("YC.Navigation.menuHandler('" + items.getJSONObject(1).getString("id") + "')");
									} catch (JSONException e) {
										callCtx.error("获取右边第二个按钮的id出错。"+ e.getMessage());
										Log.e(TAG, "获取右边第二个按钮的id出错。"+ e.getMessage(), e);
										e.printStackTrace();
									}
								}
							}
						});
					} else {
						rightSecondBtn.setVisibility(View.GONE);
					}
				} catch (JSONException e) {
					Log.e(TAG, "获取TEXT出错。");
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Only the exact strings "false" and "true" act. "false" makes the bar solid and removes the
	 * scroll callback. "true" fades the bar after 200 ms and then colours it by scroll offset.
	 */
	private void setIndexTranslucent(final JSONArray args,final CallbackContext ctx) throws Exception {
		final String isTranslucent=args.getString(0);
		// Taken on the calling thread; the cast requires the engine's view to be a YCWebView.
		final YCWebView view=(YCWebView)webView.getEngine().getView();
		cordova.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final ActionBar actionBar = cordova.getActivity().getActionBar();
				if(isTranslucent.equals("false")){
					actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#03A9F5")));
					view.setOnScrollChangedCallback(null);
				}
				if(isTranslucent.equals("true")){
					// The Handler is created on the UI thread, so the delayed runnable also runs
					// there.
					new Handler().postDelayed(new Runnable(){
						public void run(){
							actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#03A9F500")));
						}
					},200);
					view.setOnScrollChangedCallback(new YCWebView.OnScrollChangedCallback() {
	                    public void onScroll(int l, int t) {
	                    }

	                    public void onScrollChanged(int l, int t) {
	                    	// Above 110, the bar is solid; at or below, it is fully transparent.
	                    	// For example, t=111 gives solid and t=110 gives clear.
	                    	if(t>110)
	                    		actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#03A9F5")));
	                    	else
	                    		actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));
	                    }
					});
				}	
			}
		});
	}
	
	
	/**
	 * Values other than exact "true" or "false" leave the bar unchanged. success is sent before
	 * the UI change runs.
	 */
	private void isShow(final JSONArray args,final CallbackContext ctx) throws Exception {
		final String isShow=args.getString(0);
		cordova.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final ActionBar actionBar = cordova.getActivity().getActionBar();
				if(isShow.equals("false")){
					actionBar.hide();
				}
				if(isShow.equals("true")){
					actionBar.show();
				}	
			}
		});
		ctx.success();
	}
	
	/**
	 * Hides the title and shows the search layout with a hint taken from "text". Taps on the
	 * overlay view call searchHandler. JSON errors happen inside the runnable, so they are only
	 * logged and never reach ctx.
	 */
	private void setHeaderSearch(final JSONArray args,final CallbackContext ctx) throws Exception {
		cordova.getActivity().runOnUiThread(new Runnable() {
			public void run() {
				try {
					JSONObject data = args.getJSONObject(0);
					//header view title
					TextButtonWithImage titleView = (TextButtonWithImage) headerView.findViewById(R.id.header_view_title);
					titleView.setVisibility(View.GONE);
					//input view
					EditText searchView = (EditText) headerView.findViewById(R.id.header_view_search);
					searchView.setHint(data.has("text") ? data.getString("text") : "");
					//main search view
					FrameLayout searchLayout= (FrameLayout)headerView.findViewById(R.id.header_view_search_layout);
					searchLayout.setVisibility(View.VISIBLE);
					//tran view
					View tranView= headerView.findViewById(R.id.view_search_tran);
					tranView.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							webView.sendJavascript("YC.Navigation.searchHandler()");
						}
					});
				} catch (JSONException e) {
					Logger.getInstance("YCNavigation").error("setHeaderSearch时出错：" + e.getMessage(), e);
				}
			}
		});
		
	}
	
	/**
	 * Copies every extra into a map. A null intent or an intent without extras gives an empty JSON
	 * object.
	 */
	protected JSONObject intentToJSON(Intent intent) {
		Map<String, Object> extrasMap = new HashMap<String, Object>();
		if (intent != null && intent.getExtras() != null) {
			Set<String> dataKey = intent.getExtras().keySet();
			for (String key : dataKey) {
				extrasMap.put(key, intent.getExtras().get(key));
			}
		}
		return new JSONObject(extrasMap);
	}
}
