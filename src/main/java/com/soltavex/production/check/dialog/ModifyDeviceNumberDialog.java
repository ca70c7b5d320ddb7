/*
 * Lets the user enter a current and a new device number, checks both, and hands them to a
 * listener. setOldNumber stores a prefill that onViewCreated copies into the old-number field. The
 * modify button reads both fields, requires each to be non-empty and within 1 to 254, and only
 * then calls the listener and closes. A failed check shows a short toast and keeps the dialog
 * open.
 */
package com.soltavex.production.check.dialog;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.blankj.utilcode.util.ToastUtils;
import com.soltavex.production.check.R;

public class ModifyDeviceNumberDialog extends DialogFragment {

    @BindView(R.id.et_old_number)
    EditText etOldNumber;
    @BindView(R.id.et_new_number)
    EditText etNewNumber;
    @BindView(R.id.btn_modify)
    Button btnModify;
    Unbinder unbinder;

    private OnModifyDeviceNumberListener listener;
    /**
     * oldN holds the prefill until the first modify tap, when both fields are overwritten with the
     * trimmed text from the form.
     */
    private String oldN, newN;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_modify_device_number, container, false);
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // oldN stays null unless setOldNumber received non-empty text, and in that case the field
        // keeps the text from its layout.
        if (!TextUtils.isEmpty(oldN)) {
            etOldNumber.setText(oldN);
        }

        btnModify.setOnClickListener(v -> {
            if (listener != null) {
                oldN = etOldNumber.getText().toString().trim();
                newN = etNewNumber.getText().toString().trim();
                if (!TextUtils.isEmpty(oldN) && !TextUtils.isEmpty(newN)) {
                    // The bounds are inclusive: "1" and "254" pass, while "0" and "255" show the
                    // range toast.
                    if (Integer.parseInt(oldN) < 1 || Integer.parseInt(oldN) > 254) {
                        ToastUtils.showShort(R.string.number_range);
                        return;
                    }
                    if (Integer.parseInt(newN) < 1 || Integer.parseInt(newN) > 254) {
                        ToastUtils.showShort(R.string.number_range);
                        return;
                    }

                    listener.onModify(oldN, newN);
                    dismiss();
                } else ToastUtils.showShort(R.string.please_input_device_number);
            }
        });
    }

    public void setOnModifyDeviceNumberListener(OnModifyDeviceNumberListener listener) {
        this.listener = listener;
    }

    public void setOldNumber(String oldN){
        // Empty or null input is ignored, so an earlier non-empty value is kept.
        if (!TextUtils.isEmpty(oldN)) {
            this.oldN = oldN;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }

    public interface OnModifyDeviceNumberListener {
        void onModify(String number, String newNum);
    }

}
