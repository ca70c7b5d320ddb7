/*
 * Dialog fragment that asks for a gear number and a value for it and returns both as ints.
 * ButterKnife binds the two input fields and two buttons on inflation and unbinds them in
 * onDestroyView. Both buttons act only when a listener is set: cancel reports onNo and closes,
 * while confirm trims both fields, rejects empty text with a toast that keeps the dialog open, and
 * otherwise reports onYes with the parsed pair before closing.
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

public class GearPositionDialog extends DialogFragment {


    /**
     * 콜백
     */
    private OnSettingListener listener;
    @BindView(R.id.et_which_gear)
    EditText etWhichGear;
    @BindView(R.id.et_gear_value)
    EditText etGearValue;
    @BindView(R.id.btn_cancel)
    Button btnCancel;
    @BindView(R.id.btn_confirm)
    Button btnConfirm;
    Unbinder unbinder;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_gear_position_value, container, false);
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        btnCancel.setOnClickListener(v -> {
            // Without a listener the cancel button does nothing, and the dialog is not even
            // closed.
            if (listener != null) {
                listener.onNo();
                dismiss();
            }
        });
        btnConfirm.setOnClickListener(v -> {
            if (listener != null) {
                // Trimming first means " 5 " is accepted as 5, and a field of only spaces counts
                // as empty.
                String whichGear = etWhichGear.getText().toString().trim();
                String value = etGearValue.getText().toString().trim();
                if (TextUtils.isEmpty(whichGear) || TextUtils.isEmpty(value)) {
                    Toast.makeText(getActivity(), getString(R.string.content_not_null), Toast.LENGTH_LONG).show();
                    return;
                }
                // Text that is not a whole number in int range, such as "12a" or "3000000000",
                // keeps the dialog open and shows a long toast.
                int gear;
                int gearValue;
                try {
                    gear = Integer.parseInt(whichGear);
                    gearValue = Integer.parseInt(value);
                } catch (NumberFormatException e) {
                    Toast.makeText(getActivity(), getString(R.string.enter_whole_number), Toast.LENGTH_LONG).show();
                    return;
                }
                // Inputs "2" and "-15" reach the listener as onYes(2, -15); no range check is
                // made, so zero and negative values pass.
                listener.onYes(gear, gearValue);
                dismiss();
            }
        });

    }

    /**
     * 콜백 설정
     *
     * @param listener is the callback listener.
     */
    public void setOnSettingListener(OnSettingListener listener) {
        this.listener = listener;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the views bound in onCreateView; the Unbinder stored there must be non-null by
        // now.
        unbinder.unbind();
    }

    /**
     * 콜백 인터페이스
     */
    public interface OnSettingListener {

        void onYes(int whichGear, int value);

        void onNo();
    }
}
