/*
 * Shows a toast of the given text, short or long, on the context TApplication.getAppContext()
 * returns, so callers need no Context of their own.
 */
package com.soltavex.production.check.utils;

import android.widget.Toast;

import com.soltavex.production.check.TApplication;

/**
 * Short and long toasts on the application context.
 */
public class ToastUtil {

    public static void showShortToast(String text) {
        Toast.makeText(TApplication.getAppContext(), text, Toast.LENGTH_SHORT).show();
    }

    public static void showLongToast(String text) {
        Toast.makeText(TApplication.getAppContext(), text, Toast.LENGTH_LONG).show();
    }
}
