/*
 * Stand-in for BGAQRCode's scanner view (cn.bingoogolapple.qrcode.core.QRCodeView), which no
 * registry serves. The camera is a device: its preview frames are handed to onPreviewFrame, and the
 * subclass decodes them. Only the members ScanActivity calls are here, under the names it uses:
 * k() start camera, j() show scan rect, l() start spotting, n() stop camera, g() destroy,
 * c() flash on, h() flash off.
 */
package cn.bingoogolapple.qrcode.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public abstract class QRCodeView extends FrameLayout {

  public interface Delegate {
    void onScanQRCodeSuccess(String result);

    void onCameraAmbientBrightnessChanged(boolean isDark);

    void onScanQRCodeOpenCameraError();
  }

  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  private Delegate delegate;
  private boolean cameraOn;
  private boolean spotting;

  public QRCodeView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void setDelegate(Delegate delegate) {
    this.delegate = delegate;
  }

  /** Starts the camera. */
  public void k() {
    cameraOn = true;
  }

  /** Shows the scan frame. */
  public void j() {
  }

  /** Starts looking for a code in the frames. */
  public void l() {
    spotting = cameraOn;
  }

  /** Stops the camera. */
  public void n() {
    cameraOn = false;
    spotting = false;
  }

  /** Releases the view. */
  public void g() {
    n();
    delegate = null;
  }

  /** Turns the flash on: the flash is part of the camera device, which is not here. */
  public void c() {
  }

  /** Turns the flash off. */
  public void h() {
  }

  /** A preview frame from the camera, as its luminance plane; decoded while spotting. */
  public void onPreviewFrame(byte[] luminance, int width, int height) {
    if (!spotting) {
      return;
    }
    final String text = decode(luminance, width, height);
    if (text != null) {
      spotting = false;
      mainHandler.post(new Runnable() {
        @Override
        public void run() {
          if (delegate != null) {
            delegate.onScanQRCodeSuccess(text);
          }
        }
      });
    }
  }

  /** The text of the code in the frame, or null when there is none. */
  protected abstract String decode(byte[] luminance, int width, int height);
}
