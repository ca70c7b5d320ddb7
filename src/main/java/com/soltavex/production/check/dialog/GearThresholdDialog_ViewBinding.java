/*
 * Binds a GearThresholdDialog's threshold field and its cancel and confirm buttons to the inflated
 * view by id, each as a required view of the expected type. unbind clears the stored target before
 * nulling the three fields, so a second call finds no target and throws IllegalStateException.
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

public class GearThresholdDialog_ViewBinding implements Unbinder {
    private GearThresholdDialog target;

    @UiThread
    public GearThresholdDialog_ViewBinding(GearThresholdDialog target, View source) {
        this.target = target;

        // The id and the field's declared type must both match the layout, or the lookup fails
        // with an error naming this field.
        target.etGearThreshold = Utils.findRequiredViewAsType(source, R.id.et_gear_threshold, "field 'etGearThreshold'", EditText.class);
        target.btnCancel = Utils.findRequiredViewAsType(source, R.id.btn_cancel, "field 'btnCancel'", Button.class);
        target.btnConfirm = Utils.findRequiredViewAsType(source, R.id.btn_confirm, "field 'btnConfirm'", Button.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        GearThresholdDialog target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.etGearThreshold = null;
        target.btnCancel = null;
        target.btnConfirm = null;
    }
}
