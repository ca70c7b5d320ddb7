/*
 * Tests KeyboxTestActivity for customer 1013 against bench box 0D and the boxes in the scan list.
 * The tests cover opening and the close report, alarm and clock setting, lock info and shutdown,
 * random and backup passwords, empty fields, connecting by QR and scan list, and the errors for
 * unknown codes, boxes with another key and other devices. Each test picks the customer before
 * opening the screen, and tearDown stops the app host.
 */
package com.soltavex.production.check.activity;

import static com.soltavex.production.check.activity.Worker.choose;
import static com.soltavex.production.check.activity.Worker.click;
import static com.soltavex.production.check.activity.Worker.hint;
import static com.soltavex.production.check.activity.Worker.string;
import static com.soltavex.production.check.activity.Worker.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.soltavex.production.check.AppHost;
import com.soltavex.production.check.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

import standin.bench.Bench;
import standin.bench.BenchDevice;

/** The key box screen (customer 1013) against its bench boxes. */
@RunWith(RobolectricTestRunner.class)
public class KeyboxTestActivityTest {
    private static final String MAC = "AA:BB:CC:00:00:0D";
    private KeyboxTestActivity screen;
    private BenchDevice box;

    @Before
    public void setUp() {
        Worker.pick("1013");
        box = Bench.find(MAC);
        screen = Worker.open(KeyboxTestActivity.class);
    }

    @After
    public void tearDown() {
        AppHost.stop();
    }

    /**
     * Fails right here if the item panel does not show after a 1000 ms idle, so later steps always
     * start linked.
     */
    private void connect() {
        screen.etQrCode.setText(MAC);
        click(screen.btnSearch);
        AppHost.idle(1000);
        assertEquals(View.VISIBLE, screen.vgItem.getVisibility());
    }

    @Test
    public void opensTakesTheCloseReportSetsAlarmAndTimeShowsInfoAndShutsDown() {
        connect();
        click(screen.btnUnlock);
        assertFalse(box.locked);
        // The unlock is answered with unlockReply(2). A hand close later is answered with
        // lockReply(2) and the locked_successfully toast.
        assertTrue(box.heard.contains("unlockReply(2)"));
        assertEquals(string(R.string.success), toast());
        box.closeByHand();
        AppHost.idle(300);
        assertTrue(box.heard.contains("lockReply(2)"));
        assertEquals(string(R.string.locked_successfully), toast());

        click(screen.btnAlarmOpen);
        assertTrue(box.alarm);
        click(screen.btnAlarmClose);
        assertFalse(box.alarm);
        click(screen.btnLockInfo);
        // The hint is the info result's text, which begins with locked, battery 87 and alarm off.
        assertTrue(hint().startsWith("KeyboxLockInfoResult{locked=true, battery=87, alarm=false,"));
        // Moves the box clock back 3600 s. Setting the timestamp must bring it back within 1 s.
        box.clockOffset = -3600;
        click(screen.btnSetTimestamp);
        assertTrue(Math.abs(box.clockOffset) <= 1);

        click(screen.btnClose);
        AppHost.idle(500);
        assertFalse(box.on);
        assertEquals(View.GONE, screen.vgItem.getVisibility());
    }

    @Test
    public void configuresRandomCodesAndKeepsBackupPasswords() {
        connect();
        screen.etEffectiveTime.setText("10");
        // The random config sends a code length of 7 and the effective time from the field, here
        // 10.
        click(screen.btnRandomConfig);
        assertEquals(7, box.pwdLength);
        assertEquals(10, box.pwdEffective);
        click(screen.btnShowRandom);
        // The code shown in the hint must be one the box's keypad accepts.
        assertTrue(box.keypad(hint()));

        screen.etBackupPwd.setText("135790");
        click(screen.btnWriteBackup);
        // The backup password reaches the box as the integer 135790. After a delete, a query
        // toasts no_backup_password, and clean empties the list.
        assertEquals(Collections.singletonList(135790), box.tempPasswords);
        click(screen.btnQueryBackup);
        assertEquals("password: 135790", hint());
        click(screen.btnDeleteBackup);
        click(screen.btnQueryBackup);
        assertEquals(string(R.string.no_backup_password), toast());
        click(screen.btnWriteBackup);
        click(screen.btnCleanBackup);
        assertTrue(box.tempPasswords.isEmpty());
    }

    @Test
    public void emptyFieldsSendNothingAndFreeTheScreen() {
        connect();
        // With both fields empty, the box keeps pwdEffective 0 and no passwords. The last dialog
        // must be closed, so the screen is not left blocked.
        screen.etEffectiveTime.setText("");
        click(screen.btnRandomConfig);
        assertEquals(string(R.string.operation_failed), toast());
        click(screen.btnShowRandom);
        screen.etBackupPwd.setText("");
        click(screen.btnWriteBackup);
        assertEquals(string(R.string.input_pwd), toast());
        click(screen.btnDeleteBackup);
        click(screen.btnQueryBackup);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, box.pwdEffective);
        assertTrue(box.tempPasswords.isEmpty());
    }

    @Test
    public void connectsByQrAndFromTheScanList() {
        click(screen.btnScan);
        Worker.scanned(screen, MAC);
        AppHost.idle(1000);
        assertTrue(box.linked());
        click(screen.btnScanDevice);
        // Picking box 03:01 from the list drops the QR link to 0D, and the connect also sets
        // 03:01's clock to within 1 s.
        choose(screen, "C0:00:00:00:03:01");
        AppHost.idle(1000);
        assertFalse(box.linked());
        assertTrue(Bench.find("C0:00:00:00:03:01").linked());
        assertTrue(Math.abs(Bench.find("C0:00:00:00:03:01").clockOffset) <= 1);
    }

    @Test
    public void unknownCodesBoxesWithAnotherKeyAndOtherDevicesAreReported() {
        screen.etQrCode.setText("AA:BB:CC:00:00:99");
        click(screen.btnSearch);
        assertEquals(string(R.string.no_found_device), toast());
        click(screen.btnScanDevice);
        // Box 03:02 (a box with another key) ends in a dis_connect toast. Device 0B is reported as
        // not supported with a hint.
        choose(screen, "C0:00:00:00:03:02");
        AppHost.idle(1000);
        assertEquals(string(R.string.dis_connect), toast());
        click(screen.btnScanDevice);
        choose(screen, "AA:BB:CC:00:00:0B");
        AppHost.idle(1000);
        assertEquals(string(R.string.device_not_support), hint());
    }
}
