/*
 * Stand-in for BGAQRCode's zxing scanner view (cn.bingoogolapple.qrcode.zxing.ZXingView), beside the
 * QRCodeView stand-in: it decodes the frames handed to it with the served zxing core.
 */
package cn.bingoogolapple.qrcode.zxing;

import android.content.Context;
import android.util.AttributeSet;

import cn.bingoogolapple.qrcode.core.QRCodeView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

public class ZXingView extends QRCodeView {

  public ZXingView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  protected String decode(byte[] luminance, int width, int height) {
    PlanarYUVLuminanceSource source =
        new PlanarYUVLuminanceSource(luminance, width, height, 0, 0, width, height, false);
    try {
      return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    } catch (NotFoundException e) {
      return null;
    }
  }
}
