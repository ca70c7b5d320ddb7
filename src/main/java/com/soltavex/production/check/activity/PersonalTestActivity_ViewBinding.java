/*
 * Binds PersonalTestActivity's layout views to its fields and later clears them, following
 * ButterKnife's Unbinder contract. The constructor resolves twenty-two ids under a root view and
 * casts each view before storing it. unbind nulls the same fields and releases the activity. The
 * binding must be created once the layout exists, and unbind works only once.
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

public class PersonalTestActivity_ViewBinding implements Unbinder {
  /**
   * The bound activity, set to null by unbind to mark the bindings as cleared.
   */
  private PersonalTestActivity target;

  public PersonalTestActivity_ViewBinding(PersonalTestActivity target) {
    // Searches the window's decor view, so the content view must already be set or the first
    // lookup throws.
    this(target, target.getWindow().getDecorView());
  }

  /**
   * Takes any root view. Ids resolve in order, and the first missing id or wrong view type throws
   * IllegalStateException carrying the quoted field name. Any fields not yet reached stay
   * unassigned.
   */
  public PersonalTestActivity_ViewBinding(PersonalTestActivity target, View source) {
    this.target = target;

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
    // Declared as TextView although the name starts with btn, so a Button or any other TextView in
    // the layout passes the cast.
    target.btnScan = Utils.findRequiredViewAsType(source, R.id.btn_scan, "field 'btnScan'", TextView.class);
    target.btnScanDevice = Utils.findRequiredViewAsType(source, R.id.btn_scan_device, "field 'btnScanDevice'", TextView.class);
    target.btnDisconnect = Utils.findRequiredViewAsType(source, R.id.btn_disconnect, "field 'btnDisconnect'", TextView.class);
    target.btnUnlock = Utils.findRequiredViewAsType(source, R.id.btn_unlock, "field 'btnUnlock'", TextView.class);
    target.btnUnlockTimestamp = Utils.findRequiredViewAsType(source, R.id.btn_unlock_timestamp, "field 'btnUnlockTimestamp'", TextView.class);
    target.btnClose = Utils.findRequiredViewAsType(source, R.id.btn_close, "field 'btnClose'", TextView.class);
    target.btnAppBtn = Utils.findRequiredViewAsType(source, R.id.btn_app_btn, "field 'btnAppBtn'", TextView.class);
    target.btnOnlyApp = Utils.findRequiredViewAsType(source, R.id.btn_only_app, "field 'btnOnlyApp'", TextView.class);
    // The id vg_item must refer to a LinearLayout or one of its subclasses.
    target.vgItem = Utils.findRequiredViewAsType(source, R.id.vg_item, "field 'vgItem'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    // Keeps the activity in a local because the field is cleared before the views are released.
    PersonalTestActivity target = this.target;
    // Thrown by every unbind after the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clears each field the constructor set; a binding added above needs a matching null here.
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
    target.btnScan = null;
    target.btnScanDevice = null;
    target.btnDisconnect = null;
    target.btnUnlock = null;
    target.btnUnlockTimestamp = null;
    target.btnClose = null;
    target.btnAppBtn = null;
    target.btnOnlyApp = null;
    target.vgItem = null;
  }
}
