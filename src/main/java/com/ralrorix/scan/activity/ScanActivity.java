/*
 * Runs a full-screen QR code scanner and returns the outcome to the caller. A decoded string comes
 * back as RESULT_OK, parsed into the result Intent's data URI, while the back key and the
 * toolbar's up arrow return RESULT_CANCELED. The camera runs from onStart to onStop. The flash
 * button keeps its own on/off flag, and the dark-scene callback works through that button. A
 * one-time usage notice is prepared in onCreate, shown in onResume and dropped in onDestroy, and a
 * stored preference keeps it from coming back once confirmed.
 */
package com.ralrorix.scan.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import cn.bingoogolapple.qrcode.core.QRCodeView;
import cn.bingoogolapple.qrcode.zxing.ZXingView;

import com.ralrorix.scan.R;
import com.ralrorix.scan.dialog.ScanDialog;

public class ScanActivity extends AppCompatActivity implements QRCodeView.Delegate {
	private static final String TAG = "ScanActivity";
	private Toolbar toolbar;
	private ZXingView zxingView;
	private Button flashButton;
	private boolean flashOn = false;

	private ScanDialog scanDialog;
	private SharedPreferences preferences;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On API 21 and up, content is drawn behind transparent status and navigation bars; older
		// versions keep the default window.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = getWindow();
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
					| WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
			int option = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
			window.getDecorView().setSystemUiVisibility(option);
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(Color.TRANSPARENT);
			window.setNavigationBarColor(Color.TRANSPARENT);
		}

		setContentView(R.layout.activity_scan);
		toolbar = findViewById(R.id.toolbar);
		zxingView = findViewById(R.id.zx);
		flashButton = findViewById(R.id.mBtnFlashLight);
		Intent intent = getIntent();
		// A missing intent gives an empty title, while a missing extra falls back to the default
		// title below.
		String title = null != intent ? intent.getStringExtra("title") : "";
		if (null == title) title = "扫一扫";
		toolbar.setTitle(title);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancelScan();
			}
		});

		zxingView.setDelegate(this);
		checkFlashAvailable();
		bindFlashButton();
		showFirstRunDialog();
	}

	private void showFirstRunDialog() {
		preferences = getSharedPreferences("ScanDialog", Context.MODE_PRIVATE);
		// The flag defaults to true, so the notice is prepared on every launch until it is
		// confirmed.
		if (!preferences.getBoolean("ScanDialogFirst", true)) return;
		// After a rotation the notice is the one the fragment manager restored.
		scanDialog = (ScanDialog) getSupportFragmentManager().findFragmentByTag("Scan");
		if (null == scanDialog) scanDialog = new ScanDialog();
		scanDialog.setListener(new ScanDialog.ConfirmListener() {
			@Override
			public void onConfirm() {
				// commit writes synchronously, so the flag is saved before the notice closes.
				// Clearing the field stops onResume from showing it again and stops onDestroy from
				// dismissing it.
				SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean("ScanDialogFirst", false);
				editor.commit();
				scanDialog.dismiss();
				scanDialog = null;
			}
		});
	}

	private void vibrate2() {
		Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		vibrator.vibrate(200);
	}

	@Override
	public void onBackPressed() {
		cancelScan();
	}

	@Override
	protected void onDestroy() {
		zxingView.onDestroy();
		// State may be saved already, as on a rotation, which restores the notice anyway.
		if (null != scanDialog) scanDialog.dismissAllowingStateLoss();
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Only a notice that is not already attached is shown, so one restored by the fragment
		// manager is not added twice.
		if (null != scanDialog && !scanDialog.isAdded()) scanDialog.show(getSupportFragmentManager(), "Scan");
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The camera restarts on each return to the foreground, because onStop releases it.
		zxingView.startCamera();
		zxingView.showScanRect();
		zxingView.startSpot();
	}

	@Override
	protected void onStop() {
		zxingView.stopCamera();
		super.onStop();
	}

	private void bindFlashButton() {
		flashButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (flashOn) {
					zxingView.closeFlashlight();
				} else {
					zxingView.openFlashlight();
				}
				// The flag only mirrors the last button press and is not read back from the
				// camera.
				flashOn = !flashOn;
			}
		});
	}

	private void checkFlashAvailable() {
		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
			flashButton.setVisibility(View.GONE);
			Toast.makeText(this, "你的手机没有闪光灯!", Toast.LENGTH_LONG).show();
		} else {
			flashButton.setVisibility(View.VISIBLE);
		}
	}

	public void cancelScan() {
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	public void onScanQRCodeSuccess(String result) {
		vibrate2();

		Intent intent = new Intent();
		// The raw scan text is parsed as a URI so the caller can read it with getData.
		intent.setData(Uri.parse(result));
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public void onCameraAmbientBrightnessChanged(boolean isDark) {
		if (isDark && !flashOn) {
			// Going through the button keeps flashOn in step. This path only turns the light on
			// and never turns it off when the scene brightens.
			flashButton.performClick();
		}
	}

	@Override
	public void onScanQRCodeOpenCameraError() {
	}
}
