/*
 * Holds one beacon's major and minor numbers, UUID string and proximity code, all set in the
 * constructor and read through getters; it serves both as a scan filter and as a scan result.
 */
package com.ge.androidbeacon;

public class BeaconInfoJava {

    private long mMinor;
    private long mMajor;
    private String mUUID;
    private int mProximity;

    public BeaconInfoJava(long major, long minor, String UUID, int proximity) {
        mMajor = major;
        mMinor = minor;
        mUUID = UUID;
        mProximity = proximity;
    }

    public long getBeaconMajorNum() {
        return mMajor;
    }

    public long getBeaconMinorNum() {
        return mMinor;
    }

    public String getBeaconUUID() {
        return mUUID;
    }

    public int getProximity() {
        return mProximity;
    }
}
