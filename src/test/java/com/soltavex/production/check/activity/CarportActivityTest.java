/*
 * Robolectric tests for CarportActivity, a lock that lowers and raises an arm. The tests run for
 * customer 1010 against the Bench lock at MAC. setUp starts AppHost, enables Bluetooth, picks the
 * customer, opens the screen and waits up to 10000 ms for the QR file to show as downloaded, so
 * every test starts disconnected on a ready screen. Each test connects by a typed MAC through
 * connect, or through a real camera frame. It then compares the screen's views with the Bench
 * lock's fields: locked, heard, state, version. Worker and ScooterScreensTest supply the shared
 * checks on dialogs, toasts, uploads and started screens.
 */
package com.soltavex.production.check.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.android.activity.CaptureActivity;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.soltavex.production.check.AppHost;
import com.soltavex.production.check.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import standin.bench.Bench;
import standin.bench.BenchDevice;

@RunWith(RobolectricTestRunner.class)
public class CarportActivityTest {
    private static final String MAC = "AA:BB:CC:00:00:0A";

    private Application app;
    private CarportActivity screen;
    private BenchDevice lock;

    @Before
    public void setUp() {
        AppHost.start();
        // The lock is looked up once, and its fields are read after each action to see what the
        // screen sent.
        lock = Bench.find(MAC);
        app = RuntimeEnvironment.getApplication();
        BluetoothAdapter.getDefaultAdapter().enable();
        PickedCustomer.pick("1010");
        screen = AppHost.open(CarportActivity.class);
        String downloaded = app.getString(R.string.qr_file) + app.getString(R.string.downloaded);
        // contentEquals compares the CharSequence in the view directly, so the text needs no
        // toString.
        assertTrue(AppHost.waitUntil(() -> downloaded.contentEquals(screen.tvFile.getText()), 10000));
    }

    @After
    public void tearDown() {
        AppHost.stop();
    }

    private static void click(View view) {
        view.performClick();
        AppHost.idle(500);
    }

    private void connect(String mac) {
        screen.etScanMac.setText(mac);
        click(screen.btnSearch);
        // connect adds 1000 ms to click's 500 ms so the link and the first reads of power and
        // firmware finish before the asserts.
        AppHost.idle(1000);
    }

    @Test
    public void lowersRaisesAndPairsARemote() {
        connect(MAC);
        assertEquals(View.VISIBLE, screen.vgItem.getVisibility());
        assertEquals(app.getString(R.string.power) + ": 12.3v", screen.tvPower.getText().toString());
        assertTrue(screen.tvFwInfo.getText().toString().startsWith("VERSION:1.1,IP:127.0.0.1,PORT:9670,"));

        click(screen.btnUnlock);
        assertFalse(lock.locked);
        // The unlock lowers the arm; the lock records the reply it sends as downReply(2), and the
        // screen shows unlocked_successfully.
        assertTrue(lock.heard.contains("downReply(2)"));
        assertEquals(app.getString(R.string.unlocked_successfully), screen.tvOpenInfo.getText().toString());
        click(screen.btnLock);
        assertTrue(lock.locked);
        assertEquals(app.getString(R.string.locked_successfully), screen.tvOpenInfo.getText().toString());

        click(screen.btnRcInfo);
        assertEquals(app.getString(R.string.label_remote_info) + ": RC-0F17", screen.tvRcInfo.getText().toString());
        click(screen.btnPairRc);
        // Pairing adds RC-5A01 after the existing RC-0F17, and the screen lists both separated by
        // ", ". Unpairing removes every remote, which leaves an empty string and an empty label
        // value.
        assertEquals("RC-0F17,RC-5A01", lock.state.get("remotes"));
        assertEquals(app.getString(R.string.label_remote_info) + ": RC-0F17, RC-5A01", screen.tvRcInfo.getText().toString());
        click(screen.btnUnpair);
        assertEquals("", lock.state.get("remotes"));
        assertEquals(app.getString(R.string.label_remote_info) + ": ", screen.tvRcInfo.getText().toString());
    }

