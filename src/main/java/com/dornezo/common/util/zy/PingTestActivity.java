/*
 * Repeatedly pings one address picked from a list and shows each result line in a scrolling text
 * view. The addresses come from a comma-separated "ipAddrs" extra or, failing that, the host part
 * of the saved server URL. Picking one in the spinner copies it into the edit box. Ping starts a
 * worker thread that runs one system ping per second and posts the summary line through UIHandler
 * to the main thread. Stop and onDestroy clear bTheadRun, so the loop ends after its current
 * round.
 */
package com.dornezo.common.util.zy;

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

import com.uftobacco.common.yytcommonlib.R;
import com.dornezo.common.util.WLUtils;
import com.dornezo.common.util.YCPubUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class PingTestActivity extends Activity implements View.OnClickListener {

	class SpinnerSelectedListener implements AdapterView.OnItemSelectedListener {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			// The worker reads the edit box on every round, so changing it mid-run changes the
			// target.
			mIpAddr.setText(addrList[position]);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}
	}

	/**
	 * Created in onCreate on the main thread, so handleMessage runs there and may update views.
	 */
	private class UIHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			Bundle bundle = msg.getData();
			String results = bundle.getString("result");
			mTextView.append(results + "\r\n");
			// Scrolls so the last line stays visible: 30 lines of 40 px give 1200, and with an 800
			// px view it scrolls to 400.
			int offset = mTextView.getLineCount() * mTextView.getLineHeight();
			if (offset > mTextView.getHeight()) {
				mTextView.scrollTo(0, offset - mTextView.getHeight());
			}
		}
	}

	private static final String TAG = "PingTestActivity";

	private Spinner spinner;

	private EditText mIpAddr;

	private Button mPing;

	private Button mStop;

	private TextView mTextView;

	private Button mClear;

	private ArrayAdapter<String> adapter;

	/**
	 * Marks the current worker; any worker that is not this thread stops at its next check.
	 */
	private volatile Thread thread; // 线程

	private volatile boolean bTheadRun; // 线程是否运行标志位

	private String[] addrList = { "www.baidu.com" };

	private UIHandler UIhandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ping_activity);

		String addrs = getIntent().getStringExtra("ipAddrs");
		if (YCPubUtils.isStringEmpty(addrs)) {
			addrs = WLUtils.readWLPref(this, "YCServerURL");
			if (addrs.contains("http://"))
				addrs = addrs.substring(7);
			if (addrs.contains("https://"))
				addrs = addrs.substring(8);
			if (addrs.contains(":"))
				addrs = addrs.substring(0, addrs.indexOf(":"));
		}
		addrList = addrs.split(",");
		mIpAddr = (EditText) findViewById(R.id.ed_ipaddr);
		mTextView = (TextView) findViewById(R.id.ping_content);
		mTextView.setMovementMethod(ScrollingMovementMethod.getInstance());
		spinner = (Spinner) findViewById(R.id.spinner1);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, addrList);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		spinner.setOnItemSelectedListener(new SpinnerSelectedListener());
		spinner.setVisibility(View.VISIBLE);

		mPing = (Button) findViewById(R.id.btPing);
		mStop = (Button) findViewById(R.id.stop);
		mClear = (Button) findViewById(R.id.clear);

		mPing.setOnClickListener(this);
		mStop.setOnClickListener(this);
		mClear.setOnClickListener(this);

		// Stop stays disabled until a ping is started.
		mStop.setEnabled(false);
		UIhandler = new UIHandler();
		final ActionBar actionBar = getActionBar();

		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
		actionBar.show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		bTheadRun = false; // 线程随界面结束
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btPing) {
			String ip = mIpAddr.getText().toString();
			if (ip.equals("")) {
				Toast.makeText(this, "请填写IP地址", Toast.LENGTH_SHORT).show();
				return;
			}
			// The flag is set before the thread starts so that its first loop check passes.
			bTheadRun = true;
			mPing.setEnabled(false);
			mStop.setEnabled(true);
			thread = new Thread(new Runnable() {
				@Override
				public void run() {
					// A later Ping's worker takes over from this one.
					while (bTheadRun && thread == Thread.currentThread()) {
						String ip = mIpAddr.getText().toString();
						try {
							// Sends one echo request with a four-second deadline and a 24-byte
							// payload.
							Process p = Runtime.getRuntime().exec("/system/bin/ping -c 1 -w 4 -s 24 " + ip);
							InputStream inputStream = p.getInputStream(); // 获取输入流
							BufferedReader inputReader = new BufferedReader(new InputStreamReader(inputStream));

							String content = "";
							StringBuffer commandResult = new StringBuffer();
							// Only the first line that contains "ms", "unreachable", "Unreachable"
							// or "timeout " after its first character is posted; the rest of the
							// output is not read. An IOException skips the round without any
							// message.
							while ((content = inputReader.readLine()) != null) {
								int ms = content.indexOf("ms");
								int unreachable = content.indexOf("unreachable");
								int Unreachable = content.indexOf("Unreachable");
								int timeout = content.indexOf("timeout ");
								if (ms > 0 || unreachable > 0 || Unreachable > 0 || timeout > 0) {
									commandResult.append(content);
									Message msg = new Message();
									Bundle bundle = new Bundle();
									bundle.putString("result", content);
									msg.setData(bundle);
									UIhandler.sendMessage(msg);
									break;
								}
							}
						} catch (IOException e) {
						}
						try {
							// A one-second pause between rounds; an interrupt only ends the pause
							// early.
							Thread.sleep(1000);
						} catch (InterruptedException ex) {
						}
					}
				}
			});
			thread.start();
		} else if (v.getId() == R.id.stop) {
			mPing.setEnabled(true);
			mStop.setEnabled(false);
			// The running worker sees the false flag at its next check, so one more result can
			// still appear.
			bTheadRun = false; // 标志位置false

		} else if (v.getId() == R.id.clear) {
			mTextView.setText("");
		}
	}
}
