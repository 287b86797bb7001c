/*
 * Lets page JavaScript drive the action bar's custom header view: title text and icon, left and
 * right buttons, a two-slot menu, a search field, translucency and visibility. Each execute call
 * first re-reads the custom view into headerView and stores the callback, then hands the arguments
 * to one helper chosen by action name. Helpers parse their arguments and post the view changes to
 * the UI thread through runOnUiThread. Clicks call back into the page by sending JavaScript that
 * invokes YC.Navigation handler functions. A menu with more entries than fit opens the
 * DropPopupWindow activity with the entries as a JSON string extra named "items".
 */
package com.dornezo.common.plugin;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.uftobacco.common.yytcommonlib.R;
import com.dornezo.common.YYTCordovaActivity;
import com.dornezo.common.custom.YCWebView;
import com.dornezo.common.util.Logger;
import com.dornezo.common.util.ResDrawableImgUtil;
import com.calvaro.hzyc.appstore.emember.views.DropPopupWindow;
import com.dornezo.common.views.ImageButtonWithText;
import com.dornezo.common.views.TextButtonWithImage;

import java.util.HashMap;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YCNavigation extends CordovaPlugin {
	/**
	 * Overwritten by every execute call; the helpers receive it again as a parameter.
	 */
	private CallbackContext callbackContext;
	/**
	 * Re-read at the start of every execute call; helpers and their posted runnables look up child
	 * views by id in it, so the activity's action bar must have a custom view holding those ids.
	 */
	private View headerView;

	/** Common tag used for logging statements. */
	private static final String TAG = "YCNavigation";

	/** 设置标题. */
	private static final String SETTITLE_METHOD = "setTitle";
	/** 设置标题图标. */
	private static final String SETTITLEICON_METHOD = "setTitleIcon";
	/** 设置标题点击处理程序. */
	private static final String SETTITLECLICK_METHOD = "setTitleClick";
	/** 头部搜索条. */
	private static final String SETHEADERSEARCH_METHOD = "setHeaderSearch";
	/** 设置左边按钮. */
	private static final String SETLEFT_METHOD = "setLeft";
	/** 设置右边按钮. */
	private static final String SETRIGHT_METHOD = "setRight";
	/** 设置菜单. */
	private static final String SETMENU_METHOD = "setMenu";
	/** 设置透明状态. */
	private static final String SETTRANSLUCENT_METHOD = "setTranslucent";
	/**
	 * This action and setTranslucent are both routed to setIndexTranslucent.
	 */
	private static final String SETINDEXTRANSLUCENT_METHOD = "setIndexTranslucent";
	/** 是否显示导航栏. */
	private static final String ISHOW_METHOD = "isShow";

	@Override
	public boolean execute(final String action, final JSONArray args,
			final CallbackContext callbackContext) throws JSONException {
		// Runs before the try block, so an exception here, such as a missing action bar, leaves
		// execute instead of being caught below.
		headerView = cordova.getActivity().getActionBar()
				.getCustomView();
		try {
			this.callbackContext = callbackContext;

			// The checks are separate ifs rather than else-ifs, but the action names differ, so at
			// most one helper runs; only setLeft returns early, the rest reach the return below.
			if (SETTITLE_METHOD.equals(action)) {
				setTitle(args, this.callbackContext);
			}

			if (SETTITLEICON_METHOD.equals(action)) {
				setTitleIcon(args, this.callbackContext);
			}

			if (SETTITLECLICK_METHOD.equals(action)) {
				setTitleClick(args, this.callbackContext);
			}

			if (SETLEFT_METHOD.equals(action)) {
				setLeft(args);
				return true;
			}

			if (SETRIGHT_METHOD.equals(action)) {
				setRight(args);
			}

			if (SETMENU_METHOD.equals(action)) {
				setMenu(args, this.callbackContext);
			}

			if (SETTRANSLUCENT_METHOD.equals(action)
					|| SETINDEXTRANSLUCENT_METHOD.equals(action)) {
				setIndexTranslucent(args, this.callbackContext);
			}

			if (ISHOW_METHOD.equals(action)) {
				isShow(args, this.callbackContext);
			}

			if (SETHEADERSEARCH_METHOD.equals(action)) {
				setHeaderSearch(args, this.callbackContext);
			}

			return true;
		} catch (Exception ex) {
			// A failure in a helper's synchronous part, such as a missing argument, is only
			// printed, and execute still returns true, so Cordova treats the action as handled.
			ex.printStackTrace();
		}
		return true;
	}

	/**
	 * 设置标题。
	 * 
	 * title:标题名称。
	 */
	private void setTitle(final JSONArray args,
			final CallbackContext callbackContext) throws Exception {
		// getString throws when index 0 is absent; that exception is caught in execute.
		final String title = args.getString(0);
		cordova.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final TextButtonWithImage textButton = (TextButtonWithImage) headerView
						.findViewById(R.id.header_view_title);
				textButton.textView.setText(title + "");
				// Clearing the image means setTitle removes an icon set earlier by setTitleIcon,
				// so setTitleIcon must be called after setTitle to keep both.
				textButton.imageView.setBackgroundResource(0);
			}
		});
		// Sent right after posting, before the runnable has updated the view.
		callbackContext.success();
	}

	/**
	 * 设置头部图标。
	 * 
	 * icon:标题图标的资源名称（不含.png）。
	 */
	private void setTitleIcon(JSONArray args, CallbackContext callbackContext)
			throws Exception {
		String icon = args.getString(0);
		// The name gets ".png" appended before lookup; the runnable treats -1 as not found and
		// then leaves the current image unchanged.
		final int resId = ResDrawableImgUtil.getResourceIdByIdentifier(
				cordova.getActivity(), icon + ".png");
		cordova.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				TextButtonWithImage textButton = (TextButtonWithImage) headerView
						.findViewById(R.id.header_view_title);
				if (resId != -1) {
					textButton.imageView.setBackgroundResource(resId);
				}
			}
		});
		callbackContext.success();
	}

	/**
	 * 设置标题点击处理，点击时调用YC.Navigation.titleHandler。
	 */
	private void setTitleClick(final JSONArray args,
			final CallbackContext callbackContext) throws Exception {
		// The listener is installed directly, not through runOnUiThread, and each call replaces
		// the previous listener.
		TextButtonWithImage textButton = (TextButtonWithImage) headerView
				.findViewById(R.id.header_view_title);
		final YCNavigation me = this;
		textButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The page must define YC.Navigation.titleHandler for the click to have any
				// effect.
				me.webView
						.sendJavascript("YC.Navigation.titleHandler()");
			}
		});
	}

	/**
	 * 设置左边按钮：{text:"",icon:"",show:"",showMenu:""}。
	 * 点击时调用YC.Navigation.leftHandler；showMenu为true时设置关闭按钮，
	 * 点击时调用YC.Navigation.leftMenuHandler。
	 */
	private void setLeft(JSONArray args) throws Exception {
		// Parsed before posting, so a missing or non-object argument fails in execute's catch
		// rather than inside the runnable.
		final JSONObject data = args.getJSONObject(0);
		final YCNavigation me = this;
		cordova.getActivity().runOnUiThread(new Runnable() {
			@SuppressLint("NewApi")
			@Override
			public void run() {
				final ImageButtonWithText leftBtn = (ImageButtonWithText) headerView
						.findViewById(R.id.header_view_left_btn);
				final ImageButtonWithText leftMenuBtn = (ImageButtonWithText) headerView
						.findViewById(R.id.header_view_close_btn);
				try {
					// "show" is required: if it is absent, getString throws before any view
					// changes and the catch below ends the update; parseBoolean is true only for
					// "true" ignoring case, so "yes" hides the button.
					leftBtn.setVisibility(Boolean.parseBoolean(data
							.getString("show")) ? View.VISIBLE : View.GONE);
					// showMenu is optional; when true, the close button gets the nav_left image
					// and a leftMenuHandler listener, but its visibility is not changed here.
					if (data.has("showMenu")
							&& Boolean.parseBoolean(data.getString("showMenu"))) {
						int resId = ResDrawableImgUtil
								.getResourceIdByIdentifier(
										me.cordova.getActivity(), "nav_left.png");
						if (resId != -1) {
							leftMenuBtn.imageView.setBackgroundResource(resId);
						}
						leftMenuBtn.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								me.webView
										.sendJavascript("YC.Navigation.leftMenuHandler()");
							}
						});
					}
					// Without "icon", the button keeps its current image; setRight clears it
					// instead.
					String icon = data.has("icon") ? data.getString("icon") : null;
					if (icon != null) {
						int resId = ResDrawableImgUtil
								.getResourceIdByIdentifier(
										me.cordova.getActivity(), icon + ".png");
						if (resId != -1) {
							leftBtn.imageView.setBackgroundResource(resId);
						}
					}
					// A missing "text" blanks the label.
					leftBtn.textView.setText(data.has("text")?data.getString("text"):"");

					leftBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							me.webView
									.sendJavascript("YC.Navigation.leftHandler()");
						}
					});
				} catch (JSONException e) {
					// Changes made before the failing key stay applied.
					Log.e(TAG, "获取TEXT出错。");
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * 设置右边按钮：{text:"",icon:"",show:"",items:[]}。
	 * 有items时点击打开下拉菜单，否则调用YC.Navigation.rightHandler。
	 */
	private void setRight(JSONArray args) throws Exception {
		final JSONObject data = args.getJSONObject(0);
		final YCNavigation me = this;
		cordova.getActivity().runOnUiThread(new Runnable() {
			@SuppressLint("NewApi")
			@Override
			public void run() {
				// The same view that setMenu uses for its second slot, so setRight and setMenu
				// overwrite each other's settings on this button.
				final ImageButtonWithText rightBtn = (ImageButtonWithText) headerView
						.findViewById(R.id.header_view_right_fisrst_btn);
				try {
					rightBtn.setVisibility(Boolean.parseBoolean(data
							.getString("show")) ? View.VISIBLE : View.GONE);
					String icon = data.has("icon") ? data.getString("icon") : null;
					if (icon != null) {
						int resId = ResDrawableImgUtil
								.getResourceIdByIdentifier(
										me.cordova.getActivity(), icon + ".png");
						if (resId != -1) {
							rightBtn.imageView.setBackgroundResource(resId);
						}
					} else {
						// Zero removes the background image.
						rightBtn.imageView.setBackgroundResource(0);
					}
					rightBtn.textView.setText(data.has("text")?data.getString("text"):"");
					// Captured when the button is configured, so later calls replace the behavior
					// only by installing a new listener.
					final JSONArray items=data.has("items")?data.getJSONArray("items"):null;
					rightBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// A non-empty items array opens DropPopupWindow with the array re-read
							// from data as a string extra; a missing or empty one calls
							// rightHandler instead.
							if (items!=null && items.length()>0){
	                            Intent intent =  new Intent(me.cordova.getActivity(), DropPopupWindow.class);  
	                            try {
	                            	intent.putExtra("items", data.getJSONArray("items").toString());
	                            	me.cordova.getActivity().startActivity(intent);  
								} catch (JSONException e) {
									e.printStackTrace();
								}
                            } else {
                            	me.webView
                            	            .sendJavascript("YC.Navigation.rightHandler()");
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
	 * 设置右边菜单按钮：{items:[{id:"",text:"",iconId:""}]}。
	 * 点击时调用YC.Navigation.menuHandler，超过两项时打开下拉菜单。
	 */
	private void setMenu(JSONArray args, final CallbackContext callCtx)
			throws Exception {
		// Parsed on the calling thread; a missing "items" key gives null, which the loop below
		// turns into an empty list.
		final JSONObject data = args.getJSONObject(0);
		final JSONArray itemsTemp = data.has("items") ? data.getJSONArray("items")
				: null;
		final YCNavigation me = this;
		cordova.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					// 倒序一下。
					final JSONArray items = new JSONArray();
					if (itemsTemp != null) {
						for (int i = itemsTemp.length() - 1; i >= 0; i--) {
							items.put(itemsTemp.get(i));
						}
					}
					final ImageButtonWithText secondBtn = (ImageButtonWithText) headerView
							.findViewById(R.id.header_view_right_second_btn);

					// With no entries, the slot is hidden and its old listener and image stay in
					// place.
					if (items == null || items.length() < 1) {// 不显示菜单按钮。
						secondBtn.setVisibility(View.GONE);
					} else {
						secondBtn.setVisibility(View.VISIBLE);
						// A missing iconId keeps the button's previous image.
						String secondIcon = items.getJSONObject(0).has("iconId") ? items
								.getJSONObject(0).getString("iconId") : null;
						if (secondIcon != null) {
							int resId = ResDrawableImgUtil
									.getResourceIdByIdentifier(
											me.cordova.getActivity(), secondIcon
													+ ".png");
							if (resId != -1) {
								secondBtn.imageView.setBackgroundResource(resId);
							}
						}
						// Without "text", the previous label remains.
						if (items.getJSONObject(0).has("text")){
							secondBtn.textView.setText(items.getJSONObject(0)
									.getString("text"));							
						}

						secondBtn.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// The id is read at click time; a missing id sends an error
								// through the callback captured from this setMenu call.
								try {
									me.webView
											.sendJavascript("YC.Navigation.menuHandler('"
													+ items.getJSONObject(0)
															.getString("id")
													+ "')");
								} catch (JSONException e) {
									callCtx.error("获取右边第一个按钮的id出错。"
											+ e.getMessage());
									Log.e(TAG,
											"获取右边第一个按钮的id出错。" + e.getMessage(),
											e);
									e.printStackTrace();
								}
							}
						});
					}

					final ImageButtonWithText firstBtn = (ImageButtonWithText) headerView
							.findViewById(R.id.header_view_right_fisrst_btn);
					// The second slot needs at least two entries.
					if (items == null || items.length() < 2) {// 不显示菜单按钮。
						firstBtn.setVisibility(View.GONE);
					} else {
						firstBtn.setVisibility(View.VISIBLE);
						String firstIcon = items.getJSONObject(1).has("iconId") ? items
								.getJSONObject(1).getString("iconId") : null;
						
						// Exactly two entries use entry 1's iconId; three or more always show
						// icon_more.png.
						int resId = ResDrawableImgUtil
								.getResourceIdByIdentifier(
										me.cordova.getActivity(),
										items.length()==2 ? (firstIcon+".png"):"icon_more.png");
						if (resId != -1) {
							firstBtn.imageView.setBackgroundResource(resId);
						}
						if (items.length()==2&&items.getJSONObject(1).has("text"))
							firstBtn.textView.setText(items.length()==2?items.getJSONObject(1)
									.getString("text"):"");

						firstBtn.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Three or more entries open the popup with the whole reversed
								// list; exactly two send menuHandler with entry 1's id.
								if (items!=null && items.length()>2){
		                            Intent intent =  new Intent(me.cordova.getActivity(), DropPopupWindow.class);  
	                            	intent.putExtra("items", items.toString());
	                            	me.cordova.getActivity().startActivity(intent);  
	                            } else {
	    							try {
	    								me.webView
	    										.sendJavascript("YC.Navigation.menuHandler('"
	    												+ items.getJSONObject(1)
	    														.getString("id")
	    												+ "')");
	    							} catch (JSONException e) {
	    								callCtx.error("获取右边第二个按钮的id出错。"
	    										+ e.getMessage());
	    								Log.e(TAG,
	    										"获取右边第二个按钮的id出错。"
	    												+ e.getMessage(), e);
	    								e.printStackTrace();
	    							}
	                            }									
							}
						});
					}
				} catch (JSONException e) {
					Log.e(TAG, "获取TEXT出错。");
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * 设置导航栏透明状态。isTranslucent:是否开启透明（true/false）。
	 * 开启后页面下滑超过110时恢复导航栏颜色。
	 */
	private void setIndexTranslucent(JSONArray args,
			final CallbackContext callbackContext) throws Exception {
		// Compared as exact strings; any value other than "true" or "false" changes nothing.
		final String isTranslucent = args.getString(0);
		// The engine's view must be a YCWebView; otherwise the cast throws and execute's catch
		// handles it.
		final YCWebView _wv = (YCWebView) this.webView.getEngine().getView();
		cordova.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final ActionBar bar = cordova.getActivity().getActionBar();
				// Restores the configured navColor and drops the scroll callback, so scrolling no
				// longer changes the bar.
				if (isTranslucent.equals("false")) {
					bar.setBackgroundDrawable(new ColorDrawable(Color
							.parseColor(YYTCordovaActivity.navColor)));
					_wv.setOnScrollChangedCallback(null);
				}
				if (isTranslucent.equals("true")) {

					// The Handler is created inside the UI runnable, so it posts to the UI thread;
					// the bar turns transparent 200 ms after the call.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							bar.setBackgroundDrawable(new ColorDrawable(Color
									.parseColor("#00000000")));
						}
					}, 200);

					_wv.setOnScrollChangedCallback(new YCWebView.OnScrollChangedCallback() {
						@Override
						public void onScroll(int dx, int dy) {
						}

						@Override
						public void onScrollChanged(int l, int t) {
							// t is the new top scroll offset: at t=150 the bar gets navColor, and
							// at t=50 it is transparent again; each scroll event sets a new
							// ColorDrawable.
							if (t > 110) {
								bar.setBackgroundDrawable(new ColorDrawable(Color
										.parseColor(YYTCordovaActivity.navColor)));
							} else {
								bar.setBackgroundDrawable(new ColorDrawable(Color
										.parseColor("#00000000")));
							}
						}
					});
				}
			}
		});
	}

	/**
	 * 显示或隐藏导航栏。isShow:是否显示（true/false）。
	 */
	private void isShow(JSONArray args, final CallbackContext callbackContext)
			throws Exception {
		// Exact "true" or "false" only; other values leave the bar unchanged, but success is still
		// sent.
		final String isShow = args.getString(0);
		cordova.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final ActionBar bar = cordova.getActivity().getActionBar();
				if (isShow.equals("false")) {
					bar.hide();
				}
				if (isShow.equals("true")) {
					bar.show();
				}
			}
		});

		callbackContext.success();
	}

	/**
	 * 显示头部搜索条：{text:"提示"}，点击时调用YC.Navigation.searchHandler。
	 */
	private void setHeaderSearch(final JSONArray args,
			final CallbackContext callbackContext) throws Exception {
		final YCNavigation me = this;
		cordova.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					// Parsed inside the runnable, so errors here are logged through Logger and
					// never reach execute's catch.
					JSONObject jSONObject = args.getJSONObject(0);
					final TextButtonWithImage textButton = (TextButtonWithImage) headerView
							.findViewById(R.id.header_view_title);
					// Hides the title and shows the search layout; no code shown here switches
					// them back.
					textButton.setVisibility(View.GONE);
					EditText editText = (EditText) headerView
							.findViewById(R.id.header_view_search);
					editText.setHint(jSONObject.has("text")?jSONObject.getString("text"):"");

					FrameLayout searchLayout = (FrameLayout) headerView
							.findViewById(R.id.header_view_search_layout);
					searchLayout.setVisibility(View.VISIBLE);
					// The click listener is set on view_search_tran, not on the EditText.
					headerView.findViewById(R.id.view_search_tran)
							.setOnClickListener(
									new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											me.webView
													.sendJavascript("YC.Navigation.searchHandler()");
										}
									});
				} catch (JSONException e) {
					Logger logger = Logger
							.getInstance(TAG);
					logger.error("setHeaderSearch时出错："
							+ e.getMessage(), e);
				}
			}
		});
	}

	/**
	 * Copies every extra of the intent into a map and wraps it; a null intent or one without
	 * extras gives an empty object.
	 */
	protected JSONObject intentToJSON(Intent i)  {
		HashMap<String,Object> paramsList = new HashMap<String,Object>();
		if(i!=null && i.getExtras()!=null) {
			for(String key : i.getExtras().keySet())
				paramsList.put(key, i.getExtras().get(key));
		}
		return new JSONObject(paramsList);
	}

}
