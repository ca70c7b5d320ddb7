/*
 * Robolectric tests for CarportPlusActivity and customer 1011, against the Bench lock at MAC and
 * against other locks reached through the scan list. setUp picks the customer through Worker and
 * looks up the lock; tearDown stops AppHost. connectByCode opens the screen, types a code and
 * searches. Each test then drives the screen's buttons and dialogs with Worker's helpers and
 * checks the views, the toasts and hints, and the lock's locked, heard, log and version fields.
 */
package com.soltavex.production.check.activity;

import static com.soltavex.production.check.activity.Worker.choose;
import static com.soltavex.production.check.activity.Worker.click;
import static com.soltavex.production.check.activity.Worker.confirm;
import static com.soltavex.production.check.activity.Worker.edit;
import static com.soltavex.production.check.activity.Worker.hint;
import static com.soltavex.production.check.activity.Worker.string;
import static com.soltavex.production.check.activity.Worker.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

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

/** The park lock plus screen (customer 1011) against its bench locks. */
@RunWith(RobolectricTestRunner.class)
public class CarportPlusActivityTest {
    private static final String MAC = "AA:BB:CC:00:00:0B";
    private CarportPlusActivity screen;
    private BenchDevice lock;

    @Before
    public void setUp() {
        Worker.pick("1011");
        lock = Bench.find(MAC);
    }

    @After
    public void tearDown() {
        AppHost.stop();
    }

    private void connectByCode(String code) {
        screen = Worker.open(CarportPlusActivity.class);
        screen.etQrCode.setText(code);
        click(screen.btnSearch);
        // 1000 ms after the search click lets the link and the first power and firmware reads
        // finish.
        AppHost.idle(1000);
    }

    @Test
    public void connectsByCodeLowersRaisesChangesIpAndApnAndDisconnects() {
        connectByCode(MAC);
        assertEquals(View.VISIBLE, screen.vgItem.getVisibility());
        assertEquals(string(R.string.power) + ": 12.4v", screen.tvPower.getText().toString());
        // The firmware line joins VERSION, IP, PORT, IPMODE and APN, each followed by a comma,
        // with the lock's values.
        assertEquals("VERSION:1.3,IP:127.0.0.1,PORT:9680,IPMODE:0,APN:cmnet,", screen.tvFwInfo.getText().toString());

        click(screen.btnUnlock);
        assertFalse(lock.locked);
        assertTrue(lock.heard.contains("downReply(2)"));
        assertEquals(string(R.string.success), toast());
        click(screen.btnLock);
        assertTrue(lock.locked);
        assertTrue(lock.heard.contains("upReply(2)"));

        click(screen.btnModifyIp);
        View ip = screen.dialogUtils.modifyIPDialog.requireView();
        // The IP dialog opens filled with the lock's current IP.
        assertEquals("127.0.0.1", ((TextView) ip.findViewById(R.id.et_ip)).getText().toString());
        edit(ip, R.id.et_ip, "10.1.2.3");
        edit(ip, R.id.et_port, "7001");
        click(ip.findViewById(R.id.btn_modify));
        AppHost.idle(2000);
        click(screen.btnModifyApn);
        edit(screen.dialogUtils.modifyAPNDialog.requireView(), R.id.et_apn, "iot.bench");
        click(screen.dialogUtils.modifyAPNDialog.requireView().findViewById(R.id.btn_modify));
        AppHost.idle(2000);
        // Both the IP dialog's values and the APN dialog's value show up in one fresh firmware
        // line.
        assertEquals("VERSION:1.3,IP:10.1.2.3,PORT:7001,IPMODE:0,APN:iot.bench,", screen.tvFwInfo.getText().toString());

        click(screen.btnDisconnect);
        assertEquals(View.GONE, screen.vgItem.getVisibility());
        assertFalse(lock.linked());
    }

    @Test
    public void upgradesTheFirmwareFromOss() {
        connectByCode(MAC);
        click(screen.btnUpgrade);
        confirm();
        AppHost.idle(2000);
        assertEquals(string(R.string.fw_upgrade_success_hint), hint());
        // confirm accepts the upgrade prompt; after the upgrade the progress dialog's maximum is
        // 1.
        assertEquals(1, screen.dialogUtils.firmwareUpgradDialog.getMax());
        click(screen.btnFwInfo);
        AppHost.idle(500);
        // A fresh firmware read reports VERSION:2 after the upgrade.
        assertTrue(screen.tvFwInfo.getText().toString().startsWith("VERSION:2,"));
    }

