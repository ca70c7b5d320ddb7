// Stand-in (tests only): the firmware of the bench's scooters (their IoT module and the scooter
// behind it), speaking the scooter frames of the app's library over GATT (the OBL2 frame: FE,
// random+0x32, then key, command, length and payload XORed with the random, CRC16 high byte first;
// packs: CRC16 of the rest, pack number, 16 data bytes).
package standin.ble;

import com.soltavex.lib.utils.CRCUtil;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import standin.bench.BenchDevice;

import static standin.ble.OBL2Responder.PACK;
import static standin.ble.OBL2Responder.concat;
import static standin.ble.OBL2Responder.u16;
import static standin.ble.OBL2Responder.u32;

/**
 * Key exchange (a wrong key is refused), open and close with their reports, scooter info, power
 * control with the device info, firmware and battery information in packs, transfers pulled pack
 * by pack (firmware: the file's header gives the new version, then the scooter restarts; config:
 * "KEY:VAL," settings), log lines, external locks, lights, speed settings and colours.
 * Device state: BenchDevice's locked, jammed, battery, voltage, version, type, updateKey,
 * settings, log, logging; in state: "speedMode", "speed", "mileage", "range" (km on a full
 * battery), "power", "light", "set3", "set4", "config" (six values), "colorLight", "rgbTests",
 * "outLocks" (the external locks fitted, e.g. "1,2,8") with "outLock<n>" locked/unlocked,
 * "openAt", "openMileage", "scooterLink" ("down": the scooter behind the IoT module does not answer,
 * so what is meant for it gets error 4); the parts behind the IoT module that answer (e.g. a BF
 * meter's): "iotFunctions", "can", "controller", "meter" ("KEY:VAL," text each), with
 * "controllerVersion" and "meterVersion" (the controller and the meter take firmware of their own).
 */
public class ScooterResponder implements GattResponder {
    static final int ERROR_CRC = 1, ERROR_NO_KEY = 2, ERROR_KEY = 3, ERROR_NO_ANSWER = 4;
    /** The parts of ScooterCommand.ORDER_PART_INFO, by number (1..4). */
    static final String[] PARTS = {null, "iotFunctions", "can", "controller", "meter"};

    private final Random random = new Random();
    /** Session key handed out in the key exchange; 0 while none. */
    private byte session;
    /** Information being read (firmware or battery). */
    private byte[] info;
    /** Transfer into the device in progress, its type (0 firmware, 1 config), or -1. */
    private int transfer = -1;
    /** Part the firmware in transfer is for (3 controller, 4 meter), or 0: the device's own. */
    private int part;
    private int total, crc, next;
    private ByteArrayOutputStream received;

    @Override
    public Map<UUID, List<UUID>> services(BenchDevice device) {
        return Collections.singletonMap(OBL2Responder.SERVICE, Arrays.asList(OBL2Responder.WRITE, OBL2Responder.NOTIFY));
    }

    @Override
    public void onDisconnected(BenchDevice device) {
        session = 0;
        transfer = -1;
        info = null;
        device.logging = false;
    }

