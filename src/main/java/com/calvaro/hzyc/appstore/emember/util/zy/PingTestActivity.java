/*
 * Runs repeated single pings against an address and shows each result line in a scrolling text
 * area. onCreate builds the list of candidate addresses, taken either from a comma-separated
 * "ipAddrs" extra or from the stored server URL with its scheme and port removed, and puts them in
 * a spinner whose selection fills the address field. The Ping button starts a background worker
 * that runs the system ping binary once per round and posts the matching output line to UIHandler,
 * which appends it on the main thread. Stop, onDestroy and a later Ping end the worker through the
 * shared volatile flag and thread field, which the loop checks every round.
 */
package com.calvaro.hzyc.appstore.emember.util.zy;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.calvaro.hzyc.appstore.emember.R;
import com.calvaro.hzyc.appstore.emember.util.WLUtils;
import com.dornezo.common.util.YCPubUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * ClassName PingTestActivity.java
 *
 * @description ping测试Activity
 */

public class PingTestActivity extends Activity implements View.OnClickListener {

    private static final String TAG = PingTestActivity.class.getSimpleName();

    private Button mPing, mStop, mClear;// 开始ping、停止ping、清除

    private EditText mIpAddr;// 输入的目标地址

    private TextView mTextView;// ping结果展示

    /**
     * Created in onCreate; the worker thread hands each result line to it in a Bundle under the
     * "result" key.
     */
    private UIHandler UIhandler;// 用UI控制文本显示区

    /**
     * 开的thread,
     */
    private volatile Thread thread;

    /**
     * 标志thread是否运行
     */
    private volatile boolean bTheadRun;

    /**
     * Replaced in onCreate by the split address list, which also backs the spinner adapter.
     */
    private String[] addrList = new String[]{"www.baidu.com"};