    @Test
    public void readsTheLogAndUploadsIt() {
        connectByCode(MAC);
        click(screen.btnLog);
        assertTrue(screen.dialogUtils.logDialog.isShowing());
        // The log dialog is showing and logInfo already holds the five lines read from the lock
        // before the countdown runs.
        assertEquals("boot v1.3\r\nmodem ready\r\ngprs attached\r\nserver connected\r\nheartbeat ok\r\n", screen.logInfo.toString());
        AppHost.idle(60000);
        assertTrue(AppHost.waitUntil(() -> Worker.toasted(R.string.log_file_upload_succeeded), 10000));
        // After the upload the link is dropped.
        assertFalse(lock.linked());

        click(screen.btnSearch);
        AppHost.idle(1000);
        click(screen.btnLog);
        // Reconnecting and reading again gives the same five lines, so the earlier text is not
        // kept and added to.
        assertEquals("boot v1.3\r\nmodem ready\r\ngprs attached\r\nserver connected\r\nheartbeat ok\r\n", screen.logInfo.toString());
    }

    @Test
    public void anEmptyLogIsReportedAndFreesTheScreen() {
        // The log is emptied before connecting, so the countdown ends in log_empty and the dialog
        // closes.
        lock.log.clear();
        connectByCode(MAC);
        click(screen.btnLog);
        AppHost.idle(60000);
        assertEquals(string(R.string.log_empty), toast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void leavingTheScreenStopsTheLogCountdown() {
        connectByCode(MAC);
        click(screen.btnLog);
        // Stopping the host during the countdown means no upload toast appears in the next 3000
        // ms.
        AppHost.stop();
        AppHost.idle(60000);
        assertFalse(AppHost.waitUntil(() -> Worker.toasted(R.string.log_file_upload_succeeded), 3000));
    }

    @Test
    public void connectsByQrCode() {
        screen = Worker.open(CarportPlusActivity.class);
        click(screen.btnScan);
        // Worker.scanned delivers MAC as the scan result, and the screen connects as it would for
        // a typed code.
        Worker.scanned(screen, MAC);
        AppHost.idle(1000);
        assertEquals(View.VISIBLE, screen.vgItem.getVisibility());
        assertTrue(lock.linked());
    }

    @Test
    public void connectsFromTheScanListAndTimesOutOnAJammedArm() {
        screen = Worker.open(CarportPlusActivity.class);
        click(screen.btnScanDevice);
        choose(screen, "C0:00:00:00:01:02");
        AppHost.idle(1000);
        assertEquals(string(R.string.power) + ": 12.1v", screen.tvPower.getText().toString());
        // This lock's arm does not finish the raise. After 15000 ms the screen reports timeout and
        // the lock is still not locked.
        click(screen.btnLock);
        AppHost.idle(15000);
        assertEquals(string(R.string.timeout), toast());
        assertFalse(Bench.find("C0:00:00:00:01:02").locked);
    }

    @Test
    public void aLockWithAnotherKeyDropsTheLink() {
        screen = Worker.open(CarportPlusActivity.class);
        click(screen.btnScanDevice);
        // This MAC is the lock of customer 1010, which holds another key, so the link is dropped
        // with dis_connect and the item group stays hidden.
        choose(screen, "AA:BB:CC:00:00:0A");
        AppHost.idle(1000);
        assertEquals(string(R.string.dis_connect), toast());
        assertEquals(View.GONE, screen.vgItem.getVisibility());
    }

    @Test
    public void unknownCodesAreReported() {
        connectByCode("AA:BB:CC:00:00:99");
        assertEquals(string(R.string.no_found_device), toast());
        click(screen.btnScan);
        // An unknown code is reported differently by path: a typed code gets the no_found_device
        // toast, while a scanned one gets the no_associated_device_found hint.
        Worker.scanned(screen, "AA:BB:CC:00:00:99");
        assertEquals(string(R.string.no_associated_device_found), hint());
    }

    @Test
    public void noFirmwareFileNoUpgrade() {
        // With an empty LOCK_FILE the upgrade stops at no_firmware_information, and the lock keeps
        // version 1.3.
        SharedPreferencesUtil.getSp().putSP("LOCK_FILE", "");
        connectByCode(MAC);
        click(screen.btnUpgrade);
        assertEquals(string(R.string.no_firmware_information), toast());
        assertEquals("1.3", lock.version);
    }
}
