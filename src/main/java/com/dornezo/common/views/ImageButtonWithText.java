/*
 * Lays out a square icon and then a white label in a row, both built in code and centred
 * vertically; callers fill them in through the public fields.
 */
package com.dornezo.common.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/** A header button: an icon, then its text after it. */
public class ImageButtonWithText extends LinearLayout {

	public final ImageView imageView;
	public final TextView textView;

	public ImageButtonWithText(Context context, AttributeSet attrs) {
		super(context, attrs);
		setGravity(Gravity.CENTER_VERTICAL);
		// Density converts dp to pixels: at density 2.0 the side padding is 16 px and the icon 48
		// px square.
		int padding = (int) (8 * context.getResources().getDisplayMetrics().density);
		setPadding(padding, 0, padding, 0);
		imageView = new ImageView(context);
		int icon = (int) (24 * context.getResources().getDisplayMetrics().density);
		textView = new TextView(context);
		textView.setTextColor(0xFFFFFFFF);
		addView(imageView, new LayoutParams(icon, icon));
		addView(textView);
	}
}
