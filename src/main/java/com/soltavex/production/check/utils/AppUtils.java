package com.soltavex.production.check.utils;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The application context for code outside the screens: its strings and the app's version code.
 */
public class AppUtils {

    private static Context context;

    public static void init(Context context) {
        AppUtils.context = context.getApplicationContext();
    }

    public static String getString(int resId) {
        return context.getString(resId);
    }

    public static int getVersionCode() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return 0;
        }
    }
}
