/*
 * Binds a list of row maps to scan rows that show a name, a code, an expected count and a scanned
 * count, with minus and plus buttons. Each map names its own count keys: "vscanfield" gives the
 * key of the scanned count and "vcomparefield" the key of the expected count. getView reads those
 * keys and stores 0.0 when the scanned count is empty. A click changes the count in the shared
 * map, passes the map to the registered UpdateBarcodeDataInterface and calls notifyDataSetChanged
 * to redraw. Enabled buttons call that callback with no null check, so
 * setUpdateBarcodeDataInterface must be called before any click.
 */
package com.dornezo.common.scancode.scm;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.uftobacco.common.yytcommonlib.R;
import com.dornezo.common.util.YCPubUtils;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 扫码列表适配器
 */

public class ScanCellAdapter extends BaseAdapter {

    /**
     * Held as given, not copied, so button clicks change the caller's own maps; count values are
     * read back with casts to Double.
     */
    private List<Map<String, Object>> dataList;

    private Context context;

    /**
     * Holder of the row being bound; getView replaces it on every call.
     */
    private ViewHolder vh;

    /**
     * Gets each row map right after a minus or plus click has changed it.
     */
    private UpdateBarcodeDataInterface barcodeInterface;

    /**
     * Caches a row's child views and is kept as the inflated view's tag, so a recycled view skips
     * the findViewById lookups.
     */
    class ViewHolder {
        /**
         * 商品名称
         */
        TextView invname;
        /**
         * 商品编码
         */
        TextView cinventorycode;
        /**
         * 应扫数量
         */
        TextView totalcount;
        /**
         * 已扫数量
         */
        TextView num;
        /**
         * 减
         */
        TextView reduce;
        /**
         * 加
         */
        TextView add;
    }

    public ScanCellAdapter(Context context, List<Map<String, Object>> dataList) {
        this.context = context;
        this.dataList = dataList;
        // Starts with an empty map so getPitchOnMap does not return null before setPitchOnMap is
        // called.
        pitchOnMap = new HashMap<String, Integer>();
    }

