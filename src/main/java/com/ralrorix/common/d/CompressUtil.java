package com.ralrorix.common.d;

import java.io.File;

/** Whether an image is worth compressing before upload. */
public final class CompressUtil {

  private CompressUtil() {
  }

  /** True when the file at path exists and is larger than leastCompressSize KB. */
  public static boolean isNeedCompress(int leastCompressSize, String path) {
    if (path == null) {
      return false;
    }
    File file = new File(path);
    return file.exists() && file.length() > (leastCompressSize << 10);
  }
}
