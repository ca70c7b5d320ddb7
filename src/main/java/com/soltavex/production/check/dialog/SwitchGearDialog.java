/*
 * Dialog that reads one gear number and hands it to onYes, or calls onNo on cancel. Views are
 * found by id in onViewCreated. Both buttons act only when a listener has been set, so without one
 * the dialog stays open and nothing is reported.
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

import com.soltavex.production.check.R;

/**
 * Asks for the gear to switch the gearbox to and passes it to the listener as an int.
 */
public class SwitchGearDialog extends DialogFragment {

    private OnSettingListener listener;
    EditText etSwitchGear;
    Button btnCancel;
    Button btnConfirm;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_switch_gear, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        etSwitchGear = view.findViewById(R.id.et_switch_gear);
        btnCancel = view.findViewById(R.id.btn_cancel);
        btnConfirm = view.findViewById(R.id.btn_confirm);
        // Only with a listener set is onNo called and the dialog dismissed. Otherwise the click
        // does nothing.
        btnCancel.setOnClickListener(v -> {
            if (listener != null) {
                listener.onNo();
                dismiss();
            }
        });
        btnConfirm.setOnClickListener(v -> {
            if (listener != null) {
                String value = etSwitchGear.getText().toString().trim();
                // Text is trimmed first, so "  " is empty. A toast shows, the dialog stays open,
                // and onYes is not called.
                if (TextUtils.isEmpty(value)) {
                    Toast.makeText(getActivity(), getString(R.string.content_not_null), Toast.LENGTH_LONG).show();
                    return;
                }
                // Integer.parseInt throws NumberFormatException for text that is not a decimal
                // int, such as "2x". onYes and dismiss are then skipped.
                listener.onYes(Integer.parseInt(value));
                dismiss();
            }
        });
    }

    public void setOnSettingListener(OnSettingListener listener) {
        this.listener = listener;
    }

    public interface OnSettingListener {

        void onYes(int gear);

        void onNo();
    }
}
