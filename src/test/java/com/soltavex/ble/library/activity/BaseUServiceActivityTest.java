/*
 * Walks a U-lock through BaseUServiceActivity and a real UService in one long test under
 * Robolectric. The steps are: scan, connect, key, open, info, close, a firmware upgrade, a
 * settings change, and a final info read showing both changes took effect. ULockScreen records
 * callbacks as text and answers each pack request from its packs array, which the test fills
 * before starting a transfer. Because the test builds the service and the screen itself, the bench
 * reload and the permission grants sit at its start.
 */
package com.soltavex.ble.library.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.soltavex.ble.library.service.UService;
import com.soltavex.lib.utils.CRCUtil;

import org.junit.After;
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
public class BaseUServiceActivityTest {
    static final String MAC = "D0:00:00:00:01:01";

    /** What an app's U-lock screen does: it keeps what the library reports and sends the packs
     *  the lock asks for. */
    public static class ULockScreen extends BaseUServiceActivity {
        final List<String> events = new ArrayList<>();
        BluetoothDevice found;
        String firmware;
        /**
         * Key byte from onBLEGetKey; only checked to be non-zero.
         */
        byte key;
        byte[][] packs;

        @Override
        protected void onScanBLEDeviceCallBack(BluetoothDevice device) {
            found = device;
        }

        @Override
        protected void onBLEWriteNotify() {
            events.add("ready");
        }

        @Override
        protected void onBLEGetKey(String mac, byte ckey) {
            key = ckey;
        }

        @Override
        protected void onBLEOpenCallback(int status, long timestamp) {
            events.add("open " + status);
        }

        @Override
        protected void onBLECloseCallback(int status, long openTimestamp, long openTime) {
            events.add("close " + status);
        }

        @Override
        protected void onBLEInfoCallback(int status, int power, int old, long timestamp) {
            events.add("info " + status + " " + power + " " + old);
        }

        @Override
        protected void onBLEBikeLockFirmwareData(String data) {
            firmware = data;
        }

        @Override
        protected void onBLEBikeLockTransmission(int pack, int type) {
            // Type 0 is a request for pack number pack; any other type is recorded as "upgrade
            // <type>", and the test expects type 1 once the upgrade has gone through.
            if (type == 0) {
                sendTransmissionData(pack, packs[pack]);
            } else {
                events.add("upgrade " + type);
            }
        }

        @Override
        protected void onLockInfoModify(int pack, int deviceType) {
            // The settings change asks for packs the same way, so the same packs array answers it.
            sendTransmissionData(pack, packs[pack]);
        }
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Splits data into 16-byte packs, zero-padded, as the app's files are sent. */
    private static byte[][] packs(byte[] data, int[] crc) {
        // Rounds the length up to a multiple of 16 and fills with zeros: 1000 bytes become 1008,
        // that is 63 packs; the 20-byte settings text becomes 32, that is 2 packs.
        byte[] padded = Arrays.copyOf(data, (data.length + 15) / 16 * 16);
        // The CRC covers the padded bytes, which is what the lock receives, and goes out through
        // crc[0] because the method already returns the packs.
        crc[0] = CRCUtil.calcCRC16(padded);
        byte[][] packs = new byte[padded.length / 16][];
        for (int i = 0; i < packs.length; i++) {
            packs[i] = Arrays.copyOfRange(padded, i * 16, i * 16 + 16);
        }
        return packs;
    }

    private ActivityController<ULockScreen> screenController;
    private ServiceController<UService> serviceController;

    /** The local broadcasts outlive a test: the screen and the service go away after it. */
    @After
    public void tearDown() {
        screenController.destroy();
        serviceController.destroy();
    }

    @Test
    public void connectsGetsTheKeyOpensReadsInfoUpgradesTheFirmwareAndChangesTheSettings() {
        // Reload first, so the lock starts locked and on its old firmware and settings.
        Bench.reload();
        BenchDevice lock = Bench.find(MAC);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        serviceController = Robolectric.buildService(UService.class).create();
        UService service = serviceController.get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UService.class),
                service.onBind(new Intent(app, UService.class)));
        screenController = Robolectric.buildActivity(ULockScreen.class).setup();
        ULockScreen screen = screenController.get();
        // Lets the screen's start-up work finish before scanning.
        idle(0);

        screen.startScanBLEDevice("D0:00:00:00:01:01", 5000);
        idle(1000);
        screen.connectOGBL2(screen.found.getAddress());
        idle(1000);
        assertTrue(screen.events.contains("ready"));
        screen.sendGetKeyCommand("Ul9kR3wa");
        idle(500);
        assertNotEquals(0, screen.key);

        screen.sendOpenCommand(42, System.currentTimeMillis() / 1000);
        idle(500);
        assertTrue(screen.events.contains("open 0"));
        screen.getLockInfo();
        idle(500);
        assertTrue(screen.events.toString(), screen.events.contains("info 1 88 0"));
        screen.sendShutDown();
        idle(500);
        assertTrue(screen.events.contains("close 0"));
        assertTrue(lock.locked);

        byte[] file = new byte[1000];
        // 1000 bytes from a fixed seed, so every run sends the same file, with the VERSION line
        // then written over the start; the lock reports 2.2 afterwards.
        new java.util.Random(7).nextBytes(file);
        byte[] header = "VERSION:2.2\n".getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(header, 0, file, 0, header.length);
        int[] crc = new int[1];
        screen.packs = packs(file, crc);
        screen.sendUpdateFirmwareCommand(screen.packs.length, crc[0], (byte) 0xD1, "UlD1");
        // 5000 ms, as the 63 packs go out one request at a time.
        idle(5000);
        assertTrue(screen.events.toString(), screen.events.contains("upgrade 1"));
        assertEquals("2.2", lock.version);

        // Settings go as comma-ended NAME:value text, split into packs like the firmware; crc is
        // reused for the new CRC.
        screen.packs = packs("APN:cmiot2,IPMODE:1,".getBytes(StandardCharsets.UTF_8), crc);
        screen.sendConfigModifyCommand(screen.packs.length, crc[0], (byte) 0xD1);
        idle(500);
        assertEquals("cmiot2", lock.settings.get("APN"));
        assertTrue(lock.heard.contains("config ack"));

        screen.sendGetFirmwareInfo();
        idle(2000);
        // The info read after both changes carries the new version and the new APN.
        assertTrue(screen.firmware, screen.firmware.startsWith("VERSION:2.2,IMEI:861234050000101,"));
        assertTrue(screen.firmware, screen.firmware.contains(",APN:cmiot2,"));
    }
}
