package com.ralrorix.common.d;

import java.io.File;

/** Whether an image is worth compressing before upload. */
public final class f_2 {

  private f_2() {
  }

  /** True when the file at path exists and is larger than leastCompressSize KB. */
  public static boolean a(int leastCompressSize, String path) {
    if (path == null) {
      return false;
    }
    File file = new File(path);
    return file.exists() && file.length() > (leastCompressSize << 10);
  }
}
