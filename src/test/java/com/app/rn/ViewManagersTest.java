/*
 * Runs two React Native view managers, a wheel picker and a modal, under Robolectric. Each test
 * creates a view through its manager and applies props as a ReactStylesDiffMap. It then drives the
 * view with touches or key events and reads the events the view emits from the test context's
 * list. setUp pauses the Choreographer, so UI frame callbacks run only when a test moves the
 * looper clock.
 */
package com.app.rn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.app.TestReactContext;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.ralrorix.picker.view.CustomWheelPicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ViewManagersTest {

  private TestReactContext react;
  private ThemedReactContext themed;
  private List<Event> events;

  @Before
  public void setUp() {
    AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    react = new TestReactContext(host.getApplication(), host);
    themed = new ThemedReactContext(react, host);
    events = react.events();
    // With frames paused, the modal test has to advance time itself before the dialog appears.
    ShadowChoreographer.setPaused(true);
  }

  @Test
  public void wheelTakesItsPropsAndReportsTheSelectedItem() {
    ViewManager manager = react.viewManager("YxWheelPicker");
    // The wheel is created with tag 1.
    CustomWheelPicker wheel = (CustomWheelPicker) manager.createView(1, themed, null, null, null);
    // selectedIndex before data is dropped; a repeated value keeps its first row.
    update(manager, wheel, JavaOnlyMap.of("selectedIndex", 1));
    update(manager, wheel, JavaOnlyMap.of("data", JavaOnlyArray.of(item("北京", "bj"), null, item("上海", "sh"),
        item("Beijing", "bj"), item("广州", 3)), "selectedValue", "sh", "visibleItemCount", 5,
        "itemTextSize", 20, "curved", true, "indicator", true));
    // The null entry is dropped. "Beijing" shares the value bj with the first row, so it lands in
    // row 0 and replaces 北京. "sh" then selects row 1.
    assertEquals("[Beijing, 上海, 广州]", wheel.getData().toString());
    assertEquals(1, wheel.getCurrentItemPosition());
    update(manager, wheel, JavaOnlyMap.of("selectedValue", "bj"));
    assertEquals(0, wheel.getCurrentItemPosition());
    // An unknown value and index 7, past the last of three rows, both leave the position at 0.
    update(manager, wheel, JavaOnlyMap.of("selectedValue", "unknown", "selectedIndex", 7));
    assertEquals(0, wheel.getCurrentItemPosition());

    // A drag of two rows up selects the third item.
    wheel.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
    wheel.layout(0, 0, 200, 300);
    // The row height used here is text size 20 scaled by density, plus 12. At density 1 that is
    // 32, so the finger moves from y 150 to 86.
    float row = 20 * themed.getResources().getDisplayMetrics().density + 12;
    touch(wheel, MotionEvent.ACTION_DOWN, 150);
    touch(wheel, MotionEvent.ACTION_MOVE, 150 - 2 * row);
    touch(wheel, MotionEvent.ACTION_UP, 150 - 2 * row);
    assertEquals(2, wheel.getCurrentItemPosition());
    Event event = events.get(events.size() - 1);
    assertEquals("CustomWheelPickerSelectEvent", event.getEventName());
    JavaOnlyMap data = dispatched(event);
    // The value 3 went in as the double 3.0 but comes back as "3".
    assertEquals("3", data.getString("value"));
    assertEquals("广州", data.getString("label"));
    assertEquals(2, data.getInt("index"));
  }

  @Test
  public void modalShowsItsChildrenAndAsksToCloseOnBack() {
    ViewManager manager = react.viewManager("YxModal");
    View modal = manager.createView(5, themed, null, null, null);
    TextView child = new TextView(themed);
    child.setText("内容");
    ((com.facebook.react.uimanager.ViewGroupManager) manager).addView((android.view.ViewGroup) modal, child, 0);
    update(manager, modal, JavaOnlyMap.of("animationType", "slide", "transparent", true, "hardwareAccelerated", true));
    // React Native's UI frames repost themselves: the clock moves one frame at a time.
    ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);

    Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    // The child's root view is the dialog's decor view, so the manager moved its children into the
    // dialog.
    assertSame(dialog.getWindow().getDecorView(), child.getRootView());
    assertEquals("topShow", events.get(events.size() - 1).getEventName());
    assertEquals(5, events.get(events.size() - 1).getViewTag());

    dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    // Back sends a close request to JS but leaves the dialog up; closing it is left to the props.
    assertEquals("topRequestClose", events.get(events.size() - 1).getEventName());
    assertTrue(dialog.isShowing());

    // Dropped while shown: the dialog goes with it.
    manager.onDropViewInstance(modal);
    assertFalse(dialog.isShowing());
  }

  private void update(ViewManager manager, View view, JavaOnlyMap props) {
    manager.updateProperties(view, new ReactStylesDiffMap(props));
  }

  /**
   * Integer values become doubles, matching the number type React props carry, so 3 is stored as
   * 3.0.
   */
  private static JavaOnlyMap item(String label, Object value) {
    return value instanceof Integer ? JavaOnlyMap.of("label", label, "value", ((Integer) value).doubleValue())
        : JavaOnlyMap.of("label", label, "value", value);
  }

  private static void touch(View view, int action, float y) {
    long now = SystemClock.uptimeMillis();
    // Down time and event time match; x stays at 100 and the meta state is 0.
    view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 100, y, 0));
  }

  /**
   * The event is replayed into a stub emitter. The one-element array carries the map out, because
   * the anonymous class can only capture effectively final locals.
   */
  private static JavaOnlyMap dispatched(Event event) {
    JavaOnlyMap[] data = new JavaOnlyMap[1];
    event.dispatch(new RCTEventEmitter() {
      @Override
      public void receiveEvent(int targetTag, String eventName, WritableMap event) {
        data[0] = (JavaOnlyMap) event;
      }

      @Override
      public void receiveTouches(String eventName, WritableArray touches, WritableArray changedIndices) {
      }
    });
    return data[0];
  }
}
