/*
 * Binds HorseLockBleTestActivity's views for ButterKnife. The two-argument constructor looks up
 * twenty-three views by id in the given root and assigns each one to the matching activity field.
 * unbind clears the target reference first and then sets every one of those fields to null, so the
 * activity must not use them afterwards.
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

public class HorseLockBleTestActivity_ViewBinding implements Unbinder {
  private HorseLockBleTestActivity target;

  public HorseLockBleTestActivity_ViewBinding(HorseLockBleTestActivity target) {
    // The single-argument form searches the window's decor view, which only holds these views once
    // the layout has been set.
    this(target, target.getWindow().getDecorView());
  }

  public HorseLockBleTestActivity_ViewBinding(HorseLockBleTestActivity target, View source) {
    this.target = target;

    // Each lookup throws IllegalStateException if the id is absent from the root or the view
    // cannot be cast to the stated class, so a layout change that drops one of these ids fails at
    // bind time.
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
    // From here on the btn fields are looked up as TextView, not Button, so the activity's field
    // types must accept a TextView.
    target.btnScan = Utils.findRequiredViewAsType(source, R.id.btn_scan, "field 'btnScan'", TextView.class);
    target.btnUnlock = Utils.findRequiredViewAsType(source, R.id.btn_unlock, "field 'btnUnlock'", TextView.class);
    target.btnReset = Utils.findRequiredViewAsType(source, R.id.btn_reset, "field 'btnReset'", TextView.class);
    target.btnFwInfo = Utils.findRequiredViewAsType(source, R.id.btn_fw_info, "field 'btnFwInfo'", TextView.class);
    target.btnUpgrade = Utils.findRequiredViewAsType(source, R.id.btn_upgrade, "field 'btnUpgrade'", TextView.class);
    target.btnClose = Utils.findRequiredViewAsType(source, R.id.btn_close, "field 'btnClose'", TextView.class);
    target.btnDisconnect = Utils.findRequiredViewAsType(source, R.id.btn_disconnect, "field 'btnDisconnect'", TextView.class);
    target.vgItem = Utils.findRequiredViewAsType(source, R.id.vg_item, "field 'vgItem'", LinearLayout.class);
    target.btnScanDevice = Utils.findRequiredViewAsType(source, R.id.btn_scan_device, "field 'btnScanDevice'", TextView.class);
  }

  @Override
  public void unbind() {
    HorseLockBleTestActivity target = this.target;
    // Calling unbind twice throws, since the first call clears target before the fields are
    // nulled.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Fields are cleared in the same order they were bound; the views themselves are not changed.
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
    target.btnUpgrade = null;
    target.btnClose = null;
    target.btnDisconnect = null;
    target.vgItem = null;
    target.btnScanDevice = null;
  }
}
