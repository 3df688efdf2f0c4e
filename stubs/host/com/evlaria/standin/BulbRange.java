// Stand-in radio range: puts stand-in bulbs where Robolectric's Bluetooth shadows let the SDK find and connect to them.
package com.evlaria.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;

import com.evlaria.bolt.BoltAdapter;
import com.evlaria.bolt.utilities.NotificationCenter;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

/**
 * Bluetooth on this host. {@link #install()} switches the adapter on; {@link #put} makes bulbs
 * advertise as MFBOLT with service 0xFFF0 and answer connectGatt on their addresses.
 */
public final class BulbRange {
    /** The bulbs in range by address. */
    private static final Map<String, StandInBulb> bulbs = new HashMap<>();

    private BulbRange() {}

    /** The scan results a scan finds: a connected bulb does not advertise, as a real one. */
    private static final class Advertising extends LinkedHashSet<ScanResult> {
        @Override
        public Iterator<ScanResult> iterator() {
            List<ScanResult> advertising = new ArrayList<>();
            for (Iterator<ScanResult> it = super.iterator(); it.hasNext(); ) {
                ScanResult result = it.next();
                StandInBulb bulb = bulbs.get(result.getDevice().getAddress());
                if (bulb == null || !bulb.isConnected()) {
                    advertising.add(result);
                }
            }
            return advertising.iterator();
        }
    }

    static BluetoothAdapter adapter() {
        return ((BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /**
     * Switches Bluetooth on. Robolectric keeps static fields from one test to the next, where a
     * new app process would start without them: the SDK's adapter, devices and topics left by an
     * earlier test (an adapter other than this test's) are cleared. Call it before the app first
     * reaches BoltAdapter; calling it again in the same test changes nothing.
     */
    public static void install() {
        shadowOf(adapter()).setEnabled(true);
        try {
            Field instance = BoltAdapter.class.getDeclaredField("instance");
            Field bluetooth = BoltAdapter.class.getDeclaredField("bluetoothAdapter");
            Field topics = NotificationCenter.class.getDeclaredField("topics");
            instance.setAccessible(true);
            bluetooth.setAccessible(true);
            topics.setAccessible(true);
            Object sdk = instance.get(null);
            if (sdk != null && bluetooth.get(sdk) == adapter()) {
                return;
            }
            instance.set(null, null);
            ((Map<?, ?>) topics.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        BoltAdapter.devices.clear();
    }

    /**
     * Brings bulbs into range: scans find them (running scans at once) while they are not
     * connected, and they take connections.
     */
    public static void put(StandInBulb... bulbs) {
        BluetoothLeScanner scanner = adapter().getBluetoothLeScanner();
        try {
            Field results = ShadowBluetoothLeScanner.class.getDeclaredField("scanResults");
            results.setAccessible(true);
            if (!(results.get(shadowOf(scanner)) instanceof Advertising)) {
                results.set(shadowOf(scanner), new Advertising());
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        for (final StandInBulb bulb : bulbs) {
            BulbRange.bulbs.put(bulb.getAddress(), bulb);
            BluetoothDevice device = bulb.device();
            shadowOf(device).setName("MFBOLT");
            shadowOf(device).setGattConnectionInterceptor(bulb::connect);
            ScanResult result = advertisement(bulb);
            shadowOf(scanner).addScanResult(result);
            for (ScanCallback callback : shadowOf(scanner).getScanCallbacks()) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    }

    private static ScanResult advertisement(StandInBulb bulb) {
        byte[] record = {2, 0x01, 0x06, 3, 0x02, (byte) 0xF0, (byte) 0xFF,
                7, 0x09, 'M', 'F', 'B', 'O', 'L', 'T'};
        return new ScanResult(bulb.device(), ScanRecord.parseFromBytes(record), bulb.getRssi(), System.nanoTime());
    }
}
