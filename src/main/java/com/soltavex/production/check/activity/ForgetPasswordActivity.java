/*
 * Lets a user reset a forgotten password for an account that must be either an email address or a
 * mobile number. getCode reads the account, records it in codeAccount and asks the server to send
 * a verification code by mail or SMS; on success it sets isGetCode, reveals the password field and
 * starts a 60-second TimeCount whose ticks disable the request button. confirm checks the inputs
 * against that state, then sends the code, the account and the MD5Utils-encoded password to the
 * matching reset endpoint, saving the account and removing any stored password on success. When
 * the countdown ends isGetCode is cleared, so a new code has to be requested before confirming.
 */
package com.soltavex.production.check.activity;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.soltavex.production.check.R;
import com.soltavex.production.check.base.BaseActivity;
import com.soltavex.production.check.base.BaseBean;
import com.soltavex.production.check.network.ApiService;
import com.soltavex.production.check.network.DeafaultTransformer;
import com.soltavex.production.check.network.DefaultObserver;
import com.soltavex.production.check.network.RetrofitUtils;
import com.soltavex.production.check.utils.AESUtil;
import com.soltavex.production.check.utils.MD5Utils;
import com.soltavex.production.check.utils.RegularExpressionUtil;
import com.soltavex.production.check.utils.SharedPreferencesUtil;
import com.soltavex.production.check.utils.ToastUtil;

/**
 * 忘记密码界面
 */
