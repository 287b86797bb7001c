/*
 * Keeps React children in a FrameLayout that becomes the content of a full-screen Dialog, rather
 * than laying them out itself. The visual setters only record values and mark the dialog stale.
 * showOrUpdate then leaves a current dialog alone, or dismisses it and builds a new one with the
 * recorded animation, transparency and acceleration. Back presses in the dialog go to the close
 * listener, and onDropInstance tears the dialog down. updateState passes a pixel size to the
 * renderer's state as DIP.
 */
package com.ralrorix.modal.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.PixelUtil;
import com.facebook.react.uimanager.StateWrapper;
import com.facebook.react.uimanager.ThemedReactContext;

/**
 * The YxModal host: its React children are shown in a full-screen dialog over the current
 * activity, not in the view tree where the host itself sits.
 */
public class ReactModalHostView extends ViewGroup {

  public interface OnRequestCloseListener {
    void onRequestClose(DialogInterface dialog);
  }

  /**
   * Kept to reach the current activity, which owns the dialog's window.
   */
  private final ThemedReactContext context;
  /**
   * Lives across dialog rebuilds: each new dialog takes it as content, so it must first be
   * detached from the old one.
   */
  private final FrameLayout content;
  private Dialog dialog;
  /**
   * Set by each visual setter and cleared when a dialog is built; showOrUpdate rebuilds only when
   * it is set.
   */
  private boolean propertyChanged;
  private String animationType;
  private boolean hardwareAccelerated;
  private boolean transparent;
  private OnRequestCloseListener onRequestCloseListener;
  private DialogInterface.OnShowListener onShowListener;

  public ReactModalHostView(ThemedReactContext context) {
    super(context);
    this.context = context;
    content = new FrameLayout(context);
  }

  public void setAnimationType(String animationType) {
    this.animationType = animationType;
    propertyChanged = true;
  }

  public void setHardwareAccelerated(boolean hardwareAccelerated) {
    this.hardwareAccelerated = hardwareAccelerated;
    propertyChanged = true;
  }

  public void setTransparent(boolean transparent) {
    this.transparent = transparent;
    propertyChanged = true;
  }

  public void setOnRequestCloseListener(OnRequestCloseListener listener) {
    // Read when back is released, so a new listener applies to a showing dialog at once.
    onRequestCloseListener = listener;
  }

  public void setOnShowListener(DialogInterface.OnShowListener listener) {
    // Does not mark the dialog stale, so a new listener takes effect only when the dialog is next
    // built.
    onShowListener = listener;
  }

  // The React children live in the dialog's content.
  @Override
  public void addView(View child, int index) {
    // The host itself gets no children, and index and count calls below all go to the same
    // content.
    content.addView(child, index);
  }

  @Override
  public int getChildCount() {
    // Counting and lookup read the content too, so indices agree with addView and removeViewAt.
    return content.getChildCount();
  }

  @Override
  public View getChildAt(int index) {
    return content.getChildAt(index);
  }

  @Override
  public void removeView(View child) {
    content.removeView(child);
  }

  @Override
  public void removeViewAt(int index) {
    content.removeViewAt(index);
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
  }

  /** Shows the dialog, or builds it anew when a property has changed since it was shown. */
  public void showOrUpdate() {
    // A dialog with no property change since it was built is left as it is; otherwise it is
    // dismissed and rebuilt.
    if (dialog != null) {
      if (!propertyChanged) {
        return;
      }
      dismiss();
    }
    propertyChanged = false;
    Activity activity = context.getCurrentActivity();
    // With no activity, or one that is finishing, no dialog is made.
    if (activity == null || activity.isFinishing()) {
      return;
    }
    // The full-screen, no-title theme makes the dialog cover the whole activity window.
    dialog = new Dialog(activity, android.R.style.Theme_NoTitleBar_Fullscreen);
    // Any other animationType, null included, keeps the theme's default window animation.
    if ("fade".equals(animationType)) {
      dialog.getWindow().setWindowAnimations(android.R.style.Animation_Toast);
    } else if ("slide".equals(animationType)) {
      dialog.getWindow().setWindowAnimations(android.R.style.Animation_InputMethod);
    }
    if (transparent) {
      // A clear background and no dim behind let the activity show through around the content.
      dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
      dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }
    if (hardwareAccelerated) {
      dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
    }
    // This attaches content to the new dialog; dismiss detaches it again before the next one is
    // built.
    dialog.setContentView(content);
    dialog.setOnShowListener(onShowListener);
    dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
      @Override
      public boolean onKey(DialogInterface d, int keyCode, KeyEvent event) {
        // Other keys fall through to the dialog's default handling.
        if (keyCode != KeyEvent.KEYCODE_BACK) {
          return false;
        }
        // Back is consumed on both down and up, but the listener fires only on up, so one press
        // gives one request, and consuming it keeps the dialog from closing on its own.
        if (event.getAction() == KeyEvent.ACTION_UP && onRequestCloseListener != null) {
          onRequestCloseListener.onRequestClose(d);
        }
        return true;
      }
    });
    dialog.show();
  }

  /** The view is dropped from the React tree: its dialog goes with it. */
  public void onDropInstance() {
    dismiss();
  }

  private void dismiss() {
    if (dialog != null) {
      // Guards a dialog that was built but is no longer showing.
      if (dialog.isShowing()) {
        dialog.dismiss();
      }
      // A View can have only one parent, so content is removed here to let the next dialog take
      // it.
      if (content.getParent() != null) {
        ((ViewGroup) content.getParent()).removeView(content);
      }
      dialog = null;
    }
  }

  /** Tells the new renderer's layout the modal's size, in DIP. */
  public void updateState(StateWrapper stateWrapper, int width, int height) {
    if (stateWrapper == null) {
      return;
    }
    WritableMap state = Arguments.createMap();
    // Sizes arrive in pixels; at density 2.0 a 1080 by 1920 screen becomes 540 by 960 DIP.
    state.putDouble("screenWidth", PixelUtil.toDIPFromPixel(width));
    state.putDouble("screenHeight", PixelUtil.toDIPFromPixel(height));
    stateWrapper.updateState(state);
  }
}
