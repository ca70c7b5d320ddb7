/*
 * Drives the meter tool screen against a bench device found by MAC after AppHost.start has reset
 * the bench. setUp enables Bluetooth, picks customer 1001, opens the screen and waits until its
 * file label reads downloaded, so each test starts with that download done. connect types the
 * device key and MAC and clicks search; the tests then click buttons and check both the screen's
 * views and the fields of the BenchDevice it talks to. Each click idles half a second of the
 * phone's clock so the device's reply is handled before any assertion.
 */
package com.soltavex.production.check.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.soltavex.production.check.AppHost;
import com.soltavex.production.check.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.bench.Bench;
import standin.bench.BenchDevice;

@RunWith(RobolectricTestRunner.class)
public class BfMeterToolActivityTest {
    private static final String MAC = "AA:BB:CC:00:00:01";

    private Application app;
    private BfMeterToolActivity screen;
    /**
     * The device object the screen talks to: its fields show what the commands did, and tests
     * change them to set up a case.
     */
    private BenchDevice meter;

    @Before
    public void setUp() {
        AppHost.start();
        meter = Bench.find(MAC);
        app = RuntimeEnvironment.getApplication();
        // Turns the default adapter on before the screen opens.
        BluetoothAdapter.getDefaultAdapter().enable();
        PickedCustomer.pick("1001");
        screen = AppHost.open(BfMeterToolActivity.class);
        String downloaded = app.getString(R.string.qr_file) + app.getString(R.string.downloaded);
        // The download finishes on another thread; waitUntil polls until the label equals qr_file
        // followed by downloaded.
        assertTrue(AppHost.waitUntil(() -> downloaded.contentEquals(screen.tvFile.getText()), 10000));
    }

    @After
    public void tearDown() {
        AppHost.stop();
    }

    private static void click(View view) {
        view.performClick();
        // Half a second of the phone's clock lets the reply to the button's command arrive and be
        // shown.
        AppHost.idle(500);
    }

    private void connect(String key) {
        screen.etDeviceKey.setText(key);
        screen.etScanMac.setText(MAC);
        click(screen.btnSearch);
        // A further second so that the connection settles and tvFwInfo is filled, which the tests
        // then read.
        AppHost.idle(1000);
    }

    @Test
    public void unlocksLocksSyncsTheTimeAndReadsTheMeter() {
        connect("BK001xyz");
        assertEquals(View.VISIBLE, screen.vgItem.getVisibility());
        assertTrue(screen.tvFwInfo.getText().toString().contains("IMEI:860000000000001"));

        click(screen.btnUnlock);
        assertFalse(meter.locked);
        assertEquals(app.getString(R.string.unlocked_successfully), ShadowToast.getTextOfLatestToast());
        click(screen.btnLock);
        assertTrue(meter.locked);
        assertEquals(app.getString(R.string.locked_successfully), ShadowToast.getTextOfLatestToast());

        // Puts the device clock an hour behind; the sync must bring the offset to within five
        // seconds.
        meter.clockOffset = -3600;
        click(screen.btnSyncTime);
        assertTrue(Math.abs(meter.clockOffset) < 5);

        click(screen.btnMeterInfo);
        assertEquals(app.getString(R.string.label_meter_info) + "\nVERSION:1.1\nMODEL:BFM-2\nUNIT:KM\nBACKLIGHT:3",
                screen.txCarportInfo.getText().toString());
    }

    @Test
    public void theFirmwareTypeChoosesThePartThatIsUpgraded() {
        connect("BK001xyz");
        // Index 1 of the firmware spinner upgrades the controller, so the controller version
        // becomes 2 while the device's own version stays 1.
        screen.spiFirmwareType.setSelection(1);
        click(screen.btnUpgrade);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Three seconds of the phone's clock for the upgrade that the confirmation dialog starts.
        AppHost.idle(3000);
        assertEquals("2", meter.state.get("controllerVersion"));
        assertEquals("1", meter.version);
        assertTrue(screen.txCarportInfo.getText().toString().startsWith(app.getString(R.string.label_controller) + "\nVERSION:2\n"));
    }

    @Test
    public void readsTheIotConfigItsFunctionsCanAndBattery() {
        connect("BK001xyz");
        // A setting changed on the device after connecting shows in the next config read, so the
        // config is read from the device on each click.
        meter.settings.put("APN", "iot.bench");
        click(screen.btnIotConfig);
        assertTrue(screen.tvFwInfo.getText().toString().contains("\nAPN:iot.bench\n"));
        click(screen.btnIotFunction);
        assertEquals(app.getString(R.string.label_iot_functions) + "\nALARM:1\nGPS:1\nVIBRATION:0", screen.txCarportInfo.getText().toString());
        click(screen.btnIotCan);
        assertEquals(app.getString(R.string.label_iot_can) + "\nBAUD:250K\nNODES:3\nERRORS:0", screen.txCarportInfo.getText().toString());
        click(screen.btnBatteryInfo);
        assertEquals(app.getString(R.string.battery_info_content) + "BD D8 5B 00 17", screen.tvBatteryInfo.getText().toString());
    }

    @Test
    public void collectsTheLogUploadsItOnCloseAndOpensBatchUpgrade() {
        connect("BK001xyz");
        click(screen.btnOpenLog);
        AppHost.idle(2000);
        // The log lines the bench device sends, joined with CRLF, which the screen shows
        // unchanged.
        String log = "boot v1\r\ncan: controller online\r\ncan: meter online\r\ngprs attached\r\n";
        assertEquals(log, screen.txCarportInfo.getText().toString());
        click(screen.btnCloseLog);
        // Closing the log uploads it; the success toast is awaited through Worker, and
        // ScooterScreensTest.uploaded checks the uploaded text.
        assertTrue(AppHost.waitUntil(() -> Worker.toasted(R.string.log_file_upload_succeeded), 10000));
        assertTrue(ScooterScreensTest.uploaded(log));

        click(screen.btnMulUpgrade);
        // Batch upgrade is checked only as the intent the screen starts.
        assertEquals(MulUpgradeActivity.class.getName(), ScooterScreensTest.started().getComponent().getClassName());
    }

    @Test
    public void connectsByQrCodeAndFromTheScanList() {
        click(screen.btnScan);
        // Feeds the MAC back as the scan result, which fills in the MAC field and connects.
        Worker.scanned(screen, MAC);
        AppHost.idle(2000);
        assertEquals(MAC, screen.etScanMac.getText().toString());
        assertEquals(View.VISIBLE, screen.vgItem.getVisibility());
        assertTrue(meter.linked());
        // Disconnecting unlinks the device and hides the item group.
        click(screen.btnDisconnect);
        assertFalse(meter.linked());
        assertEquals(View.GONE, screen.vgItem.getVisibility());

        click(screen.btnScanDevice);
        // Picks the device from the scan list, which connects as well.
        Worker.choose(screen, MAC);
        AppHost.idle(2000);
        assertEquals(View.VISIBLE, screen.vgItem.getVisibility());
        assertTrue(meter.linked());
    }

    @Test
    public void aWrongKeyIsRefused() {
        // The key differs from the accepted one only in the case of its last letter; the device
        // refuses it, so the item group stays hidden and unlock leaves the device locked.
        connect("BK001xyZ");
        assertEquals(View.GONE, screen.vgItem.getVisibility());
        assertTrue(meter.heard.contains("key refused"));
        click(screen.btnUnlock);
        assertTrue(meter.locked);
    }
}
