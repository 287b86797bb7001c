/*
 * Exposes CustomWheelPicker to React Native as YxWheelPicker and maps JS props onto the picker.
 * The data prop becomes a value-keyed map of WheelItem objects, which is stored on the view and
 * also handed to the picker as its display list, so an entry's index matches its list position.
 * The selection props read that map back: selectedIndex is checked against its size, and
 * selectedValue looks up an item's index. Both are skipped while the picker reports a nonzero
 * scroll state, and selections travel back to JS as onValueChange.
 */
package com.ralrorix.picker.view;

import android.view.WindowManager;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.PixelUtil;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public class WheelPickerManager extends SimpleViewManager<CustomWheelPicker> {
    @Override
    public String getName() {
        return "YxWheelPicker";
    }

    @Override
    public Map getExportedCustomDirectEventTypeConstants() {
        // Direct event: an event named CustomWheelPickerSelectEvent reaches the JS component
        // through its onValueChange prop.
        return MapBuilder.of("CustomWheelPickerSelectEvent", MapBuilder.of("registrationName", "onValueChange"));
    }

    @Override
    protected CustomWheelPicker createViewInstance(ThemedReactContext reactContext) {
        CustomWheelPicker wheelPicker = new CustomWheelPicker(reactContext);
        wheelPicker.setLayoutParams(new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT));
        return wheelPicker;
    }

    @ReactProp(name = "atmospheric")
    public void setAtmospheric(CustomWheelPicker wheelPicker, boolean atmospheric) {
        if (null != wheelPicker) {
            wheelPicker.setAtmospheric(atmospheric);
        }
    }

    @ReactProp(name = "cyclic")
    public void setCyclic(CustomWheelPicker wheelPicker, boolean cyclic) {
        if (null != wheelPicker) {
            wheelPicker.setCyclic(cyclic);
        }
    }

    @ReactProp(name = "curved")
    public void setCurved(CustomWheelPicker wheelPicker, boolean curved) {
        if (null != wheelPicker) {
            wheelPicker.setCurved(curved);
        }
    }

    @ReactProp(name = "curtain")
    public void setCurtain(CustomWheelPicker wheelPicker, boolean curtain) {
        if (null != wheelPicker) {
            wheelPicker.setCurtain(curtain);
        }
    }

    @ReactProp(name = "curtainColor", customType = "Color")
    public void setCurtainColor(CustomWheelPicker wheelPicker, int curtainColor) {
        if (null != wheelPicker) {
            wheelPicker.setCurtainColor(curtainColor);
        }
    }

    @ReactProp(name = "data")
    public void setData(CustomWheelPicker wheelPicker, ReadableArray data) {
        // A null array leaves the current list and map untouched.
        if (null != wheelPicker && null != data) {
            LinkedHashMap<String, WheelItem> map = new LinkedHashMap();
            // Counts only new values so an item's index equals its list position: [A, null, B]
            // gives A index 0 and B index 1, and a repeated value keeps its first position.
            int realIndex = 0;
            for (int i = 0; i < data.size(); i++) {
                ReadableMap dataMap = data.getMap(i);
                if (null != dataMap) {
                    WheelItem item = new WheelItem(dataMap, realIndex);
                    WheelItem earlier = map.get(item.getValue());
                    if (null != earlier) {
                        item = new WheelItem(dataMap, earlier.getIndex());
                    } else {
                        realIndex++;
                    }
                    // Putting an existing key replaces its item but keeps the key's original place
                    // in the LinkedHashMap. For [A, B, A] the list shows A then B, and the shown A
                    // carries the later entry's fields with index 0.
                    map.put(item.getValue(), item);
                }
            }
            wheelPicker.setWheelDataMap(map);
            // The list is the map's values in key order, which is why an item's stored index can
            // be passed straight to setSelectedItemPosition.
            wheelPicker.setData(Arrays.asList(map.values().toArray()));
        }
    }

    @ReactProp(name = "indicator")
    public void setIndicator(CustomWheelPicker wheelPicker, boolean indicator) {
        if (null != wheelPicker) {
            wheelPicker.setIndicator(indicator);
        }
    }

    @ReactProp(name = "indicatorColor", customType = "Color")
    public void setIndicatorColor(CustomWheelPicker wheelPicker, int indicatorColor) {
        if (null != wheelPicker) {
            wheelPicker.setIndicatorColor(indicatorColor);
        }
    }

    @ReactProp(name = "indicatorSize")
    public void setIndicatorSize(CustomWheelPicker wheelPicker, int indicatorSize) {
        if (null != wheelPicker) {
            // Converts the dp value from JS to whole pixels for the current density, truncating
            // any fraction; at a density of 2.75, 3 dp becomes 8.25 and then 8.
            wheelPicker.setIndicatorSize((int) PixelUtil.toPixelFromDIP(indicatorSize));
        }
    }

    @ReactProp(name = "itemSpace")
    public void setItemSpace(CustomWheelPicker wheelPicker, int itemSpace) {
        if (null != wheelPicker) {
            // Same dp-to-pixel conversion; 16 dp at density 2 gives 32 px.
            wheelPicker.setItemSpace((int) PixelUtil.toPixelFromDIP(itemSpace));
        }
    }

    @ReactProp(name = "itemTextColor", customType = "Color")
    public void setItemTextColor(CustomWheelPicker wheelPicker, int itemTextColor) {
        if (null != wheelPicker) {
            wheelPicker.setItemTextColor(itemTextColor);
        }
    }

    @ReactProp(name = "itemTextSize")
    public void setItemTextSize(CustomWheelPicker wheelPicker, int itemTextSize) {
        if (null != wheelPicker) {
            wheelPicker.setItemTextSize((int) PixelUtil.toPixelFromDIP(itemTextSize));
        }
    }

    @ReactProp(name = "selectedIndex")
    public void setSelectedIndex(CustomWheelPicker wheelPicker, int selectedIndex) {
        // While the wheel is moving the whole update is skipped, and the value is not kept for
        // later.
        if (null != wheelPicker && wheelPicker.getState() == 0) { // 滚动状态不允许渲染
            LinkedHashMap<String, WheelItem> map = wheelPicker.getWheelDataMap();
            // Only an index below the current item count moves the wheel, so an index sent before
            // any data leaves the wheel where it is.
            if (null != map && selectedIndex < map.size()) {
                wheelPicker.setSelectedItemPosition(selectedIndex);
            }
            // A redraw is requested even when the index was rejected.
            wheelPicker.invalidate();
        }
    }

    @ReactProp(name = "selectedTextColor", customType = "Color")
    public void setSelectedTextColor(CustomWheelPicker wheelPicker, int selectedTextColor) {
        if (null != wheelPicker) {
            wheelPicker.setSelectedItemTextColor(selectedTextColor);
        }
    }

    @ReactProp(name = "selectedValue")
    public void setSelectedValue(CustomWheelPicker wheelPicker, String selectedValue) {
        if (null != wheelPicker && wheelPicker.getState() == 0) { // 滚动状态不允许渲染
            LinkedHashMap<String, WheelItem> map = wheelPicker.getWheelDataMap();
            // Values not in the map are ignored. With data [x, y, z], a value of y finds index 1
            // and moves the wheel to the second row.
            if (null != map && map.containsKey(selectedValue)) {
                WheelItem item = map.get(selectedValue);
                if (null != item) {
                    wheelPicker.setSelectedItemPosition(item.getIndex());
                }
            }
            wheelPicker.invalidate();
        }
    }

    @ReactProp(name = "visibleItemCount")
    public void setVisibleItemCount(CustomWheelPicker wheelPicker, int visibleItemCount) {
        if (null != wheelPicker) {
            wheelPicker.setVisibleItemCount(visibleItemCount);
        }
    }
}