    @Override
    public void onWrite(BenchDevice device, UUID characteristic, byte[] value, GattLink link) {
        if (!OBL2Responder.WRITE.equals(characteristic)) {
            return;
        }
        if (transfer >= 0 && value.length == 20 && OBL2Responder.firstCrcOk(value)) {
            onPack(device, value, link);
            return;
        }
        byte[] f = OBL2Responder.decode(value);
        if (f == null) {
            device.heard.add("bad frame");
            send(link, 0x10, new byte[]{ERROR_CRC});
            return;
        }
        byte cmd = f[3];
        int len = f.length - 5;
        // zero-padded, so a short payload reads as zeros
        byte[] p = Arrays.copyOf(Arrays.copyOfRange(f, 5, f.length), Math.max(len, 14));
        if (cmd == 0x11) {
            keyExchange(device, p, link);
            return;
        }
        if (session == 0 || f[2] != session) {
            device.heard.add(String.format("refused %02X", cmd & 0xff));
            send(link, 0x10, new byte[]{(byte) (session == 0 ? ERROR_NO_KEY : ERROR_KEY)});
            return;
        }
        boolean toScooter = cmd == 0x31 || cmd == 0x61 || cmd == 0x62 || (cmd == 0x21 || cmd == 0x22) && len > 0;
        if (toScooter && "down".equals(device.state.get("scooterLink"))) {
            device.heard.add(String.format("no answer %02X", cmd & 0xff));
            send(link, 0x10, new byte[]{ERROR_NO_ANSWER});
            return;
        }
        switch (cmd) {
            case 0x21:
                if (len == 0) {
                    device.heard.add("open ack");
                } else {
                    open(device, link);
                }
                break;
            case 0x22:
                if (len == 0) {
                    device.heard.add("close ack");
                } else {
                    close(device, link);
                }
                break;
            case 0x31:
                device.heard.add("scooter info");
                int battery = device.battery;
                send(link, 0x31, concat(new byte[]{(byte) battery, (byte) num(device, "speedMode", 1),
                        (byte) num(device, "speed", 0)}, u16((int) num(device, "mileage", 0)),
                        u16((int) (num(device, "range", 30) * battery / 100))));
                break;
            case (byte) 0x91:
                device.heard.add("power " + p[0]);
                device.state.put("power", String.valueOf(p[0]));
                send(link, 0x91, concat(u16(device.voltage), new byte[]{p[0]},
                        device.version.getBytes(StandardCharsets.US_ASCII)));
                break;
            case 0x41:
                device.heard.add(p[0] == 1 ? "log on" : "log off");
                device.logging = p[0] == 1;
                for (int i = 0; device.logging && i < device.log.size(); i++) {
                    link.notify(OBL2Responder.NOTIFY, device.log.get(i).getBytes(StandardCharsets.UTF_8));
                }
                break;
            case 0x61:
                device.heard.add("set");
                String[] set = {"light", "speedMode", "set3", "set4"};
                echo(device, set, p, false, 0x61, link);
                break;
            case 0x62:
                device.heard.add("config");
                String[] config = {"speedLimit", "cfg2", "cfg3", "cfg4", "cfg5", "maxSpeed"};
                echo(device, config, p, true, 0x62, link);
                break;
            case 0x71:
                device.heard.add("rgb test");
                device.state.put("rgbTests", String.valueOf(num(device, "rgbTests", 0) + 1));
                send(link, 0x71, new byte[]{1});
                break;
            case 0x72:
                device.heard.add("color light");
                byte[] colors = Arrays.copyOf(p, 5);
                device.state.put("colorLight", Arrays.toString(colors));
                send(link, 0x72, colors);
                break;
            case (byte) 0x81:
                outLock(device, p[0] & 0x0F, (p[0] & 0x10) != 0, 0x81, link);
                break;
            case (byte) 0x82:
                outLock(device, 1, null, 0x82, link);
                break;
            case (byte) 0xFA:
                device.heard.add("firmware info");
                startInfo(device, device.infoList().getBytes(StandardCharsets.UTF_8), 0xFA, link);
                break;
            case (byte) 0xF8:
                device.heard.add("battery info");
                startInfo(device, concat(u16(device.voltage), new byte[]{(byte) device.battery},
                        u16((int) num(device, "cycles", 0))), 0xF8, link);
                break;
            case (byte) 0xF7:
                int n = p[0] & 0xff;
                String text = n < PARTS.length && n > 0 ? device.state.get(PARTS[n]) : null;
                device.heard.add("part info " + n);
                if (text == null) {
                    send(link, 0x10, new byte[]{ERROR_NO_ANSWER});
                } else {
                    String version = device.state.get(PARTS[n] + "Version");
                    startInfo(device, ((version == null ? "" : "VERSION:" + version + ",") + text)
                            .getBytes(StandardCharsets.UTF_8), 0xF7, link);
                }
                break;
            case 0x32:
                long time = ((long) (p[0] & 0xff) << 24) | ((p[1] & 0xff) << 16) | ((p[2] & 0xff) << 8) | (p[3] & 0xff);
                device.heard.add("sync time");
                device.clockOffset = time - System.currentTimeMillis() / 1000;
                send(link, 0x32, u32(device.clock()));
                break;
            case (byte) 0xFB:
                infoPack(device, p, link);
                break;
            case (byte) 0xF3:
                startTransfer(device, p, link);
                break;
            default:
                device.heard.add(String.format("unknown %02X", cmd & 0xff));
        }
    }

