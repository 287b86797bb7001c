/*
 * A scanning screen that checks scanned barcodes against a task's detail rows and counts them up.
 * Body rows and already-recorded barcode entries arrive as JSON strings in the intent extras, are
 * parsed into maps, and are shown through ScanCellAdapter. Each code delivered to scanResult, or
 * typed in by a scanner gun as a key-event string, goes through getBarcodeAndBodyDataByScanCode.
 * That method either matches an existing barcode entry exactly or matches the code's #-separated
 * segments against each row's rule, then creates or counts entries. Counts live in the shared
 * maps: updateData raises them, setScanResult sums them into the status text, and finish() writes
 * both lists back as JSON into the result intent.
 */
package com.dornezo.common.scancode.scm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.input.InputManager;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Display;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.Result;
import com.uftobacco.common.yytcommonlib.R;
import com.dornezo.common.custom.YCAppsActivity;
import com.dornezo.common.plugin.NativePage;
import com.dornezo.common.scancode.zxing.ScanListener;
import com.dornezo.common.scancode.zxing.ScanManager;
import com.dornezo.common.scancode.zxing.decode.Utils;
import com.dornezo.common.util.YCPubUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own ScanManager listener, toolbar click handler and ScanCellAdapter callback, so all
 * three routes change the same two lists.
 */
public class SCMCommonScanActivity extends Activity implements ScanListener, View.OnClickListener, ScanCellAdapter.UpdateBarcodeDataInterface {
    final static String TAG = "SCMCommonScanActivity";

    ScanCellAdapter m_adapter;
    ListView m_listview;
    SurfaceView scanPreview = null;
    TextView scanStatus;
    View scanContainer;
    View scanCropView;
    ImageView scanLine;

    TextView iv_light;
    TextView qrcode_g_gallery;
    ImageView authorize_return;
    ImageView scan_help;
    ImageView scan_image;
    TextView finishscan;
    /**
     * Request code for the gallery chooser; onActivityResult acts on this code only.
     */
    final int PHOTOREQUESTCODE = 1111;

    ScanManager scanManager;

    private SeekBar mZoomSeekBar;

    /**
     * Values of a body row's ibarcodetype; coverJsonObjToMap keeps that field an int so these
     * comparisons and the (int) casts work.
     */
    private final int IBARCODETYPE_SAME = 0;// 同码相同
    private final int IBARCODETYPE_DETAIL_SURE = 1;// 明细存在
    private final int IBARCODETYPE_DETAIL_NOSURE = 2;// 明细不存在

    /**
     * Body rows and barcode entries as key/value maps; scans change them in place and finish()
     * serializes them back.
     */
    List<Map<String, Object>> m_bodyDataList = new ArrayList<Map<String, Object>>();
    List<Map<String, Object>> m_barcodeDataList = new ArrayList<Map<String, Object>>();
    /**
     * Stays true only when no body row has type 0 or 2; it then sends every scan down the
     * exact-match path instead of rule matching.
     */
    private boolean hasBarCodeData = true;
    /**
     * Separator for both barcode segments and row rules.
     */
    private final String SPLITCONS = "#";
    /**
     * Body rows keyed by pk_task_b; a later row with the same key replaces the earlier one.
     */
    Map<String, Map<String, Object>> pk_task_bMap = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Parses both JSON extras before initView, so m_bodyDataList already holds the rows when
        // the adapter is built over it.
        jsonToMap(getIntent().getExtras().getString("body_data"), getIntent().getExtras().getString("barcode_data"));
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.setContentView(R.layout.scm_activity_scan_code);
        scanStatus = ((TextView) findViewById(R.id.scm_scan_toolbar_scanstatus));
        initView();
        scanPreview = (SurfaceView) findViewById(R.id.scm_scan_capture_preview);
        scanContainer = findViewById(R.id.scm_scan_capture_container);
        scanCropView = findViewById(R.id.scm_scan_capture_crop_view);
        scanLine = (ImageView) findViewById(R.id.scm_scan_capture_scan_line);
        scan_image = (ImageView) findViewById(R.id.scm_scan_scan_image);

