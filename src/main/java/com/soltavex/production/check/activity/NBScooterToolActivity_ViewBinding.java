/*
 * Binds NBScooterToolActivity's layout views to its fields and later clears them, following
 * ButterKnife's Unbinder contract. The constructor resolves thirty-nine view ids under a root
 * view, casts each view to a given class and assigns it to the activity. unbind then nulls those
 * fields and forgets the activity. The binding must be made after the layout is in place, and
 * unbind can succeed only once.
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

public class NBScooterToolActivity_ViewBinding implements Unbinder {
  /**
   * The activity being bound. It is set to null by unbind, which lets a second call detect that
   * clearing already happened.
   */
  private NBScooterToolActivity target;

  public NBScooterToolActivity_ViewBinding(NBScooterToolActivity target) {
    // Uses the window's decor view as the search root, which covers the whole window's view tree.
    // If the layout is not set, every id is missing and the first lookup throws.
    this(target, target.getWindow().getDecorView());
  }

  /**
   * Accepts an arbitrary root view as the search base. Lookups run in the order written, and the
   * first one that fails aborts the constructor. Fields assigned earlier keep their views and the
   * rest stay unassigned.
   */
  public NBScooterToolActivity_ViewBinding(NBScooterToolActivity target, View source) {
    this.target = target;

    // findRequiredViewAsType throws IllegalStateException if the id is not found under source or
    // the view has a different class. The quoted field name is used in that error. The class
    // argument fixes the returned type, so it must fit the field for this line to compile.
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
    target.etImei = Utils.findRequiredViewAsType(source, R.id.et_imei, "field 'etImei'", EditText.class);
    target.etDeviceKey = Utils.findRequiredViewAsType(source, R.id.et_device_key, "field 'etDeviceKey'", EditText.class);
    target.etScanMac = Utils.findRequiredViewAsType(source, R.id.et_scan_mac, "field 'etScanMac'", EditText.class);
    target.etQrContent = Utils.findRequiredViewAsType(source, R.id.et_qr_content, "field 'etQrContent'", EditText.class);
    target.etQrCode = Utils.findRequiredViewAsType(source, R.id.et_qr_code, "field 'etQrCode'", EditText.class);
    target.btnSearch = Utils.findRequiredViewAsType(source, R.id.btn_search, "field 'btnSearch'", Button.class);
    // btn* fields such as this one are declared TextView. Any TextView subclass in the layout,
    // including Button, satisfies the cast.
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
    // The id vg_item must refer to a LinearLayout or one of its subclasses; another container type
    // fails at bind time.
    target.vgItem = Utils.findRequiredViewAsType(source, R.id.vg_item, "field 'vgItem'", LinearLayout.class);
    // Bound as Button rather than TextView, so the view under btn_mul_upgrade must be a Button or
    // a subclass.
    target.btnMulUpgrade = Utils.findRequiredViewAsType(source, R.id.btn_mul_upgrade, "field 'btnMulUpgrade'", Button.class);
    // This is the only binding here whose id, btn_connect_device, differs from its field name,
    // btnConnect. Renames must keep the two paired.
    target.btnConnect = Utils.findRequiredViewAsType(source, R.id.btn_connect_device, "field 'btnConnect'", TextView.class);
  }

  @Override
  public void unbind() {
    // Holds the activity in a local first, because the field is cleared before the views are
    // released.
    NBScooterToolActivity target = this.target;
    // Reached on any unbind after the first, since the earlier call left the field null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulls exactly the fields set by the constructor, so no view stays reachable through the
    // activity after unbind. A new binding needs a matching line here.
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
    target.btnConnect = null;
  }
}
