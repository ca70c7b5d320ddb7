/*
 * Fills the view fields of BloomTestActivity with widgets looked up by id, and nulls them in
 * unbind. It follows the same bind-then-unbind order as the other bindings here: binding needs the
 * content view to exist already, and unbind may run only once.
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

public class BloomTestActivity_ViewBinding implements Unbinder {
  /**
   * Activity being bound. unbind sets this to null, and a repeated call checks that null.
   */
  private BloomTestActivity target;

  public BloomTestActivity_ViewBinding(BloomTestActivity target) {
    // Uses the decor view as the search root, so this must run after the activity has set its
    // content view.
    this(target, target.getWindow().getDecorView());
  }

  /**
   * A missing id or a view of the wrong class makes the lookup throw IllegalStateException, with
   * the quoted field label in the message. The layout must supply all twenty-two ids requested
   * here, but it does not need the power or lock ids that other activities use.
   */
  public BloomTestActivity_ViewBinding(BloomTestActivity target, View source) {
    this.target = target;

    target.btnBack = Utils.findRequiredViewAsType(source, R.id.btn_back, "field 'btnBack'", ImageButton.class);
    // The tvTitle field is bound to the id title, not tv_title, so changing that id in the layout
    // breaks this lookup.
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.title, "field 'tvTitle'", TextView.class);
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
    // btnSearch must be a Button. The other btn fields below are requested only as TextView, so
    // any TextView subclass at those ids satisfies the check.
    target.btnSearch = Utils.findRequiredViewAsType(source, R.id.btn_search, "field 'btnSearch'", Button.class);
    target.btnScan = Utils.findRequiredViewAsType(source, R.id.btn_scan, "field 'btnScan'", TextView.class);
    target.btnScanDevice = Utils.findRequiredViewAsType(source, R.id.btn_scan_device, "field 'btnScanDevice'", TextView.class);
    target.btnDisconnect = Utils.findRequiredViewAsType(source, R.id.btn_disconnect, "field 'btnDisconnect'", TextView.class);
    target.btnUnlock = Utils.findRequiredViewAsType(source, R.id.btn_unlock, "field 'btnUnlock'", TextView.class);
    // The timestamp-unlock, close, app-button and app-only controls are specific to this activity.
    // Each is checked only as a TextView.
    target.btnUnlockTimestamp = Utils.findRequiredViewAsType(source, R.id.btn_unlock_timestamp, "field 'btnUnlockTimestamp'", TextView.class);
    target.btnClose = Utils.findRequiredViewAsType(source, R.id.btn_close, "field 'btnClose'", TextView.class);
    target.btnAppBtn = Utils.findRequiredViewAsType(source, R.id.btn_app_btn, "field 'btnAppBtn'", TextView.class);
    target.btnOnlyApp = Utils.findRequiredViewAsType(source, R.id.btn_only_app, "field 'btnOnlyApp'", TextView.class);
    target.vgItem = Utils.findRequiredViewAsType(source, R.id.vg_item, "field 'vgItem'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    // Nulling the stored target before clearing the views makes a second call fail fast at the
    // check.
    BloomTestActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clears exactly the fields that the constructor assigned, so a field added above also needs a
    // line here.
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
