/*
 * Checks BeaconUtilities' static helpers one group at a time. The groups are reading fields from a
 * scan record built by BeaconRadio.scanData, mapping signal strength and distance to the proximity
 * constants, hex and byte conversions, and the location check against its two providers.
 */
package com.ge.androidbeacon;

import static com.ge.androidbeacon.BeaconAndroidConstants.PROXIMITY_FAR;
import static com.ge.androidbeacon.BeaconAndroidConstants.PROXIMITY_IMMEDIATE;
import static com.ge.androidbeacon.BeaconAndroidConstants.PROXIMITY_NEAR;
import static com.ge.androidbeacon.BeaconAndroidConstants.PROXIMITY_UNKNOWN;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;

import host.BeaconRadio;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BeaconUtilitiesTest {
    @Test
    public void scanDataFields() {
        // 0xFF01 lies above the signed 16-bit range, so reading it back as 65281 shows the major
        // is read unsigned, while -64 comes back signed.
        byte[] data = BeaconRadio.scanData("2F234454CF6D4A0FADF2F4911BA9FFA6", 0xFF01, 258, -64);
        assertEquals("2F234454CF6D4A0FADF2F4911BA9FFA6", BeaconUtilities.getUUIDFromScanData(data));
        assertEquals(0xFF01, BeaconUtilities.getMajorFromScanData(data));
        assertEquals(258, BeaconUtilities.getMinorFromScanData(data));
        assertEquals(-64, BeaconUtilities.getTxPowerFromScanData(data));
    }

    @Test
    public void proximityFromSignalAndDistance() {
        // An RSSI of 0 gives unknown. With -59 as the first argument, -40, -70 and -90 fall into
        // immediate, near and far.
        assertEquals(PROXIMITY_UNKNOWN, BeaconUtilities.getProximity(-59, 0));
        assertEquals(PROXIMITY_IMMEDIATE, BeaconUtilities.getProximity(-59, -40));
        assertEquals(PROXIMITY_NEAR, BeaconUtilities.getProximity(-59, -70));
        assertEquals(PROXIMITY_FAR, BeaconUtilities.getProximity(-59, -90));

        // Each boundary belongs to the closer band: 0.5 is immediate and 4.0 is near, while 0.51
        // and 4.01 move out one band. A negative distance and NaN both give unknown.
        assertEquals(PROXIMITY_FAR, BeaconUtilities.mapDistanceToProximity(4.01));
        assertEquals(PROXIMITY_NEAR, BeaconUtilities.mapDistanceToProximity(4.0));
        assertEquals(PROXIMITY_NEAR, BeaconUtilities.mapDistanceToProximity(0.51));
        assertEquals(PROXIMITY_IMMEDIATE, BeaconUtilities.mapDistanceToProximity(0.5));
        assertEquals(PROXIMITY_IMMEDIATE, BeaconUtilities.mapDistanceToProximity(0.0));
        assertEquals(PROXIMITY_UNKNOWN, BeaconUtilities.mapDistanceToProximity(-1.0));
        assertEquals(PROXIMITY_UNKNOWN, BeaconUtilities.mapDistanceToProximity(Double.NaN));
    }

    @Test
    public void byteConversions() {
        // An odd-length string is read as if it had a leading zero, so "abc" gives 0x0A and then
        // 0xBC.
        assertArrayEquals(new byte[] {0x0A, (byte) 0xBC}, BeaconUtilities.uuidStringToByteArray("abc"));
        assertArrayEquals(new byte[] {0x2F, 0x23}, BeaconUtilities.uuidStringToByteArray("2f23"));
        // Bytes print as unsigned upper-case pairs, so 0x80 prints as 80 rather than a negative
        // value.
        assertEquals("007F80FF", BeaconUtilities.bytesToHex(new byte[] {0x00, 0x7F, (byte) 0x80, (byte) 0xFF}));
        // Only the low two bytes are kept, in big-endian order: 258 = 0x0102 gives 01 02, and
        // 0x12345 loses its top 0x1 to give 23 45.
        assertArrayEquals(new byte[] {0x01, 0x02}, BeaconUtilities.intToByteArray(258));
        assertArrayEquals(new byte[] {0x23, 0x45}, BeaconUtilities.intToByteArray(0x12345));
    }

    @Test
    public void locationIsOnWithEitherProvider() {
        Context context = RuntimeEnvironment.getApplication();
        LocationManager location = context.getSystemService(LocationManager.class);
        // Both providers start off, and then each is switched on alone, so either one is enough
        // for true.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        assertFalse(BeaconUtilities.isLocationEnabled(context));
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        assertTrue(BeaconUtilities.isLocationEnabled(context));
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        assertTrue(BeaconUtilities.isLocationEnabled(context));
    }
}
