package com.ralrorix.modal.view;

import android.graphics.Point;

import com.facebook.react.uimanager.LayoutShadowNode;
import com.facebook.react.uimanager.PixelUtil;
import com.facebook.react.uimanager.ReactShadowNodeImpl;

/** The modal's layout node: its content is laid out at the size of the whole screen. */
public class ModalShadowNode extends LayoutShadowNode {

  @Override
  public void addChildAt(ReactShadowNodeImpl child, int i) {
    super.addChildAt(child, i);
    Point size = ScreenSizeUtil.getScreenSize(getThemedContext());
    child.setStyleWidth(PixelUtil.toDIPFromPixel(size.x));
    child.setStyleHeight(PixelUtil.toDIPFromPixel(size.y));
  }
}
