package com.soltavex.production.check;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;

import com.soltavex.production.check.activity.HomeActivity;
import com.soltavex.production.check.activity.LoginActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The start command (see README): starts the app from its manifest as Android does (TApplication,
 * then the launcher screen) with the stand-ins on this machine, goes on as the app goes, prints
 * which screen is up and saves a picture of each under target/screens/. With -Dstart.account and
 * -Dstart.password it logs in on the login screen as a user would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTheApp {
    private int shown;

    @After
    public void tearDown() {
        AppHost.stop();
    }

    @Test
    public void startsAtTheLauncherAndGoesOnAsTheAppGoes() throws IOException {
        AppHost.start();
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof TApplication);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = AppHost.open(activityOf(launch), launch);
        show(screen);
        AppHost.idle(2000);
        for (Activity next = AppHost.follow(); next != null; next = AppHost.follow()) {
            show(screen = next);
        }
        String account = System.getProperty("start.account");
        if (account != null && screen instanceof LoginActivity) {
            ((EditText) screen.findViewById(R.id.account_et)).setText(account);
            ((EditText) screen.findViewById(R.id.pwd_et)).setText(System.getProperty("start.password", ""));
            screen.findViewById(R.id.confirm_btn).performClick();
            Activity login = screen;
            AppHost.waitUntil(login::isFinishing, 10000);
            for (Activity next = AppHost.follow(); next != null; next = AppHost.follow()) {
                screen = next;
            }
            AppHost.waitUntil(() -> false, 2000);
            show(screen);
            assertTrue(screen instanceof HomeActivity);
        } else {
            assertTrue(screen instanceof LoginActivity);
        }
    }

    private static Class<? extends Activity> activityOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Prints the screen's name and saves a picture of it. */
    private void show(Activity screen) throws IOException {
        View root = screen.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        File file = new File("target/screens", String.format("%02d-%s.png", ++shown, screen.getClass().getSimpleName()));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen up: " + screen.getClass().getSimpleName() + " (picture: " + file.getPath() + ")");
    }
}
