/*
 * Stand-in for one device on the production test bench (a park lock, a key box, a scooter...): its
 * identity, its key and its state, as the bench-device data files (stubs/data/bench/*.json, see
 * Bench) describe it. The BLE SDK replacement (com.soltavex.support.ble) and the Robolectric
 * shadows of Android's Bluetooth LE API talk to it; tests and runs change it as a worker on the
 * bench would (closeByHand, addLog, keypad, power).
 *
 * Kinds (field kind): carport, carport485, keybox, hj-battery, hj-bloom, scooter, nbscooter,
 * bike3in1 are answered by the SDK replacement; other kinds keep what they need in the generic
 * state map. A device of one of those kinds that also names a responder is reached both through the
 * SDK and over GATT (the NB scooter and the 3-in-1 bike lock, which the app reaches both ways).
 *
 * Firmware files: an upgrade file starts with a one-line text header, the bytes up to the first
 * '\n', of the form "VERSION:<main>" or "VERSION:<main>.<minor>" (decimal numbers, e.g.
 * "VERSION:2" or "VERSION:2.7"); the rest of the file is the image. A device that receives a whole
 * file runs the version in that header from then on (firmwareVersion) and refuses a file without
 * one. The header holds the version that the server's firmware record gives for that file.
 */
package standin.bench;

import com.soltavex.support.ble.utils.TOTPUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BenchDevice {

    /** What a device sends to the central linked to it. */
    public interface Peer {
        /** A frame the device sends by itself: event name (e.g. "lock", "log") and its data. */
        void onSend(String event, String data);

        /** The device ended the link (powered off, refused the key...). */
        void onDrop();
    }

    public String mac;
    /** Advertised name. */
    public String name;
    public String kind;
    /** Device key: the BLE password, or the AES key in hex for the HJ locks. */
    public String key;
    /** Device type (hex, e.g. "60") and the key that upgrades and writes need. */
    public String type;
    public String updateKey;
    public int rssi = -60;
    /** Powered and in range: only then does it advertise and accept a link. */
    public boolean on = true;

    public boolean locked = true;
    /** A jammed lock does not close. */
    public boolean jammed;
    /** Battery in percent, and voltage in mV. */
    public int battery = 100;
    public int voltage = 12000;
    /** Firmware version, "main" or "main.minor". */
    public String version = "1.0";
    /** Network settings: IP, PORT, IPMODE, APN. */
    public Map<String, String> settings = new LinkedHashMap<>();
    /** RS485 address of a carport485 lock. */
    public int address = 1;
    public boolean alarm;
    /** Device clock minus this machine's clock, in seconds. */
    public long clockOffset;
    /** Random (time based) password config of a key box: digits and minutes of validity. */
    public int pwdLength;
    public int pwdEffective;
    public List<Integer> tempPasswords = new ArrayList<>();
    public int workMode;
    /** Log lines that the device has kept. */
    public List<String> log = new ArrayList<>();
    /** Whether the device sends each log line as it comes (an NB scooter with its log output on). */
    public boolean logging;
    /** Anything else a kind needs. */
    public Map<String, String> state = new HashMap<>();
    /** Class of the device's Bluetooth LE protocol (standin.ble.GattResponder), for the shadows of Android's API. */
    public String responder;

    /** Every command that reached the device, as text (e.g. "downReply(2)"), oldest first. */
    public transient List<String> heard = new ArrayList<>();
    private transient Peer peer;

    /** Advertising: on and not linked to a central. */
    public synchronized boolean advertising() {
        return on && peer == null;
    }

    public synchronized boolean attach(Peer p) {
        if (!advertising()) return false;
        peer = p;
        return true;
    }

    public synchronized void detach(Peer p) {
        if (peer == p) peer = null;
    }

    public synchronized boolean linked() {
        return peer != null;
    }

    /** Sends a frame by itself to the linked central, if any. */
    public void send(String event, String data) {
        Peer p;
        synchronized (this) {
            p = peer;
        }
        if (p != null) p.onSend(event, data);
    }

    /** Ends the link from the device side. */
    public void drop() {
        Peer p;
        synchronized (this) {
            p = peer;
            peer = null;
        }
        if (p != null) p.onDrop();
    }

    public void powerOff() {
        on = false;
        drop();
    }

    public boolean keyMatches(String k) {
        return key != null && key.equalsIgnoreCase(k);
    }

    /** Whether a type given as a number (e.g. 0x60) names this device's type. */
    public boolean typeMatches(int t) {
        return type != null && Integer.parseInt(type, 16) == t;
    }

    public boolean typeMatches(String t) {
        return t != null && !t.isEmpty() && typeMatches(Integer.parseInt(t, 16));
    }

    public long clock() {
        return System.currentTimeMillis() / 1000 + clockOffset;
    }

    public int mainVer() {
        return Integer.parseInt(version.split("\\.")[0]);
    }

    public int minorVer() {
        String[] v = version.split("\\.");
        return v.length > 1 ? Integer.parseInt(v[1]) : 0;
    }

    /** What the device reports when read: "VERSION:x," then its settings, each "KEY:VAL,". */
    public String infoList() {
        StringBuilder sb = new StringBuilder("VERSION:").append(version).append(',');
        for (Map.Entry<String, String> e : settings.entrySet()) {
            sb.append(e.getKey()).append(':').append(e.getValue()).append(',');
        }
        return sb.toString();
    }

    /** Someone closes the lock by hand: the lock reports it (status 0 closed, 1 still open). */
    public void closeByHand() {
        if (!jammed) locked = true;
        send("lock", locked ? "0" : "1");
    }

    /** The device writes a log line, and sends it when its log output is on. */
    public void addLog(String line) {
        log.add(line);
        if (logging) send("log", line);
    }

    /**
     * Someone types a code on a key box's keypad: the current time-based code (as the app's
     * TOTPUtils computes it from the box's clock and random password config) or a stored temporary
     * password opens it.
     */
    public boolean keypad(String code) {
        boolean ok = pwdLength > 0 && pwdEffective > 0
                && TOTPUtils.getOpenKey(clock(), pwdEffective, pwdLength).equals(code);
        for (Integer p : tempPasswords) ok |= String.valueOf(p).equals(code);
        if (ok) locked = false;
        return ok;
    }

    /** The version in a firmware file's header (see the top of this file), or null when it has none. */
    public static String firmwareVersion(byte[] file) {
        int end = 0;
        while (end < file.length && end < 64 && file[end] != '\n') end++;
        String head = new String(file, 0, end, StandardCharsets.US_ASCII).trim();
        return head.matches("VERSION:\\d+(\\.\\d+)?") ? head.substring("VERSION:".length()) : null;
    }

    @Override
    public String toString() {
        return kind + " " + mac;
    }
}