    /** Closed by hand: the close report; a log line while the log output is on. */
    @Override
    public void onEvent(BenchDevice device, String event, String data, GattLink link) {
        if ("lock".equals(event) && session != 0) {
            closeReport(device, "0".equals(data) ? 1 : 0, link);
        } else if ("log".equals(event) && device.logging) {
            link.notify(OBL2Responder.NOTIFY, data.getBytes(StandardCharsets.UTF_8));
        }
    }

    private void keyExchange(BenchDevice device, byte[] p, GattLink link) {
        int n = 0;
        while (n < p.length && p[n] != 0) {
            n++;
        }
        if (device.key == null || !device.key.equals(new String(p, 0, n, StandardCharsets.US_ASCII))) {
            device.heard.add("key refused");
            session = 0;
            send(link, 0x11, new byte[]{0, 0});
            return;
        }
        device.heard.add("key");
        session = (byte) (1 + random.nextInt(255));
        send(link, 0x11, new byte[]{1, session});
    }

    private void open(BenchDevice device, GattLink link) {
        device.heard.add("open");
        device.locked = false;
        long now = device.clock();
        device.state.put("openAt", String.valueOf(now));
        device.state.put("openMileage", String.valueOf(num(device, "mileage", 0)));
        send(link, 0x21, concat(new byte[]{1}, u32(now)));
    }

    private void close(BenchDevice device, GattLink link) {
        device.heard.add("close");
        if (!device.jammed) {
            device.locked = true;
        }
        closeReport(device, device.locked ? 1 : 0, link);
    }

    /** status 1 closed; the ride's duration (s) and mileage (m) since the open. */
    private void closeReport(BenchDevice device, int status, GattLink link) {
        long openAt = num(device, "openAt", 0);
        long duration = openAt == 0 ? 0 : Math.max(0, device.clock() - openAt);
        long mileage = openAt == 0 ? 0 : (num(device, "mileage", 0) - num(device, "openMileage", 0)) * 1000;
        if (status == 1) {
            device.state.remove("openAt");
        }
        send(link, 0x22, concat(new byte[]{(byte) status}, u32(duration), u32(mileage)));
    }

    /** Stores the values (zeros too, or only the others) under their names and answers the values in force. */
    private void echo(BenchDevice device, String[] names, byte[] p, boolean zeros, int cmd, GattLink link) {
        byte[] now = new byte[names.length];
        for (int i = 0; i < names.length; i++) {
            if (zeros || p[i] != 0) {
                device.state.put(names[i], String.valueOf(p[i] & 0xff));
            }
            now[i] = (byte) num(device, names[i], 0);
        }
        send(link, cmd, now);
    }

    /** lock: true to lock, false to unlock, null to report; a lock that is not fitted times out. */
    private void outLock(BenchDevice device, int n, Boolean lock, int cmd, GattLink link) {
        device.heard.add("out lock " + n + (lock == null ? " state" : lock ? " lock" : " unlock"));
        String fitted = "," + device.state.getOrDefault("outLocks", "") + ",";
        int state = 0x02;
        if (fitted.contains("," + n + ",")) {
            if (lock != null) {
                device.state.put("outLock" + n, lock ? "locked" : "unlocked");
            }
            state = "unlocked".equals(device.state.get("outLock" + n)) ? 0x11 : 0x10;
        }
        send(link, cmd, new byte[]{(byte) (0x20 | n), (byte) state});
    }

    private void startInfo(BenchDevice device, byte[] data, int cmd, GattLink link) {
        info = Arrays.copyOf(data, (data.length + PACK - 1) / PACK * PACK);
        send(link, cmd, concat(u16(info.length / PACK), u16(CRCUtil.calcCRC16(info)), new byte[]{type(device)}));
    }

