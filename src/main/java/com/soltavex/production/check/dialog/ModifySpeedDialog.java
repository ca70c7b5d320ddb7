/*
 * Lets the user enter a speed or ask for a reset, and passes the state of a save checkbox along
 * either way. The reset button reports the checkbox state and closes. The modify button parses the
 * trimmed text as an int, refuses values above maxSpeed or below zero with a toast, and otherwise
 * reports the number with the checkbox state and closes. When a check fails, nothing is sent and
 * the dialog stays open.
 */
package com.soltavex.production.check.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.blankj.utilcode.util.ToastUtils;
import com.soltavex.production.check.R;

public class ModifySpeedDialog extends DialogFragment {

    @BindView(R.id.et_speed)
    EditText etSpeed;
    @BindView(R.id.cb_save)
    CheckBox cbSave;
    @BindView(R.id.btn_reset)
    Button btnReset;
    @BindView(R.id.btn_modify)
    Button btnModify;
    Unbinder unbinder;

    private OnModifySpeedListener listener;

    /**
     * This is the inclusive upper bound for the modify button: with 50, an entry of 50 is sent and
     * 51 is refused.
     */
    private int maxSpeed = 50;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_modify_speed, container, false);
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        btnReset.setOnClickListener(v -> {
            if (listener != null) {
                // Reset ignores the speed field, so whatever text it holds is neither checked nor
                // sent.
                listener.onReset(cbSave.isChecked());
                dismiss();
            }
        });

        btnModify.setOnClickListener(v -> {
            if (listener != null) {
                String speed = etSpeed.getText().toString().trim();
                // The initial 0 is never used, because a parse failure returns before num is read.
                int num = 0;
                try {
                    num = Integer.valueOf(speed);
                } catch (NumberFormatException e) {
                    // An empty field or text that is no whole number is refused, not sent as 0.
                    ToastUtils.showShort(R.string.enter_whole_number);
                    return;
                }
                if (num > maxSpeed) {
                    ToastUtils.showShort(R.string.speed_cannot_exceed_26);
                    return;
                }
                // Zero passes this check, so the accepted range is 0 to maxSpeed.
                if (num < 0) {
                    ToastUtils.showShort(R.string.speed_cannot_less_6);
                    return;
                }
                listener.onModify(num, cbSave.isChecked());
                dismiss();
            }
        });
    }

    public void setOnModifySpeedListener(OnModifySpeedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }

    public interface OnModifySpeedListener {
        void onModify(int speed, boolean isSave);

        void onReset(boolean isSave);
    }

}
