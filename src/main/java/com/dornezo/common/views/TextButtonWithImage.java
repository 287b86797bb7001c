package com.dornezo.common.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/** A header button: its text, then an icon after it (the title with its drop-down mark). */
public class TextButtonWithImage extends LinearLayout {

	public final TextView textView;
	public final ImageView imageView;

	public TextButtonWithImage(Context context, AttributeSet attrs) {
		super(context, attrs);
		setGravity(Gravity.CENTER);
		textView = new TextView(context);
		textView.setTextColor(0xFFFFFFFF);
		textView.setTextSize(18);
		textView.setSingleLine(true);
		imageView = new ImageView(context);
		// At density 3.0 the icon is 48 px square; the cast drops any fraction.
		int icon = (int) (16 * context.getResources().getDisplayMetrics().density);
		addView(textView);
		addView(imageView, new LayoutParams(icon, icon));
	}
}
