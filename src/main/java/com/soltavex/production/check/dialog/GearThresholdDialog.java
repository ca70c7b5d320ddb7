/*
 * Dialog that reads one whole number and hands it to the listener's onYes, or calls onNo on
 * cancel. Its views are bound by ButterKnife in onCreateView and unbound in onDestroyView, so the
 * buttons can only be used between those two calls. Both buttons act only when a listener has been
 * set; without one, clicks neither notify anyone nor close the dialog.
 */
package com.soltavex.production.check.dialog;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.soltavex.production.check.R;

/**
 * Asks for the gearbox motor's protection threshold and passes it to the listener as an int.
 */
public class GearThresholdDialog extends DialogFragment {

    private OnSettingListener listener;
    @BindView(R.id.et_gear_threshold)
    EditText etGearThreshold;
    @BindView(R.id.btn_cancel)
    Button btnCancel;
    @BindView(R.id.btn_confirm)
    Button btnConfirm;
    /**
     * Set in onCreateView and released in onDestroyView, so it lives exactly as long as the view.
     */
    Unbinder unbinder;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_gear_threshold, container, false);
        // Must run before onViewCreated, because that method uses the buttons and the field filled
        // here.
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Only with a listener set does cancel call onNo and dismiss. Without one, the click does
        // nothing.
        btnCancel.setOnClickListener(v -> {
            if (listener != null) {
                listener.onNo();
                dismiss();
            }
        });
        btnConfirm.setOnClickListener(v -> {
            if (listener != null) {
                String threshold = etGearThreshold.getText().toString().trim();
                // Text is trimmed first, so an input of only spaces counts as empty. The dialog
                // then shows a toast and stays open.
                if (TextUtils.isEmpty(threshold)) {
                    Toast.makeText(getActivity(), getString(R.string.content_not_null), Toast.LENGTH_LONG).show();
                    return;
                }
                // Integer.parseInt throws NumberFormatException for text that is not a decimal
                // int, for example "12a" or a value beyond Integer.MAX_VALUE.
                listener.onYes(Integer.parseInt(threshold));
                dismiss();
            }
        });
    }

    public void setOnSettingListener(OnSettingListener listener) {
        this.listener = listener;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the bound view fields. Any click handler that ran after this would find them
        // null.
        unbinder.unbind();
    }

    public interface OnSettingListener {

        void onYes(int threshold);

        void onNo();
    }
}
