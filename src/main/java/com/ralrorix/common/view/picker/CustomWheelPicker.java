/*
 * Wraps the wheel picker as a React Native view that reports selections to JavaScript. The
 * constructor takes the UIManager event dispatcher and registers both listeners. A selection
 * dispatches a WheelSelectedEvent with this view's id and the chosen item only when the item is a
 * WheelDataItem and the data map has been set. The map comes from setWheelDataMap and is held by
 * reference. Scroll-state changes are kept for getState, and drawing errors are swallowed.
 */
package com.ralrorix.common.view.picker;

import android.graphics.Canvas;

import com.aigestudio.wheelpicker.WheelPicker;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.uimanager.UIManagerModule;
import com.facebook.react.uimanager.events.EventDispatcher;

import java.util.LinkedHashMap;

public class CustomWheelPicker extends WheelPicker {

    private int selectedIndex=0;

    private LinkedHashMap<String, WheelDataItem> wheelDataMap;

    private final EventDispatcher eventDispatcher;

    public CustomWheelPicker(ReactContext reactContext) {
        super(reactContext);

        // Fetched once at construction, so UIManagerModule must already be available on this
        // context.
        this.eventDispatcher = reactContext.getNativeModule(UIManagerModule.class).getEventDispatcher();

        setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(WheelPicker picker, Object data, int position) {

                    if (data instanceof WheelDataItem) {
                        // With no map set, or a position at or past its size, the event is
                        // dropped. For example, with three entries, position 3 sends nothing.
                        if (wheelDataMap != null && position < wheelDataMap.size()) {
                            eventDispatcher.dispatchEvent(new WheelSelectedEvent(getId(), (WheelDataItem) data));
                        }
                    }
            }
        });

        setOnWheelChangeListener(new OnWheelChangeListener() {
            @Override
            public void onWheelScrolled(int offset) {

            }

            @Override
            public void onWheelScrollStateChanged(int scrollState) {
                // getState returns this value. It stays 0 until the scroll state first changes.
                selectedIndex=scrollState;
            }

            @Override
            public void onWheelSelected(int position) {

            }
        });
    }


    public int getState(){
        return selectedIndex;
    }

    public LinkedHashMap<String, WheelDataItem> getWheelDataMap() {
        return wheelDataMap;
    }

    public void setWheelDataMap(LinkedHashMap<String, WheelDataItem> wheelDataMap) {
        this.wheelDataMap = wheelDataMap;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        try {
            // An exception while drawing is printed and that frame is skipped instead of crashing
            // the app.
            super.onDraw(canvas);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
