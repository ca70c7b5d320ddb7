package com.soltavex.production.check;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Looper;

import com.blankj.utilcode.util.Utils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.bench.Bench;
import standin.oss.OssStandIn;
import standin.server.ServerStandIn;

/**
 * What a phone does around the app, under Robolectric: the server and OSS stand-ins run on this
 * machine and the app's settings point at them; the bench devices are fresh; the permissions a
 * user allows are granted; the app's services answer when a screen binds or starts them; the
 * screens the app starts are opened. Tests and the start command use it.
 */
public final class AppHost {
    public static final File DATA = new File("stubs/data/server.json");
    public static final File OUTBOX = new File("target/outbox.txt");

    private static ServerStandIn server;
    private static OssStandIn oss;
    private static final List<ActivityController<?>> activities = new ArrayList<>();
    private static final List<ServiceController<?>> services = new ArrayList<>();

    private AppHost() {
    }

    /** Starts the stand-ins once, then readies the phone for one run. */
    public static void start() {
        try {
            if (server == null) {
                oss = OssStandIn.start(0, DATA);
                server = ServerStandIn.start(0, DATA, OUTBOX, oss.url());
            }
            // each Robolectric sandbox (graphics mode) has its own stand-ins; the settings are the JVM's
            System.setProperty("check.server.url", server.url());
            System.setProperty("check.oss.endpoint", oss.url());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        Bench.reload();
        Application app = RuntimeEnvironment.getApplication();
        // a fresh process: utilcode's helpers follow this run's application
        Utils.init(app);
        PackageInfo info;
        try {
            info = app.getPackageManager().getPackageInfo(app.getPackageName(),
                    PackageManager.GET_PERMISSIONS | PackageManager.GET_SERVICES);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        shadowOf(app).grantPermissions(info.requestedPermissions);
        for (ServiceInfo serviceInfo : info.services) {
            try {
                Class<? extends Service> type = Class.forName(serviceInfo.name).asSubclass(Service.class);
                Intent intent = new Intent(app, type);
                ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create();
                services.add(controller);
                // per intent: the plain form sets one binder for every bind
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type),
                        controller.get().onBind(intent));
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The server stand-in, for tests that read or change its records. */
    public static ServerStandIn server() {
        return server;
    }

    /** The OSS stand-in, for tests that read or change its objects. */
    public static OssStandIn oss() {
        return oss;
    }

    /** The server goes down (the phone is offline), until serverUp(). */
    public static void serverDown() {
        server.stop();
    }

    /** The server comes back on the same address, with the data file's state. */
    public static void serverUp() {
        try {
            server = ServerStandIn.start(server.port(), DATA, OUTBOX, oss.url());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Ends the run: the screens and services are destroyed. */
    public static void stop() {
        for (ActivityController<?> controller : activities) {
            controller.pause().stop().destroy();
        }
        activities.clear();
        for (ServiceController<?> controller : services) {
            controller.destroy();
        }
        services.clear();
        idle(0);
    }

    /** Opens a screen as Android does for the intent. */
    public static <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        activities.add(controller);
        idle(0);
        return controller.get();
    }

    public static <T extends Activity> T open(Class<T> type) {
        return open(type, new Intent(RuntimeEnvironment.getApplication(), type));
    }

    /** Opens the screen the app started last, or returns null when it started none. */
    public static Activity follow() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null) {
            return null;
        }
        try {
            return open(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lets the phone run for ms milliseconds of its clock. */
    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the phone until done holds (network replies come on other threads), at most timeoutMs
     * of real time; returns whether it held.
     */
    public static boolean waitUntil(BooleanSupplier done, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            idle(20);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }
}
