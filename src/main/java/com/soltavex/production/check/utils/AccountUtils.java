package com.soltavex.production.check.utils;

import android.app.Activity;
import android.content.Intent;

import com.soltavex.production.check.activity.LoginActivity;

/**
 * Logging out: the session (token, its expiry, the cached login answer) is dropped, every screen
 * closes and the login screen opens. The account and password stay for the login form.
 */
public class AccountUtils {

    public static void logout(Activity activity) {
        SharedPreferencesUtil.getSp().removeSP("TOKEN");
        SharedPreferencesUtil.getSp().removeSP("LOGIN_DATE");
        SharedPreferencesUtil.getSp().removeSP("LOGIN_JSON");
        Intent intent = new Intent(activity, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        CommonUtils.finishProgram();
        activity.finish();
    }
}
