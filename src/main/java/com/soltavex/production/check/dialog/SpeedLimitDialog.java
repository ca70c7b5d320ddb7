/*
 * Dialog that reads three whole numbers, one per speed mode, and passes them to the listener as
 * low, medium and high. All three must be filled in; if any is empty, a toast shows and the dialog
 * stays open. After a valid confirm the dialog closes whether or not a listener is set.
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
 * Asks for the speed limit of each of the three speed modes and passes them to the listener.
 */
public class SpeedLimitDialog extends DialogFragment {

    private OnModifySpeedListener listener;
    EditText etLowSpeed;
    EditText etMediumSpeed;
    EditText etHighSpeed;
    Button btnConfirm;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_speed_limit, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        etLowSpeed = view.findViewById(R.id.et_low_speed);
        etMediumSpeed = view.findViewById(R.id.et_medium_speed);
        etHighSpeed = view.findViewById(R.id.et_high_speed);
        btnConfirm = view.findViewById(R.id.btn_confirm);
        btnConfirm.setOnClickListener(v -> {
            String low = etLowSpeed.getText().toString().trim();
            String medium = etMediumSpeed.getText().toString().trim();
            String high = etHighSpeed.getText().toString().trim();
            // All three are checked before any is parsed, so one empty field stops the whole
            // confirm.
            if (TextUtils.isEmpty(low) || TextUtils.isEmpty(medium) || TextUtils.isEmpty(high)) {
                Toast.makeText(getActivity(), getString(R.string.content_not_null), Toast.LENGTH_LONG).show();
                return;
            }
            if (listener != null) {
                // Parsed in field order: low goes to slow, medium to medium, high to fast.
                // Integer.parseInt throws NumberFormatException for text that is not a decimal
                // int.
                listener.onModify(Integer.parseInt(low), Integer.parseInt(medium), Integer.parseInt(high));
            }
            // Runs even with no listener, unlike the cancel handlers of the gear dialogs.
            dismiss();
        });
    }

    public void setOnModifySpeedListener(OnModifySpeedListener listener) {
        this.listener = listener;
    }

    public interface OnModifySpeedListener {
        /**
         * The parameter names differ from the field names, but the order matches: slow is the low
         * field and fast is the high field.
         */
        void onModify(int slow, int medium, int fast);
    }
}
