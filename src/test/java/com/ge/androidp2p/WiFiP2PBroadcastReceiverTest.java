/*
 * Drives WiFiP2PBroadcastReceiver under Robolectric by registering it for the four Wi-Fi Direct
 * actions, sending those broadcasts and idling the main looper so each is delivered before the
 * asserts run. The P2pRadio shadow records every manager request the receiver makes and supplies
 * the peer list, and NativeRecorder collects the calls meant for native code. The helpers build
 * connection and own-device intents and drain the start intents of the auto-disabler service.
 * Together they let each test walk the receiver through discovery, connect request, connected and
 * back to reset, checking what was requested and reported at every step.
 */
package com.ge.androidp2p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;

import host.NativeRecorder;
import host.P2pRadio;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.qtproject.qt.android.QtNative;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The P2pRadio shadow applies to every test here, so all WifiP2pManager calls it covers land in
 * P2pRadio.requests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = P2pRadio.class)
public class WiFiP2PBroadcastReceiverTest {
    /**
     * The address given to the "Probe-7" peer in setUp; a successful discovery must end in a
     * connect request naming it.
     */
    private static final String PROBE = "02:00:00:00:00:02";

    private Application app;
    private WifiP2pManager manager;
    private WifiP2pManager.Channel channel;
    private WiFiP2PBroadcastReceiver receiver;

