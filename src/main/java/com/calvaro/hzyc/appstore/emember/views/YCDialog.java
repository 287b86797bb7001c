/*
 * A dialog plus a builder that fills the shared common_dialog layout with a title, a message or
 * custom content view, version text and three buttons. The Builder creates the dialog and inflates
 * the layout in its constructor. Its setters only store values, except setCancelable, so they must
 * be called before createButtonDialog. createButtonDialog applies the stored values to the views
 * and returns the dialog, which it makes non-cancelable.
 */
package com.calvaro.hzyc.appstore.emember.views;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvaro.hzyc.appstore.emember.R;

public class YCDialog extends Dialog {

    public YCDialog(Context context) {
        super(context);
    }

    /**
     * Used by the Builder with R.style.Dialog.
     */
    public YCDialog(Context context, int theme) {
        super(context, theme);
    }

    public static class Builder {

        private View.OnClickListener positiveButtonClickListener, negativeButtonClickListener, naturalButtonClickListener;
        private View contentView;
        private String title;
        private String message;
        private String versionInfo;
        private String positiveButtonText, negativeButtonText, naturalButtonText;
        private YCDialog ycDialog;
        private View layout;

        public Builder(Context context) {
            // The dialog and layout exist from construction on, so every later step edits views
            // inside this one layout.
            ycDialog = new YCDialog(context, R.style.Dialog);
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            layout = inflater.inflate(R.layout.common_dialog, null);
            ycDialog.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        }

        /**
         * Set the title
         *
         * @param title String
         */
        public Builder setTitile(String title) {
            this.title = title;
            return this;
        }

        /**
         * Set the message
         *
         * @param message String
         */
        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setContentView(View v) {
            this.contentView = v;
            return this;
        }

        public Builder setVersionInfo(String versionInfo) {
            this.versionInfo = versionInfo;
            return this;
        }

        public Builder setPositiveButton(String positiveButtonText, View.OnClickListener listener) {
            this.positiveButtonText = positiveButtonText;
            this.positiveButtonClickListener = listener;
            return this;
        }

        public Builder setNaturalButton(String naturalButtonText, View.OnClickListener listener) {
            this.naturalButtonText = naturalButtonText;
            this.naturalButtonClickListener = listener;
            return this;
        }

        public Builder setNegativeButton(String negativeButtonText, View.OnClickListener listener) {
            this.negativeButtonText = negativeButtonText;
            this.negativeButtonClickListener = listener;
            return this;
        }

        public YCDialog createButtonDialog() {
            // The listeners go straight onto the buttons, so the dialog closes on a click only if
            // the listener itself dismisses it.
            layout.findViewById(R.id.positiveButton).setOnClickListener(positiveButtonClickListener);
            ((Button) layout.findViewById(R.id.positiveButton)).setTextColor(Color.RED);
            layout.findViewById(R.id.negativeButton).setOnClickListener(negativeButtonClickListener);
            layout.findViewById(R.id.naturalButton).setOnClickListener(naturalButtonClickListener);
            if (title != null) {
                ((TextView) layout.findViewById(R.id.dialog_header_title)).setText(title);
            }
            // A button with text set is shown with that text. A button without text gets a default
            // label ("是", "否" or "下次提示") and keeps the visibility given in the layout. The same
            // rule applies to all three buttons.
            if (positiveButtonText != null) {
                ((Button) layout.findViewById(R.id.positiveButton)).setText(positiveButtonText);
                ((Button) layout.findViewById(R.id.positiveButton)).setVisibility(View.VISIBLE);
            } else {
                ((Button) layout.findViewById(R.id.positiveButton)).setText("是");
            }
            if (negativeButtonText != null) {
                ((Button) layout.findViewById(R.id.negativeButton)).setText(negativeButtonText);
                ((Button) layout.findViewById(R.id.negativeButton)).setVisibility(View.VISIBLE);
            } else {
                ((Button) layout.findViewById(R.id.negativeButton)).setText("否");
            }
            if (naturalButtonText != null) {
                ((Button) layout.findViewById(R.id.naturalButton)).setText(naturalButtonText);
                ((Button) layout.findViewById(R.id.naturalButton)).setVisibility(View.VISIBLE);
            } else {
                ((Button) layout.findViewById(R.id.naturalButton)).setText("下次提示");
            }
            // Must run after the button setup: it fills the body, attaches the layout and turns
            // cancelling off.
            create();
            return ycDialog;
        }

        private void create() {
            // set the versionInfo
            if (versionInfo != null) {
                ((TextView) layout.findViewById(R.id.dialog_version_info)).setText(versionInfo);
            }

            // set the dialog message
            if (message != null) {
                ((TextView) layout.findViewById(R.id.message)).setText(message);
                ((TextView) layout.findViewById(R.id.message)).setMovementMethod(ScrollingMovementMethod.getInstance());
            } else if (contentView != null) {
                // if no message set
                // add the contentView to the dialog body
                ((LinearLayout) layout.findViewById(R.id.content)).removeAllViews();
                ((LinearLayout) layout.findViewById(R.id.content)).addView(contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
            }
            ycDialog.setContentView(layout);
            // With this setting, the back key and outside touches do not close the dialog. Because
            // it is applied during createButtonDialog, calling the builder's setCancelable before
            // that is overridden; only a call made afterwards takes effect.
            ycDialog.setCancelable(false);
            ycDialog.setCanceledOnTouchOutside(false);

        }

        /**
         * Returns the stored value, not the text currently shown in the view.
         */
        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setCancelable(boolean cancelable) {
            // Acts on the dialog at once instead of being stored like the other setters.
            ycDialog.setCancelable(cancelable);
        }

    }

}
