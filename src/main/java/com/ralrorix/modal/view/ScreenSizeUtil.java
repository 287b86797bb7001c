/*
 * Returns the default display's size in pixels, from the window manager, in a new Point on each
 * call; ModalShadowNode turns it into DIP for the modal's child.
 */
package com.ralrorix.modal.view;

import android.content.Context;
import android.graphics.Point;
import android.view.WindowManager;

/** The size a full-screen modal takes. */
public final class ScreenSizeUtil {

  private ScreenSizeUtil() {
  }

  public static Point getScreenSize(Context context) {
    Point size = new Point();
    ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(size);
    return size;
  }
}
