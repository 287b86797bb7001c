package com.dornezo.common.scancode.zxing;

import android.app.Activity;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;

import com.dornezo.common.scancode.zxing.utils.BitmapUtil;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.uftobacco.common.yytcommonlib.R;

import java.io.ByteArrayOutputStream;
import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;

/**
 * Runs the camera preview and decodes its frames with zxing until a code is found, then reports it
 * through handleDecode and waits for R.id.restart_preview on its handler. Picked images are decoded
 * the same way.
 */
public class ScanManager implements Camera.PreviewCallback, SurfaceHolder.Callback {

	private final SurfaceView preview;
	private final ScanListener listener;
	private final MultiFormatReader reader = new MultiFormatReader();
	private final Handler handler;
	private Camera camera;
	private boolean scanning;
	private boolean lightOn;

	/**
	 * @param formats the barcode formats to look for; null for all that zxing reads
	 */
	public ScanManager(Activity activity, SurfaceView preview, View container, View cropView, ImageView scanLine,
			ScanListener listener, Collection<BarcodeFormat> formats) {
		this.preview = preview;
		this.listener = listener;
		if (formats != null) {
			Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
			hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
			reader.setHints(hints);
		}
		handler = new Handler(Looper.getMainLooper(), message -> {
			if (message.what == R.id.restart_preview) {
				scanning = camera != null;
				return true;
			}
			return false;
		});
	}

	/** Opens the camera and starts looking for codes. */
	public void onResume() {
		preview.getHolder().addCallback(this);
		try {
			camera = Camera.open();
			camera.setPreviewDisplay(preview.getHolder());
			camera.setPreviewCallback(this);
			camera.startPreview();
			scanning = true;
		} catch (Exception e) {
			camera = null;
			listener.scanError(new Exception("相机打开失败，请检查相机权限", e));
		}
	}

	/** Releases the camera. */
	public void onPause() {
		scanning = false;
		lightOn = false;
		if (camera != null) {
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	/** Whether frames are still being decoded, that is no code has been found since the last restart. */
	public boolean isScanning() {
		return scanning;
	}

	public Handler getHandler() {
		return handler;
	}

	/** Turns the flashlight on or off. */
	public void switchLight() {
		if (camera == null) {
			return;
		}
		Camera.Parameters parameters = camera.getParameters();
		lightOn = !lightOn;
		parameters.setFlashMode(lightOn ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
		camera.setParameters(parameters);
	}

	/** Decodes a picked image file. */
	public void scanningImage(String path) {
		Bitmap bitmap = path == null ? null : BitmapUtil.decodeBitmapFromPath(path, 800, 800);
		if (bitmap == null) {
			listener.scanError(new Exception("图片无法打开"));
			return;
		}
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		Result result = decode(new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels));
		if (result == null) {
			listener.scanError(new Exception("未发现条码"));
		} else {
			scanning = false;
			handleDecode(result, bundleOf(bitmap));
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		if (!scanning || data == null) {
			return;
		}
		Camera.Size size = camera.getParameters().getPreviewSize();
		Result result = decode(new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0,
				size.width, size.height, false));
		if (result != null) {
			scanning = false;
			handleDecode(result, new Bundle());
		}
	}

	/** A code was found: handed to the listener. */
	public void handleDecode(Result rawResult, Bundle bundle) {
		listener.scanResult(rawResult, bundle);
	}

	private Result decode(LuminanceSource source) {
		try {
			return reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
		} catch (NotFoundException e) {
			return null;
		} finally {
			reader.reset();
		}
	}

	private static Bundle bundleOf(Bitmap bitmap) {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		Bundle bundle = new Bundle();
		bundle.putByteArray("barcode_bitmap", png.toByteArray());
		return bundle;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (camera != null) {
			try {
				camera.setPreviewDisplay(holder);
			} catch (java.io.IOException ignored) {
				// The preview shows once the next surface comes.
			}
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}
}
