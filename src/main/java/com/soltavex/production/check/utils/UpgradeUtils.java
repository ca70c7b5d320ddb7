/*
 * Asks the server for version details matching this app's version code, package name and the given
 * product key, and shows an update dialog when the request succeeds. The listener's yes() fires as
 * soon as the reply arrives, and no() fires on failure or when the user cancels an optional
 * update. Choosing Update passes the APK address to DownloadService. The request is registered
 * with the calling activity only when that activity implements BaseImpl.
 */
package com.soltavex.production.check.utils;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import com.soltavex.production.check.R;
import com.soltavex.production.check.base.BaseBean;
import com.soltavex.production.check.bean.VersionBean;
import com.soltavex.production.check.network.ApiService;
import com.soltavex.production.check.network.BaseImpl;
import com.soltavex.production.check.network.DeafaultTransformer;
import com.soltavex.production.check.network.DefaultObserver;
import com.soltavex.production.check.network.RetrofitUtils;
import com.soltavex.production.check.service.DownloadService;

import io.reactivex.disposables.Disposable;

public class UpgradeUtils {
    /**
     * Reports whether an update was offered; yes() does not mean the user accepted it.
     */
    public interface IsUpgradeListener {
        //有更新
        void yes();

        //无更新
        void no();
    }

    public static void getVersionInfo(final Activity activity, String productKey, final IsUpgradeListener isUpgradeListener) {
        RetrofitUtils.getInstance().createService(ApiService.class)
                .getVersionInfo(AppUtils.getVersionCode(), "com.soltavex.production.check", productKey)
                .compose(DeafaultTransformer.create())
                .subscribe(new DefaultObserver<VersionBean>(new BaseImpl() {
                    // Both progress callbacks are empty, so no loading indicator appears while the
                    // check runs.
                    @Override
                    public void showProgress(String msg) {
                    }

                    @Override
                    public void dismissProgress() {
                    }

                    @Override
                    public boolean addRcDestroy(Disposable disposable) {
                        // Kept with the screen's subscriptions, so leaving the screen disposes it.
                        return activity instanceof BaseImpl && ((BaseImpl) activity).addRcDestroy(disposable);
                    }

                    // Does nothing, so the only cleanup for this request comes from the activity's
                    // own list.
                    @Override
                    public void remove(Disposable disposable) {
                    }
                }, false) {
                    @Override
                    public void onSuccess(final BaseBean<VersionBean> bean) {
                        // Runs before the dialog is built, so the caller hears about the update
                        // even if the user later cancels.
                        isUpgradeListener.yes();
                        // A successful reply is expected to carry data, and url is final so the
                        // button lambda can capture it.
                        final String url = bean.getData().getUrl();
                        String content = bean.getData().getContent();
                        int required = bean.getData().getRequired();
                        // Back presses and outside taps cannot close this dialog, so it closes
                        // only through a button.
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                                .setTitle(R.string.update_content)
                                .setMessage(content)
                                .setCancelable(false)
                                .setIcon(R.mipmap.ic_launcher)
                                .setPositiveButton(R.string.update, (dialog, which) -> {
                                    // An empty or null url shows a toast instead of starting the
                                    // download, and the button still dismisses the dialog.
                                    if (!TextUtils.isEmpty(url)) {
                                        Intent intent = new Intent(activity, DownloadService.class);
                                        intent.putExtra("apkUrl", url);
                                        activity.startService(intent);
                                    } else {
                                        ToastUtil.showShortToast(AppUtils.getString(R.string.update_address_empty));
                                    }
                                });
                        // A required value of 0 adds Cancel, which reports no(). Any other value
                        // leaves Update as the only button.
                        if (required == 0) {
                            builder.setNegativeButton(R.string.cancel, (dialog, which) -> isUpgradeListener.no());
                        }
                        builder.create().show();
                    }

                    @Override
                    public void onFail(int code, String errorMsg) {
                        // A failed request counts as no update, so the caller carries on.
                        isUpgradeListener.no();
                        Log.d("", "code: " + code + ", errorMsg: " + errorMsg);
                    }
                });
    }
}
