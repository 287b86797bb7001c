/*
 * Shows the scanner's usage notice as a dialog fragment whose two views, btn_scan_known and the
 * close icon, both report to one ConfirmListener. The notice cannot be cancelled by the back key
 * or an outside touch, so closing it is left to the listener. The listener is a plain field that
 * is not saved with the fragment, so a host must set it again on a restored instance.
 */
package com.ralrorix.scan.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.ralrorix.scan.R;

public class ScanDialog extends DialogFragment implements View.OnClickListener {
    private ConfirmListener listener;

    private View rootView;
    private Button knownButton;
    private ImageView closeButton;

    private void bindViews() {
        knownButton = rootView.findViewById(R.id.btn_scan_known);
        closeButton = rootView.findViewById(R.id.close);
        knownButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // With no listener set, a click does nothing.
        if (null != listener) listener.onConfirm();
    }

    @Override
    public @NonNull
    Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getContext(), R.style.AlertDialogFragmentStyleTheme);
        // Back and outside touches are ignored, so only the two buttons can close it. The fragment's
        // own flag is the one it applies to the dialog when it shows it.
        setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public @Nullable
    View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated view is kept in a field and reused if the fragment asks for its view again,
        // so the buttons are bound only once.
        if (null == rootView) {
            rootView = inflater.inflate(R.layout.scan_dialog_fragment, container, false);
            bindViews();
        }
        return rootView;
    }

    public void setListener(ConfirmListener listener) {
        this.listener = listener;
    }

    public interface ConfirmListener {
        public void onConfirm();
    }
}
