/*
 * Base RxJava observer for requests that return a BaseBean envelope. A response the bean reports
 * as successful goes to onSuccess, and other codes go to onFail with a message looked up from the
 * code. Code 102 is the exception: it shows a toast and opens the login screen, and neither
 * callback runs. Transport and parsing errors are sorted into an ExceptionReason and reported
 * through onFail with code 0 and a localized string. The BaseImpl receives each subscription's
 * Disposable, and its progress dialog is dismissed on every response or error.
 */
package com.soltavex.production.check.network;

import android.content.Intent;
import android.util.Log;

import com.google.gson.JsonParseException;
import com.soltavex.production.check.R;
import com.soltavex.production.check.TApplication;
import com.soltavex.production.check.activity.LoginActivity;
import com.soltavex.production.check.base.BaseBean;
import com.soltavex.production.check.utils.ToastUtil;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.text.ParseException;

import org.json.JSONException;

import retrofit2.HttpException;

/**
 * 功能：对于返回的response 统一判断是否成功
 * 使用较多的Observer，
 */
public abstract class DefaultObserver<T> implements Observer<BaseBean<T>> {
    private BaseImpl mBaseImpl;
    private String errorMsg;
    public DefaultObserver(BaseImpl baseImpl) {
        mBaseImpl = baseImpl;
    }

    /**
     * When isShow is true the dialog appears as soon as the observer is built, before
     * subscription. The public constructor never shows it, yet onNext and onError still call
     * dismissProgress.
     */
    protected DefaultObserver(BaseImpl baseImpl, boolean isShow) {
        mBaseImpl = baseImpl;
        if (isShow)
            mBaseImpl.showProgress("正在加载...");
    }

    @Override
    public void onSubscribe(Disposable d) {
        // Hands the Disposable to the BaseImpl, which holds it from here on; the boolean result is
        // ignored.
        mBaseImpl.addRcDestroy(d);
    }

    @Override
    public void onNext(BaseBean<T> baseBean) {
        // Dismissed before the success check, so the dialog closes for successful, expired-token
        // and failed responses alike.
        mBaseImpl.dismissProgress();
        Log.e("response",""+baseBean.getCode());

        // isSuccess is checked before the code, so a bean counted as successful never reaches the
        // 102 branch.
        if (baseBean.isSuccess())
            onSuccess(baseBean);
        else if (baseBean.getCode()==102){
            // On an expired token neither onSuccess nor onFail runs, so the caller's callbacks
            // hear nothing for this request.
            ToastUtil.showShortToast("TOKEN 已过期");
            Intent  intent =new Intent(TApplication.getAppContext(), LoginActivity.class);
            // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the
            // application context rather than from an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            TApplication.getAppContext().startActivity(intent );
        }else
            onFail(baseBean.getCode(), getErrorMsg(baseBean.getCode()));
    }

    @Override
    public void onError(Throwable e) {
        mBaseImpl.dismissProgress();

        // Retrofit raises HttpException for non-2xx HTTP statuses, and these are reported as a bad
        // network.
        if (e instanceof HttpException) {
            onException(ExceptionReason.BAD_NETWORK);
        } else if (e instanceof ConnectException
                || e instanceof UnknownHostException) {
            onException(ExceptionReason.CONNECT_ERROR);
        } else if (e instanceof InterruptedIOException) {
            // SocketTimeoutException extends InterruptedIOException, so OkHttp's connect and read
            // timeouts land here.
            onException(ExceptionReason.CONNECT_TIMEOUT);
        } else if (e instanceof JsonParseException
                || e instanceof JSONException
                || e instanceof ParseException) {
            onException(ExceptionReason.PARSE_ERROR);
        } else {
            Log.e("222222222222", String.valueOf(e.getLocalizedMessage()));
            onException(ExceptionReason.UNKNOWN_ERROR);
        }
    }

    @Override
    public void onComplete() {

    }

    public abstract void onSuccess(BaseBean<T> baseBean);

    /**
     * 业务错误或请求异常时回调
     *
     * @param code
     * @param message
     */
    public abstract void onFail(int code, String message);

    /**
     * 请求异常
     *
     * @param reason
     */
    private void onException(ExceptionReason reason) {
        // Every reason reports code 0 and a string-resource message; only the message differs.
        switch (reason) {
            case CONNECT_ERROR:
                onFail(0, getString(R.string.connect_error));
                break;

            case CONNECT_TIMEOUT:
                onFail(0, getString(R.string.connect_timeout));
                break;

            case BAD_NETWORK:
                onFail(0, getString(R.string.bad_network));
                break;

            case PARSE_ERROR:
                onFail(0, getString(R.string.parse_error));
                break;

            // UNKNOWN_ERROR falls through to default and shares its message.
            case UNKNOWN_ERROR:

            default:
                onFail(0, getString(R.string.unknown_error));
                break;
        }
    }

    /**
     * Resolved through the application context, so it works without an Activity reference.
     */
    private String getString(int resId) {
        return TApplication.getAppContext().getString(resId);
    }

    /**
     * 请求网络失败原因
     */
    public enum ExceptionReason {

        /**
         * 解析数据失败
         */
        PARSE_ERROR,

        /**
         * 网络问题
         */
        BAD_NETWORK,

        /**
         * 连接错误
         */
        CONNECT_ERROR,

        /**
         * 连接超时
         */
        CONNECT_TIMEOUT,

        /**
         * 未知错误
         */
        UNKNOWN_ERROR,
    }
    /**
     * Maps server business codes to fixed messages; for example, 204 yields "验证码已过期" and an
     * unlisted code such as 999 yields "未知错误". Code 102 is listed, but onNext handles it before
     * calling here.
     */
    private String getErrorMsg(int code) {
        switch (code) {
            case 101:
                return "TOKEN错误";
            case 102:
                return "TOKEN已过期";
            case 103:
                return "设备类型错误";
            case 300:
                return "请求失败";
            case 501:
                return "系统配置错误";
            case 1001:
                return "用户余额不足";
            case 1002:
                return "有未支付订单";
            case 201:
                return "缺少参数";
            case 202:
                return "数据不存在";
            case 203:
                return "数据已存在";
            case 204:
                return "验证码已过期";
            case 205:
                return "验证码已使用";
            default:

                return "未知错误";
        }
    }
}
