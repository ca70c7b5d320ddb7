/*
 * Binds Scooterfs3TestActivity's fields to its layout for ButterKnife. The constructor looks up
 * each view by id, checks its type and assigns it straight into the activity's field of the same
 * name. Most controls named as buttons are typed as TextView, and only btnBack, btnSearch and
 * vgItem use other widget types. No click listeners are set here, so unbind only has to null the
 * fields. After it has run, a second unbind throws.
 */
package com.soltavex.production.check.activity;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.soltavex.production.check.R;

public class Scooterfs3TestActivity_ViewBinding implements Unbinder {
  private Scooterfs3TestActivity target;

  @UiThread
  public Scooterfs3TestActivity_ViewBinding(Scooterfs3TestActivity target) {
    // Defaults the search root to the window's decor view, so the activity's content view must
    // already be set when this runs.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public Scooterfs3TestActivity_ViewBinding(Scooterfs3TestActivity target, View source) {
    this.target = target;

    // Each lookup is required: a missing view, or one that cannot be cast to the class given,
    // fails with an exception that quotes the field description passed in.
    target.btnBack = Utils.findRequiredViewAsType(source, R.id.btn_back, "field 'btnBack'", ImageButton.class);
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tvTitle'", TextView.class);
    target.tvMac = Utils.findRequiredViewAsType(source, R.id.tv_mac, "field 'tvMac'", TextView.class);
    target.tvPower = Utils.findRequiredViewAsType(source, R.id.tv_power, "field 'tvPower'", TextView.class);
    target.tvFwInfo = Utils.findRequiredViewAsType(source, R.id.tv_fw_info, "field 'tvFwInfo'", TextView.class);
    target.tvOpenInfo = Utils.findRequiredViewAsType(source, R.id.tv_open_info, "field 'tvOpenInfo'", TextView.class);
    // The field txCarportInfo is spelled with a tx prefix and its id matches that spelling, so
    // both must stay in step if either is renamed.
    target.txCarportInfo = Utils.findRequiredViewAsType(source, R.id.tx_carport_info, "field 'txCarportInfo'", TextView.class);
    target.etImei = Utils.findRequiredViewAsType(source, R.id.et_imei, "field 'etImei'", EditText.class);
    target.etDeviceKey = Utils.findRequiredViewAsType(source, R.id.et_device_key, "field 'etDeviceKey'", EditText.class);
    target.etScanMac = Utils.findRequiredViewAsType(source, R.id.et_scan_mac, "field 'etScanMac'", EditText.class);
    target.etQrContent = Utils.findRequiredViewAsType(source, R.id.et_qr_content, "field 'etQrContent'", EditText.class);
    target.etQrCode = Utils.findRequiredViewAsType(source, R.id.et_qr_code, "field 'etQrCode'", EditText.class);
    target.btnSearch = Utils.findRequiredViewAsType(source, R.id.btn_search, "field 'btnSearch'", Button.class);
    // From here on the controls called btn are bound as TextView, so changing one of them to a
    // Button in the layout still binds, because Button extends TextView.
    target.btnScan = Utils.findRequiredViewAsType(source, R.id.btn_scan, "field 'btnScan'", TextView.class);
    target.btnModifyIp = Utils.findRequiredViewAsType(source, R.id.btn_modify_ip, "field 'btnModifyIp'", TextView.class);
    target.btnModifyApn = Utils.findRequiredViewAsType(source, R.id.btn_modify_apn, "field 'btnModifyApn'", TextView.class);
    target.btnUnlock = Utils.findRequiredViewAsType(source, R.id.btn_unlock, "field 'btnUnlock'", TextView.class);
    target.btnLock = Utils.findRequiredViewAsType(source, R.id.btn_lock, "field 'btnLock'", TextView.class);
    target.btnClose = Utils.findRequiredViewAsType(source, R.id.btn_close, "field 'btnClose'", TextView.class);
    target.btnOpen = Utils.findRequiredViewAsType(source, R.id.btn_open, "field 'btnOpen'", TextView.class);
    target.btnFwInfo = Utils.findRequiredViewAsType(source, R.id.btn_fw_info, "field 'btnFwInfo'", TextView.class);
    target.btnUpgrade = Utils.findRequiredViewAsType(source, R.id.btn_upgrade, "field 'btnUpgrade'", TextView.class);
    target.btnLog = Utils.findRequiredViewAsType(source, R.id.btn_log, "field 'btnLog'", TextView.class);
    // The field btnPopUp is filled from the view with id btn_battery_unlock; the description
    // string names the field, so that is what an error would report.
    target.btnPopUp = Utils.findRequiredViewAsType(source, R.id.btn_battery_unlock, "field 'btnPopUp'", TextView.class);
    target.btnLightOn = Utils.findRequiredViewAsType(source, R.id.btn_light_on, "field 'btnLightOn'", TextView.class);
    target.btnLightOff = Utils.findRequiredViewAsType(source, R.id.btn_light_off, "field 'btnLightOff'", TextView.class);
    target.btnDisconnect = Utils.findRequiredViewAsType(source, R.id.btn_disconnect, "field 'btnDisconnect'", TextView.class);
    // vgItem is the only container bound, as a LinearLayout; a layout with a different group type
    // at this id makes the cast fail.
    target.vgItem = Utils.findRequiredViewAsType(source, R.id.vg_item, "field 'vgItem'", LinearLayout.class);
    target.tvFile = Utils.findRequiredViewAsType(source, R.id.tv_file, "field 'tvFile'", TextView.class);
    target.btnScanDevice = Utils.findRequiredViewAsType(source, R.id.btn_scan_device, "field 'btnScanDevice'", TextView.class);
    target.btnBatteryLockState = Utils.findRequiredViewAsType(source, R.id.btn_battery_lock_state, "field 'btnBatteryLockState'", TextView.class);
    target.tvBatteryLockInfo = Utils.findRequiredViewAsType(source, R.id.tv_battery_lock_info, "field 'tvBatteryLockInfo'", TextView.class);
    target.btnBatteryInfo = Utils.findRequiredViewAsType(source, R.id.btn_battery_info, "field 'btnBatteryInfo'", TextView.class);
    target.btnRgbLightTest = Utils.findRequiredViewAsType(source, R.id.btn_rgb_light_test, "field 'btnRgbLightTest'", TextView.class);
    target.tvBatteryInfo = Utils.findRequiredViewAsType(source, R.id.tv_battery_info, "field 'tvBatteryInfo'", TextView.class);
    target.btnBatteryLock = Utils.findRequiredViewAsType(source, R.id.btn_battery_lock, "field 'btnBatteryLock'", TextView.class);
    // btnBloomUnlock is the last binding; every field set in this constructor is reset to null in
    // unbind.
    target.btnBloomUnlock = Utils.findRequiredViewAsType(source, R.id.btn_bloom_unlock, "field 'btnBloomUnlock'", TextView.class);
  }

