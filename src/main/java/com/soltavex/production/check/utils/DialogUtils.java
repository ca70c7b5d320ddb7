package com.soltavex.production.check.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.TypedValue;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.soltavex.production.check.R;
import com.soltavex.production.check.dialog.GearPositionDialog;
import com.soltavex.production.check.dialog.GearThresholdDialog;
import com.soltavex.production.check.dialog.ModifyAPNDialog;
import com.soltavex.production.check.dialog.ModifyDeviceNumberDialog;
import com.soltavex.production.check.dialog.ModifyIPDialog;
import com.soltavex.production.check.dialog.SwitchGearDialog;
import com.soltavex.production.check.dialog.TotalGearDialog;

/**
 * The dialogs of a test screen, one of each, made for the screen's context: loading, hint,
 * firmware upgrade (confirm, then progress), log countdown, and the settings dialogs the screens
 * show with their own fragment manager.
 */
public class DialogUtils {

    public interface OnFwUpgradeListener {
        /**
         * The user confirmed the upgrade; the progress dialog is up.
         */
        void onStart();
    }

    public final ModifyIPDialog modifyIPDialog = new ModifyIPDialog();
    public final ModifyAPNDialog modifyAPNDialog = new ModifyAPNDialog();
    public final ModifyDeviceNumberDialog modifyDeviceNumberDialog = new ModifyDeviceNumberDialog();
    public final GearPositionDialog gearPositionDialog = new GearPositionDialog();
    public final GearThresholdDialog gearThresholdDialog = new GearThresholdDialog();
    public final SwitchGearDialog switchGearDialog = new SwitchGearDialog();
    public final TotalGearDialog totalGearDialog = new TotalGearDialog();

    /**
     * Progress of a pack transfer (firmware or settings). The screens show and dismiss it too:
     * at the last pack an open dialog means the transfer ends now, a closed one that the last
     * pack was reported again.
     */
    public final ProgressDialog firmwareUpgradDialog;
    /**
     * Shown while the device's log is read; logInfoTimeTv shows the time left.
     */
    public final AlertDialog logDialog;
    public final TextView logInfoTimeTv;

    private final Context context;
    private final ProgressDialog loadDialog;
    private final AlertDialog hintDialog;
    private AlertDialog fwUpgradeDialog;
    private OnFwUpgradeListener onFwUpgradeListener;

    public DialogUtils(Context context) {
        this.context = context;

        loadDialog = new ProgressDialog(context);
        loadDialog.setCanceledOnTouchOutside(false);

        hintDialog = new AlertDialog.Builder(context)
                .setMessage("")
                .setPositiveButton(R.string.confirm, null)
                .create();

        firmwareUpgradDialog = new ProgressDialog(context);
        firmwareUpgradDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        firmwareUpgradDialog.setTitle(R.string.dlg_upgrading);
        firmwareUpgradDialog.setCanceledOnTouchOutside(false);

        logInfoTimeTv = new TextView(context);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20,
                context.getResources().getDisplayMetrics());
        logInfoTimeTv.setPadding(padding, padding, padding, padding);
        logDialog = new AlertDialog.Builder(context)
                .setTitle(R.string.dlg_log_reading)
                .setView(logInfoTimeTv)
                .setCancelable(false)
                .create();
    }

    public void showLoadDialog() {
        showLoadDialog(context.getString(R.string.dlg_loading));
    }

    public void showLoadDialog(String msg) {
        loadDialog.setMessage(msg);
        if (!loadDialog.isShowing()) {
            loadDialog.show();
        }
    }

    public void hideLoadDialog() {
        if (loadDialog.isShowing()) {
            loadDialog.dismiss();
        }
    }

    public void showHint(String msg) {
        hintDialog.setMessage(msg);
        if (!hintDialog.isShowing()) {
            hintDialog.show();
        }
    }

    public void setOnFwUpgradeListener(OnFwUpgradeListener listener) {
        this.onFwUpgradeListener = listener;
    }

    /**
     * Asks whether to upgrade to the firmware that info describes. Confirming opens the progress
     * dialog at zero and calls the OnFwUpgradeListener.
     */
    public void showFwUpgradeDialog(String info) {
        if (fwUpgradeDialog != null && fwUpgradeDialog.isShowing()) {
            fwUpgradeDialog.dismiss();
        }
        fwUpgradeDialog = new AlertDialog.Builder(context)
                .setTitle(R.string.dlg_firmware_upgrade)
                .setMessage(info)
                .setPositiveButton(R.string.update, (dialog, which) -> {
                    firmwareUpgradDialog.setProgress(0);
                    firmwareUpgradDialog.show();
                    if (onFwUpgradeListener != null) {
                        onFwUpgradeListener.onStart();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
        fwUpgradeDialog.show();
    }

    /**
     * Shows pack current of total. Opens the progress dialog while packs remain after this one;
     * the last pack never reopens it.
     */
    public void showFwProgressDialog(int current, int total) {
        firmwareUpgradDialog.setMax(total);
        firmwareUpgradDialog.setProgress(current);
        if (current < total - 1 && !firmwareUpgradDialog.isShowing()) {
            firmwareUpgradDialog.show();
        }
    }

    /**
     * Closes every dialog; called when the screen goes away.
     */
    public void destroy() {
        if (loadDialog.isShowing()) loadDialog.dismiss();
        if (hintDialog.isShowing()) hintDialog.dismiss();
        if (fwUpgradeDialog != null && fwUpgradeDialog.isShowing()) fwUpgradeDialog.dismiss();
        if (firmwareUpgradDialog.isShowing()) firmwareUpgradDialog.dismiss();
        if (logDialog.isShowing()) logDialog.dismiss();
    }
}
