/*
 * Drives a minimal subclass of BasePermissionActivity under Robolectric to check how its startup
 * reacts to the GPS provider's state. With GPS on, setup must end with a request for fine location
 * under PERMISSION_LOCATION_REQUEST and no toast. A refusal followed by a resume must not raise a
 * new request. With GPS off, the location_permission_tip toast is shown and nothing is requested.
 * Each test sets the provider through gps before building the screen, since the assertions read
 * what setup produced.
 */
package com.soltavex.library.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;

import com.soltavex.library.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BasePermissionActivityTest {

    /** An app's screen on the library's permission activity. */
    public static class Screen extends BasePermissionActivity {
        /**
         * Set by initView and true only when text1 is found, so a true value shows the layout from
         * getContentView was in place when initView ran.
         */
        boolean viewReady;

        @Override
        protected int getContentView() {
            // A platform layout that holds a view with id text1, so the subclass needs no layout
            // of its own.
            return android.R.layout.simple_list_item_1;
        }

        @Override
        protected void initView() {
            viewReady = findViewById(android.R.id.text1) != null;
        }
    }

    /**
     * Sets the GPS provider on the shadow LocationManager of the test application; call it before
     * building the screen.
     */
    private static void gps(boolean on) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
    }

    @Test
    public void asksForTheLocationPermissionWhenLocationIsOn() {
        gps(true);
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        assertEquals(true, screen.viewReady);
        // The last request the shadow recorded must name fine location as its first permission and
        // carry the base class's request code.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(BasePermissionActivity.PERMISSION_LOCATION_REQUEST,
                shadowOf(screen).getLastRequestedPermission().requestCode);
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void asksNoMoreAfterTheUserRefuses() {
        gps(true);
        ActivityController<Screen> controller = Robolectric.buildActivity(Screen.class).setup();
        Screen screen = controller.get();
        // Keeps the request made during setup so that any later one can be told apart by identity.
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        // the permission dialog closes: the screen gets the refusal and resumes
        controller.pause();
        screen.onRequestPermissionsResult(BasePermissionActivity.PERMISSION_LOCATION_REQUEST,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        controller.resume();
        // assertSame passes only if resume left the recorded request unchanged, that is, no second
        // request followed the refusal.
        assertSame(asked, shadowOf(screen).getLastRequestedPermission());
    }

    @Test
    public void showsItsTipInsteadWhenLocationIsOff() {
        gps(false);
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        assertEquals(screen.getString(R.string.location_permission_tip), ShadowToast.getTextOfLatestToast());
        // With GPS off the tip replaces the request entirely.
        assertNull(shadowOf(screen).getLastRequestedPermission());
    }
}