  @Override
  public void unbind() {
    Scooterfs3TestActivity target = this.target;
    // target is cleared before the fields are reset, so calling unbind a second time throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Each view field set in the constructor is nulled so the activity does not keep references to
    // the views after unbinding.
    target.btnBack = null;
    target.tvTitle = null;
    target.tvMac = null;
    target.tvPower = null;
    target.tvFwInfo = null;
    target.tvOpenInfo = null;
    target.txCarportInfo = null;
    target.etImei = null;
    target.etDeviceKey = null;
    target.etScanMac = null;
    target.etQrContent = null;
    target.etQrCode = null;
    target.btnSearch = null;
    target.btnScan = null;
    target.btnModifyIp = null;
    target.btnModifyApn = null;
    target.btnUnlock = null;
    target.btnLock = null;
    target.btnClose = null;
    target.btnOpen = null;
    target.btnFwInfo = null;
    target.btnUpgrade = null;
    target.btnLog = null;
    target.btnPopUp = null;
    target.btnLightOn = null;
    target.btnLightOff = null;
    target.btnDisconnect = null;
    target.vgItem = null;
    target.tvFile = null;
    target.btnScanDevice = null;
    target.btnBatteryLockState = null;
    target.tvBatteryLockInfo = null;
    target.btnBatteryInfo = null;
    target.btnRgbLightTest = null;
    target.tvBatteryInfo = null;
    target.btnBatteryLock = null;
    target.btnBloomUnlock = null;
  }
}
