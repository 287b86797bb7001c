/*
 * Stand-in for the Luban image compressor (top.zibin.luban), which no registry serves, with the
 * members AliYunOssModule calls: with(Context) starts a request, load(path) loads the image,
 * setCompressListener(listener) sets the listener, launch() compresses on a background thread. The image is scaled down
 * so that its longer side is at most 1280 px and written as a JPEG at quality 60 into the cache
 * folder; the listener is called on the main thread.
 */
package top.zibin.luban;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class Luban {

  private static final int LONGEST_SIDE = 1280;

  private Luban() {
  }

  public static Builder with(Context context) {
    return new Builder(context);
  }

  public static final class Builder {
    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private String path;
    private OnCompressListener listener;

    private Builder(Context context) {
      this.context = context;
    }

    public Builder load(String path) {
      this.path = path;
      return this;
    }

    public Builder setCompressListener(OnCompressListener listener) {
      this.listener = listener;
      return this;
    }

    public void launch() {
      main.post(() -> listener.onStart());
      new Thread(() -> {
        try {
          File file = compress();
          main.post(() -> listener.onSuccess(file));
        } catch (Exception e) {
          main.post(() -> listener.onError(e));
        }
      }, "luban").start();
    }

    private File compress() throws IOException {
      BitmapFactory.Options options = new BitmapFactory.Options();
      options.inJustDecodeBounds = true;
      BitmapFactory.decodeFile(path, options);
      if (options.outWidth <= 0 || options.outHeight <= 0) {
        throw new IOException("not an image: " + path);
      }
      int sample = 1;
      while (Math.max(options.outWidth, options.outHeight) / sample > LONGEST_SIDE) {
        sample *= 2;
      }
      options.inJustDecodeBounds = false;
      options.inSampleSize = sample;
      Bitmap bitmap = BitmapFactory.decodeFile(path, options);
      if (bitmap == null) {
        throw new IOException("cannot decode " + path);
      }
      File folder = new File(context.getCacheDir(), "luban_disk_cache");
      if (!folder.isDirectory() && !folder.mkdirs()) {
        throw new IOException("cannot create " + folder);
      }
      File target = new File(folder, System.currentTimeMillis() + ".jpg");
      try (OutputStream out = new FileOutputStream(target)) {
        bitmap.compress(Bitmap.CompressFormat.JPEG, 60, out);
      } finally {
        bitmap.recycle();
      }
      return target;
    }
  }
}
