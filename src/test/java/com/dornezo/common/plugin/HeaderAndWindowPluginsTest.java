/*
 * Robolectric tests for the header navigation, window, map navigator and app-launch plugins.
 * Navigation actions change views in the action bar's custom header, and taps on those views send
 * a script back to the page, compared through page.js(). Window, map and app actions are checked
 * through the intents the shadow activity records as started, and through the results a later
 * activity result delivers to the waiting Call.
 */
package com.dornezo.common.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.calvaro.hzyc.appstore.emember.EMember;
import com.calvaro.hzyc.appstore.emember.plugin.YCWindow;
import com.calvaro.hzyc.appstore.emember.views.DropPopupWindow;
import com.dornezo.common.CordovaPage;
import com.dornezo.common.custom.YCAppsActivity;
import com.dornezo.common.views.ImageButtonWithText;
import com.dornezo.common.views.TextButtonWithImage;
import com.uftobacco.common.yytcommonlib.R;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HeaderAndWindowPluginsTest {

  @Test
  public void navigationSetsTheHeaderAndTapsReachThePage() throws Exception {
    CordovaPage page = new CordovaPage();
    // The header is the action bar's custom view; all the buttons below are looked up in it by id.
    View header = page.activity.getActionBar().getCustomView();
    TextButtonWithImage title = header.findViewById(R.id.header_view_title);

    page.exec("YCNavigation", "setTitle", "通知公告");
    assertEquals("通知公告", title.textView.getText().toString());
    page.exec("YCNavigation", "setTitleIcon", "icon_more");
    Drawable icon = title.imageView.getBackground();
    assertNotNull(icon);
    // An unknown icon name leaves the icon as it is.
    page.exec("YCNavigation", "setTitleIcon", "no_such_icon");
    // The very same Drawable object remains, so an unknown name does not even reset the icon.
    assertSame(icon, title.imageView.getBackground());
    // Only after setTitleClick does a tap on the title send titleHandler to the page.
    page.exec("YCNavigation", "setTitleClick");
    title.performClick();
    assertEquals("YC.Navigation.titleHandler()", page.js());

    page.exec("YCNavigation", "setLeft", new JSONObject("{text:'返回',icon:'icon_back',show:'true',showMenu:'true'}"));
    ImageButtonWithText left = header.findViewById(R.id.header_view_left_btn);
    assertEquals("返回", left.textView.getText().toString());
    left.performClick();
    assertEquals("YC.Navigation.leftHandler()", page.js());
    // The close button reports leftMenuHandler, since showMenu was set with the left button.
    header.findViewById(R.id.header_view_close_btn).performClick();
    assertEquals("YC.Navigation.leftMenuHandler()", page.js());

    page.exec("YCNavigation", "setRight", new JSONObject("{text:'发布',show:'true'}"));
    header.findViewById(R.id.header_view_right_fisrst_btn).performClick();
    assertEquals("YC.Navigation.rightHandler()", page.js());

    page.exec("YCNavigation", "setHeaderSearch", new JSONObject("{text:'搜索公告'}"));
    assertEquals(View.VISIBLE, header.findViewById(R.id.header_view_search_layout).getVisibility());
    header.findViewById(R.id.view_search_tran).performClick();
    assertEquals("YC.Navigation.searchHandler()", page.js());

    // isShow with "false" answers OK and hides the whole action bar.
    assertEquals(PluginResult.Status.OK.ordinal(), page.exec("YCNavigation", "isShow", "false").last().getStatus());
    assertFalse(page.activity.getActionBar().isShowing());
  }

  @Test
  public void menuShowsOneTwoOrADropDown() throws Exception {
    CordovaPage page = new CordovaPage();
    View header = page.activity.getActionBar().getCustomView();
    View second = header.findViewById(R.id.header_view_right_second_btn);
    View first = header.findViewById(R.id.header_view_right_fisrst_btn);

    // No items hide the menu; items later show it again.
    page.exec("YCNavigation", "setMenu", new JSONObject("{items:[]}"));
    assertEquals(View.GONE, second.getVisibility());
    // With one item only the second button shows, and its tap sends that item's id.
    page.exec("YCNavigation", "setMenu", new JSONObject("{items:[{id:'a',text:'甲'}]}"));
    assertEquals(View.VISIBLE, second.getVisibility());
    assertEquals(View.GONE, first.getVisibility());
    second.performClick();
    assertEquals("YC.Navigation.menuHandler('a')", page.js());

    // With two items the first item goes on the first button and the second item on the second
    // button.
    page.exec("YCNavigation", "setMenu", new JSONObject("{items:[{id:'a',text:'甲'},{id:'b',text:'乙'}]}"));
    assertEquals(View.VISIBLE, first.getVisibility());
    second.performClick();
    assertEquals("YC.Navigation.menuHandler('b')", page.js());
    first.performClick();
    assertEquals("YC.Navigation.menuHandler('a')", page.js());

    // With three or more items the first button opens DropPopupWindow with every item as a JSON
    // extra, and sends no script.
    page.exec("YCNavigation", "setMenu", new JSONObject("{items:[{id:'a',text:'甲'},{id:'b',text:'乙'},{id:'c',text:'丙'}]}"));
    first.performClick();
    Intent dropDown = shadowOf(page.activity).getNextStartedActivity();
    assertEquals(DropPopupWindow.class.getName(), dropDown.getComponent().getClassName());
    assertEquals(3, new JSONArray(dropDown.getStringExtra("items")).length());
    assertNull(page.js());
  }

  @Test
  public void windowsOpenCloseAndReturnToTheRoot() throws Exception {
    CordovaPage page = new CordovaPage();
    PluginResult.Status ok = PluginResult.Status.OK;

    // Settings are a JSON string; the window starts for a result as YCAppsActivity, with url and
    // title as extras.
    page.exec("YCWindow", "openWindow", "notice/list.html", "{\"title\":\"公告\",\"showBar\":\"true\"}");
    Intent window = shadowOf(page.activity).getNextStartedActivityForResult().intent;
    assertEquals(YCAppsActivity.class.getName(), window.getComponent().getClassName());
    assertEquals("notice/list.html", window.getStringExtra("url"));
    assertEquals("公告", window.getStringExtra("title"));

    // Without settings only the url goes.
    CordovaPage.Call open = page.exec("YCWindow", "openWindow", "notice/detail.html");
    Intent plain = shadowOf(page.activity).getNextStartedActivityForResult().intent;
    assertEquals("notice/detail.html", plain.getStringExtra("url"));
    // The closed window's extras come back to the page.
    page.appView.getPluginManager().getPlugin("YCWindow")
        .onActivityResult(YCWindow.YC_ACTIVITY_REQ_CODE, Activity.RESULT_OK, new Intent().putExtra("read", "yes"));
    // The extras of the returned intent come back as a JSON object built from them.
    assertEquals(ok.ordinal(), open.last().getStatus());
    assertEquals("{\"read\":\"yes\"}", open.last().getMessage());

    // popToRoot starts EMember and broadcasts the given object, as a string, in the "msg" extra.
    page.exec("YCWindow", "popToRoot", new JSONObject("{\"menu\":\"home\"}"));
    assertEquals(EMember.class.getName(), shadowOf(page.activity).getNextStartedActivity().getComponent().getClassName());
    // The most recent broadcast is the one popToRoot sent.
    Intent showIndex = shadowOf(page.activity.getApplication()).getBroadcastIntents()
        .get(shadowOf(page.activity.getApplication()).getBroadcastIntents().size() - 1);
    assertEquals("{\"menu\":\"home\"}", showIndex.getStringExtra("msg"));

    // The library's copy of the plugin: without settings only the url goes, and popToRoot without its object answers an error.
    page.appView.getPluginManager().addService(new org.apache.cordova.PluginEntry("CommonWindow",
        new com.dornezo.common.plugin.YCWindow()));
    page.exec("CommonWindow", "openWindow", "notice/detail.html");
    assertEquals("notice/detail.html", shadowOf(page.activity).getNextStartedActivityForResult().intent.getStringExtra("url"));
    assertEquals(PluginResult.Status.ERROR.ordinal(), page.exec("CommonWindow", "popToRoot").last().getStatus());

    // closeWindow finishes the page's activity.
    page.exec("YCWindow", "closeWindow");
    assertTrue(page.activity.isFinishing());
  }

  @Test
  public void navigatorOpensAnInstalledMapAppOnly() throws Exception {
    CordovaPage page = new CordovaPage();
    String options = "{\"latitude\":30.27,\"longitude\":120.15,\"distName\":\"西湖\"}";
    // Before the map package is installed, nav answers with an error text saying opening failed
    // and asking whether the map app is installed; quotes are stripped from the JSON message.
    CordovaPage.Call missing = page.exec("YCNavigator", "nav", 1, options);
    assertEquals("打开出错，请确认是否安装了高德地图。", missing.last().getMessage().replace("\"", ""));

    // Installing this package is what the plugin checks before it launches navigation.
    PackageInfo amap = new PackageInfo();
    amap.packageName = "com.autonavi.minimap";
    shadowOf(page.activity.getPackageManager()).installPackage(amap);
    // A comma-decimal locale still gives the link's dotted coordinates.
    java.util.Locale locale = java.util.Locale.getDefault();
    // The German locale writes decimals with a comma; the default is put back right after the call
    // so later code sees the original locale.
    java.util.Locale.setDefault(java.util.Locale.GERMANY);
    CordovaPage.Call launched = page.exec("YCNavigator", "nav", 1, options);
    java.util.Locale.setDefault(locale);
    assertEquals(PluginResult.Status.OK.ordinal(), launched.last().getStatus());
    Intent map = shadowOf(page.activity).getNextStartedActivityForResult().intent;
    // Coordinates are written with six decimals and a dot: 30.27 becomes 30.270000.
    assertTrue(map.getDataString(), map.getDataString().startsWith("androidamap://navi?sourceApplication=EMember&lat=30.270000&lon=120.150000"));
    // A name holding "&" must be encoded in the link, so it comes back whole as the dname
    // parameter.
    page.exec("YCNavigator", "nav", 1, "{\"latitude\":0,\"longitude\":0,\"distName\":\"A&B\"}");
    Intent route = shadowOf(page.activity).getNextStartedActivityForResult().intent;
    assertEquals("A&B", route.getData().getQueryParameter("dname"));
    // Options that are not JSON give an ERROR answer.
    assertEquals(PluginResult.Status.ERROR.ordinal(), page.exec("YCNavigator", "nav", 1, "西湖").last().getStatus());
  }

  @Test
  public void appPluginsAnswerForAndOpenOtherApps() throws Exception {
    CordovaPage page = new CordovaPage();
    assertEquals(PluginResult.Status.ERROR.ordinal(),
        page.exec("UFTAppPlugin", "canOpenApp", "com.example.office").last().getStatus());
    PackageInfo office = new PackageInfo();
    office.packageName = "com.example.office";
    shadowOf(page.activity.getPackageManager()).installPackage(office);
    // Registers a launcher entry for the package, so the plugin can find its main activity both
    // for canOpenApp and for openApp.
    Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.office");
    android.content.pm.ResolveInfo entry = new android.content.pm.ResolveInfo();
    entry.activityInfo = new android.content.pm.ActivityInfo();
    entry.activityInfo.packageName = "com.example.office";
    entry.activityInfo.name = "com.example.office.Main";
    shadowOf(page.activity.getPackageManager()).addResolveInfoForIntent(launch, entry);
    assertEquals(PluginResult.Status.OK.ordinal(),
        page.exec("UFTAppPlugin", "canOpenApp", "com.example.office").last().getStatus());

    // Each key of the JSON object becomes a string extra on the launch intent.
    page.exec("UFTAppPlugin", "openApp", "com.example.office", new JSONObject("{\"doc\":\"42\"}"));
    Intent opened = shadowOf(page.activity).getNextStartedActivity();
    assertEquals("com.example.office.Main", opened.getComponent().getClassName());
    assertEquals("42", opened.getStringExtra("doc"));

    // open always starts the same fixed component, whatever is installed.
    page.exec("ThirdAppOpenPlugin", "open");
    assertEquals("com.example.myfirstapp.MainActivity",
        shadowOf(page.activity).getNextStartedActivity().getComponent().getClassName());
  }
}
