/* Stand-in for the MuPDF viewer library (com.artifex.mupdfdemo), which no registry serves: the outline screen's shared state. */
package com.artifex.mupdfdemo;

public class OutlineActivityData {

  private static OutlineActivityData current;

  public static void set(OutlineActivityData data) {
    current = data;
  }
}
