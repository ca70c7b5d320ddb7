/*
 * Robolectric tests for CarportPlus485Activity and customer 1012. On this screen one connection
 * reaches several locks, and each lock is chosen by the number typed in etDeviceNumber. Worker
 * supplies the shared steps through static imports: pick, open, click, edit, confirm, the scan
 * result and the scan-list choice, and reading the latest toast, hint or string. setUp picks the
 * customer and looks up the Bench lock at MAC, and tearDown stops AppHost. connect opens the
 * screen and searches MAC, and the tests then check the screen's views against the lock's address,
 * settings, log and version.
 */
package com.soltavex.production.check.activity;

import static com.soltavex.production.check.activity.Worker.choose;
import static com.soltavex.production.check.activity.Worker.click;
import static com.soltavex.production.check.activity.Worker.confirm;
import static com.soltavex.production.check.activity.Worker.edit;
import static com.soltavex.production.check.activity.Worker.hint;
import static com.soltavex.production.check.activity.Worker.string;
import static com.soltavex.production.check.activity.Worker.toast;
import static com.soltavex.production.check.activity.Worker.toasted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.soltavex.production.check.AppHost;
import com.soltavex.production.check.R;
import com.soltavex.production.check.utils.SharedPreferencesUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.bench.Bench;
import standin.bench.BenchDevice;

/** The RS485 park lock screen (customer 1012) against its bench locks. */
@RunWith(RobolectricTestRunner.class)
public class CarportPlus485ActivityTest {
    private static final String MAC = "AA:BB:CC:00:00:0C";
    private CarportPlus485Activity screen;
    private BenchDevice lock;

    @Before
    public void setUp() {
        Worker.pick("1012");
        lock = Bench.find(MAC);
    }

    @After
    public void tearDown() {
        AppHost.stop();
    }

    private void connect() {
        screen = Worker.open(CarportPlus485Activity.class);
        screen.etQrCode.setText(MAC);
        click(screen.btnSearch);
        // 1000 ms after the search click lets the link and the power and firmware reads complete.
        AppHost.idle(1000);
    }

    @Test
    public void lowersAndRaisesByNumberMovesTheAddressAndChangesTheIp() {
        connect();
        assertEquals(string(R.string.power) + ": 24.1v", screen.tvPower.getText().toString());
        assertEquals("VERSION:2.0,IP:127.0.0.1,PORT:9681,IPMODE:0,APN:cmnet,", screen.tvFwInfo.getText().toString());

        // Number 1 addresses the lock at MAC; the lock answers with downReply(2) for lowering and
        // upReply(2) for raising.
        screen.etDeviceNumber.setText("1");
        click(screen.btnUnlock);
        assertFalse(lock.locked);
        assertTrue(lock.heard.contains("downReply(2)"));
        assertEquals(string(R.string.success), toast());
        click(screen.btnLock);
        assertTrue(lock.locked);
        assertTrue(lock.heard.contains("upReply(2)"));

        click(screen.btnModifyDeviceNumber);
        View number = screen.dialogUtils.modifyDeviceNumberDialog.requireView();
        edit(number, R.id.et_new_number, "9");
        click(number.findViewById(R.id.btn_modify));
        // The number dialog moves the lock to address 9, and the screen copies the new number into
        // etDeviceNumber so later commands reach the lock.
        assertEquals(9, lock.address);
        assertEquals("9", screen.etDeviceNumber.getText().toString());
        assertEquals(string(R.string.modify_success), toast());

        click(screen.btnModifyIp);
        View ip = screen.dialogUtils.modifyIPDialog.requireView();
        edit(ip, R.id.et_port, "7002");
        click(ip.findViewById(R.id.btn_modify));
        AppHost.idle(2000);
        assertEquals("VERSION:2.0,IP:127.0.0.1,PORT:7002,IPMODE:0,APN:cmnet,", screen.tvFwInfo.getText().toString());
        click(screen.btnModifyApn);
        edit(screen.dialogUtils.modifyAPNDialog.requireView(), R.id.et_apn, "iot.bench");
        click(screen.dialogUtils.modifyAPNDialog.requireView().findViewById(R.id.btn_modify));
        AppHost.idle(2000);
        assertEquals("iot.bench", lock.settings.get("APN"));

        click(screen.btnDisconnect);
        assertEquals(View.GONE, screen.vgItem.getVisibility());
        assertFalse(lock.linked());
    }

