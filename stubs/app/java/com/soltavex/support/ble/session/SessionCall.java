/*
 * Stand-in for the BLE SDK's call: sends its command to the session's device (which answers after
 * BaseSession.GAP ms, one frame after another for a stream) and hands the answer, a timeout or the
 * end of the link to the callback on the main thread. A stream (asyncCall) takes frames until the
 * caller cancels it (onReceived) or its time is up (onTimeout): the device may send more.
 */
package com.soltavex.support.ble.session;

import android.os.SystemClock;

import com.soltavex.support.ble.core.AsyncCallback;
import com.soltavex.support.ble.core.Command;
import com.soltavex.support.ble.core.ISessionCall;
import com.soltavex.support.ble.core.NotifyCallback;
import com.soltavex.support.ble.core.Resp;
import com.soltavex.support.ble.core.SessionCallback;

import java.util.List;
import java.util.concurrent.TimeoutException;

import standin.bench.BenchDevice;

final class SessionCall<T> implements ISessionCall<T>, BaseSession.Op {
    private final BaseSession session;
    private final Command<T> command;
    private long timeout = 5000;
    private int retry = 1;
    private long asyncTimeout = 10000;
    private SessionCallback<T> callback;
    private AsyncCallback<T> stream;
    private NotifyCallback<T> notify;
    private boolean done;

    SessionCall(BaseSession session, Command<T> command) {
        this.session = session;
        this.command = command;
    }

    @Override
    public ISessionCall<T> timeout(long ms) {
        timeout = ms;
        return this;
    }

    @Override
    public ISessionCall<T> retry(int count) {
        retry = count;
        return this;
    }

    @Override
    public ISessionCall<T> asyncTimeout(long ms) {
        asyncTimeout = ms;
        return this;
    }

    @Override
    public void enqueue(SessionCallback<T> callback) {
        this.callback = callback;
        if (!session.ready()) {
            later(0, () -> callback.onFailure(this, new IllegalStateException("not connected")));
            return;
        }
        session.track(this);
        attempt();
    }

    @Override
    public void execute() {
        if (!session.ready()) return;
        session.track(this);
        later(BaseSession.GAP, () -> {
            end();
            send();
        });
    }

    @Override
    public void asyncCall(AsyncCallback<T> callback) {
        stream = callback;
        boolean ready = session.ready();
        later(0, () -> callback.onStarted(ready));
        if (!ready) {
            later(0, callback::onTimeout);
            return;
        }
        session.track(this);
        later(asyncTimeout, () -> {
            end();
            callback.onTimeout();
        });
        later(BaseSession.GAP, () -> {
            List<T> frames = send();
            for (int i = 0; i < frames.size(); i++) {
                T frame = frames.get(i);
                later(i * BaseSession.GAP, () -> stream.onReceiving(this, new Resp<>(frame)));
            }
        });
    }

    @Override
    public void subscribe(NotifyCallback<T> callback) {
        notify = callback;
        if (session.ready()) session.track(this);
    }

    @Override
    public void cancel() {
        if (done) return;
        end();
        if (stream != null) session.handler.post(stream::onReceived);
    }

    /** Sends the command once more, with a timeout for its answer. */
    private void attempt() {
        later(timeout, () -> {
            if (retry-- > 0) {
                attempt();
            } else {
                end();
                callback.onFailure(this, new TimeoutException(command + ": no answer in " + timeout + " ms"));
            }
        });
        later(BaseSession.GAP, () -> {
            List<T> frames = send();
            if (frames.isEmpty()) return;
            end();
            callback.onSuccess(this, new Resp<>(frames.get(0)));
        });
    }

    /** The device hears the command now: its answer frames. */
    private List<T> send() {
        session.debug("=> " + command);
        return command.send(session.device());
    }

    /** Runs r on the main thread after ms, unless the call has ended by then. */
    private void later(long ms, Runnable r) {
        session.handler.postAtTime(() -> {
            if (!done) r.run();
        }, this, SystemClock.uptimeMillis() + ms);
    }

    private void end() {
        done = true;
        session.handler.removeCallbacksAndMessages(this);
        session.untrack(this);
    }

    @Override
    public void abort(Throwable why) {
        if (done) return;
        end();
        if (callback != null) callback.onFailure(this, why);
        if (stream != null) stream.onTimeout();
    }

    @Override
    public void event(String event, String data) {
        BenchDevice device = session.device();
        T result = notify == null || device == null ? null : command.report(device, event, data);
        if (result != null) notify.onSuccess(this, new Resp<>(result));
    }
}
