/*
 * Drives the scooter and bed-lock tool screens against Bench devices, each looked up by MAC, and
 * checks both the screen's text and the state the device records. Every test calls open first,
 * which starts AppHost, turns Bluetooth and location on, logs in and picks the customer. It also
 * stores the QR code rules and waits for the screen's QR file download; tearDown stops AppHost.
 * The static helpers click views, read text, toasts and dialogs, follow started intents and feed
 * camera results back. Timed steps go through AppHost.idle with the number of milliseconds the
 * step needs.
 */
package com.soltavex.production.check.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.soltavex.production.check.AppHost;
import com.soltavex.production.check.R;
import com.soltavex.production.check.bean.QrcodeBean;
import com.soltavex.production.check.dialog.ExternalControlDialog;
import com.soltavex.production.check.dialog.LanternControlDialog;
import com.soltavex.production.check.dialog.ModifyAPNDialog;
import com.soltavex.production.check.dialog.ModifyIPDialog;
import com.soltavex.production.check.dialog.ModifySpeedDialog;
import com.soltavex.production.check.dialog.ScanDialog;
import com.soltavex.production.check.network.ApiService;
import com.soltavex.production.check.network.RetrofitUtils;
import com.soltavex.production.check.utils.SharedPreferencesUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import standin.bench.Bench;
import standin.bench.BenchDevice;

/**
 * The scooter screens against the bench scooters: one test walks each screen's own jobs, the
 * others the error paths they handle.
 */
@RunWith(RobolectricTestRunner.class)
public class ScooterScreensTest {
    /**
     * MACs of the Bench devices that the tests look up with Bench.find; each is used with the
     * customer id given to open.
     */
    static final String XM = "AA:BB:CC:00:00:02", NB = "AA:BB:CC:00:00:03", NBC = "AA:BB:CC:00:00:04", BED = "AA:BB:CC:00:00:12";

    @After
    public void tearDown() {
        AppHost.stop();
    }

