/*
 * Dialog fragment that asks the user to confirm an app update and then shows download progress.
 * onCreateView reads the texts and the force flag from the fragment arguments. onViewCreated fills
 * in the views, shows the cancel link only when the update is not forced, and routes both buttons
 * to onClick. Confirming goes through a storage-permission check to startDownload, which swaps the
 * buttons for a progress bar and notifies the listener. On Android 8+, install permission is
 * handled through onRequestPermissionsResult and then onActivityResult, with separate request
 * codes keeping each reply apart.
 */
package com.bradetro.update.view;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ContentLoadingProgressBar;

import com.bradetro.update.R;
import com.bradetro.update.UpdateListener;

import java.util.Objects;

@SuppressLint("ValidFragment")
public class UpdateDialog extends BaseDialog implements View.OnClickListener{
    public static final String MESSAGE_KEY = "dialog_message";
    public static final String TITLE_KEY = "dialog_title";
    public static final String SURE_TEXT_KEY = "dialog_button_sure_text";
    public static final String CANCEL_TEXT_KEY = "dialog_button_cancel_text";
    public static final String FORCE_KEY = "dialog_force";
    public static final String VERSION_KEY = "dialog_version";
    private String message;
    private String title;
    private String sureText;
    private String cancelText;
    private String version;
    private boolean force;
    private UpdateListener updateListener;
    private ContentLoadingProgressBar progressBar;
    private LinearLayout buttonContainer;
    /**
     * The three request codes let the result callbacks below tell install-permission,
     * install-settings and storage replies apart.
     */
    private static final int INSTALL_PERMISSION_REQUEST_CODE = 1112;

    public static final int INSTALL_SETTINGS_REQUEST_CODE = 1113;

    private static final int STORAGE_PERMISSION_REQUEST_CODE = 1114;

