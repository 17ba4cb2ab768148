/*
 * Drives BeaconAndroidImpl against the AltBeacon BeaconManager in Robolectric. BeaconRadio shadows
 * the Bluetooth LE scan and advertise calls, and NativeRecorder captures the native callbacks. The
 * scanning tests check the bind state and the regions the impl registers, then feed ranged beacons
 * through BeaconRadio.range. The advertising tests step the start by hand through the stored
 * AdvertiseCallback, checking how a stop is handled before, during and after a start.
 */
package com.ge.androidbeacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseCallback;
import android.content.pm.PackageManager;
import android.os.Looper;

import host.BeaconRadio;
import host.NativeRecorder;

import java.util.Arrays;
import java.util.Collections;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.distance.CurveFittedDistanceCalculator;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BeaconRadio.class)
public class BeaconAndroidImplTest {
    private static final String UUID = "2f234454-cf6d-4a0f-adf2-f4911ba9ffa6";

    private Activity activity;
    private BeaconManager manager;
    private BeaconAndroidImpl beacons;

    @Before
    public void setUp() {
        // NativeRecorder and the BeaconRadio fields are static, so each test clears them first;
        // otherwise calls and advertisements from earlier tests would remain.
        NativeRecorder.clear();
        BeaconRadio.advertised = null;
        BeaconRadio.onAir = 0;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_ADVERTISE);
        BluetoothAdapter.getDefaultAdapter().enable();
        // The tests inspect this same manager instance, the one the impl binds to.
        manager = BeaconManager.getInstanceForApplication(activity);
        beacons = new BeaconAndroidImpl(activity);
        // The library's scanning service sets its distance model.
        Beacon.setDistanceCalculator(new CurveFittedDistanceCalculator(0.42093, 6.9476, 0.54992));
    }

    @Test
    public void rangedBeaconsReachNative() {
        beacons.createBeaconScanner();
        beacons.startListening(new BeaconInfoJava(1, 2, UUID, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // idle() lets the bind complete; only after that does the manager hold the impl as bound,
        // with one ranging notifier.
        assertTrue(manager.isBound(beacons));
        assertEquals(1, manager.getRangingNotifiers().size());
        Region region = manager.getRangedRegions().iterator().next();
        assertEquals(UUID, region.getId1().toString());
        assertEquals(1, region.getId2().toInt());
        assertEquals(2, region.getId3().toInt());
        // The monitored region has the same text as the ranged one, so both follow the same
        // identifiers.
        assertEquals(region.toString(), manager.getMonitoredRegions().iterator().next().toString());

        BeaconRadio.range(manager, UUID, 1, 2, -40);
        // The signal of -40 comes back as immediate and -90 as far. Records arrive in ranging
        // order, each giving major, minor, UUID and then proximity.
        BeaconRadio.range(manager, UUID, 1, 3, -90);
        assertEquals(Arrays.asList("beaconFound(beacon 1 2 " + UUID + " " + BeaconAndroidConstants.PROXIMITY_IMMEDIATE + ")",
                "beaconFound(beacon 1 3 " + UUID + " " + BeaconAndroidConstants.PROXIMITY_FAR + ")"), NativeRecorder.calls());
    }

    @Test
    public void openIdentifiersAndRestart() {
        beacons.createBeaconScanner();
        // Zero major and minor plus a string that is not a UUID leave all three identifiers null,
        // giving a region open to any beacon.
        beacons.startListening(new BeaconInfoJava(0, 0, "not a uuid", 0));
        // Already listening: no second bind, so the region stays as it was.
        beacons.startListening(new BeaconInfoJava(5, 6, UUID, 0));
        Region region = manager.getRangedRegions().iterator().next();
        assertNull(region.getId1());
        assertNull(region.getId2());
        assertNull(region.getId3());

        beacons.stopListening();
        // stopListening drops both the ranged and the monitored regions but keeps the bind.
        assertTrue(manager.getRangedRegions().isEmpty());
        assertTrue(manager.getMonitoredRegions().isEmpty());
        assertTrue(manager.isBound(beacons));
        beacons.stopBeaconBroadcast();
        // stopBeaconBroadcast is what unbinds, so the next startListening binds afresh and its
        // major 7 takes effect this time.
        assertFalse(manager.isBound(beacons));
        // A null UUID with major 7 still produces a region; only its second identifier is checked.
        beacons.startListening(new BeaconInfoJava(7, 0, null, 0));
        assertTrue(manager.isBound(beacons));
        assertEquals(7, manager.getRangedRegions().iterator().next().getId2().toInt());
    }

    @Test
    public void advertisementCarriesTheBeacon() {
        // 258 is 0x0102 and 772 is 0x0304, each written as two big-endian bytes. -64 as a byte is
        // 0xC0, since 256 - 64 = 192.
        beacons.sendBeaconAdvertisement(new BeaconInfoJava(258, 772, UUID, 0));
        // Type 02 15, the UUID, major 258, minor 772 and the calibrated power -64.
        assertEquals("0215" + UUID.replace("-", "").toUpperCase() + "0102" + "0304" + "C0",
                BeaconUtilities.bytesToHex(BeaconRadio.advertised.getManufacturerSpecificData().get(0x4C)));
        // Reporting success moves the first advertisement to on air.
        BeaconRadio.callback.onStartSuccess(null);
        // A second advertisement takes the first off air.
        beacons.sendBeaconAdvertisement(new BeaconInfoJava(1, 2, UUID, 0));
        BeaconRadio.callback.onStartSuccess(null);
        beacons.stopBeaconAdvertisement();
        assertNull(BeaconRadio.advertised);
        // onAir is back at 0, which shows that nothing stayed on air from either of the two
        // starts.
        assertEquals(0, BeaconRadio.onAir);
    }

    @Test
    public void stopWhileStartingIsCarriedOutOnStart() {
        beacons.sendBeaconAdvertisement(new BeaconInfoJava(1, 2, UUID, 0));
        // This stop arrives while the start is still pending, so the advertisement stays set until
        // the start succeeds.
        beacons.stopBeaconAdvertisement();
        assertTrue(BeaconRadio.advertised != null);
        BeaconRadio.callback.onStartSuccess(null);
        // The held stop runs as soon as success is reported.
        assertNull(BeaconRadio.advertised);
    }

    @Test
    public void failedStartLeavesItStopped() {
        beacons.sendBeaconAdvertisement(new BeaconInfoJava(500, 501, UUID, 0));
        // Asked while STARTING: dropped with the failed start.
        beacons.stopBeaconAdvertisement();
        // The callback is kept before the failure is reported, so the failure reaches the first
        // start's callback even though a later start replaces BeaconRadio.callback.
        AdvertiseCallback first = BeaconRadio.callback;
        first.onStartFailure(AdvertiseCallback.ADVERTISE_FAILED_TOO_MANY_ADVERTISERS);
        // Stopped: a stop now is neither carried out nor kept for later.
        beacons.stopBeaconAdvertisement();
        beacons.sendBeaconAdvertisement(new BeaconInfoJava(600, 601, UUID, 0));
        BeaconRadio.callback.onStartSuccess(null);
        // The second advertisement stays on air after its success, which shows that neither
        // earlier stop was held over.
        assertTrue(BeaconRadio.advertised != null);
    }

    @Test
    public void requestGrantedReachesNative() {
        // requestGranted is a static call that needs no setup, so nothing else is recorded before
        // it.
        BeaconAndroidImpl.requestGranted();
        assertEquals(Collections.singletonList("requestedBTPermissionsGranted()"), NativeRecorder.calls());
    }
}
