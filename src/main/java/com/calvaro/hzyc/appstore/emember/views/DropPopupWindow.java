/*
 * Shows a menu built from a JSON array in the "items" extra. Each object's "text" becomes a
 * TextView row, and clicking that row toasts the object's "id". Any touch that reaches the
 * activity itself closes it.
 */
package com.calvaro.hzyc.appstore.emember.views;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calvaro.hzyc.appstore.emember.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DropPopupWindow extends Activity {
    private static final String TAG = "DropPopupWindow";
    private LinearLayout layout;
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.drop_popup_window);
        String items = getIntent().getStringExtra("items");
        try {
            // A malformed items string, or an entry without "text", ends the loop with a log
            // message; rows added before it remain.
            JSONArray itemAry = new JSONArray(items);
            layout = (LinearLayout)findViewById(R.id.main_dialog_layout);
            for (int i = 0; i < itemAry.length(); i ++) {
                // Declared final so that each row's listener reads its own entry.
                final JSONObject item = itemAry.getJSONObject(i);
                TextView view = new TextView(this);
                view.setText(item.getString("text"));
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            Toast.makeText(DropPopupWindow.this.getApplicationContext(), item.getString("id"), Toast.LENGTH_SHORT).show();
                        } catch (JSONException e) {
                            Log.e(TAG, "菜单按钮配置出错。");
                        }
                    }

                });
                layout.addView(view);
            }
        } catch (JSONException e) {
            Log.e(TAG, "菜单按钮配置出错。");
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only touches that no child view consumes arrive here, so clicks on the clickable rows do
        // not close the screen, but touches elsewhere do.
        DropPopupWindow.this.finish();
        return true;
    }

}
