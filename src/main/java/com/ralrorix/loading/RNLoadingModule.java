/*
 * Exposes a single spinner HUD to JavaScript as "RNLoading". Calling show creates and displays one
 * and keeps it in the field, and hide dismisses it. Only the most recent HUD is referenced. The
 * HUD is built on the current activity when there is one, otherwise on the application context.
 */
package com.ralrorix.loading;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.kaopiz.kprogresshud.KProgressHUD;

public class RNLoadingModule extends ReactContextBaseJavaModule {
    private final ReactApplicationContext reactContext;
    /**
     * Null until the first show. It keeps the last HUD even after dismissal.
     */
    private KProgressHUD mKProgressHUD;

    public RNLoadingModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @Override
    public String getName() {
        return "RNLoading";
    }

    @ReactMethod
    public void hide() {
        // Does nothing if show was never called or the HUD is already gone, so repeated hides are
        // harmless.
        if (mKProgressHUD != null && mKProgressHUD.isShowing()) {
            mKProgressHUD.dismiss();
        }
    }

    @ReactMethod
    public void show(String message, boolean isCancel) {
        try {
            // While the current HUD is showing, show returns early, so a new message or cancel
            // flag is ignored.
            if (mKProgressHUD != null && mKProgressHUD.isShowing()) {
                return;
            }
            // Any failure while building or showing is caught and printed, so the JavaScript call
            // never throws. The field keeps its old value in that case.
            mKProgressHUD = KProgressHUD.create(getCurrentActivity() == null ?
                            getReactApplicationContext() : getCurrentActivity())
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setLabel(message)
                    .setCancellable(isCancel)
                    .setAnimationSpeed(2)
                    .setDimAmount(0.5f)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
