// Stand-in (tests only): the firmware of the bench's U-locks and bike locks, speaking the OBL2 frame
// protocol over GATT (frame FE, random+0x32, then key, command, length and payload XORed with the
// random, CRC16 high byte first; transfer packs: CRC16 of the rest, pack number, 16 data bytes).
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

/**
 * Key exchange (the device key in, a session key out; a wrong key drops the link), open and close
 * with their reports (a report not acknowledged stays as old data), lock info, old data and
 * clearing it, firmware information in packs, firmware upgrade (packs pulled one by one; the
 * file's header gives the new version) and configuration transfer ("KEY:VAL," settings pulled in
 * packs). Device state: BenchDevice's locked, jammed, battery, version, type, updateKey, settings;
 * state "bikePower" (bike locks report it in lock info); the old-data record in state "oldUid",
 * "oldTimestamp", "oldTime".
 */
public class OBL2Responder implements GattResponder {
    public static final UUID SERVICE = UUID.fromString("6E400001-E6AC-A7E7-B1B3-E699BAE8D000");
    public static final UUID WRITE = UUID.fromString("6E400002-E6AC-A7E7-B1B3-E699BAE8D000");
    public static final UUID NOTIFY = UUID.fromString("6E400003-E6AC-A7E7-B1B3-E699BAE8D000");

    static final int PACK = 16;
    static final int UPGRADE_SEND = 0, UPGRADE_DONE = 1, UPGRADE_REFUSED = 2, UPGRADE_BAD_FILE = 3;

    private final Random random = new Random();
    /** Session key handed out in the key exchange; 0 while none. */
    private byte session;
    /** Firmware information being read. */
    private byte[] info;
    /** Transfer into the device in progress: firmware (upgrade) or settings (config). */
    private boolean upgrade, config;
    private int total, crc, next;
    private ByteArrayOutputStream received;

    @Override
    public Map<UUID, List<UUID>> services(BenchDevice device) {
        return Collections.singletonMap(SERVICE, Arrays.asList(WRITE, NOTIFY));
    }

    @Override
    public void onDisconnected(BenchDevice device) {
        session = 0;
        upgrade = config = false;
        info = null;
    }

    @Override
    public void onWrite(BenchDevice device, UUID characteristic, byte[] value, GattLink link) {
        if (!WRITE.equals(characteristic)) {
            return;
        }
        if ((upgrade || config) && value.length == 20 && firstCrcOk(value)) {
            onPack(device, value, link);
            return;
        }
        byte[] f = decode(value);
        if (f == null) {
            device.heard.add("bad frame");
            return;
        }
        byte cmd = f[3];
        byte[] p = Arrays.copyOfRange(f, 5, f.length);
        if (cmd == 0x11) {
            keyExchange(device, p, link);
            return;
        }
        if (session == 0 || f[2] != session) {
            device.heard.add(String.format("refused %02X", cmd & 0xff));
            return;
        }
        switch (cmd) {
            case 0x21:
                if (p.length == 0) {
                    device.heard.add("open ack");
                } else {
                    open(device, p, link);
                }
                break;
            case 0x22:
                device.heard.add("close ack");
                device.state.remove("oldUid");
                device.state.remove("oldTimestamp");
                device.state.remove("oldTime");
                break;
            case (byte) 0x90:
                device.heard.add("close");
                close(device, link);
                break;
            case 0x31:
                device.heard.add("info");
                lockInfo(device, link);
                break;
            case 0x51:
                device.heard.add("old data");
                send(link, 0x51, concat(u32(num(device, "oldTimestamp")), u32(num(device, "oldTime")),
                        u32(num(device, "oldUid"))));
                break;
            case 0x52:
                device.heard.add("clear old data");
                device.state.remove("oldUid");
                device.state.remove("oldTimestamp");
                device.state.remove("oldTime");
                send(link, 0x52, new byte[]{0});
                break;
            case (byte) 0xFA:
                device.heard.add("firmware info");
                firmwareInfo(device, link);
                break;
            case (byte) 0xFB:
                infoPack(device, p, link);
                break;
            case (byte) 0xF0:
                startUpgrade(device, p, link);
                break;
            case (byte) 0xFD:
                startConfig(device, p, link);
                break;
            case (byte) 0xFF:
                device.heard.add("config ack");
                break;
            default:
                device.heard.add(String.format("unknown %02X", cmd & 0xff));
        }
    }

