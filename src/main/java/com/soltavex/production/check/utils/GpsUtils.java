package com.soltavex.production.check.utils;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import com.soltavex.production.check.R;

/**
 * Bluetooth LE scans find nothing while location is off: this asks the user to turn it on.
 */
public class GpsUtils {

    /**
     * Shows the hint only when location is off; its confirm button opens the location settings.
     */
    public static void openGPSLocationHint(Activity activity) {
        if (CommonUtils.isOpenLocService(activity)) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setMessage(R.string.dlg_open_location_hint)
                .setPositiveButton(R.string.confirm, (dialog, which) ->
                        activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)))
                .setNegativeButton(R.string.cancel, null)
                .create()
                .show();
    }
}
