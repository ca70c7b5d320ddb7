/*
 * Connects CarportActivity's view fields to widgets looked up by id under a root view, and clears
 * them in unbind. The constructor assigns each field after a type check, and unbind nulls the same
 * set. Binding requires the layout to be inflated first. unbind can run once, and a repeated call
 * throws because the stored target has already been dropped.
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

public class CarportActivity_ViewBinding implements Unbinder {
  /**
   * Activity to fill. It becomes null after unbind, which is how a double unbind is caught.
   */
  private CarportActivity target;

  /**
   * Searches from the decor view, so the activity's content view must already be set. Otherwise
   * every lookup fails.
   */
  public CarportActivity_ViewBinding(CarportActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  /**
   * Each lookup throws IllegalStateException when the id is missing or the view is not an instance
   * of the requested class. Fields assigned before that point stay set.
   */
  public CarportActivity_ViewBinding(CarportActivity target, View source) {
    this.target = target;

    target.btnBack = Utils.findRequiredViewAsType(source, R.id.btn_back, "field 'btnBack'", ImageButton.class);
    // The id title does not follow the tv_ prefix of its field, so keep the two in step when
    // renaming.
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.title, "field 'tvTitle'", TextView.class);
    target.tvMac = Utils.findRequiredViewAsType(source, R.id.tv_mac, "field 'tvMac'", TextView.class);
    target.tvFile = Utils.findRequiredViewAsType(source, R.id.tv_file, "field 'tvFile'", TextView.class);
    target.tvPower = Utils.findRequiredViewAsType(source, R.id.tv_power, "field 'tvPower'", TextView.class);
    target.tvFwInfo = Utils.findRequiredViewAsType(source, R.id.tv_fw_info, "field 'tvFwInfo'", TextView.class);
    // tvRcInfo and the rc buttons at btn_pair_rc and btn_rc_info appear in this binding but not in
    // CarportPlus485Activity's binding.
    target.tvRcInfo = Utils.findRequiredViewAsType(source, R.id.tv_rc_info, "field 'tvRcInfo'", TextView.class);
    target.tvOpenInfo = Utils.findRequiredViewAsType(source, R.id.tv_open_info, "field 'tvOpenInfo'", TextView.class);
    target.txCarportInfo = Utils.findRequiredViewAsType(source, R.id.tx_carport_info, "field 'txCarportInfo'", TextView.class);
    target.etImei = Utils.findRequiredViewAsType(source, R.id.et_imei, "field 'etImei'", EditText.class);
    target.etDeviceKey = Utils.findRequiredViewAsType(source, R.id.et_device_key, "field 'etDeviceKey'", EditText.class);
    target.etScanMac = Utils.findRequiredViewAsType(source, R.id.et_scan_mac, "field 'etScanMac'", EditText.class);
    target.etQrContent = Utils.findRequiredViewAsType(source, R.id.et_qr_content, "field 'etQrContent'", EditText.class);
    target.etQrCode = Utils.findRequiredViewAsType(source, R.id.et_qr_code, "field 'etQrCode'", EditText.class);
    // Only btnSearch and btnMulUpgrade are required to be Button. The remaining btn fields pass as
    // long as the view is a TextView or a subclass of it.
    target.btnSearch = Utils.findRequiredViewAsType(source, R.id.btn_search, "field 'btnSearch'", Button.class);
    target.btnScan = Utils.findRequiredViewAsType(source, R.id.btn_scan, "field 'btnScan'", TextView.class);
    target.btnScanDevice = Utils.findRequiredViewAsType(source, R.id.btn_scan_device, "field 'btnScanDevice'", TextView.class);
    target.btnPairRc = Utils.findRequiredViewAsType(source, R.id.btn_pair_rc, "field 'btnPairRc'", TextView.class);
    target.btnModifyIp = Utils.findRequiredViewAsType(source, R.id.btn_modify_ip, "field 'btnModifyIp'", TextView.class);
    target.btnModifyApn = Utils.findRequiredViewAsType(source, R.id.btn_modify_apn, "field 'btnModifyApn'", TextView.class);
    target.btnUnlock = Utils.findRequiredViewAsType(source, R.id.btn_unlock, "field 'btnUnlock'", TextView.class);
    target.btnLock = Utils.findRequiredViewAsType(source, R.id.btn_lock, "field 'btnLock'", TextView.class);
    target.btnFwInfo = Utils.findRequiredViewAsType(source, R.id.btn_fw_info, "field 'btnFwInfo'", TextView.class);
    target.btnUpgrade = Utils.findRequiredViewAsType(source, R.id.btn_upgrade, "field 'btnUpgrade'", TextView.class);
    target.btnLog = Utils.findRequiredViewAsType(source, R.id.btn_log, "field 'btnLog'", TextView.class);
    target.btnRcInfo = Utils.findRequiredViewAsType(source, R.id.btn_rc_info, "field 'btnRcInfo'", TextView.class);
    target.btnDisconnect = Utils.findRequiredViewAsType(source, R.id.btn_disconnect, "field 'btnDisconnect'", TextView.class);
    // vgItem is checked as a LinearLayout.
    target.vgItem = Utils.findRequiredViewAsType(source, R.id.vg_item, "field 'vgItem'", LinearLayout.class);
    // The order of the lookups does not change the result when every id exists. It only decides
    // which fields are already set if one lookup throws.
    target.btnUnpair = Utils.findRequiredViewAsType(source, R.id.btn_unpair, "field 'btnUnpair'", TextView.class);
    target.btnMulUpgrade = Utils.findRequiredViewAsType(source, R.id.btn_mul_upgrade, "field 'btnMulUpgrade'", Button.class);
  }

  @Override
  public void unbind() {
    // The stored target is cleared before any views, so a second call hits the exception at the
    // check.
    CarportActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Mirrors the thirty fields assigned in the constructor. Leaving one out would keep that view
    // referenced from the activity after unbind.
    target.btnBack = null;
    target.tvTitle = null;
    target.tvMac = null;
    target.tvFile = null;
    target.tvPower = null;
    target.tvFwInfo = null;
    target.tvRcInfo = null;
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
    target.btnPairRc = null;
    target.btnModifyIp = null;
    target.btnModifyApn = null;
    target.btnUnlock = null;
    target.btnLock = null;
    target.btnFwInfo = null;
    target.btnUpgrade = null;
    target.btnLog = null;
    target.btnRcInfo = null;
    target.btnDisconnect = null;
    target.vgItem = null;
    target.btnUnpair = null;
    target.btnMulUpgrade = null;
  }
}
