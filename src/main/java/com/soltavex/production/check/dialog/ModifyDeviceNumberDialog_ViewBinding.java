/*
 * Binds the device number dialog's old-number field, new-number field and modify button to their
 * layout views, and nulls them again on unbind.
 */
package com.soltavex.production.check.dialog;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.soltavex.production.check.R;

public class ModifyDeviceNumberDialog_ViewBinding implements Unbinder {
  private ModifyDeviceNumberDialog target;

  @UiThread
  public ModifyDeviceNumberDialog_ViewBinding(ModifyDeviceNumberDialog target, View source) {
    this.target = target;

    // Each lookup throws if its id is missing from the layout or names a view of another type.
    target.etOldNumber = Utils.findRequiredViewAsType(source, R.id.et_old_number, "field 'etOldNumber'", EditText.class);
    target.etNewNumber = Utils.findRequiredViewAsType(source, R.id.et_new_number, "field 'etNewNumber'", EditText.class);
    target.btnModify = Utils.findRequiredViewAsType(source, R.id.btn_modify, "field 'btnModify'", Button.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ModifyDeviceNumberDialog target = this.target;
    // Because the first unbind clears target, a second call on the same binding throws instead of
    // running again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.etOldNumber = null;
    target.etNewNumber = null;
    target.btnModify = null;
  }
}