    private Spinner spinner;
    private ArrayAdapter<String> adapter;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ping_activity);

        // 获取入参（指定初始显示内容）
        String ipAddrStr = getIntent().getStringExtra("ipAddrs");
        if (YCPubUtils.isStringEmpty(ipAddrStr)) {
            ipAddrStr = WLUtils.readWLPref(this, "YCServerURL");
            if (ipAddrStr.contains("http://")) {
                ipAddrStr = ipAddrStr.substring("http://".length());
            }
            if (ipAddrStr.contains("https://")) {
                ipAddrStr = ipAddrStr.substring("https://".length());
            }
            if (ipAddrStr.contains(":")) {
                ipAddrStr = ipAddrStr.substring(0, ipAddrStr.indexOf(":"));
            }
        }

        // A comma-separated value gives one spinner entry per address, so "a.com,b.com" yields two
        // entries; a value without commas yields one.
        addrList = ipAddrStr.split(",");

        mIpAddr = (EditText) findViewById(R.id.ed_ipaddr);
        mTextView = (TextView) findViewById(R.id.ping_content);

        // 让文本显示区可以上下滚动
        mTextView.setMovementMethod(ScrollingMovementMethod.getInstance());

        spinner = (Spinner) findViewById(R.id.spinner1);
        adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, addrList);
        // 设置样式
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // 加载适配器
        spinner.setAdapter(adapter);
        // Picking an entry copies it into the address field, which is what the worker actually
        // pings.
        spinner.setOnItemSelectedListener(new SpinnerSelectedListener());
        spinner.setVisibility(View.VISIBLE);

        mPing = (Button) findViewById(R.id.btPing);
        mStop = (Button) findViewById(R.id.stop);
        mClear = (Button) findViewById(R.id.clear);
        mPing.setOnClickListener(this);
        mStop.setOnClickListener(this);
        mClear.setOnClickListener(this);
        // Ping and Stop are toggled together so that only one of them is enabled at a time, which
        // keeps the button from starting a second worker while one runs.
        mStop.setEnabled(false);

        UIhandler = new UIHandler();

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
        actionBar.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            PingTestActivity.this.finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    public void onClick(View v) {
        if (v.getId() == R.id.btPing) {
            // 如果输入的ip地址为空
            if (mIpAddr.getText().toString().equals("")) {
                Toast.makeText(this, "请填写IP地址", Toast.LENGTH_SHORT).show();
                return;
            }
            // 初始化bTheadRun
            bTheadRun = true;
            mPing.setEnabled(false);
            mStop.setEnabled(true);

            // Each round runs one ping and then sleeps 1 s, until Stop clears the flag or a later
            // Ping starts another worker. The address is read again every round, so edits apply
            // from the next ping.
            thread = new Thread(new Runnable() {
                public void run() {
                    // The identity check makes an older worker exit once `thread` points to a
                    // newer one. Without it, a Stop followed quickly by Ping during the 1 s sleep
                    // would leave two loops running, because the flag is already true again.
                    while (bTheadRun && thread == Thread.currentThread()) {
                        String ipAddr = mIpAddr.getText().toString();
                        Runtime run = Runtime.getRuntime();
                        Process proc;
                        try {
                            // Each round sends one echo (-c 1) with a 24-byte payload (-s 24) and
                            // a 4 s deadline (-w 4).
                            proc = run.exec("/system/bin/ping -c 1 -w 4 -s 24 " + ipAddr);
                            InputStream in = proc.getInputStream();

                            BufferedReader reader = new BufferedReader(
                                    new InputStreamReader(in));
                            StringBuffer sb = new StringBuffer();
                            String str = "ms";
                            String strFailed = "unreachable";
                            String strFailedEng = "Unreachable";
                            String strTimeOut = "timeout ";
                            String line;
                            // Only the first output line that contains "ms", "unreachable",
                            // "Unreachable" or "timeout " is posted, and then reading stops.
                            // Because the tests use > 0, a match at the very start of a line does
                            // not count. A reply such as "32 bytes from …: icmp_seq=1 ttl=52
                            // time=12.3 ms" matches on "ms". If no line matches, nothing is shown
                            // for that round.
                            while ((line = reader.readLine()) != null) {
                                int nMs = line.indexOf(str);

                                int nFailed = line.indexOf(strFailed);
                                int nFailedEng = line.indexOf(strFailedEng);
                                int nTimeOut = line.indexOf(strTimeOut);
                                if ((nMs > 0) || (nFailed > 0)
                                        || (nFailedEng > 0) || (nTimeOut > 0)) {
                                    sb.append(line);
                                    Message msg = new Message();
                                    Bundle data = new Bundle();
                                    data.putString("result", line);
                                    msg.setData(data);

                                    // Views may only be touched on the main thread, so the line
                                    // goes through the handler instead of being appended here.
                                    UIhandler.sendMessage(msg);
                                    break;
                                }
                            }
                        } catch (IOException e) {
                        }

                        try {
                            // Each round therefore lasts the ping time plus 1 s.
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                        }
                    }
                }
            });
            thread.start();

        } else if (v.getId() == R.id.stop) {
            mPing.setEnabled(true);
            mStop.setEnabled(false);
            // Clearing the flag stops the loop at its next check. A ping that is already running
            // still completes and may post one more line.
            bTheadRun = false;
        } else if (v.getId() == R.id.clear) {
            mTextView.setText("");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The worker ends with the screen.
        bTheadRun = false;
    }

    /**
     * ClassName PingTestActivity.java
     *
     * @description ping Handler，有UI的数据控制在Handler中处理。
     */
    private class UIHandler extends Handler {
        /**
         * Appends each result line and then scrolls so that the newest line sits at the bottom.
         */
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle b = msg.getData();
            String result = b.getString("result");
            mTextView.append(result + "\r\n");

            // 滚动文本框
            int offset = mTextView.getLineCount() * mTextView.getLineHeight();
            if (offset > mTextView.getHeight()) {
                mTextView.scrollTo(0, offset - mTextView.getHeight());
            }
        }
    }

    class SpinnerSelectedListener implements AdapterView.OnItemSelectedListener {
        public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
            // The position indexes addrList directly, and this is valid because the same array
            // backs the adapter.
            mIpAddr.setText(addrList[position]);
        }

        public void onNothingSelected(AdapterView<?> arg0) {
        }
    }
}
