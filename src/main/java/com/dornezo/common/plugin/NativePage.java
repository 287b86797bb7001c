package com.dornezo.common.plugin;

/** Native pages a Cordova page opens; they report back with this result code. */
public class NativePage {

	public static final int NATIVE_ACTIVITY_REQ_CODE = 9001;
}
