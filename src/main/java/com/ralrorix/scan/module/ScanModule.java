/*
 * Exposes a React Native method, registered as QRCode, that opens ScanActivity with a "title"
 * extra and returns its result to JavaScript through a promise. startQRCode stores the promise and
 * starts the activity. The listener, registered in the constructor, settles that stored promise
 * when an activity result arrives and then clears it.
 */
package com.ralrorix.scan.module;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.ralrorix.scan.activity.ScanActivity;

public class ScanModule extends ReactContextBaseJavaModule {

    private static final int REQUEST_QR_CODE = 10;
    public final ActivityEventListener mActivityEventListener = new BaseActivityEventListener() {
        @Override
        public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
            if (mPromise != null) {
                if (resultCode == Activity.RESULT_CANCELED) {
                    // A cancelled scan rejects with the cancel result code turned into a string,
                    // which is "0".
                    mPromise.reject(String.valueOf(Activity.RESULT_CANCELED), "user cancel");
                } else if (resultCode == Activity.RESULT_OK) {
                    Uri uri = data.getData();
                    if (uri != null) {
                        mPromise.resolve(uri.toString());
                    }
                }
                // Clearing the field makes later results, with no scan pending, fall through the
                // null check above.
                mPromise = null;

            }
        }


    };
    private Promise mPromise;

    public ScanModule(@NonNull ReactApplicationContext reactContext) {
        super(reactContext);
        // Registering here is what lets the module receive the result of the activity it starts.
        reactContext.addActivityEventListener(mActivityEventListener);
    }
    @ReactMethod
    public void startQRCode(String title ,Promise promise) {
        // Saved for the listener; a second call before a result arrives replaces the earlier
        // promise.
        mPromise = promise;
        Intent intent = new Intent(getCurrentActivity(), ScanActivity.class);
        intent.putExtra("title",title);
        getCurrentActivity().startActivityForResult(intent, REQUEST_QR_CODE);
    }

    @NonNull
    @Override
    public String getName() {
        // JavaScript reaches this module as NativeModules.QRCode.
        return "QRCode";
    }


}
