/*
 * Shared constants: the proximity codes that BeaconUtilities returns, the byte offsets and length
 * it uses to read UUID, major, minor and TX power from raw scan data, and the hex digits for
 * byte-to-text conversion.
 */
package com.ge.androidbeacon;

public class BeaconAndroidConstants {
    public static final int PROXIMITY_IMMEDIATE = 0;
    public static final int PROXIMITY_NEAR = 1;
    public static final int PROXIMITY_FAR = 2;
    public static final int PROXIMITY_UNKNOWN = 3;
    public static final int UUID_OFFSET = 9;
    public static final int UUID_LENGTH = 16;
    public static final int MAJOR_NUM_OFFSET = 25; // 9 + 16
    public static final int MINOR_NUM_OFFSET = 27;
    public static final int TX_POWER_OFFSET = 29;
    public static final char[] hexCharArray = "0123456789ABCDEF".toCharArray();
}
