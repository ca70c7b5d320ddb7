/*
 * Tests HjTestActivity for the two customers whose Home rows open it, passing the lock type as the
 * intent's "type" extra. Each test picks a customer, opens the screen and connects to a bench lock
 * by typed code, QR scan or scan list. It then checks what the bench lock records (locked state,
 * work mode, on flag, replies heard) and the toasts the screen shows. tearDown stops the app host
 * after each test.
 */
package com.soltavex.production.check.activity;

import static com.soltavex.production.check.activity.Worker.choose;
import static com.soltavex.production.check.activity.Worker.click;
import static com.soltavex.production.check.activity.Worker.string;
import static com.soltavex.production.check.activity.Worker.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.soltavex.production.check.AppHost;
import com.soltavex.production.check.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.bench.Bench;
import standin.bench.BenchDevice;

/** The HJ lock screen: bloom locks (customer 1015, type 1) and battery locks (customer 1016, type 0). */
@RunWith(RobolectricTestRunner.class)
public class HjTestActivityTest {
    private HjTestActivity screen;

    @After
    public void tearDown() {
        AppHost.stop();
    }

    /** Opens the screen as NavigationUtils does for the customer. */
    private void open(String customer, int type) {
        Worker.pick(customer);
        screen = Worker.open(HjTestActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), HjTestActivity.class).putExtra("type", type));
    }

    /**
     * Types the code into etQrCode, taps search and idles 1000 ms so the link can come up before
     * the test asserts.
     */
    private void connect(String code) {
        screen.etQrCode.setText(code);
        click(screen.btnSearch);
        AppHost.idle(1000);
    }

    @Test
    public void bloomLockOpensClosesReportsClosingAndSleeps() {
        open("1015", 1);
        BenchDevice lock = Bench.find("AA:BB:CC:00:00:0F");
        connect(lock.mac);
        assertEquals(View.VISIBLE, screen.vgItem.getVisibility());
        // Bench lock 0F reports a battery that the screen shows as 64%.
        assertEquals("power: 64%", screen.tvPower.getText().toString());
        click(screen.btnUnlock);
        assertFalse(lock.locked);
        assertEquals(string(R.string.success), toast());
        click(screen.btnLock);
        assertTrue(lock.locked);
        // Unlocking and then closing the lock by hand makes it report the close. The screen
        // answers with lockReply(0) and toasts its close-success text.
        click(screen.btnUnlock);
        lock.closeByHand();
        AppHost.idle(300);
        assertTrue(lock.heard.contains("lockReply(0)"));
        assertEquals("关锁成功", toast());

        // Shutdown sets the lock's work mode to 1 and turns it off, and the item panel is hidden.
        click(screen.btnShutdown);
        AppHost.idle(500);
        assertEquals(1, lock.workMode);
        assertFalse(lock.on);
        assertEquals(View.GONE, screen.vgItem.getVisibility());
    }

    @Test
    public void batteryLockByQrShowsItsBatteryAndSendsNoReports() {
        open("1016", 0);
        BenchDevice lock = Bench.find("AA:BB:CC:00:00:10");
        click(screen.btnScan);
        Worker.scanned(screen, lock.mac);
        AppHost.idle(1000);
        assertEquals("power: 76%", screen.tvPower.getText().toString());
        click(screen.btnUnlock);
        lock.closeByHand();
        AppHost.idle(300);
        // For the type-0 battery lock, a hand close gets no lockReply(0), unlike the bloom lock
        // above.
        assertFalse(lock.heard.contains("lockReply(0)"));
    }

    @Test
    public void searchingAnotherLockDropsTheOneConnected() {
        open("1015", 1);
        click(screen.btnScanDevice);
        choose(screen, "C0:00:00:00:05:01");
        AppHost.idle(1000);
        screen.etScanMac.setText("");
        connect("AA:BB:CC:00:00:0F");
        // Searching the typed code while 05:01 is linked drops 05:01 and links 0F.
        assertFalse(Bench.find("C0:00:00:00:05:01").linked());
        assertTrue(Bench.find("AA:BB:CC:00:00:0F").linked());
        assertEquals(View.VISIBLE, screen.vgItem.getVisibility());
    }

    @Test
    public void unknownCodesAndAJammedLockAreReported() {
        open("1015", 1);
        connect("AA:BB:CC:00:00:99");
        assertEquals(string(R.string.no_found_device), toast());
        click(screen.btnScanDevice);
        choose(screen, "C0:00:00:00:05:01");
        AppHost.idle(1000);
        // Closing lock 05:01 by hand gives the close-failure toast.
        Bench.find("C0:00:00:00:05:01").closeByHand();
        AppHost.idle(300);
        assertEquals("关锁失败", toast());
    }
}
