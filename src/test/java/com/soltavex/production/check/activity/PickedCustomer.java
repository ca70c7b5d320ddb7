/*
 * Logs in through the app's ApiService and writes the token plus the chosen customer's device
 * settings, lock firmware and QR file into SharedPreferences, under the keys the screens read.
 */
package com.soltavex.production.check.activity;

import com.soltavex.production.check.bean.LoginBean;
import com.soltavex.production.check.network.ApiService;
import com.soltavex.production.check.network.RetrofitUtils;
import com.soltavex.production.check.utils.MD5Utils;
import com.soltavex.production.check.utils.SharedPreferencesUtil;

/**
 * What a test screen finds when a worker has logged in and picked a customer on the home screen
 * (the stand-ins running, com.soltavex.production.check.AppHost): a token, and the customer's
 * settings and files stored as HomeActivity stores them.
 */
final class PickedCustomer {
    private PickedCustomer() {
    }

    static void pick(String customerId) {
        // blockingFirst waits on the calling thread for the first login reply, so the preferences
        // are filled before pick returns; the password is sent MD5-encoded.
        LoginBean login = RetrofitUtils.getInstance().createService(ApiService.class)
                .login("worker@example.com", MD5Utils.encode("123456")).blockingFirst().getData();
        SharedPreferencesUtil sp = SharedPreferencesUtil.getSp();
        sp.putSP("TOKEN", login.getToken());
        // Every entry whose id matches writes its fields. The loop does not stop at a match, so
        // with duplicate ids the last one wins, and with no match these keys keep whatever they
        // held before.
        for (LoginBean.CustomerConfigBean c : login.getCustomerConfig()) {
            if (c.getId().equals(customerId)) {
                sp.putSP("CUSTOMER_ID", c.getId());
                sp.putSP("CUSTOMER_NAME", c.getName());
                sp.putSP("DEVICE_KEY", c.getBleKey());
                sp.putSP("DEVICE_TYPE", c.getIotCode());
                sp.putSP("UPDATE_KEY", c.getUpgradeKey());
                sp.putSP("BLE_VERSION", c.getBleVersion());
            }
        }
        // Lock files are matched by customer id the same way; FIRMWARE_NODE takes the file's note.
        for (LoginBean.LockFileBean f : login.getLockFile()) {
            if (f.getCustomerId().equals(customerId)) {
                sp.putSP("FIRMWARE_VERSION", f.getVersion());
                sp.putSP("FIRMWARE_NAME", f.getName());
                sp.putSP("FIRMWARE_NODE", f.getNote());
                sp.putSP("FIRMWARE_DATE", f.getDate());
                sp.putSP("LOCK_FILE", f.getFileUrl());
            }
        }
        // Only the QR file's URL is stored here; ScooterScreensTest.open writes the QR code rules
        // from a separate request.
        for (LoginBean.QrFileBean f : login.getQrFile()) {
            if (f.getCustomerId().equals(customerId)) {
                sp.putSP("QR_FILEPATH", f.getFileUrl());
            }
        }
    }
}