        qrcode_g_gallery = (TextView) findViewById(R.id.scm_scan_qrcode_g_gallery);
        qrcode_g_gallery.setOnClickListener(this);

        authorize_return = (ImageView) findViewById(R.id.scm_scan_authorize_return);
        authorize_return.setOnClickListener(this);

        scan_help = (ImageView) findViewById(R.id.scm_scan_scan_help);
        scan_help.setOnClickListener(this);
        finishscan = (TextView) findViewById(R.id.scm_scan_button_scanfinish);
        finishscan.setOnClickListener(this);
        iv_light = (TextView) findViewById(R.id.iv_light);
        iv_light.setOnClickListener(this);

        // The anonymous subclass hides the captured still once ScanManager has handled each
        // decode.
        scanManager = new ScanManager(this, scanPreview, scanContainer, scanCropView, scanLine, this, null) {
            @Override
            public void handleDecode(Result rawResult, Bundle bundle) {
                super.handleDecode(rawResult, bundle);
                scan_image.setVisibility(View.INVISIBLE);
            }
        };
        // Shows the initial totals, including counts already present in the passed body rows.
        setScanResult();
    }

    /**
     * @param bodyString        表体数据 json 字符串
     * @param barcodeDataString 条码数据 json 字符串
     * @description json字符串转为map
     */
    private void jsonToMap(String bodyString, String barcodeDataString) {
        try {
            // The same map object goes into m_bodyDataList and pk_task_bMap, so a count raised
            // through one is seen through the other.
            JSONArray array = new JSONArray(bodyString);
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                Map<String, Object> map = coverJsonObjToMap(obj);
                m_bodyDataList.add(map);
                String pk_task_b = (String) map.get("pk_task_b");
                // The (int) cast relies on coverJsonObjToMap leaving ibarcodetype an Integer; a
                // row without that key throws a NullPointerException while unboxing.
                int ibarcodetype = (int) map.get("ibarcodetype");
                if (ibarcodetype == IBARCODETYPE_SAME || ibarcodetype == IBARCODETYPE_DETAIL_NOSURE) {
                    hasBarCodeData = false;
                }
                pk_task_bMap.put(pk_task_b, map);

            }

            // 初始化已经扫描过的数据
            JSONArray barcodeArray = new JSONArray(barcodeDataString);
            if (barcodeArray.length() != 0) {
                for (int i = 0; i < barcodeArray.length(); i++) {
                    JSONObject obj = barcodeArray.getJSONObject(i);
                    Map<String, Object> map = coverJsonObjToMap(obj);
                    m_barcodeDataList.add(map);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 把json 转换为map
     */
    private Map<String, Object> coverJsonObjToMap(JSONObject jsonObject) {
        Map<String, Object> map = new HashMap<String, Object>();
        try {
            Iterator<String> keyIter = jsonObject.keys();
            String key;
            Object value;
            while (keyIter.hasNext()) {
                key = keyIter.next();
                value = jsonObject.get(key);
                // Widens every Integer except ibarcodetype to Double, e.g. a JSON 3 becomes 3.0,
                // because updateData and setScanResult cast quantities with (double), which fails
                // on an Integer. Values already parsed as Double pass through unchanged.
                if (value instanceof Integer) {
                    if (!key.equals("ibarcodetype")) {
                        value = Double.valueOf(String.valueOf(value));
                    }
                }
                map.put(key, value);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return map;
    }

    @Override
    public void onResume() {
        super.onResume();
        scanManager.onResume();
        // Stays GONE until a scan result makes it visible again.
        scan_image.setVisibility(View.GONE);
    }

    @Override
    public void onPause() {
        super.onPause();
        scanManager.onPause();
    }

    @Override
    public void scanResult(Result rawResult, Bundle bundle) {
        // Outside continuous mode, decodes the frame bytes from the bundle into a mutable
        // ARGB_8888 copy and shows it; without bytes the view gets a null bitmap.
        if (!scanManager.isScanning()) {// 如果非连扫，显示扫码预览，否则保留上一帧画面
            scan_image.setVisibility(View.VISIBLE);
            byte[] bytes = bundle.getByteArray("barcode_bitmap");
            Bitmap barcode =
                    bytes != null
                            ? BitmapFactory.decodeByteArray(bytes, 0, bytes.length, null).copy(Bitmap.Config.ARGB_8888, true)
                            : null;
            scan_image.setImageBitmap(barcode);
        }
        scan_image.setVisibility(View.VISIBLE);
        // The decoded text takes the same path as scanner-gun input.
        getBarcodeAndBodyDataByScanCode(rawResult.getText());
    }


    /**
     * @param barcode 扫码返回值
     * @description 根据扫码返回值返回表体与条码中的数据 isnew 新建标记
     * 途径1 ： 扫码与数据中的条码相同 不会有新建产生 只有重复扫码报错
     * 途径2 ： 扫码与数据中的条码码段有相同，按表体的条码规则匹配后新建或更新条码数据
     */
    private void getBarcodeAndBodyDataByScanCode(String barcode) {
        // 同码相同 ibarcodetype == 0 只在初始化条码完整 + 已经保存过
        if (hasBarCodeData) {
            // Exact path: finds the first entry whose vbarcode equals the code, counts it against
            // its row through updateData and scrolls the list to that row. A code matching no
            // entry changes nothing, but totals are still refreshed and the preview restart still
            // runs.
            for (Map<String, Object> map : m_barcodeDataList) {
                String vbarcode = (String) map.get("vbarcode");
                if (!barcode.equals(vbarcode)) {
                    continue;
                }
                String pk_task_b = (String) map.get("pk_task_b");
                for (int i = 0; i < m_bodyDataList.size(); i++) {
                    if (pk_task_b.equals(m_bodyDataList.get(i).get("pk_task_b"))) {
                        Map<String, Object> bodyMap = m_bodyDataList.get(i);
                        updateData(bodyMap, map);
                        m_listview.smoothScrollToPosition(i);
                        break;
                    }
                }
                // Stops at the first matching entry, so later entries with the same vbarcode are
                // never counted here.
                break;
            }
        }
        else {
            // 数据中的条码是码段
            // 遍历表体数据 创建条码数据
            for (int i = 0; i < m_bodyDataList.size(); i++) {
                Map<String, Object> bodyMap = m_bodyDataList.get(i);
                String barcodeRule = (String) bodyMap.get("vbarcoderule");
                // String.split drops trailing empty pieces, so a rule "A#B#" splits to [A, B] with
                // length 2.
                String[] barcodeParts = barcode.split(SPLITCONS);
                if (YCPubUtils.isEmpty(barcodeRule)) {
                    continue;
                }
                String[] barcodeRules = barcodeRule.split(SPLITCONS);
                // A code with fewer segments than the rule skips the row, which also keeps
                // barcodeParts[j] in range in the loop below.
                if (barcodeParts.length < barcodeRules.length) {
                    continue;
                }
                // 是否进入createBarcodeData 创建条码
                boolean enterFlag = true;
                // Example: rule "A##C" gives [A, , C] and code "A#77#C#9" gives [A, 77, C, 9].
                // Segment 0 matches, the empty rule segment is skipped and segment 2 matches, so
                // the row takes the code. Code "B#77#C" fails at segment 0.
                for (int j = 0; j < barcodeRules.length; j++) {
                    String ruleStr = barcodeRules[j];
                    // ruleStr 为空 不参与比较
                    if (YCPubUtils.isEmpty(ruleStr)) {
                        continue;
                    }
                    // 条码片段一致则继续比较
                    if (ruleStr.equals(barcodeParts[j])) {
                        continue;
                    }
                    enterFlag = false;
                    break;
                }
                // Every matching row gets the code, not only the first.
                if (enterFlag) {
                    // 根据逐条规则 创建 条码数据
                    createBarcodeData(bodyMap, barcode);
                }
            }
        }
        // Totals, list refresh and preview restart run on both paths, whatever the match result.
        setScanResult();
        m_adapter.notifyDataSetChanged();
        afterScan();
    }

    /**
     * Adds or counts one scanned code for one body row. An entry with the same vbarcode blocks
     * creation; for type 2 it raises the repeat toast, and for type 0 the existing entry is
     * counted again. Otherwise a new entry is built from the row, counted once and appended.
     */
    private void createBarcodeData(Map<String, Object> bodyMap, String barcode) {
        boolean create = true;
        int ibarcodetype = (int) bodyMap.get("ibarcodetype");
        for (int i = 0; i < m_barcodeDataList.size(); i++) {
            Map<String, Object> barcodeMap = m_barcodeDataList.get(i);
            String vbarcode = (String) barcodeMap.get("vbarcode");

            // Entries are matched on vbarcode alone, so an entry recorded under another row also
            // blocks creation, and for type 0 it is counted against this row's bodyMap.
            if (barcode.equals(vbarcode)) {
                create = false;
                // 创建过 同码再扫报错
                if (ibarcodetype == IBARCODETYPE_DETAIL_NOSURE) {
                    repeatScanError();
                }
                // 扫码相同 重复添加
                if (ibarcodetype == IBARCODETYPE_SAME) {
                    updateData(bodyMap, barcodeMap);
                }
            }
        }
        // A type 1 row counts only the barcodes its document lists, as on the exact-match path;
        // an entry for a new barcode would have no quantities to count against.
        if (create && ibarcodetype != IBARCODETYPE_DETAIL_SURE) {// 没创建过，创建
            // New entries are flagged isnew "Y" and start at zero scanned, copying keys and the
            // conversion rate from the row.
            Map<String, Object> newBarcodeMap = new HashMap<>();
            newBarcodeMap.put("isnew", "Y");
            newBarcodeMap.put("pk_task_b", bodyMap.get("pk_task_b"));
            newBarcodeMap.put("pk_task", bodyMap.get("pk_task"));
            newBarcodeMap.put("isastunitctrl", bodyMap.get("isastunitctrl"));
            newBarcodeMap.put("nscannum", 0.0);
            newBarcodeMap.put("nscanauximeasnum", 0.0);
            newBarcodeMap.put("measconvrate", bodyMap.get("measconvrate"));
            newBarcodeMap.put("vbarcode", barcode);
            // Type 0 takes the row's own targets, so one code covers the whole row quantity. Type
            // 2 targets one unit: with auxiliary control "Y" that is 1 auxiliary unit and nnum
            // equal to measconvrate (rate 12 gives 12.0), otherwise 1.0 main unit.
            if (ibarcodetype == IBARCODETYPE_SAME) {
                newBarcodeMap.put("nnum", bodyMap.get("nnum"));
                newBarcodeMap.put("auximeasnum", bodyMap.get("auximeasnum"));
            }
            else if (ibarcodetype == IBARCODETYPE_DETAIL_NOSURE) {
                if ("Y".equals((String) newBarcodeMap.get("isastunitctrl"))) {
                    newBarcodeMap.put("auximeasnum", 1.0);
                    newBarcodeMap.put("nnum", newBarcodeMap.get("measconvrate"));
                }
                else {
                    newBarcodeMap.put("nnum", 1.0);
                }
            }
            // Counted before it is appended, so the first scan already takes the entry to 1 of its
            // target.
            updateData(bodyMap, newBarcodeMap);
            m_barcodeDataList.add(newBarcodeMap);
        }
    }

    private void afterScan() {
        // Posts restart_preview to ScanManager's handler 2000 ms later, so the preview restart
        // waits two seconds after each processed code.
        scanManager.getHandler().sendEmptyMessageDelayed(R.id.restart_preview, 2000L);
    }

    /**
     * Counts one scan against a barcode entry and its body row. It counts in auxiliary units when
     * the entry's isastunitctrl is "Y" and in main units otherwise. An entry already at its target
     * gets the repeat toast, and neither map changes.
     */
    private void updateData(Map<String, Object> bodyMap, Map<String, Object> barcodeMap) {
        // 如果 启用辅单位 按辅单位数量累加已扫数量
        if ("Y".equals((String) barcodeMap.get("isastunitctrl"))) {
            // Example: entry target 3 aux units, scanned 1, rate 10. Scanned becomes 2 and
            // nscannum 10*2 = 20. At 3 the finish flag is set and nscannum copies nnum directly
            // instead of multiplying.
            double auximeasnum = (double) barcodeMap.get("auximeasnum");
            double nscanauximeasnum = (double) barcodeMap.get("nscanauximeasnum");
            if (auximeasnum > nscanauximeasnum) {
                nscanauximeasnum++;
                barcodeMap.put("nscanauximeasnum", nscanauximeasnum);
                if (nscanauximeasnum == auximeasnum) {
                    barcodeMap.put("isscanfinish", "Y");
                    barcodeMap.put("nscannum", barcodeMap.get("nnum"));
                }
                else {
                    // Uses the row's measconvrate for the entry's main-unit count.
                    barcodeMap.put("nscannum", (double) bodyMap.get("measconvrate") * nscanauximeasnum);
                }
                // The row is raised whenever the entry accepted the scan; only exact equality with
                // the row's target sets its isscanfinish.
                auximeasnum = (double) bodyMap.get("auximeasnum");
                nscanauximeasnum = (double) bodyMap.get("nscanauximeasnum");
                nscanauximeasnum++;
                bodyMap.put("nscanauximeasnum", nscanauximeasnum);
                if (auximeasnum == nscanauximeasnum) {
                    bodyMap.put("isscanfinish", "Y");
                    bodyMap.put("nscannum", bodyMap.get("nnum"));
                }
                else {
                    bodyMap.put("nscannum", (double) bodyMap.get("measconvrate") * nscanauximeasnum);
                }
            }
            else {
                // 报错
                repeatScanError();
            }
        }
        else {
            // Main-unit case: entry nnum 5 with nscannum 4 becomes 5 and is marked finished, and
            // the row's nscannum rises by one as well.
            double nnum = (double) barcodeMap.get("nnum");
            double nscannum = (double) barcodeMap.get("nscannum");
            if (nnum > nscannum) {
                nscannum = nscannum + 1;
                barcodeMap.put("nscannum", nscannum);
                if (nnum == nscannum) {
                    barcodeMap.put("isscanfinish", "Y");
                }
                // 扫码 单位一致 ++
                nnum = (double) bodyMap.get("nnum");
                nscannum = (double) bodyMap.get("nscannum");
                nscannum = nscannum + 1;
                bodyMap.put("nscannum", nscannum);
                if (nscannum == nnum) {
                    bodyMap.put("isscanfinish", "Y");
                }
            }
            else {
                // 报错
                repeatScanError();
            }

        }
    }

    /**
     * @description 重复扫码报错
     */
    private void repeatScanError() {
        // Places the toast near the top, offset by a sixth of the display height, e.g. 320 px on a
        // 1920 px display.
        Display display = getWindowManager().getDefaultDisplay();
        Toast toast = Toast.makeText(this, "重复扫码！！！！！", Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.TOP, 0, display.getHeight() / 6);
        toast.show();
    }

    /**
     * 如果捕获过程中出现异常，将在此处抛出
     *
     * @param e
     */
    @Override
    public void scanError(Exception e) {
        Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        // Only errors whose message starts with the prefix checked here also hide the preview.
        if (e.getMessage() != null && e.getMessage().startsWith("相机")) {
            scanPreview.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * 调出系统相册
     */
    public void showPictures(int requestCode) {
        // Wraps the image picker in a chooser; the pick returns through onActivityResult under the
        // given request code.
        Intent innerIntent = new Intent(Intent.ACTION_GET_CONTENT); // "android.intent.action.GET_CONTENT"
        innerIntent.setType("image/*");
        Intent wrapperIntent = Intent.createChooser(innerIntent, "选择二维码图片");
        startActivityForResult(wrapperIntent, requestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case PHOTOREQUESTCODE:
                    // Resolves the picked URI to a file path through MediaStore's DATA column,
                    // falling back to Utils.getPath when that column is null. The path then goes
                    // to ScanManager for decoding. A null or empty cursor leaves the pick ignored.
                    String[] proj = {MediaStore.Images.Media.DATA};
                    // 获取选中图片的路径
                    Cursor cursor = getContentResolver().query(data.getData(), proj, null, null, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                        String photo_path = cursor.getString(column_index);
                        if (photo_path == null) {
                            photo_path = Utils.getPath(getApplicationContext(), data.getData());
                        }
                        cursor.close();
                        scanManager.scanningImage(photo_path);
                    }
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.scm_scan_qrcode_g_gallery) {
            showPictures(PHOTOREQUESTCODE);
        }
        else if (v.getId() == R.id.iv_light) {
            scanManager.switchLight();
        }
        else if (v.getId() == R.id.scm_scan_authorize_return) {
            // Both the back and the finish buttons go through finish(), so either way the counts
            // are returned to the caller.
            finish();
        }
        else if (v.getId() == R.id.scm_scan_scan_help) {
            jumpToHelp();
        }
        else if (v.getId() == R.id.scm_scan_button_scanfinish) {
            finish();
        }

    }

    private void jumpToHelp() {
        Intent mIntent = new Intent(getApplicationContext(), YCAppsActivity.class);
        mIntent.putExtra("url", "page/Signin.html");
        // Its result, under request code 11111, matches no case in onActivityResult.
        startActivityForResult(mIntent, 11111);
    }

    private void initView() {
        m_listview = (ListView) findViewById(R.id.scm_scan_listview);
        // Registers this activity as the adapter's updateBarcodeData callback.
        m_adapter = new ScanCellAdapter(this, m_bodyDataList);
        m_adapter.setUpdateBarcodeDataInterface(this);
        m_listview.setAdapter(m_adapter);
        m_adapter.notifyDataSetChanged();
    }

    private void setScanResult() {
        // NOTSCANNUM sums targets, not remaining amounts. Each row adds auxiliary figures when
        // isastunitctrl is "Y", and main ones otherwise. Example: one row at aux 2 of 3 and one at
        // main 4 of 5 give 8 to scan and 6 scanned.
        double NOTSCANNUM = 0;
        double SCANNUM = 0;
        for (Map<String, Object> map : m_bodyDataList) {
            if ("Y".equals((String) map.get("isastunitctrl"))) {
                SCANNUM = SCANNUM + (double) map.get("nscanauximeasnum");
                NOTSCANNUM = NOTSCANNUM + (double) map.get("auximeasnum");
            }
            else {
                SCANNUM = SCANNUM + (double) map.get("nscannum");
                NOTSCANNUM = NOTSCANNUM + (double) map.get("nnum");
            }
        }
        TextView scanStatus = (TextView) findViewById(R.id.scm_scan_toolbar_scanstatus);
        scanStatus.setText("待扫码数量:" + getDoubleString(NOTSCANNUM) + "\n" + "已扫码数量:" + getDoubleString(SCANNUM));
    }

    /**
     * Double向上取整后转换为string
     *
     * @param arg
     * @return
     */
    private String getDoubleString(Double arg) {
        // Rounds up before formatting, so 6.2 shows as 7 and 4.0 as 4; the pattern has no grouping
        // separators.
        DecimalFormat df = new DecimalFormat("###################.###########");
        return df.format(Math.ceil(arg));
    }

    @Override
    public void updateBarcodeData(Map<String, Object> updateMap) {
        // Copies the row's finish flag and both scanned counts onto every barcode entry with the
        // same pk_task_b, so two entries under one row both end up holding the row's totals.
        String pk_task_b = (String) updateMap.get("pk_task_b");
        // 更新条码数据
        for (Map<String, Object> map : m_barcodeDataList) {
            if (pk_task_b.equals(map.get("pk_task_b"))) {
                // 把扫码结束标记与扫码数量同步到条码数据中
                map.put("isscanfinish", updateMap.get("isscanfinish"));
                map.put("nscannum", updateMap.get("nscannum"));
                map.put("nscanauximeasnum", updateMap.get("nscanauximeasnum"));
            }
        }
        setScanResult();
    }

    // 扫码枪收集数据
    @Override
    public boolean dispatchKeyEvent(KeyEvent keyEvent) {
        Configuration cfg = this.getResources().getConfiguration();
        System.out.print(cfg.keyboard);
        // A scanner acting as a keyboard can deliver a whole string as one ACTION_MULTIPLE event
        // with KEYCODE_UNKNOWN, and that string is treated as one barcode. Every event, handled or
        // not, still goes on to the default dispatch.
        if (keyEvent.getAction() == KeyEvent.ACTION_MULTIPLE && keyEvent.getKeyCode() == KeyEvent.KEYCODE_UNKNOWN) {
            String characters = keyEvent.getCharacters();
            if (characters != null && !characters.isEmpty()) {
                // 获取条码信息处理
                getBarcodeAndBodyDataByScanCode(characters);
            }
        }
        keyEvent.getCharacters();
        return super.dispatchKeyEvent(keyEvent);
    }

    @Override
    public void finish() {
        // Serializes every body row, and the barcode entries if there are any, into JSON array
        // strings under bodydata and barcodedata. They are sent back with
        // NativePage.NATIVE_ACTIVITY_REQ_CODE as the result code. On a JSONException no result is
        // set, but the activity still closes.
        Intent intent = new Intent();
        try {
            JSONArray array = new JSONArray();
            for (Map<String, Object> map : m_bodyDataList) {
                JSONObject obj = new JSONObject();
                for (String key : map.keySet()) {
                    obj.put(key, map.get(key));
                }
                array.put(obj);
            }
            intent.putExtra("bodydata", array.toString());
            // 重新整理条码明细中部分数据
            if (!YCPubUtils.isEmpty(m_barcodeDataList)) {
                JSONArray barcodeArray = new JSONArray();
                for (Map<String, Object> barcodeMap : m_barcodeDataList) {
                    JSONObject obj = new JSONObject();
                    for (String key : barcodeMap.keySet()) {
                        obj.put(key, barcodeMap.get(key));
                    }
                    barcodeArray.put(obj);
                }
                intent.putExtra("barcodedata", barcodeArray.toString());

            }
            setResult(NativePage.NATIVE_ACTIVITY_REQ_CODE, intent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        super.finish();

    }

    private void detectUsbDeviceWithInputManager() {
        InputManager mIm = (InputManager) getSystemService(Context.INPUT_SERVICE);
        final int[] ids = mIm.getInputDeviceIds();
        for (int id : ids) {
            InputDevice dev = mIm.getInputDevice(id);
            //是外接键盘
            if ((dev.getKeyboardType() == InputDevice.KEYBOARD_TYPE_NON_ALPHABETIC)) {

            }
        }
    }


}
