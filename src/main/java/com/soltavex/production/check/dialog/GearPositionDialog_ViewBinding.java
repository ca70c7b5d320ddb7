/*
 * Binds GearPositionDialog's two input fields and two buttons by id and clears them again. The
 * constructor looks each one up as a required view of the expected type, naming the field in any
 * failure, and unbind forgets the target first, so calling it twice throws IllegalStateException.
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

public class GearPositionDialog_ViewBinding implements Unbinder {
    private GearPositionDialog target;

    @UiThread
    public GearPositionDialog_ViewBinding(GearPositionDialog target, View source) {
        this.target = target;

        target.etWhichGear = Utils.findRequiredViewAsType(source, R.id.et_which_gear, "field 'etWhichGear'", EditText.class);
        target.etGearValue = Utils.findRequiredViewAsType(source, R.id.et_gear_value, "field 'etGearValue'", EditText.class);
        target.btnCancel = Utils.findRequiredViewAsType(source, R.id.btn_cancel, "field 'btnCancel'", Button.class);
        target.btnConfirm = Utils.findRequiredViewAsType(source, R.id.btn_confirm, "field 'btnConfirm'", Button.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        GearPositionDialog target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Nulling the fields stops the fragment from holding its views once its view has been
        // destroyed.
        target.etWhichGear = null;
        target.etGearValue = null;
        target.btnCancel = null;
        target.btnConfirm = null;
    }
}