    private void infoPack(BenchDevice device, byte[] p, GattLink link) {
        int n = ((p[0] & 0xff) << 8) | (p[1] & 0xff);
        if (info == null || n * PACK >= info.length) {
            return;
        }
        device.heard.add("info pack " + n);
        link.notify(OBL2Responder.NOTIFY, OBL2Responder.pack(n, Arrays.copyOfRange(info, n * PACK, n * PACK + PACK)));
    }

    /** type total(2) crc(2) deviceType updateKey(8): refused (key error) for another type or update key. */
    private void startTransfer(BenchDevice device, byte[] p, GattLink link) {
        int n = 0;
        while (n < 8 && p[6 + n] != 0) {
            n++;
        }
        String updateKey = new String(p, 6, n, StandardCharsets.US_ASCII);
        part = p[0] == 0 && (p[5] == 3 || p[5] == 4) && device.state.containsKey(PARTS[p[5]] + "Version") ? p[5] : 0;
        if ((part == 0 && !device.typeMatches(p[5] & 0xff)) || device.updateKey == null || !device.updateKey.equals(updateKey)) {
            device.heard.add("transfer refused");
            send(link, 0x10, new byte[]{ERROR_KEY});
            return;
        }
        transfer = p[0];
        device.heard.add(transfer == 0 ? "upgrade" : "config transfer");
        total = ((p[1] & 0xff) << 8) | (p[2] & 0xff);
        crc = ((p[3] & 0xff) << 8) | (p[4] & 0xff);
        next = 0;
        received = new ByteArrayOutputStream();
        send(link, 0xF1, concat(u16(0), new byte[]{(byte) transfer}));
    }

    private void onPack(BenchDevice device, byte[] value, GattLink link) {
        int n = ((value[2] & 0xff) << 8) | (value[3] & 0xff);
        if (n == next) {
            received.write(value, 4, PACK);
            next++;
        }
        if (next < total) {
            send(link, 0xF1, concat(u16(next), new byte[]{(byte) transfer}));
            return;
        }
        int type = transfer;
        transfer = -1;
        byte[] all = received.toByteArray();
        if (CRCUtil.calcCRC16(all) != crc) {
            device.heard.add("transfer crc error");
            send(link, 0x10, new byte[]{ERROR_CRC});
            return;
        }
        if (type == 0) {
            String version = BenchDevice.firmwareVersion(all);
            if (version == null) {
                device.heard.add("upgrade failed");
                send(link, 0x10, new byte[]{ERROR_CRC});
                return;
            }
            if (part != 0) {
                device.heard.add("upgraded " + PARTS[part] + " " + version);
                device.state.put(PARTS[part] + "Version", version);
                return;
            }
            device.heard.add("upgraded " + version);
            device.version = version;
            link.disconnect(); // restarts on the new firmware
            return;
        }
        int end = all.length;
        while (end > 0 && all[end - 1] == 0) {
            end--;
        }
        for (String kv : new String(all, 0, end, StandardCharsets.UTF_8).split(",")) {
            int colon = kv.indexOf(':');
            if (colon > 0) {
                device.settings.put(kv.substring(0, colon), kv.substring(colon + 1));
            }
        }
        device.heard.add("configured");
    }

    private static byte type(BenchDevice device) {
        return device.type == null ? 0 : (byte) Integer.parseInt(device.type, 16);
    }

    private static long num(BenchDevice device, String name, long otherwise) {
        String v = device.state.get(name);
        return v == null ? otherwise : Long.parseLong(v);
    }

    private void send(GattLink link, int cmd, byte[] payload) {
        int r = random.nextInt(255);
        byte[] f = new byte[5 + payload.length + 2];
        f[0] = (byte) 0xFE;
        f[1] = (byte) (r + 0x32);
        f[2] = (byte) (session ^ r);
        f[3] = (byte) (cmd ^ r);
        f[4] = (byte) (payload.length ^ r);
        for (int i = 0; i < payload.length; i++) {
            f[5 + i] = (byte) (payload[i] ^ r);
        }
        int c = CRCUtil.calcCRC16(Arrays.copyOf(f, f.length - 2));
        f[f.length - 2] = (byte) (c >> 8);
        f[f.length - 1] = (byte) c;
        link.notify(OBL2Responder.NOTIFY, f);
    }
}
