package com.soltavex.library.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.LocationManager;

import com.soltavex.library.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BasePermissionActivityTest {

    /** An app's screen on the library's permission activity. */
    public static class Screen extends BasePermissionActivity {
        boolean viewReady;

        @Override
        protected int getContentView() {
            return android.R.layout.simple_list_item_1;
        }

        @Override
        protected void initView() {
            viewReady = findViewById(android.R.id.text1) != null;
        }
    }

    private static void gps(boolean on) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
    }

    @Test
    public void asksForTheLocationPermissionWhenLocationIsOn() {
        gps(true);
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        assertEquals(true, screen.viewReady);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(BasePermissionActivity.PERMISSION_LOCATION_REQUEST,
                shadowOf(screen).getLastRequestedPermission().requestCode);
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void showsItsTipInsteadWhenLocationIsOff() {
        gps(false);
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        assertEquals(screen.getString(R.string.location_permission_tip), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getLastRequestedPermission());
    }
}
