/*
 * Tests the personal lock screen with helpers taken from BloomTestActivityTest. A scanned lock is
 * key-checked, shows its state, then unlocks without a tap, and closing locks it again. When one
 * lock drops, another lock picked later stays linked. A lock that refuses the key is never
 * unlocked. Each test first starts the host, turns Bluetooth on and picks the same customer.
 */
package com.soltavex.production.check.activity;

import static com.soltavex.production.check.activity.BloomTestActivityTest.click;
import static com.soltavex.production.check.activity.BloomTestActivityTest.last;
import static com.soltavex.production.check.activity.BloomTestActivityTest.open;
import static com.soltavex.production.check.activity.BloomTestActivityTest.pick;
import static com.soltavex.production.check.activity.BloomTestActivityTest.pickInList;
import static com.soltavex.production.check.activity.BloomTestActivityTest.scan;
import static com.soltavex.production.check.activity.BloomTestActivityTest.search;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.view.View;

import com.soltavex.production.check.AppHost;
import com.soltavex.production.check.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.bench.Bench;
import standin.bench.BenchDevice;

/** The personal lock screen (personal_lock): its own service, the unlock that follows the
 *  connection, a lock with another key. The paths it shares with the cable lock screen are
 *  tested there. */
@RunWith(RobolectricTestRunner.class)
public class PersonalTestActivityTest {
    /**
     * LOCK accepts the screen's key; OTHER_KEY is a lock whose own key differs.
     */
    static final String LOCK = "AA:BB:CC:00:00:08";
    static final String OTHER_KEY = "D0:00:00:00:04:02";

    @Before
    public void setUp() {
        AppHost.start();
        BluetoothAdapter.getDefaultAdapter().enable();
        pick("1008");
    }

    @After
    public void tearDown() {
        AppHost.stop();
    }

    @Test
    public void scannedLockIsCheckedThenUnlockedByItselfAndClosed() {
        PersonalTestActivity a = open(PersonalTestActivity.class, R.string.downloaded);
        scan(a, "https://lock.example/q?mac=" + LOCK + "&v=2");
        // Only the MAC is taken out of the scanned URL's query and shown in the QR field.
        assertEquals(LOCK, a.etQrCode.getText().toString());
        BenchDevice d = Bench.find(LOCK);
        // Right after connecting, the key is checked but the lock stays shut.
        assertEquals("key checked", last(d));
        assertTrue(d.locked);
        assertEquals(View.VISIBLE, a.vgItem.getVisibility());
        assertEquals("本地是否有key: true, key是否已验证: true, 开锁模式: 仅app", a.tvFwInfo.getText().toString());
        // One second later the unlock has happened with no tap.
        AppHost.idle(1000);
        assertEquals("unlock", last(d));
        assertFalse(d.locked);
        click(a.btnClose);
        assertTrue(d.locked);
    }

    @Test
    public void aLockThatDropsAfterAnotherWasPickedLeavesTheOtherLinked() {
        PersonalTestActivity a = open(PersonalTestActivity.class, R.string.downloaded);
        search(a, LOCK);
        pickInList(a, OTHER_KEY);
        // LOCK was searched first and OTHER_KEY picked after; LOCK dropping must not cut the newer
        // link.
        Bench.find(LOCK).drop();
        AppHost.idle(500);
        assertTrue(Bench.find(OTHER_KEY).linked());
    }

    @Test
    public void aLockWithAnotherKeyRefusesTheCheckAndTheUnlock() {
        PersonalTestActivity a = open(PersonalTestActivity.class, R.string.downloaded);
        pickInList(a, OTHER_KEY);
        BenchDevice d = Bench.find(OTHER_KEY);
        assertEquals("key refused", last(d));
        assertEquals("本地是否有key: true, key是否已验证: false, 开锁模式: 仅app", a.tvFwInfo.getText().toString());
        AppHost.idle(1000);
        // The unlock that follows is refused with 05, and the device keeps its own key.
        assertEquals("refused 05", last(d));
        assertTrue(d.locked);
        assertEquals("0A0B0C0D", d.key);
    }
}