    /**
     * Runs before every test; the setup order below matters because each step depends on the one
     * before it.
     */
    @Before
    public void setUp() {
        // Both recorders hold static state, so they are cleared first or a test would see requests
        // and native calls left by the one before.
        NativeRecorder.clear();
        P2pRadio.clear();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The activity is registered with QtNative before the receiver is built, so code reaching
        // the activity that way finds a live one.
        QtNative.setActivity(activity);
        app = activity.getApplication();
        manager = app.getSystemService(WifiP2pManager.class);
        // The channel uses the main looper, so manager callbacks run only when a test idles that
        // looper, as send does.
        channel = manager.initialize(app, Looper.getMainLooper(), null);
        receiver = new WiFiP2PBroadcastReceiver(manager, channel);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION, WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION,
                WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION, WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION}) {
            filter.addAction(action);
        }
        // Registered at runtime with an explicit export flag, as newer SDK levels require; the
        // app's own broadcasts still reach it.
        app.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        // The system creates the auto-disabler service for a bind and hands its binder over.
        WifiPeerService service = Robolectric.buildService(WifiPeerService.class).create().get();
        // Without this mapping Robolectric would not connect a bindService call to a real binder;
        // the connected test later checks that exactly one bound connection exists.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, WifiPeerService.class),
                service.onBind(new Intent(app, WifiPeerService.class)));
        // Two peers are available; discovery later asks for "probe-7" in lower case, and the
        // expected connect to PROBE shows the name match must ignore case and skip "Tablet".
        P2pRadio.peers.add(P2pRadio.peer("Tablet", "02:00:00:00:00:01", WifiP2pDevice.AVAILABLE));
        P2pRadio.peers.add(P2pRadio.peer("Probe-7", PROBE, WifiP2pDevice.AVAILABLE));
    }

    /**
     * sendBroadcast only queues delivery on the main looper; idling runs the receiver and anything
     * it posted, so the receiver's effects are recorded before the next line.
     */
    private void send(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The same groupFormed value goes into the shadow manager and the intent, so the receiver sees
     * one answer whether it reads the extra or asks for connection info.
     */
    private void connectionChanged(NetworkInfo.State state, boolean groupFormed) {
        WifiP2pInfo info = new WifiP2pInfo();
        info.groupFormed = groupFormed;
        shadowOf(manager).setConnectionInfo(channel, info);
        // Only CONNECTED maps to a CONNECTED detailed state; every other state is sent as
        // DISCONNECTED.
        NetworkInfo.DetailedState detailed = state == NetworkInfo.State.CONNECTED
                ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED;
        send(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO, info)
                .putExtra(WifiP2pManager.EXTRA_NETWORK_INFO,
                        ShadowNetworkInfo.newInstance(detailed, ConnectivityManager.TYPE_WIFI_P2P, 0, true, state))
                .putExtra(WifiP2pManager.EXTRA_WIFI_P2P_GROUP, new WifiP2pGroup()));
    }

    /**
     * Reports this phone's own device with the given status, at an address that matches neither
     * peer.
     */
    private void thisDevice(int status) {
        send(new Intent(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE, P2pRadio.peer("Phone", "02:00:00:00:00:09", status)));
    }

    /** Discovery of the probe up to the connect request. */
    private void discoverAndConnect() {
        // Marks the app active first; the first test shows that a peer report arriving before this
        // mark is dropped.
        receiver.setApplicationLaunchedAndActive();
        receiver.discoverPeerDevices("probe-7");
        send(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
    }

    /** The flags that the auto-disabler service was started with, in order. */
    private List<String> serviceStarts() {
        List<String> starts = new ArrayList<>();
        Intent start;
        while ((start = shadowOf(app).getNextStartedService()) != null) {
            // Every start must target WifiPeerService; any other component fails the test here.
            assertEquals(WifiPeerService.class.getName(), start.getComponent().getClassName());
            // A start without the connection extra is recorded as "start", and one with it as
            // "connected=" plus its value, e.g. "connected=false".
            starts.add(start.hasExtra("isWiFiDirectConnected") ? "connected=" + start.getBooleanExtra("isWiFiDirectConnected", false) : "start");
        }
        return starts;
    }

    @Test
    public void connectsToTheNamedPeer() {
        // Before the app is active, discovery is still requested, but the peer report leads to no
        // requestPeers or connect.
        receiver.discoverPeerDevices("probe-7");
        send(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
        // Dropped until the app is launched and active.
        assertEquals(Arrays.asList("discoverPeers"), P2pRadio.requests);

        discoverAndConnect();
        // requests accumulates across the test: the first discoverPeers is left over from the
        // inactive attempt, then discovery, peer query and connect to PROBE follow.
        assertEquals(Arrays.asList("discoverPeers", "discoverPeers", "requestPeers", "connect " + PROBE + " intent 0"), P2pRadio.requests);
        connectionChanged(NetworkInfo.State.CONNECTED, true);
        // take empties the recorder, so the empty result after the repeated CONNECTED report shows
        // a duplicate is not reported again.
        assertEquals(Arrays.asList("onConnectionAvailable()"), NativeRecorder.take());
        List<String> starts = serviceStarts();
        // Only the first and last starts are checked: the service is first started plain and last
        // told connected=true.
        assertEquals("start", starts.get(0));
        assertEquals("connected=true", starts.get(starts.size() - 1));
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());

        connectionChanged(NetworkInfo.State.CONNECTED, true);
        assertTrue(NativeRecorder.take().isEmpty());

        // The link drops: native code and the auto-disabler are told.
        connectionChanged(NetworkInfo.State.DISCONNECTED, true);
        assertEquals(Arrays.asList("onConnectionDisconnected()"), NativeRecorder.take());
        assertEquals(Arrays.asList("connected=false"), serviceStarts());
    }

    @Test
    public void eachFailureReturnsToReset() {
        // Each block below makes one attempt fail in a different way and expects a single
        // disconnect report, after which the next attempt starts again from reset.
        receiver.setApplicationLaunchedAndActive();
        // A BUSY discovery failure is reported at once from discoverPeerDevices, without any
        // broadcast, and also tells the service connected=false.
        P2pRadio.discoveryFailure = WifiP2pManager.BUSY;
        receiver.discoverPeerDevices("probe-7");
        assertEquals(Arrays.asList("onConnectionDisconnected()"), NativeRecorder.take());
        assertEquals(Arrays.asList("connected=false"), serviceStarts());

        // The next manager action fails with ERROR, which ends this attempt.
        shadowOf(manager).setNextActionFailure(WifiP2pManager.ERROR);
        discoverAndConnect();
        assertEquals(Arrays.asList("onConnectionDisconnected()"), NativeRecorder.take());

        discoverAndConnect();
        // A CONNECTED link without a formed group counts as a failure, not a connection.
        connectionChanged(NetworkInfo.State.CONNECTED, false);
        assertEquals(Arrays.asList("onConnectionDisconnected()"), NativeRecorder.take());

        discoverAndConnect();
        connectionChanged(NetworkInfo.State.DISCONNECTED, false);
        assertEquals(Arrays.asList("onConnectionDisconnected()"), NativeRecorder.take());

        // Both FAILED and UNAVAILABLE own-device statuses end an attempt that is only at the
        // discovery step.
        for (int status : new int[] {WifiP2pDevice.FAILED, WifiP2pDevice.UNAVAILABLE}) {
            receiver.discoverPeerDevices("probe-7");
            thisDevice(status);
            assertEquals(Arrays.asList("onConnectionDisconnected()"), NativeRecorder.take());
        }
        // Back in RESET, a peer report requests nothing.
        P2pRadio.requests.clear();
        send(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
        assertTrue(P2pRadio.requests.isEmpty());
    }

    @Test
    public void enabledStateReachesNative() {
        // Both enabled-state reports reach native code, in the order they were sent.
        receiver.setApplicationLaunchedAndActive();
        send(new Intent(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_WIFI_STATE, WifiP2pManager.WIFI_P2P_STATE_ENABLED));
        send(new Intent(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_WIFI_STATE, WifiP2pManager.WIFI_P2P_STATE_DISABLED));
        assertEquals(Arrays.asList("notifyWifiP2PEnabledState(true)", "notifyWifiP2PEnabledState(false)"), NativeRecorder.take());
    }

    @Test
    public void stopPeerDiscoveryInEachState() {
        // Stops in four states: reset, discovering, connect requested and connected; the filtered
        // requests show that reset issues nothing and each later state issues its own request.
        receiver.stopPeerDiscovery();
        receiver.setApplicationLaunchedAndActive();
        receiver.discoverPeerDevices("probe-7");
        receiver.stopPeerDiscovery();
        discoverAndConnect();
        receiver.stopPeerDiscovery();
        discoverAndConnect();
        connectionChanged(NetworkInfo.State.CONNECTED, true);
        receiver.stopPeerDiscovery();
        // Runs any callbacks still queued from the last stop before the requests are copied.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> stops = new ArrayList<>(P2pRadio.requests);
        // Keeps only the three stop-type requests, dropping the discovery, peer query and connect
        // requests made along the way.
        stops.removeIf(request -> !request.matches("stopPeerDiscovery|cancelConnect|removeGroup"));
        assertEquals(Arrays.asList("stopPeerDiscovery", "cancelConnect", "removeGroup"), stops);

        P2pRadio.requests.clear();
        // After the stops the receiver is back in reset, so a peer report requests nothing.
        send(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
        assertTrue(P2pRadio.requests.isEmpty());
        // The only native call is the earlier connection report; none of the stops reported a
        // disconnect.
        assertEquals(Collections.singletonList("onConnectionAvailable()"), NativeRecorder.take());
    }

    @Test(expected = IllegalArgumentException.class)
    public void managerAndChannelAreRequired() {
        // A null channel is rejected in the constructor with IllegalArgumentException.
        new WiFiP2PBroadcastReceiver(manager, null);
    }
}
