/*
 * Process-wide holder of one Retrofit instance, built on an OkHttp client with 10-second connect
 * and read timeouts, request logging, Gson conversion and an RxJava2 call adapter. createService
 * turns an interface such as ApiService into a working client. The base URL is taken from the
 * check.server.url system property when it is set, and from ApiService.base_url otherwise.
 */
package com.soltavex.production.check.network;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitUtils {
    private static RetrofitUtils retrofitUtils;
    private final long CONNECT_TIME = 10L;
    private final long READ_TIME = 10L;
    private Retrofit mRetrofit;
    private OkHttpClient mOkHttpClient;

    /**
     * 静态内部类单例模式
     * 首次调用getInstance时初始化
     */
    private static class SingletonHolder {
        /**
         * The holder class loads on the first getInstance call, so JVM class initialization builds
         * the single instance lazily and thread-safely.
         */
        private static final RetrofitUtils INSTANCE = new RetrofitUtils();
    }

    public static RetrofitUtils getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private RetrofitUtils() {
        //1.设置拦截器
        HttpLoggingInterceptor logInterceptor = new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
            @Override
            public void log(String message) {
                // 日志中隐藏密码和token
                String masked = message.replaceAll("(password|token)=[^&\\s]*", "$1=***");
                try {
                    // URL-decodes the masked line for readability; if decoding fails, the masked
                    // line is logged undecoded instead.
                    Log.d("log", URLDecoder.decode(masked, "utf-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    Log.e("log", masked);
                }
            }
        });
        logInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
        //2.添加拦截器
        mOkHttpClient = new OkHttpClient();
        mOkHttpClient = mOkHttpClient.newBuilder()
                .connectTimeout(CONNECT_TIME, TimeUnit.SECONDS)
                .readTimeout(READ_TIME,TimeUnit.SECONDS)
                .addInterceptor(new HttpLoggingInterceptor())//日志拦截器
                .addInterceptor(logInterceptor)
                .build();

        //3.初始化Retrofit
        mRetrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty("check.server.url", ApiService.base_url))
                .client(mOkHttpClient)
                .addConverterFactory(GsonConverterFactory.create())//解析方法
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())//使用RxJava
                .build();
    }

    /**
     * Each call creates a new proxy from the shared Retrofit, so callers may keep and reuse the
     * result.
     */
    public <T> T createService(Class<T> tClass) {
        return mRetrofit.create(tClass);


    }

}
