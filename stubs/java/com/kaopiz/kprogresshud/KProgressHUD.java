/*
 * Stand-in for the KProgressHUD library (com.kaopiz.kprogresshud), which no registry serves: a
 * progress dialog with a spinner and a label. Only the members RNLoadingModule calls are here.
 */
package com.kaopiz.kprogresshud;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class KProgressHUD {

  public enum Style {
    SPIN_INDETERMINATE
  }

  private final Dialog dialog;
  private final TextView label;

  private KProgressHUD(Context context) {
    dialog = new Dialog(context);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    LinearLayout content = new LinearLayout(context);
    content.setOrientation(LinearLayout.VERTICAL);
    content.setGravity(Gravity.CENTER);
    content.setPadding(48, 48, 48, 48);
    content.addView(new ProgressBar(context));
    label = new TextView(context);
    label.setGravity(Gravity.CENTER);
    content.addView(label);
    dialog.setContentView(content);
  }

  public static KProgressHUD create(Context context) {
    return new KProgressHUD(context);
  }

  public KProgressHUD setStyle(Style style) {
    return this;
  }

  /** Sets the label under the spinner. */
  public KProgressHUD setLabel(String text) {
    label.setText(text);
    return this;
  }

  /** Sets whether back dismisses the HUD. */
  public KProgressHUD setCancellable(boolean cancellable) {
    dialog.setCancelable(cancellable);
    return this;
  }

  /** Sets the spinner's speed; the platform spinner keeps its own. */
  public KProgressHUD setAnimationSpeed(int speed) {
    return this;
  }

  /** Sets how much the screen behind dims. */
  public KProgressHUD setDimAmount(float dimAmount) {
    dialog.getWindow().setDimAmount(dimAmount);
    return this;
  }

  /** Shows the HUD. */
  public KProgressHUD show() {
    dialog.show();
    return this;
  }

  /** Whether the HUD is showing. */
  public boolean isShowing() {
    return dialog.isShowing();
  }

  /** Dismisses the HUD. */
  public void dismiss() {
    dialog.dismiss();
  }
}
