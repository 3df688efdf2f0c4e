// Stand-in bulb: the far side of the GATT link, answering the bolt SDK as the bulb does, keeping its state.
package com.evlaria.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

/**
 * One bulb with the services the SDK looks up (0000fff0 text commands, 0000ccc0 binary commands
 * and connection parameters, TI's f000ffc0 image transfer). Whatever the SDK writes changes the
 * state here, and reads and notifications answer from that state. Put it in range with
 * {@link BulbRange#put}. Firmware images follow TI's header: byte 4 bit 0 is the image (A 0, B 1),
 * bytes 6-7 the length in 4-byte words; a dotted version in ASCII after the 16-byte header, up to
 * a 0 byte, is the version that image reports once taken in.
 */
public class StandInBulb {
    static final String BASE = "-0000-1000-8000-00805f9b34fb";
    static final UUID CCCD = UUID.fromString("00002902" + BASE);
    static final int MAX_GROUPS = 8;
    static final int R = BluetoothGattCharacteristic.PROPERTY_READ;
    static final int W = BluetoothGattCharacteristic.PROPERTY_WRITE;
    static final int WN = BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
    static final int N = BluetoothGattCharacteristic.PROPERTY_NOTIFY;

    private final String address;
    private final byte[] serial;
    private final Map<String, BluetoothGattCharacteristic> chars = new HashMap<>();
    private final List<BluetoothGattService> services = new ArrayList<>();

    private boolean on = true, gradual, oad, temperatureMode = true;
    private int[] rgb = {255, 255, 255};
    private int temperature = 2700, brightness = 100;
    private int[] defaultColor = {2, 2700, 100};
    private String name = "MFBOLT", imageA = "1.0.2", imageB = "3.8.1", pin;
    private int interval = 24, latency = 0, supervision = 400;
    private byte[] lightShow = new byte[14], passcode = new byte[16], proximity = {0};
    private boolean lightShowPlaying, candlePlaying, sunrisePlaying;
    private int sunriseId = -1;
    private final TreeMap<Integer, byte[]> schedulers = new TreeMap<>();
    private final List<Byte> groups = new ArrayList<>();
    private int rssi = -60;
    private volatile boolean answering = true;
    private final ByteArrayOutputStream pendingName = new ByteArrayOutputStream();
    private byte[] image, lastImage;
    private boolean[] blocks;

    private BluetoothGatt gatt;
    private final Set<BluetoothGattCharacteristic> subscribed = new HashSet<>();

    /** serialNumber as the SDK reports it: six bytes in lowercase hex joined by colons. */
    public StandInBulb(String address, String serialNumber) {
        this.address = address;
        this.serial = hex(serialNumber);
        service("0000fff0" + BASE, "fff1", W | WN, "fff5", W, "fff6", N, "fff7", W, "fff8", W,
                "fff9", N, "fffc", W, "fffd", R | W, "fffe", W | N);
        service("0000ccc0" + BASE, "ccc1", R | N, "ccc2", WN, "ccc3", R, "ccc4", R, "ccc5", W | N);
        service("f000ffc0-0451-4000-b000-000000000000", "ffc1", W | WN | N, "ffc2", W | WN | N);
        chars.get("fffd").setValue(new byte[0]);
        refresh();
    }

    private void service(String uuid, Object... list) {
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(uuid),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (int i = 0; i < list.length; i += 2) {
            String key = (String) list[i];
            int props = (Integer) list[i + 1];
            String full = key.startsWith("ffc") ? "f000" + key + "-0451-4000-b000-000000000000"
                    : "0000" + key + BASE;
            BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(UUID.fromString(full),
                    props, BluetoothGattCharacteristic.PERMISSION_READ
                            | BluetoothGattCharacteristic.PERMISSION_WRITE);
            if ((props & N) != 0) {
                ch.addDescriptor(new BluetoothGattDescriptor(CCCD,
                        BluetoothGattDescriptor.PERMISSION_WRITE));
            }
            service.addCharacteristic(ch);
            chars.put(key, ch);
        }
        services.add(service);
    }