    @Test
    public void changesIpAndApnAndUpgradesFromOss() {
        connect(MAC);
        click(screen.btnModifyIp);
        // The IP dialog opens filled with the lock's current IP, 127.0.0.1. Worker.edit replaces a
        // field and btn_modify sends it.
        View ip = screen.dialogUtils.modifyIPDialog.requireView();
        assertEquals("127.0.0.1", ((TextView) ip.findViewById(R.id.et_ip)).getText().toString());
        Worker.edit(ip, R.id.et_ip, "10.1.2.3");
        Worker.edit(ip, R.id.et_port, "7001");
        click(ip.findViewById(R.id.btn_modify));
        AppHost.idle(2000);
        click(screen.btnModifyApn);
        View apn = screen.dialogUtils.modifyAPNDialog.requireView();
        Worker.edit(apn, R.id.et_apn, "iot.bench");
        click(apn.findViewById(R.id.btn_modify));
        AppHost.idle(2000);
        // The firmware line shows both changes together: IP and PORT from the first dialog and APN
        // from the second.
        assertEquals("VERSION:1.1,IP:10.1.2.3,PORT:7001,IPMODE:0,APN:iot.bench,", screen.tvFwInfo.getText().toString());

        click(screen.btnUpgrade);
        Worker.confirm();
        AppHost.idle(2000);
        assertEquals(app.getString(R.string.fw_upgrade_success_hint), Worker.hint());
        assertEquals("2", lock.version);
        // The text is cleared first so that the VERSION:2 line can only come from the fresh read
        // that btnFwInfo starts.
        screen.tvFwInfo.setText("");
        click(screen.btnFwInfo);
        assertTrue(screen.tvFwInfo.getText().toString().startsWith("VERSION:2,IP:10.1.2.3,"));
    }

    @Test
    public void readsTheLogUploadsItAndOpensBatchUpgrade() {
        connect(MAC);
        click(screen.btnLog);
        assertTrue(screen.dialogUtils.logDialog.isShowing());
        // Idling 60000 ms lets the log reading finish before the upload. The upload toast is then
        // awaited for up to 10000 ms, and the uploaded text must equal the lock's two log lines.
        AppHost.idle(60000);
        assertTrue(AppHost.waitUntil(() -> Worker.toasted(R.string.log_file_upload_succeeded), 10000));
        assertTrue(ScooterScreensTest.uploaded("boot v1.1\r\nheartbeat ok\r\n"));

        click(screen.btnMulUpgrade);
        assertEquals(CarportMulUpgradeActivity.class.getName(), ScooterScreensTest.started().getComponent().getClassName());
    }

    /** The camera screen reads its frame's real pixels, so this runs under native graphics. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void connectsToTheLockWhoseQrCodeTheCameraReads() throws Exception {
        // The QR code encodes the MAC at 200 by 200. A set module becomes a black pixel and an
        // unset one a white pixel, so the capture screen decodes the MAC from the file named by
        // the camera.frame property.
        BitMatrix code = new QRCodeWriter().encode(MAC, BarcodeFormat.QR_CODE, 200, 200);
        BufferedImage picture = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 200; y++) {
                picture.setRGB(x, y, code.get(x, y) ? 0x000000 : 0xFFFFFF);
            }
        }
        File frame = new File("target/camera-frame.png");
        ImageIO.write(picture, "png", frame);
        System.setProperty("camera.frame", frame.getAbsolutePath());
        try {
            click(screen.btnScan);
            Intent started = shadowOf(screen).getNextStartedActivityForResult().intent;
            assertEquals(CaptureActivity.class.getName(), started.getComponent().getClassName());
            Activity camera = AppHost.open(CaptureActivity.class, started);
            ShadowActivity shot = shadowOf(camera);
            // The capture screen's own result code and intent are handed back to the lock screen
            // as the result of its request.
            shadowOf(screen).receiveResult(started, shot.getResultCode(), shot.getResultIntent());
            AppHost.idle(1000);
        } finally {
            // The property is cleared even when the scan fails, so later tests do not read this
            // frame.
            System.clearProperty("camera.frame");
        }
        assertEquals(MAC, screen.etScanMac.getText().toString());
        assertEquals(View.VISIBLE, screen.vgItem.getVisibility());
        assertEquals(app.getString(R.string.power) + ": 12.3v", screen.tvPower.getText().toString());
    }

    @Test
    public void aLockThatIsNotThereIsReported() {
        connect("AA:BB:CC:00:00:99");
        // 10000 ms lets the scan for the missing MAC run out; the screen then shows
        // no_device_scanned and never shows the item group.
        AppHost.idle(10000);
        Dialog hint = ShadowDialog.getLatestDialog();
        assertTrue(hint.isShowing());
        assertEquals(app.getString(R.string.no_device_scanned),
                ((TextView) hint.findViewById(android.R.id.message)).getText().toString());
        assertEquals(View.GONE, screen.vgItem.getVisibility());
    }
}
