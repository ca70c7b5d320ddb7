/*
 * Binds the IP dialog's seven view fields to the views with matching ids in the inflated layout.
 * unbind nulls them all again, so the dialog keeps no reference to a destroyed view tree.
 */
package com.soltavex.production.check.dialog;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.soltavex.production.check.R;

public class ModifyIPDialog_ViewBinding implements Unbinder {
  private ModifyIPDialog target;

  @UiThread
  public ModifyIPDialog_ViewBinding(ModifyIPDialog target, View source) {
    this.target = target;

    // Each lookup throws if the id is absent or the view has another type, so a layout that lacks
    // one of these views fails as soon as the dialog inflates.
    target.etIp = Utils.findRequiredViewAsType(source, R.id.et_ip, "field 'etIp'", EditText.class);
    target.etPort = Utils.findRequiredViewAsType(source, R.id.et_port, "field 'etPort'", EditText.class);
    target.btnGetInfo = Utils.findRequiredViewAsType(source, R.id.btn_get_info, "field 'btnGetInfo'", Button.class);
    target.btnModify = Utils.findRequiredViewAsType(source, R.id.btn_modify, "field 'btnModify'", Button.class);
    target.rbIp = Utils.findRequiredViewAsType(source, R.id.rb_ip, "field 'rbIp'", RadioButton.class);
    target.rbDomain = Utils.findRequiredViewAsType(source, R.id.rb_domain, "field 'rbDomain'", RadioButton.class);
    target.rbGroup = Utils.findRequiredViewAsType(source, R.id.rb_group, "field 'rbGroup'", RadioGroup.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ModifyIPDialog target = this.target;
    // The first unbind clears target, so any later call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.etIp = null;
    target.etPort = null;
    target.btnGetInfo = null;
    target.btnModify = null;
    target.rbIp = null;
    target.rbDomain = null;
    target.rbGroup = null;
  }
}
