/*
 * Static beacon helpers: a location-provider check, conversions between hex text and bytes, and
 * readers for UUID, major, minor and TX power at the fixed offsets in BeaconAndroidConstants. It
 * reaches a proximity code in two ways. getProximity estimates a distance from TX power and RSSI
 * and then buckets it, while mapDistanceToProximity buckets a distance that was already computed.
 * At exactly 0.5 the first gives NEAR and the second gives IMMEDIATE.
 */
package com.ge.androidbeacon;

import android.content.Context;
import android.location.LocationManager;

public class BeaconUtilities {
    private static final String TAG = "BeaconUtilities";

    /**
     * Returns true if either the GPS or the network provider is enabled; a provider whose query
     * throws counts as disabled.
     */
    public static boolean isLocationEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;
        try {
            gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
        }
        try {
            network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
        }
        if (gps_enabled || network_enabled) {
            return true;
        } else {
            return false;
        }
    }

    public static int getProximity(int txPower, double rssi) {
        double ratio = calculateAccuracy(txPower, rssi);
        return calculateProximity(ratio);
    }

    /**
     * Parses hex pairs into bytes; an odd-length string gets a leading zero, so ABC becomes 0ABC
     * and gives 0x0A, 0xBC. A pair that is not hex, such as G0, makes parseInt throw
     * NumberFormatException.
     */
    public static byte[] uuidStringToByteArray(String uuid) {
        /* Make sure string has even no of characters else bytes
           array will have one less element */
        if (uuid.length() % 2 != 0) {
            uuid = "0" + uuid;
        }
        uuid = uuid.toUpperCase();
        int len = uuid.length() / 2;
        byte[] bytes = new byte[len];
        for (int i = 0; i < len; ++i) {
            int strPos = i * 2;
            String byteStr = uuid.substring(strPos, strPos + 2);
            int val = Integer.parseInt(byteStr, 16);
            bytes[i] = (byte) (val & 0xFF);
        }
        return bytes;
    }

    /**
     * Copies the 16 bytes starting at offset 9 and returns them as 32 uppercase hex digits with no
     * hyphens; scanData must hold at least 25 bytes.
     */
    public static String getUUIDFromScanData(byte[] scanData) {
        byte[] numArray = new byte[BeaconAndroidConstants.UUID_LENGTH];
        System.arraycopy(scanData, BeaconAndroidConstants.UUID_OFFSET, numArray, 0, BeaconAndroidConstants.UUID_LENGTH);
        return bytesToHex(numArray);
    }

    /**
     * Reads bytes 25 and 26 high byte first, each masked to unsigned, so 0x01, 0x02 gives 258 and
     * results range from 0 to 65535.
     */
    public static int getMajorFromScanData(byte[] scanData) {
        return 256 * (scanData[BeaconAndroidConstants.MAJOR_NUM_OFFSET] & 0xFF) +
                (scanData[BeaconAndroidConstants.MAJOR_NUM_OFFSET + 1] & 0xFF);
    }

    public static int getMinorFromScanData(byte[] scanData) {
        return 256 * (scanData[BeaconAndroidConstants.MINOR_NUM_OFFSET] & 0xFF) +
                (scanData[BeaconAndroidConstants.MINOR_NUM_OFFSET + 1] & 0xFF);
    }

    /**
     * Returns the byte without masking, so it is signed: 0xC5 reads as -59.
     */
    public static int getTxPowerFromScanData(byte[] scanData) {
        return scanData[BeaconAndroidConstants.TX_POWER_OFFSET];
    }

    /**
     * With both values negative, a ratio below 1 means a stronger signal than the calibrated
     * power. Below 1 the result is the ratio to the tenth power; otherwise a fitted curve is used.
     * RSSI -59 at txPower -59 gives ratio 1.0 and about 1.01, while a ratio of 0.5 gives about
     * 0.001.
     */
    private static double calculateAccuracy(int txPower, double rssi) {
        if (rssi == 0) {
            return -1.0; // if we cannot determine accuracy, return -1.
        }

        double ratio = rssi * 1.0 / txPower;
        if (ratio < 1.0) {
            return Math.pow(ratio, 10);
        } else {
            return (0.89976) * Math.pow(ratio, 7.7095) + 0.111;
        }
    }

    /**
     * Each byte is masked to 0-255, then its high and low nibbles index the hex table, so 0xAF
     * becomes AF; an empty array gives an empty string.
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = BeaconAndroidConstants.hexCharArray[v >>> 4];
            hexChars[j * 2 + 1] = BeaconAndroidConstants.hexCharArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Negative accuracy (the -1 sentinel) is UNKNOWN, below 0.5 is IMMEDIATE, 0.5 through 4.0 is
     * NEAR, and above 4.0 is FAR.
     */
    private static int calculateProximity(double accuracy) {
        if (accuracy < 0) {
            return BeaconAndroidConstants.PROXIMITY_UNKNOWN;
        }
        if (accuracy < 0.5) {
            return BeaconAndroidConstants.PROXIMITY_IMMEDIATE;
        }
        if (accuracy <= 4.0) {
            return BeaconAndroidConstants.PROXIMITY_NEAR;
        }
        // if it is > 4.0 meters, call it far
        return BeaconAndroidConstants.PROXIMITY_FAR;
    }

    /**
     * Keeps only the low 16 bits, high byte first: 258 gives 0x01, 0x02, and 65537 gives 0x00,
     * 0x01.
     */
    public static byte[] intToByteArray(int value) {
        byte[] b = new byte[2];
        b[0] = (byte) (value >> 8);
        b[1] = (byte) value;
        return b;
    }

    /**
     * Thresholds are tested from the top: above 4.0 is FAR, above 0.5 is NEAR, 0 through 0.5 is
     * IMMEDIATE, and any negative distance is UNKNOWN.
     */
    public static int mapDistanceToProximity(double distance) {
        if (distance > 4.0) {
            return BeaconAndroidConstants.PROXIMITY_FAR;
        } else if (distance > 0.5) {
            return BeaconAndroidConstants.PROXIMITY_NEAR;
        } else if (distance >= 0.0) {
            return BeaconAndroidConstants.PROXIMITY_IMMEDIATE;
        }
        return BeaconAndroidConstants.PROXIMITY_UNKNOWN;
    }
}
