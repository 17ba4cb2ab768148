/*
 * Formats Wi-Fi Direct framework objects into one-line log strings, each prefixed with the type
 * name. Each overload accepts null and then returns the prefix followed by "null", so callers can
 * pass an intent extra straight through without checking it. For a non-null value it appends
 * selected fields as name:value pairs separated by spaces. For example, a WifiP2pInfo with no
 * group formed, no owner address and isGroupOwner false yields "WifiP2pInfo: groupFormed:false
 * groupOwnerAddress:null isGroupOwner:false".
 */
package com.ge.androidp2p;

import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;

class WifiP2PLoggingHelpers {

    public static String ToString(WifiP2pInfo value) {
        String status = "WifiP2pInfo: ";

        if (value == null) {
            status += "null";
        } else {
            status += "groupFormed:" + value.groupFormed;

            // groupOwnerAddress can be null, and getHostAddress gives the numeric text form of a
            // present address; the null check keeps logging from throwing.
            if (value.groupOwnerAddress == null) {
                status += " groupOwnerAddress:null";
            } else {
                status += " groupOwnerAddress:" + value.groupOwnerAddress.getHostAddress();
            }

            status += " isGroupOwner:" + value.isGroupOwner;
        }

        return status;
    }

    public static String ToString(NetworkInfo value) {
        String status = "NetworkInfo: ";

        if (value == null) {
            status += "null";
        } else {
            status += "getState():" + value.getState();
            status += " getDetailedState():" + value.getDetailedState();
            status += " getTypeName():" + value.getTypeName();
            status += " isAvailable():" + value.isAvailable();
            status += " isConnected():" + value.isConnected();
        }

        return status;
    }

    public static String ToString(WifiP2pGroup value) {
        String status = "WifiP2pGroup: ";

        if (value == null) {
            status += "null";
        } else {
            status += "getFrequency():" + value.getFrequency();
            status += " getInterface():" + value.getInterface();
            status += " getNetworkId():" + value.getNetworkId();
            status += " getNetworkName():" + value.getNetworkName();
            status += " isGroupOwner():" + value.isGroupOwner();
        }

        return status;
    }

    /**
     * Prints the numeric status code as-is, such as the AVAILABLE, FAILED or UNAVAILABLE values
     * checked by the receiver, without mapping it to a name.
     */
    public static String ToString(WifiP2pDevice value) {
        String status = "WifiP2pDevice: ";

        if (value == null) {
            status += "null";
        } else {
            status += "deviceAddress:" + value.deviceAddress;
            status += " status:" + value.status;
            status += " isGroupOwner():" + value.isGroupOwner();
        }

        return status;
    }
}
