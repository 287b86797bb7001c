/*
 * Builds MainActivity and then EMember through setup, which carries each one through create, start
 * and resume until it is visible, and prints each activity's title, visible view tree and latest
 * toast. For EMember it also prints the URL last loaded into its Cordova web view, read from its
 * appView field by reflection.
 */
package launch;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Starts the app's launcher screens under Robolectric and prints what each shows (README: start). */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

  @Test
  public void start() {
    show(Robolectric.buildActivity(com.app.MainActivity.class).setup().get());
    com.calvaro.hzyc.appstore.emember.EMember member =
        Robolectric.buildActivity(com.calvaro.hzyc.appstore.emember.EMember.class).setup().get();
    // Runs work posted to the main looper during setup, such as the first page load, before
    // EMember's tree and URL are printed.
    org.robolectric.shadows.ShadowLooper.idleMainLooper();
    show(member);
    // getLastLoadedUrl is the URL the shadow WebView recorded from loadUrl; the page itself is not
    // fetched or rendered.
    System.out.println("  page: " + org.robolectric.Shadows.shadowOf((android.webkit.WebView)
        ((org.apache.cordova.CordovaWebView) org.robolectric.util.ReflectionHelpers.getField(member, "appView")).getView())
        .getLastLoadedUrl());
  }

  private static void show(Activity activity) {
    System.out.println("== " + activity.getClass().getName() + " (title: " + activity.getTitle() + ")");
    print(activity.getWindow().getDecorView(), "  ");
    // The toast is the latest shown in the whole run, so EMember's line can repeat a toast that
    // MainActivity showed.
    System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
  }

  private static void print(View view, String indent) {
    // A view that is invisible or gone is skipped with all of its children.
    if (view.getVisibility() != View.VISIBLE) {
      return;
    }
    // Subclasses of TextView, such as buttons and edit fields, print their text as well.
    String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
    System.out.println(indent + view.getClass().getSimpleName() + text);
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        // Each level of nesting adds two spaces of indent.
        print(((ViewGroup) view).getChildAt(i), indent + "  ");
      }
    }
  }
}
