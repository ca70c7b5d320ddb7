/*
 * Checks BaseScooterServiceActivity with a real ScooterService against a bench scooter under
 * Robolectric. ScooterScreen drives the protocol from its own callbacks: a found device is
 * connected, a ready link gets the key, open and close reports are acknowledged, each
 * firmware-info pack triggers the request for the next, and each transmission request is answered
 * with the matching pack. A test therefore only starts the scan or sends one command, then idles
 * the main looper so the chain of callbacks can run.
 */
package com.soltavex.ble.library.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.soltavex.ble.library.service.ScooterService;
import com.soltavex.lib.utils.CRCUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.bench.Bench;
import standin.bench.BenchDevice;

@RunWith(RobolectricTestRunner.class)
public class BaseScooterServiceActivityTest {
    static final String MAC = "AA:BB:CC:00:00:03";

    /** What an app's scooter screen does: it connects what the scan finds, sends its key, pulls
     *  the info packs and the transfer packs, acknowledges the reports and keeps what it gets. */
    public static class ScooterScreen extends BaseScooterServiceActivity {
        final List<String> events = new ArrayList<>();
        /**
         * Sent on every ready link; aWrongKeyIsRefused changes its last letter before connecting.
         */
        String deviceKey = "BK003xyz";
        String info;
        byte ckey;
        byte[][] packs;

        @Override
        protected void onScanBLEDeviceCallBack(BluetoothDevice device) {
            // Connects at once, so a scan alone leads to a connection and then a key exchange.
            connectScooter(device.getAddress());
        }

        @Override
        protected void onBLEWriteNotify() {
            sendGetKeyCommand(deviceKey);
        }

        @Override
        protected void onBLEGetKey(String mac, byte key) {
            ckey = key;
            events.add("key " + mac);
        }

        @Override
        protected void onBLEGetKeyError() {
            events.add("key error");
        }

        @Override
        protected void onBLEDisconnected() {
            events.add("disconnected");
        }

        @Override
        protected void onBLEScooterOpenCallBack(int status, long timestamp) {
            events.add("open " + status);
            // Acknowledging from the callback is what lets openAndCloseReportTheirStatus find open
            // ack and close ack in what the scooter heard.
            sendOpenResponseCommand();
        }

        @Override
        protected void onBLEScooterCloseCallBack(int status, long duration, long mileage) {
            events.add("close " + status);
            sendCloseResponseCommand();
        }

        @Override
        protected void onBLEScooterFWData(int npack) {
            // Asks for the pack after the one just reported, with device type byte 0x22, the same
            // one the upgrade uses.
            sendGetFirwareInfoDetail(npack + 1, (byte) 0x22);
        }

        @Override
        protected void onBLEScooterFirmwareData(String data, byte[] bytes) {
            info = data;
        }

        @Override
        protected void onBLEScooterTransmission(int npack, int type) {
            // packs must be set before an upgrade starts; npack indexes it from 0.
            sendTransmissionData(npack, packs[npack]);
        }
    }

    private ActivityController<ScooterScreen> screenController;
    private ServiceController<ScooterService> serviceController;
    private ScooterScreen screen;
    private BenchDevice scooter;

    @Before
    public void setUp() {
        Bench.reload();
        scooter = Bench.find(MAC);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        // The controller is kept, not just the service, so tearDown can destroy it.
        serviceController = Robolectric.buildService(ScooterService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ScooterService.class),
                serviceController.get().onBind(new Intent(app, ScooterService.class)));
        screenController = Robolectric.buildActivity(ScooterScreen.class).setup();
        screen = screenController.get();
        idle(0);
    }

    /** The local broadcasts outlive a test: the screen and the service of each test go away. */
    @After
    public void tearDown() {
        screenController.destroy();
        serviceController.destroy();
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void connect() {
        // The scan allows 20000 ms, but one second of idle covers scan, connection and key
        // exchange, because the screen chains them.
        screen.startScanBLEDevice(MAC, 20000);
        idle(1000);
    }

    @Test
    public void scanConnectsAndTheKeyIsExchanged() {
        connect();
        assertTrue(screen.isConnectedDevice(MAC));
        // Exactly one event: the key was exchanged once and nothing else was reported.
        assertEquals(Arrays.asList("key " + MAC), screen.events);
        assertNotEquals(0, screen.ckey);
    }

    @Test
    public void aWrongKeyIsRefused() {
        screen.deviceKey = "BK003xyZ";
        connect();
        assertEquals(Arrays.asList("key error"), screen.events);
        // After a refused key, the open command must leave the scooter locked.
        screen.sendScooterOpenCommand(0);
        idle(100);
        assertTrue(scooter.locked);
    }

    @Test
    public void openAndCloseReportTheirStatus() {
        connect();
        screen.sendScooterOpenCommand(0);
        idle(100);
        assertFalse(scooter.locked);
        screen.sendScooterCloseCommand();
        idle(100);
        assertTrue(scooter.locked);
        // This scooter reports status 1 for both open and close, and the events come in this
        // order.
        assertEquals(Arrays.asList("key " + MAC, "open 1", "close 1"), screen.events);
        assertTrue(scooter.heard.containsAll(Arrays.asList("open ack", "close ack")));
    }

    @Test
    public void firmwareInfoIsPulledPackByPack() {
        connect();
        screen.sendGetFirmwareInfo();
        idle(1000);
        assertEquals(scooter.infoList(), screen.info);
        // The scooter heard requests up to pack 5, so the info took several packs, each asked for
        // by onBLEScooterFWData.
        assertTrue(scooter.heard.contains("info pack 5"));
    }

    @Test
    public void anUpgradeInstallsTheNewVersion() {
        connect();
        // A 100-byte file: the VERSION line, then 0x5A filler from byte 10 to the end.
        byte[] file = Arrays.copyOf("VERSION:2\n".getBytes(StandardCharsets.US_ASCII), 100);
        Arrays.fill(file, 10, 100, (byte) 0x5A);
        // Zero-padding to 112 bytes gives 7 packs of 16; the CRC below is taken over these padded
        // bytes, which are the bytes the scooter receives.
        byte[] padded = Arrays.copyOf(file, 112);
        screen.packs = new byte[7][];
        for (int i = 0; i < 7; i++) {
            screen.packs[i] = Arrays.copyOfRange(padded, i * 16, i * 16 + 16);
        }
        // After this command the scooter asks for packs 0 to 6 through onBLEScooterTransmission.
        screen.sendUpdateFirmwareCommand(7, CRCUtil.calcCRC16(padded), (byte) 0x22, "U003");
        idle(1000);
        assertEquals("2", scooter.version);
        // The last event is a disconnect after the install, so the test connects again to read the
        // new version.
        assertEquals("disconnected", screen.events.get(screen.events.size() - 1));

        connect();
        screen.sendGetFirmwareInfo();
        idle(1000);
        // The new version shows in the scooter's own info report.
        assertTrue(screen.info.startsWith("VERSION:2,"));
    }
}
