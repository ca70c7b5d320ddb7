/*
 * Looks up the widgets of the lock test screen by resource ID and stores each one in the matching
 * field of a HorseLockTestActivity, then clears those fields again in unbind. The constructor does
 * all lookups at once and stops with an exception as soon as an ID is absent or holds the wrong
 * widget class. unbind is the only later call and may run once per binding. No listeners are
 * attached here, so the binding only supplies references and the activity itself decides what the
 * widgets do.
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

public class HorseLockTestActivity_ViewBinding implements Unbinder {

    /**
     * The activity whose fields get filled; it is kept only so unbind can reach them again, and
     * unbind sets it to null to mark the binding as used.
     */
    private HorseLockTestActivity target;

    public HorseLockTestActivity_ViewBinding(HorseLockTestActivity target) {
        // Searches the activity's whole window, so the activity must already have called
        // setContentView with a layout that holds every ID used below, or the first lookup throws.
        this(target, target.getWindow().getDecorView());
    }

    public HorseLockTestActivity_ViewBinding(final HorseLockTestActivity target, View source) {
        this.target = target;

        // Each lookup throws IllegalStateException, quoting the field text given here, when the ID
        // is not found under source or the found view is not an instance of the class argument; a
        // failure part way leaves the earlier fields set and the later ones untouched.
        target.btnBack = Utils.findRequiredViewAsType(source, R.id.btn_back, "field 'btnBack'", ImageButton.class);
        target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tvTitle'", TextView.class);
        target.tvMac = Utils.findRequiredViewAsType(source, R.id.tv_mac, "field 'tvMac'", TextView.class);
        target.tvFile = Utils.findRequiredViewAsType(source, R.id.tv_file, "field 'tvFile'", TextView.class);
        target.tvPower = Utils.findRequiredViewAsType(source, R.id.tv_power, "field 'tvPower'", TextView.class);
        target.tvOpenInfo = Utils.findRequiredViewAsType(source, R.id.tv_open_info, "field 'tvOpenInfo'", TextView.class);
        target.txCarportInfo = Utils.findRequiredViewAsType(source, R.id.tx_carport_info, "field 'txCarportInfo'", TextView.class);
        target.txFwInfo = Utils.findRequiredViewAsType(source, R.id.tx_fw_info, "field 'txFwInfo'", TextView.class);
        target.etImei = Utils.findRequiredViewAsType(source, R.id.et_imei, "field 'etImei'", EditText.class);
        target.etDeviceKey = Utils.findRequiredViewAsType(source, R.id.et_device_key, "field 'etDeviceKey'", EditText.class);
        target.etScanMac = Utils.findRequiredViewAsType(source, R.id.et_scan_mac, "field 'etScanMac'", EditText.class);
        target.etQrContent = Utils.findRequiredViewAsType(source, R.id.et_qr_content, "field 'etQrContent'", EditText.class);
        target.etQrCode = Utils.findRequiredViewAsType(source, R.id.et_qr_code, "field 'etQrCode'", EditText.class);
        target.btnSearch = Utils.findRequiredViewAsType(source, R.id.btn_search, "field 'btnSearch'", Button.class);
        // From here most action controls are typed as TextView, not Button, so the layout may use
        // plain text views for them; changing a field's type needs the same change in its class
        // argument or the cast fails.
        target.btnScan = Utils.findRequiredViewAsType(source, R.id.btn_scan, "field 'btnScan'", TextView.class);
        target.btnUnlock = Utils.findRequiredViewAsType(source, R.id.btn_unlock, "field 'btnUnlock'", TextView.class);
        target.btnReset = Utils.findRequiredViewAsType(source, R.id.btn_reset, "field 'btnReset'", TextView.class);
        target.btnFwInfo = Utils.findRequiredViewAsType(source, R.id.btn_fw_info, "field 'btnFwInfo'", TextView.class);
        target.btnDisconnect = Utils.findRequiredViewAsType(source, R.id.btn_disconnect, "field 'btnDisconnect'", TextView.class);
        target.vgItem = Utils.findRequiredViewAsType(source, R.id.vg_item, "field 'vgItem'", LinearLayout.class);
        target.btnClose = Utils.findRequiredViewAsType(source, R.id.btn_close, "field 'btnClose'", TextView.class);
        target.btnUpgrade = Utils.findRequiredViewAsType(source, R.id.btn_upgrade, "field 'btnUpgrade'", TextView.class);
        target.btnModifyIp = Utils.findRequiredViewAsType(source, R.id.btn_modify_ip, "field 'btnModifyIp'", TextView.class);
        target.btnModifyApn = Utils.findRequiredViewAsType(source, R.id.btn_modify_apn, "field 'btnModifyApn'", TextView.class);
        // The two light controls use IDs ending in _tv while their field names do not, so a rename
        // in the layout must follow the ID string, not the field name.
        target.btnLightOn = Utils.findRequiredViewAsType(source, R.id.btn_light_on_tv, "field 'btnLightOn'", TextView.class);
        target.btnLightOff = Utils.findRequiredViewAsType(source, R.id.btn_light_off_tv, "field 'btnLightOff'", TextView.class);
        target.btnGetElectricCarInformation = Utils.findRequiredViewAsType(source, R.id.btn_get_electric_car_information, "field 'btnGetElectricCarInformation'", TextView.class);
        target.btnExternalControl = Utils.findRequiredViewAsType(source, R.id.btn_external_control, "field 'btnExternalControl'", TextView.class);
        target.btnSpeedLimit = Utils.findRequiredViewAsType(source, R.id.btn_speed_limit, "field 'btnSpeedLimit'", TextView.class);
        // Unlike its neighbours this control is cast to Button, so the widget in the layout must
        // be a Button or a subclass of it.
        target.btnMulUpgrade = Utils.findRequiredViewAsType(source, R.id.btn_mul_upgrade, "field 'btnMulUpgrade'", Button.class);
        target.btnLowSpeed = Utils.findRequiredViewAsType(source, R.id.btn_low_speed, "field 'btnLowSpeed'", TextView.class);
        target.btnMediumSpeed = Utils.findRequiredViewAsType(source, R.id.btn_medium_speed, "field 'btnMediumSpeed'", TextView.class);
        target.btnHighSpeed = Utils.findRequiredViewAsType(source, R.id.btn_high_speed, "field 'btnHighSpeed'", TextView.class);
        target.btnScanDevice = Utils.findRequiredViewAsType(source, R.id.btn_scan_device, "field 'btnScanDevice'", TextView.class);
        target.btnLog = Utils.findRequiredViewAsType(source, R.id.btn_log, "field 'btnLog'", TextView.class);
    }

    @Override
    public void unbind() {
        // Copying the target to a local and then clearing the field means a second call finds null
        // and throws, rather than silently doing nothing.
        HorseLockTestActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Nulling every bound field lets the views be released even if the activity object lives
        // on after its layout; activity code that reads these fields after unbind will get null.
        target.btnBack = null;
        target.tvTitle = null;
        target.tvMac = null;
        target.tvFile = null;
        target.tvPower = null;
        target.tvOpenInfo = null;
        target.txCarportInfo = null;
        target.txFwInfo = null;
        target.etImei = null;
        target.etDeviceKey = null;
        target.etScanMac = null;
        target.etQrContent = null;
        target.etQrCode = null;
        target.btnSearch = null;
        target.btnScan = null;
        target.btnUnlock = null;
        target.btnReset = null;
        target.btnFwInfo = null;
        target.btnDisconnect = null;
        target.vgItem = null;
        target.btnClose = null;
        target.btnUpgrade = null;
        target.btnModifyIp = null;
        target.btnModifyApn = null;
        target.btnLightOn = null;
        target.btnLightOff = null;
        target.btnGetElectricCarInformation = null;
        target.btnExternalControl = null;
        target.btnSpeedLimit = null;
        target.btnMulUpgrade = null;
        target.btnLowSpeed = null;
        target.btnMediumSpeed = null;
        target.btnHighSpeed = null;
        target.btnScanDevice = null;
        target.btnLog = null;
    }
}
