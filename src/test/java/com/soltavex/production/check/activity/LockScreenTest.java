/*
 * Base for the lock screens built on BLEBikeServiceProxy. open() stores the customer and its QR
 * rule, opens the screen and waits for the firmware file. The annotated tests then run once per
 * subclass screen: connecting, unlock and reset, upgrade, leaving the screen, and error reports.
 * The helpers click, type, scan and fill dialogs and then idle the looper. Subclasses supply
 * power() and may override upgradeEnd(). The three unannotated jobs run only where a subclass
 * overrides them with @Test.
 */
package com.soltavex.production.check.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.soltavex.production.check.AppHost;
import com.soltavex.production.check.R;
import com.soltavex.production.check.bean.QrcodeBean;
import com.soltavex.production.check.network.ApiService;
import com.soltavex.production.check.network.RetrofitUtils;
import com.soltavex.production.check.utils.SharedPreferencesUtil;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import standin.bench.Bench;
import standin.bench.BenchDevice;

/**
 * The lock screens on BLEBikeServiceProxy, opened as the app opens them once a worker has logged in
 * and picked the customer (its settings stored as HomeActivity stores them), against their lock of
 * the bench. The jobs all four screens have are tested here, once for each screen.
 */
abstract class LockScreenTest {
    final Application app = RuntimeEnvironment.getApplication();
    Activity screen;
    BenchDevice lock;

    /** The power the screen shows for the lock's state. */
    abstract String power();

    /** What the lock hears when the upgrade has ended: the end of upgrade mode, or its own restart. */
    String upgradeEnd() {
        return "end upgrade";
    }

    <T extends Activity> T open(Class<T> type, String customerId, String mac) {
        Worker.pick(customerId);
        ApiService api = RetrofitUtils.getInstance().createService(ApiService.class);
        QrcodeBean rule = api.addFile(customerId, SharedPreferencesUtil.getSp().getSP("TOKEN")).blockingFirst().getData();
        SharedPreferencesUtil.getSp().putSP("QRCODE_START", rule.getQrcodeStart());
        SharedPreferencesUtil.getSp().putSP("QRCODE_END", rule.getQrcodeEnd());
        SharedPreferencesUtil.getSp().putSP("QRCODE_LENGTH", rule.getQrcodeLength());
        lock = Bench.find(mac);
        T s = AppHost.open(type);
        screen = s;
        assertTrue(AppHost.waitUntil(() -> text(R.id.tv_file).endsWith(s(R.string.downloaded)), 10000));
        return s;
    }

    @After
    public void tearDown() {
        AppHost.stop();
    }

    @Test
    public void connectsByQrCodeScanListAndTypedCode() {
        // The QR content is a URL with the MAC inside its path, and the screen must still connect
        // to that lock.
        scanQr("https://q.example/d/" + lock.mac + "?v=1");
        assertConnected();
        assertEquals(power(), text(R.id.tv_power));
        assertTrue(text(R.id.tx_fw_info), text(R.id.tx_fw_info).contains("VERSION:" + lock.version));
        click(R.id.btn_disconnect);
        assertEquals(s(R.string.dis_connect), toast());
        // tv_mac reads select_mac + "=" + MAC + "," + connect or disconnect. After a disconnect,
        // the MAC part is empty.
        assertEquals(s(R.string.select_mac) + "=," + s(R.string.disconnect), text(R.id.tv_mac));
        assertEquals(View.GONE, screen.findViewById(R.id.vg_item).getVisibility());

        pickFromScanList(lock.mac);
        assertConnected();
        click(R.id.btn_disconnect);
        connectByCode(lock.mac);
        assertConnected();
    }