    // ---- state a test or the host reads and sets ----

    public String getAddress() { return address; }
    public String getSerialNumber() { return hexString(serial); }
    public synchronized boolean isOn() { return on; }
    public synchronized boolean isGradual() { return gradual; }
    /** The colour shown: {r, g, b} in RGB mode, {temperature} in temperature mode. */
    public synchronized int[] getColor() { return temperatureMode ? new int[] {temperature} : rgb.clone(); }
    public synchronized int getBrightness() { return brightness; }
    /** {1, r, g, b, brightness} or {2, kelvin, brightness}. */
    public synchronized int[] getDefaultColor() { return defaultColor.clone(); }
    public synchronized String getName() { return name; }
    public synchronized String getImageAVersion() { return imageA; }
    public synchronized String getImageBVersion() { return imageB; }
    public synchronized boolean isOadMode() { return oad; }
    /** {interval in 1.25 ms units, latency, supervision in 10 ms units}. */
    public synchronized int[] getConnectionParameters() { return new int[] {interval, latency, supervision}; }
    /** The 14-byte LIGHTSHOW last started. */
    public synchronized byte[] getLightShow() { return lightShow.clone(); }
    public synchronized boolean isLightShowPlaying() { return lightShowPlaying; }
    public synchronized boolean isCandlePlaying() { return candlePlaying; }
    public synchronized boolean isSunrisePlaying() { return sunrisePlaying; }
    /** Scheduler id to its record: start LE16, end LE16, mode, parameters. */
    public synchronized Map<Integer, byte[]> getSchedulers() { return new TreeMap<>(schedulers); }
    public synchronized List<Byte> getGroups() { return new ArrayList<>(groups); }
    public synchronized byte[] getPasscode() { return passcode.clone(); }
    public synchronized String getPinCode() { return pin; }
    /** Proximity mode byte followed by its parameters. */
    public synchronized byte[] getProximity() { return proximity.clone(); }
    public synchronized int getRssi() { return rssi; }
    /** The last firmware image taken in completely over OAD, or null. */
    public synchronized byte[] getReceivedImage() { return lastImage; }
    public synchronized boolean isConnected() { return gatt != null && shadowOf(gatt).isConnected(); }

    public synchronized StandInBulb setName(String name) { this.name = name; return this; }

    public synchronized StandInBulb setFirmware(String imageA, String imageB, boolean oadMode) {
        this.imageA = imageA;
        this.imageB = imageB;
        this.oad = oadMode;
        refresh();
        return this;
    }

    public synchronized StandInBulb setRssi(int rssi) {
        this.rssi = rssi;
        if (gatt != null) {
            shadowOf(gatt).setRssi(rssi);
        }
        return this;
    }

    /** A bulb that stops answering ignores what it is sent and sends no replies. */
    public StandInBulb setAnswering(boolean answering) { this.answering = answering; return this; }

    /** The link drops from the bulb's side, as when it loses power. */
    public void dropLink() {
        BluetoothGatt g;
        synchronized (this) { g = gatt; }
        if (g != null) {
            synchronized (BulbRange.class) {
                shadowOf(g).notifyDisconnection(address);
            }
        }
    }

    // ---- the link ----

    /** Called with each BluetoothGatt the SDK opens to this bulb's address. */
    void connect(BluetoothGatt newGatt) {
        synchronized (this) {
            gatt = newGatt;
            subscribed.clear();
            for (BluetoothGattService service : services) {
                shadowOf(newGatt).addDiscoverableService(service);
            }
            shadowOf(newGatt).setGattCallback(new Link(newGatt, shadowOf(newGatt).getGattCallback()));
            shadowOf(newGatt).setRssi(rssi);
        }
        // Robolectric's connection book is not thread-safe, and each bulb's SDK thread connects
        // on its own: one link changes at a time.
        synchronized (BulbRange.class) {
            shadowOf(newGatt).notifyConnection(address);
        }
    }

