// Stand-in (tests only): the firmware of the bench's horse locks (BLE, GPRS+BLE), U-locks and gearboxes
// that the app reaches through BLEBikeServiceProxy: the OBL2 protocol (OBL2Responder) plus the
// commands of the proxy and the gearbox, in the same frame.
package standin.ble;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import standin.bench.BenchDevice;

/**
 * Services by kind: "horselock-ble" the OBL2 UUIDs, "gearbox" the FEE7 service, the others
 * (horselock, ulock) the UART service. Differences from OBL2Responder: a wrong key gets no answer,
 * a jammed lock does not open and gives no answer, lock status reports the battery in percent
 * ("horselock-ble") or the voltage in tenths of a volt, 0x90 powers the device off, 0xF5 ends
 * upgrade mode (the device restarts; "horselock-ble" restarts by itself once it has the whole
 * file). Added: settings (state
 * "light", "speedMode", "speedLimits"), external locks (state "out1", "out2", "out3", "out8":
 * "locked"/"open"), electric car information (battery, state "speed" km/h x10, "odometer" and
 * "range" in 10 m), log output (BenchDevice.log and logging); gearbox: settings TOTALGEAR, UP<n>,
 * DOWN<n>, THRESHOLD (they show in the firmware information), state "gear" and
 * "backVoltage"/"forwardVoltage" (tenths of a volt), a status report after each gear change.
 */
public class ProxyResponder implements GattResponder {
    static final UUID UART_SERVICE = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
    static final UUID UART_WRITE = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E");
    static final UUID UART_NOTIFY = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E");
    static final UUID GEARBOX_SERVICE = UUID.fromString("0000FEE7-0000-1000-8000-00805F9B34FB");
    static final UUID GEARBOX_WRITE = UUID.fromString("000036F5-0000-1000-8000-00805F9B34FB");
    static final UUID GEARBOX_NOTIFY = UUID.fromString("000036F6-0000-1000-8000-00805F9B34FB");

    private final OBL2Responder obl2 = new OBL2Responder();
    private byte session;

    private static UUID[] uuids(BenchDevice device) {
        if ("horselock-ble".equals(device.kind)) {
            return new UUID[]{OBL2Responder.SERVICE, OBL2Responder.WRITE, OBL2Responder.NOTIFY};
        }
        if ("gearbox".equals(device.kind)) {
            return new UUID[]{GEARBOX_SERVICE, GEARBOX_WRITE, GEARBOX_NOTIFY};
        }
        return new UUID[]{UART_SERVICE, UART_WRITE, UART_NOTIFY};
    }

    @Override
    public Map<UUID, List<UUID>> services(BenchDevice device) {
        UUID[] u = uuids(device);
        return Collections.singletonMap(u[0], Arrays.asList(u[1], u[2]));
    }

    @Override
    public void onDisconnected(BenchDevice device) {
        session = 0;
        device.logging = false;
        obl2.onDisconnected(device);
    }

    @Override
    public void onEvent(BenchDevice device, String event, String data, GattLink link) {
        if ("log".equals(event)) {
            send(device, link, 0x64, data.getBytes(StandardCharsets.UTF_8));
        } else {
            obl2.onEvent(device, event, data, new Via(device, link));
        }
    }

    @Override
    public void onWrite(BenchDevice device, UUID characteristic, byte[] value, GattLink link) {
        if (!uuids(device)[1].equals(characteristic)) {
            return;
        }
        byte[] f = OBL2Responder.decode(value);
        if (f != null && f[3] == 0x11 && !device.keyMatches(text(Arrays.copyOfRange(f, 5, f.length)))) {
            device.heard.add("key refused");
            return;
        }
        int cmd = f == null ? -1 : f[3] & 0xff;
        if (f == null || cmd == 0x11 || session == 0 || f[2] != session || !proxyCommand(device, cmd, f, link)) {
            obl2.onWrite(device, OBL2Responder.WRITE, value, new Via(device, link));
        }
    }

    /** The commands that OBL2Responder does not answer, or answers otherwise; false for the rest. */
    private boolean proxyCommand(BenchDevice d, int cmd, byte[] f, GattLink link) {
        byte[] p = Arrays.copyOfRange(f, 5, f.length);
        switch (cmd) {
            case 0x31: {
                d.heard.add("status");
                int power = "horselock-ble".equals(d.kind) ? d.battery : d.voltage / 100;
                send(d, link, 0x31, OBL2Responder.concat(new byte[]{(byte) (d.locked ? 0 : 1), (byte) power,
                        (byte) (d.state.containsKey("oldUid") ? 1 : 0)}, OBL2Responder.u32(d.clock())));
                return true;
            }
            case 0x21:
                if (!d.jammed || p.length == 0) {
                    return false;
                }
                d.heard.add("open jammed");
                return true;
            case 0x90:
                d.heard.add("shutdown");
                d.powerOff();
                return true;
            case 0xF5:
                d.heard.add("end upgrade");
                link.disconnect();
                return true;
            case 0x61:
                setting(d, p, link);
                return true;
            case 0x62:
                outLock(d, p[0] & 0xff, link);
                return true;
            case 0x63:
                d.heard.add("car info");
                send(d, link, 0x63, OBL2Responder.concat(new byte[]{(byte) d.battery, (byte) num(d, "speedMode", 2)},
                        OBL2Responder.u16(num(d, "speed", 0)), OBL2Responder.u32(num(d, "odometer", 0)),
                        OBL2Responder.u32(num(d, "range", 0))));
                return true;
            case 0x64:
                d.heard.add("log on");
                d.logging = true;
                for (String line : d.log) {
                    send(d, link, 0x64, line.getBytes(StandardCharsets.UTF_8));
                }
                return true;
            case 0x65:
                d.heard.add("log off");
                d.logging = false;
                return true;
            default:
                return "gearbox".equals(d.kind) && gearbox(d, cmd, p, link);
        }
    }