    @Test
    public void upgradesAndUploadsTheLog() {
        connect();
        click(screen.btnUpgrade);
        confirm();
        AppHost.idle(2000);
        assertEquals(string(R.string.fw_upgrade_success_hint), hint());
        assertEquals("2", lock.version);

        click(screen.btnLog);
        // logInfo holds the three log lines read from the lock. After the upload the link is
        // dropped.
        assertEquals("boot v2.0\r\n485 bus up\r\nlock 1 online\r\n", screen.logInfo.toString());
        AppHost.idle(60000);
        assertTrue(AppHost.waitUntil(() -> toasted(R.string.log_file_upload_succeeded), 10000));
        assertFalse(lock.linked());

        click(screen.btnSearch);
        AppHost.idle(1000);
        click(screen.btnLog);
        // Reading again after reconnecting gives the same three lines, not six, so a new read does
        // not add to the earlier text.
        assertEquals("boot v2.0\r\n485 bus up\r\nlock 1 online\r\n", screen.logInfo.toString());
    }

    @Test
    public void anEmptyLogIsReportedAndFreesTheScreen() {
        // With the log emptied, the countdown ends in a log_empty toast and the log dialog closes.
        lock.log.clear();
        connect();
        click(screen.btnLog);
        AppHost.idle(60000);
        assertEquals(string(R.string.log_empty), toast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void leavingTheScreenStopsTheLogCountdown() {
        connect();
        click(screen.btnLog);
        // Stopping the host during the countdown means no upload toast appears in the next 3000
        // ms.
        AppHost.stop();
        AppHost.idle(60000);
        assertFalse(AppHost.waitUntil(() -> toasted(R.string.log_file_upload_succeeded), 3000));
    }

    @Test
    public void connectsByQrAndFromTheScanList() {
        screen = Worker.open(CarportPlus485Activity.class);
        click(screen.btnScan);
        Worker.scanned(screen, MAC);
        AppHost.idle(1000);
        assertTrue(lock.linked());
        click(screen.btnScanDevice);
        // Choosing the second bus controller from the list drops the first link; the power then
        // reads 24.1v to 23.9v from the new device.
        choose(screen, "C0:00:00:00:02:01");
        AppHost.idle(1000);
        assertFalse(lock.linked());
        assertEquals(string(R.string.power) + ": 23.9v", screen.tvPower.getText().toString());
    }

    @Test
    public void aNumberWithoutALockFailsThenTimesOut() {
        connect();
        // No lock answers at number 5, so the screen reports failed at once and timeout after
        // 10000 ms, and the lock at number 1 stays raised.
        screen.etDeviceNumber.setText("5");
        click(screen.btnUnlock);
        assertEquals(string(R.string.failed), toast());
        AppHost.idle(10000);
        assertEquals(string(R.string.timeout), toast());
        assertTrue(lock.locked);
        // 255 is rejected with number_range.
        screen.etDeviceNumber.setText("255");
        click(screen.btnLock);
        assertEquals(string(R.string.number_range), toast());
    }

    @Test
    public void unknownCodesAndLocksWithAnotherKeyAreReported() {
        screen = Worker.open(CarportPlus485Activity.class);
        screen.etQrCode.setText("AA:BB:CC:00:00:99");
        click(screen.btnSearch);
        assertEquals(string(R.string.no_found_device), toast());
        click(screen.btnScanDevice);
        // This MAC is the lock of customer 1011, which holds another key, so the screen drops the
        // link and hides the item group.
        choose(screen, "AA:BB:CC:00:00:0B");
        AppHost.idle(1000);
        assertEquals(string(R.string.dis_connect), toast());
        assertEquals(View.GONE, screen.vgItem.getVisibility());
    }

    @Test
    public void noFirmwareFileNoUpgrade() {
        // With an empty LOCK_FILE the upgrade stops at no_firmware_information.
        SharedPreferencesUtil.getSp().putSP("LOCK_FILE", "");
        connect();
        click(screen.btnUpgrade);
        assertEquals(string(R.string.no_firmware_information), toast());
    }
}
