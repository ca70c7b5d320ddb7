/*
 * Binds the key box test screen: it finds each widget by resource ID, casts it to the declared
 * class and stores it in the matching KeyboxTestActivity field, and it drops all of them again in
 * unbind. Lookups happen only in the constructor and fail fast on a missing ID or wrong type. No
 * click handlers are set, so the activity has to wire any behaviour itself using these references.
 */
package com.soltavex.production.check.activity;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.soltavex.production.check.R;

public class KeyboxTestActivity_ViewBinding implements Unbinder {

    /**
     * Set in the constructor and cleared in unbind; it being null is the only sign that the
     * binding has already been released.
     */
    private KeyboxTestActivity target;

    public KeyboxTestActivity_ViewBinding(KeyboxTestActivity target) {
        // Uses the window's decor view as the search root, which only works once the activity's
        // content view is set.
        this(target, target.getWindow().getDecorView());
    }

    public KeyboxTestActivity_ViewBinding(final KeyboxTestActivity target, View source) {
        this.target = target;

        // A missing ID or a view of another class throws IllegalStateException at this point, so
        // each ID must exist in the layout with a compatible widget type.
        target.btnBack = Utils.findRequiredViewAsType(source, R.id.btn_back, "field 'btnBack'", ImageButton.class);
        target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tvTitle'", TextView.class);
        target.tvMac = Utils.findRequiredViewAsType(source, R.id.tv_mac, "field 'tvMac'", TextView.class);
        target.tvFile = Utils.findRequiredViewAsType(source, R.id.tv_file, "field 'tvFile'", TextView.class);
        target.tvFwInfo = Utils.findRequiredViewAsType(source, R.id.tv_fw_info, "field 'tvFwInfo'", TextView.class);
        target.tvOpenInfo = Utils.findRequiredViewAsType(source, R.id.tv_open_info, "field 'tvOpenInfo'", TextView.class);
        target.txCarportInfo = Utils.findRequiredViewAsType(source, R.id.tx_carport_info, "field 'txCarportInfo'", TextView.class);
        target.etImei = Utils.findRequiredViewAsType(source, R.id.et_imei, "field 'etImei'", EditText.class);
        target.etDeviceKey = Utils.findRequiredViewAsType(source, R.id.et_device_key, "field 'etDeviceKey'", EditText.class);
        target.etScanMac = Utils.findRequiredViewAsType(source, R.id.et_scan_mac, "field 'etScanMac'", EditText.class);
        target.etQrContent = Utils.findRequiredViewAsType(source, R.id.et_qr_content, "field 'etQrContent'", EditText.class);
        target.etQrCode = Utils.findRequiredViewAsType(source, R.id.et_qr_code, "field 'etQrCode'", EditText.class);
        target.btnSearch = Utils.findRequiredViewAsType(source, R.id.btn_search, "field 'btnSearch'", Button.class);
        // The backup password and effective time inputs are EditText so the activity can read and
        // set their text; they are bound between the search button and the scan controls, and that
        // order does not affect the lookups.
        target.etBackupPwd = Utils.findRequiredViewAsType(source, R.id.et_backup_pwd, "field 'etBackupPwd'", EditText.class);
        target.etEffectiveTime = Utils.findRequiredViewAsType(source, R.id.et_effective_time, "field 'etEffectiveTime'", EditText.class);
        // The scan, connect and backup actions from here on are typed as TextView, so any
        // clickable text view in the layout satisfies the cast.
        target.btnScan = Utils.findRequiredViewAsType(source, R.id.btn_scan, "field 'btnScan'", TextView.class);
        target.btnScanDevice = Utils.findRequiredViewAsType(source, R.id.btn_scan_device, "field 'btnScanDevice'", TextView.class);
        target.btnDisconnect = Utils.findRequiredViewAsType(source, R.id.btn_disconnect, "field 'btnDisconnect'", TextView.class);
        target.btnUnlock = Utils.findRequiredViewAsType(source, R.id.btn_unlock, "field 'btnUnlock'", TextView.class);
        target.btnClose = Utils.findRequiredViewAsType(source, R.id.btn_close, "field 'btnClose'", TextView.class);
        target.btnAlarmOpen = Utils.findRequiredViewAsType(source, R.id.btn_alarm_open, "field 'btnAlarmOpen'", TextView.class);
        target.btnAlarmClose = Utils.findRequiredViewAsType(source, R.id.btn_alarm_close, "field 'btnAlarmClose'", TextView.class);
        target.btnLockInfo = Utils.findRequiredViewAsType(source, R.id.btn_lock_info, "field 'btnLockInfo'", TextView.class);
        target.btnSetTimestamp = Utils.findRequiredViewAsType(source, R.id.btn_set_timestamp, "field 'btnSetTimestamp'", TextView.class);
        target.btnRandomConfig = Utils.findRequiredViewAsType(source, R.id.btn_random_config, "field 'btnRandomConfig'", TextView.class);
        target.btnShowRandom = Utils.findRequiredViewAsType(source, R.id.btn_show_random, "field 'btnShowRandom'", TextView.class);
        target.btnWriteBackup = Utils.findRequiredViewAsType(source, R.id.btn_write_backup, "field 'btnWriteBackup'", TextView.class);
        target.btnCleanBackup = Utils.findRequiredViewAsType(source, R.id.btn_clean_backup, "field 'btnCleanBackup'", TextView.class);
        target.btnDeleteBackup = Utils.findRequiredViewAsType(source, R.id.btn_delete_backup, "field 'btnDeleteBackup'", TextView.class);
        target.btnQueryBackup = Utils.findRequiredViewAsType(source, R.id.btn_query_backup, "field 'btnQueryBackup'", TextView.class);
        target.vgItem = Utils.findRequiredViewAsType(source, R.id.vg_item, "field 'vgItem'", LinearLayout.class);
        // The only field after vgItem, and one of just two cast to Button, so its layout widget
        // must be a Button or a subclass of it.
        target.btnMulUpgrade = Utils.findRequiredViewAsType(source, R.id.btn_mul_upgrade, "field 'btnMulUpgrade'", Button.class);
    }

    @Override
    public void unbind() {
        // Reading the target into a local before clearing this.target makes a repeated unbind fail
        // with IllegalStateException instead of passing quietly.
        KeyboxTestActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // After this every listed field is null, so activity code that runs after unbind and
        // touches these views will throw NullPointerException.
        target.btnBack = null;
        target.tvTitle = null;
        target.tvMac = null;
        target.tvFile = null;
        target.tvFwInfo = null;
        target.tvOpenInfo = null;
        target.txCarportInfo = null;
        target.etImei = null;
        target.etDeviceKey = null;
        target.etScanMac = null;
        target.etQrContent = null;
        target.etQrCode = null;
        target.btnSearch = null;
        target.etBackupPwd = null;
        target.etEffectiveTime = null;
        target.btnScan = null;
        target.btnScanDevice = null;
        target.btnDisconnect = null;
        target.btnUnlock = null;
        target.btnClose = null;
        target.btnAlarmOpen = null;
        target.btnAlarmClose = null;
        target.btnLockInfo = null;
        target.btnSetTimestamp = null;
        target.btnRandomConfig = null;
        target.btnShowRandom = null;
        target.btnWriteBackup = null;
        target.btnCleanBackup = null;
        target.btnDeleteBackup = null;
        target.btnQueryBackup = null;
        target.vgItem = null;
        target.btnMulUpgrade = null;
    }
}
