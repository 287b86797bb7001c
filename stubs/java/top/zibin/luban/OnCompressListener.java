/*
 * Stand-in for the Luban image compressor's listener (top.zibin.luban), which no registry serves:
 * onStart() when compression starts, onSuccess(File) with the compressed file, onError(Throwable)
 * on failure.
 */
package top.zibin.luban;

import java.io.File;

public interface OnCompressListener {
  void onStart();

  void onSuccess(File file);

  void onError(Throwable e);
}
