/*
 * Shows the customer list for the logged-in account and opens a product screen for the customer
 * that is tapped. On create it binds views, registers with EventBus and calls refresh, which logs
 * in again with the stored credentials. setData then caches the response, token and role, fills
 * the adapter, and keeps the customer, lock-file and QR-file lists in fields. A tap reads those
 * lists to write the chosen customer's settings into SharedPreferences, starts a QR range request
 * that is not awaited, then runs the upgrade check, whose no() callback navigates by product key.
 * The add button posts a plan and refreshes on code 200, and APK download events start an install
 * that onActivityResult can retry.
 */
package com.soltavex.production.check.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.blankj.utilcode.util.ToastUtils;
import com.google.gson.Gson;
import com.soltavex.production.check.R;
import com.soltavex.production.check.TApplication;
import com.soltavex.production.check.adapter.CostomerAdapter;
import com.soltavex.production.check.base.BaseActivity;
import com.soltavex.production.check.base.BaseBean;
import com.soltavex.production.check.bean.AddPlanBean;
import com.soltavex.production.check.bean.LoginBean;
import com.soltavex.production.check.bean.QrcodeBean;
import com.soltavex.production.check.dialog.AddPlanDialog;
import com.soltavex.production.check.event.DownloadApkEvent;
import com.soltavex.production.check.network.ApiService;
import com.soltavex.production.check.network.DeafaultTransformer;
import com.soltavex.production.check.network.DefaultObserver;
import com.soltavex.production.check.network.RetrofitUtils;
import com.soltavex.production.check.utils.AccountUtils;
import com.soltavex.production.check.utils.CommonUtils;
import com.soltavex.production.check.utils.DialogUtils;
import com.soltavex.production.check.utils.NavigationUtils;
import com.soltavex.production.check.utils.ProductionSetting;
import com.soltavex.production.check.utils.SharedPreferencesUtil;
import com.soltavex.production.check.utils.ToastUtil;
import com.soltavex.production.check.utils.UpgradeUtils;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Pull-to-refresh and a successful plan add both call refresh, so the list, role and cached lists
 * are replaced in place each time.
 */
public class HomeActivity extends BaseActivity {
    private static final String TAG = "HomeActivity";

    @BindView(R.id.tv_title)
    TextView tvTitle;
    @BindView(R.id.btn_logout)
    TextView btnLogout;
    @BindView(R.id.recycler_view)
    RecyclerView recyclerView;
    @BindView(R.id.swipe_refresh_layout)
    SwipeRefreshLayout swipeRefreshLayout;
    @BindView(R.id.btn_related_business)
    Button btnRelatedBusiness;
    @BindView(R.id.btn_add_custom)
    Button btnAddCustom;

    /**
     * Created with the field so initListener can attach its click listener before any data
     * arrives; setData later sets its role and its list.
     */
    private CostomerAdapter adapter = new CostomerAdapter();
    DialogUtils dialogUtils;
    /**
     * Stays 1 until the first setData, then holds the user role from the login data and is passed
     * to RelatedBusinessActivity.
     */
    private int role = 1;
    /**
     * Starts at 0, so the first back press always takes the toast branch of onBackPressed.
     */
    private long lastBackClickTime;

    /**
     * Filled by setData and searched by customer id on each list tap; null until a login succeeds
     * or the cached login is loaded.
     */
    private List<LoginBean.LockFileBean> lockFileBeanList;
    private List<LoginBean.QrFileBean> qrFileBeanList;
    private List<LoginBean.CustomerConfigBean> customerConfigBeanList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        // Binding must come before initView, which uses the bound views.
        ButterKnife.bind(this);
        // 注册订阅者
        EventBus.getDefault().register(this);

