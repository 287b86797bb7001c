/*
 * Stand-in for PhotoView 2.x (com.github.chrisbanes.photoview), which no registry serves in this
 * package: the zoomable image view, here a plain ImageView that fits its image.
 */
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.widget.ImageView;

public class PhotoView extends ImageView {

  public PhotoView(Context context) {
    super(context);
    setScaleType(ScaleType.FIT_CENTER);
  }
}
