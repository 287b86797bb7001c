/*
 * Wraps the wheel picker as a React Native view. The picker displays the WheelItem list that the
 * manager supplies along with a value-keyed data map. Each item selection the picker reports
 * becomes a WheelSelectEvent on the UI manager's event dispatcher. The latest scroll state is kept
 * so the view manager can skip programmatic selection while the wheel is moving.
 */
package com.ralrorix.picker.view;

import android.graphics.Canvas;

import com.aigestudio.wheelpicker.WheelPicker;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.uimanager.UIManagerModule;
import com.facebook.react.uimanager.events.EventDispatcher;

import java.util.LinkedHashMap;

public class CustomWheelPicker extends WheelPicker {

    private final EventDispatcher eventDispatcher;
    private int state = 0; // 记录滚轮状态
    /**
     * Keyed by item value in list order. It is null until the manager first sets data, and the
     * selection listener drops events until then.
     */
    private LinkedHashMap<String, WheelItem> wheelDataMap;

    public CustomWheelPicker(ReactContext reactContext) {
        super(reactContext);
        eventDispatcher = reactContext.getNativeModule(UIManagerModule.class).getEventDispatcher();
        setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(WheelPicker picker, Object data, int position) {
                // Drops a selection that arrives before any data map is set, that carries
                // something other than a WheelItem, or whose position lies past the map's size.
                if (data instanceof WheelItem && null != wheelDataMap && position < wheelDataMap.size()) {
                    eventDispatcher.dispatchEvent(new WheelSelectEvent(getId(), (WheelItem) data));
                }
            }
        });
        setOnWheelChangeListener(new OnWheelChangeListener() {
            @Override
            public void onWheelScrolled(int offset) {
            }

            @Override
            public void onWheelScrollStateChanged(int scrollState) {
                state = scrollState;
            }

            @Override
            public void onWheelSelected(int position) {
            }
        });
    }

    public int getState() {
        return state;
    }

    public LinkedHashMap<String, WheelItem> getWheelDataMap() {
        return wheelDataMap;
    }

    public void setWheelDataMap(LinkedHashMap<String, WheelItem> map) {
        wheelDataMap = map;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // 捕获绘制时的异常，避免崩溃
        try {
            super.onDraw(canvas);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