    /** The lock was closed by hand (BenchDevice.closeByHand): it reports the ride. */
    @Override
    public void onEvent(BenchDevice device, String event, String data, GattLink link) {
        if ("lock".equals(event) && session != 0) {
            closeReport(device, "0".equals(data) ? 0 : 1, link);
        }
    }

    private void keyExchange(BenchDevice device, byte[] p, GattLink link) {
        int n = 0;
        while (n < p.length && p[n] != 0) {
            n++;
        }
        String key = new String(p, 0, n, StandardCharsets.US_ASCII);
        if (!device.keyMatches(key)) {
            device.heard.add("key refused");
            link.disconnect();
            return;
        }
        device.heard.add("key");
        session = (byte) (1 + random.nextInt(255));
        send(link, 0x11, new byte[]{session});
    }

    private void open(BenchDevice device, byte[] p, GattLink link) {
        if (p.length < 8) {
            return;
        }
        device.heard.add("open");
        long uid = u32(p, 0);
        long time = u32(p, 4);
        device.locked = false;
        device.state.put("uid", String.valueOf(uid));
        device.state.put("openAt", String.valueOf(time));
        send(link, 0x21, concat(new byte[]{0}, u32(time)));
    }

    private void close(BenchDevice device, GattLink link) {
        if (!device.jammed) {
            device.locked = true;
        }
        closeReport(device, device.locked ? 0 : 1, link);
    }

    /** Close report: status, the open time stamp and the ride's length in seconds; kept as old
     *  data until the app acknowledges it. */
    private void closeReport(BenchDevice device, int status, GattLink link) {
        long openAt = num(device, "openAt");
        long ride = openAt == 0 ? 0 : Math.max(0, device.clock() - openAt);
        if (status == 0 && openAt != 0) {
            device.state.put("oldUid", device.state.getOrDefault("uid", "0"));
            device.state.put("oldTimestamp", String.valueOf(openAt));
            device.state.put("oldTime", String.valueOf(ride));
            device.state.remove("openAt");
        }
        send(link, 0x22, concat(new byte[]{(byte) status}, u32(openAt), u32(ride)));
    }

    private void lockInfo(BenchDevice device, GattLink link) {
        byte[] p = concat(new byte[]{(byte) (device.locked ? 0 : 1), (byte) device.battery,
                (byte) (device.state.containsKey("oldUid") ? 1 : 0)}, u32(device.clock()));
        if (device.state.containsKey("bikePower")) {
            p = concat(p, new byte[]{(byte) Integer.parseInt(device.state.get("bikePower"))});
        }
        send(link, 0x31, p);
    }

    private void firmwareInfo(BenchDevice device, GattLink link) {
        byte[] text = device.infoList().getBytes(StandardCharsets.UTF_8);
        info = Arrays.copyOf(text, (text.length + PACK - 1) / PACK * PACK);
        int packs = info.length / PACK;
        send(link, 0xFA, concat(u16(packs), u16(CRCUtil.calcCRC16(info)), new byte[]{type(device)}));
    }

    private void infoPack(BenchDevice device, byte[] p, GattLink link) {
        if (info == null || p.length < 3) {
            return;
        }
        int n = ((p[0] & 0xff) << 8) | (p[1] & 0xff);
        if (n * PACK >= info.length) {
            return;
        }
        device.heard.add("info pack " + n);
        link.notify(NOTIFY, pack(n, Arrays.copyOfRange(info, n * PACK, n * PACK + PACK)));
    }

    private void startUpgrade(BenchDevice device, byte[] p, GattLink link) {
        if (p.length < 13) {
            return;
        }
        int n = 0;
        while (n < 8 && p[5 + n] != 0) {
            n++;
        }
        String updateKey = new String(p, 5, n, StandardCharsets.US_ASCII);
        if (!device.typeMatches(p[4] & 0xff) || device.updateKey == null || !device.updateKey.equals(updateKey)) {
            device.heard.add("upgrade refused");
            send(link, 0xF1, concat(u16(0), new byte[]{UPGRADE_REFUSED}));
            return;
        }
        device.heard.add("upgrade");
        beginTransfer(p);
        upgrade = true;
        send(link, 0xF1, concat(u16(0), new byte[]{UPGRADE_SEND}));
    }

    private void startConfig(BenchDevice device, byte[] p, GattLink link) {
        if (p.length < 5) {
            return;
        }
        device.heard.add("config");
        beginTransfer(p);
        config = true;
        send(link, 0xFD, concat(u16(0), new byte[]{type(device)}));
    }

