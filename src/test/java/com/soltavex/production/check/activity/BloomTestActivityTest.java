package com.soltavex.production.check.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.soltavex.production.check.AppHost;
import com.soltavex.production.check.R;
import com.soltavex.production.check.bean.LoginBean;
import com.soltavex.production.check.dialog.Device;
import com.soltavex.production.check.dialog.DeviceAdapter;
import com.soltavex.production.check.network.ApiService;
import com.soltavex.production.check.network.RetrofitUtils;
import com.soltavex.production.check.utils.SharedPreferencesUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import standin.bench.Bench;
import standin.bench.BenchDevice;

/** The cable lock screen (cable_lock) against the bench's cable locks. */
@RunWith(RobolectricTestRunner.class)
public class BloomTestActivityTest {
    static final String LOCK = "AA:BB:CC:00:00:07";
    static final String KEYLESS = "D0:00:00:00:03:02";

    @Before
    public void setUp() {
        AppHost.start();
        org.robolectric.shadows.ShadowLog.stream = System.out;
        BluetoothAdapter.getDefaultAdapter().enable();
    }

    @After
    public void tearDown() {
        AppHost.stop();
    }

    /** The customer's settings as Home stores them when the customer is picked after login. */
    static void pick(String customerId) {
        LoginBean login = RetrofitUtils.getInstance().createService(ApiService.class)
                .login("worker@example.com", "e10adc3949ba59abbe56e057f20f883e").blockingFirst().getData();
        SharedPreferencesUtil.getSp().putSP("TOKEN", login.getToken());
        SharedPreferencesUtil.getSp().putSP("CUSTOMER_ID", customerId);
        for (LoginBean.QrFileBean f : login.getQrFile()) {
            if (f.getCustomerId().equals(customerId)) {
                SharedPreferencesUtil.getSp().putSP("QR_FILEPATH", f.getFileUrl());
            }
        }
        SharedPreferencesUtil.getSp().putSP("QRCODE_START", "AA:BB:CC:00:00:00");
        SharedPreferencesUtil.getSp().putSP("QRCODE_END", "AA:BB:CC:00:00:FF");
        SharedPreferencesUtil.getSp().putSP("QRCODE_LENGTH", "17");
    }

    /** Opens the screen and waits for its QR file. */
    static <T extends FragmentActivity> T open(Class<T> type, TextView[] file) {
        T a = AppHost.open(type);
        TextView tvFile = a.findViewById(R.id.tv_file);
        assertTrue(AppHost.waitUntil(() -> tvFile.getText().toString().endsWith(a.getString(R.string.downloaded)), 10000));
        return a;
    }

    static String last(BenchDevice d) {
        return d.heard.isEmpty() ? null : d.heard.get(d.heard.size() - 1);
    }

    static CharSequence hint() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d.isShowing() ? ((TextView) d.findViewById(android.R.id.message)).getText() : null;
    }

    @Test
    public void typedMacConnectsChecksTheKeyAndDisconnects() {
        pick("1007");
        BloomTestActivity a = open(BloomTestActivity.class, null);
        a.etQrCode.setText(LOCK);
        a.btnSearch.performClick();
        AppHost.idle(1500);
        BenchDevice d = Bench.find(LOCK);
        assertEquals("key checked", last(d));
        assertEquals(View.VISIBLE, a.vgItem.getVisibility());
        assertEquals("本地是否有key: true, key是否已验证: true, 开锁模式: 仅app", a.tvFwInfo.getText().toString());

        a.btnDisconnect.performClick();
        AppHost.idle(100);
        assertFalse(d.linked());
        assertEquals(View.GONE, a.vgItem.getVisibility());
        assertEquals("MAC=,Disconnected", a.tvMac.getText().toString());
    }
}
