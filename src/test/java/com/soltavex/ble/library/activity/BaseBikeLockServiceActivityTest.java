/*
 * Drives a bench bike lock through BaseBikeLockServiceActivity and a real BikeLockService under
 * Robolectric. LockScreen records each library callback as text or in a field. Each test scans,
 * connects and sends commands, then checks both what the screen heard and the lock's own state.
 * Every command is followed by idle, which advances the main looper's clock, because the scan
 * results, the connection and the replies all arrive on that looper. setUp reloads the bench so
 * each test starts from the same lock state.
 */
package com.soltavex.ble.library.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.soltavex.ble.library.service.BikeLockService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.bench.Bench;
import standin.bench.BenchDevice;

@RunWith(RobolectricTestRunner.class)
public class BaseBikeLockServiceActivityTest {
    /**
     * The lock that every test but the last one scans for; connect expects it to advertise the
     * name BL-0201.
     */
    static final String MAC = "D0:00:00:00:02:01";

    /** What an app's bike-lock screen does: it keeps what the library reports. */
    public static class LockScreen extends BaseBikeLockServiceActivity {
        /**
         * Callback names in arrival order, so a test can check that an event came and, through
         * toString in failure messages, see what else came.
         */
        final List<String> events = new ArrayList<>();
        BluetoothDevice found;
        String notFound, firmware;
        /**
         * Key byte from onBLEGetKey; the tests only check that it is not zero.
         */
        byte key;
        long openTimestamp;

        @Override
        protected void onScanBLEDeviceCallBack(BluetoothDevice device) {
            found = device;
        }

        @Override
        protected void onScanBLEDeviceNotCallBack(String macPrefix) {
            notFound = macPrefix;
        }

        @Override
        protected void onBLEWriteNotify() {
            events.add("ready");
        }

        @Override
        protected void onBLEDisconnected() {
            events.add("disconnected");
        }

        @Override
        protected void onBLEGetKey(String mac, byte channelByte) {
            key = channelByte;
            events.add("key " + mac);
        }

        @Override
        protected void onBLEOpenCallback(int status, long openTimeStamp) {
            // Kept so the test can check that the open callback hands back the same timestamp
            // sendOpenCommand was given.
            openTimestamp = openTimeStamp;
            events.add("open " + status);
        }

        @Override
        protected void onBLECloseCallback(int status, long openTimeStamp, long openTime) {
            // The open timestamp is part of the event text, so the close check also proves the
            // time of the open came back.
            events.add("close " + status + " " + openTimeStamp);
        }

        @Override
        protected void onBLEBikeInfoCallback(int status, int power, int info_old, long timestamp, int bike_Powr) {
            events.add("info " + status + " " + power + " " + info_old + " " + bike_Powr);
        }

        @Override
        protected void onBLEOldDataCallback(long uid, long timestamp, long openTime) {
            events.add("old " + uid + " " + timestamp + " " + openTime);
        }

        @Override
        protected void onBLEClearDataCallback(int clear_status) {
            events.add("cleared " + clear_status);
        }

        @Override
        protected void onBLEBikeLockFirmwareData(String firmwareData) {
            firmware = firmwareData;
        }
    }

    private LockScreen screen;

