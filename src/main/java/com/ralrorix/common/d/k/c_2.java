package com.ralrorix.common.d.k;

/** Told how far a request body has been written. */
public interface c_2 {

  void a(long writtenBytes, long totalBytes, boolean done);
}