        // initView creates dialogUtils and sets the adapter before the listeners and the first
        // refresh, because the add-plan handler uses dialogUtils and refresh fills the adapter.
        initView();
        initListener();
        initData();

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering stops downloadApk events from reaching a destroyed activity; dialogUtils
        // is set because initView runs in onCreate.
        EventBus.getDefault().unregister(this);
        dialogUtils.destroy();
    }

    private void initView() {

        tvTitle.setText("v" + CommonUtils.getVersionInfo(TApplication.getAppContext(), 2));

        dialogUtils = new DialogUtils(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        recyclerView.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
        recyclerView.setAdapter(adapter);
    }

    private void initListener() {
        btnLogout.setOnClickListener(v -> {
            AccountUtils.logout(HomeActivity.this);
        });
        // Pulling down reruns the whole login in refresh; the spinner is stopped in both onSuccess
        // and onFail.
        swipeRefreshLayout.setOnRefreshListener(() -> refresh());

        adapter.setOnItemClickListener((adapter, view, position) -> {
            // this.adapter is needed because the lambda parameter named adapter shadows the field.
            LoginBean.CustomerConfigBean customerConfigBean = this.adapter.getItem(position);
            String customerId = customerConfigBean.getId();
            // These keys are written synchronously, before the upgrade check starts, so they are
            // in place by the time no() navigates.
            SharedPreferencesUtil.getSp().putSP("CUSTOMER_ID", customerConfigBean.getId());
            SharedPreferencesUtil.getSp().putSP("CUSTOMER_NAME", customerConfigBean.getName());
            SharedPreferencesUtil.getSp().putSP("DEVICE_KEY", customerConfigBean.getBleKey());
            SharedPreferencesUtil.getSp().putSP("DEVICE_TYPE", customerConfigBean.getIotCode());

            SharedPreferencesUtil.getSp().putSP("UPDATE_KEY", customerConfigBean.getUpgradeKey());
            SharedPreferencesUtil.getSp().putSP("BLE_VERSION", customerConfigBean.getBleVersion());

            // Firmware and lock-file keys are reset first so a customer with no matching lock file
            // does not keep the previous customer's values.
            SharedPreferencesUtil.getSp().putSP("FIRMWARE_VERSION", "");
            SharedPreferencesUtil.getSp().putSP("FIRMWARE_NAME", "");
            SharedPreferencesUtil.getSp().putSP("FIRMWARE_NODE", "");
            SharedPreferencesUtil.getSp().putSP("FIRMWARE_DATE", 0L);
            SharedPreferencesUtil.getSp().putSP("LOCK_FILE", "");
            if (lockFileBeanList != null && lockFileBeanList.size() > 0) {
                // There is no break: when several entries share the customer id, each one
                // overwrites the keys and the last one in the list wins. Example: entries A then B
                // both for id 7 leave B's version and file URL stored.
                for (LoginBean.LockFileBean lockFileBean : lockFileBeanList) {
                    if (lockFileBean.getCustomerId().equals(customerId)) {
                        SharedPreferencesUtil.getSp().putSP("FIRMWARE_VERSION", lockFileBean.getVersion());
                        SharedPreferencesUtil.getSp().putSP("FIRMWARE_NAME", lockFileBean.getName());
                        SharedPreferencesUtil.getSp().putSP("FIRMWARE_NODE", lockFileBean.getNote());
                        SharedPreferencesUtil.getSp().putSP("FIRMWARE_DATE", lockFileBean.getDate());
                        SharedPreferencesUtil.getSp().putSP("LOCK_FILE", lockFileBean.getFileUrl());
                    }
                }
            }

            // Same reset-then-search pattern as above for the QR file path; the last matching
            // entry wins.
            SharedPreferencesUtil.getSp().putSP("QR_FILEPATH", "");
            if (qrFileBeanList != null && qrFileBeanList.size() > 0) {
                for (LoginBean.QrFileBean qrFileBean : qrFileBeanList) {
                    if (qrFileBean.getCustomerId().equals(customerId)) {
                        SharedPreferencesUtil.getSp().putSP("QR_FILEPATH", qrFileBean.getFileUrl());
                    }
                }
            }

            // Cleared first for the same reason: this request is not awaited, so NavigationUtils.nav
            // in no() can run before the QRCODE_* keys are written, and a failed request leaves
            // them empty.
            SharedPreferencesUtil.getSp().putSP("QRCODE_START", "");
            SharedPreferencesUtil.getSp().putSP("QRCODE_END", "");
            SharedPreferencesUtil.getSp().putSP("QRCODE_LENGTH", "");
            // The customer id and the stored TOKEN go to addFile, and the reply is handled on the
            // main thread.
            RetrofitUtils.getInstance().createService(ApiService.class).addFile(customerConfigBean.getId()
                    , SharedPreferencesUtil.getSp().getSP("TOKEN"))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<BaseBean<QrcodeBean>>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                            // The subscription is handed to BaseActivity through addRcDestroy.
                            addRcDestroy(d);
                        }

                        @Override
                        public void onNext(BaseBean<QrcodeBean> qrcodeBeanBaseBean) {
                            // Only code 200 writes the QRCODE_* keys. Any other code, and onError,
                            // leave them cleared.
                            if (qrcodeBeanBaseBean.getCode() == 200) {
                                QrcodeBean qrcodeBean = qrcodeBeanBaseBean.getData();
                                // All three values must be non-empty to be stored. If any one is
                                // empty, all three are written as empty, so the keys are never
                                // partly filled. Example: start and end present but length empty
                                // stores three empty strings.
                                if (TextUtils.isEmpty(qrcodeBean.getQrcodeStart()) ||
                                        TextUtils.isEmpty(qrcodeBean.getQrcodeEnd()) ||
                                        TextUtils.isEmpty(qrcodeBean.getQrcodeLength())) {
                                    SharedPreferencesUtil.getSp().putSP("QRCODE_START", "");
                                    SharedPreferencesUtil.getSp().putSP("QRCODE_END", "");
                                    SharedPreferencesUtil.getSp().putSP("QRCODE_LENGTH", "");
                                } else {
                                    SharedPreferencesUtil.getSp().putSP("QRCODE_START", qrcodeBean.getQrcodeStart());
                                    SharedPreferencesUtil.getSp().putSP("QRCODE_END", qrcodeBean.getQrcodeEnd());
                                    SharedPreferencesUtil.getSp().putSP("QRCODE_LENGTH", qrcodeBean.getQrcodeLength());
                                }

                            }
                        }

                        @Override
                        public void onError(Throwable e) {

                        }

                        @Override
                        public void onComplete() {

                        }
                    });


            // The upgrade check starts right after the QR request without waiting for it. Only the
            // no() branch goes on to navigation, and yes() does nothing here.
            UpgradeUtils.getVersionInfo(this, customerConfigBean.getProductKey(), new UpgradeUtils.IsUpgradeListener() {
                @Override
                public void yes() {

                }

                @Override
                public void no() {
                    Log.i(TAG, "00000000000000------" + customerConfigBean.getProductKey());
                    // The screen that opens is chosen by the product key.
                    NavigationUtils.nav(HomeActivity.this, customerConfigBean.getProductKey());
                }
            });

        });

        btnAddCustom.setOnClickListener(v -> {
            AddPlanDialog addPlanDialog = new AddPlanDialog();
            addPlanDialog.setOnAddPlanListener(data -> {
                // This is the token that setData stored from the last login.
                String token = SharedPreferencesUtil.getSp().getSP("TOKEN");
                // With no stored token the plan is not sent; the user is told to contact an
                // administrator and is logged out.
                if (TextUtils.isEmpty(token)) {
                    ToastUtil.showShortToast(getString(R.string.contact_administrator));
                    AccountUtils.logout(HomeActivity.this);
                    return;
                }
                RetrofitUtils.getInstance().createService(ApiService.class)
                        .addPlan(data, token)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Observer<AddPlanBean>() {
                            @Override
                            public void onSubscribe(Disposable d) {
                                addRcDestroy(d);
                                // The progress dialog opens on subscribe and is closed in onError
                                // or in onComplete, so it closes whether the request fails or
                                // finishes.
                                showProgress("正在加载...");
                            }

                            @Override
                            public void onNext(AddPlanBean addPlanBean) {
                                // Code 200 reloads the list through refresh so the new entry
                                // appears, 104 shows a fixed permission message, and any other
                                // code shows the server text from getDate.
                                if (addPlanBean.getCode() == 200) {
                                    ToastUtils.showShort(R.string.add_success);
                                    refresh();
                                } else if (addPlanBean.getCode() == 104) {
                                    dialogUtils.showHint(getString(R.string.no_permission_to_use_the_authorization_code));
                                } else {
                                    dialogUtils.showHint(addPlanBean.getDate());
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                dismissProgress();
                            }

                            @Override
                            public void onComplete() {
                                dismissProgress();
                            }
                        });
            });
            // The listener is set before show, so a submit always reaches addPlan.
            addPlanDialog.show(getSupportFragmentManager(), "");
        });

        btnRelatedBusiness.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the list and role from the last setData; before any data has arrived
                // these are null and the default role 1.
                RelatedBusinessActivity.Companion.start(HomeActivity.this, customerConfigBeanList, role);
            }
        });

    }

    private void initData() {
        // The first load uses the same path as pull-to-refresh.
        refresh();
    }

    /**
     * Logs in again with the stored username and password MD5. Success replaces the
     * cached data, and failure falls back to the cached LOGIN_JSON.
     */
    final void refresh() {
        // Both values are sent exactly as ProductionSetting returns them.
        String username = ProductionSetting.getUsername();
        String password = ProductionSetting.getPwd();
        RetrofitUtils.getInstance().createService(ApiService.class).
                login(username, password)
                .compose(DeafaultTransformer.create())
                .subscribe(new DefaultObserver<LoginBean>(this, true) {
                    @Override
                    public void onSuccess(BaseBean<LoginBean> bean) {
                        swipeRefreshLayout.setRefreshing(false);
                        // setData both updates the screen and rewrites the LOGIN_JSON cache that
                        // onFail reads.
                        setData(bean.getData());
                        ToastUtils.showShort(getString(R.string.refresh_success));
                    }

                    @Override
                    public void onFail(int code, String msg) {
                        swipeRefreshLayout.setRefreshing(false);
                        // An empty cache leaves the list as it was. A non-empty one is parsed and
                        // passed to setData, which writes the same JSON and its token back.
                        String json = SharedPreferencesUtil.getSp().getSP("LOGIN_JSON");
                        if (!TextUtils.isEmpty(json)) {
                            Gson gson = new Gson();
                            LoginBean loginBean = gson.fromJson(json, LoginBean.class);
                            setData(loginBean);
                        }
                        // The stored PASSWORD key is removed on every failure, before the code is
                        // examined.
                        SharedPreferencesUtil.getSp().removeSP("PASSWORD");

                        // Codes 1004 and 202 both log out after their message; other codes only
                        // show the server message and keep the cached data on screen.
                        if (code == 1004) {
                            ToastUtil.showShortToast(getString(R.string.contact_administrator));
                            AccountUtils.logout(HomeActivity.this);
                        } else if (code == 202) {
                            ToastUtil.showShortToast(getString(R.string.account_or_pwd_error));
                            AccountUtils.logout(HomeActivity.this);
                        } else {
                            ToastUtil.showShortToast(msg);
                        }
                    }
                });
    }

    private void setData(LoginBean loginBean) {
        Gson gson = new Gson();
        // The whole response is cached as JSON so onFail can restore it when a later login fails.
        SharedPreferencesUtil.getSp().putSP("LOGIN_JSON", gson.toJson(loginBean));

        // TOKEN is read by the QR range and add-plan requests; LOGIN_DATE holds the expiry
        // timestamp from the response.
        SharedPreferencesUtil.getSp().putSP("TOKEN", loginBean.getToken());
        SharedPreferencesUtil.getSp().putSP("LOGIN_DATE", loginBean.getExpiredTimeStamp());
        role = loginBean.getUser().getRole();
        // Only role 5 shows the related-business button; every other role hides it.
        if (role == 5) {
            btnRelatedBusiness.setVisibility(View.VISIBLE);
        } else {
            btnRelatedBusiness.setVisibility(View.GONE);
        }
        adapter.role = loginBean.getUser().getRole();
        // The three lists are kept for the click handlers, and setNewData replaces the adapter
        // contents with the customer list.
        customerConfigBeanList = loginBean.getCustomerConfig();
        lockFileBeanList = loginBean.getLockFile();
        qrFileBeanList = loginBean.getQrFile();
        adapter.setNewData(customerConfigBeanList);
    }

    // 使用Subscribe注解来表示订阅的方法，方法名不重要
    private String apkPath;

    /**
     * An empty path is ignored. The path is kept so onActivityResult can call startInstall again.
     */
    @Subscribe
    public void downloadApk(DownloadApkEvent event) {
        if (!TextUtils.isEmpty(event.getApkPath())) {
            apkPath = event.getApkPath();
            CommonUtils.startInstall(this, apkPath);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // REQUEST_INSTALL_PERMISSION with RESULT_OK or 1 calls startInstall again with the last saved
        // apkPath.
        if (requestCode == CommonUtils.REQUEST_INSTALL_PERMISSION) {
            if (resultCode == Activity.RESULT_OK || resultCode == 1) {
                CommonUtils.startInstall(this, apkPath);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Two presses within 2000 ms exit. Example: a press at 10000 ms records that time and
        // shows the toast; a press at 11500 ms is only 1500 ms later, not over 2000, so the
        // activity finishes and finishProgram runs; a press at 12500 would instead show the toast
        // again.
        if ((System.currentTimeMillis() - lastBackClickTime) > 2 * 1000) {
            ToastUtil.showShortToast(getString(R.string.return_desktop));
            lastBackClickTime = System.currentTimeMillis();
        } else {
            super.onBackPressed();
            CommonUtils.finishProgram();
        }
    }
}