    BluetoothDevice device() { return BulbRange.adapter().getRemoteDevice(address); }

    /** Sits between the shadow gatt and the SDK's callback and answers what the SDK writes. */
    private final class Link extends BluetoothGattCallback {
        final BluetoothGatt link;
        final BluetoothGattCallback to;

        Link(BluetoothGatt link, BluetoothGattCallback to) {
            this.link = link;
            this.to = to;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            to.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            to.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            synchronized (StandInBulb.this) {
                if (Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                    subscribed.add(d.getCharacteristic());
                } else {
                    subscribed.remove(d.getCharacteristic());
                }
            }
            to.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            to.onCharacteristicRead(g, c, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int value, int status) {
            to.onReadRemoteRssi(g, value, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            List<Object[]> replies = new ArrayList<>();
            boolean drop;
            synchronized (StandInBulb.this) {
                try {
                    drop = answering && gatt == link && take(key(c), c.getValue(), replies);
                } catch (RuntimeException malformed) {
                    drop = false;
                    replies.clear();
                }
                refresh();
            }
            to.onCharacteristicWrite(g, c, status);
            for (Object[] reply : replies) {
                BluetoothGattCharacteristic ch = chars.get((String) reply[0]);
                synchronized (StandInBulb.this) {
                    if (!subscribed.contains(ch)) {
                        continue;
                    }
                }
                ch.setValue((byte[]) reply[1]);
                to.onCharacteristicChanged(g, ch);
            }
            if (drop) {
                synchronized (BulbRange.class) {
                    shadowOf(g).notifyDisconnection(address);
                }
            }
        }
    }

    private static String key(BluetoothGattCharacteristic c) {
        return c.getUuid().toString().substring(4, 8);
    }

    /** Keeps the readable values in step with the state. */
    private void refresh() {
        chars.get("ccc1").setValue(new byte[] {(byte) interval, (byte) (interval >> 8),
                (byte) latency, (byte) (latency >> 8), (byte) supervision, (byte) (supervision >> 8)});
        chars.get("ccc3").setValue(imageA.getBytes(StandardCharsets.US_ASCII));
        chars.get("ccc4").setValue(imageB.getBytes(StandardCharsets.US_ASCII));
    }

    // ---- the commands; returns true when the bulb drops the link after answering ----

    private boolean take(String key, byte[] v, List<Object[]> out) {
        String text = new String(v, StandardCharsets.US_ASCII);
        switch (key) {
            case "fff1":
                String[] f = text.split(",");
                if (text.startsWith("SWITCH,")) {
                    on = f[1].equals("1");
                } else if (text.startsWith("CLTMP ")) {
                    // A colour replaces a running light show, as on the bulb.
                    lightShowPlaying = false;
                    temperatureMode = true;
                    temperature = Integer.parseInt(f[0].substring(6));
                    brightness = Integer.parseInt(f[1]);
                } else if (f.length >= 4) {
                    lightShowPlaying = false;
                    temperatureMode = false;
                    rgb = new int[] {Integer.parseInt(f[0]), Integer.parseInt(f[1]), Integer.parseInt(f[2])};
                    brightness = Integer.parseInt(f[3]);
                }
                return false;
            case "fffc":
                if (text.startsWith("TS") || text.startsWith("TE")) {
                    gradual = text.startsWith("TS");
                } else if (text.startsWith("DF")) {
                    defaultColor = new int[] {2, 2700, 100};
                } else if (text.startsWith("UP")) {
                    oad = true;
                    return true;
                }
                return false;
            case "fff5":
                if (text.startsWith("I")) {
                    allInfo(out);
                } else {
                    out.add(new Object[] {"fff6", pad(colorText(), 18, ',')});
                }
                return false;
            case "fff7":
                if (text.startsWith("LSBRIGHTNESSSET")) {
                    lightShow[13] = v[15];
                } else if (text.startsWith("LS")) {
                    lightShow = Arrays.copyOfRange(v, 2, 16);
                    lightShowPlaying = true;
                }
                return false;
            case "fff8":
                nameFrame(text, v, out);
                return false;
            case "fffd":
                byte[] answer = text.startsWith("RDVER,") ? imageB.getBytes(StandardCharsets.US_ASCII)
                        : text.startsWith("GETSN,") ? serial.clone()
                        : text.startsWith("RDMAC,") ? reverse(hex(address)) : v;
                chars.get("fffd").setValue(answer);
                return false;
            case "fffe":
                out.add(new Object[] {"fffe", pinReply(text)});
                return false;
            case "ccc2":
                interval = Math.max(u16(v, 0), u16(v, 2));
                latency = u16(v, 4);
                supervision = u16(v, 6);
                refresh();
                out.add(new Object[] {"ccc1", chars.get("ccc1").getValue().clone()});
                return false;
            case "ccc5":
                out.add(new Object[] {"ccc5", text.startsWith("GETSN,") ? serial.clone()
                        : text.startsWith("LSOAD") ? new byte[] {'L', 'S', 'O', 'A', 'D', 1}
                        : binary(v)});
                return false;
            case "ffc1":
                if (v.length == 12) {
                    int words = u16(v, 2);
                    image = new byte[words * 4 / 16 * 16];
                    blocks = new boolean[words * 4 / 16];
                    out.add(new Object[] {"ffc2", new byte[] {0, 0}});
                } else {
                    out.add(new Object[] {"ffc1", new byte[] {(byte) (oad ? 0 : 1), 0, 0, 0, 0, 0, 0, 0}});
                }
                return false;
            case "ffc2":
                return block(v, out);
            default:
                return false;
        }
    }

    private String colorText() {
        return temperatureMode ? "CLTMP " + temperature + "," + brightness
                : rgb[0] + "," + rgb[1] + "," + rgb[2] + "," + brightness;
    }

    private void allInfo(List<Object[]> out) {
        byte[] n = name.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i * 11 < n.length; i++) {
            out.add(new Object[] {"fff6", packet(0, pad("N " + i + "," + new String(Arrays.copyOfRange(n,
                    i * 11, Math.min(n.length, i * 11 + 11)), StandardCharsets.UTF_8), 19, ','))});
        }
        out.add(new Object[] {"fff6", packet(0, pad("NEND", 19, ','))});
        out.add(new Object[] {"fff6", packet(1, pad(colorText(), 19, ','))});
        out.add(new Object[] {"fff6", packet(2, reverse(hex(address)))});
        out.add(new Object[] {"fff6", packet(3, imageB.getBytes(StandardCharsets.US_ASCII))});
        out.add(new Object[] {"fff6", packet(4, serial)});
        out.add(new Object[] {"fff6", packet(5, imageA.getBytes(StandardCharsets.US_ASCII))});
    }

