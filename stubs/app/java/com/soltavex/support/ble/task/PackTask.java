/*
 * Stand-in for the BLE SDK's task engine: moves data between the phone and the session's bench
 * device in packs, one every PACK_GAP ms on the main thread, with progress; the device checks the
 * task when it starts (begin) and takes or gives the whole data at the end (end). A device of a
 * kind that does not know the task does not answer: it fails after TIMEOUT ms.
 */
package com.soltavex.support.ble.task;

import android.os.SystemClock;

import com.soltavex.support.ble.core.ISession;
import com.soltavex.support.ble.session.BaseSession;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeoutException;

import standin.bench.BenchDevice;

public abstract class PackTask<T> implements BaseSession.Op {
    public static final int STATUS_STARTED = 1;
    public static final int STATUS_COMPLETED = 2;
    public static final int STATUS_FAILED = -1;
    static final long PACK_GAP = 10;
    static final long TIMEOUT = 5000;

    private final BaseSession session;
    private final int packLen;
    private final OnProgressListener<T> listener;
    private final List<String> kinds;
    private boolean done;

    protected PackTask(ISession session, int packLen, OnProgressListener<T> listener, String kinds) {
        this.session = (BaseSession) session;
        this.packLen = packLen;
        this.listener = listener;
        this.kinds = Arrays.asList(kinds.split(","));
    }

    /** The device checks the task: the bytes to move (throws to refuse). */
    protected abstract byte[] begin(BenchDevice device) throws Exception;

    /** The device has taken or given all the bytes: the result. */
    protected abstract T end(BenchDevice device, byte[] data) throws Exception;

    public void start() {
        later(0, () -> {
            BenchDevice d = session.device();
            if (d == null) {
                fail(new IllegalStateException("not connected"));
                return;
            }
            session.track(this);
            if (!kinds.contains(d.kind)) {
                later(TIMEOUT, () -> fail(new TimeoutException("the device does not answer")));
                return;
            }
            byte[] data;
            try {
                data = begin(d);
            } catch (Exception e) {
                fail(e);
                return;
            }
            listener.onStatusChanged(STATUS_STARTED, null);
            int total = Math.max(1, (data.length + packLen - 1) / packLen);
            long t0 = SystemClock.uptimeMillis();
            for (int i = 1; i <= total; i++) {
                int pack = i;
                later(i * PACK_GAP, () -> {
                    long bytes = Math.min((long) pack * packLen, data.length);
                    long ms = Math.max(1, SystemClock.uptimeMillis() - t0);
                    listener.onProgress(new Progress(pack, total, pack * 100 / total, bytes * 1000 / ms));
                    if (pack == total) finish(d, data);
                });
            }
        });
    }

    private void finish(BenchDevice d, byte[] data) {
        T result;
        try {
            result = end(d, data);
        } catch (Exception e) {
            fail(e);
            return;
        }
        stop();
        listener.onStatusChanged(STATUS_COMPLETED, null);
        listener.onComplete(result);
    }

    private void fail(Throwable e) {
        stop();
        listener.onStatusChanged(STATUS_FAILED, e);
    }

    private void stop() {
        done = true;
        session.handler().removeCallbacksAndMessages(this);
        session.untrack(this);
    }

    private void later(long ms, Runnable r) {
        session.handler().postAtTime(() -> {
            if (!done) r.run();
        }, this, SystemClock.uptimeMillis() + ms);
    }

    @Override
    public void abort(Throwable why) {
        if (!done) fail(why);
    }
}
