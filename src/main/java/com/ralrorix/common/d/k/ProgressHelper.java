/*
 * Wraps a RequestBody so that every chunk written to the network also reports a running byte count
 * to a ProgressListener. The wrapper keeps the inner body's type and length and puts a counting
 * ForwardingSink between the inner body and the real sink.
 */
package com.ralrorix.common.d.k;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

/** Request bodies that report their upload progress. */
public final class ProgressHelper {

  private ProgressHelper() {
  }

  /** The body, reporting to listener each time bytes of it are written to the network. */
  public static RequestBody withProgress(final RequestBody body, final ProgressListener listener) {
    return new RequestBody() {
      @Override
      public MediaType contentType() {
        return body.contentType();
      }

      @Override
      public long contentLength() throws IOException {
        return body.contentLength();
      }

      @Override
      public void writeTo(BufferedSink sink) throws IOException {
        // Read once, before writing; if the inner length is -1 (unknown), written never equals it
        // and done stays false.
        final long total = contentLength();
        Sink counting = new ForwardingSink(sink) {
          private long written;

          @Override
          public void write(Buffer source, long byteCount) throws IOException {
            super.write(source, byteCount);
            written += byteCount;
            // done turns true when the running count reaches the length, e.g. after 1000 of 1000
            // bytes.
            listener.onProgress(written, total, written == total);
          }
        };
        BufferedSink buffered = Okio.buffer(counting);
        body.writeTo(buffered);
        // Flushing pushes the buffered tail through the counting sink, so the last progress call
        // happens before writeTo returns.
        buffered.flush();
      }
    };
  }
}
