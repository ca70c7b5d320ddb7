/*
 * Dialog fragment offering seven lock and unlock actions for battery, bloom, wheel and helmet as
 * buttons. Views are looked up by id in onViewCreated, and every button first dismisses the dialog
 * and then calls the matching listener method if a listener has been set. The wheel pair can be
 * hidden with setHideWheelLock, which takes effect only when the view is built.
 */
package com.soltavex.production.check.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.soltavex.production.check.R;

public class ExternalControlDialog extends DialogFragment {

    private OnExternalControlListener listener;
    TextView btnBatteryUnlock;
    TextView btnBatteryLock;
    TextView btnBloomUnlock;
    TextView btnBloomLock;
    TextView btnWheelUnlock;
    TextView btnWheelLock;
    TextView btnHelemtUnlock;
    /**
     * Read only in onViewCreated, so it must be set before the dialog is shown; changing it
     * afterwards leaves the visible buttons as they are until the view is created again.
     */
    private boolean isHideWheelLock = false;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_external_control, container, false);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        btnBatteryUnlock = view.findViewById(R.id.btn_battery_unlock);
        btnBatteryLock = view.findViewById(R.id.btn_battery_lock);
        btnBloomUnlock = view.findViewById(R.id.btn_bloom_unlock);
        btnBloomLock = view.findViewById(R.id.btn_bloom_lock);
        btnWheelUnlock = view.findViewById(R.id.btn_wheel_unlock);
        btnWheelLock = view.findViewById(R.id.btn_wheel_lock);
        btnHelemtUnlock = view.findViewById(R.id.btn_helemt_unlock);
        btnBatteryUnlock.setOnClickListener(v -> {
            // Dismissal comes before the callback, so the listener runs while the dialog is
            // already closing; with no listener set the tap just closes the dialog.
            dismiss();
            if (listener != null) {
                listener.onBatteryUnlock();
            }
        });
        btnBatteryLock.setOnClickListener(v -> {
            dismiss();
            if (listener != null) {
                listener.onBatteryLock();
            }
        });
        btnBloomUnlock.setOnClickListener(v -> {
            dismiss();
            if (listener != null) {
                listener.onBloomUnlock();
            }
        });
        btnBloomLock.setOnClickListener(v -> {
            dismiss();
            if (listener != null) {
                listener.onBloomLock();
            }
        });
        btnWheelUnlock.setOnClickListener(v -> {
            dismiss();
            if (listener != null) {
                listener.onWheelUnlock();
            }
        });
        btnWheelLock.setOnClickListener(v -> {
            dismiss();
            if (listener != null) {
                listener.onWheelLock();
            }
        });
        btnHelemtUnlock.setOnClickListener(v -> {
            dismiss();
            if (listener != null) {
                listener.onHelmetUnlock();
            }
        });
        // Each branch sets both visibilities explicitly, so a recreated view always matches the
        // current flag rather than the layout's default.
        if (isHideWheelLock) {
            btnWheelUnlock.setVisibility(View.GONE);
            btnWheelLock.setVisibility(View.GONE);
        } else {
            btnWheelUnlock.setVisibility(View.VISIBLE);
            btnWheelLock.setVisibility(View.VISIBLE);
        }
    }

    public void setHideWheelLock(boolean hideWheelLock) {
        isHideWheelLock = hideWheelLock;
    }

    /**
     * 외부 제어 모니터 콜백
     */
    public interface OnExternalControlListener {
        void onBatteryLock();

        void onBatteryUnlock();

        void onBloomLock();

        void onBloomUnlock();

        void onWheelLock();

        void onWheelUnlock();

        void onHelmetUnlock();
    }

    /**
     * Replaces any earlier listener; passing null turns every button into a plain close button.
     */
    public void setOnExternalControlListener(OnExternalControlListener externalControlListener) {
        listener = externalControlListener;
    }
}
