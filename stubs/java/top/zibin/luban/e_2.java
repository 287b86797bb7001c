/*
 * Stand-in for the Luban image compressor's listener (top.zibin.luban), which no registry serves,
 * under the names AliYunOssModule calls: a() when compression starts, onSuccess(File) with the
 * compressed file, a(Throwable) on failure.
 */
package top.zibin.luban;

import java.io.File;

public interface e_2 {
  void a();

  void onSuccess(File file);

  void a(Throwable e);
}
