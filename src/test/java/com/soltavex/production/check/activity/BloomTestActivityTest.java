/*
 * Robolectric tests that drive BloomTestActivity through its own views against Bench locks. Each
 * test picks customer 1007 with pick and opens the screen with open, which waits for the QR file
 * to settle as downloaded or not. The test then connects by a typed code (search), a camera result
 * (scan) or the scan list (pickInList). It checks both the screen's views and what the BenchDevice
 * heard, using last and shown. setUp starts AppHost and turns Bluetooth on, and tearDown stops
 * AppHost, so no link or dialog carries over into the next test. Timing rests on fixed
 * AppHost.idle delays after each action.
 */
package com.soltavex.production.check.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.soltavex.production.check.AppHost;
import com.soltavex.production.check.R;
import com.soltavex.production.check.dialog.Device;
import com.soltavex.production.check.dialog.DeviceAdapter;
import com.soltavex.production.check.utils.SharedPreferencesUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import standin.bench.Bench;
import standin.bench.BenchDevice;

/** The cable lock screen (cable_lock) against the bench's cable locks; PersonalTestActivityTest
 *  takes the personal lock screen's own paths. */
@RunWith(RobolectricTestRunner.class)
public class BloomTestActivityTest {
    /**
     * LOCK lies inside the QR range that pick stores; the tests reach KEYLESS through the scan
     * list, where it connects without having a key of its own.
     */
    static final String LOCK = "AA:BB:CC:00:00:07";
    static final String KEYLESS = "D0:00:00:00:03:02";

    @Before
    public void setUp() {
        AppHost.start();
        // Search needs Bluetooth on; with it off the screen asks to enable it instead, as
        // searchWithBluetoothOffAsksToTurnItOn shows.
        BluetoothAdapter.getDefaultAdapter().enable();
    }

    @After
    public void tearDown() {
        AppHost.stop();
    }

    /** The customer picked on Home, with the QR rule that Home fetches for it. */
    static void pick(String customerId) {
        PickedCustomer.pick(customerId);
        SharedPreferencesUtil sp = SharedPreferencesUtil.getSp();
        // A typed or scanned MAC is matched against this start-to-end range. LOCK ends in 07,
        // which lies between 00 and FF. AA:BB:CC:00:00:99 also lies in the range but has no
        // device, so it yields no_found_device rather than a rule failure.
        sp.putSP("QRCODE_START", "AA:BB:CC:00:00:00");
        sp.putSP("QRCODE_END", "AA:BB:CC:00:00:FF");
        // 17 is the length of a colon-separated MAC: six pairs of hex digits plus five colons, as
        // in "AA:BB:CC:00:00:07".
        sp.putSP("QRCODE_LENGTH", "17");
    }

    /** Opens the screen and waits until its QR file is downloaded (or not). */
    static <T extends FragmentActivity> T open(Class<T> type, int fileState) {
        T a = AppHost.open(type);
        // The expected text joins the qr_file label and the state string, for example downloaded
        // or not_downloaded. waitUntil polls for up to 10000 ms, and the assert fails the test if
        // the text never matches.
        String state = a.getString(R.string.qr_file) + a.getString(fileState);
        TextView tvFile = a.findViewById(R.id.tv_file);
        assertTrue(AppHost.waitUntil(() -> tvFile.getText().toString().equals(state), 10000));
        return a;
    }

    /** Types the code (a MAC) and presses search; lets the key check run. */
    static void search(FragmentActivity a, String code) {
        ((TextView) a.findViewById(R.id.et_qr_code)).setText(code);
        a.findViewById(R.id.btn_search).performClick();
        // 1500 ms gives the connection and the key check time to finish before the caller asserts
        // on the lock or the views.
        AppHost.idle(1500);
    }

