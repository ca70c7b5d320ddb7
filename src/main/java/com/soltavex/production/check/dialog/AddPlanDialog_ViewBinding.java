/*
 * Binds AddPlanDialog's two view fields by id and clears them again. The constructor looks up each
 * required view with its expected type, and unbind drops the target reference before nulling the
 * fields, so a second unbind throws IllegalStateException.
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

public class AddPlanDialog_ViewBinding implements Unbinder {
    private AddPlanDialog target;

    @UiThread
    public AddPlanDialog_ViewBinding(AddPlanDialog target, View source) {
        this.target = target;

        // The quoted field name appears in the error raised when the view is missing or of another
        // type.
        target.etAuthorizationCode = Utils.findRequiredViewAsType(source, R.id.et_authorization_code, "field 'etAuthorizationCode'", EditText.class);
        target.btnConfirm = Utils.findRequiredViewAsType(source, R.id.btn_confirm, "field 'btnConfirm'", Button.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        AddPlanDialog target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.etAuthorizationCode = null;
        target.btnConfirm = null;
    }
}
