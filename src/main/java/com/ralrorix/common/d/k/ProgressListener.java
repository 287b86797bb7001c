package com.ralrorix.common.d.k;

/** Told how far a request body has been written. */
public interface ProgressListener {

  void onProgress(long writtenBytes, long totalBytes, boolean done);
}
