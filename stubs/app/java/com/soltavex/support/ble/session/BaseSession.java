/*
 * Stand-in for the BLE SDK's session: the link to the bench device (standin.bench) with the MAC it
 * was built with. connect() scans for it (onConnecting; onDeviceNoFound when it does not advertise
 * within the scan timeout; onDeviceNoSupport when its kind is not one this session talks to),
 * links (onConnected), has the device check the key (onReady, or the device drops the link:
 * onDisconnected). Everything runs on the main thread, posted with small delays; a disconnected
 * session can connect again.
 */
package com.soltavex.support.ble.session;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.soltavex.support.ble.BleModuleHelper;
import com.soltavex.support.ble.core.Command;
import com.soltavex.support.ble.core.ISession;
import com.soltavex.support.ble.core.ISessionCall;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.bench.Bench;
import standin.bench.BenchDevice;

public abstract class BaseSession implements ISession {
    static final String TAG = "BleSession";
    /** Milliseconds between a command and its answer, and between frames. */
    public static final long GAP = 20;
    static final long LINK_DELAY = 50;
    static final long SCAN_STEP = 100;

    private static final int IDLE = 0, SCANNING = 1, LINKED = 2, READY = 3;

    /** Something running on the session (a call, a subscription, a task): ended when the link ends. */
    public interface Op {
        void abort(Throwable why);

        default void event(String event, String data) {
        }
    }

    final Handler handler = new Handler(Looper.getMainLooper());
    /** Delivers the end of a link; never cleared, so no end is lost to a quick reconnect. */
    private final Handler closer = new Handler(Looper.getMainLooper());
    private final String mac;
    private final String deviceKey;
    private final String deviceType;
    private final String updateKey;
    private final int retryConnectCount;
    private final long scanTimeout;
    private final List<String> kinds;
    private SimpleSessionListener listener = new SimpleSessionListener();
    private int state = IDLE;
    private BenchDevice device;
    private final List<Op> ops = new ArrayList<>();
    private long nextEventAt;

    private final BenchDevice.Peer peer = new BenchDevice.Peer() {
        @Override
        public void onSend(String event, String data) {
            long at;
            synchronized (BaseSession.this) {
                at = nextEventAt = Math.max(SystemClock.uptimeMillis(), nextEventAt) + GAP;
            }
            handler.postAtTime(() -> {
                debug("<= " + event + " " + data);
                for (Op op : new ArrayList<>(ops)) op.event(event, data);
            }, at);
        }

        @Override
        public void onDrop() {
            handler.postDelayed(() -> {
                if (state != IDLE) close(new IOException("link lost"));
            }, LINK_DELAY);
        }
    };

    protected BaseSession(Builder<?> b, String... kinds) {
        mac = b.address;
        deviceKey = b.deviceKey;
        deviceType = b.deviceType;
        updateKey = b.updateKey;
        retryConnectCount = b.retryConnectCount;
        scanTimeout = b.scanTimeout;
        this.kinds = Arrays.asList(kinds);
    }

    /** The key the device checks. */
    protected String key() {
        return deviceKey;
    }

    public String getMac() {
        return mac;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public String getUpdateKey() {
        return updateKey;
    }

    @Override
    public <T> ISessionCall<T> call(Command<T> command) {
        return new SessionCall<>(this, command);
    }

    @Override
    public void setListener(SimpleSessionListener listener) {
        this.listener = listener != null ? listener : new SimpleSessionListener();
    }

    @Override
    public boolean isConnect() {
        return state >= LINKED;
    }

    /** Commands can be sent (after onReady). */
    public boolean ready() {
        return state == READY;
    }

    /** The device linked to the session, while it is ready. */
    public BenchDevice device() {
        return state == READY ? device : null;
    }

    public Handler handler() {
        return handler;
    }

    public void track(Op op) {
        ops.add(op);
    }

    public void untrack(Op op) {
        ops.remove(op);
    }

    @Override
    public void connect() {
        if (state != IDLE) return;
        state = SCANNING;
        debug("connect");
        handler.post(() -> listener.onConnecting());
        // each connect retry scans once more for the scan timeout
        scan(SystemClock.uptimeMillis() + scanTimeout * (retryConnectCount + 1));
    }

    private void scan(long deadline) {
        handler.postDelayed(() -> {
            if (state != SCANNING) return;
            BenchDevice d = Bench.find(mac);
            if (d != null && d.advertising()) {
                if (!kinds.contains(d.kind)) {
                    state = IDLE;
                    listener.onDeviceNoSupport();
                } else {
                    link(d, deadline);
                }
            } else if (SystemClock.uptimeMillis() >= deadline) {
                state = IDLE;
                listener.onDeviceNoFound();
            } else {
                scan(deadline);
            }
        }, SCAN_STEP);
    }

    private void link(BenchDevice d, long deadline) {
        handler.postDelayed(() -> {
            if (state != SCANNING) return;
            if (!d.attach(peer)) {
                scan(deadline);
                return;
            }
            device = d;
            state = LINKED;
            listener.onConnected();
            handler.postDelayed(() -> {
                if (state != LINKED) return;
                if (d.keyMatches(key())) {
                    state = READY;
                    debug("ready");
                    listener.onReady();
                } else {
                    debug("key refused");
                    close(new IOException("device key refused"));
                }
            }, LINK_DELAY);
        }, LINK_DELAY);
    }

    @Override
    public void disConnect() {
        if (state != IDLE) close(new IOException("disconnected"));
    }

    private void close(Throwable why) {
        debug("disconnect: " + why.getMessage());
        state = IDLE;
        handler.removeCallbacksAndMessages(null);
        if (device != null) device.detach(peer);
        device = null;
        List<Op> ended = new ArrayList<>(ops);
        ops.clear();
        closer.post(() -> {
            for (Op op : ended) op.abort(why);
            listener.onDisconnected();
        });
    }

    void debug(String msg) {
        if (BleModuleHelper.INSTANCE.getDebug()) Log.d(TAG, mac + " " + msg);
    }

    /** Builds a session of the subclass: address (the MAC) and the keys and type it uses. */
    @SuppressWarnings("unchecked")
    public abstract static class Builder<B extends Builder<B>> {
        String address;
        String deviceKey;
        String deviceType;
        String updateKey;
        int retryConnectCount;
        long scanTimeout = 10000;
        long connectTimeout = 10000;

        public B address(String address) {
            this.address = address;
            return (B) this;
        }

        public B deviceKey(String deviceKey) {
            this.deviceKey = deviceKey;
            return (B) this;
        }

        /** Device type in hex, e.g. "60". */
        public B deviceType(String deviceType) {
            this.deviceType = deviceType;
            return (B) this;
        }

        public B updateKey(String updateKey) {
            this.updateKey = updateKey;
            return (B) this;
        }

        public B retryConnectCount(int count) {
            this.retryConnectCount = count;
            return (B) this;
        }

        public B scanTimeout(long ms) {
            this.scanTimeout = ms;
            return (B) this;
        }

        /** A bench device links at once (LINK_DELAY), well within any connect timeout. */
        public B connectTimeout(long ms) {
            this.connectTimeout = ms;
            return (B) this;
        }
    }
}