    private void assertConnected() {
        assertEquals(s(R.string.select_mac) + "=" + lock.mac + "," + s(R.string.connect), text(R.id.tv_mac));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.vg_item).getVisibility());
    }

    @Test
    public void unlocksAndResetsAcknowledgedAndPollsTheStatus() {
        // The lock is closed first so the unlock changes its state. The status line shows 0 and
        // the lock's openAt.
        lock.closeByHand();
        connectByCode(lock.mac);
        click(R.id.btn_unlock);
        assertFalse(lock.locked);
        assertEquals(s(R.string.unlocked_successfully), toast());
        assertEquals(String.format(s(R.string.unlock_status), 0, lock.state.get("openAt")), text(R.id.tv_open_info));
        assertTrue(lock.heard.contains("open ack"));
        lock.heard.clear();
        // A second unlock while the lock is open only toasts unlocked, and sends nothing to the
        // lock.
        click(R.id.btn_unlock);
        assertEquals(s(R.string.unlocked), toast());
        assertFalse(lock.heard.contains("open"));

        lock.closeByHand();
        AppHost.idle(500);
        // A hand close is answered with just "close ack".
        assertEquals(Collections.singletonList("close ack"), lock.heard);
        assertEquals(s(R.string.locked_successfully), toast());
        lock.heard.clear();
        click(R.id.btn_reset);
        // Reset shows 0xFFFFFFFF as the open time, and the lock hears open and then open ack.
        assertEquals(String.format(s(R.string.unlock_status), 0, 0xFFFFFFFFL), text(R.id.tv_open_info));
        assertEquals(Arrays.asList("open", "open ack"), lock.heard);

        lock.closeByHand();
        lock.battery = 50;
        lock.voltage = 11000;
        lock.version = "1.9";
        // Changes battery, voltage and version, then idles 60000 ms. The power line must follow,
        // so the screen's status poll has run within that time.
        AppHost.idle(60000);
        assertEquals(power(), text(R.id.tv_power));
        click(R.id.btn_fw_info);
        assertTrue(text(R.id.tx_fw_info).contains("VERSION:1.9"));
    }

    @Test
    public void upgradesTheFirmwareThenShowsTheNewVersionAndShutsDown() {
        connectByCode(lock.mac);
        // After confirming, 700 ms is enough for the transfer: the version becomes "2",
        // upgradeEnd() is heard, and the progress dialog stops at max - 1 and is hidden.
        click(R.id.btn_upgrade);
        Worker.confirm();
        AppHost.idle(700);
        assertEquals("2", lock.version);
        assertTrue(lock.heard.contains(upgradeEnd()));
        ProgressDialog progress = transferProgress();
        assertEquals(progress.getMax() - 1, progress.getProgress());
        assertFalse(progress.isShowing());
        // After 12000 ms, the screen is linked again and shows version 2, and the please-wait
        // dialog is hidden.
        AppHost.idle(12000);
        assertConnected();
        assertTrue(text(R.id.tx_fw_info).contains("VERSION:2"));
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof ProgressDialog && s(R.string.please_wait_while_upgrading).contentEquals(shadowOf((ProgressDialog) d).getMessage())) {
                assertFalse(d.isShowing());
            }
        }

        click(R.id.btn_close);
        assertTrue(lock.heard.contains("shutdown"));
        assertFalse(lock.on);
        assertEquals(s(R.string.select_mac) + "=," + s(R.string.disconnect), text(R.id.tv_mac));
    }

    @Test
    public void leavingTheScreenStopsTheStatusPollAndTheLogCountdown() {
        connectByCode(lock.mac);
        if (screen.findViewById(R.id.btn_log) != null) {
            click(R.id.btn_log);
            lock.addLog("gps lost");
            AppHost.idle(500);
        }
        // After leaving the screen and idling four minutes, nothing may remain scheduled on the
        // main looper, whether the status poll or the log countdown.
        AppHost.stop();
        AppHost.idle(240000);
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    /** The progress dialog of the upgrade. */
    private ProgressDialog transferProgress() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof ProgressDialog && s(R.string.dlg_upgrading).contentEquals(shadowOf((ProgressDialog) d).getTitle())) {
                return (ProgressDialog) d;
            }
        }
        throw new AssertionError("no transfer progress");
    }

    @Test
    public void reportsUnknownCodesAMissingDeviceAWrongKeyAnUnlockTimeoutAndAnotherService() {
        // The same unknown code toasts no_found_device when typed, but shows the
        // no_associated_device_found hint when scanned.
        connectByCode("AA:BB:CC:00:00:44");
        assertEquals(s(R.string.no_found_device), toast());
        scanQr("AA:BB:CC:00:00:44");
        assertEquals(s(R.string.no_associated_device_found), hint());

        // With a wrong key, the screen hints failed_to_get_the_key within 5000 ms, the lock hears
        // "key refused", and the link is dropped. The real key is restored afterwards.
        String key = lock.key;
        lock.key = "BK000bad";
        connectByCode(lock.mac);
        AppHost.idle(5000);
        assertEquals(s(R.string.failed_to_get_the_key), hint());
        assertTrue(lock.heard.contains("key refused"));
        assertFalse(lock.linked());

        lock.key = key;
        lock.closeByHand();
        // A jammed lock makes the unlock time out after 5000 ms, but the link is kept.
        lock.jammed = true;
        connectByCode(lock.mac);
        click(R.id.btn_unlock);
        AppHost.idle(5000);
        assertEquals(s(R.string.unlock_timeout), toast());
        assertTrue(lock.linked());

        click(R.id.btn_disconnect);
        // With the lock off, the search ends in a no_device_scanned hint within 10000 ms.
        lock.on = false;
        connectByCode(lock.mac);
        AppHost.idle(10000);
        assertEquals(s(R.string.no_device_scanned), hint());

        // Picks a lock of the other kind: 09 when this lock's kind is horselock-ble, otherwise 05.
        // Its missing service is reported, and the item panel stays hidden.
        pickFromScanList("horselock-ble".equals(lock.kind) ? "AA:BB:CC:00:00:09" : "AA:BB:CC:00:00:05");
        assertEquals(s(R.string.service_no_found), hint());
        assertEquals(View.GONE, screen.findViewById(R.id.vg_item).getVisibility());
    }

    /** IP and APN changed in their dialogs; the lights. */
    void modifiesIpAndApnAndSwitchesTheLights() {
        connectByCode(lock.mac);
        click(R.id.btn_light_on_tv);
        assertEquals("on", lock.state.get("light"));
        click(R.id.btn_light_off_tv);
        assertEquals("off", lock.state.get("light"));
        click(R.id.btn_modify_ip);
        assertEquals(lock.settings.getOrDefault("IP", ""), ((TextView) fragmentView("ModifyIPDialog").findViewById(R.id.et_ip)).getText().toString());
        dialog("ModifyIPDialog", R.id.btn_modify, R.id.et_ip, "10.0.0.7", R.id.et_port, "9999");
        assertEquals(s(R.string.modify_success), toast());
        click(R.id.btn_modify_apn);
        dialog("ModifyAPNDialog", R.id.btn_modify, R.id.et_apn, "iot.bench", R.id.et_user, "u1");
        AppHost.idle(2000);
        assertEquals("10.0.0.7", lock.settings.get("IP"));
        assertEquals("9999", lock.settings.get("PORT"));
        assertEquals("iot.bench", lock.settings.get("APN"));
        assertEquals("u1", lock.settings.get("USER"));
        assertTrue(text(R.id.tx_fw_info), text(R.id.tx_fw_info).contains("IP:10.0.0.7\t\nPORT:9999\t\n"));
        assertTrue(text(R.id.tx_fw_info).contains("APN:iot.bench\t\n"));
    }

    /** Each button of the external control dialog; the car information, polled until confirmed. */
    void controlsTheExternalLocksAndShowsTheCarInformation() {
        connectByCode(lock.mac);
        int[] buttons = {R.id.btn_battery_unlock, R.id.btn_bloom_unlock, R.id.btn_wheel_unlock, R.id.btn_helemt_unlock,
                R.id.btn_battery_lock, R.id.btn_bloom_lock, R.id.btn_wheel_lock};
        String[] states = {"out1 open", "out3 open", "out2 open", "out8 open", "out1 locked", "out3 locked", "out2 locked"};
        for (int i = 0; i < buttons.length; i++) {
            click(R.id.btn_external_control);
            dialog("ExternalControlDialog", buttons[i]);
            String[] state = states[i].split(" ");
            assertEquals(states[i], state[1], lock.state.get(state[0]));
        }

        // speedMode 3 shows as high_speed, and speed 152 shows as 15.2km/h. The change to 203
        // shows within 1000 ms, so the hint is refreshed by polling. After confirm, no car info
        // request follows for 3000 ms.
        lock.state.put("speedMode", "3");
        lock.state.put("speed", "152");
        click(R.id.btn_get_electric_car_information);
        assertTrue(hint(), hint().startsWith(s(R.string.battery_percentage) + ": " + lock.battery + "%\n"
                + s(R.string.current_mode) + ": " + s(R.string.high_speed) + "\n" + s(R.string.current_speed) + ": 15.2km/h\n"));
        lock.state.put("speed", "203");
        AppHost.idle(1000);
        assertTrue(hint().contains(": 20.3km/h\n"));
        Worker.confirm();
        lock.heard.clear();
        AppHost.idle(3000);
        assertEquals(null, hint());
        assertFalse(lock.heard.contains("car info"));
    }

    /** The log: the lines the lock kept and those it writes meanwhile, uploaded after four minutes. */
    void readsAndUploadsTheLog() {
        connectByCode(lock.mac);
        click(R.id.btn_log);
        assertTrue(lock.logging);
        lock.addLog("gps lost");
        AppHost.idle(240000);
        assertTrue(AppHost.waitUntil(() -> s(R.string.log_file_upload_succeeded).equals(toast()), 10000));
        AppHost.idle(500);
        assertFalse(lock.logging);
        assertFalse(lock.linked());
    }

    String text(int id) {
        return Worker.text(screen, id);
    }

    String s(int id) {
        return app.getString(id);
    }

    /**
     * Every click idles 200 ms so that replies from the bench lock are handled before the next
     * assertion.
     */
    void click(int id) {
        Worker.click(screen, id);
        AppHost.idle(200);
    }

    /** Types the device's code (the QR file keys a device by its MAC) and searches. */
    void connectByCode(String code) {
        Worker.type(screen, R.id.et_qr_code, code);
        click(R.id.btn_search);
        AppHost.idle(2000);
    }

    void pickFromScanList(String mac) {
        click(R.id.btn_scan_device);
        Worker.choose(screen, mac);
        AppHost.idle(2000);
    }

    /** Scans a QR code with the camera screen. */
    void scanQr(String content) {
        click(R.id.btn_scan);
        Worker.scanned(screen, content);
        AppHost.idle(2000);
    }

    /** Fills in the fields of the dialog shown under the tag (id, text, id, text...) and clicks button. */
    void dialog(String tag, int button, Object... fields) {
        View view = fragmentView(tag);
        for (int i = 0; i < fields.length; i += 2) {
            Worker.edit(view, (Integer) fields[i], (String) fields[i + 1]);
        }
        Worker.click(view.findViewById(button));
        AppHost.idle(700);
    }

    /**
     * If no fragment carries the tag, the cast gives null and requireView throws
     * NullPointerException.
     */
    private View fragmentView(String tag) {
        return ((DialogFragment) ((FragmentActivity) screen).getSupportFragmentManager().findFragmentByTag(tag)).requireView();
    }

    static String toast() {
        return Worker.toast();
    }

    static String hint() {
        return Worker.hint();
    }
}
