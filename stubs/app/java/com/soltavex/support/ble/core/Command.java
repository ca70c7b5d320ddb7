/*
 * Stand-in for the BLE SDK's command (built by the rover.CommandManager's command sets): its text,
 * the device kinds that answer it, how the device answers (computed from the device's state and
 * the command's arguments, changing the state as the device would) and, for subscriptions, which
 * of the frames the device sends by itself it stands for.
 */
package com.soltavex.support.ble.core;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import standin.bench.BenchDevice;

public final class Command<T> {
    /** The frames the device sends back, in order; null or empty: it does not answer. */
    public interface Answer<T> {
        List<T> on(BenchDevice device);
    }

    /** A frame that the device sent by itself, read as a result. */
    public interface Report<T> {
        T on(BenchDevice device, String data);
    }

    private final String text;
    private final List<String> kinds;
    private final Answer<T> answer;
    private String event;
    private Report<T> report;

    /** @param kinds the kinds that answer, comma-separated */
    public Command(String text, String kinds, Answer<T> answer) {
        this.text = text;
        this.kinds = Arrays.asList(kinds.split(","));
        this.answer = answer;
    }

    public static String text(String name, Object... args) {
        StringBuilder sb = new StringBuilder(name).append('(');
        for (int i = 0; i < args.length; i++) sb.append(i == 0 ? "" : ",").append(args[i]);
        return sb.append(')').toString();
    }

    public static <T> List<T> one(T frame) {
        return Collections.singletonList(frame);
    }

    /** Subscribing to this command takes the device's own frames of this event. */
    public Command<T> reports(String event, Report<T> report) {
        this.event = event;
        this.report = report;
        return this;
    }

    /** The device hears the command and answers, if its kind answers it. */
    public List<T> send(BenchDevice device) {
        device.heard.add(text);
        List<T> frames = kinds.contains(device.kind) ? answer.on(device) : null;
        return frames == null ? Collections.<T>emptyList() : frames;
    }

    /** The device's own frame read as a result, or null when it is not this command's. */
    public T report(BenchDevice device, String event, String data) {
        return report != null && event.equals(this.event) && kinds.contains(device.kind) ? report.on(device, data) : null;
    }

    @Override
    public String toString() {
        return text;
    }
}
