/*
 * Stand-in for the MuPDF viewer library (com.artifex.mupdfdemo), which no registry serves: a PDF
 * document, rendered with the platform's PdfRenderer.
 */
package com.artifex.mupdfdemo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.File;

public class MuPDFCore {

  private final PdfRenderer renderer;

  public MuPDFCore(Context context, String path) throws Exception {
    renderer = new PdfRenderer(ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY));
  }

  public int countPages() {
    return renderer.getPageCount();
  }

  /** The page drawn at the given width, its height kept in proportion. */
  public Bitmap renderPage(int index, int width) {
    PdfRenderer.Page page = renderer.openPage(index);
    try {
      int height = Math.max(1, width * page.getHeight() / Math.max(1, page.getWidth()));
      Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      bitmap.eraseColor(Color.WHITE);
      page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
      return bitmap;
    } finally {
      page.close();
    }
  }
}
