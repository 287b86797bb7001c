/*
 * Decodes an image file at a reduced size for barcode scanning. decodeBitmapFromPath first reads
 * only the image's dimensions, then calculateInSampleSize picks a sample size from the requested
 * size and free memory, and the file is decoded again with it.
 */
package com.dornezo.common.scancode.zxing.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

/**
 * 条形码扫描图片的压缩工具，扫描一般不需要高清图片
 */
public class BitmapUtil {

	/**
	 * 计算图片的压缩比例
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight) {
		/* 源图片的高度和宽度 */
		int height = options.outHeight;
		int width = options.outWidth;

		/* 根据当前内存计算要显示的像素个数,多余的像素舍去不要了 */
		long canshowNum = ApplicationUtil.FREE_MEMORY * 1024L * 1024L / 4;

		/* 要显示的像素超出可用内存的3/4时，宽高各减50 */
		while (reqWidth * reqHeight * 4 > canshowNum * 3) {
			// Each pass lowers both sides by 50 until the requested area, counted at 4 per pixel,
			// fits within three quarters of the pixel budget worked out from free memory.
			reqWidth -= 50;
			reqHeight -= 50;
		}

		int inSampleSize = 1;

		/* 根据屏的大小和图片大小计算出缩放比例*/
		if (height > reqHeight || width > reqWidth) {

			// Example: a 2000x1000 image with a 500x500 request gives ratios 4 and 2, and the
			// smaller one, 2, is used.
			final int heightRatio = Math.round((float) height
					/ (float) reqHeight);
			final int widthRatio = Math.round((float) width / (float) reqWidth);

			
			/*水平和垂直方向选择最小的比例作为缩放比例，这样能保证图片在X或Y轴方向完全显示*/
			inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
			
		}
		
		// A side much smaller than requested rounds to 0 (width 100 against 500 gives 0.2, then
		// 0), which falls back to no scaling.
		if(inSampleSize==0){
			return 1;
		}

		Log.e("BitmapUtil","inSampleSize="+inSampleSize);
		return inSampleSize;
	}

	/**
	 * 根据路径生成对应的缩略图后返回Bitmap
	 * 
	 * @param pathName
	 *            图片文件的路径
	 * @param reqWidth
	 *            需要显示的图片的宽度
	 * @param reqHeight
	 *            需要显示的图片的高度
	 * @return
	 */
	public static Bitmap decodeBitmapFromPath(String pathName, int reqWidth,
			int reqHeight) {

		final BitmapFactory.Options options = new BitmapFactory.Options();

		// This pass fills outWidth and outHeight without loading pixels, which
		// calculateInSampleSize needs.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(pathName, options);

		options.inSampleSize = calculateInSampleSize(options, reqWidth,
				reqHeight);

		// Must be cleared, or the second decode would also return no bitmap.
		options.inJustDecodeBounds = false;

		return BitmapFactory.decodeFile(pathName, options);
	}
}
