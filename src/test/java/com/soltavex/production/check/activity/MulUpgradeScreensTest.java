/*
 * Drives the four batch-upgrade screens under Robolectric. Each screen has four numbered slots
 * whose view ids share a name and end in the slot number. Every test picks a customer and may swap
 * the firmware file named in LOCK_FILE. It then opens a screen directly or through another
 * screen's button, and up() waits for the download log line before any slot is touched. Slots are
 * linked by typed MAC, QR code or scan list, then checked through their info and progress text and
 * through the bench devices' state. All slot helpers read the screen field, so up() or a direct
 * assignment must come first.
 */
package com.soltavex.production.check.activity;

import static com.soltavex.production.check.activity.Worker.choose;
import static com.soltavex.production.check.activity.Worker.click;
import static com.soltavex.production.check.activity.Worker.hint;
import static com.soltavex.production.check.activity.Worker.string;
import static com.soltavex.production.check.activity.Worker.text;
import static com.soltavex.production.check.activity.Worker.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.soltavex.production.check.AppHost;
import com.soltavex.production.check.R;
import com.soltavex.production.check.utils.SharedPreferencesUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

import standin.bench.Bench;

/** The four batch-upgrade screens: four slots each, against the bench devices of their customers. */
@RunWith(RobolectricTestRunner.class)
public class MulUpgradeScreensTest {
    private Activity screen;

    /**
     * Runs after every test, passed or failed, so the host is stopped even when an assertion
     * throws.
     */
    @After
    public void tearDown() {
        AppHost.stop();
    }

    /** The screen is up and its firmware and QR files are in. */
    private void up(Activity opened) {
        screen = opened;
        // Waits up to 10000 ms for that exact message under the MulUpgradeActivity log tag. The
        // carport and key-box batch screens also go through up(), so they are expected to log
        // under this same tag.
        assertTrue(AppHost.waitUntil(() -> ShadowLog.getLogsForTag("MulUpgradeActivity").stream()
                .anyMatch(l -> l.msg.equals("下载成功")), 10000));
    }

    private static int id(String name) {
        Application app = RuntimeEnvironment.getApplication();
        // The id is looked up by name at run time so a slot number can be appended; getIdentifier
        // returns 0 when no id has that name.
        return app.getResources().getIdentifier(name, "id", app.getPackageName());
    }

    private void tap(String button, int slot) {
        // For example tap("btn_connect", 2) clicks the view whose id is btn_connect_2.
        click(screen, id(button + "_" + slot));
    }

    private String info(int slot) {
        return text(screen, id("tv_info_" + slot));
    }

    private void typed(int slot, String mac) {
        // Typing and connecting go together, and the one-second idle comes before any caller reads
        // the slot's info.
        Worker.type(screen, id("et_mac_" + slot), mac);
        tap("btn_connect", slot);
        AppHost.idle(1000);
    }

    private void qr(int slot, String code) {
        // Opens the slot's QR scanner and hands it the code as if it were scanned; the code may be
        // a MAC the bench knows or one it does not.
        tap("btn_qr", slot);
        Worker.scanned(screen, code);
        AppHost.idle(1000);
    }

    private void scan(int slot, String mac) {
        // Starts a scan for the slot and chooses the device with this MAC from the list shown.
        tap("btn_scan", slot);
        choose(screen, mac);
        AppHost.idle(1000);
    }

    /** Upgrades the slot's device. */
    private void upgrade(int slot, String mac) {
        // Both the slot's progress text and the device's bench version are checked, so success on
        // screen alone does not pass.
        tap("btn_upgrade", slot);
        AppHost.idle(2000);
        assertEquals(string(R.string.success), text(screen, id("tv_progress_" + slot)));
        assertEquals("2", Bench.find(mac).version);
    }

    /** The customer's firmware file (LOCK_FILE) is the named one, here a long one of many packs, or one OSS lacks. */
    private static void firmware(String name, boolean present) {
        if (present) {
            // The object goes under the omni-lock-file prefix: a VERSION:2 header and then 20000
            // filler bytes, making a transfer long enough for upgradeWhileAnotherDisconnects to
            // act while it runs.
            AppHost.oss().objects().put("omni-lock-file/" + name, ("VERSION:2\n" + String.join("", Collections.nCopies(20000, "x"))).getBytes(StandardCharsets.UTF_8));
        }
        String url = SharedPreferencesUtil.getSp().getSP("LOCK_FILE");
        // Only the part after the last slash is replaced: a URL ending in /fw.bin ends in
        // /fw_long_v2.bin afterwards. With no slash, lastIndexOf gives -1, so the whole value
        // becomes the name. Tests call this after Worker.pick and before opening the screen.
        SharedPreferencesUtil.getSp().putSP("LOCK_FILE", url.substring(0, url.lastIndexOf('/') + 1) + name);
    }

