/*
 * Stand-in for the MuPDF viewer library (com.artifex.mupdfdemo), which no registry serves: shows
 * one page of its adapter at a time.
 */
package com.artifex.mupdfdemo;

import android.content.Context;
import android.widget.Adapter;
import android.widget.FrameLayout;

public class MuPDFReaderView extends FrameLayout {

  private Adapter adapter;
  private int current;

  public MuPDFReaderView(Context context) {
    super(context);
  }

  public void setAdapter(Adapter adapter) {
    this.adapter = adapter;
    setDisplayedViewIndex(0);
  }

  public int getCount() {
    return adapter == null ? 0 : adapter.getCount();
  }

  public int getDisplayedViewIndex() {
    return current;
  }

  public void setDisplayedViewIndex(int index) {
    if (getCount() == 0) {
      return;
    }
    current = Math.max(0, Math.min(index, getCount() - 1));
    removeAllViews();
    addView(adapter.getView(current, null, this));
  }
}
