package com.soltavex.production.check.custom;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;

/**
 * A single static dialog is shared by all callers. It keeps the context of the caller that showed
 * it last: another caller gets a fresh dialog on its own context.
 */
public class MyHttpLoadingDialog {

    private static ProgressDialog progressDialog;

    public static void show(Context context, boolean cancelable, String msg) {
        try {
            if (progressDialog != null && ((ContextWrapper) progressDialog.getContext()).getBaseContext() != context) {
                destroy();
            }
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(context);
                progressDialog.setOnCancelListener(dialog -> dialog.cancel());
            }
            progressDialog.setMessage(msg);
            progressDialog.show();
        } catch (Exception e) {
            // Any failure while creating or showing is printed and swallowed, so callers never see
            // it.
            e.printStackTrace();
        }
    }

    public static void cancel() {
        if (progressDialog == null) {
            return;
        }
        if (progressDialog.isShowing()) {
            progressDialog.cancel();
        }
    }

    public static void destroy() {
        if (progressDialog != null) {
            progressDialog.cancel();
            // Clearing the field makes the next show build a fresh dialog on that caller's
            // context.
            progressDialog = null;
        }
    }
}
