/*
 * Shadows BluetoothLeAdvertiser, keeping its state in public static fields that tests read
 * directly; nothing here resets them. The static helpers build iBeacon advertisement bytes and
 * push them through the beacon library's own parser and range notifiers, so ranging code under
 * test receives a real Beacon.
 */
package host;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;

import java.util.Collections;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.RangeNotifier;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;

/**
 * The phone's Bluetooth radio, the device's part: as an advertiser it keeps what it was asked to
 * advertise and the callback to answer; as a scanner it hands iBeacons to the library's range
 * notifiers.
 */
@Implements(BluetoothLeAdvertiser.class)
public class BeaconRadio extends ShadowBluetoothLeAdvertiser {
    /**
     * The last data passed to startAdvertising; stopAdvertising sets it back to null.
     */
    public static AdvertiseData advertised;
    /**
     * Kept after a stop, so a test can still call back into it.
     */
    public static AdvertiseCallback callback;
    /** Advertisements started and not stopped. */
    public static int onAir;

    @Implementation
    protected void startAdvertising(AdvertiseSettings settings, AdvertiseData data, AdvertiseCallback cb) {
        advertised = data;
        callback = cb;
        onAir++;
    }

    @Implementation
    protected void stopAdvertising(AdvertiseCallback cb) {
        advertised = null;
        // Decremented for any callback, matched or not, so an unmatched stop takes the count below
        // zero.
        onAir--;
    }

    /** The advertisement bytes of an iBeacon, as the radio reports them. */
    public static byte[] scanData(String uuidHex, int major, int minor, int txPower) {
        // Layout: 9-byte head, 16 UUID bytes at 9 to 24, big-endian major at 25 to 26, minor at 27
        // to 28, tx power at 29.
        byte[] data = new byte[30];
        byte[] head = {0x02, 0x01, 0x06, 0x1A, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15};
        System.arraycopy(head, 0, data, 0, head.length);
        for (int i = 0; i < 16; i++) {
            // uuidHex must hold 32 hex digits or substring throws; each pair of digits becomes one
            // byte.
            data[9 + i] = (byte) Integer.parseInt(uuidHex.substring(2 * i, 2 * i + 2), 16);
        }
        // High byte first: a major of 258 is stored as 0x01, 0x02.
        data[25] = (byte) (major >> 8);
        data[26] = (byte) major;
        data[27] = (byte) (minor >> 8);
        data[28] = (byte) minor;
        data[29] = (byte) txPower;
        return data;
    }

    /**
     * One ranging result: an iBeacon at calibrated power -59 heard at rssi, parsed by the scanning
     * layout registered with the manager, as the library's scanner hands it to the notifiers.
     */
    public static void range(BeaconManager manager, String uuid, int major, int minor, int rssi) {
        // Uses the first registered parser whose layout starts with this prefix; get() throws if
        // the manager has none.
        BeaconParser parser = manager.getBeaconParsers().stream()
                .filter(p -> p.getLayout().startsWith("m:0-3=4c000215")).findFirst().get();
        // Dashes are stripped so the UUID is plain hex; the beacon is given a fixed remote device
        // address.
        Beacon beacon = parser.fromScanData(scanData(uuid.replace("-", ""), major, minor, -59), rssi,
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"), System.currentTimeMillis());
        for (RangeNotifier notifier : manager.getRangingNotifiers()) {
            // Every notifier gets the same single beacon, tagged with the first ranged region, and
            // next() throws if nothing is being ranged.
            notifier.didRangeBeaconsInRegion(Collections.singletonList(beacon), manager.getRangedRegions().iterator().next());
        }
    }
}
