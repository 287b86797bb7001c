/*
 * Robolectric tests for the Alipay plugin, driven through the EMember page, and for both
 * lock-screen activities, driven through their pattern screen. The Alipay test swaps the plugin's
 * private handler for a wrapper that records the first SDK answer and then passes it on. It then
 * sends more answers through the original handler to check how each status becomes an ERROR or OK
 * result. The lock test starts each locker twice for the same user: first with no stored pattern,
 * expecting the create flow, then with the stored one, expecting the compare flow and a cleared
 * pattern after five wrong tries.
 */
package com.calvaro.hzyc.appstore.emember;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.dornezo.common.AppStates;
import com.dornezo.common.CordovaPage;

import group.pals.android.lib.ui.lockpattern.LockPatternActivity;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AlipayAndLockTest {

  @Test
  public void alipayAnswersEveryAuthorisation() throws Exception {
    CordovaPage page = new CordovaPage();
    // The served SDK runs to its own answer: Alipay's gateway cannot be reached from here.
    Object plugin = page.appView.getPluginManager().getPlugin("AlipayPlugin");
    // Keeps the plugin's own handler so the wrapper can forward each message to it unchanged;
    // without forwarding, the plugin would never send a result to the call.
    final android.os.Handler toPlugin = ReflectionHelpers.getField(plugin, "mHandler");
    // A one-element array, so the anonymous handler can store the answer where the test thread
    // reads it.
    final Object[] sdkAnswer = new Object[1];
    // The wrapper is bound to the main looper, so it only receives messages when the loop below
    // idles that looper.
    ReflectionHelpers.setField(plugin, "mHandler", new android.os.Handler(android.os.Looper.getMainLooper()) {
      @Override
      public void handleMessage(android.os.Message message) {
        sdkAnswer[0] = message.obj;
        toPlugin.handleMessage(message);
      }
    });
    // The plugin is expected to pass the SDK's status "4000" to the page as a JSON string.
    CordovaPage.Call offline = page.exec("AlipayPlugin", "auth", "app_id=2021000000000000&target_id=emember-1&sign=abc");
    // Polls up to 3000 times at 20 ms each, about 60 s, and stops as soon as an answer has been
    // captured.
    for (int i = 0; i < 3000 && sdkAnswer[0] == null; i++) {
      Thread.sleep(20);
      ShadowLooper.idleMainLooper();
    }
    assertEquals("4000", ((Map<?, ?>) sdkAnswer[0]).get("resultStatus"));
    assertEquals("\"4000\"", offline.last().getMessage());

    // Status "6001" with an empty result is expected to become an ERROR result that carries the
    // status as a JSON string.
    CordovaPage.Call refused = answer(page, toPlugin, "6001", "");
    assertEquals(PluginResult.Status.ERROR.ordinal(), refused.last().getStatus());
    assertEquals("\"6001\"", refused.last().getMessage());
    // Status "9000" is expected to give OK, with only the auth_code pair taken from the result
    // string, e.g. "a1b2c3" becoming {"auth_code":"a1b2c3"}.
    CordovaPage.Call granted = answer(page, toPlugin, "9000",
        "success=true&result_code=200&app_id=2021000000000000&auth_code=a1b2c3&scope=kuaijie");
    assertEquals(PluginResult.Status.OK.ordinal(), granted.last().getStatus());
    assertEquals("{\"auth_code\":\"a1b2c3\"}", granted.last().getMessage());
  }

  /** An answer of the SDK, handed on as the plugin's auth thread hands it. */
  private static CordovaPage.Call answer(CordovaPage page, android.os.Handler handler, String status, String result)
      throws Exception {
    // The "no-op" exec supplies a fresh callback; the test relies on the plugin sending the next
    // handler answer to it.
    CordovaPage.Call call = page.exec("AlipayPlugin", "no-op");
    Map<String, String> answer = new HashMap<>();
    answer.put("resultStatus", status);
    answer.put("result", result);
    // The message is queued on the main looper, so idling it runs the plugin's handling before the
    // call is returned.
    handler.sendMessage(handler.obtainMessage(1, answer));
    ShadowLooper.idleMainLooper();
    return call;
  }

  @Test
  public void lockScreensCreateAndCheckThePattern() {
    // Both locker classes run the same flow, and each uses its own class name as the user code so
    // their stored patterns stay apart.
    for (Class<? extends Activity> locker : java.util.Arrays.asList(
        com.calvaro.hzyc.appstore.emember.util.UFTAppLockerActivity.class,
        com.dornezo.common.util.UFTAppLockerActivity.class)) {
      String user = locker.getName();
      // No pattern yet: the create flow, the pattern drawn twice.
      Activity create = start(locker, user);
      // Each string lists dot indices: "0148" clicks dot0, dot1, dot4 and dot8, then confirm;
      // create asks for the pattern twice.
      Intent drawn = drawOnPatternScreen(create, "0148", "0148");
      assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
      assertEquals("0148", shadowOf(create).getResultIntent().getStringExtra("pattern"));
      assertEquals("0148", AppStates.getLockPatternString(create, user));
      // lockPattern_state is static on AppStates, so this checks process-wide state, not state
      // held by the activity.
      assertEquals(AppStates.LockPatternEnum.SETTED, AppStates.lockPattern_state);
      assertEquals(LockPatternActivity.ACTION_CREATE_PATTERN, drawn.getAction());

      // Stored: the compare flow; five wrong patterns fail and clear it.
      Activity check = start(locker, user);
      // Five wrong drawings, each confirmed; the screen is expected to finish after the fifth.
      Intent compare = drawOnPatternScreen(check, "1234", "1234", "1234", "1234", "1234");
      assertEquals(LockPatternActivity.ACTION_COMPARE_PATTERN, compare.getAction());
      assertEquals("need_login", shadowOf(check).getResultIntent().getStringExtra("reason"));
      assertNull(AppStates.getLockPatternString(check, user));
    }
  }

  private static Activity start(Class<? extends Activity> locker, String user) {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), locker).putExtra("userCode", user);
    // setup() runs create through resume, and by then the locker has started the pattern screen
    // for a result.
    return Robolectric.buildActivity(locker, intent).setup().get();
  }

  /** Draws each pattern on the pattern screen the locker opened, and hands its result back. */
  private static Intent drawOnPatternScreen(Activity locker, String... patterns) {
    // Takes the pattern-screen request the locker queued; a null here means the locker started
    // none.
    org.robolectric.shadows.ShadowActivity.IntentForResult request = shadowOf(locker).getNextStartedActivityForResult();
    Activity screen = Robolectric.buildActivity(LockPatternActivity.class, request.intent).setup().get();
    View root = screen.findViewById(android.R.id.content);
    for (String pattern : patterns) {
      for (char dot : pattern.toCharArray()) {
        find(root, "dot" + dot).performClick();
      }
      findText(root, "确定").performClick();
    }
    assertTrue(screen.isFinishing());
    // Hands the screen's result code and data to the locker's onActivityResult, as the system does
    // once the screen finishes.
    shadowOf(locker).receiveResult(request.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    return request.intent;
  }

  private static View find(View root, String description) {
    java.util.ArrayList<View> found = new java.util.ArrayList<>();
    root.findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
    // Returns the first match; throws IndexOutOfBoundsException when no view has that description.
    return found.get(0);
  }

  private static View findText(View root, String text) {
    java.util.ArrayList<View> found = new java.util.ArrayList<>();
    root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
    // Returns the first view whose text matches; throws IndexOutOfBoundsException when none does.
    return found.get(0);
  }
}