    private void beginTransfer(byte[] p) {
        total = ((p[0] & 0xff) << 8) | (p[1] & 0xff);
        crc = ((p[2] & 0xff) << 8) | (p[3] & 0xff);
        next = 0;
        received = new ByteArrayOutputStream();
    }

    private void onPack(BenchDevice device, byte[] value, GattLink link) {
        int n = ((value[2] & 0xff) << 8) | (value[3] & 0xff);
        if (n == next) {
            received.write(value, 4, PACK);
            next++;
        }
        if (next < total) {
            if (upgrade) {
                send(link, 0xF1, concat(u16(next), new byte[]{UPGRADE_SEND}));
            } else {
                send(link, 0xFD, concat(u16(next), new byte[]{type(device)}));
            }
            return;
        }
        byte[] all = received.toByteArray();
        boolean crcOk = CRCUtil.calcCRC16(all) == crc;
        if (upgrade) {
            upgrade = false;
            String version = crcOk ? BenchDevice.firmwareVersion(all) : null;
            if (version == null) {
                device.heard.add("upgrade failed");
                send(link, 0xF1, concat(u16(0), new byte[]{UPGRADE_BAD_FILE}));
            } else {
                device.heard.add("upgraded " + version);
                device.version = version;
                send(link, 0xF1, concat(u16(total), new byte[]{UPGRADE_DONE}));
            }
        } else {
            config = false;
            if (!crcOk) {
                device.heard.add("config failed");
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
            send(link, 0xFF, new byte[]{(byte) total});
        }
    }

    private static byte type(BenchDevice device) {
        return device.type == null ? 0 : (byte) Integer.parseInt(device.type, 16);
    }

    private static long num(BenchDevice device, String name) {
        String v = device.state.get(name);
        return v == null ? 0 : Long.parseLong(v);
    }

    // ---- frames ----

    private void send(GattLink link, int cmd, byte[] payload) {
        link.notify(NOTIFY, encode(session, (byte) cmd, payload));
    }

    byte[] encode(byte key, byte cmd, byte[] payload) {
        int r = random.nextInt(255);
        byte[] f = new byte[5 + payload.length + 2];
        f[0] = (byte) 0xFE;
        f[1] = (byte) (r + 0x32);
        f[2] = (byte) (key ^ r);
        f[3] = (byte) (cmd ^ r);
        f[4] = (byte) (payload.length ^ r);
        for (int i = 0; i < payload.length; i++) {
            f[5 + i] = (byte) (payload[i] ^ r);
        }
        int c = CRCUtil.calcCRC16(Arrays.copyOf(f, f.length - 2));
        f[f.length - 2] = (byte) (c >> 8);
        f[f.length - 1] = (byte) c;
        return f;
    }

    /** The frame with its bytes from index 2 decoded and the CRC dropped, or null when it is not
     *  a well-formed frame. */
    static byte[] decode(byte[] v) {
        if (v.length < 7 || v[0] != (byte) 0xFE) {
            return null;
        }
        int c = CRCUtil.calcCRC16(Arrays.copyOf(v, v.length - 2));
        if (c != (((v[v.length - 2] & 0xff) << 8) | (v[v.length - 1] & 0xff))) {
            return null;
        }
        byte r = (byte) (v[1] - 0x32);
        byte[] f = Arrays.copyOf(v, v.length - 2);
        for (int i = 2; i < f.length; i++) {
            f[i] = (byte) (f[i] ^ r);
        }
        return (f[4] & 0xff) == f.length - 5 ? f : null;
    }

    /** A transfer pack: CRC16 of the rest, pack number, 16 data bytes. */
    static byte[] pack(int n, byte[] data) {
        byte[] body = concat(u16(n), Arrays.copyOf(data, PACK));
        return concat(u16(CRCUtil.calcCRC16(body)), body);
    }

    static boolean firstCrcOk(byte[] v) {
        return CRCUtil.calcCRC16(Arrays.copyOfRange(v, 2, v.length)) == (((v[0] & 0xff) << 8) | (v[1] & 0xff));
    }

    static byte[] u16(int v) {
        return new byte[]{(byte) (v >> 8), (byte) v};
    }

    static byte[] u32(long v) {
        return new byte[]{(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
    }

    static long u32(byte[] b, int i) {
        return ((long) (b[i] & 0xff) << 24) | ((b[i + 1] & 0xff) << 16) | ((b[i + 2] & 0xff) << 8) | (b[i + 3] & 0xff);
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            out.write(p, 0, p.length);
        }
        return out.toByteArray();
    }
}
