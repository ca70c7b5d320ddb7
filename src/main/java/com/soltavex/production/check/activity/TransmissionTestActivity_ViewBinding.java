/*
 * Copies forty-two views from an activity's layout into fields of a TransmissionTestActivity and
 * later sets every one of them back to null. One constructor supplies the window's decor view as
 * the search root and passes it to the other, which does all the lookups. Each lookup goes through
 * ButterKnife's Utils, so a missing ID or a view of the wrong class stops construction with an
 * exception. unbind() reverses the constructor and can run only once per instance. The layout must
 * already be set before construction, or the first lookup fails.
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

public class TransmissionTestActivity_ViewBinding implements Unbinder {
  /**
   * The activity being filled in. It is set by the constructor and cleared by unbind(), and that
   * null value is how a second unbind() call is detected.
   */
  private TransmissionTestActivity target;

  /**
   * Uses the whole window as the search root, so any view in the activity's content can be found.
   * getWindow().getDecorView() only holds the layout once setContentView has run.
   */
  public TransmissionTestActivity_ViewBinding(TransmissionTestActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  /**
   * Assigns the fields in a fixed order and stops at the first view that fails. A failure on, say,
   * et_imei leaves the fields before it set and the ones after it untouched.
   */
  public TransmissionTestActivity_ViewBinding(TransmissionTestActivity target, View source) {
    this.target = target;

    // The quoted string only names the field in the error message when the lookup fails. It does
    // not affect which view is found.
    target.btnBack = Utils.findRequiredViewAsType(source, R.id.btn_back, "field 'btnBack'", ImageButton.class);
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tvTitle'", TextView.class);
    target.tvMac = Utils.findRequiredViewAsType(source, R.id.tv_mac, "field 'tvMac'", TextView.class);
    target.tvFile = Utils.findRequiredViewAsType(source, R.id.tv_file, "field 'tvFile'", TextView.class);
    target.tvPower = Utils.findRequiredViewAsType(source, R.id.tv_power, "field 'tvPower'", TextView.class);
    target.tvOpenInfo = Utils.findRequiredViewAsType(source, R.id.tv_open_info, "field 'tvOpenInfo'", TextView.class);
    target.txCarportInfo = Utils.findRequiredViewAsType(source, R.id.tx_carport_info, "field 'txCarportInfo'", TextView.class);
    target.txFwInfo = Utils.findRequiredViewAsType(source, R.id.tx_fw_info, "field 'txFwInfo'", TextView.class);
    // The five EditText fields are bound as EditText, so the activity can read typed input from
    // them directly.
    target.etImei = Utils.findRequiredViewAsType(source, R.id.et_imei, "field 'etImei'", EditText.class);
    target.etDeviceKey = Utils.findRequiredViewAsType(source, R.id.et_device_key, "field 'etDeviceKey'", EditText.class);
    target.etScanMac = Utils.findRequiredViewAsType(source, R.id.et_scan_mac, "field 'etScanMac'", EditText.class);
    target.etQrContent = Utils.findRequiredViewAsType(source, R.id.et_qr_content, "field 'etQrContent'", EditText.class);
    target.etQrCode = Utils.findRequiredViewAsType(source, R.id.et_qr_code, "field 'etQrCode'", EditText.class);
    // btnSearch is the only field looked up as a Button. The other btn… fields below are bound as
    // TextView, so the layout may use any TextView subclass for them.
    target.btnSearch = Utils.findRequiredViewAsType(source, R.id.btn_search, "field 'btnSearch'", Button.class);
    target.btnScan = Utils.findRequiredViewAsType(source, R.id.btn_scan, "field 'btnScan'", TextView.class);
    target.btnUnlock = Utils.findRequiredViewAsType(source, R.id.btn_unlock, "field 'btnUnlock'", TextView.class);
    target.btnReset = Utils.findRequiredViewAsType(source, R.id.btn_reset, "field 'btnReset'", TextView.class);
    target.btnFwInfo = Utils.findRequiredViewAsType(source, R.id.btn_fw_info, "field 'btnFwInfo'", TextView.class);
    target.btnDisconnect = Utils.findRequiredViewAsType(source, R.id.btn_disconnect, "field 'btnDisconnect'", TextView.class);
    // vgItem is the single container in this binding and is cast to LinearLayout. A layout that
    // changes vg_item to another ViewGroup would make this lookup throw.
    target.vgItem = Utils.findRequiredViewAsType(source, R.id.vg_item, "field 'vgItem'", LinearLayout.class);
    target.btnClose = Utils.findRequiredViewAsType(source, R.id.btn_close, "field 'btnClose'", TextView.class);
    target.btnUpgrade = Utils.findRequiredViewAsType(source, R.id.btn_upgrade, "field 'btnUpgrade'", TextView.class);
    target.btnModifyIp = Utils.findRequiredViewAsType(source, R.id.btn_modify_ip, "field 'btnModifyIp'", TextView.class);
    target.btnModifyApn = Utils.findRequiredViewAsType(source, R.id.btn_modify_apn, "field 'btnModifyApn'", TextView.class);
    // The field name differs from its ID here. btnLightOn reads btn_light_on_tv, and btnLightOff
    // on the next line reads btn_light_off_tv.
    target.btnLightOn = Utils.findRequiredViewAsType(source, R.id.btn_light_on_tv, "field 'btnLightOn'", TextView.class);
    target.btnLightOff = Utils.findRequiredViewAsType(source, R.id.btn_light_off_tv, "field 'btnLightOff'", TextView.class);
    // Nine of the fields from here on, btnTotalGear through btnDownshift, are not bound by the
    // ULockTestActivity binding, so this layout must contain them as well as the common views.
    target.btnTotalGear = Utils.findRequiredViewAsType(source, R.id.btn_total_gear, "field 'btnTotalGear'", TextView.class);
    target.btnGearPositionValue = Utils.findRequiredViewAsType(source, R.id.btn_gear_position_value, "field 'btnGearPositionValue'", TextView.class);
    target.btnGearPositionValueTwo = Utils.findRequiredViewAsType(source, R.id.btn_gear_position_value_two, "field 'btnGearPositionValueTwo'", TextView.class);
    target.btnMotorProtectionThreshold = Utils.findRequiredViewAsType(source, R.id.btn_motor_protection_threshold, "field 'btnMotorProtectionThreshold'", TextView.class);
    target.btnSwitchGear = Utils.findRequiredViewAsType(source, R.id.btn_switch_gear, "field 'btnSwitchGear'", TextView.class);
    target.btnFineTuneForward = Utils.findRequiredViewAsType(source, R.id.btn_fine_tune_forward, "field 'btnFineTuneForward'", TextView.class);
    target.btnFineTuneBackward = Utils.findRequiredViewAsType(source, R.id.btn_fine_tune_backward, "field 'btnFineTuneBackward'", TextView.class);
    target.btnGetCurrentGear = Utils.findRequiredViewAsType(source, R.id.btn_get_current_gear, "field 'btnGetCurrentGear'", TextView.class);
    target.btnUpshift = Utils.findRequiredViewAsType(source, R.id.btn_upshift, "field 'btnUpshift'", TextView.class);
    target.btnDownshift = Utils.findRequiredViewAsType(source, R.id.btn_downshift, "field 'btnDownshift'", TextView.class);
    // The four status views that follow, voltages, current gear and gear status, are plain
    // TextView fields that the activity updates.
    target.tvBackVoltage = Utils.findRequiredViewAsType(source, R.id.tv_back_voltage, "field 'tvBackVoltage'", TextView.class);
    target.tvForwardVoltage = Utils.findRequiredViewAsType(source, R.id.tv_forward_voltage, "field 'tvForwardVoltage'", TextView.class);
    target.tvCurrentGear = Utils.findRequiredViewAsType(source, R.id.tv_current_gear, "field 'tvCurrentGear'", TextView.class);
    target.tvGearStatus = Utils.findRequiredViewAsType(source, R.id.tv_gear_status, "field 'tvGearStatus'", TextView.class);
    target.btnScanDevice = Utils.findRequiredViewAsType(source, R.id.btn_scan_device, "field 'btnScanDevice'", TextView.class);
    target.btnLog = Utils.findRequiredViewAsType(source, R.id.btn_log, "field 'btnLog'", TextView.class);
  }

  /**
   * Releases the views so the activity no longer holds references to them after its layout is
   * gone.
   */
  @Override
  public void unbind() {
    TransmissionTestActivity target = this.target;
    // A second call finds target already null and throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // target is cleared before the fields, so the instance is marked used even if clearing a field
    // were to fail.
    this.target = null;

    // Each of the forty-two fields assigned in the constructor is set to null here, in the same
    // order. A field added to the constructor needs a matching line in this list.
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
    target.btnTotalGear = null;
    target.btnGearPositionValue = null;
    target.btnGearPositionValueTwo = null;
    target.btnMotorProtectionThreshold = null;
    target.btnSwitchGear = null;
    target.btnFineTuneForward = null;
    target.btnFineTuneBackward = null;
    target.btnGetCurrentGear = null;
    target.btnUpshift = null;
    target.btnDownshift = null;
    target.tvBackVoltage = null;
    target.tvForwardVoltage = null;
    target.tvCurrentGear = null;
    target.tvGearStatus = null;
    target.btnScanDevice = null;
    target.btnLog = null;
  }
}
