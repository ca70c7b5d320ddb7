/*
 * Butter Knife view binder for AccompanyingBedActivity. The constructor looks up each view by
 * resource id under a root view, checks its type and stores it in the matching field of the
 * activity, and unbind clears every field again. Binding must happen after the layout is set,
 * because any view missing from it fails the lookup, and unbind may be called only once.
 */
package com.soltavex.production.check.activity;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.soltavex.production.check.R;

public class AccompanyingBedActivity_ViewBinding implements Unbinder {
  /**
   * Holds the activity until unbind; null afterwards marks the bindings as cleared.
   */
  private AccompanyingBedActivity target;

  public AccompanyingBedActivity_ViewBinding(AccompanyingBedActivity target) {
    // Uses the window's decor view as root, so the whole content layout is searched.
    this(target, target.getWindow().getDecorView());
  }

  /**
   * Used directly when the views sit under a root other than the decor view; every listed field
   * must resolve or construction fails.
   */
  public AccompanyingBedActivity_ViewBinding(AccompanyingBedActivity target, View source) {
    // Stored before the lookups so that unbind clears the same activity.
    this.target = target;

    // findRequiredViewAsType throws IllegalStateException naming the quoted field when the id is
    // absent under source or the view has another type; the quoted text is used only in that
    // message.
    target.btnBack = Utils.findRequiredViewAsType(source, R.id.btn_back, "field 'btnBack'", ImageButton.class);
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tvTitle'", TextView.class);
    target.tvMac = Utils.findRequiredViewAsType(source, R.id.tv_mac, "field 'tvMac'", TextView.class);
    target.tvFile = Utils.findRequiredViewAsType(source, R.id.tv_file, "field 'tvFile'", TextView.class);
    target.tvPower = Utils.findRequiredViewAsType(source, R.id.tv_power, "field 'tvPower'", TextView.class);
    target.tvBatteryLockInfo = Utils.findRequiredViewAsType(source, R.id.tv_battery_lock_info, "field 'tvBatteryLockInfo'", TextView.class);
    target.tvBatteryInfo = Utils.findRequiredViewAsType(source, R.id.tv_battery_info, "field 'tvBatteryInfo'", TextView.class);
    target.tvFwInfo = Utils.findRequiredViewAsType(source, R.id.tv_fw_info, "field 'tvFwInfo'", TextView.class);
    target.tvOpenInfo = Utils.findRequiredViewAsType(source, R.id.tv_open_info, "field 'tvOpenInfo'", TextView.class);
    target.txCarportInfo = Utils.findRequiredViewAsType(source, R.id.tx_carport_info, "field 'txCarportInfo'", TextView.class);
    // Fields typed EditText need an EditText, or a subclass of it, at these ids.
    target.etImei = Utils.findRequiredViewAsType(source, R.id.et_imei, "field 'etImei'", EditText.class);
    target.etDeviceKey = Utils.findRequiredViewAsType(source, R.id.et_device_key, "field 'etDeviceKey'", EditText.class);
    target.etScanMac = Utils.findRequiredViewAsType(source, R.id.et_scan_mac, "field 'etScanMac'", EditText.class);
    target.etQrContent = Utils.findRequiredViewAsType(source, R.id.et_qr_content, "field 'etQrContent'", EditText.class);
    target.etQrCode = Utils.findRequiredViewAsType(source, R.id.et_qr_code, "field 'etQrCode'", EditText.class);
    // btnSearch and btnMulUpgrade are declared as Button and the other btn fields as TextView.
    // Since Button extends TextView, a layout Button satisfies either, but a plain TextView at
    // this id fails the check.
    target.btnSearch = Utils.findRequiredViewAsType(source, R.id.btn_search, "field 'btnSearch'", Button.class);
    target.btnScan = Utils.findRequiredViewAsType(source, R.id.btn_scan, "field 'btnScan'", TextView.class);
    target.btnScanDevice = Utils.findRequiredViewAsType(source, R.id.btn_scan_device, "field 'btnScanDevice'", TextView.class);
    target.btnModifyIp = Utils.findRequiredViewAsType(source, R.id.btn_modify_ip, "field 'btnModifyIp'", TextView.class);
    target.btnModifyApn = Utils.findRequiredViewAsType(source, R.id.btn_modify_apn, "field 'btnModifyApn'", TextView.class);
    target.btnUnlock = Utils.findRequiredViewAsType(source, R.id.btn_unlock, "field 'btnUnlock'", TextView.class);
    target.btnLock = Utils.findRequiredViewAsType(source, R.id.btn_lock, "field 'btnLock'", TextView.class);
    target.btnClose = Utils.findRequiredViewAsType(source, R.id.btn_close, "field 'btnClose'", TextView.class);
    target.btnOpen = Utils.findRequiredViewAsType(source, R.id.btn_open, "field 'btnOpen'", TextView.class);
    target.btnFwInfo = Utils.findRequiredViewAsType(source, R.id.btn_fw_info, "field 'btnFwInfo'", TextView.class);
    target.btnUpgrade = Utils.findRequiredViewAsType(source, R.id.btn_upgrade, "field 'btnUpgrade'", TextView.class);
    target.btnLog = Utils.findRequiredViewAsType(source, R.id.btn_log, "field 'btnLog'", TextView.class);
    target.btnExternalControl = Utils.findRequiredViewAsType(source, R.id.btn_external_control, "field 'btnExternalControl'", TextView.class);
    target.btnLightOn = Utils.findRequiredViewAsType(source, R.id.btn_light_on, "field 'btnLightOn'", TextView.class);
    target.btnLightOff = Utils.findRequiredViewAsType(source, R.id.btn_light_off, "field 'btnLightOff'", TextView.class);
    target.btnBatteryLockState = Utils.findRequiredViewAsType(source, R.id.btn_battery_lock_state, "field 'btnBatteryLockState'", TextView.class);
    target.btnBatteryInfo = Utils.findRequiredViewAsType(source, R.id.btn_battery_info, "field 'btnBatteryInfo'", TextView.class);
    target.btnRgbLightTest = Utils.findRequiredViewAsType(source, R.id.btn_rgb_light_test, "field 'btnRgbLightTest'", TextView.class);
    target.btnLanternLightTest = Utils.findRequiredViewAsType(source, R.id.btn_lantern_light_test, "field 'btnLanternLightTest'", TextView.class);
    target.btnModifySpeedHigh = Utils.findRequiredViewAsType(source, R.id.btn_modify_speed_high, "field 'btnModifySpeedHigh'", TextView.class);
    target.btnDisconnect = Utils.findRequiredViewAsType(source, R.id.btn_disconnect, "field 'btnDisconnect'", TextView.class);
    // vg_item must be a LinearLayout or a subclass; any other ViewGroup there fails the type
    // check.
    target.vgItem = Utils.findRequiredViewAsType(source, R.id.vg_item, "field 'vgItem'", LinearLayout.class);
    target.btnMulUpgrade = Utils.findRequiredViewAsType(source, R.id.btn_mul_upgrade, "field 'btnMulUpgrade'", Button.class);
    target.btnLowSpeed = Utils.findRequiredViewAsType(source, R.id.btn_low_speed, "field 'btnLowSpeed'", TextView.class);
    target.btnMediumSpeed = Utils.findRequiredViewAsType(source, R.id.btn_medium_speed, "field 'btnMediumSpeed'", TextView.class);
    target.btnHighSpeed = Utils.findRequiredViewAsType(source, R.id.btn_high_speed, "field 'btnHighSpeed'", TextView.class);
  }

