package com.soltavex.production.check.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.soltavex.production.check.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import standin.bench.Bench;
import standin.bench.BenchDevice;

@RunWith(RobolectricTestRunner.class)
public class CarportActivityTest {
    private static final String MAC = "AA:BB:CC:00:00:0A";

    private Application app;
    private ActivityController<CarportActivity> controller;
    private CarportActivity screen;
    private BenchDevice lock;

    @Before
    public void setUp() throws Exception {
        Bench.reload();
        lock = Bench.find(MAC);
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        BluetoothAdapter.getDefaultAdapter().enable();
        PickedCustomer.pick("1010");
        controller = Robolectric.buildActivity(CarportActivity.class).setup();
        screen = controller.get();
        String downloaded = app.getString(R.string.qr_file) + app.getString(R.string.downloaded);
        for (int i = 0; i < 200 && !downloaded.contentEquals(screen.tvFile.getText()); i++) {
            Thread.sleep(50);
            idle(0);
        }
        assertEquals(downloaded, screen.tvFile.getText().toString());
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(View view) {
        view.performClick();
        idle(500);
    }

    private void connect(String mac) {
        screen.etScanMac.setText(mac);
        click(screen.btnSearch);
        idle(1000);
    }

    @Test
    public void lowersRaisesAndPairsARemote() {
        connect(MAC);
        assertEquals(View.VISIBLE, screen.vgItem.getVisibility());
        assertEquals(app.getString(R.string.power) + ": 12.3v", screen.tvPower.getText().toString());
        assertTrue(screen.tvFwInfo.getText().toString().startsWith("VERSION:1.1,IP:127.0.0.1,PORT:9670,"));

        click(screen.btnUnlock);
        assertFalse(lock.locked);
        assertTrue(lock.heard.contains("downReply(2)"));
        assertEquals(app.getString(R.string.unlocked_successfully), screen.tvOpenInfo.getText().toString());
        click(screen.btnLock);
        assertTrue(lock.locked);
        assertEquals(app.getString(R.string.locked_successfully), screen.tvOpenInfo.getText().toString());

        click(screen.btnPairRc);
        assertEquals("RC-0F17,RC-5A01", lock.state.get("remotes"));
        assertEquals(app.getString(R.string.label_remote_info) + ": RC-0F17, RC-5A01", screen.tvRcInfo.getText().toString());
        click(screen.btnUnpair);
        assertEquals("", lock.state.get("remotes"));
        assertEquals(app.getString(R.string.label_remote_info) + ": ", screen.tvRcInfo.getText().toString());
    }

    @Test
    public void aLockThatIsNotThereIsReported() {
        connect("AA:BB:CC:00:00:99");
        idle(10000);
        Dialog hint = ShadowDialog.getLatestDialog();
        assertTrue(hint.isShowing());
        assertEquals(app.getString(R.string.no_device_scanned),
                ((TextView) hint.findViewById(android.R.id.message)).getText().toString());
        assertEquals(View.GONE, screen.vgItem.getVisibility());
    }
}
