package com.ralrorix.common.d;

import java.util.Locale;

/** File sizes for people to read. */
public final class FileSizeUtil {

  private FileSizeUtil() {
  }

  /** The size in B, KB, MB or GB, e.g. "2.50 MB". */
  public static String format(long bytes) {
    if (bytes < 1024) {
      return bytes + " B";
    }
    String[] units = {"KB", "MB", "GB"};
    double size = bytes;
    int unit = -1;
    while (size >= 1024 && unit < units.length - 1) {
      size /= 1024;
      unit++;
    }
    return String.format(Locale.US, "%.2f %s", size, units[unit]);
  }
}