public class ForgetPasswordActivity extends BaseActivity {

    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.account_et)
    TextInputEditText accountEt;
    @BindView(R.id.account_tl)
    TextInputLayout accountTl;
    @BindView(R.id.code_et)
    TextInputEditText codeEt;
    @BindView(R.id.verification_code_tl)
    TextInputLayout verificationCodeTl;
    @BindView(R.id.get_code_btn)
    AppCompatButton getCodeBtn;
    @BindView(R.id.frameLayout)
    RelativeLayout frameLayout;
    @BindView(R.id.btn_confirm)
    AppCompatButton btnConfirm;
    @BindView(R.id.pwd_et)
    TextInputEditText pwdEt;
    @BindView(R.id.pwd_tl)
    TextInputLayout pwdTl;


    /**
     * Countdown for the request button; it is created in initWidget, so the cancel in onDestroy
     * depends on onCreate having run.
     */
    private TimeCount time;

    /**
     * True only from a successful send-code reply until the countdown finishes; confirm refuses to
     * submit while it is false.
     */
    private boolean isGetCode;
    private String account;
    private String pwd;
    private String code;
    /**
     * Account taken at the last send-code tap, even when that request then fails; confirm rejects
     * any other account.
     */
    private String codeAccount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_password);
        // Binding has to come before initWidget and initListener because both use the injected
        // views.
        ButterKnife.bind(this);
        initWidget();
        initListener();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        time.cancel();
    }

    private void initWidget() {
        // 60000 ms in total with a 1000 ms interval gives roughly sixty onTick calls, each
        // rewriting the button's countdown label.
        time = new TimeCount(60000, 1000);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Only the account field strips spaces; the password and code fields keep them as typed.
        setEditTextInhibitInputSpace(accountEt);
    }

    private void initListener() {
        getCodeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getCode();
            }
        });
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirm();
            }
        });
    }

    /**
     * 确定修改密码
     */
    private void confirm() {
        account = accountEt.getText().toString();
        pwd = pwdEt.getText().toString();
        code = codeEt.getText().toString();
        // This check runs before the empty-account check, so after a code was requested for one
        // account, clearing the field and pressing confirm shows operation_failed rather than
        // input_account.
        if (!TextUtils.isEmpty(codeAccount)) {
            if (!codeAccount.equals(account)) {
                ToastUtil.showShortToast(getString(R.string.operation_failed));
                return;
            }
        }
        if (TextUtils.isEmpty(account)) {
            ToastUtil.showShortToast(getString(R.string.input_account));
            return;
        }
        if (TextUtils.isEmpty(pwd)) {
            ToastUtil.showShortToast(getString(R.string.input_pwd));
            return;
        }
        // The code-requested check comes before the empty-code check, so an empty code field with
        // no request made yet reports that a code must be fetched first.
        if (!isGetCode) {
            ToastUtil.showShortToast(getString(R.string.verification_code_first));
            return;
        }
        if (TextUtils.isEmpty(code)) {
            ToastUtil.showShortToast(getString(R.string.input_verification_code));
            return;
        }
        // The same email and mobile tests as in getCode choose the endpoint; an account matching
        // neither is rejected with no request sent.
        if (RegularExpressionUtil.isEmail(account)) {
            RetrofitUtils.getInstance().createService(ApiService.class)
                    .emailForgetPassword(code, account, MD5Utils.encode(pwd))
                    .compose(DeafaultTransformer.<BaseBean>create())
                    .subscribe(new DefaultObserver(this,true) {
                        @Override
                        public void onSuccess(BaseBean baseBean) {
                            // Success is recognised only when the string form of the data is
                            // exactly "1.0"; any other value, such as "0.0", shows modify_fail and
                            // keeps the screen open.
                            if (baseBean.getData().toString().equals("1.0")) {
                                ToastUtil.showShortToast(getString(R.string.modify_success));
                                // The account is saved and the stored password entry removed, so
                                // no previously saved password remains after the reset.
                                SharedPreferencesUtil.getSp().putSP("ACCOUNT", account);
                                SharedPreferencesUtil.getSp().removeSP("PASSWORD");
                                finish();
                            } else {
                                ToastUtil.showShortToast(getString(R.string.modify_fail));
                            }
                        }

                        @Override
                        public void onFail(int rtnCode, String msg) {
                            ToastUtil.showShortToast(msg);
                        }
                    });
        } else if (RegularExpressionUtil.isMobile(account)) {
            RetrofitUtils.getInstance().createService(ApiService.class)
                    .phoneForgetPassword(code, account, MD5Utils.encode(pwd))
                    .compose(DeafaultTransformer.<BaseBean>create())
                    .subscribe(new DefaultObserver(this,true) {
                        @Override
                        public void onSuccess(BaseBean baseBean) {
                            if (baseBean.getData().toString().equals("1.0")) {
                                ToastUtil.showShortToast(getString(R.string.modify_success));
                                SharedPreferencesUtil.getSp().putSP("ACCOUNT", account);
                                SharedPreferencesUtil.getSp().removeSP("PASSWORD");
                                finish();
                            } else {
                                ToastUtil.showShortToast(getString(R.string.modify_fail));
                            }
                        }

                        @Override
                        public void onFail(int rtnCode, String msg) {
                            ToastUtil.showShortToast(msg);
                        }
                    });
        } else {
            ToastUtil.showShortToast(getString(R.string.check_phone_or_mail));
        }
    }

    /**
     * 发送验证码
     */
    private void getCode() {
        account = accountEt.getText().toString();
        if (TextUtils.isEmpty(account)) {
            ToastUtil.showShortToast(getString(R.string.input_account));
            return;
        }
        // Focus moves to the code field before the request is sent, whatever its outcome turns out
        // to be.
        codeEt.setFocusable(true);
        codeEt.setFocusableInTouchMode(true);
        codeEt.requestFocus();
        // Recorded before the request, so even a failed request changes which account confirm will
        // accept.
        codeAccount = account;
        if (RegularExpressionUtil.isEmail(account)) {
            // Sends the account AES-encrypted with a fixed key string, together with the literal
            // type "2".
            RetrofitUtils.getInstance().createService(ApiService.class)
                    .sendCodeToMail("2", AESUtil.aesEncrypt(account, "YOUR_AES_KEY_16B"))
                    .compose(DeafaultTransformer.<BaseBean>create())
                    .subscribe(new DefaultObserver(this,true) {
                        @Override
                        public void onSuccess(BaseBean baseBean) {
                            // A reply whose data is not exactly "1.0" changes nothing and shows no
                            // message, leaving isGetCode and the password field as they were.
                            if (baseBean.getData().toString().equals("1.0")) {
                                ToastUtil.showShortToast(getString(R.string.send_code_to_mail));
                                isGetCode = true;
                                time.start();
                                pwdTl.setVisibility(View.VISIBLE);
                            }
                        }

                        @Override
                        public void onFail(int rtnCode, String msg) {
                            // Any failure hides the password field again; code 203 shows
                            // account_already_exists, 202 shows account_does_not_exist, and other
                            // codes show the server's own message.
                            pwdTl.setVisibility(View.GONE);
                            if (rtnCode == 203) {
                                ToastUtil.showShortToast(getString(R.string.account_already_exists));
                            } else if (rtnCode == 202) {
                                ToastUtil.showShortToast(getString(R.string.account_does_not_exist));
                            } else {
                                ToastUtil.showShortToast(msg);
                            }
                        }
                    });
        } else if (RegularExpressionUtil.isMobile(account)) {
            RetrofitUtils.getInstance().createService(ApiService.class)
                    .sendCodeToPhone("2", AESUtil.aesEncrypt(account, "YOUR_AES_KEY_16B"))
                    .compose(DeafaultTransformer.<BaseBean>create())
                    .subscribe(new DefaultObserver(this,true) {
                        @Override
                        public void onSuccess(BaseBean baseBean) {
                            if (baseBean.getData().toString().equals("1.0")) {
                                ToastUtil.showShortToast(getString(R.string.send_code_to_phone));
                                isGetCode = true;
                                time.start();
                                pwdTl.setVisibility(View.VISIBLE);
                            }
                        }

                        @Override
                        public void onFail(int rtnCode, String msg) {
                            pwdTl.setVisibility(View.GONE);
                            if (rtnCode == 203) {
                                ToastUtil.showShortToast(getString(R.string.account_already_exists));
                            } else if (rtnCode == 202) {
                                ToastUtil.showShortToast(getString(R.string.account_does_not_exist));
                            } else {
                                ToastUtil.showShortToast(msg);
                            }
                        }
                    });
        } else {
            ToastUtil.showShortToast(getString(R.string.check_phone_or_mail));
        }
    }

    class TimeCount extends CountDownTimer {
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // When the countdown ends the button becomes a clickable resend button again and
            // isGetCode is cleared, so the earlier code can no longer be submitted from this
            // screen.
            getCodeBtn.setText(getString(R.string.regain_verification_code));
            getCodeBtn.setClickable(true);
            getCodeBtn.setEnabled(true);
            getCodeBtn.setBackgroundColor(getColor(R.color.colorPrimary));
            isGetCode = false;
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Each tick greys and disables the button; millisUntilFinished / 1000 is integer
            // division, so 45300 ms remaining shows "(45)".
            getCodeBtn.setBackgroundColor(getColor(R.color.gray));
            getCodeBtn.setClickable(false);
            getCodeBtn.setEnabled(false);
            getCodeBtn.setText("(" + millisUntilFinished / 1000 + ")");
        }
    }

    /**
     * 设置EditText禁止输入空格
     */
    public static void setEditTextInhibitInputSpace(final TextInputEditText textInputEditText) {
        textInputEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Removes every space by splitting on spaces and joining the parts, so "ab c d"
                // becomes "abcd"; empty parts from doubled spaces add nothing to the join.
                if (s.toString().contains(" ")) {
                    String[] parts = s.toString().split(" ");
                    String withoutSpaces = "";
                    for (int i = 0; i < parts.length; i++) {
                        withoutSpaces += parts[i];
                    }
                    // setText fires this listener again, but the new text holds no spaces, so the
                    // second pass changes nothing and the recursion stops.
                    textInputEditText.setText(withoutSpaces);
                    // The cursor returns to where the edit began: typing a space at index 1 of
                    // "abc" gives "a bc" with start 1, which becomes "abc" with the cursor at 1.
                    textInputEditText.setSelection(start);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }
}
