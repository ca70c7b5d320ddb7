/*
 * Drives the related-business screen under Robolectric. The screen is reached from the home screen
 * after a login whose role shows the button. Two spinners pick the IoT and extra-equipment
 * customers, scan buttons take codes back from the camera screen, and submit asks the server to
 * pair them. AppHost is started before and stopped after each test, and each UI step is followed
 * by AppHost.idle so queued work runs before the next assertion. One test covers a pairing and a
 * re-pairing that needs confirmation; the other covers the local checks, the server's refusal and
 * a server that is down.
 */
package com.soltavex.production.check.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.zxing.client.android.activity.CaptureActivity;
import com.soltavex.production.check.AppHost;
import com.soltavex.production.check.R;
import com.soltavex.production.check.bean.LoginBean;
import com.soltavex.production.check.utils.MD5Utils;
import com.soltavex.production.check.utils.SharedPreferencesUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class RelatedBusinessActivityTest {
    /**
     * Set by open, or by AppHost.follow after a direct start. Every helper below reads from it, so
     * each test must set it first.
     */
    private RelatedBusinessActivity screen;

    @Before
    public void setUp() {
        AppHost.start();
    }

    @After
    public void tearDown() {
        AppHost.stop();
    }

    /** Home after a login with the account; the related-business button shows for role 5 only. */
    private View home(String account) {
        // ACCOUNT and PASSWORD are written before HomeActivityTest.openHome, so the home screen it
        // opens sees them; the password is stored already MD5-encoded.
        SharedPreferencesUtil.getSp().putSP("ACCOUNT", account);
        SharedPreferencesUtil.getSp().putSP("PASSWORD", MD5Utils.encode("123456"));
        return HomeActivityTest.openHome().findViewById(R.id.btn_related_business);
    }

    private void open() {
        // The click starts the screen and AppHost.follow returns that activity. The idle after it
        // lets the screen's queued startup work finish before the test reads its views.
        home("admin@example.com").performClick();
        AppHost.idle(100);
        screen = (RelatedBusinessActivity) AppHost.follow();
        AppHost.idle(100);
    }

    private void pick(int spinnerId, String customerId) {
        Spinner spinner = screen.findViewById(spinnerId);
        // Selects the row whose CustomerConfigBean id matches, with no animation; if no row
        // matches, the selection stays as it was. The idle afterwards lets the selection reach the
        // listener.
        for (int i = 0; i < spinner.getCount(); i++) {
            if (((LoginBean.CustomerConfigBean) spinner.getItemAtPosition(i)).getId().equals(customerId)) {
                spinner.setSelection(i, false);
            }
        }
        AppHost.idle(100);
    }

    /** Taps the scan button; the camera screen opens and gives back the text. */
    private void scan(int button, String text) {
        click(button);
        // peek leaves the intent queued. The result is delivered against that same intent, so the
        // screen's onActivityResult sees the request it made.
        Intent camera = shadowOf(screen).peekNextStartedActivityForResult().intent;
        assertEquals(CaptureActivity.class.getName(), camera.getComponent().getClassName());
        // The code goes back under extra_scan_content, the key the camera screen returns it in.
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("extra_scan_content", text));
        AppHost.idle(100);
    }

    private void click(int button) {
        screen.findViewById(button).performClick();
        AppHost.idle(100);
    }

    /** The latest toast's text (ToastUtils puts it in the toast's own view). */
    private static String toast() {
        // A toast built with its own view carries its text in that view's android.R.id.message, so
        // it is read from there. A toast without a view falls back to ShadowToast's text.
        View view = ShadowToast.getLatestToast() == null ? null : ShadowToast.getLatestToast().getView();
        return view == null ? ShadowToast.getTextOfLatestToast()
                : ((TextView) view.findViewById(android.R.id.message)).getText().toString();
    }

    private void submitAndWait() {
        // The toast is cleared first, so waitUntil succeeds only on the toast this submit
        // produces. The reply comes asynchronously, hence a wait of up to 5000 ms rather than a
        // fixed idle.
        ShadowToast.reset();
        click(R.id.btn_submit_association);
        assertTrue(AppHost.waitUntil(() -> ShadowToast.getLatestToast() != null, 5000));
    }

    /**
     * The IoT side uses customer 1003 and the extra equipment uses 1001. After both scans the IoT
     * button shows the scanned code, and the server's toast names both codes.
     */
    @Test
    public void pairsTheScannedCodesAndAsksBeforeRepairingTheDevice() {
        open();
        pick(R.id.iot_spinner, "1003");
        pick(R.id.additional_equipment_spinner, "1001");
        scan(R.id.btn_scan_iot, "AA:BB:CC:00:00:03");
        scan(R.id.btn_scan_additional_equipment, "SN-0001");
        assertEquals("AA:BB:CC:00:00:03", ((Button) screen.findViewById(R.id.btn_scan_iot)).getText().toString());
        submitAndWait();
        assertEquals("associated SN-0001 with AA:BB:CC:00:00:03", toast());

        // Pairing the same equipment with another IoT code makes the screen ask
        // whether_to_reconnect first. The negative button drops the submit, so after 500 ms there
        // is still no toast.
        pick(R.id.iot_spinner, "1005");
        scan(R.id.btn_scan_iot, "AA:BB:CC:00:00:05");
        ShadowToast.reset();
        click(R.id.btn_submit_association);
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.whether_to_reconnect), shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.idle(500);
        assertEquals(null, ShadowToast.getLatestToast());

        // Submitting again and confirming sends the request; the server's reply names both the new
        // and the old IoT code.
        click(R.id.btn_submit_association);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.waitUntil(() -> ShadowToast.getLatestToast() != null, 5000));
        assertEquals("associated SN-0001 with AA:BB:CC:00:00:05 instead of AA:BB:CC:00:00:03",
                toast());
    }

    @Test
    public void refusesMissingFieldsAndShowsTheServersRefusal() {
        // An account with another role leaves the button hidden.
        assertEquals(View.GONE, home("worker@example.com").getVisibility());

        // a role-5 account without customers
        RelatedBusinessActivity.Companion.start(Robolectric.buildActivity(Activity.class).setup().get(),
                Collections.emptyList(), 5);
        // With an empty customer list, submit stops at the first check, the iot_hint toast.
        screen = (RelatedBusinessActivity) AppHost.follow();
        click(R.id.btn_submit_association);
        assertEquals(screen.getString(R.string.iot_hint), toast());

        open();
        // a spinner reports its selection with no row view when its rows are not laid out yet
        for (int id : new int[]{R.id.iot_spinner, R.id.additional_equipment_spinner}) {
            Spinner spinner = screen.findViewById(id);
            // The listener is called with a null view at position 0; the screen must cope, and the
            // submit after it still reaches the scan checks.
            spinner.getOnItemSelectedListener().onItemSelected(spinner, null, 0, 0);
        }
        // The checks run in order. No IoT code gives scan_iot. An empty scan gives qr_code_empty
        // and leaves the button label unchanged. An IoT code with no equipment code asks for the
        // equipment scan.
        click(R.id.btn_submit_association);
        assertEquals(screen.getString(R.string.scan_iot), toast());
        scan(R.id.btn_scan_iot, "");
        assertEquals(screen.getString(R.string.qr_code_empty), toast());
        assertEquals(screen.getString(R.string.scan_iot), ((Button) screen.findViewById(R.id.btn_scan_iot)).getText().toString());
        scan(R.id.btn_scan_iot, "AA:BB:CC:00:00:03");
        click(R.id.btn_submit_association);
        assertEquals(screen.getString(R.string.scan_additional_equipment), toast());

        // With both codes the request reaches the server, which refuses it because the IoT code is
        // not a device of this customer; the screen shows the refusal text as it came.
        scan(R.id.btn_scan_additional_equipment, "SN-0002");
        submitAndWait();
        assertEquals("IoT QR code AA:BB:CC:00:00:03 is not a device of this customer", toast());

        // With the server down the same submit ends in operation_failed. serverUp sits in finally
        // so the server comes back even when an assertion fails.
        AppHost.serverDown();
        try {
            submitAndWait();
            assertEquals(screen.getString(R.string.operation_failed), toast());
        } finally {
            AppHost.serverUp();
        }
    }
}
