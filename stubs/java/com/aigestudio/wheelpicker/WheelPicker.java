/*
 * Stand-in for AigeStudio's WheelPicker (com.aigestudio.wheelpicker), which no registry serves: a
 * vertical wheel that draws its items' String.valueOf, scrolls with a drag and snaps to the nearest
 * item. Only the members that com.ralrorix.picker.view calls are here. OnWheelChangeListener is told
 * of a scroll, a scroll state change (0 idle, 1 dragging) and a selection.
 */
package com.aigestudio.wheelpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class WheelPicker extends View {

  public static final int SCROLL_STATE_IDLE = 0;
  public static final int SCROLL_STATE_DRAGGING = 1;

  public interface OnItemSelectedListener {
    void onItemSelected(WheelPicker picker, Object data, int position);
  }

  public interface OnWheelChangeListener {
    void onWheelScrolled(int offset);

    void onWheelScrollStateChanged(int state);

    void onWheelSelected(int position);
  }

  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private List<?> data = new ArrayList<>();
  private int selected;
  private int visibleItemCount = 7;
  private int itemSpace = 12;
  private int itemTextSize = 36;
  private int itemTextColor = 0xFF888888;
  private int selectedItemTextColor = 0xFF000000;
  private boolean cyclic;
  private boolean curved;
  private boolean atmospheric;
  private boolean curtain;
  private int curtainColor = 0x88FFFFFF;
  private boolean indicator;
  private int indicatorColor = 0xFFEE3333;
  private int indicatorSize = 2;
  private float offset;
  private float lastY;
  private OnItemSelectedListener onItemSelectedListener;
  private OnWheelChangeListener onWheelChangeListener;

  /**
   * Only a Context constructor is given; the library's WheelPicker also takes an AttributeSet and
   * reads its styled attributes from it, so this stub can be created only in code.
   */
  public WheelPicker(Context context) {
    super(context);
    paint.setTextAlign(Paint.Align.CENTER);
  }

  public void setData(List data) {
    this.data = data == null ? new ArrayList<>() : data;
    selected = Math.max(0, Math.min(selected, this.data.size() - 1));
    requestLayout();
    invalidate();
  }

  public List getData() {
    return data;
  }

  public void setSelectedItemPosition(int position) {
    selected = Math.max(0, Math.min(position, data.size() - 1));
    offset = 0;
    invalidate();
  }

  public int getCurrentItemPosition() {
    return selected;
  }

  public void setVisibleItemCount(int count) {
    visibleItemCount = Math.max(1, count);
    requestLayout();
  }

  public void setItemSpace(int space) {
    itemSpace = space;
    requestLayout();
  }

  public void setItemTextSize(int size) {
    itemTextSize = size;
    requestLayout();
  }

  public void setItemTextColor(int color) {
    itemTextColor = color;
    invalidate();
  }

  public void setSelectedItemTextColor(int color) {
    selectedItemTextColor = color;
    invalidate();
  }

  public void setCyclic(boolean cyclic) {
    this.cyclic = cyclic;
    invalidate();
  }

  public void setCurved(boolean curved) {
    this.curved = curved;
    invalidate();
  }

  public void setAtmospheric(boolean atmospheric) {
    this.atmospheric = atmospheric;
    invalidate();
  }

  public void setCurtain(boolean curtain) {
    this.curtain = curtain;
    invalidate();
  }

  public void setCurtainColor(int color) {
    curtainColor = color;
    invalidate();
  }

  public void setIndicator(boolean indicator) {
    this.indicator = indicator;
    invalidate();
  }

  public void setIndicatorColor(int color) {
    indicatorColor = color;
    invalidate();
  }

  public void setIndicatorSize(int size) {
    indicatorSize = size;
    invalidate();
  }

  public void setOnItemSelectedListener(OnItemSelectedListener listener) {
    onItemSelectedListener = listener;
  }

  public void setOnWheelChangeListener(OnWheelChangeListener listener) {
    onWheelChangeListener = listener;
  }

  private int itemHeight() {
    return itemTextSize + itemSpace;
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    paint.setTextSize(itemTextSize);
    float width = 0;
    for (Object item : data) {
      width = Math.max(width, paint.measureText(String.valueOf(item)));
    }
    setMeasuredDimension(
        resolveSize((int) width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
        resolveSize(itemHeight() * visibleItemCount + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
  }

  @Override
  protected void onDraw(Canvas canvas) {
    if (data.isEmpty()) {
      return;
    }
    int itemHeight = itemHeight();
    float centerY = getHeight() / 2f;
    float centerX = getWidth() / 2f;
    int half = visibleItemCount / 2 + 1;
    int shift = Math.round(offset / itemHeight);
    for (int i = -half; i <= half; i++) {
      int position = selected + i - shift;
      if (cyclic) {
        position = ((position % data.size()) + data.size()) % data.size();
      } else if (position < 0 || position >= data.size()) {
        continue;
      }
      float y = centerY + (i - shift) * itemHeight + offset;
      float distance = Math.min(1f, Math.abs(y - centerY) / (centerY == 0 ? 1 : centerY));
      // Curved only shrinks the text with its distance from the centre here, whereas the library
      // rotates the items with a 3D camera transform.
      paint.setTextSize(curved ? itemTextSize * (1f - 0.4f * distance) : itemTextSize);
      paint.setColor(Math.abs(y - centerY) < itemHeight / 2f ? selectedItemTextColor : itemTextColor);
      if (atmospheric) {
        paint.setAlpha((int) (255 * (1f - 0.8f * distance)));
      }
      canvas.drawText(String.valueOf(data.get(position)), centerX, y - (paint.descent() + paint.ascent()) / 2, paint);
    }
    float top = centerY - itemHeight / 2f;
    float bottom = centerY + itemHeight / 2f;
    if (curtain) {
      paint.setColor(curtainColor);
      canvas.drawRect(0, top, getWidth(), bottom, paint);
    }
    if (indicator) {
      paint.setColor(indicatorColor);
      canvas.drawRect(0, top, getWidth(), top + indicatorSize, paint);
      canvas.drawRect(0, bottom - indicatorSize, getWidth(), bottom, paint);
    }
  }

  /**
   * The wheel only follows the finger. On release this stub snaps to the nearest item at once,
   * with no fling or animation, and it never reports a scrolling state. The library's WheelPicker
   * tracks velocity, flings with a Scroller and animates to the item.
   */
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        lastY = event.getY();
        if (onWheelChangeListener != null) {
          onWheelChangeListener.onWheelScrollStateChanged(SCROLL_STATE_DRAGGING);
        }
        return true;
      case MotionEvent.ACTION_MOVE:
        offset += event.getY() - lastY;
        lastY = event.getY();
        if (onWheelChangeListener != null) {
          onWheelChangeListener.onWheelScrolled((int) offset);
        }
        invalidate();
        return true;
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
        settle();
        return true;
      default:
        return super.onTouchEvent(event);
    }
  }

  /** Snaps to the item nearest the centre and reports it. */
  private void settle() {
    if (!data.isEmpty()) {
      int position = selected - Math.round(offset / itemHeight());
      selected = cyclic
          ? ((position % data.size()) + data.size()) % data.size()
          : Math.max(0, Math.min(position, data.size() - 1));
    }
    offset = 0;
    invalidate();
    if (onWheelChangeListener != null) {
      onWheelChangeListener.onWheelScrollStateChanged(SCROLL_STATE_IDLE);
    }
    if (data.isEmpty()) {
      return;
    }
    if (onWheelChangeListener != null) {
      onWheelChangeListener.onWheelSelected(selected);
    }
    if (onItemSelectedListener != null) {
      onItemSelectedListener.onItemSelected(this, data.get(selected), selected);
    }
  }
}
