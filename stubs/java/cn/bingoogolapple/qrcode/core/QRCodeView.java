/*
 * Stand-in for BGAQRCode's scanner view (cn.bingoogolapple.qrcode.core.QRCodeView): the registry
 * serves only versions whose Delegate has no onCameraAmbientBrightnessChanged, which ScanActivity
 * implements. The camera is a device: its preview frames are handed to onPreviewFrame, and the
 * subclass decodes them. Only the members ScanActivity calls are here.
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
  public void startCamera() {
    cameraOn = true;
  }

  /** Shows the scan frame. */
  public void showScanRect() {
  }

  /** Starts looking for a code in the frames. */
  public void startSpot() {
    spotting = cameraOn;
  }

  /** Stops the camera. */
  public void stopCamera() {
    cameraOn = false;
    spotting = false;
  }

  /** Releases the view. */
  public void onDestroy() {
    stopCamera();
    delegate = null;
  }

  /** Turns the flash on: the flash is part of the camera device, which is not here. */
  public void openFlashlight() {
  }

  /** Turns the flash off. */
  public void closeFlashlight() {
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