    private static byte[] packet(int type, byte[] body) {
        byte[] p = new byte[20];
        p[0] = (byte) type;
        System.arraycopy(body, 0, p, 1, Math.min(body.length, type < 2 ? 19 : 6));
        return p;
    }

    private void nameFrame(String text, byte[] v, List<Object[]> out) {
        if (text.startsWith("NF")) {
            byte[] n = name.getBytes(StandardCharsets.UTF_8);
            for (int i = 0; i * 11 < n.length; i++) {
                byte[] head = ("N " + i + ",").getBytes(StandardCharsets.US_ASCII);
                byte[] frame = Arrays.copyOf(head, 15);
                Arrays.fill(frame, head.length, 15, (byte) ',');
                System.arraycopy(n, i * 11, frame, head.length, Math.min(11, n.length - i * 11));
                out.add(new Object[] {"fff9", frame});
            }
            out.add(new Object[] {"fff9", pad("NEND", 15, ',')});
        } else if (text.startsWith("NEND")) {
            name = new String(pendingName.toByteArray(), StandardCharsets.UTF_8);
            pendingName.reset();
        } else if (text.startsWith("N ")) {
            for (int i = text.indexOf(',') + 1; i > 0 && i < v.length; i++) {
                if (v[i] != ',') {
                    pendingName.write(v[i]);
                }
            }
        }
    }

