/*
 * Tests HomeActivity with a stored account and hashed password, so the screen logs in by itself to
 * fetch a token and the customer list. The static helpers read list rows, find hint dialogs,
 * trigger a pull-to-refresh and pick a row. The tests cover a fresh login on refresh, the cached
 * list when the server is down, adding a plan by authorization code, back and logout, the activity
 * and settings each customer row leads to, and the dialog context of a screen opened over Home.
 */
package com.soltavex.production.check.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.soltavex.production.check.AppHost;
import com.soltavex.production.check.R;
import com.soltavex.production.check.utils.MD5Utils;
import com.soltavex.production.check.utils.NavigationUtils;
import com.soltavex.production.check.utils.SharedPreferencesUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Home: the customer list, plans, logout, leaving, and picking a customer. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Before
    public void setUp() {
        AppHost.start();
        // what a login leaves behind
        SharedPreferencesUtil.getSp().putSP("ACCOUNT", "worker@example.com");
        SharedPreferencesUtil.getSp().putSP("PASSWORD", MD5Utils.encode("123456"));
    }

    @After
    public void tearDown() {
        AppHost.stop();
    }

    /**
     * Scrolls to each position and idles before reading, because RecyclerView binds a view holder
     * only for rows laid out. findViewHolderForAdapterPosition would return null for a row off
     * screen.
     */
    static List<String> customers(HomeActivity home) {
        RecyclerView list = home.findViewById(R.id.recycler_view);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            AppHost.idle(0);
            names.add(((TextView) list.findViewHolderForAdapterPosition(i).itemView
                    .findViewById(R.id.tv_content)).getText().toString());
        }
        return names;
    }

    /**
     * Waits up to 10000 ms for the first rows to arrive, and fails the test if the list is still
     * empty by then.
     */
    static HomeActivity openHome() {
        HomeActivity home = AppHost.open(HomeActivity.class);
        RecyclerView list = home.findViewById(R.id.recycler_view);
        assertTrue(AppHost.waitUntil(() -> list.getAdapter().getItemCount() > 0, 10000));
        return home;
    }

    /**
     * Checks every dialog shown so far, and counts only one that is still showing, has an
     * android.R.id.message view, and holds exactly this text.
     */
    static boolean hintShown(String text) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView message = dialog.findViewById(android.R.id.message);
            if (dialog.isShowing() && message != null && text.equals(message.getText().toString())) {
                return true;
            }
        }
        return false;
    }

    /** What pulling the list down does. */
    static void pull(HomeActivity home) throws ReflectiveOperationException {
        SwipeRefreshLayout layout = home.findViewById(R.id.swipe_refresh_layout);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    @Test
    public void listComesFromAFreshLoginAndFromTheCacheWhenOffline() throws Exception {
        HomeActivity home = openHome();
        List<String> names = customers(home);
        assertTrue(names.toString(), names.contains("BF meter"));
        SwipeRefreshLayout layout = home.findViewById(R.id.swipe_refresh_layout);

        String token = SharedPreferencesUtil.getSp().getSP("TOKEN");
        pull(home);
        assertTrue(AppHost.waitUntil(() -> !layout.isRefreshing(), 10000));
        // A new token after the pull shows that the refresh logged in again rather than reusing
        // the stored token.
        assertNotEquals("logged in afresh", token, SharedPreferencesUtil.getSp().getSP("TOKEN"));

        // With the server down, the refresh ends with the connect_error toast and the list keeps
        // the names read before. The finally block brings the server back even if an assertion
        // fails.
        AppHost.serverDown();
        try {
            pull(home);
            assertTrue(AppHost.waitUntil(() -> !layout.isRefreshing(), 15000));
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.connect_error),
                    ShadowToast.getTextOfLatestToast());
            assertEquals(names, customers(home));
        } finally {
            AppHost.serverUp();
        }
    }

    @Test
    public void addPlanByAuthorizationCode() {
        HomeActivity home = openHome();
        home.findViewById(R.id.btn_add_custom).performClick();
        AppHost.idle(0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText code = dialog.findViewById(R.id.et_authorization_code);
        // Confirming with the field empty gives a toast and sends nothing.
        dialog.findViewById(R.id.btn_confirm).performClick();
        AppHost.idle(0);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.authorization_code_cannot_be_empty),
                ShadowToast.getTextOfLatestToast());

        // This code is refused with a hint dialog, not a toast, so the test polls hintShown.
        code.setText("PLAN-1020-ADMIN");
        dialog.findViewById(R.id.btn_confirm).performClick();
        String noPermission = RuntimeEnvironment.getApplication().getString(R.string.no_permission_to_use_the_authorization_code);
        assertTrue(AppHost.waitUntil(() -> hintShown(noPermission), 10000));

        home.findViewById(R.id.btn_add_custom).performClick();
        AppHost.idle(0);
        Dialog second = ShadowDialog.getLatestDialog();
        ((EditText) second.findViewById(R.id.et_authorization_code)).setText("PLAN-1019");
        second.findViewById(R.id.btn_confirm).performClick();
        assertTrue(AppHost.waitUntil(() -> customers(home).contains("NB scooter plan B"), 10000));
    }

    @Test
    public void logoutReturnsToLoginAndBackTwiceLeaves() {
        HomeActivity home = openHome();
        // The first back press only toasts return_desktop; the second finishes the activity.
        home.onBackPressed();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.return_desktop),
                ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());

        HomeActivity again = openHome();
        // Logout empties TOKEN to "" and starts LoginActivity.
        again.findViewById(R.id.btn_logout).performClick();
        AppHost.idle(0);
        assertEquals("", SharedPreferencesUtil.getSp().getSP("TOKEN"));
        assertTrue(AppHost.follow() instanceof LoginActivity);
    }

    @Test
    public void pickingACustomerStoresItsSettingsAndOpensItsScreen() {
        HomeActivity home = openHome();
        RecyclerView list = home.findViewById(R.id.recycler_view);
        // Rows in list order, each paired with its product name and the activity it starts. Both
        // HJ rows (bloom_lock_hj and battery_lock_hj) lead to HjTestActivity.
        String[][] expected = {
                {"meter_bf", BfMeterToolActivity.class.getName()},
                {"scooter_xm", XMScooterToolActivity.class.getName()},
                {"scooter_nb_cable-lock", NBCableScooterToolActivity.class.getName()},
                {"scooter_nb", NBScooterToolActivity.class.getName()},
                {"bike_ble", HorseLockBleTestActivity.class.getName()},
                {"bike_gprs_ble", HorseLockTestActivity.class.getName()},
                {"cable_lock", BloomTestActivity.class.getName()},
                {"personal_lock", PersonalTestActivity.class.getName()},
                {"u_lock", ULockTestActivity.class.getName()},
                {"park_lock", CarportActivity.class.getName()},
                {"park_lock_plus", CarportPlusActivity.class.getName()},
                {"park_lock_485", CarportPlus485Activity.class.getName()},
                {"keybox", KeyboxTestActivity.class.getName()},
                {"scooter_nb_upgrade", MulUpgradeActivity.class.getName()},
                {"bloom_lock_hj", HjTestActivity.class.getName()},
                {"battery_lock_hj", HjTestActivity.class.getName()},
                {"transmission", TransmissionTestActivity.class.getName()},
                {"Accompanying_bed_lock", AccompanyingBedActivity.class.getName()},
        };
        for (int i = 0; i < expected.length; i++) {
            list.scrollToPosition(i);
            AppHost.idle(0);
            list.findViewHolderForAdapterPosition(i).itemView.performClick();
            // A one-element array lets the lambda keep the intent it polled, since a lambda can
            // only capture effectively final locals.
            Intent[] started = new Intent[1];
            assertTrue(expected[i][0], AppHost.waitUntil(() -> (started[0] =
                    shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, 10000));
            assertEquals(expected[i][0], expected[i][1], started[0].getComponent().getClassName());
            // Idles so the picked customer's settings fetch can finish before the next row is
            // clicked.
            AppHost.idle(1000);
        }
        // the last one picked: the accompanying-bed lock's customer and its QR rule
        assertEquals("1018", SharedPreferencesUtil.getSp().getSP("CUSTOMER_ID"));
        assertEquals("BK018xyz", SharedPreferencesUtil.getSp().getSP("DEVICE_KEY"));
        assertTrue(SharedPreferencesUtil.getSp().getSP("LOCK_FILE").endsWith("fw_Accompanying_bed_lock_v2.bin"));
        assertTrue(AppHost.waitUntil(() -> !SharedPreferencesUtil.getSp().getSP("QRCODE_LENGTH").isEmpty(), 10000));

        // An empty product name toasts product_empty. "Scooter_XM" toasts device_not_support,
        // although "scooter_xm" above opened XMScooterToolActivity.
        NavigationUtils.nav(home, "");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.product_empty), ShadowToast.getTextOfLatestToast());
        NavigationUtils.nav(home, "Scooter_XM");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.device_not_support), ShadowToast.getTextOfLatestToast());
    }

    /** Picks row i and waits for the screen it opens. */
    static void pickRow(HomeActivity home, int i) {
        RecyclerView list = home.findViewById(R.id.recycler_view);
        list.scrollToPosition(i);
        AppHost.idle(0);
        list.findViewHolderForAdapterPosition(i).itemView.performClick();
        assertTrue(AppHost.waitUntil(() ->
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null, 15000));
    }

    @Test
    public void theNextScreenGetsNoQrRuleOfTheCustomerPickedBefore() {
        HomeActivity home = openHome();
        pickRow(home, 0);
        assertTrue(AppHost.waitUntil(() -> !SharedPreferencesUtil.getSp().getSP("QRCODE_LENGTH").isEmpty(), 10000));

        // Row 0's QR rule is stored before the server goes down. Picking row 1 then leaves
        // QRCODE_START and QRCODE_LENGTH empty instead of keeping row 0's values.
        AppHost.serverDown(); // the next customer's rule does not come
        try {
            pickRow(home, 1);
            AppHost.idle(500);
            assertEquals("", SharedPreferencesUtil.getSp().getSP("QRCODE_START"));
            assertEquals("", SharedPreferencesUtil.getSp().getSP("QRCODE_LENGTH"));
        } finally {
            AppHost.serverUp();
        }
    }

    @Test
    public void aScreenOpenedOverHomeShowsItsOwnLoadDialog() {
        // openHome logs in, which shows a load dialog on Home. The check below is that the login
        // screen's dialog wraps the login activity itself, not Home.
        openHome(); // its login showed the load dialog on Home
        LoginActivity login = AppHost.open(LoginActivity.class);
        login.showProgress("...");
        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown.isShowing());
        assertSame(login, ((ContextWrapper) shown.getContext()).getBaseContext());
    }
}
