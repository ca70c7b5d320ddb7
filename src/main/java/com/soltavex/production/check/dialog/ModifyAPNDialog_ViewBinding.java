/*
 * Connects the dialog's view fields to widgets in its inflated layout and clears them again. The
 * constructor looks up each id in the source view and assigns the result with its expected type,
 * and unbind nulls every field so the dialog holds no widgets after its view is destroyed. Each
 * instance can be unbound only once.
 */
package com.soltavex.production.check.dialog;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.soltavex.production.check.R;

public class ModifyAPNDialog_ViewBinding implements Unbinder {
  private ModifyAPNDialog target;

  @UiThread
  public ModifyAPNDialog_ViewBinding(ModifyAPNDialog target, View source) {
    this.target = target;

    // findRequiredViewAsType throws an exception naming the field when the id is missing or the
    // view has another type, so a layout change shows up at bind time rather than as a later null.
    target.etApn = Utils.findRequiredViewAsType(source, R.id.et_apn, "field 'etApn'", EditText.class);
    target.btnGetInfo = Utils.findRequiredViewAsType(source, R.id.btn_get_info, "field 'btnGetInfo'", Button.class);
    target.btnModify = Utils.findRequiredViewAsType(source, R.id.btn_modify, "field 'btnModify'", Button.class);
    target.etUser = Utils.findRequiredViewAsType(source, R.id.et_user, "field 'etUser'", EditText.class);
    target.etPwd = Utils.findRequiredViewAsType(source, R.id.et_pwd, "field 'etPwd'", EditText.class);
    target.rbEffective = Utils.findRequiredViewAsType(source, R.id.rb_effective, "field 'rbEffective'", RadioButton.class);
    target.rbInvalid = Utils.findRequiredViewAsType(source, R.id.rb_invalid, "field 'rbInvalid'", RadioButton.class);
    target.rbGroup = Utils.findRequiredViewAsType(source, R.id.rb_group, "field 'rbGroup'", RadioGroup.class);
    target.vgUser = Utils.findRequiredViewAsType(source, R.id.vg_user, "field 'vgUser'", LinearLayout.class);
    target.vgPwd = Utils.findRequiredViewAsType(source, R.id.vg_pwd, "field 'vgPwd'", LinearLayout.class);
    target.vgMode = Utils.findRequiredViewAsType(source, R.id.vg_mode, "field 'vgMode'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ModifyAPNDialog target = this.target;
    // Because target is cleared on the first call, a second unbind throws; the dialog calls unbind
    // only from onDestroyView, and it binds afresh in each onCreateView.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.etApn = null;
    target.btnGetInfo = null;
    target.btnModify = null;
    target.etUser = null;
    target.etPwd = null;
    target.rbEffective = null;
    target.rbInvalid = null;
    target.rbGroup = null;
    target.vgUser = null;
    target.vgPwd = null;
    target.vgMode = null;
  }
}