    @Test
    public void nbScooterByMacAndKey() throws Exception {
        // The MAC typed into etScanMac drives the search on this screen.
        NBScooterToolActivity s = open(NBScooterToolActivity.class, "1004");
        BenchDevice d = Bench.find(NBC);
        s.etScanMac.setText(NBC);
        click(s.btnSearch);
        // The 2000 ms idle lets the search, connection and first reads finish before tvMac, the
        // battery and the firmware info are checked.
        AppHost.idle(2000);
        assertEquals(string(R.string.select_mac) + "=" + NBC + "," + string(R.string.connect), text(s.tvMac));
        assertEquals(View.VISIBLE, s.vgItem.getVisibility());
        assertEquals("unlocked", d.state.get("outLock1")); // the foam box opens on connecting
        assertEquals(string(R.string.scooter_battery) + ": 47%", text(s.tvPower));
        assertTrue(text(s.tvFwInfo).contains("\nVERSION:1\n"));

        // Each button's effect is checked on the device: unlock and lock flip d.locked, and the
        // device records an ack for each.
        click(s.btnUnlock);
        assertFalse(d.locked);
        assertTrue(text(s.tvOpenInfo).startsWith("Unlock result: 1, "));
        click(s.btnLock);
        assertTrue(d.locked);
        assertTrue(text(s.tvOpenInfo).startsWith("Lock result: 1, "));
        assertTrue(d.heard.contains("open ack") && d.heard.contains("close ack"));
        // btnClose and btnOpen set power to 1 and 2; the light buttons set light to 2 for on and 1
        // for off.
        click(s.btnClose);
        assertEquals("1", d.state.get("power"));
        click(s.btnOpen);
        assertEquals("2", d.state.get("power"));
        click(s.btnLightOn);
        assertEquals("2", d.state.get("light"));
        click(s.btnLightOff);
        assertEquals("1", d.state.get("light"));

        click(s.btnModifySpeedHigh);
        View speed = dialog(s, ModifySpeedDialog.class);
        click(speed.findViewById(R.id.btn_modify)); // the speed left empty
        assertEquals(string(R.string.enter_whole_number), Worker.toast());
        // The empty speed is refused on the screen with enter_whole_number, and the test checks
        // that maxSpeed has not become 0.
        assertNotEquals("0", d.state.get("maxSpeed"));
        ((TextView) speed.findViewById(R.id.et_speed)).setText("25");
        ((CheckBox) speed.findViewById(R.id.cb_save)).setChecked(true);
        // With 25 entered and the save box ticked, the device takes maxSpeed 25 and speedLimit 1.
        click(speed.findViewById(R.id.btn_modify));
        assertEquals("25", d.state.get("maxSpeed"));
        assertEquals("1", d.state.get("speedLimit"));

        click(s.btnExternalControl);
        View external = dialog(s, ExternalControlDialog.class);
        // On this screen the external control dialog hides the wheel-lock button.
        assertEquals(View.GONE, external.findViewById(R.id.btn_wheel_lock).getVisibility());
        click(external.findViewById(R.id.btn_battery_lock));
        assertEquals(string(R.string.battery_lock_info) + string(R.string.lock_state), text(s.tvBatteryLockInfo));
        click(s.btnBatteryInfo);
        assertEquals(string(R.string.battery_info_content) + "97 F4 2F 00 66", text(s.tvBatteryInfo));
        click(s.btnRgbLightTest);
        assertEquals("1", d.state.get("rgbTests"));
        click(s.btnLanternLightTest);
        View lantern = dialog(s, LanternControlDialog.class);
        int[] fields = {R.id.et_red, R.id.et_green, R.id.et_blue, R.id.et_white, R.id.et_mode};
        // The five fields get 10 * i, that is 0, 10, 20, 30 and 40, so the device lists them in
        // field order: red, green, blue, white, mode.
        for (int i = 0; i < fields.length; i++) {
            ((TextView) lantern.findViewById(fields[i])).setText(String.valueOf(10 * i));
        }
        click(lantern.findViewById(R.id.btn_confirm));
        assertEquals("[0, 10, 20, 30, 40]", d.state.get("colorLight"));

        click(s.btnModifyIp);
        View ip = dialog(s, ModifyIPDialog.class);
        // The IP dialog opens filled with the device's current IP.
        assertEquals("127.0.0.1", text(ip.findViewById(R.id.et_ip)));
        ((TextView) ip.findViewById(R.id.et_ip)).setText("10.0.0.9");
        ((TextView) ip.findViewById(R.id.et_port)).setText("7000");
        click(ip.findViewById(R.id.btn_modify));
        AppHost.idle(2000);
        click(s.btnModifyApn);
        View apn = dialog(s, ModifyAPNDialog.class);
        ((TextView) apn.findViewById(R.id.et_apn)).setText("iot.bench");
        click(apn.findViewById(R.id.btn_modify));
        assertEquals(string(R.string.modify_success), toast());
        // The idle lets the device apply the change. The firmware info read after the APN change
        // then shows all three new values.
        AppHost.idle(2000);
        assertTrue(text(s.tvFwInfo).contains("\nIP:10.0.0.9\n") && text(s.tvFwInfo).contains("\nPORT:7000\n")
                && text(s.tvFwInfo).contains("\nAPN:iot.bench\n"));

        // Upgrade asks for confirmation first. After 2000 ms the device already reports version 2,
        // and progressShown(6) finds a dialog with max 6 that reached progress 5. The 12000 ms
        // idle lets the screen show VERSION:2 and the success toast.
        click(s.btnUpgrade);
        confirm();
        AppHost.idle(2000);
        assertEquals("2", d.version);
        assertTrue(progressShown(6));
        AppHost.idle(12000);
        assertTrue(text(s.tvFwInfo).contains("\nVERSION:2\n"));
        assertEquals(string(R.string.update_successed), toast());

        // The 240000 ms idle lets the log read run out. The upload is then awaited for up to 10 s,
        // and its stored text must equal the device's log exactly. The link is released
        // afterwards.
        click(s.btnLog);
        AppHost.idle(240000);
        assertTrue(AppHost.waitUntil(() -> string(R.string.log_file_upload_succeeded).equals(toast()), 10000));
        assertTrue(uploaded("boot v1\r\ncable lock closed\r\n"));
        AppHost.idle(500);
        assertFalse(d.linked());

        // The started-activity queue is cleared, so only intents from the multi-upgrade click are
        // read.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        click(s.btnMulUpgrade);
        assertEquals(MulUpgradeActivity.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void nbCableLockScooterHandsUpgradeAndLogToTheirScreens() {
        NBCableScooterToolActivity s = open(NBCableScooterToolActivity.class, "1003");
        BenchDevice d = Bench.find(NB);
        // The cable-lock screen hides these five buttons.
        for (View hidden : new View[]{s.btnBatteryLockState, s.btnBatteryInfo, s.btnRgbLightTest,
                s.btnLanternLightTest, s.btnModifySpeedHigh}) {
            assertEquals(View.GONE, hidden.getVisibility());
        }
        s.etScanMac.setText(NB);
        click(s.btnSearch);
        AppHost.idle(2000);
        // BLE_VERSION decides where the log is read. With 4 the device starts logging from this
        // screen. With 2 the button starts NbLogActivity with the MAC and releases the link.
        SharedPreferencesUtil.getSp().putSP("BLE_VERSION", "4");
        click(s.btnLog);
        assertTrue(d.logging); // read on this screen
        SharedPreferencesUtil.getSp().putSP("BLE_VERSION", "2");
        click(s.btnLog);
        Intent log = started();
        assertEquals(NbLogActivity.class.getName(), log.getComponent().getClassName());
        assertEquals(NB, log.getStringExtra("mac"));
        assertFalse(d.linked());

        // The search reconnects after the log hand-off. Upgrade then hands off to
        // NbBleUpgradeActivity in the same way, passing the MAC and dropping the link.
        click(s.btnSearch);
        AppHost.idle(2000);
        click(s.btnUpgrade);
        Intent upgrade = started();
        assertEquals(NbBleUpgradeActivity.class.getName(), upgrade.getComponent().getClassName());
        assertEquals(NB, upgrade.getStringExtra("mac"));
        assertFalse(d.linked());

        click(s.btnSearch);
        AppHost.idle(2000);
        // Back on version 4 the log runs on this screen, which is then left mid-read.
        SharedPreferencesUtil.getSp().putSP("BLE_VERSION", "4");
        leftWhileTheLogRuns(s.btnLog);
    }

    @Test
    public void xmScooterFromTheScanList() {
        XMScooterToolActivity s = open(XMScooterToolActivity.class, "1002");
        BenchDevice d = Bench.find(XM);
        // This screen picks its device from the scan dialog's list rather than a typed MAC.
        click(s.btnScanDevice);
        choose(s, XM);
        AppHost.idle(2000);
        assertEquals(string(R.string.scooter_battery) + ": 82%", text(s.tvPower));

        // The three speed buttons set speedMode 1, 2 and 3.
        click(s.btnLowSpeed);
        assertEquals("1", d.state.get("speedMode"));
        click(s.btnMediumSpeed);
        assertEquals("2", d.state.get("speedMode"));
        click(s.btnHighSpeed);
        assertEquals("3", d.state.get("speedMode"));

        click(s.btnBatteryLockState);
        assertEquals(string(R.string.battery_lock_info) + string(R.string.lock_state), text(s.tvBatteryLockInfo));
        int[] buttons = {R.id.btn_wheel_lock, R.id.btn_bloom_unlock, R.id.btn_helemt_unlock, R.id.btn_battery_unlock};
        // The external control dialog is opened afresh for each of the four buttons.
        for (int button : buttons) {
            click(s.btnExternalControl);
            click(dialog(s, ExternalControlDialog.class).findViewById(button));
        }
        // The wheel lock locks outLock2, the bloom and helmet buttons unlock outLock3 and
        // outLock8, and the battery unlock shows in the lock info.
        assertEquals("locked", d.state.get("outLock2"));
        assertEquals("unlocked", d.state.get("outLock3"));
        assertEquals("unlocked", d.state.get("outLock8"));
        assertEquals(string(R.string.battery_lock_info) + string(R.string.unlock_state), text(s.tvBatteryLockInfo));
        click(s.btnBatteryInfo);
        assertEquals(string(R.string.battery_info_content) + "A3 48 52 00 29", text(s.tvBatteryInfo));

        // Here the whole upgrade, confirmed, runs within one 14000 ms idle, with no check in
        // between.
        click(s.btnUpgrade);
        confirm();
        AppHost.idle(14000);
        assertEquals("2", d.version);
        assertEquals(string(R.string.update_successed), toast());
        leftWhileTheLogRuns(s.btnLog);
    }

    @Test
    public void bedLockByQrCodeThenNotFound() {
        AccompanyingBedActivity s = open(AccompanyingBedActivity.class, "1018");
        click(s.btnScan);
        // A code with an unknown MAC raises the no_associated_device_found dialog, which confirm
        // closes.
        scanned(s, "https://qr.example/d/AA:BB:CC:00:00:99");
        assertEquals(string(R.string.no_associated_device_found), hint());
        confirm();
        click(s.btnScan);
        // With the bed's MAC in the code, etQrCode shows the MAC alone and the screen connects.
        scanned(s, "https://qr.example/d/" + BED);
        AppHost.idle(2000);
        assertEquals(BED, text(s.etQrCode));
        assertEquals(View.VISIBLE, s.vgItem.getVisibility());
        assertTrue(Bench.find(BED).linked());
        click(s.btnUpgrade);
        confirm();
        AppHost.idle(14000);
        assertEquals("2", Bench.find(BED).version);
        assertEquals(string(R.string.update_successed), toast());

        // Disconnect shows dis_connect, hides the item panel and releases the link.
        click(s.btnDisconnect);
        assertEquals(string(R.string.dis_connect), toast());
        assertEquals(View.GONE, s.vgItem.getVisibility());
        assertFalse(Bench.find(BED).linked());

        // No device answers to this MAC, so after 20000 ms the search gives up with
        // no_device_scanned.
        s.etScanMac.setText("AA:BB:CC:00:00:77");
        click(s.btnSearch);
        AppHost.idle(20000);
        assertEquals(string(R.string.no_device_scanned), hint());

        s.etScanMac.setText(BED);
        click(s.btnSearch);
        AppHost.idle(2000);
        leftWhileTheLogRuns(s.btnLog);
    }

    @Test
    public void scooterFs3BatteryCompartmentAndTFirmwareSettings() {
        Scooterfs3TestActivity s = open(Scooterfs3TestActivity.class, "1002");
        BenchDevice d = Bench.find(XM);
        s.etScanMac.setText(XM);
        click(s.btnSearch);
        AppHost.idle(2000);
        // btnModifyIp is hidden for the device's starting version.
        assertEquals(View.GONE, s.btnModifyIp.getVisibility());

        click(s.btnPopUp);
        assertEquals(string(R.string.battery_lock_info) + string(R.string.unlock_state), text(s.tvBatteryLockInfo));
        click(s.btnBatteryLock);
        assertEquals(string(R.string.battery_lock_info) + string(R.string.lock_state), text(s.tvBatteryLockInfo));
        click(s.btnBloomUnlock);
        assertEquals("unlocked", d.state.get("outLock3"));

        // With version 1T the firmware info read makes the IP button visible.
        d.version = "1T";
        click(s.btnFwInfo);
        AppHost.idle(1000);
        assertEquals(View.VISIBLE, s.btnModifyIp.getVisibility());
        click(s.btnModifyIp);
        View ip = dialog(s, ModifyIPDialog.class);
        ((TextView) ip.findViewById(R.id.et_ip)).setText("10.0.0.8");
        click(ip.findViewById(R.id.btn_modify));
        AppHost.idle(2000);
        assertTrue(text(s.tvFwInfo).contains("\nIP:10.0.0.8\n"));

        // an IP change cut off by the link going, then a firmware upgrade
        click(s.btnModifyIp);
        // performClick skips click's idle, so drop() cuts the link before the change can finish.
        // The search then reconnects, and the upgrade still brings version 2.
        dialog(s, ModifyIPDialog.class).findViewById(R.id.btn_modify).performClick();
        d.drop();
        AppHost.idle(1000);
        click(s.btnSearch);
        AppHost.idle(2000);
        click(s.btnUpgrade);
        confirm();
        AppHost.idle(12000);
        assertEquals("2", d.version);
        leftWhileTheLogRuns(s.btnLog);
    }

    @Test
    public void anUpgradedScooterNotFoundAgainAndAScreenLeftWhileItsLogRuns() {
        NBScooterToolActivity s = open(NBScooterToolActivity.class, "1004");
        BenchDevice d = Bench.find(NBC);
        s.etScanMac.setText(NBC);
        click(s.btnSearch);
        AppHost.idle(2000);
        click(s.btnUpgrade);
        confirm();
        AppHost.idle(2000);
        assertEquals("2", d.version);
        // After the upgrade the device is powered off. Within 31000 ms the screen shows
        // no_device_scanned, and no ProgressDialog is left showing.
        d.powerOff();
        AppHost.idle(31000);
        assertEquals(string(R.string.no_device_scanned), hint());
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            assertFalse(shown instanceof ProgressDialog && shown.isShowing());
        }

        // Turning the device back on lets a fresh search connect before the log run.
        d.on = true;
        click(s.btnSearch);
        AppHost.idle(2000);
        leftWhileTheLogRuns(s.btnLog);
    }

    @Test
    public void aMissingOrWrongKeyAndAScooterThatDoesNotAnswer() {
        NBScooterToolActivity s = open(NBScooterToolActivity.class, "1004");
        // An empty device key is refused at once with device_key_empty.
        s.etDeviceKey.setText("");
        s.etScanMac.setText(NBC);
        click(s.btnSearch);
        assertEquals(string(R.string.device_key_empty), toast());
        // With this key the search ends in get_key_error; the device is not left linked and the
        // item panel stays hidden.
        s.etDeviceKey.setText("BK004xyZ");
        click(s.btnSearch);
        AppHost.idle(2000);
        assertEquals(string(R.string.get_key_error), hint());
        assertFalse(Bench.find(NBC).linked());
        assertEquals(View.GONE, s.vgItem.getVisibility());

        // This device never answers. Lock ends in does_not_respond, the device records that it
        // gave no answer, and it stays unlocked.
        BenchDevice jammed = Bench.find("E5:00:00:00:00:03");
        s.etScanMac.setText(jammed.mac);
        s.etDeviceKey.setText("BK019xyz");
        click(s.btnSearch);
        AppHost.idle(2000);
        click(s.btnLock);
        assertEquals(string(R.string.does_not_respond), toast());
        assertTrue(jammed.heard.contains("no answer 22"));
        assertFalse(jammed.locked);
    }

    @Test
    public void noFirmwareFileAndARefusedTransfer() {
        // The extra settings are written after the customer is picked, so they override LOCK_FILE
        // and UPDATE_KEY.
        XMScooterToolActivity s = open(XMScooterToolActivity.class, "1002", "LOCK_FILE", "", "UPDATE_KEY", "U999");
        s.etScanMac.setText(XM);
        click(s.btnSearch);
        AppHost.idle(2000);
        click(s.btnUpgrade);
        // With an empty lock-file URL the upgrade stops at once with no_firmware_information.
        assertEquals(string(R.string.no_firmware_information), toast());

        click(s.btnModifyIp);
        View ip = dialog(s, ModifyIPDialog.class);
        ((TextView) ip.findViewById(R.id.et_ip)).setText("10.0.0.7");
        click(ip.findViewById(R.id.btn_modify));
        // The device refuses the IP change. The toast is instruction_error followed by 3, and the
        // device keeps its old IP.
        assertEquals(string(R.string.instruction_error) + 3, toast());
        assertEquals("127.0.0.1", Bench.find(XM).settings.get("IP"));
    }

    /**
     * Logs in, picks the customer as HomeActivity stores it (then the given settings, name and
     * value in turn), with Bluetooth and location on, and opens the screen once its files from
     * OSS are in.
     */
    static <T extends Activity> T open(Class<T> type, String customerId, String... settings) {
        AppHost.start();
        BluetoothAdapter.getDefaultAdapter().enable();
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        PickedCustomer.pick(customerId);
        SharedPreferencesUtil sp = SharedPreferencesUtil.getSp();
        // The QR code rules come from a separate addFile call with the stored token, so
        // PickedCustomer.pick must run before it.
        QrcodeBean rule = RetrofitUtils.getInstance().createService(ApiService.class)
                .addFile(customerId, sp.getSP("TOKEN")).blockingFirst().getData();
        sp.putSP("QRCODE_START", rule.getQrcodeStart());
        sp.putSP("QRCODE_END", rule.getQrcodeEnd());
        sp.putSP("QRCODE_LENGTH", rule.getQrcodeLength());
        // settings must come as name/value pairs, read two at a time: ("LOCK_FILE", "",
        // "UPDATE_KEY", "U999") gives i = 0 and 2. An odd count throws on the last name.
        for (int i = 0; i < settings.length; i += 2) {
            sp.putSP(settings[i], settings[i + 1]);
        }
        // tv_file reading qr_file followed by downloaded marks the screen's file download as done;
        // it is awaited for up to 10 s.
        T screen = AppHost.open(type);
        String downloaded = string(R.string.qr_file) + string(R.string.downloaded);
        assertTrue(AppHost.waitUntil(() -> downloaded.equals(text(screen.findViewById(R.id.tv_file))), 10000));
        return screen;
    }

    static void click(View view) {
        // The click fails unless the view is shown, so pressing a hidden button breaks the test
        // instead of quietly acting. The 300 ms idle lets the click's queued work run.
        assertTrue("shown: " + view, view.isShown());
        view.performClick();
        AppHost.idle(300);
    }

    static String text(View view) {
        // The view must be a TextView; buttons and edit fields qualify, and anything else throws
        // ClassCastException.
        return ((TextView) view).getText().toString();
    }

    static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    static String toast() {
        // Returns the toast's plain text only; unlike RelatedBusinessActivityTest.toast, it does
        // not look into a custom toast view.
        return ShadowToast.getTextOfLatestToast();
    }

    /** The message of the dialog shown last, or null when it is closed. */
    static String hint() {
        // A dismissed dialog can still be the latest one, so isShowing is checked. The result is
        // also null when the dialog has no android.R.id.message.
        Dialog d = ShadowDialog.getLatestDialog();
        TextView message = d == null || !d.isShowing() ? null : d.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /**
     * The latest dialog must be an androidx AlertDialog; any other type throws ClassCastException.
     */
    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Whether a transfer's progress dialog went up to the last of packs. */
    static boolean progressShown(int packs) {
        // Every dialog shown during the test is searched, dismissed or not. progressShown(6) looks
        // for max 6 with progress 5, since progress counts from 0.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof ProgressDialog && ((ProgressDialog) d).getMax() == packs
                    && ((ProgressDialog) d).getProgress() == packs - 1) {
                return true;
            }
        }
        return false;
    }

