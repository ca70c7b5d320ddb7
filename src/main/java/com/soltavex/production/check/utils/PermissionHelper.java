package com.soltavex.production.check.utils;

import com.blankj.utilcode.util.PermissionUtils;

/**
 * Asks for Android permission groups (android.permission-group.X, as Manifest.permission_group
 * names them) through utilcode's PermissionUtils, whose groups are named X.
 */
public class PermissionHelper {
    private static final String GROUP_PREFIX = "android.permission-group.";

    public interface OnPermissionGrantedListener {
        void onPermissionGranted();
    }

    public interface OnPermissionDeniedListener {
        void onPermissionDenied();
    }

    /**
     * Calls granted when every permission of the groups is granted, else denied.
     */
    public static void request(OnPermissionGrantedListener granted, OnPermissionDeniedListener denied, String[] groups) {
        String[] names = new String[groups.length];
        for (int i = 0; i < groups.length; i++) {
            names[i] = groups[i].startsWith(GROUP_PREFIX) ? groups[i].substring(GROUP_PREFIX.length()) : groups[i];
        }
        PermissionUtils.permission(names)
                .callback(new PermissionUtils.SimpleCallback() {
                    @Override
                    public void onGranted() {
                        granted.onPermissionGranted();
                    }

                    @Override
                    public void onDenied() {
                        denied.onPermissionDenied();
                    }
                })
                .request();
    }
}
