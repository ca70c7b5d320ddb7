/*
 * Runs process-wide setup once when the app starts. It keeps the application context in a static
 * field for getAppContext and initialises the preference, utility, BLE and LitePal helpers with
 * it. On Android 8.0 and later it also registers two notification channels.
 */
package com.soltavex.production.check;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.annotation.RequiresApi;
import androidx.multidex.MultiDex;

import com.soltavex.production.check.utils.AppUtils;
import com.soltavex.production.check.utils.SharedPreferencesUtil;
import com.soltavex.support.ble.BleModuleHelper;

import org.litepal.LitePal;

public class TApplication extends Application {
    public static final String AES_KEY = "YOUR_AES_KEY_16B";
    public static final String AES_VI = "YOUR_AES_IV_16BY";

    private static Context mAppContext;

    @Override
    public void onCreate() {
        super.onCreate();

        mAppContext = this;
        SharedPreferencesUtil.init(this);
        AppUtils.init(this);
        BleModuleHelper.INSTANCE.init(this);
        BleModuleHelper.INSTANCE.isDebug(false);
        LitePal.initialize(this);
        MultiDex.install(this);

        // Channels exist only from API 26. Creating one again with the same id and unchanged
        // settings does nothing, so this can run on every start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel("use", "use", NotificationManager.IMPORTANCE_DEFAULT);
            createNotificationChannel("push", "push", NotificationManager.IMPORTANCE_DEFAULT);
        }
    }

    /**
     * Notification 设置
     *
     * @param importance NotificationManager.IMPORTANCE_NONE、IMPORTANCE_MIN、IMPORTANCE_LOW、IMPORTANCE_DEFAULT、HIGH
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private void createNotificationChannel(String channelId, String channelName, int importance) {
        NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(channel);
    }

    /**
     * Returns null until onCreate has run.
     */
    public static Context getAppContext() {
        return mAppContext;
    }
}