  /**
   * CallSuper makes subclasses that override unbind call this version, so the fields below are
   * still cleared.
   */
  @Override
  @CallSuper
  public void unbind() {
    // Read into a local before the field is cleared, so the rest of the method can still reach the
    // activity.
    AccompanyingBedActivity target = this.target;
    // A second unbind fails here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared first so the binder stops referencing the activity and a repeated call hits the
    // check above.
    this.target = null;

    // Nulling each field drops the activity's references to the bound views; any later use of
    // these fields throws NullPointerException.
    target.btnBack = null;
    target.tvTitle = null;
    target.tvMac = null;
    target.tvFile = null;
    target.tvPower = null;
    target.tvBatteryLockInfo = null;
    target.tvBatteryInfo = null;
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
    target.btnScanDevice = null;
    target.btnModifyIp = null;
    target.btnModifyApn = null;
    target.btnUnlock = null;
    target.btnLock = null;
    target.btnClose = null;
    target.btnOpen = null;
    target.btnFwInfo = null;
    target.btnUpgrade = null;
    target.btnLog = null;
    target.btnExternalControl = null;
    target.btnLightOn = null;
    target.btnLightOff = null;
    target.btnBatteryLockState = null;
    target.btnBatteryInfo = null;
    target.btnRgbLightTest = null;
    target.btnLanternLightTest = null;
    target.btnModifySpeedHigh = null;
    target.btnDisconnect = null;
    target.vgItem = null;
    target.btnMulUpgrade = null;
    target.btnLowSpeed = null;
    target.btnMediumSpeed = null;
    target.btnHighSpeed = null;
  }
}
