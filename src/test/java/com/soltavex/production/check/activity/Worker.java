package com.soltavex.production.check.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.soltavex.production.check.AppHost;
import com.soltavex.production.check.R;
import com.soltavex.production.check.dialog.ScanDialog;
import com.soltavex.production.check.utils.MD5Utils;
import com.soltavex.production.check.utils.SharedPreferencesUtil;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** What a worker does around the screens of the BLE SDK: picks a customer, taps, scans. */
final class Worker {
    private Worker() {
    }

    /** Logs in and picks the customer (PickedCustomer), keeping the account as LoginActivity does. */
    static void pick(String customerId) {
        AppHost.start();
        BluetoothAdapter.getDefaultAdapter().enable();
        PickedCustomer.pick(customerId);
        SharedPreferencesUtil.getSp().putSP("ACCOUNT", "worker@example.com");
        SharedPreferencesUtil.getSp().putSP("PASSWORD", MD5Utils.encode("123456"));
    }

    /** Opens the screen and waits for its files from OSS (the download's load dialog closes). */
    static <T extends Activity> T open(Class<T> type) {
        return open(type, new Intent(RuntimeEnvironment.getApplication(), type));
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        T screen = AppHost.open(type, intent);
        AppHost.waitUntil(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing(), 10000);
        return screen;
    }

    static void click(View view) {
        assertTrue("enabled and shown: " + view, view.isEnabled() && view.isShown());
        view.performClick();
        AppHost.idle(300);
    }

    static void click(Activity screen, int id) {
        click(screen.findViewById(id));
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    static void edit(View dialog, int field, String text) {
        ((TextView) dialog.findViewById(field)).setText(text);
    }

    /** Taps the positive button of the dialog shown last. */
    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle(300);
    }

    static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** The text of the toast shown last (ToastUtil's, or utilcode's ToastUtils' with its own view). */
    static String toast() {
        Toast t = ShadowToast.getLatestToast();
        TextView view = t == null || t.getView() == null ? null : t.getView().findViewById(android.R.id.message);
        return view != null ? view.getText().toString() : ShadowToast.getTextOfLatestToast();
    }

    /** Whether a toast with this text was shown. */
    static boolean toasted(int id) {
        String text = string(id);
        for (Toast t : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            TextView view = t.getView() == null ? null : t.getView().findViewById(android.R.id.message);
            if (view != null && text.equals(view.getText().toString())) return true;
        }
        return ShadowToast.showedToast(text);
    }

    /** The message of the dialog shown last that is still up, or null. */
    static String hint() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            TextView message = dialogs.get(i).findViewById(android.R.id.message);
            if (dialogs.get(i).isShowing() && message != null) return message.getText().toString();
        }
        return null;
    }

    /** Row i of a list, laid out. */
    static View row(RecyclerView list, int i) {
        list.measure(0, 0);
        list.layout(0, 0, 1000, 20000);
        return list.getChildAt(i);
    }

    /** Picks the device with this MAC in the scan dialog that the screen shows. */
    static void choose(Activity screen, String mac) {
        AppHost.idle(500);
        for (Fragment f : ((FragmentActivity) screen).getSupportFragmentManager().getFragments()) {
            if (!(f instanceof ScanDialog)) continue;
            RecyclerView list = f.requireView().findViewById(R.id.rv_device);
            for (int i = 0; row(list, i) != null; i++) {
                if (mac.equals(((TextView) row(list, i).findViewById(R.id.tv_mac)).getText().toString())) {
                    click(row(list, i));
                    return;
                }
            }
        }
        throw new AssertionError("not in the scan list: " + mac);
    }

    /** The camera screen that the screen started reads this QR code. */
    static void scanned(Activity screen, String code) {
        Intent camera = shadowOf(screen).getNextStartedActivity();
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("extra_scan_content", code));
        AppHost.idle(300);
    }
}
