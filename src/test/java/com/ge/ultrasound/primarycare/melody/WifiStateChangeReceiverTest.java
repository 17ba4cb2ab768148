/*
 * Drives WifiStateChangeReceiver through Robolectric's shadow WifiManager and package manager.
 * Helpers set the connection info or the feature list. They then send a wifi-state or
 * network-state broadcast and idle the main looper, so the receiver has handled it before any
 * assertion runs. setUp builds a real activity and registers the receiver, so every broadcast in a
 * test reaches it until UnregisterReceiver is called.
 */
package com.ge.ultrasound.primarycare.melody;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

@RunWith(RobolectricTestRunner.class)
public class WifiStateChangeReceiverTest {
    private Activity activity;
    private ShadowWifiManager wifi;
    private WifiStateChangeReceiver receiver;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The shadow of the application-level WifiManager, which is the one the receiver is
        // expected to read.
        wifi = shadowOf((WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE));
        receiver = new WifiStateChangeReceiver(activity);
        receiver.RegisterReceiver();
    }

    /** The phone's feature list, as the package manager reports it. */
    private void features(String... names) {
        for (String name : names) {
            FeatureInfo feature = new FeatureInfo();
            feature.name = name;
            // Features accumulate on the shadow package manager for the rest of the test.
            shadowOf(activity.getPackageManager()).addSystemAvailableFeature(feature);
        }
    }

    /**
     * Changes only what getConnectionInfo returns; no broadcast is sent, so the receiver learns of
     * it at the next one.
     */
    private void connect(String ssid, SupplicantState state, int frequency) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setSupplicantState(state);
        shadowOf(info).setFrequency(frequency);
        wifi.setConnectionInfo(info);
    }

    private void joined(String ssid) {
        connect(ssid, SupplicantState.COMPLETED, 5180);
        activity.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        // Broadcasts are delivered through the main looper, so idling it runs the receiver before
        // the caller checks anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sets both the enabled flag and the reported state before broadcasting the state in the
     * extra, so the receiver sees the same value whichever one it reads.
     */
    private void broadcast(int state) {
        ((WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                .setWifiEnabled(state == WifiManager.WIFI_STATE_ENABLED);
        wifi.setWifiState(state);
        activity.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, state));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void ssidIsTrackedOnceConnected() {
        connect("Clinic", SupplicantState.ASSOCIATING, 5180);
        broadcast(WifiManager.WIFI_STATE_ENABLED);
        // A supplicant that is still associating does not count as connected, so the SSID stays
        // empty.
        assertEquals("", receiver.getSSIDOfConnectedWifiNetwork());

        // Joining a network, then moving to another, is told by network-state broadcasts.
        joined("Clinic");
        // The SSID keeps the quotes that WifiInfo puts around it.
        assertEquals("\"Clinic\"", receiver.getSSIDOfConnectedWifiNetwork());
        joined("Radiology-5G");
        assertEquals("\"Radiology-5G\"", receiver.getSSIDOfConnectedWifiNetwork());
        connect("Clinic", SupplicantState.COMPLETED, 5180);
        broadcast(WifiManager.WIFI_STATE_ENABLED);
        assertEquals("\"Clinic\"", receiver.getSSIDOfConnectedWifiNetwork());

        broadcast(WifiManager.WIFI_STATE_DISABLED);
        // Turning wifi off clears the tracked SSID.
        assertEquals("", receiver.getSSIDOfConnectedWifiNetwork());

        broadcast(WifiManager.WIFI_STATE_ENABLED);
        receiver.UnregisterReceiver();
        broadcast(WifiManager.WIFI_STATE_DISABLED);
        // Once unregistered, the disable broadcast is ignored and the last SSID stays.
        assertEquals("\"Clinic\"", receiver.getSSIDOfConnectedWifiNetwork());
    }

    @Test
    public void wifiIsTurnedBackOnAfterTheEula() {
        // With these features listed, accepting the EULA while wifi is off must open the wifi
        // settings panel.
        features(PackageManager.FEATURE_CAMERA, "ANDROID.hardware.wifi.direct");
        broadcast(WifiManager.WIFI_STATE_DISABLED);
        // Before the EULA is accepted, wifi going off starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());

        receiver.enableWifiOnEulaAccepted(true);
        assertEquals(Settings.Panel.ACTION_WIFI, shadowOf(activity).getNextStartedActivity().getAction());
        // After acceptance, every further disable broadcast opens the panel again.
        broadcast(WifiManager.WIFI_STATE_DISABLED);
        assertEquals(Settings.Panel.ACTION_WIFI, shadowOf(activity).getNextStartedActivity().getAction());

        // Already on: nothing to do.
        broadcast(WifiManager.WIFI_STATE_ENABLED);
        receiver.enableWifiOnEulaAccepted(true);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void withoutWifiDirectWifiIsNotTurnedOn() {
        features(PackageManager.FEATURE_CAMERA, PackageManager.FEATURE_WIFI);
        // FEATURE_WIFI alone does not count as wifi-direct support, so acceptance opens nothing.
        assertFalse(receiver.isWifiDirectSupported());
        broadcast(WifiManager.WIFI_STATE_DISABLED);
        receiver.enableWifiOnEulaAccepted(true);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void enabledOrEnabling() {
        // ENABLING counts as on as well as ENABLED; DISABLING does not.
        wifi.setWifiState(WifiManager.WIFI_STATE_ENABLING);
        assertTrue(receiver.isWifiEnabledOrEnabling());
        wifi.setWifiState(WifiManager.WIFI_STATE_ENABLED);
        assertTrue(receiver.isWifiEnabledOrEnabling());
        wifi.setWifiState(WifiManager.WIFI_STATE_DISABLING);
        assertFalse(receiver.isWifiEnabledOrEnabling());
    }

    @Test
    public void frequencyOfTheConnectedNetwork() {
        connect("Clinic", SupplicantState.COMPLETED, 5180);
        // The static helper reads the frequency, in MHz, from the current connection info.
        assertEquals(5180, WifiDetails.getFrequencyOfConnectedWiFi(activity));
    }
}
