/*
 * Runs the sign-up screen, where a user registers with an email address or a mobile number, a
 * password and a verification code. Tapping the get-code button checks the fields and sends the
 * AES-encrypted account to the mail or the phone endpoint, depending on which format the account
 * matches. A successful send sets isGetCode and starts a 60-second TimeCount, which keeps the
 * button disabled. When the countdown finishes it clears the flag again. Registering needs that
 * flag, an account equal to the one the code was requested for, and a code; it then posts the
 * code, the account and the MD5 of the password. On success it stores the account in preferences,
 * drops any saved password and closes the screen.
 */
package com.soltavex.production.check.activity;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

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

public class RegisterActivity extends BaseActivity {
    @BindView(R.id.account_et)
    TextInputEditText accountEt;
    @BindView(R.id.code_et)
    TextInputEditText codeEt;
    @BindView(R.id.verification_code_tl)
    TextInputLayout verificationCodeTl;
    @BindView(R.id.get_code_btn)
    AppCompatButton getCodeBtn;
    @BindView(R.id.register_btn)
    AppCompatButton registerBtn;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.pwd_et)
    TextInputEditText pwdEt;
    /**
     * Created once in initWidget, started after each successful code send, and cancelled and
     * nulled by clearTimer when the activity is destroyed.
     */
    private TimeCount time;
    private String account;
    private String pwd;
    private String code;
    /**
     * True only from a successful code send until the countdown's onFinish, so register accepts a
     * code only within that 60-second window.
     */
    private boolean isGetCode = false;
    /**
     * Holds the account text from the last get-code tap; it is set before the format check and
     * before any reply, so it is set even if sending fails.
     */
    private String codeAccount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        // Binding must run before initWidget, which reads toolbar, accountEt and pwdEt; those
        // fields are null until RegisterActivity_ViewBinding fills them.
        ButterKnife.bind(this);
        initWidget();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling the countdown here stops later onTick or onFinish calls from touching
        // getCodeBtn after the screen is gone.
        clearTimer();
    }

    private void initWidget() {
        // 60 * 1000 = 60000 ms in total with a tick every 1000 ms, so the button counts down about
        // 59, 58 and so on until onFinish re-enables it.
        time = new TimeCount(60 * 1000, 1000);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // Only the account and password fields get the space filter; the code field keeps whatever
        // is typed.
        setEditTextInhibitInputSpace(accountEt);
        setEditTextInhibitInputSpace(pwdEt);
    }


    /**
     * Strips every space as it is entered. When the text contains one, it is split on " " and the
     * pieces are joined back together: "ab c" becomes ["ab", "c"] and then "abc". Leading and
     * trailing spaces vanish the same way. setText fires onTextChanged again, but the new text has
     * no space, so the branch does not repeat. The cursor is put back at start, the offset where
     * the change began.
     */
    public static void setEditTextInhibitInputSpace(TextInputEditText editText) {

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                if (charSequence.toString().contains(" ")) {
                    String[] parts = charSequence.toString().split(" ");
                    String withoutSpaces = "";
                    for (int i = 0; i < parts.length; i++) {
                        withoutSpaces += parts[i];
                    }
                    editText.setText(withoutSpaces);
                    editText.setSelection(start);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    /**
     * One handler for both buttons, wired by the binding class; the view id chooses the action.
     */
    @OnClick({R.id.get_code_btn, R.id.register_btn})
    public void onViewClicked(View v) {
        switch (v.getId()) {
            case R.id.get_code_btn:
                getCode();
                break;
            case R.id.register_btn:
                register();
                break;
        }
    }

    /**
     * Requires both account and password before sending, even though only the account goes to the
     * server; each empty field stops with its own toast.
     */
    private void getCode() {
        account = accountEt.getText().toString();
        pwd = pwdEt.getText().toString();
        if (TextUtils.isEmpty(account)) {
            ToastUtil.showShortToast(getString(R.string.input_account));
            return;
        }
        if (TextUtils.isEmpty(pwd)) {
            ToastUtil.showShortToast(getString(R.string.input_pwd));
            return;
        }
        // Focus moves to the code field as soon as the inputs pass, before the server has
        // answered.
        codeEt.setFocusable(true);
        codeEt.setFocusableInTouchMode(true);
        codeEt.requestFocus();
        codeAccount = account;//用户可能网上编辑邮箱或者手机号
        // The email test runs first, so an account that matched both patterns would take the mail
        // path. The account is encrypted with AESUtil before it is sent.
        if (RegularExpressionUtil.isEmail(account)) {
            RetrofitUtils.getInstance()
                    .createService(ApiService.class)
                    .sendCodeToMail("1", AESUtil.aesEncrypt(account, "YOUR_AES_KEY_16B"))
                    .compose(DeafaultTransformer.create())
                    .subscribe(new DefaultObserver(this, true) {
                        @Override
                        public void onSuccess(BaseBean bean) {
                            // A send counts as successful only when the response data prints as
                            // "1.0". Any other value shows nothing, leaves isGetCode false and
                            // does not start the countdown.
                            if (bean.getData().toString().equals("1.0")) {
                                ToastUtil.showShortToast(getString(R.string.send_code_to_mail));
                                isGetCode = true;
                                //开始计时：
                                time.start();
                            }
                        }

                        @Override
                        public void onFail(int code, String msg) {
                            // Server code 203 is shown as the account-already-exists message; any
                            // other failure shows the server's own msg.
                            if (code==203){
                                ToastUtil.showShortToast(getString(R.string.account_already_exists));
                            }else {
                                ToastUtil.showShortToast(msg);
                            }
                        }
                    });
        } else if (RegularExpressionUtil.isMobile(account)) {
            RetrofitUtils.getInstance()
                    .createService(ApiService.class)
                    .sendCodeToPhone("1", AESUtil.aesEncrypt(account, "YOUR_AES_KEY_16B"))
                    .compose(DeafaultTransformer.create())
                    .subscribe(new DefaultObserver(this, true) {
                        @Override
                        public void onSuccess(BaseBean bean) {
                            if (bean.getData().toString().equals("1.0")) {
                                ToastUtil.showShortToast(getString(R.string.send_code_to_phone));
                                isGetCode = true;
                                //开始计时：
                                time.start();
                            }
                        }

                        @Override
                        public void onFail(int code, String msg) {
                            if (code==203){
                                ToastUtil.showShortToast(getString(R.string.account_already_exists));
                            }else {
                                ToastUtil.showShortToast(msg);
                            }

                        }
                    });
        } else {
            // Reached when the account is neither an email nor a mobile number: no request is
            // made, though codeAccount has already been overwritten.
            ToastUtil.showShortToast(getString(R.string.check_phone_or_mail));
        }

    }


    /**
     * Checks run in a fixed order: account unchanged since get-code, account filled, password
     * filled, code requested, code filled. The first failure shows its toast and returns.
     */
    private void register() {
        account = accountEt.getText().toString();
        pwd = pwdEt.getText().toString();
        code = codeEt.getText().toString();
        //判断用户 修改账号：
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

        // This is false before any successful send and again once the timer has run out, so an
        // expired code needs a new request first.
        if (!isGetCode) {
            ToastUtil.showShortToast(getString(R.string.verification_code_first));
            return;
        }

        if (TextUtils.isEmpty(code)) {
            ToastUtil.showShortToast(getString(R.string.input_verification_code));
            return;
        }
        // Unlike getCode, the account is sent as typed, not AES-encrypted. The password is sent
        // only as MD5Utils.encode(pwd).
        if (RegularExpressionUtil.isEmail(account)) {//邮箱注册
            RetrofitUtils.getInstance()
                    .createService(ApiService.class)
                    .mailRegister(code, account, MD5Utils.encode(pwd))
                    .compose(DeafaultTransformer.create())
                    .subscribe(new DefaultObserver(this, true) {
                        @Override
                        public void onSuccess(BaseBean bean) {
                            if (bean.getData().toString().equals("1.0")) {
                                ToastUtil.showShortToast(getString(R.string.registration_success));
                                // On success the account is kept under the ACCOUNT key and any
                                // PASSWORD entry is removed before the activity finishes.
                                SharedPreferencesUtil.getSp().putSP("ACCOUNT", account);
                                SharedPreferencesUtil.getSp().removeSP("PASSWORD");
                                finish();
                            } else {
                                ToastUtil.showShortToast(getString(R.string.registration_fail));
                            }

                        }

                        @Override
                        public void onFail(int code, String msg) {
                            ToastUtil.showShortToast(msg);
                        }
                    });
        } else if (RegularExpressionUtil.isMobile(account)) {//手机号注册
            RetrofitUtils.getInstance()
                    .createService(ApiService.class)
                    .phoneRegister(code, account, MD5Utils.encode(pwd))
                    .compose(DeafaultTransformer.create())
                    .subscribe(new DefaultObserver(this, true) {
                        @Override
                        public void onSuccess(BaseBean bean) {
                            if (bean.getData().toString().equals("1.0")) {
                                ToastUtil.showShortToast(getString(R.string.registration_success));
                                SharedPreferencesUtil.getSp().putSP("ACCOUNT", account);
                                SharedPreferencesUtil.getSp().removeSP("PASSWORD");
                                finish();
                            } else {
                                ToastUtil.showShortToast(getString(R.string.registration_fail));
                            }
                        }

                        @Override
                        public void onFail(int code, String msg) {
                           ToastUtil.showShortToast(msg);
                        }
                    });
        } else {
            ToastUtil.showShortToast(getString(R.string.check_phone_or_mail));
        }
    }

    /**
     * 定时器
     */
    class TimeCount extends CountDownTimer {
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
        }

        @Override
        public void onTick(long millisUntilFinished) {// 计时过程显示
            // Each tick greys out and disables the button and shows whole seconds left using
            // integer division: 59400 ms gives "(59)".
            getCodeBtn.setBackgroundColor(getColor(R.color.gray));
            getCodeBtn.setClickable(false);
            getCodeBtn.setEnabled(false);
            getCodeBtn.setText("(" + millisUntilFinished / 1000 + ")");
        }

        @Override
        public void onFinish() {// 计时完毕时触发
            getCodeBtn.setText(getString(R.string.regain_verification_code));
            getCodeBtn.setClickable(true);
            getCodeBtn.setEnabled(true);
            getCodeBtn.setBackgroundColor(getColor(R.color.colorPrimary));
            // Expiry withdraws permission to register, so a fresh code must be requested.
            isGetCode = false;
        }
    }

    /**
     * After the first call time is null, so a second call does nothing.
     */
    private void clearTimer() {
        if (time != null) {
            time.cancel();
            time = null;
        }
    }
}
