/*
 * Drives BLEBikeServiceProxy directly from a plain Activity, under Robolectric, against three
 * bench devices: a horse lock, a horse lock on the other GATT service, and a gearbox. The proxy
 * gets the service, write and notify UUIDs, is started with the activity, and reports to it
 * through OnBLEListener. Screen turns nearly every callback into a line of text. It also answers
 * firmware-info and upgrade pack requests itself, so one proxy call runs a whole exchange. Each
 * test opens a screen with the UUIDs of its device, connects, sends the key, and checks the events
 * and the device's own state.
 */
package com.soltavex.ble.library.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.soltavex.ble.library.model.GattAttributes;
import com.soltavex.lib.utils.CRCUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import standin.bench.Bench;
import standin.bench.BenchDevice;

@RunWith(RobolectricTestRunner.class)
public class BLEBikeServiceProxyTest {
    static final String HORSE_LOCK_BLE = "AA:BB:CC:00:00:05";
    static final String HORSE_LOCK = "AA:BB:CC:00:00:06";
    static final String GEARBOX = "AA:BB:CC:00:00:11";

    /** A test screen as the app's are: the proxy on its UUIDs, the events it reports kept as text;
     *  it asks for the next firmware-information pack and sends the upgrade packs asked for. */
    public static class Screen extends Activity implements OnBLEListener {
        /**
         * Created with the activity; onCreate sets its UUIDs and starts it, and onDestroy stops
         * it.
         */
        final BLEBikeServiceProxy proxy = new BLEBikeServiceProxy();
        final List<String> events = new ArrayList<>();
        /**
         * Default UUIDs; open replaces them for devices on other services.
         */
        UUID[] uuids = {GattAttributes.UUID_SERVICE, GattAttributes.UUID_CHARACTERISTIC_WRITE, GattAttributes.UUID_CHARACTERISTIC_READ};
        byte deviceType;
        byte[][] packs;
        String info;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The UUIDs go in before start; open may still replace them afterwards, before any
            // connection, which the gearbox and upgrade tests rely on.
            proxy.ser = uuids[0];
            proxy.write = uuids[1];
            proxy.notify = uuids[2];
            proxy.start(this);
            proxy.setOnBLEListener(this);
        }

        @Override
        protected void onDestroy() {
            proxy.stop(this);
            super.onDestroy();
        }

        private void on(String event) {
            events.add(event);
        }

