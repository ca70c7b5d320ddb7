/*
 * Opening FwInfoActivity makes the app compare its stored QR version with the server's. A newer
 * version replaces the DeviceEntity rows in LitePal with the server's device list and stores one
 * QrVersionEntity. An equal version leaves both the rows and the date as they were. AppHost is
 * started before each test and stopped after it.
 */
package com.soltavex.production.check.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.soltavex.production.check.AppHost;
import com.soltavex.production.check.activity.FwInfoActivity;
import com.soltavex.production.check.db.DeviceEntity;
import com.soltavex.production.check.db.QrVersionEntity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.RobolectricTestRunner;

/** The QR-file version check that the firmware-info tool runs when it opens. */
@RunWith(RobolectricTestRunner.class)
public class ToolServiceTest {

    @Before
    public void setUp() {
        AppHost.start();
    }

    @After
    public void tearDown() {
        AppHost.stop();
    }

    @Test
    public void aNewerQrFileReplacesTheDeviceRowsAndAnEqualOneChangesNothing() {
        // This local row is missing from the server's list, so its removal shows the rows were
        // replaced, not merged.
        new DeviceEntity("OLD-QR", "860000000000999", "AA:BB:CC:00:00:99").save();
        AppHost.open(FwInfoActivity.class);
        assertTrue(AppHost.waitUntil(() -> LitePal.count(QrVersionEntity.class) == 1, 10000));
        QrVersionEntity version = LitePal.findAll(QrVersionEntity.class).get(0);
        assertEquals(1, version.getVersion());
        int devices = AppHost.server().data().getAsJsonArray("devices").size();
        // The row count equals the server's devices array, so only server rows remain.
        assertEquals(devices, LitePal.count(DeviceEntity.class));
        assertNull(LitePal.where("qrCode=?", "OLD-QR").findFirst(DeviceEntity.class));
        // For this device the QR code is the MAC itself.
        DeviceEntity device = LitePal.where("qrCode=?", "AA:BB:CC:00:00:03").findFirst(DeviceEntity.class);
        assertEquals("860000000000003", device.getImei());
        assertEquals("AA:BB:CC:00:00:03", device.getMac());

        new DeviceEntity("KEPT-QR", "860000000000998", "AA:BB:CC:00:00:98").save();
        AppHost.open(FwInfoActivity.class);
        // Nothing observable marks the end of an unchanged check, so this simply waits the full 2
        // seconds.
        AppHost.waitUntil(() -> false, 2000);
        assertEquals(devices + 1, LitePal.count(DeviceEntity.class));
        assertEquals(version.getDate(), LitePal.findAll(QrVersionEntity.class).get(0).getDate());
    }
}
