package com.dornezo.common.scancode.zxing.utils;

/** Facts about the running app that the scanner sizes its work by. */
public class ApplicationUtil {

	/** Memory still free to this process when the scanner was loaded, in MB. */
	public static final long FREE_MEMORY;

	static {
		Runtime runtime = Runtime.getRuntime();
		FREE_MEMORY = (runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory())) / (1024 * 1024);
	}
}