    @Override
    public int getCount() {

        // A null list counts as zero rows.
        int len = 0;
        if (dataList != null){
            len = dataList.size();
        }
        return len;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        vh = new ViewHolder();

        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.scm_scan_cell, null);
            vh.invname = (TextView) convertView.findViewById(R.id.scm_scan_invname);
            vh.cinventorycode = (TextView) convertView.findViewById(R.id.scm_scan_cinventorycode);
            vh.totalcount = (TextView) convertView.findViewById(R.id.scm_scan_total_count);
            vh.invname = (TextView) convertView.findViewById(R.id.scm_scan_invname);
            vh.invname = (TextView) convertView.findViewById(R.id.scm_scan_invname);
            vh.num = (TextView) convertView.findViewById(R.id.scm_scan_num);
            vh.reduce = (TextView) convertView.findViewById(R.id.scm_scan_reduce);
            vh.add = (TextView) convertView.findViewById(R.id.scm_scan_add);
            // The tag lets the else branch below reuse the holder when the list hands back a
            // recycled view.
            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }
        // Click handlers read the row index from the button's tag, and it is reset on every bind
        // so a recycled view acts on its current row.
        vh.reduce.setTag(position);
        vh.add.setTag(position);
        if(dataList.size() > 0){
            //取出每一行对应的数据
            Map<String, Object> map = dataList.get(position);
            final String scanNumfield = (String) map.get("vscanfield");
            final String numField = (String) map.get("vcomparefield");
            //分别赋值
            vh.invname.setText((String)map.get("invname"));
            vh.cinventorycode.setText((String)map.get("cinventorycode"));
            // The displayed value is rounded up, so an expected count of 2.3 shows as 3.
            vh.totalcount.setText("应扫码数量:" + getDoubleString((Double)map.get(numField)));
            // Writing 0.0 into the map itself means the Double cast below and the click handlers
            // always find a number for this row.
            if (YCPubUtils.isEmpty(map.get(scanNumfield))){
                map.put(scanNumfield, 0.0);
            }
            vh.num.setText(getDoubleString((Double)map.get(scanNumfield)));
            // Only the exact value "N" disables the buttons; any other value, including a missing
            // one, leaves them enabled.
            if ("N".equals((String) map.get("isenablebutton"))) {
                vh.reduce.setTextColor(Color.parseColor("#FFFFFF"));
                vh.add.setTextColor(Color.parseColor("#FFFFFF"));
                // A recycled row drops the buttons of the row it showed before.
                vh.reduce.setOnClickListener(null);
                vh.add.setOnClickListener(null);
            } else {
                vh.reduce.setTextColor(Color.parseColor("#212121"));
                vh.add.setTextColor(Color.parseColor("#212121"));
                // Minus acts only while the count is above 1, so this button never takes a count
                // to 0 (2 becomes 1, then further clicks do nothing); the row is also marked
                // unfinished.
                vh.reduce.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = (int) v.getTag();
                        Map<String, Object> map1 = dataList.get(position);
                        Double dScanNum = (Double) map1.get(scanNumfield);
                        if (dScanNum > 1){
                            map1.put(scanNumfield,dScanNum - 1);
                            map1.put("isscanfinish", "N");
                            // For the auxiliary-unit field, nscannum is recomputed as the new
                            // count times measconvrate, e.g. 3 at a rate of 10 gives 30.
                            if ("auximeasnum".equals(numField)){
                                Double optqty = (Double) map1.get("measconvrate");
                                map1.put("nscannum", (dScanNum - 1) * optqty);
                            }
                            barcodeInterface.updateBarcodeData(map1);
                            //重新加载数据
                            notifyDataSetChanged();
                        }
                    }
                });
                // Plus acts only when the count is above 0 and below the expected count, so a row
                // at 0 cannot be raised here; e.g. with 5 expected, a count of 4 becomes 5.
                vh.add.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = (int) v.getTag();
                        Map<String, Object> map2 = dataList.get(position);
                        Double dScanNum = (Double) map2.get(scanNumfield);
                        Double dNum = (Double) map2.get(numField);
                        if (dScanNum > 0 && dScanNum < dNum){
                            map2.put(scanNumfield,dScanNum + 1);
                            // Marks the row finished only when the new count equals the expected
                            // count exactly.
                            if (dScanNum + 1 == dNum) {
                                //已扫完条码
                                map2.put("isscanfinish", "Y");
                            }
                            // Same conversion as the minus button, using the increased count.
                            if ("auximeasnum".equals(numField)){
                                Double optqty = (Double) map2.get("measconvrate");
                                map2.put("nscannum", (dScanNum + 1) * optqty);
                            }
                            barcodeInterface.updateBarcodeData(map2);
                            //重新加载数据
                            notifyDataSetChanged();
                        }
                    }
                });

            }
        }

        return convertView;
    }

    /**
     * Not read by getView; callers reach it only through the getter and setter.
     */
    private Map<String, Integer> pitchOnMap;


    public Map<String, Integer> getPitchOnMap() {
        return pitchOnMap;
    }


    /**
     * Copies the entries into a new map, so later changes to the caller's map do not reach the
     * adapter.
     */
    public void setPitchOnMap(Map<String, Integer> pitchOnMap) {
        this.pitchOnMap = new HashMap<String, Integer>();
        this.pitchOnMap.putAll(pitchOnMap);
    }

    /**
     * The owner implements this to act on a row after a minus or plus click.
     */
    public interface UpdateBarcodeDataInterface{

        void updateBarcodeData(Map<String, Object> dataMap);
    }

    public void setUpdateBarcodeDataInterface(UpdateBarcodeDataInterface barcodeInterface){
        this.barcodeInterface = barcodeInterface;
    }


    /**
     * Math.ceil leaves no fraction, so the pattern prints whole numbers without trailing zeros or
     * grouping: 2.1 shows "3", 2.0 shows "2".
     */
    private String getDoubleString(Double sum){
        //向上取整
        return new DecimalFormat("###################.###########").format(Math.ceil(sum));
    }

}