    /** Scans a QR code with the camera screen the app starts. */
    static void scan(FragmentActivity a, String content) {
        a.findViewById(R.id.btn_scan).performClick();
        AppHost.idle(0);
        // The scan button starts the camera for a result. The camera is not run; its reply is fed
        // back with the scanned text under "extra_scan_content", as the screen reads it.
        Intent camera = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("extra_scan_content", content));
        AppHost.idle(1500);
    }

    /** Opens the scan list and picks the device with the MAC. */
    static void pickInList(FragmentActivity a, String mac) {
        a.findViewById(R.id.btn_scan_device).performClick();
        AppHost.idle(400);
        // The scan list is a DialogFragment found by its tag "ScanDialog", and its rows come from
        // DeviceAdapter's data.
        DialogFragment dialog = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("ScanDialog");
        RecyclerView list = dialog.requireView().findViewById(R.id.rv_device);
        List<Device> devices = ((DeviceAdapter) list.getAdapter()).getData();
        for (int i = 0; i < devices.size(); i++) {
            if (devices.get(i).getDevice().getAddress().equals(mac)) {
                // A RecyclerView only builds holders for rows that are laid out, so the row is
                // scrolled into view and laid out before its holder is fetched and clicked. A MAC
                // that is not in the list clicks nothing.
                list.scrollToPosition(i);
                AppHost.idle(0);
                list.findViewHolderForAdapterPosition(i).itemView.performClick();
            }
        }
        AppHost.idle(1500);
    }

    static String last(BenchDevice d) {
        // Returns the most recent message the device heard, or null when it heard nothing; a null
        // result shows that nothing reached the lock.
        return d.heard.isEmpty() ? null : d.heard.get(d.heard.size() - 1);
    }

    /** The message of the dialog shown last, or null when it is closed. */
    static String shown() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Reads the standard AlertDialog message view, android.R.id.message, but only while the
        // latest dialog is still showing.
        return d.isShowing() ? ((TextView) d.findViewById(android.R.id.message)).getText().toString() : null;
    }

    static void click(View v) {
        v.performClick();
        AppHost.idle(100);
    }

    @Test
    public void typedMacConnectsChecksTheKeyKeepsAliveAndDisconnects() {
        pick("1007");
        BloomTestActivity a = open(BloomTestActivity.class, R.string.downloaded);
        search(a, LOCK);
        BenchDevice d = Bench.find(LOCK);
        assertEquals("key checked", last(d));
        assertEquals(a.getString(R.string.device_connection), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, a.vgItem.getVisibility());
        assertEquals("本地是否有key: true, key是否已验证: true, 开锁模式: 仅app", a.tvFwInfo.getText().toString());
        // Idling 5000 ms lets the screen send at least one keep-alive, so the last thing heard
        // moves from "key checked" to "heartbeat".
        AppHost.idle(5000);
        assertEquals("heartbeat", last(d));

        click(a.btnDisconnect);
        assertFalse(d.linked());
        assertEquals(View.GONE, a.vgItem.getVisibility());
        // On disconnect the screen clears its MAC text to "MAC=,Disconnected" and hides the item
        // group.
        assertEquals("MAC=,Disconnected", a.tvMac.getText().toString());
    }

    @Test
    public void unlockUnlockAtTimeAndClose() {
        pick("1007");
        BloomTestActivity a = open(BloomTestActivity.class, R.string.downloaded);
        search(a, LOCK);
        BenchDevice d = Bench.find(LOCK);
        click(a.btnUnlock);
        assertEquals("unlock", last(d));
        assertFalse(d.locked);
        click(a.btnClose);
        assertTrue(d.locked);
        click(a.btnUnlockTimestamp);
        assertFalse(d.locked);
        // The lock stores unlockTime in seconds. The delta of 2 lets the check pass when a second
        // boundary falls between the click and the read.
        assertEquals(System.currentTimeMillis() / 1000, Long.parseLong(d.state.get("unlockTime")), 2);
    }

    @Test
    public void appAndButtonThenAppOnly() {
        pick("1007");
        BloomTestActivity a = open(BloomTestActivity.class, R.string.downloaded);
        search(a, LOCK);
        BenchDevice d = Bench.find(LOCK);
        click(a.btnAppBtn);
        assertEquals("button", d.state.get("mode"));
        assertEquals("本地是否有key: true, key是否已验证: true, 开锁模式: app + 按钮", a.tvFwInfo.getText().toString());
        click(a.btnOnlyApp);
        assertEquals("app", d.state.get("mode"));
        assertEquals("本地是否有key: true, key是否已验证: true, 开锁模式: 仅app", a.tvFwInfo.getText().toString());
    }

    @Test
    public void aLockWithoutKeyFromTheScanListTakesTheScreensKey() {
        pick("1007");
        BloomTestActivity a = open(BloomTestActivity.class, R.string.downloaded);
        pickInList(a, KEYLESS);
        BenchDevice d = Bench.find(KEYLESS);
        // KEYLESS had no key, so connecting writes the screen's key "01020304" to it. The firmware
        // line then reports a key as present and verified, and the unlock works.
        assertEquals("key written", last(d));
        assertEquals("01020304", d.key);
        assertEquals(KEYLESS, a.tvMac.getText().toString());
        assertEquals("本地是否有key: true, key是否已验证: true, 开锁模式: app + 按钮", a.tvFwInfo.getText().toString());
        click(a.btnUnlock);
        assertFalse(d.locked);
    }

    @Test
    public void aLockThatDropsAfterAnotherWasPickedLeavesTheOtherLinked() {
        pick("1007");
        BloomTestActivity a = open(BloomTestActivity.class, R.string.downloaded);
        search(a, LOCK);
        pickInList(a, KEYLESS);
        // After the second lock is picked, the first lock dropping its link must not close the
        // link to KEYLESS.
        Bench.find(LOCK).drop();
        AppHost.idle(500);
        assertTrue(Bench.find(KEYLESS).linked());
    }

    @Test
    public void deniedCameraShowsAHint() {
        pick("1007");
        BloomTestActivity a = open(BloomTestActivity.class, R.string.downloaded);
        // With the camera denied, the scan click leads to an activity that asks for the
        // permission, reached through AppHost.follow. The test answers that request with
        // PERMISSION_DENIED and expects the no_camera_permission dialog.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        click(a.btnScan);
        Activity ask = AppHost.follow();
        ShadowActivity.PermissionsRequest request = shadowOf(ask).getLastRequestedPermission();
        ask.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        AppHost.idle(0);
        assertEquals(a.getString(R.string.no_camera_permission), shown());
    }

    @Test
    public void codesThatMatchNoDevice() {
        pick("1007");
        BloomTestActivity a = open(BloomTestActivity.class, R.string.downloaded);
        search(a, "AA:BB:CC:00:00:99");
        assertEquals(a.getString(R.string.no_found_device), ShadowToast.getTextOfLatestToast());
        // Empty scan content gives the qr_code_empty dialog; it is dismissed before the next scan.
        scan(a, "");
        assertEquals(a.getString(R.string.qr_code_empty), shown());
        ShadowDialog.getLatestDialog().dismiss();
        scan(a, "AA:BB:CC:00:00:99");
        assertEquals(a.getString(R.string.no_associated_device_found), shown());
        assertFalse(Bench.find(LOCK).linked());
    }

    @Test
    public void withoutTheQrFileNothingIsFoundUntilTheDownloadIsRetried() {
        pick("1007");
        // An expired token and no active network make the download fail. This leaves
        // not_downloaded and a dialog asking to turn on data, and a scan then reports
        // no_qr_code_file_downloaded instead of searching.
        SharedPreferencesUtil.getSp().putSP("TOKEN", "expired");
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        BloomTestActivity a = open(BloomTestActivity.class, R.string.not_downloaded);
        AlertDialog failed = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.please_turn_on_cellular_data_or_wifi), shown());
        failed.dismiss();
        scan(a, LOCK);
        assertEquals(a.getString(R.string.no_qr_code_file_downloaded), shown());

        // The customer and QR rule are written again, then the saved failure dialog is reshown and
        // its positive button retries the download. The typed search works only after the file
        // shows as downloaded.
        pick("1007");
        failed.show();
        failed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String downloaded = a.getString(R.string.qr_file) + a.getString(R.string.downloaded);
        assertTrue(AppHost.waitUntil(() -> a.tvFile.getText().toString().equals(downloaded), 10000));
        search(a, LOCK);
        assertEquals("key checked", last(Bench.find(LOCK)));
    }

    @Test
    public void aLockThatDoesNotAnswer() {
        pick("1007");
        BloomTestActivity a = open(BloomTestActivity.class, R.string.downloaded);
        // The lock stays silent, so the connect dialog stays up until the 30000 ms idle has
        // passed. The screen then closes the dialog and falls back to the disconnected state.
        Bench.find(LOCK).on = false;
        search(a, LOCK);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        AppHost.idle(30000);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("MAC=,Disconnected", a.tvMac.getText().toString());
        assertEquals(View.GONE, a.vgItem.getVisibility());
    }

    @Test
    public void searchWithBluetoothOffAsksToTurnItOn() {
        pick("1007");
        BloomTestActivity a = open(BloomTestActivity.class, R.string.downloaded);
        BluetoothAdapter.getDefaultAdapter().disable();
        search(a, LOCK);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(a).getNextStartedActivityForResult().intent.getAction());
        // With Bluetooth off the lock heard nothing at all, so last returns null.
        assertNull(last(Bench.find(LOCK)));
    }
}
