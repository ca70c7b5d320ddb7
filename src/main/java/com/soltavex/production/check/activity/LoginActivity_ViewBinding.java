/*
 * Connects LoginActivity's annotated fields to the views in its layout and routes clicks on the
 * confirm, register and forgot-password controls to onViewClicked. The constructor looks up and
 * casts every view and throws IllegalStateException on a missing ID or wrong type. unbind reverses
 * all of this once: it nulls the fields and detaches the three listeners.
 */
package com.soltavex.production.check.activity;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.google.android.material.textfield.TextInputEditText;
import com.soltavex.production.check.R;

public class LoginActivity_ViewBinding implements Unbinder {

    private LoginActivity target;

    /**
     * Kept only so unbind can remove the click listeners set on these views.
     */
    private View confirmBtnView;
    private View registerBtnView;
    private View btnForgetPasswordView;

    public LoginActivity_ViewBinding(LoginActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    public LoginActivity_ViewBinding(final LoginActivity target, View source) {
        this.target = target;

        target.accountEt = Utils.findRequiredViewAsType(source, R.id.account_et, "field 'accountEt'", TextInputEditText.class);
        target.pwdEt = Utils.findRequiredViewAsType(source, R.id.pwd_et, "field 'pwdEt'", TextInputEditText.class);
        View view;
        // Clickable views are first found without a type, so the same reference can be cast into
        // the field and also be given a listener.
        view = Utils.findRequiredView(source, R.id.confirm_btn, "field 'confirmBtn' and method 'onViewClicked'");
        target.confirmBtn = Utils.castView(view, R.id.confirm_btn, "field 'confirmBtn'", Button.class);
        confirmBtnView = view;
        // DebouncingOnClickListener ignores further clicks until the main thread has run another
        // pass, so a quick double tap does not start login or an activity twice.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onViewClicked(clicked);
            }
        });
        target.constraintLayout = Utils.findRequiredViewAsType(source, R.id.constraintLayout, "field 'constraintLayout'", LinearLayout.class);
        view = Utils.findRequiredView(source, R.id.register_btn, "field 'registerBtn' and method 'onViewClicked'");
        target.registerBtn = Utils.castView(view, R.id.register_btn, "field 'registerBtn'", Button.class);
        registerBtnView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onViewClicked(clicked);
            }
        });
        view = Utils.findRequiredView(source, R.id.btn_forget_password, "field 'btnForgetPassword' and method 'onViewClicked'");
        target.btnForgetPassword = Utils.castView(view, R.id.btn_forget_password, "field 'btnForgetPassword'", TextView.class);
        btnForgetPasswordView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onViewClicked(clicked);
            }
        });
    }

    @Override
    public void unbind() {
        LoginActivity target = this.target;
        // Throws on a second call, because target was already set to null by the first.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.accountEt = null;
        target.pwdEt = null;
        target.confirmBtn = null;
        target.constraintLayout = null;
        target.registerBtn = null;
        target.btnForgetPassword = null;

        // Removing the listeners drops their reference to the activity through target, and the
        // view fields are then nulled as well.
        confirmBtnView.setOnClickListener(null);
        confirmBtnView = null;
        registerBtnView.setOnClickListener(null);
        registerBtnView = null;
        btnForgetPasswordView.setOnClickListener(null);
        btnForgetPasswordView = null;
    }
}
