/*
 * Static helpers that report the device's active non-loopback network interfaces with their
 * addresses, and whether mobile data is enabled. getNetworkInterfaces walks every interface that
 * is up and not loopback, and collects each non-loopback address as an uppercased host string. It
 * maps each interface name to an array of those strings. isValidIp4Address only decides how an
 * address is logged. An exception during enumeration is logged, and the map built up to that point
 * is returned.
 */
package com.ge.network_utility;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/****************************************************************************************
 * This class is used for gathering the network interfaces information.
 ***************************************************************************************/
public class NetworkUtility {
    private static final String TAG = "JAVA_NetworkUtility";

    /*
     * Function to fetch the complete list of interfaces
     * present in the device and their corresponding IP addresses.
     */
    public static Map<String,String[]> getNetworkInterfaces() {
        // Keys are interface names. HashMap keeps no order, so callers cannot rely on enumeration
        // order.
        Map<String,String[]> intNameIpPairs =
                new HashMap<>();
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                if (!intf.isLoopback() && intf.isUp()) {
                    Log.d(TAG, "The interface name is: " + intf.getName());
                    List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                    String[] ipAddresses;
                    List<String> ipsList = new ArrayList<>();
                    for (InetAddress addr : addrs) {
                        if (!addr.isLoopbackAddress()) {
                            // Uppercasing changes IPv6 hex digits and the scope suffix alike, so
                            // "fe80::1%wlan0" becomes "FE80::1%WLAN0".
                            String intfIpAddr = addr.getHostAddress().toUpperCase();
                            boolean isIPv4 = isValidIp4Address(intfIpAddr);
                            if (isIPv4) {
                                Log.d(TAG, "The IPv4 address is: " + intfIpAddr);
                            } else {
                                // An IPv6 literal, or one whose uppercased scope fails to parse,
                                // makes isValidIp4Address false and lands here.
                                int delim = intfIpAddr.indexOf('%'); // drop IPv6 scope suffix
                                Log.d(TAG, "The IPv6 address is: " + (delim<0 ? intfIpAddr : intfIpAddr.substring(0, delim)));
                            }
                            // The stored string keeps any "%..." scope suffix; only the log line
                            // strips it.
                            ipsList.add(intfIpAddr);
                        }
                    }
                    // An interface whose addresses are all loopback is still a key, but maps to
                    // null rather than an empty array, so callers must check for null.
                    ipAddresses = null;
                    if (ipsList.size() > 0) {
                        ipAddresses = new String[ipsList.size()];
                        ipAddresses = ipsList.toArray(ipAddresses);
                    }
                    intNameIpPairs.put(intf.getName(), ipAddresses);
                }
            }
        } catch (Exception ex) {
            // A failure on a later interface leaves entries already added in place, so the result
            // may be partial.
            Log.e(TAG, "Fetching interfaces list got exception", ex);
        }
        return intNameIpPairs;
    }

    /*
     * Function to verify whether IP address is
     * IPv4 or not.
     */
    private static boolean isValidIp4Address(String ipAddress) {
        try {
            // getByName parses a numeric literal directly. An IPv6 literal yields an Inet6Address,
            // and a parse failure throws; both end in false.
            return Inet4Address.getByName(ipAddress) instanceof Inet4Address;
        } catch (Exception ex) {
            // Do nothing
        }
        return false;
    }

    /**
     * Returns false for a null context or when no telephony service is available. Otherwise it
     * returns the manager's data-enabled state.
     */
    public static boolean isMobileDataEnabled(Context context) {
        if (context != null) {
            TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                boolean isDataEnabled = telephonyManager.isDataEnabled();
                Log.d(TAG,"is Mobile data Enabled:" + isDataEnabled);
                return isDataEnabled;
            }
        }
        return false;
    }


}
