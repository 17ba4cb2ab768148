/*
 * Checks NetworkUtility against the host machine's real network interfaces and against a shadowed
 * TelephonyManager. The interface test rebuilds the expected name-to-addresses map independently
 * from java.net and compares the two.
 */
package com.ge.network_utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NetworkUtilityTest {
    @Test
    public void upInterfacesOfThisMachineMapToTheirAddresses() throws Exception {
        Map<String, String[]> map = NetworkUtility.getNetworkInterfaces();

        Set<String> expectedNames = new TreeSet<>();
        for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            // Only interfaces that are up and not loopback are expected, each with its addresses
            // in enumeration order, upper-cased so IPv6 hex digits compare equal.
            if (intf.isUp() && !intf.isLoopback()) {
                expectedNames.add(intf.getName());
                List<String> addresses = new ArrayList<>();
                for (InetAddress address : Collections.list(intf.getInetAddresses())) {
                    addresses.add(address.getHostAddress().toUpperCase());
                }
                String[] mapped = map.get(intf.getName());
                // A missing entry is compared as an empty list, so the mismatch fails as a clear
                // assertion and not as a NullPointerException; the key-set check below still
                // requires every expected name.
                assertEquals(addresses, mapped == null ? Collections.emptyList() : Arrays.asList(mapped));
            }
        }
        assertEquals(expectedNames, new TreeSet<>(map.keySet()));
    }

    @Test
    public void mobileDataFollowsTheTelephonySwitch() {
        Context context = RuntimeEnvironment.getApplication();
        TelephonyManager telephony = context.getSystemService(TelephonyManager.class);
        shadowOf(telephony).setDataEnabled(true);
        assertTrue(NetworkUtility.isMobileDataEnabled(context));
        shadowOf(telephony).setDataEnabled(false);
        assertFalse(NetworkUtility.isMobileDataEnabled(context));
        // A null context yields false rather than an exception.
        assertFalse(NetworkUtility.isMobileDataEnabled(null));
    }
}
