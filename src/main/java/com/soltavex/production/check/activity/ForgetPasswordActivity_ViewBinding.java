/*
 * Finds the ten views of ForgetPasswordActivity by resource id in a view tree, type-checks each
 * one and stores it in the activity's field, then nulls those fields on unbind.
 */
package com.soltavex.production.check.activity;

import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.soltavex.production.check.R;

/**
 * Keeps the activity until unbind; a null target means the bindings were already cleared.
 */
public class ForgetPasswordActivity_ViewBinding implements Unbinder {
  private ForgetPasswordActivity target;

  /**
   * Uses the window decor view as root, which is why ButterKnife.bind in the activity's onCreate
   * comes right after setContentView.
   */
  public ForgetPasswordActivity_ViewBinding(ForgetPasswordActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  /**
   * Any id missing from source, or bound to a view of another class, makes its lookup throw with
   * the field named in the message; pwdTl must exist in the layout even though the activity hides
   * and shows it.
   */
  public ForgetPasswordActivity_ViewBinding(ForgetPasswordActivity target, View source) {
    this.target = target;

    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.accountEt = Utils.findRequiredViewAsType(source, R.id.account_et, "field 'accountEt'", TextInputEditText.class);
    target.accountTl = Utils.findRequiredViewAsType(source, R.id.account_tl, "field 'accountTl'", TextInputLayout.class);
    target.codeEt = Utils.findRequiredViewAsType(source, R.id.code_et, "field 'codeEt'", TextInputEditText.class);
    target.verificationCodeTl = Utils.findRequiredViewAsType(source, R.id.verification_code_tl, "field 'verificationCodeTl'", TextInputLayout.class);
    target.getCodeBtn = Utils.findRequiredViewAsType(source, R.id.get_code_btn, "field 'getCodeBtn'", AppCompatButton.class);
    target.frameLayout = Utils.findRequiredViewAsType(source, R.id.frameLayout, "field 'frameLayout'", RelativeLayout.class);
    target.btnConfirm = Utils.findRequiredViewAsType(source, R.id.btn_confirm, "field 'btnConfirm'", AppCompatButton.class);
    target.pwdEt = Utils.findRequiredViewAsType(source, R.id.pwd_et, "field 'pwdEt'", TextInputEditText.class);
    target.pwdTl = Utils.findRequiredViewAsType(source, R.id.pwd_tl, "field 'pwdTl'", TextInputLayout.class);
  }

  @Override
  public void unbind() {
    ForgetPasswordActivity target = this.target;
    // Unbinding twice throws instead of being ignored.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clearing the fields lets the views be garbage collected after the activity is destroyed; any
    // later use of these fields would meet null.
    target.toolbar = null;
    target.accountEt = null;
    target.accountTl = null;
    target.codeEt = null;
    target.verificationCodeTl = null;
    target.getCodeBtn = null;
    target.frameLayout = null;
    target.btnConfirm = null;
    target.pwdEt = null;
    target.pwdTl = null;
  }
}