    /**
     * Both permissions are requested together, but only write permission is checked beforehand and
     * only the first grant result is read afterwards.
     */
    private static String[] STORAGE_PERMISSIONS = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};
    
    public UpdateDialog(UpdateListener updateListener) {
        this.updateListener = updateListener;
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Arguments must be set before the dialog is shown. Every key except version is read
        // without a default, so missing texts come out null and force comes out false.
        Bundle bundle = getArguments();

        message = bundle.getString(MESSAGE_KEY);
        title = bundle.getString(TITLE_KEY);
        sureText = bundle.getString(SURE_TEXT_KEY);
        cancelText = bundle.getString(CANCEL_TEXT_KEY);
        version = bundle.getString(VERSION_KEY, "");
        force = bundle.getBoolean(FORCE_KEY);

        // The fields are filled before the superclass builds the view, so onViewCreated already
        // sees them.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    private void showToast(int resourceId) {
        Toast.makeText(getContext(), getResources().getString(resourceId), Toast.LENGTH_SHORT).show();
    }

    /**
     * 更新进度
     */
    public void updateProgress(int progress) {
        // progressBar stays null until onViewCreated runs, so updates that arrive earlier are
        // dropped.
        if (progressBar != null) {
            progressBar.setProgress(progress);
        }
    }

    @Override
    int getLayoutId() {
        return R.layout.bradetro_update_dialog_layout;
    }

    /**
     * 申请安装apk权限
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    public void requestInstallPermission() {
        String[] permissions = new String[]{Manifest.permission.REQUEST_INSTALL_PACKAGES};
        // The reply arrives in onRequestPermissionsResult under INSTALL_PERMISSION_REQUEST_CODE; a
        // denial there opens the unknown-sources settings screen.
        requestPermissions(permissions, INSTALL_PERMISSION_REQUEST_CODE);
    }

    public void startDownload() {
        // Requires onViewCreated to have run, since both views are used without checks. The
        // listener is told onConfirm first and then onProceed.
        progressBar.setVisibility(View.VISIBLE);
        buttonContainer.setVisibility(View.GONE);
        updateListener.onConfirm();
        updateListener.onProceed();
    }

    public void showButtons() {
        // Reverses the swap made by startDownload so the user can tap again.
        progressBar.setVisibility(View.GONE);
        buttonContainer.setVisibility(View.VISIBLE);
    }


    /**
     * 自检存储权限，没有则申请
     */
    public void checkStoragePermission() {
        try {
            if (getActivity() == null) {
                // With no activity attached, the tap is simply ignored.
                return;
            }

            // If write permission is already granted, the download starts at once; otherwise the
            // answer comes back through onRequestPermissionsResult.
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // 没有存储权限，去申请存储权限
                requestPermissions(STORAGE_PERMISSIONS, STORAGE_PERMISSION_REQUEST_CODE);
            } else {
                startDownload();
            }
        } catch (Exception e) {
            // Any failure during the check restores the buttons and shows the error text.
            showButtons();
            showToast(R.string.bradetro_update_err);
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles the return from the unknown-sources settings screen opened below, reading the
        // user's choice through canRequestPackageInstalls. When installs are allowed, only
        // onProceed is called, not onConfirm.
        if (requestCode == INSTALL_SETTINGS_REQUEST_CODE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Throws if the fragment is no longer attached to a context.
            if (!Objects.requireNonNull(getContext()).getPackageManager().canRequestPackageInstalls()) {
                showToast(R.string.bradetro_update_err_promiss);
                showButtons();
            } else {
                showButtons();
                updateListener.onProceed();
            }
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.bt_update) {
            // 点击确认更新
            checkStoragePermission();
        } else if (id == R.id.bt_cancel) {
            // 点击取消
            updateListener.onCancel();
            // Allowing state loss lets the dialog close even after the host has saved its state.
            dismissAllowingStateLoss();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == STORAGE_PERMISSION_REQUEST_CODE) {
            // An empty grant array, as from an interrupted request, counts as a denial. A storage
            // denial only shows a toast, and the buttons stay visible.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startDownload();
            } else {
                showToast(R.string.bradetro_update_err_promiss);
            }
        } else if (requestCode == INSTALL_PERMISSION_REQUEST_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startDownload();
            } else {
                //8.0新增安装未知来源权限
                if (getContext() != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // 此方法需要API >= 26才能使用
                    final Uri packageURI = Uri.parse("package:" + getContext().getPackageName());
                    Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI);
                    startActivityForResult(intent, INSTALL_SETTINGS_REQUEST_CODE);
                }
            }
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Button updateFlag = view.findViewById(R.id.bt_update);
        TextView updateNow = view.findViewById(R.id.bt_cancel);
        // Underlining makes the cancel text look like a link.
        updateNow.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        TextView titleTv = view.findViewById(R.id.tv_title);
        // An explicit title wins. Otherwise a version such as "2.1.0" is put into the format
        // string. If both are empty, the layout's own title stays.
        if (!TextUtils.isEmpty(title)) {
            titleTv.setText(title);
        } else {
            if (!TextUtils.isEmpty(version)) {
                titleTv.setText(String.format(getString(R.string.bradetro_update_title_text), version));
            }
        }
        if (!TextUtils.isEmpty(sureText)) {
            updateFlag.setText(sureText);
        }
        if (!TextUtils.isEmpty(cancelText)) {
            updateNow.setText(cancelText);
        }
        TextView tvMessage = view.findViewById(R.id.tv_message);

        if (!TextUtils.isEmpty(message)) {
            tvMessage.setText(message);
        }

        // Visibility is only ever set to VISIBLE here, so for a forced update the cancel view
        // keeps whatever visibility the layout gives it.
        if (!force) {
            updateNow.setVisibility(View.VISIBLE);
        }

        progressBar = view.findViewById(R.id.dialog_progressbar);
        buttonContainer = view.findViewById(R.id.clt_btn);

        // Both views share onClick, which tells them apart by view id.
        updateNow.setOnClickListener(this);
        updateFlag.setOnClickListener(this);
    }
}
