/*
 * Fills the view fields of BfMeterToolActivity with the widgets found by id under a root view, and
 * clears those fields again in unbind. The constructor looks up each view, checks its type, and
 * assigns it directly to the matching field of the activity. unbind later sets the same fields to
 * null. The calls must run in that order and only once each: binding needs the layout to be in
 * place already, and a second unbind throws because the stored target is gone. Any field added
 * here has to go into both the lookup list and the clearing list.
 */
package com.soltavex.production.check.activity;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.soltavex.production.check.R;

public class BfMeterToolActivity_ViewBinding implements Unbinder {
  /**
   * Holds the activity whose fields are filled until unbind sets this to null. A repeated unbind
   * call detects that null and throws.
   */
  private BfMeterToolActivity target;

  /**
   * Searches from the window's decor view, so the activity must have set its content view before
   * this runs. Otherwise the lookups below find nothing and throw.
   */
  public BfMeterToolActivity_ViewBinding(BfMeterToolActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  /**
   * Each lookup throws IllegalStateException if the id is not found under source or if the view
   * found is not an instance of the given class. The quoted string names the field in that
   * message. Fields assigned before a failing lookup keep their values, because nothing is rolled
   * back.
   */
  public BfMeterToolActivity_ViewBinding(BfMeterToolActivity target, View source) {
    this.target = target;

    target.btnBack = Utils.findRequiredViewAsType(source, R.id.btn_back, "field 'btnBack'", ImageButton.class);
    // The field name and the id do not match here (the id is title, not tv_title), so renaming
    // that layout id means changing this line.
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.title, "field 'tvTitle'", TextView.class);
    target.tvMac = Utils.findRequiredViewAsType(source, R.id.tv_mac, "field 'tvMac'", TextView.class);
    target.tvFile = Utils.findRequiredViewAsType(source, R.id.tv_file, "field 'tvFile'", TextView.class);
    target.tvPower = Utils.findRequiredViewAsType(source, R.id.tv_power, "field 'tvPower'", TextView.class);
    target.tvBatteryLockInfo = Utils.findRequiredViewAsType(source, R.id.tv_battery_lock_info, "field 'tvBatteryLockInfo'", TextView.class);
    target.tvBatteryInfo = Utils.findRequiredViewAsType(source, R.id.tv_battery_info, "field 'tvBatteryInfo'", TextView.class);
    target.tvFwInfo = Utils.findRequiredViewAsType(source, R.id.tv_fw_info, "field 'tvFwInfo'", TextView.class);
    target.tvOpenInfo = Utils.findRequiredViewAsType(source, R.id.tv_open_info, "field 'tvOpenInfo'", TextView.class);
    target.txCarportInfo = Utils.findRequiredViewAsType(source, R.id.tx_carport_info, "field 'txCarportInfo'", TextView.class);
    target.etImei = Utils.findRequiredViewAsType(source, R.id.et_imei, "field 'etImei'", EditText.class);
    target.etDeviceKey = Utils.findRequiredViewAsType(source, R.id.et_device_key, "field 'etDeviceKey'", EditText.class);
    target.etScanMac = Utils.findRequiredViewAsType(source, R.id.et_scan_mac, "field 'etScanMac'", EditText.class);
    target.etQrContent = Utils.findRequiredViewAsType(source, R.id.et_qr_content, "field 'etQrContent'", EditText.class);
    target.etQrCode = Utils.findRequiredViewAsType(source, R.id.et_qr_code, "field 'etQrCode'", EditText.class);
    target.btnSearch = Utils.findRequiredViewAsType(source, R.id.btn_search, "field 'btnSearch'", Button.class);
    // Views with btn names are requested as TextView, so a TextView or any subclass of it at that
    // id passes the type check. btnSearch and btnMulUpgrade instead must be a Button.
    target.btnScan = Utils.findRequiredViewAsType(source, R.id.btn_scan, "field 'btnScan'", TextView.class);
    target.btnScanDevice = Utils.findRequiredViewAsType(source, R.id.btn_scan_device, "field 'btnScanDevice'", TextView.class);
    target.btnUnlock = Utils.findRequiredViewAsType(source, R.id.btn_unlock, "field 'btnUnlock'", TextView.class);
    target.btnLock = Utils.findRequiredViewAsType(source, R.id.btn_lock, "field 'btnLock'", TextView.class);
    target.btnSyncTime = Utils.findRequiredViewAsType(source, R.id.btn_sync_time, "field 'btnSyncTime'", TextView.class);
    target.btnUpgrade = Utils.findRequiredViewAsType(source, R.id.btn_upgrade, "field 'btnUpgrade'", TextView.class);
    target.btnDisconnect = Utils.findRequiredViewAsType(source, R.id.btn_disconnect, "field 'btnDisconnect'", TextView.class);
    // vgItem must be a LinearLayout or a subclass of it.
    target.vgItem = Utils.findRequiredViewAsType(source, R.id.vg_item, "field 'vgItem'", LinearLayout.class);
    target.btnMulUpgrade = Utils.findRequiredViewAsType(source, R.id.btn_mul_upgrade, "field 'btnMulUpgrade'", Button.class);
    target.btnIotConfig = Utils.findRequiredViewAsType(source, R.id.btn_iot_config, "field 'btnIotConfig'", TextView.class);
    target.btnIotFunction = Utils.findRequiredViewAsType(source, R.id.btn_iot_function, "field 'btnIotFunction'", TextView.class);
    target.btnIotCan = Utils.findRequiredViewAsType(source, R.id.btn_iot_can, "field 'btnIotCan'", TextView.class);
    target.btnController = Utils.findRequiredViewAsType(source, R.id.btn_controller, "field 'btnController'", TextView.class);
    target.btnMeterInfo = Utils.findRequiredViewAsType(source, R.id.btn_meter_info, "field 'btnMeterInfo'", TextView.class);
    target.btnBatteryInfo = Utils.findRequiredViewAsType(source, R.id.btn_battery_info, "field 'btnBatteryInfo'", TextView.class);
    target.btnOpenLog = Utils.findRequiredViewAsType(source, R.id.btn_open_log, "field 'btnOpenLog'", TextView.class);
    target.btnCloseLog = Utils.findRequiredViewAsType(source, R.id.btn_close_log, "field 'btnCloseLog'", TextView.class);
    // The spinner's id is firmware_type rather than a name derived from spiFirmwareType, and the
    // view found there must be a Spinner.
    target.spiFirmwareType = Utils.findRequiredViewAsType(source, R.id.firmware_type, "field 'spiFirmwareType'", Spinner.class);
  }

  @Override
  public void unbind() {
    // The target is copied to a local and the field is nulled before the views are cleared. A
    // second call therefore stops at the check and does not clear an activity that is already
    // cleared.
    BfMeterToolActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clears the same thirty-four fields that the constructor assigned, in the same order. Once
    // unbound, the activity holds no references to these views.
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
    target.btnUnlock = null;
    target.btnLock = null;
    target.btnSyncTime = null;
    target.btnUpgrade = null;
    target.btnDisconnect = null;
    target.vgItem = null;
    target.btnMulUpgrade = null;
    target.btnIotConfig = null;
    target.btnIotFunction = null;
    target.btnIotCan = null;
    target.btnController = null;
    target.btnMeterInfo = null;
    target.btnBatteryInfo = null;
    target.btnOpenLog = null;
    target.btnCloseLog = null;
    target.spiFirmwareType = null;
  }
}