        @Override public void serviceNoFind() { on("no service"); }
        @Override public void scanTimeout() { on("scan timeout"); }
        @Override public void stopScan() { on("stop scan"); }
        @Override public void onBLEWriteNotify() { on("notify"); }
        @Override public void onGetKey() { on("key"); }
        @Override public void onGetDataTimeout() { on("timeout"); }
        @Override public void onLockOpen(String mac, int status, long timestamp) { on("open " + mac + " " + status + " " + timestamp); }
        @Override public void onLockClose(int status, int minutes, long closeTimestamp) { on("close " + status); }
        @Override public void onDisconnect() { on("disconnect"); }
        @Override public void onGetOldData(int type, int count, long timestamp) { on("old"); }
        @Override public void onGetFWInfoSuccess(String info) { this.info = info; }
        /**
         * Each reported info pack asks for the next one with this screen's deviceType, so a single
         * getFwInfo call pulls every pack.
         */
        @Override public void onGetFWInfoPack(int currentPack, int totalPack) { proxy.sendGetFirmwareInfoDetail(currentPack + 1, deviceType); }
        /**
         * Answers each upgrade request with the matching 16-byte pack; packs must be filled before
         * the upgrade command is sent.
         */
        @Override public void onFwUpgradeTransmission(int currentPack, int deviceType) { proxy.sendFwUpdatePackCommand(currentPack, packs[currentPack]); }
        @Override public void onLockInfoModify(int pack, int deviceType) { on("config " + pack); }
        @Override public void transmissionTotalGear(int result) { on("total gear " + result); }
        @Override public void transmissionCurrentGear(int gear) { on("current gear " + gear); }
        @Override public void fineAdjustmentGear(int result) { on("fine " + result); }
        @Override public void transmissionStatusReport(int back, int forward, int gear, int state) { on("gear status " + back + " " + forward + " " + gear + " " + state); }
        @Override public void transmissionGearValue(int result) { on("gear up value " + result); }
        @Override public void transmissionThreshold(int result) { on("threshold " + result); }
        @Override public void transmissionSwitchGear(int result) { on("switch gear " + result); }
        @Override public void transmissionLiftGear(int result) { on("lift gear " + result); }
        @Override public void transmissionGearValueTwo(int result) { on("gear down value " + result); }
        @Override public void onGetLockStatus(int power, boolean old, long timestamp, boolean unlocked) { on("status " + power + " " + old + " " + unlocked); }
        @Override public void onLog(byte[] logData) { on("log " + new String(logData, StandardCharsets.UTF_8)); }
        @Override public void getElectricCarInformation(int battery, int gear, int speed, int odometer, int range) { on("car " + battery + " " + gear + " " + speed); }
        @Override public void setting(int operationType) { on("setting " + operationType); }
        @Override public void outLockControl(int operationType, int status) { on("out lock " + operationType + " " + status); }
    }

    private Screen screen;

    @Before
    public void setUp() {
        Bench.reload();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        BLEBikeService service = Robolectric.buildService(BLEBikeService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BLEBikeService.class),
                service.onBind(new Intent(app, BLEBikeService.class)));
    }

    /**
     * Builds the screen through create only, then replaces the proxy's UUIDs if three are given,
     * in the order service, write, notify; with none, the defaults from Screen stand.
     */
    private Screen open(UUID... uuids) {
        Screen s = Robolectric.buildActivity(Screen.class).create().get();
        if (uuids.length > 0) {
            s.proxy.ser = uuids[0];
            s.proxy.write = uuids[1];
            s.proxy.notify = uuids[2];
        }
        // Runs anything start posted before the test connects.
        idle(0);
        return s;
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Connects and gets the key, as the screens do in onBLEWriteNotify. */
    private void connect(String mac, String key) {
        screen.proxy.connect(mac);
        idle(1000);
        // Exactly these two events, in this order, must arrive within 1000 ms: the scan stopping,
        // then the notify set-up.
        assertEquals(Arrays.asList("stop scan", "notify"), screen.events);
        // The key is asked for after notify, as the screens do, and 500 ms covers the reply.
        screen.proxy.getOpenKey(key);
        idle(500);
    }

    @Test
    public void connectsAndGetsTheKey() {
        screen = open();
        connect(HORSE_LOCK, "BK006xyz");
        assertTrue(screen.events.contains("key"));
        assertFalse(screen.proxy.getKey().isEmpty());
        assertTrue(screen.proxy.isConnectedDevice(HORSE_LOCK));

        screen.proxy.disconnect();
        idle(500);
        assertTrue(screen.events.contains("disconnect"));
        assertFalse(screen.proxy.isConnectedDevice(HORSE_LOCK));
        // getKey is non-empty after the exchange and empty again after disconnect, so the key does
        // not outlive the link.
        assertTrue(screen.proxy.getKey().isEmpty());
    }

    @Test
    public void opensTheLockAcknowledgesItAndItsCloseReport() {
        screen = open();
        BenchDevice lock = Bench.find(HORSE_LOCK);
        connect(HORSE_LOCK, "BK006xyz");
        // Seconds since the epoch, compared against the timestamp in the open event.
        long now = System.currentTimeMillis() / 1000;
        screen.proxy.setOpenLock(now);
        idle(500);
        assertTrue(screen.events.contains("open " + HORSE_LOCK + " 0 " + now));
        assertFalse(lock.locked);
        // Here the test sends the open acknowledgement itself, and the lock records it.
        screen.proxy.sendOpenResponse();
        idle(500);
        assertTrue(lock.heard.contains("open ack"));

        // Makes the lock report a close with no command from the screen.
        lock.closeByHand();
        idle(500);
        assertTrue(screen.events.contains("close 0"));
        screen.proxy.sendCloseResponse();
        idle(500);
        assertTrue(lock.heard.contains("close ack"));
        // Ten more idle seconds must bring no timeout event once the close is acknowledged.
        idle(10000);
        assertFalse(screen.events.contains("timeout"));
    }

    @Test
    public void readsTheLockStatus() {
        screen = open();
        connect(HORSE_LOCK, "BK006xyz");
        screen.proxy.getLockStatus();
        idle(500);
        // 12.5 V in tenths of a volt, locked
        assertTrue(screen.events.toString(), screen.events.contains("status 125 false false"));
    }

    @Test
    public void readsTheFirmwareInfoAndUpgradesToTheNewVersion() {
        screen = open(GattAttributes.UUID_BLUETOOTH_SERVICE, GattAttributes.UUID_BLUETOOTH_CHARACTERISTIC_WRITE,
                GattAttributes.UUID_BLUETOOTH_CHARACTERISTIC_READ);
        BenchDevice lock = Bench.find(HORSE_LOCK_BLE);
        // 0x8A is both the device type carried by the info requests and the one given to the
        // upgrade command.
        screen.deviceType = (byte) 0x8A;
        connect(HORSE_LOCK_BLE, "BK005xyz");
        screen.proxy.getFwInfo();
        idle(2000);
        assertEquals(lock.infoList(), screen.info);

        byte[] file = "VERSION:2.0\nhorse lock firmware 2.0 for the bench, in 16-byte packs".getBytes(StandardCharsets.US_ASCII);
        // The file is zero-padded to a multiple of 16 before the CRC is taken, so the CRC covers
        // exactly the bytes sent in the packs.
        byte[] padded = Arrays.copyOf(file, (file.length + 15) / 16 * 16);
        screen.packs = new byte[padded.length / 16][];
        for (int i = 0; i < screen.packs.length; i++) {
            screen.packs[i] = Arrays.copyOfRange(padded, i * 16, i * 16 + 16);
        }
        // The pack count, the CRC, the device type and a four-character string; the lock then asks
        // for each pack through onFwUpgradeTransmission.
        screen.proxy.sendUpdateFirmwareCommand(screen.packs.length, CRCUtil.calcCRC16(padded), (byte) 0x8A, "U005");
        idle(3000);
        assertEquals("2.0", lock.version);
        // this lock restarts by itself on the new firmware
        assertTrue(screen.events.contains("disconnect"));
    }

    @Test
    public void shiftsTheGearboxUpAndReadsTheGear() {
        screen = open(GattAttributes.UUID_CARPORT_SERVICE, GattAttributes.UUID_CARPORT_CHARACTERISTIC_WRITE,
                GattAttributes.UUID_CARPORT_CHARACTERISTIC_NOTIFY);
        connect(GEARBOX, "BK017xyz");
        // liftGear(1) gets result 0, and the gearbox also sends a status report showing gear 4,
        // which getCurrentGear then reads back.
        screen.proxy.liftGear(1);
        idle(500);
        assertTrue(screen.events.contains("lift gear 0"));
        assertTrue(screen.events.toString(), screen.events.contains("gear status 118 121 4 0"));
        screen.proxy.getCurrentGear();
        idle(500);
        assertTrue(screen.events.contains("current gear 4"));
    }

    @Test
    public void aWrongKeyTimesOutAndAMissingDeviceIsNotFound() {
        screen = open();
        connect(HORSE_LOCK, "BK006xxx");
        // A wrong key gets no reply; after 5000 more ms the proxy reports timeout and keeps no
        // key.
        idle(5000);
        assertTrue(screen.events.contains("timeout"));
        assertFalse(screen.events.contains("key"));
        assertTrue(screen.proxy.getKey().isEmpty());
        // Without a key, the open must leave the lock locked.
        screen.proxy.setOpenLock(System.currentTimeMillis() / 1000);
        idle(500);
        assertTrue(Bench.find(HORSE_LOCK).locked);

        screen.proxy.disconnect();
        idle(500);
        // Cleared after the disconnect, so only the missing device's events are checked.
        screen.events.clear();
        // An address that no bench device has, so the scan started by connect finds nothing.
        screen.proxy.connect("AA:BB:CC:00:00:FF");
        // Nothing is reported within 9000 ms; by 10500 ms the scan has stopped and timed out, in
        // that order.
        idle(9000);
        assertTrue(screen.events.isEmpty());
        idle(1500);
        assertEquals(Arrays.asList("stop scan", "scan timeout"), screen.events);
    }
}
