/*
 * Binding for ModifySpeedDialog in the form ButterKnife uses: the constructor looks up four views
 * by id and stores them in the dialog's fields, and unbind clears them. The target is held only
 * until unbind, which may be called once.
 */
package com.soltavex.production.check.dialog;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.soltavex.production.check.R;

/**
 * Binds ModifySpeedDialog's speed field, save box and two buttons, and clears them on unbind.
 */
public class ModifySpeedDialog_ViewBinding implements Unbinder {
  private ModifySpeedDialog target;

  @UiThread
  public ModifySpeedDialog_ViewBinding(ModifySpeedDialog target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if the id is missing from source or the view is of another
    // type. The string names the field in that error.
    target.etSpeed = Utils.findRequiredViewAsType(source, R.id.et_speed, "field 'etSpeed'", EditText.class);
    target.cbSave = Utils.findRequiredViewAsType(source, R.id.cb_save, "field 'cbSave'", CheckBox.class);
    target.btnReset = Utils.findRequiredViewAsType(source, R.id.btn_reset, "field 'btnReset'", Button.class);
    target.btnModify = Utils.findRequiredViewAsType(source, R.id.btn_modify, "field 'btnModify'", Button.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ModifySpeedDialog target = this.target;
    // A second call fails here, because the first call set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields are nulled, so the binding no longer refers to the dialog after
    // unbind.
    this.target = null;

    target.etSpeed = null;
    target.cbSave = null;
    target.btnReset = null;
    target.btnModify = null;
  }
}