    /** The view of the dialog of this type that the screen shows. */
    static View dialog(Activity screen, Class<? extends Fragment> type) {
        // idle(0) runs pending work so a just-committed fragment transaction is applied. Only an
        // added fragment of the type counts, and requireView throws if it has no view.
        AppHost.idle(0);
        for (Fragment f : ((FragmentActivity) screen).getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.isAdded()) {
                return f.requireView();
            }
        }
        throw new AssertionError("not shown: " + type.getSimpleName());
    }

    /** Picks the device with this MAC in the scan list that the screen shows. */
    static void choose(Activity screen, String mac) {
        AppHost.idle(500);
        RecyclerView list = dialog(screen, ScanDialog.class).findViewById(R.id.rv_device);
        // The list is measured and laid out by hand at 1000 by 20000 so the RecyclerView creates
        // its rows; only rows it lays out can be found.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 20000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (mac.equals(text(row.findViewById(R.id.tv_mac)))) {
                click(row);
                return;
            }
        }
        throw new AssertionError("not in the scan list: " + mac);
    }

    /** Starts reading the device's log, then the screen is closed before its countdown ends. */
    static void leftWhileTheLogRuns(View btnLog) {
        // AppHost.stop comes while the log read is still counting down. The long idle afterwards
        // lets that countdown run out with the screen gone.
        click(btnLog);
        AppHost.idle(1000);
        AppHost.stop();
        AppHost.idle(240000);
    }

    /** The camera screen that the screen started reads this QR code. */
    static void scanned(Activity screen, String code) {
        // started() drains the queue and returns its last intent, which must be the camera screen.
        // The code is sent back under extra_scan_content.
        Intent camera = started();
        assertNotNull(camera);
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("extra_scan_content", code));
        AppHost.idle(300);
    }

    /** The screen the app started last. */
    static Intent started() {
        Intent last = null;
        // getNextStartedActivity removes each intent it returns, so after this loop the queue is
        // empty and a second call returns null.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            last = i;
        }
        return last;
    }

    /** Whether the OSS stand-in holds an uploaded log with this text. */
    static boolean uploaded(String log) {
        for (Map.Entry<String, byte[]> e : AppHost.oss().objects().entrySet()) {
            // Only keys under the log prefix count, and the whole object, decoded as UTF-8, must
            // equal the text.
            if (e.getKey().startsWith("omni-lock-logs/") && log.equals(new String(e.getValue(), StandardCharsets.UTF_8))) {
                return true;
            }
        }
        return false;
    }
}