    private void setting(BenchDevice d, byte[] p, GattLink link) {
        int op;
        if (p[0] != 0) {
            d.state.put("light", p[0] == 2 ? "on" : "off");
            op = 1;
        } else if (p[1] != 0) {
            d.state.put("speedMode", String.valueOf(p[1]));
            op = 2;
        } else {
            d.state.put("speedLimits", p[5] + "," + p[6] + "," + p[7]);
            op = 3;
        }
        d.heard.add("setting " + op);
        send(d, link, 0x61, new byte[]{(byte) op});
    }

    /** 1 battery, 2 wheel, 3 cable lock: open, and +16 to lock; 8 the helmet lock, open only. */
    private void outLock(BenchDevice d, int type, GattLink link) {
        int which = type & 0x0F;
        boolean lock = type >= 16;
        boolean known = which == 1 || which == 2 || which == 3 || (which == 8 && !lock);
        if (known) {
            d.state.put("out" + which, lock ? "locked" : "open");
        }
        d.heard.add("out lock " + type);
        send(d, link, 0x62, new byte[]{(byte) type, (byte) (known ? 0 : 1)});
    }

    private boolean gearbox(BenchDevice d, int cmd, byte[] p, GattLink link) {
        int total = num(d.settings.get("TOTALGEAR"), 8);
        int gear = num(d, "gear", 1);
        int result = 0;
        switch (cmd) {
            case 0x71:
                if (p[0] < 1) {
                    result = 1;
                } else {
                    d.settings.put("TOTALGEAR", String.valueOf(p[0]));
                    d.state.put("gear", String.valueOf(Math.min(gear, p[0])));
                }
                break;
            case 0x72:
            case 0x73:
                if (p[0] < 1 || p[0] > total) {
                    result = 1;
                } else {
                    d.settings.put((cmd == 0x72 ? "UP" : "DOWN") + p[0], String.valueOf(((p[1] & 0xff) << 8) | (p[2] & 0xff)));
                }
                break;
            case 0x74:
                d.settings.put("THRESHOLD", String.valueOf(((p[0] & 0xff) << 8) | (p[1] & 0xff)));
                break;
            case 0x75:
                result = shift(d, p[0], total);
                break;
            case 0x76: {
                String up = "UP" + gear;
                int step = p[0] == 1 ? 1 : p[0] == 2 ? -1 : 0;
                if (step == 0) {
                    result = 1;
                } else {
                    d.settings.put(up, String.valueOf(num(d.settings.get(up), 0) + step));
                }
                break;
            }
            case 0x77:
                d.heard.add("current gear");
                send(d, link, 0x77, new byte[]{(byte) gear});
                return true;
            case 0x78:
                result = p[0] == 1 ? shift(d, gear + 1, total) : p[0] == 2 ? shift(d, gear - 1, total) : 1;
                break;
            default:
                return false;
        }
        d.heard.add(String.format("gearbox %02X %d", cmd, result));
        send(d, link, cmd, new byte[]{(byte) result});
        if (result == 0 && cmd >= 0x75) {
            send(d, link, 0x79, OBL2Responder.concat(OBL2Responder.u16(num(d, "backVoltage", 0)),
                    OBL2Responder.u16(num(d, "forwardVoltage", 0)), new byte[]{(byte) num(d, "gear", 1), 0}));
        }
        return true;
    }

    private static int shift(BenchDevice d, int to, int total) {
        if (to < 1 || to > total) {
            return 1;
        }
        d.state.put("gear", String.valueOf(to));
        return 0;
    }

    private void send(BenchDevice d, GattLink link, int cmd, byte[] payload) {
        link.notify(uuids(d)[2], obl2.encode(session, (byte) cmd, payload));
    }

    private static int num(BenchDevice d, String name, int dflt) {
        return num(d.state.get(name), dflt);
    }

    private static int num(String v, int dflt) {
        return v == null ? dflt : Integer.parseInt(v);
    }

    private static String text(byte[] b) {
        int n = 0;
        while (n < b.length && b[n] != 0) {
            n++;
        }
        return new String(b, 0, n, StandardCharsets.US_ASCII);
    }

    /** OBL2Responder's link: its notifications go to this device's notify characteristic, and
     *  the session key it hands out is kept. */
    private final class Via implements GattLink {
        private final BenchDevice device;
        private final UUID notify;
        private final GattLink link;

        Via(BenchDevice device, GattLink link) {
            this.device = device;
            this.notify = uuids(device)[2];
            this.link = link;
        }

        @Override
        public void notify(UUID characteristic, byte[] value) {
            notifyLater(characteristic, value, 0);
        }

        @Override
        public void notifyLater(UUID characteristic, byte[] value, long delayMs) {
            byte[] f = OBL2Responder.decode(value);
            if (f != null && f[3] == 0x11 && f.length > 5) {
                session = f[5];
            }
            link.notifyLater(OBL2Responder.NOTIFY.equals(characteristic) ? notify : characteristic, value, delayMs);
            if (f != null && f[3] == (byte) 0xF1 && f.length > 7 && f[7] == OBL2Responder.UPGRADE_DONE
                    && "horselock-ble".equals(device.kind)) {
                device.heard.add("restart");
                link.disconnect();
            }
        }

        @Override
        public void disconnect() {
            link.disconnect();
        }
    }
}
