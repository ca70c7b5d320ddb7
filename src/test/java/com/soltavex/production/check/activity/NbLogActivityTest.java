/*
 * Tests the NB log screen. It is opened with or without a MAC, connects with the key in its field,
 * and then opens, reads, closes and clears the device log. Log lines are read back from the
 * LogAdapter behind the log_list RecyclerView and compared with what the bench device holds. Every
 * test picks the same customer in setUp and stops the host in tearDown.
 */
package com.soltavex.production.check.activity;

import static com.soltavex.production.check.activity.Worker.click;
import static com.soltavex.production.check.activity.Worker.string;
import static com.soltavex.production.check.activity.Worker.toast;
import static com.soltavex.production.check.activity.Worker.toasted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.soltavex.production.check.AppHost;
import com.soltavex.production.check.R;
import com.soltavex.production.check.adapter.LogAdapter;
import com.soltavex.production.check.bean.LogBean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.bench.Bench;
import standin.bench.BenchDevice;

/** The NB log screen, opened from the NB cable-lock scooter screen (customer 1003) with the scooter's MAC. */
@RunWith(RobolectricTestRunner.class)
public class NbLogActivityTest {
    private NbLogActivity screen;

    @Before
    public void setUp() {
        Worker.pick("1003");
    }

    @After
    public void tearDown() {
        AppHost.stop();
    }

    private void open(String mac) {
        screen = AppHost.open(NbLogActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), NbLogActivity.class).putExtra("mac", mac));
    }

    private List<String> lines() {
        List<String> lines = new ArrayList<>();
        // Copies each LogBean's text out of the adapter in display order, so a test can compare it
        // with a plain list.
        for (LogBean b : ((LogAdapter) ((RecyclerView) screen.findViewById(R.id.log_list)).getAdapter()).getData()) {
            lines.add(b.getLogString());
        }
        return lines;
    }

    @Test
    public void opensTheLogTakesItsLinesClosesAndClears() {
        BenchDevice scooter = Bench.find("AA:BB:CC:00:00:03");
        open(scooter.mac);
        click(screen, R.id.connect_device_btn);
        AppHost.idle(1000);
        assertTrue(toasted(R.string.connection_succeeded));
        click(screen, R.id.open_log_btn);
        assertEquals(string(R.string.open_log), toast());
        // A line added on the device after the log is opened shows up within 300 ms, after the
        // four lines the device already held.
        scooter.addLog("nb: csq 18");
        AppHost.idle(300);
        assertEquals(Arrays.asList("boot v1", "nb: attach ok", "nb: csq 21", "coap: report sent", "nb: csq 18"), lines());

        click(screen, R.id.close_log_btn);
        assertEquals(string(R.string.close_log), toast());
        // Closing the log also stops logging on the device itself.
        assertFalse(scooter.logging);
        click(screen, R.id.clear_log_btn);
        // Clear empties the list on screen.
        assertTrue(lines().isEmpty());
    }

    @Test
    public void aMacTypedInIsConnected() {
        screen = AppHost.open(NbLogActivity.class); // no MAC handed over
        Worker.type(screen, R.id.et_scan_mac, "AA:BB:CC:00:00:03");
        click(screen, R.id.connect_device_btn);
        AppHost.idle(1000);
        assertTrue(toasted(R.string.connection_succeeded));
    }

    @Test
    public void noLinkNoKeyAnotherKeyAndNoDeviceAreReported() {
        open("AA:BB:CC:00:00:0E");
        // Opening the log before any link is refused first.
        click(screen, R.id.open_log_btn);
        assertEquals(string(R.string.connect_device_first), toast());
        Worker.type(screen, R.id.et_ble_key, "");
        // An empty key is refused before any connection is tried, so no idle is needed before the
        // toast.
        click(screen, R.id.connect_device_btn);
        assertEquals(string(R.string.bluetooth_key_cannot_be_empty), toast());
        // A key that does not fit lets the connect run but ends disconnected.
        Worker.type(screen, R.id.et_ble_key, "BK003xyz");
        click(screen, R.id.connect_device_btn);
        AppHost.idle(1000);
        assertEquals(string(R.string.dis_connect), toast());

        // No bench device has this MAC; the 31000 ms idle lets the search give up and report
        // device_not_found.
        open("AA:BB:CC:00:00:99");
        click(screen, R.id.connect_device_btn);
        AppHost.idle(31000);
        assertEquals(string(R.string.device_not_found), toast());
    }
}
