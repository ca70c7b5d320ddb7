/*
 * Robolectric tests of the update check that runs when a customer row is tapped on HomeActivity.
 * setUp puts an APK into AppHost's OSS, stores the login account and opens Home once its list is
 * filled. release() then adds one newer u_lock entry to the server's appVersions, and tearDown
 * removes it again. Each test taps a row, answers the update dialog, runs DownloadService by hand
 * and checks which activity starts: the installer, the unknown-sources settings page or the
 * product screen.
 */
package com.soltavex.production.check.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.soltavex.production.check.AppHost;
import com.soltavex.production.check.R;
import com.soltavex.production.check.activity.HomeActivity;
import com.soltavex.production.check.activity.ULockTestActivity;
import com.soltavex.production.check.service.DownloadService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Picking a customer on Home checks for a newer app: update dialog, download, install; else the product's screen. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeUtilsTest {
    /**
     * The bytes the download must reproduce exactly in the file handed to the installer.
     */
    private static final byte[] APK = "the app's APK, version 2\n".getBytes(StandardCharsets.UTF_8);

    private Application app;
    private HomeActivity home;
    /**
     * The entry release() added last, tracked so it can be removed before the next release and
     * after the test.
     */
    private JsonObject version;

    @Before
    public void setUp() {
        AppHost.start();
        app = RuntimeEnvironment.getApplication();
        AppHost.oss().objects().put("omni-lock-file/production-check-2.apk", APK);
        // as the login screen leaves them
        SharedPreferencesUtil.getSp().putSP("ACCOUNT", "worker@example.com");
        SharedPreferencesUtil.getSp().putSP("PASSWORD", MD5Utils.encode("123456"));
        home = AppHost.open(HomeActivity.class);
        // Waits up to 10 seconds for Home to fill its customer list.
        assertTrue(AppHost.waitUntil(() -> list().getAdapter().getItemCount() > 0, 10000));
    }

    @After
    public void tearDown() {
        versions().remove(version);
        AppHost.stop();
    }

    private JsonArray versions() {
        return AppHost.server().data().getAsJsonArray("appVersions");
    }

    /** The server gets a newer version of the app for the u_lock customers. */
    private void release(int required, String file) {
        versions().remove(version);
        version = new JsonObject();
        version.addProperty("packageName", "com.soltavex.production.check");
        version.addProperty("productkey", "u_lock");
        version.addProperty("versionCode", 2);
        version.addProperty("content", "Version 2.0: faster upgrades");
        // A required value of 1 makes the update mandatory and 0 makes it optional, as the dialog
        // tests show.
        version.addProperty("required", required);
        version.addProperty("file", file);
        versions().add(version);
    }

    private RecyclerView list() {
        return home.findViewById(R.id.recycler_view);
    }

    private void pick(String name) {
        row(name).performClick();
        AppHost.idle(100);
    }

    private View row(String name) {
        // Clears earlier starts so that waitForStart sees only what the next tap causes.
        shadowOf(app).clearNextStartedActivities();
        for (int i = 0; i < list().getAdapter().getItemCount(); i++) {
            // Scrolling first makes the list bind a view holder for position i before it is looked
            // up.
            list().scrollToPosition(i);
            AppHost.idle(100);
            View row = list().findViewHolderForAdapterPosition(i).itemView;
            if (name.contentEquals(((TextView) row.findViewById(R.id.tv_content)).getText())) {
                return row;
            }
        }
        throw new AssertionError("no row " + name);
    }

    private static AlertDialog updateDialog() {
        assertTrue(AppHost.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing(), 10000));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Taps update; Android runs the service the app started. */
    private void update(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle(100);
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(DownloadService.class.getName(), service.getComponent().getClassName());
        // Robolectric records a started service without running it, so the test builds the service
        // from the same intent and calls onStartCommand.
        Robolectric.buildService(DownloadService.class, service).create().startCommand(0, 1);
    }

    private Intent waitForStart() {
        // Peeks first so the wait does not consume the intent it is waiting for.
        assertTrue(AppHost.waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null, 10000));
        return shadowOf(app).getNextStartedActivity();
    }

    private void assertInstaller(Intent intent) throws IOException {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        // The APK is saved in the app's downloads folder under the last segment of its OSS key.
        File apk = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "production-check-2.apk");
        assertArrayEquals(APK, Files.readAllBytes(apk.toPath()));
    }

    @Test
    public void aRequiredUpdateIsDownloadedAndInstalled() throws IOException {
        release(1, "omni-lock-file/production-check-2.apk");
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        pick("U-lock");
        AlertDialog dialog = updateDialog();
        assertEquals("Version 2.0: faster upgrades",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // A required update hides the decline button, and the dialog cannot be dismissed.
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        assertFalse(shadowOf(dialog).isCancelable());

        update(dialog);
        assertInstaller(waitForStart());
    }

    @Test
    public void anAnswerAfterHomeIsClosedOpensNoDialog() throws InterruptedException {
        release(1, "omni-lock-file/production-check-2.apk");
        row("U-lock").performClick();
        // Clicking without idling leaves the check's reply pending; the sleep lets it arrive, and
        // idle then runs whatever it posted after stop.
        AppHost.stop(); // the worker leaves Home before the server answers
        Thread.sleep(1000);
        AppHost.idle(1000);
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        // The late answer opens no dialog and starts no screen.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void whenAnOptionalUpdateIsDeclinedTheProductScreenOpens() {
        release(0, "omni-lock-file/production-check-2.apk");
        pick("U-lock");
        updateDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.idle(100);
        // Declining an optional update goes on to the U-lock product screen.
        assertEquals(ULockTestActivity.class.getName(), waitForStart().getComponent().getClassName());
    }

    @Test
    public void aFailedDownloadIsToldAndInstallingWaitsForTheUsersPermission() throws IOException {
        release(1, "omni-lock-file/production-check-none.apk");
        pick("U-lock");
        update(updateDialog());
        String fail = app.getString(R.string.hint_download_fail);
        // A file missing from OSS ends in the download-failed toast within 10 seconds.
        assertTrue(AppHost.waitUntil(() -> fail.equals(ShadowToast.getTextOfLatestToast()), 10000));

        release(1, "omni-lock-file/production-check-2.apk");
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        pick("U-lock");
        update(updateDialog());
        Intent settings = waitForStart();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        // Without install permission the app first opens the unknown-sources settings and starts
        // nothing else.
        assertNull(shadowOf(app).getNextStartedActivity());

        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        // Granting permission and returning from settings lets the installer start.
        shadowOf(home).receiveResult(settings, Activity.RESULT_OK, null);
        assertInstaller(waitForStart());
    }
}
