/*
 * Drives FwInfoActivity under Robolectric against the bench devices. setUp starts the app host,
 * opens the screen and waits until LitePal holds device rows. Each test then saves a device key,
 * connects through the bottom connect menu (QR scan or search list) and checks either the rows in
 * the screen's adapter, the menu and device-list screens, or the hints shown for bad input.
 * tearDown stops the host after each test, and the last test calls that stop itself to check that
 * it drops the link.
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
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.soltavex.production.check.AppHost;
import com.soltavex.production.check.R;
import com.soltavex.production.check.dialog.BottomConnectMenuDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.RobolectricTestRunner;

import com.soltavex.production.check.db.DeviceEntity;

import standin.bench.Bench;

/** The firmware-info tool: FwInfoActivity with its menu (FwMenuActivity) and device list (DeviceListActivity). */
@RunWith(RobolectricTestRunner.class)
public class FwToolScreensTest {
    private FwInfoActivity screen;

    @Before
    public void setUp() {
        AppHost.start();
        screen = Worker.open(FwInfoActivity.class);
        // Fails setUp if no DeviceEntity row is stored within 10000 ms, so every test starts with
        // a filled device table.
        assertTrue(AppHost.waitUntil(() -> LitePal.count(DeviceEntity.class) > 0, 10000));
    }

    @After
    public void tearDown() {
        AppHost.stop();
    }

    /**
     * The first btn_edit click opens the key field for typing and the second saves the key. The
     * first test checks that after the second click the field is no longer focusable.
     */
    private void key(String key) {
        click(screen, R.id.btn_edit);
        Worker.type(screen, R.id.et_key, key);
        click(screen, R.id.btn_edit);
    }

    /** Taps connect, then the menu's entry. */
    private void connectBy(int entry) {
        click(screen, R.id.btn_connect);
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (f instanceof BottomConnectMenuDialog) click(f.requireView().findViewById(entry));
        }
    }

    /**
     * Joins the adapter's item i as key=value. For example, the first row of device 06:01 reads
     * "VERSION=3.4".
     */
    private String row(int i) {
        FwInfoActivity.FwBean bean = screen.getAdapter().getItem(i);
        return bean.getKey() + "=" + bean.getValue();
    }

    @Test
    public void savesTheKeyConnectsByQrAndByScanAndListsTheInfo() {
        key("SC060key");
        assertFalse(screen.findViewById(R.id.et_key).isFocusable());
        connectBy(R.id.btn_scan_qr);
        Worker.scanned(screen, "C0:00:00:00:06:01");
        AppHost.idle(1000);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.vg_fw_info).getVisibility());
        assertEquals("VERSION=3.4", row(0));
        assertEquals("APN=cmnet", row(3));

        // After the disconnect, the second device is reached through the search list instead of a
        // QR scan, and its rows (VERSION 3.2, APN 3gnet) replace those of the first device.
        click(screen, R.id.btn_disconnect);
        connectBy(R.id.btn_search);
        choose(screen, "C0:00:00:00:06:02");
        AppHost.idle(1000);
        assertEquals("VERSION=3.2", row(0));
        assertEquals("APN=3gnet", row(3));
    }

    @Test
    public void theMenuShowsTheSettingsAndTheListTheQrFile() {
        key("SC060key");
        click(screen, R.id.btn_menu_detail);
        Activity menu = AppHost.follow();
        assertEquals("SC060key", text(menu, R.id.tv_device_key));
        assertEquals("60", text(menu, R.id.tv_device_type));
        assertEquals("C7qn", text(menu, R.id.tv_update_key));
        // The count label is the count string followed by ": 20", which matches the 20 rows the
        // device list shows below.
        assertEquals(string(R.string.count) + ": 20", text(menu, R.id.tv_device_num));
        click(menu, R.id.vg_device);
        Activity list = AppHost.follow();
        RecyclerView rows = list.findViewById(R.id.recycler_view);
        assertEquals(20, rows.getAdapter().getItemCount());
    }

    @Test
    public void aWrongKeyAnUnknownCodeAnotherDeviceAndAShortKeyAreReported() {
        key("4BKNwi77");
        connectBy(R.id.btn_scan_qr);
        Worker.scanned(screen, "C0:00:00:00:06:01");
        AppHost.idle(1000);
        // A key that does not match the device shows no hint dialog. The empty panel is shown and
        // the device stays unlinked.
        assertNull(hint());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.vg_empty).getVisibility());
        assertFalse(Bench.find("C0:00:00:00:06:01").linked());
        connectBy(R.id.btn_scan_qr);
        // An unknown code is reported at once, with no idle needed. The MAC scanned next belongs
        // to a key box and is reported as not supported.
        Worker.scanned(screen, "AA:BB:CC:00:00:99");
        assertEquals(string(R.string.no_associated_device_found), hint());
        connectBy(R.id.btn_scan_qr);
        Worker.scanned(screen, "AA:BB:CC:00:00:0D");
        AppHost.idle(1000);
        assertEquals(string(R.string.device_not_support), hint());

        // A five-character key is refused with a toast, and the connect button stays disabled.
        key("SC060");
        assertEquals(string(R.string.key_length_must_8), toast());
        assertFalse(screen.findViewById(R.id.btn_connect).isEnabled());
    }

    @Test
    public void aSecondQrConnectLetsTheFirstLinkGoAndLeavingClosesTheLink() {
        key("SC060key");
        connectBy(R.id.btn_scan_qr);
        Worker.scanned(screen, "C0:00:00:00:06:01");
        AppHost.idle(1000);
        // A second QR connect to 06:02 replaces the first link. After that, stopping the host
        // leaves 06:02 unlinked too.
        connectBy(R.id.btn_scan_qr);
        Worker.scanned(screen, "C0:00:00:00:06:02");
        AppHost.idle(1000);
        assertEquals("VERSION=3.2", row(0));
        assertFalse(Bench.find("C0:00:00:00:06:01").linked());
        AppHost.stop();
        assertFalse(Bench.find("C0:00:00:00:06:02").linked());
    }
}