    @Before
    public void setUp() {
        // Reload comes first, so state changed by an earlier test (lock opened, old data cleared,
        // settings emptied) is undone.
        Bench.reload();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        BikeLockService service = Robolectric.buildService(BikeLockService.class).create().get();
        // Registering the service's binder under its ComponentName makes Robolectric answer a
        // bindService to BikeLockService with this service, and it is done before the activity is
        // built.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BikeLockService.class),
                service.onBind(new Intent(app, BikeLockService.class)));
        screen = Robolectric.buildActivity(LockScreen.class).setup().get();
        // Runs whatever the activity posted while starting up before any test sends a command.
        idle(0);
    }

    /**
     * Moves the main looper's clock forward by ms, running what falls due, then runs anything
     * those tasks posted for now; with ms 0 it only drains ready tasks.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Scans for 5000 ms but idles only 1000, so the lock must be found well before the scan time
     * is up; the connection must then reach the ready callback.
     */
    private void connect() {
        screen.startScanBLEDevice(MAC, 5000);
        idle(1000);
        assertEquals(MAC, screen.found.getAddress());
        assertEquals("BL-0201", screen.found.getName());
        screen.connectBikeLock(screen.found.getAddress());
        idle(1000);
        assertTrue(screen.events.contains("ready"));
        assertTrue(screen.isConnectedDevice(MAC));
    }

    @Test
    public void scansConnectsGetsTheKeyOpensReadsInfoOldDataAndFirmwareInfoThenCloses() {
        // The bench's view of the same lock, used to check its side: locked, the acknowledgements
        // it heard and its stored state.
        BenchDevice lock = Bench.find(MAC);
        connect();

        screen.sendGetKeyCommand("Bl4pN8zq");
        idle(500);
        assertTrue(screen.events.contains("key " + MAC));
        assertNotEquals(0, screen.key);

        // Seconds since the epoch, the unit in which the callback's open timestamp is compared.
        long now = System.currentTimeMillis() / 1000;
        screen.sendOpenCommand(1207, now);
        idle(500);
        assertTrue(screen.events.contains("open 0"));
        assertEquals(now, screen.openTimestamp);
        assertFalse(lock.locked);
        // LockScreen sends no acknowledgement itself, so this expects the library to acknowledge
        // the open on its own.
        assertTrue(lock.heard.contains("open ack"));

        screen.getLockInfo();
        idle(500);
        assertTrue(screen.events.toString(), screen.events.contains("info 1 71 1 64"));

        screen.sendGetOldData();
        idle(500);
        assertTrue(screen.events.contains("old 1207 1790000000 1260"));
        screen.sendGetClearOldData();
        idle(500);
        assertTrue(screen.events.contains("cleared 0"));
        // Clearing is checked on the lock's side too: its oldUid entry is gone.
        assertNull(lock.state.get("oldUid"));

        screen.sendGetFirmwareInfo();
        // Firmware info is given 2000 ms rather than 500, because it can arrive in several packs.
        idle(2000);
        // Equality with the lock's own list checks that the packs were joined whole; the prefix
        // check pins how the text starts.
        assertEquals(lock.infoList(), screen.firmware);
        assertTrue(screen.firmware, screen.firmware.startsWith("VERSION:1.4,IMEI:861234050000201,"));

        screen.sendShutDown();
        idle(500);
        // The close event carries the earlier open time, and the lock is locked again.
        assertTrue(screen.events.contains("close 0 " + now));
        assertTrue(lock.locked);
        assertTrue(lock.heard.contains("close ack"));
    }

    /** Each read starts empty: info of one pack read twice, then longer info, comes back whole. */
    @Test
    public void firmwareInfoReadAgainComesBackWhole() {
        BenchDevice lock = Bench.find(MAC);
        // Copies the settings so they can be put back; with them cleared, the info is only the
        // VERSION field and fits in one pack.
        Map<String, String> settings = new LinkedHashMap<>(lock.settings);
        lock.settings.clear();
        connect();
        screen.sendGetKeyCommand("Bl4pN8zq");
        idle(500);
        // Reading the short info twice catches text kept from a previous read: the second read
        // would then come back doubled.
        for (int read = 0; read < 2; read++) {
            screen.sendGetFirmwareInfo();
            idle(2000);
            assertEquals("VERSION:1.4,", screen.firmware);
        }
        // With the settings restored, the third read spans several packs and must hold nothing
        // left over from the short reads.
        lock.settings.putAll(settings);
        screen.sendGetFirmwareInfo();
        idle(2000);
        assertEquals(lock.infoList(), screen.firmware);
    }

    @Test
    public void aWrongKeyIsRefusedAndTheLockDropsTheLink() {
        connect();
        // Differs from the right key only in its last character.
        screen.sendGetKeyCommand("Bl4pN8zz");
        idle(500);
        assertFalse(screen.events.toString().contains("key"));
        assertTrue(screen.events.contains("disconnected"));
        assertFalse(screen.isConnectedDevice(MAC));

        // A command sent after the link dropped must not open the lock.
        screen.sendOpenCommand(1, System.currentTimeMillis() / 1000);
        idle(500);
        assertTrue(Bench.find(MAC).locked);
    }

    @Test
    public void aLockThatIsNotThereIsReportedWhenTheScanTimeIsUp() {
        // A partial address that no bench device has; the not-found callback gets it back exactly
        // as given.
        screen.startScanBLEDevice("D0:00:00:00:09", 3000);
        // At 2900 ms of a 3000 ms scan nothing has been reported yet; 200 ms more passes the limit
        // and onScanBLEDeviceNotCallBack fires.
        idle(2900);
        assertNull(screen.notFound);
        idle(200);
        assertEquals("D0:00:00:00:09", screen.notFound);
        assertNull(screen.found);
    }
}
