package com.bradetro.update;

/**
 * 差分文件合成
 */
public class FileDiffer {

  static {
    // This loads once when the class initialises. fileCombine cannot be called until it succeeds.
    System.loadLibrary("bspatch");
  }
  /*
   * 合成差分文件
   * oldFile 原文件
   * newFile 新的文件
   * patchFile 差分文件
   */
  public static native int fileCombine(String oldFile, String newFile, String patchFile);

}