    /** Connect on a connected slot: the first link is let go, and the slot reads its device again. */
    private void connectAgain(int slot, String info) {
        tap("btn_connect", slot);
        // The one-second idle covers both the drop and the new link; the expected info is what the
        // slot showed after its first connect.
        AppHost.idle(1000);
        assertEquals(info, info(slot));
    }

    /** Slot a upgrades the long file while slot b disconnects: leaving right then still asks; once it is done, it does not. */
    private void upgradeWhileAnotherDisconnects(int a, int b) {
        // The 100 ms idle keeps slot a's long upgrade running while slot b is disconnected.
        screen.findViewById(id("btn_upgrade_" + a)).performClick();
        AppHost.idle(100);
        screen.findViewById(id("btn_disconnect_" + b)).performClick();
        AppHost.idle(0);
        assertEquals(string(R.string.dis_connect), info(b));
        // Back while slot a is busy does not finish the screen; it raises the exit_upgrade
        // question instead.
        screen.onBackPressed();
        assertEquals(string(R.string.exit_upgrade), hint());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The dialog's negative button keeps the screen open, and three seconds then let slot a's
        // upgrade complete.
        AppHost.idle(3000);
        assertEquals(string(R.string.success), text(screen, id("tv_progress_" + a)));
        // With no upgrade running, back finishes the screen without asking.
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void scooterSlotsConnectUpgradeAndShutDown() {
        // The scooter batch screen is opened directly; slot 1 links by QR and slot 2 by typed MAC,
        // and each shows its own device's info line.
        Worker.pick("1014");
        up(Worker.open(MulUpgradeActivity.class));
        qr(1, "AA:BB:CC:00:00:0E");
        assertEquals("5.1, 127.0.0.1, 5683, ctnb", info(1));
        typed(2, "C0:00:00:00:07:01");
        assertEquals("5.0, 127.0.0.1, 5683, ctnb", info(2));
        upgrade(1, "AA:BB:CC:00:00:0E");
        // Shutdown on slot 2 turns its bench device off and leaves the slot showing dis_connect.
        tap("btn_shutdown", 2);
        AppHost.idle(500);
        assertFalse(Bench.find("C0:00:00:00:07:01").on);
        assertEquals(string(R.string.dis_connect), info(2));
    }

    @Test
    public void bikeSlotsFromTheHorseLockScreenUnlockUpgradeAndShutDown() {
        Worker.pick("1006");
        // The bike batch screen is reached through the horse-lock screen's button, and
        // AppHost.follow() returns the activity that button started.
        click(Worker.open(HorseLockTestActivity.class).btnMulUpgrade);
        up(AppHost.follow());
        scan(3, "C0:00:00:00:08:01");
        assertEquals("1.6, 127.0.0.1, 9100, cmnet", info(3));
        // Unlock on slot 3 clears the bench device's locked flag and is confirmed by a toast.
        tap("btn_unlock", 3);
        assertFalse(Bench.find("C0:00:00:00:08:01").locked);
        assertEquals(string(R.string.unlocked_successfully), toast());
        qr(4, "AA:BB:CC:00:00:06");
        assertEquals("1.3, 127.0.0.1, 9680, cmnet", info(4));
        upgrade(4, "AA:BB:CC:00:00:06");
        tap("btn_shutdown", 3);
        AppHost.idle(500);
        assertFalse(Bench.find("C0:00:00:00:08:01").on);
    }

    @Test
    public void parkLockSlotsFromTheParkLockScreenConnectUpgradeAndRefuseAnotherKey() {
        Worker.pick("1010");
        // Reached from the park-lock screen; here the slot info is a single version field instead
        // of the scooter's four values.
        click(Worker.open(CarportActivity.class).btnMulUpgrade);
        up(AppHost.follow());
        qr(1, "AA:BB:CC:00:00:0A");
        assertEquals("version: 1.1", info(1));
        upgrade(1, "AA:BB:CC:00:00:0A");
        // With the default key the scanned park lock is not kept linked, so slot 2 ends
        // disconnected.
        scan(2, "C0:00:00:00:01:01");
        assertEquals(string(R.string.dis_connect), info(2));
    }

    @Test
    public void keyBoxSlotsFromTheKeyBoxScreenConnectUpgradeAndShutDown() {
        Worker.pick("1013");
        // Reached from the key-box screen; slot 1 links by QR and slot 2 by typed MAC.
        click(Worker.open(KeyboxTestActivity.class).btnMulUpgrade);
        up(AppHost.follow());
        qr(1, "AA:BB:CC:00:00:0D");
        assertEquals("version: 1.1", info(1));
        typed(2, "C0:00:00:00:03:01");
        assertEquals("version: 1.0", info(2));
        upgrade(1, "AA:BB:CC:00:00:0D");
        tap("btn_shutdown", 2);
        AppHost.idle(500);
        assertFalse(Bench.find("C0:00:00:00:03:01").on);
    }

    @Test
    public void anEmptyKeyAnotherKindOfDeviceAndAnUnknownCodeAreReported() {
        Worker.pick("1014");
        up(Worker.open(MulUpgradeActivity.class));
        // Slot 1's key is emptied before connecting, so the connect stops at a toast.
        Worker.type(screen, R.id.et_key_1, "");
        typed(1, "AA:BB:CC:00:00:0E");
        assertEquals(string(R.string.key_cannot_be_empty), toast());
        // The scanned MAC belongs to a device of another kind, which the scooter screen rejects in
        // the slot's info.
        scan(2, "AA:BB:CC:00:00:0D");
        assertEquals(string(R.string.device_not_support), info(2));
        // An unknown QR code raises a hint rather than a slot message.
        qr(3, "AA:BB:CC:00:00:99");
        assertEquals(string(R.string.no_associated_device_found), hint());
    }

    @Test
    public void scooterSlotsIgnoreAnUnconnectedUpgradeConnectAgainAndAskWhileOneUpgrades() {
        Worker.pick("1014");
        // The long file is swapped in before opening, so slot 1 can later be caught mid-transfer.
        firmware("fw_long_v2.bin", true);
        up(Worker.open(MulUpgradeActivity.class));
        // Upgrade on a slot that never connected does nothing, and its progress text stays empty.
        tap("btn_upgrade", 3);
        assertEquals("", text(screen, id("tv_progress_3")));
        typed(1, "AA:BB:CC:00:00:0E");
        typed(2, "C0:00:00:00:07:01");
        connectAgain(1, "5.1, 127.0.0.1, 5683, ctnb");
        upgradeWhileAnotherDisconnects(1, 2);
    }

    @Test
    public void bikeSlotsReportAMissingFirmwareFileIgnoreAnUnconnectedUpgradeAndConnectAgain() {
        Worker.pick("1006");
        // The named file is never put in storage, so the download fails. up() would wait for a
        // success line that never comes, so the screen is set directly and the test waits for the
        // failure hint.
        firmware("fw_none.bin", false);
        screen = Worker.open(BikeMulUpgradeActivity.class);
        assertTrue(AppHost.waitUntil(() -> string(R.string.fw_file_download_failed).equals(hint()), 10000));
        tap("btn_upgrade", 1);
        assertEquals("", text(screen, id("tv_progress_1")));
        typed(3, "C0:00:00:00:08:01");
        connectAgain(3, "1.6, 127.0.0.1, 9100, cmnet");
        // Without a firmware file, upgrading a connected slot shows upgrade_unsuccessful, then a
        // colon and a reason.
        tap("btn_upgrade", 3);
        assertTrue(text(screen, id("tv_progress_3")).startsWith(string(R.string.upgrade_unsuccessful) + ": "));
    }

    @Test
    public void parkLockSlotsIgnoreAnUnconnectedUpgradeConnectAgainAndAskWhileOneUpgrades() {
        Worker.pick("1010");
        firmware("fw_long_v2.bin", true);
        up(Worker.open(CarportMulUpgradeActivity.class));
        tap("btn_upgrade", 4);
        assertEquals("", text(screen, id("tv_progress_4")));
        typed(1, "AA:BB:CC:00:00:0A");
        connectAgain(1, "version: 1.1");
        // Slot 2's key is typed before connecting, which lets the park lock refused under the
        // default key in the earlier test link here.
        Worker.type(screen, R.id.et_key_2, "BK011xyz");
        typed(2, "C0:00:00:00:01:01");
        upgradeWhileAnotherDisconnects(1, 2);
    }

    @Test
    public void keyBoxSlotsConnectAgainReportARefusedUpgradeAndAskWhileOneUpgrades() {
        Worker.pick("1013");
        firmware("fw_long_v2.bin", true);
        up(Worker.open(KeyboxMulUpgradeActivity.class));
        typed(1, "AA:BB:CC:00:00:0D");
        typed(2, "C0:00:00:00:03:01");
        connectAgain(2, "version: 1.0");
        // Giving the bench device the update key U020 makes it refuse the upgrade, and the slot
        // shows that reason after upgrade_unsuccessful.
        Bench.find("C0:00:00:00:03:01").updateKey = "U020";
        tap("btn_upgrade", 2);
        assertEquals(string(R.string.upgrade_unsuccessful) + ": update key refused", text(screen, id("tv_progress_2")));
        upgradeWhileAnotherDisconnects(1, 2);
    }
}
