package com.dornezo.common.util;

import android.content.Context;

import com.uftobacco.common.yytcommonlib.R;

import java.lang.reflect.Field;

public class ResDrawableImgUtil {
	public static final String FILE_EXTENSION_SEPARATOR = ".";
	/**
	 * 用方法
	 */
	public static int getResourceIdByIdentifier(Context context,
			String filename_ext) {
		String name = filename_ext;
		// Only the last extension is dropped, e.g. "a.b.png" looks up "a.b".
		int separatorIndex = name.lastIndexOf(FILE_EXTENSION_SEPARATOR);
		if (separatorIndex != -1) { // in case of simple file name without a
									// separator
			name = filename_ext.substring(0, separatorIndex);
		}
		// getIdentifier returns 0 when no drawable has that name; callers test for -1, as with
		// getResourceIdByReflect.
		int id = context.getResources().getIdentifier(name, "drawable",
				context.getPackageName());
		return id == 0 ? -1 : id;
	}

	/**
	 * 用反射
	 * 
	 * @param filename_ext
	 */
	public static int getResourceIdByReflect(String filename_ext) {
		String name = filename_ext;
		int separatorIndex = name.lastIndexOf(FILE_EXTENSION_SEPARATOR);
		if (separatorIndex != -1) { // in case of simple file name without a
									// separator
			name = filename_ext.substring(0, separatorIndex);
		}
		int i = -1;
		// Any lookup failure returns -1, unlike the 0 from getResourceIdByIdentifier.
		try {
			Field field = R.drawable.class.getField(name);
			// The field is static, so the argument to getInt is ignored.
			i = field.getInt(field.getName());
		} catch (Exception ex) {
			i = -1;
		}
		return i;
	}

	public static String getResourceName(Context context, int resId) {
		return context.getResources().getResourceName(resId);
	}
}