    private byte[] pinReply(String text) {
        boolean ok;
        if (text.startsWith("PINGETSTAT")) {
            ok = pin != null;
        } else if (text.startsWith("PINSET")) {
            pin = text.substring(6);
            ok = true;
        } else if (text.startsWith("PINAUT")) {
            ok = text.substring(6).equals(pin);
        } else {
            ok = text.startsWith("PINDORESET");
            if (ok) {
                pin = null;
            }
        }
        byte[] reply = Arrays.copyOf("PINRESPON".getBytes(StandardCharsets.US_ASCII), 10);
        reply[9] = (byte) (ok ? 1 : 0);
        return reply;
    }

    /** ccc5: 01 settings, 02 proximity, 03 light, 04 scheduler; the reply echoes the header. */
    private byte[] binary(byte[] v) {
        int kind = v[0], sub = v.length > 1 ? v[1] : 0, cmd = v.length > 2 ? v[2] & 0xFF : 0;
        byte[] head = Arrays.copyOf(v, 3);
        if (kind == 4) {
            return scheduler(sub, v);
        }
        if (kind == 1 && sub == 1) {
            Byte id = v.length > 3 ? v[3] : null;
            if (cmd == 2) {
                byte[] ids = new byte[groups.size()];
                for (int i = 0; i < ids.length; i++) {
                    ids[i] = groups.get(i);
                }
                return join(head, new byte[] {(byte) ids.length}, ids);
            }
            boolean ok = cmd == 1 ? groups.contains(id) || groups.size() < MAX_GROUPS && groups.add(id)
                    : groups.remove(id);
            return join(head, new byte[] {(byte) (ok ? 0 : 1)});
        }
        if (kind == 1 && sub == 2) {
            if (cmd == 2) {
                return join(head, passcode);
            }
            boolean ok = v.length == 3 + 16;
            if (ok) {
                passcode = Arrays.copyOfRange(v, 3, v.length);
            }
            return join(head, new byte[] {(byte) (ok ? 0 : 1)});
        }
        if (kind == 2) {
            if (cmd == 2) {
                return join(head, proximity);
            }
            proximity = Arrays.copyOfRange(v, 3, v.length);
            return join(head, new byte[] {0});
        }
        if (kind == 3) {
            return light(sub, cmd, Arrays.copyOfRange(v, Math.min(3, v.length), v.length), head);
        }
        return join(head, new byte[] {1});
    }

    private byte[] light(int anim, int cmd, byte[] p, byte[] head) {
        boolean get = cmd == 2, set = cmd == 1, pause = cmd == 3, resume = cmd == 4;
        switch (anim) {
            case 1:
                if (get) {
                    byte[] c = defaultColor[0] == 1
                            ? new byte[] {1, (byte) defaultColor[1], (byte) defaultColor[2], (byte) defaultColor[3], (byte) defaultColor[4]}
                            : new byte[] {2, (byte) defaultColor[1], (byte) (defaultColor[1] >> 8), (byte) defaultColor[2]};
                    return join(head, c);
                }
                defaultColor = p[0] == 1 ? new int[] {1, p[1] & 0xFF, p[2] & 0xFF, p[3] & 0xFF, p[4]}
                        : new int[] {2, u16(p, 1), p[3]};
                break;
            case 2:
                brightness = p[1];
                break;
            case 4:
                if (get) {
                    return join(head, new byte[] {(byte) (lightShowPlaying ? 1 : 0)}, lightShow);
                }
                lightShowPlaying = pause ? false : resume || lightShowPlaying;
                break;
            case 5:
                if (get) {
                    return join(head, new byte[] {(byte) (candlePlaying ? 1 : 0)});
                }
                candlePlaying = set || resume;
                break;
            case 6:
                if (get) {
                    byte[] s = schedulers.get(sunriseId);
                    byte[] status = {(byte) (sunrisePlaying ? 1 : 0), 0, 0, 0, 0, 0, 0};
                    if (s != null && sunrisePlaying) {
                        System.arraycopy(s, 0, status, 1, 2);
                        System.arraycopy(s, 2, status, 5, 2);
                    }
                    return join(head, status);
                }
                sunrisePlaying = false;
                break;
            default:
                break;
        }
        return join(head, new byte[] {0});
    }

