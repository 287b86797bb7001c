/*
 * Stand-in for the MuPDF viewer library (com.artifex.mupdfdemo), which no registry serves: one
 * image view a page. The file picker support the library takes is not used here.
 */
package com.artifex.mupdfdemo;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

public class MuPDFPageAdapter extends BaseAdapter {

  private final Context context;
  private final MuPDFCore core;

  public MuPDFPageAdapter(Context context, Object filePickerSupport, MuPDFCore core) {
    this.context = context;
    this.core = core;
  }

  @Override
  public int getCount() {
    return core == null ? 0 : core.countPages();
  }

  @Override
  public Object getItem(int position) {
    return position;
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    ImageView page = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(context);
    page.setAdjustViewBounds(true);
    int width = parent != null && parent.getWidth() > 0 ? parent.getWidth() : 1080;
    page.setImageBitmap(core.renderPage(position, width));
    return page;
  }
}
