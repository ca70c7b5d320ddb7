/*
 * Binds CarportPlus485Activity's widget fields to views found by id, and nulls them again in
 * unbind. It uses the same order as the other bindings: the layout must exist before construction,
 * and unbind is allowed once. This binding adds a device-number input and a button next to it, and
 * it has no rc fields.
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

public class CarportPlus485Activity_ViewBinding implements Unbinder {
  /**
   * Target activity. unbind sets this to null, and that null is what a repeated call checks.
   */
  private CarportPlus485Activity target;

  /**
   * Uses the decor view as the root, so it depends on setContentView having run first.
   */
  public CarportPlus485Activity_ViewBinding(CarportPlus485Activity target) {
    this(target, target.getWindow().getDecorView());
  }

  /**
   * A lookup that misses the id, or finds a view of another class, throws IllegalStateException
   * naming the quoted field. Assignments already made remain.
   */
  public CarportPlus485Activity_ViewBinding(CarportPlus485Activity target, View source) {
    this.target = target;

    target.btnBack = Utils.findRequiredViewAsType(source, R.id.btn_back, "field 'btnBack'", ImageButton.class);
    // The title id has no tv_ prefix, unlike its field name.
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.title, "field 'tvTitle'", TextView.class);
    target.tvMac = Utils.findRequiredViewAsType(source, R.id.tv_mac, "field 'tvMac'", TextView.class);
    target.tvFile = Utils.findRequiredViewAsType(source, R.id.tv_file, "field 'tvFile'", TextView.class);
    target.tvPower = Utils.findRequiredViewAsType(source, R.id.tv_power, "field 'tvPower'", TextView.class);
    target.tvFwInfo = Utils.findRequiredViewAsType(source, R.id.tv_fw_info, "field 'tvFwInfo'", TextView.class);
    target.tvOpenInfo = Utils.findRequiredViewAsType(source, R.id.tv_open_info, "field 'tvOpenInfo'", TextView.class);
    target.txCarportInfo = Utils.findRequiredViewAsType(source, R.id.tx_carport_info, "field 'txCarportInfo'", TextView.class);
    target.etImei = Utils.findRequiredViewAsType(source, R.id.et_imei, "field 'etImei'", EditText.class);
    target.etDeviceKey = Utils.findRequiredViewAsType(source, R.id.et_device_key, "field 'etDeviceKey'", EditText.class);
    // etDeviceNumber must be an EditText.
    target.etDeviceNumber = Utils.findRequiredViewAsType(source, R.id.et_device_number, "field 'etDeviceNumber'", EditText.class);
    target.etScanMac = Utils.findRequiredViewAsType(source, R.id.et_scan_mac, "field 'etScanMac'", EditText.class);
    target.etQrContent = Utils.findRequiredViewAsType(source, R.id.et_qr_content, "field 'etQrContent'", EditText.class);
    target.etQrCode = Utils.findRequiredViewAsType(source, R.id.et_qr_code, "field 'etQrCode'", EditText.class);
    // Only btnSearch is checked as a Button. The other btn fields accept any TextView.
    target.btnSearch = Utils.findRequiredViewAsType(source, R.id.btn_search, "field 'btnSearch'", Button.class);
    target.btnScan = Utils.findRequiredViewAsType(source, R.id.btn_scan, "field 'btnScan'", TextView.class);
    target.btnScanDevice = Utils.findRequiredViewAsType(source, R.id.btn_scan_device, "field 'btnScanDevice'", TextView.class);
    target.btnModifyIp = Utils.findRequiredViewAsType(source, R.id.btn_modify_ip, "field 'btnModifyIp'", TextView.class);
    target.btnModifyApn = Utils.findRequiredViewAsType(source, R.id.btn_modify_apn, "field 'btnModifyApn'", TextView.class);
    target.btnUnlock = Utils.findRequiredViewAsType(source, R.id.btn_unlock, "field 'btnUnlock'", TextView.class);
    target.btnLock = Utils.findRequiredViewAsType(source, R.id.btn_lock, "field 'btnLock'", TextView.class);
    target.btnFwInfo = Utils.findRequiredViewAsType(source, R.id.btn_fw_info, "field 'btnFwInfo'", TextView.class);
    target.btnUpgrade = Utils.findRequiredViewAsType(source, R.id.btn_upgrade, "field 'btnUpgrade'", TextView.class);
    target.btnLog = Utils.findRequiredViewAsType(source, R.id.btn_log, "field 'btnLog'", TextView.class);
    target.btnDisconnect = Utils.findRequiredViewAsType(source, R.id.btn_disconnect, "field 'btnDisconnect'", TextView.class);
    target.vgItem = Utils.findRequiredViewAsType(source, R.id.vg_item, "field 'vgItem'", LinearLayout.class);
    // btnModifyDeviceNumber is looked up last, after vgItem. Its position only matters for which
    // fields are already filled if an earlier lookup throws.
    target.btnModifyDeviceNumber = Utils.findRequiredViewAsType(source, R.id.btn_modify_device_number, "field 'btnModifyDeviceNumber'", TextView.class);
  }

  @Override
  public void unbind() {
    // Copying and then nulling the target first means a repeated unbind throws at the check.
    CarportPlus485Activity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clears the twenty-seven fields the constructor set, so both lists must change together.
    target.btnBack = null;
    target.tvTitle = null;
    target.tvMac = null;
    target.tvFile = null;
    target.tvPower = null;
    target.tvFwInfo = null;
    target.tvOpenInfo = null;
    target.txCarportInfo = null;
    target.etImei = null;
    target.etDeviceKey = null;
    target.etDeviceNumber = null;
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
    target.btnFwInfo = null;
    target.btnUpgrade = null;
    target.btnLog = null;
    target.btnDisconnect = null;
    target.vgItem = null;
    target.btnModifyDeviceNumber = null;
  }
}
