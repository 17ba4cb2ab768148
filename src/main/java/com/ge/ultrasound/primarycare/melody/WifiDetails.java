package com.ge.ultrasound.primarycare.melody;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

public class WifiDetails
{
    private static final String TAG = WifiDetails.class.getSimpleName();

    /**
     * Returns 0 when the reported SSID is empty or unknown, as it is without a network. Otherwise it
     * returns WifiInfo's frequency in MHz.
     */
    public static int getFrequencyOfConnectedWiFi(Activity activity) {
        WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager.getConnectionInfo();
        String connectedSSID = info.getSSID();
        if (connectedSSID.isEmpty() || connectedSSID.equals(WifiManager.UNKNOWN_SSID)) {
            Log.i(TAG, "Device is not connected to any network");
            return 0;
        }

        Log.i(TAG, "Device is connected to SSID: " + connectedSSID);

        return info.getFrequency();
    }
}
