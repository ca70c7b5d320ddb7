/*
 * Runs the sign-in screen: each time it resumes it asks for storage and fine-location permissions,
 * refills the account field from the saved preference and attaches listeners that strip spaces
 * from both inputs. The confirm button calls login, which checks that both fields are non-empty
 * and sends the account together with an MD5 hash of the password through the Retrofit ApiService.
 * On success it saves the token, the account, the hashed password and the expiry, then opens
 * HomeActivity and finishes itself. On failure it removes the saved password and shows a message
 * chosen by the result code. The register and forgot-password buttons simply start their own
 * activities.
 */
package com.soltavex.production.check.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.material.textfield.TextInputEditText;
import com.soltavex.production.check.R;
import com.soltavex.production.check.base.BaseActivity;
import com.soltavex.production.check.base.BaseBean;
import com.soltavex.production.check.bean.LoginBean;
import com.soltavex.production.check.network.ApiService;
import com.soltavex.production.check.network.DeafaultTransformer;
import com.soltavex.production.check.network.DefaultObserver;
import com.soltavex.production.check.network.RetrofitUtils;
import com.soltavex.production.check.utils.MD5Utils;
import com.soltavex.production.check.utils.SharedPreferencesUtil;
import com.soltavex.production.check.utils.ToastUtil;

import java.util.List;

public class LoginActivity extends BaseActivity {

    private final String TAG = LoginActivity.class.getSimpleName();

    /**
     * These annotated fields are filled by ButterKnife.bind in onCreate and stay null before that
     * call.
     */
    @BindView(R.id.account_et)
    TextInputEditText accountEt;
    @BindView(R.id.pwd_et)
    TextInputEditText pwdEt;
    @BindView(R.id.confirm_btn)
    Button confirmBtn;
    @BindView(R.id.constraintLayout)
    LinearLayout constraintLayout;
    @BindView(R.id.register_btn)
    Button registerBtn;
    @BindView(R.id.btn_forget_password)
    TextView btnForgetPassword;

    private AlertDialog dialog;

    /**
     * The success callback reads account and pwd when the reply arrives, so it sees whatever
     * values these fields hold at that moment, not the values at send time.
     */
    private String account;
    private String pwd;
    private String customerId;
    /**
     * Filled from the login reply just before the home screen is opened.
     */
    private List<LoginBean.CustomerConfigBean> customerConfigBeanList;
    private List<LoginBean.LockFileBean> lockFileBeanList;
    private List<LoginBean.QrFileBean> qrFileBeanList;
    private String tempCustomerId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Binding here, before the first onResume, is what makes the fields usable in initView and
        // login.
        ButterKnife.bind(this);
    }

    /**
     * Runs on every resume, so the saved account replaces the account field's content each time
     * the screen comes back to the front; when nothing is saved the field is left as it is.
     */
    private void initView() {
        setEditTextInhibitInputSpace(accountEt);
        setEditTextInhibitInputSpace(pwdEt);
        account = SharedPreferencesUtil.getSp().getSP("ACCOUNT");
        if (!TextUtils.isEmpty(account)) {
            accountEt.setText(account);
        }
    }

    /**
     * Removes spaces as they are typed or pasted. Example: typing a space after "ab" gives "ab "
     * with start 2; the split yields just "ab", the field is reset to "ab" and the cursor goes
     * back to 2.
     */
    public void setEditTextInhibitInputSpace(TextInputEditText edittext) {

        edittext.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.toString().contains(" ")) {
                    String[] parts = s.toString().split(" ");
                    String withoutSpaces = "";
                    for (int i = 0; i < parts.length; i++) {
                        withoutSpaces += parts[i];
                    }
                    // setText calls this listener again, but the new text has no spaces, so the
                    // second pass does nothing and the recursion stops.
                    edittext.setText(withoutSpaces);
                    // start is the position where the edit began, so the cursor is put there
                    // rather than at the end of the text.
                    edittext.setSelection(start);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * All three buttons are routed here and told apart by view ID; IDs outside the three cases are
     * ignored.
     */
    @OnClick({R.id.confirm_btn, R.id.register_btn,R.id.btn_forget_password})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.confirm_btn:
                login();
                break;
            case R.id.register_btn:
                startActivity(new Intent(this, RegisterActivity.class));
                break;
            case R.id.btn_forget_password:
                startActivity(new Intent(this, ForgetPasswordActivity.class));
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Permissions are asked before initView, and both run on every resume, including the first
        // one after onCreate.
        getPermission();
        initView();
    }

    private void getPermission() {
        // Only write permission is tested, but read and write are requested together; request
        // codes 1 and 2 keep the storage and location results apart, and both requests can be
        // issued in the same pass.
        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
        } else {
            Log.i(TAG, "uploadLogFile: 有读写权限");
        }
        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 2);
        }
    }

    /**
     * Stops with a toast on an empty account or password; otherwise it sends one request and
     * leaves all further handling to the observer callbacks.
     */
    private void login() {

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

        // The password is hashed with MD5Utils before it is sent, and the same hash is what gets
        // stored after a successful login.
        RetrofitUtils.getInstance()
                .createService(ApiService.class)
                .login(account, MD5Utils.encode(pwd))
                .compose(DeafaultTransformer.create())
                .subscribe(new DefaultObserver<LoginBean>(this, true) {
                    @Override
                    public void onSuccess(BaseBean<LoginBean> value) {
                        ToastUtil.showShortToast(getString(R.string.login_success));
                        // Saves the token, the account used to prefill the field next time, the
                        // hashed password and the expiry timestamp taken from the reply.
                        SharedPreferencesUtil.getSp().putSP("TOKEN", value.getData().getToken());
                        SharedPreferencesUtil.getSp().putSP("ACCOUNT", account);
                        SharedPreferencesUtil.getSp().putSP("PASSWORD", MD5Utils.encode(pwd));
                        SharedPreferencesUtil.getSp().putSP("LOGIN_DATE", value.getData().getExpiredTimeStamp());
                        customerConfigBeanList = value.getData().getCustomerConfig();
                        lockFileBeanList = value.getData().getLockFile();
                        qrFileBeanList = value.getData().getQrFile();
                        openHome();
                    }

                    @Override
                    public void onFail(int code, String message) {
                        // Every failure removes the saved password hash, whatever the code.
                        SharedPreferencesUtil.getSp().removeSP("PASSWORD");
                        // Code 1004 asks the user to contact an administrator; 202 means a wrong
                        // account or password and also empties the password field; any other code
                        // shows the server's message unchanged.
                        if (code == 1004) {
                            ToastUtil.showShortToast(getString(R.string.contact_administrator));
                        } else if (code == 202) {
                            ToastUtil.showShortToast(getString(R.string.account_or_pwd_error));
                            pwdEt.setText("");
                        } else {
                            ToastUtil.showShortToast(message);
                        }
                    }
                });
    }

    private void openHome() {
        startActivity(new Intent(LoginActivity.this, HomeActivity.class));
        // finish removes the login screen, so pressing Back on the home screen does not return
        // here.
        finish();
    }

}
