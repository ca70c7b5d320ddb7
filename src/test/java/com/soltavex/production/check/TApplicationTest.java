/*
 * Checks that Robolectric builds the manifest's application as TApplication and that its startup
 * leaves the expected state: getAppContext returns that same instance, the notification channels
 * "use" and "push" exist, and the LitePal database accepts DeviceEntity rows. The database part
 * saves one row alone and one through saveAll, reads one back by qrCode, counts two rows both by
 * findAll and by count, and ends with none after deleteAll.
 */
package com.soltavex.production.check;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.soltavex.production.check.db.DeviceEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TApplicationTest {

    @Test
    public void startsFromTheManifestWithChannelsAndDatabase() {
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof TApplication);
        assertEquals(app, TApplication.getAppContext());

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(notifications.getNotificationChannel("use"));
        assertNotNull(notifications.getNotificationChannel("push"));

        new DeviceEntity("QR-1", "860000000000001", "AA:BB:CC:00:00:01").save();
        LitePal.saveAll(Arrays.asList(new DeviceEntity("QR-2", "860000000000002", "AA:BB:CC:00:00:02")));
        // The placeholder is bound to QR-2, so this finds the row saved through saveAll, not the
        // first one.
        DeviceEntity found = LitePal.where("qrCode=?", "QR-2").findFirst(DeviceEntity.class);
        assertEquals("AA:BB:CC:00:00:02", found.getMac());
        List<DeviceEntity> all = LitePal.findAll(DeviceEntity.class);
        assertEquals(2, all.size());
        assertEquals(2, LitePal.count(DeviceEntity.class));
        LitePal.deleteAll(DeviceEntity.class);
        assertEquals(0, LitePal.count(DeviceEntity.class));
    }
}