    private byte[] scheduler(int sub, byte[] v) {
        int id = v.length > 2 ? v[2] & 0xFF : 0;
        switch (sub) {
            case 1:
                id = 1;
                while (schedulers.containsKey(id)) {
                    id++;
                }
                schedulers.put(id, Arrays.copyOfRange(v, 2, v.length));
                if (v[6] == 6) {
                    sunriseId = id;
                    sunrisePlaying = true;
                }
                return new byte[] {4, 1, (byte) id};
            case 2:
                byte[] record = schedulers.get(id);
                return record == null ? new byte[] {4, 2, -1} : join(new byte[] {4, 2, (byte) id}, record);
            case 3:
            case 4:
                record = sub == 3 ? schedulers.get(id) : schedulers.remove(id);
                if (record == null) {
                    return new byte[] {4, (byte) sub, -1};
                }
                if (sub == 3 && v[3] != 0) {
                    System.arraycopy(v, 4, record, 0, 2);
                }
                if (sub == 3 && v[6] != 0) {
                    System.arraycopy(v, 7, record, 2, 2);
                }
                if (sub == 4 && id == sunriseId) {
                    sunrisePlaying = false;
                }
                return new byte[] {4, (byte) sub, (byte) id};
            default:
                byte[] list = new byte[schedulers.size()];
                int i = 0;
                for (int key : schedulers.keySet()) {
                    list[i++] = (byte) key;
                }
                return join(new byte[] {4, 5, (byte) list.length}, list);
        }
    }

    /** ffc2: [index LE16][16 image bytes]. Asks for the next missing block, and reboots once all came. */
    private boolean block(byte[] v, List<Object[]> out) {
        int index = u16(v, 0);
        if (blocks == null || v.length != 18 || index >= blocks.length) {
            return false;
        }
        System.arraycopy(v, 2, image, index * 16, 16);
        blocks[index] = true;
        int next = 0;
        while (next < blocks.length && blocks[next]) {
            next++;
        }
        if (next < blocks.length) {
            out.add(new Object[] {"ffc2", new byte[] {(byte) next, (byte) (next >> 8)}});
            return false;
        }
        lastImage = image;
        int end = 16;
        while (end < image.length && image[end] != 0) {
            end++;
        }
        String version = new String(image, 16, end - 16, StandardCharsets.US_ASCII);
        if (version.matches("\\d+(\\.\\d+)+") && (image[4] & 1) == 1) {
            imageB = version;
        } else if (version.matches("\\d+(\\.\\d+)+")) {
            imageA = version;
        }
        blocks = null;
        oad = false;
        return true;
    }

    // ---- bytes ----

    private static int u16(byte[] v, int at) {
        return (v[at] & 0xFF) | (v[at + 1] & 0xFF) << 8;
    }

    private static byte[] pad(String text, int length, char with) {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        byte[] p = Arrays.copyOf(b, Math.max(length, b.length));
        Arrays.fill(p, b.length, p.length, (byte) with);
        return p;
    }

    private static byte[] join(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    private static byte[] hex(String text) {
        String[] parts = text.split(":");
        byte[] b = new byte[parts.length];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        return b;
    }

    private static String hexString(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(s.length() > 0 ? ":" : "").append(String.format("%02x", x));
        }
        return s.toString();
    }

    private static byte[] reverse(byte[] b) {
        byte[] r = new byte[b.length];
        for (int i = 0; i < b.length; i++) {
            r[i] = b[b.length - 1 - i];
        }
        return r;
    }
}
