/*
 * Draws green corner brackets over an ordinary image: once the image itself is drawn, each of the
 * four corners gets two 18 dp strokes that are 5 dp wide. The dp sizes are turned into pixels
 * through the display density of the stored context.
 */
package com.dornezo.common.scancode.defineview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;

public class MyImageView extends ImageView {

	private Context context;
	
	public MyImageView(Context context,AttributeSet attributeSet){
		super(context, attributeSet);
		this.context = context;
	}
	
	public MyImageView(Context context){
		super(context);
		this.context = context;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = getWidth();
		int height = getHeight();
		Paint paint = new Paint();
		paint.setColor(Color.rgb(0x09,0xbb ,0x07));
		paint.setAntiAlias(true);
		paint.setStrokeWidth((float) t(5f));
		// Each stroke is centred on the view's edge, so half of its 5 dp width lies outside the
		// view.
		canvas.drawLine(0, 0, 0, t(18), paint);
		canvas.drawLine(0, 0, t(18), 0, paint);
		canvas.drawLine(0, height - t(18), 0, height, paint);
		canvas.drawLine(0, height, t(18), height, paint);
		canvas.drawLine(width - t(18), 0, width, 0, paint);
		canvas.drawLine(width, 0, width, t(18), paint);
		canvas.drawLine(width, height - t(18), width, height, paint);
		canvas.drawLine(width - t(18), height, width, height, paint);
		
	}
	public int dp2px(float dp)
	{
		// Example: 18 dp at density 2.0 gives 36 px. The cast truncates, so 5 dp at density 1.5
		// gives 7 px.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}

	public int t(float dp){
		return dp2px(dp);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

}
