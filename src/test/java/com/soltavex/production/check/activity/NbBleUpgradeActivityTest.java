/*
 * Exercises the NB BLE upgrade screen under Robolectric. The usual path opens it with a MAC extra
 * and waits for the refresh toast. It then connects, picks a firmware type from a popup list and
 * waits for the download before upgrading. Success is judged by four things: the upgrade dialog's
 * maximum (the number of packs), a success toast, the screen finishing and the bench device
 * reporting version 2. The other tests check the refusals: no link, no type, a wrong BLE version,
 * a failed download and a refused update key.
 */
package com.soltavex.production.check.activity;

import static com.soltavex.production.check.activity.Worker.click;
import static com.soltavex.production.check.activity.Worker.confirm;
import static com.soltavex.production.check.activity.Worker.string;
import static com.soltavex.production.check.activity.Worker.text;
import static com.soltavex.production.check.activity.Worker.toast;
import static com.soltavex.production.check.activity.Worker.toasted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.soltavex.production.check.AppHost;
import com.soltavex.production.check.R;
import com.soltavex.production.check.network.ApiService;
import com.soltavex.production.check.network.RetrofitUtils;
import com.soltavex.production.check.utils.SharedPreferencesUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.bench.Bench;

/** The NB BLE upgrade screen, opened from the NB cable scooter screen (product scooter_nb_cable-lock) with the scooter's MAC. */
@RunWith(RobolectricTestRunner.class)
public class NbBleUpgradeActivityTest {
    private NbBleUpgradeActivity screen;

    @After
    public void tearDown() {
        // Runs after every test, even a failed one, so the host is always stopped.
        AppHost.stop();
    }

    private void open(String mac) {
        screen = AppHost.open(NbBleUpgradeActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), NbBleUpgradeActivity.class).putExtra("mac", mac));
        // The screen is used only after its refresh toast, waited for at most 10000 ms.
        assertTrue(AppHost.waitUntil(() -> toasted(R.string.refresh_success), 10000));
    }

    /** Connects, picks the first firmware type and waits for its file. */
    private void connectAndPickTheType() {
        click(screen, R.id.connect_device_btn);
        AppHost.idle(1000);
        click(screen, R.id.select_type_btn);
        // The type list sits in the latest popup window, not among the activity's views, so it is
        // found through the application's shadow.
        RecyclerView types = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.drop_down_list);
        click(Worker.row(types, 0));
        assertTrue(AppHost.waitUntil(() -> toasted(R.string.download_success), 10000));
    }

    private void upgrade(String mac, int packs) {
        click(screen, R.id.upgrade_btn);
        // The upgrade has to be confirmed in a dialog; three seconds are then allowed for all
        // packs.
        confirm();
        AppHost.idle(3000);
        // The dialog's maximum counts the packs sent, for example 1 in the BLE 5 test and 6 in the
        // BLE 4 test.
        assertEquals(packs, screen.getDialogUtils().firmwareUpgradDialog.getMax());
        assertEquals(string(R.string.update_successed), toast());
        assertTrue(screen.isFinishing());
        assertEquals("2", Bench.find(mac).version);
    }

    @Test
    public void bleVersion5UpgradesTheMainFirmwareByTheFileLength() {
        Worker.pick("1003");
        open("AA:BB:CC:00:00:03");
        connectAndPickTheType();
        // Picking the first type fills the device-type field with 0.
        assertEquals("0", text(screen, R.id.et_device_type));
        upgrade("AA:BB:CC:00:00:03", 1);
    }

    @Test
    public void bleVersion4UpgradesByTheUpdateKeyLength() {
        // The host is started by hand here because the login and addPlan calls run before
        // Worker.pick; the plan is added so that 1019 can then be picked.
        AppHost.start();
        String token = RetrofitUtils.getInstance().createService(ApiService.class)
                .login("worker@example.com", "e10adc3949ba59abbe56e057f20f883e").blockingFirst().getData().getToken();
        RetrofitUtils.getInstance().createService(ApiService.class).addPlan("PLAN-1019", token).blockingFirst();
        try {
            Worker.pick("1019");
            open("E5:00:00:00:00:03");
            connectAndPickTheType();
            assertEquals(0x22, screen.getDeviceType()); // the entry is labelled with the customer's type
            // The stored key is saved first so it can be put back after the refused attempt.
            String key = SharedPreferencesUtil.getSp().getSP("UPDATE_KEY");
            SharedPreferencesUtil.getSp().putSP("UPDATE_KEY", "U999"); // a length the scooter refuses
            click(screen, R.id.upgrade_btn);
            confirm();
            AppHost.idle(3000);
            assertEquals(string(R.string.upgrade_unsuccessful), toast());
            SharedPreferencesUtil.getSp().putSP("UPDATE_KEY", key);
            // Once the key is restored, the same connection upgrades in six packs.
            upgrade("E5:00:00:00:00:03", 6);
        } finally {
            // the server forgets the plan added here
            AppHost.serverDown();
            AppHost.serverUp();
        }
    }

    @Test
    public void aTypedMacIsConnectedAndAFailedDownloadIsNotSent() {
        Worker.pick("1003");
        screen = AppHost.open(NbBleUpgradeActivity.class); // no MAC handed over
        assertTrue(AppHost.waitUntil(() -> toasted(R.string.refresh_success), 10000));
        // The MAC is typed into the scan field because the intent carried none.
        Worker.type(screen, R.id.et_scan_mac, "AA:BB:CC:00:00:03");
        click(screen, R.id.connect_device_btn);
        AppHost.idle(1000);
        assertTrue(toasted(R.string.connection_succeeded));

        // The server is down only while the type is picked, so its firmware download fails; the
        // finally block brings the server back.
        AppHost.serverDown();
        try {
            click(screen, R.id.select_type_btn);
            RecyclerView types = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                    .getContentView().findViewById(R.id.drop_down_list);
            click(Worker.row(types, 0));
            // Waits until the hint differs from the plain download text, which marks the end of
            // the failed download.
            assertTrue(AppHost.waitUntil(() -> Worker.hint() != null && !string(R.string.download).equals(Worker.hint()), 10000));
            click(screen, R.id.upgrade_btn);
            // Upgrade is then refused because no firmware information was stored.
            assertEquals(string(R.string.no_firmware_information), toast());
        } finally {
            AppHost.serverUp();
        }
    }

    @Test
    public void noLinkNoTypeAndAnotherBleVersionAreRefused() {
        Worker.pick("1003");
        // BLE_VERSION 3 is stored before opening, so the last check has a wrong version to report.
        SharedPreferencesUtil.getSp().putSP("BLE_VERSION", "3");
        open("AA:BB:CC:00:00:03");
        // The checks come in order: link, then device type, then BLE version. Each step passes one
        // before the next refusal shows.
        click(screen, R.id.upgrade_btn);
        assertEquals(string(R.string.connect_device_first), toast());
        click(screen, R.id.connect_device_btn);
        AppHost.idle(1000);
        click(screen, R.id.upgrade_btn);
        assertEquals(string(R.string.please_select_the_device_type), toast());
        Worker.type(screen, R.id.et_device_type, "0");
        click(screen, R.id.upgrade_btn);
        assertEquals(String.format(string(R.string.ble_version_error), "3"), toast());
    }
}
