/*
 * Stand-in for the MuPDF viewer library (com.artifex.mupdfdemo), which no registry serves. MuPDF is a
 * renderer, so this is a plain one: it reads the page count and each page's size (its /MediaBox, or
 * the one it inherits from /Pages) from the objects of the PDF file, in file order, and draws each
 * page as a blank white page of that size. Pages kept only in compressed object streams are not seen.
 */
package com.artifex.mupdfdemo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MuPDFCore {

  private static final String NUMBER = "\\s*(-?[0-9.]+)";
  private static final Pattern MEDIA_BOX = Pattern.compile("/MediaBox\\s*\\[" + NUMBER + NUMBER + NUMBER + NUMBER);
  private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");
  private static final Pattern PAGES = Pattern.compile("/Type\\s*/Pages");
  private static final float[] LETTER = {612, 792};

  /** Width and height of each page, in points. */
  private final List<float[]> pages = new ArrayList<>();

  public MuPDFCore(Context context, String path) throws Exception {
    String pdf = new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.ISO_8859_1);
    if (!pdf.startsWith("%PDF-")) {
      throw new IOException("not a PDF file: " + path);
    }
    // A page without a box of its own has its page tree's; US Letter where the file gives none.
    Matcher tree = PAGES.matcher(pdf);
    float[] inherited = tree.find() ? size(objectAround(pdf, tree.start()), LETTER) : LETTER;
    Matcher page = PAGE.matcher(pdf);
    while (page.find()) {
      pages.add(size(objectAround(pdf, page.start()), inherited));
    }
    if (pages.isEmpty()) {
      throw new IOException("no pages found in " + path);
    }
  }

  public int countPages() {
    return pages.size();
  }

  /** The page drawn at the given width, its height kept in proportion. */
  public Bitmap renderPage(int index, int width) {
    float[] page = pages.get(index);
    int height = Math.max(1, Math.round(width * page[1] / Math.max(1, page[0])));
    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(Color.WHITE);
    return bitmap;
  }

  /** The text of the object ("n g obj ... endobj") that holds the given offset. */
  private static String objectAround(String pdf, int offset) {
    int start = pdf.lastIndexOf("obj", offset);
    int end = pdf.indexOf("endobj", offset);
    return pdf.substring(Math.max(0, start), end < 0 ? pdf.length() : end);
  }

  private static float[] size(String object, float[] otherwise) {
    Matcher box = MEDIA_BOX.matcher(object);
    if (!box.find()) {
      return otherwise;
    }
    return new float[] {
        Math.abs(Float.parseFloat(box.group(3)) - Float.parseFloat(box.group(1))),
        Math.abs(Float.parseFloat(box.group(4)) - Float.parseFloat(box.group(2)))};
  }
}
