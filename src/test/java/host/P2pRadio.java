/*
 * Replaces the Wi-Fi Direct calls the app makes on WifiP2pManager. Each call adds its name to
 * requests. Discovery, peer listing, stopping and cancelling answer through listeners posted to
 * the main looper, so the answers run only when a test idles that looper. connect and removeGroup
 * also go on to Robolectric's own shadow. All state is static and shared by every instance, so
 * clear() must run between tests.
 */
package host;

import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiP2pManager;

/**
 * The phone's Wi-Fi Direct radio, the device's part that Robolectric's WifiP2pManager shadow
 * lacks: discovery, the peer list and cancelling. It keeps the peers that it reports and records
 * each request made to it; every answer comes on the main looper.
 */
@Implements(WifiP2pManager.class)
public class P2pRadio extends ShadowWifiP2pManager {
    public static final List<WifiP2pDevice> peers = new ArrayList<>();
    /**
     * Request names in call order, such as "connect aa:bb intent 15" for a connect.
     */
    public static final List<String> requests = new ArrayList<>();
    /** The reason the next discovery fails with, or 0 for success. */
    public static int discoveryFailure = 0;

    public static void clear() {
        peers.clear();
        requests.clear();
        discoveryFailure = 0;
    }

    public static WifiP2pDevice peer(String name, String address, int status) {
        WifiP2pDevice device = new WifiP2pDevice();
        device.deviceName = name;
        device.deviceAddress = address;
        device.status = status;
        return device;
    }

    /**
     * Posting to the main looper, not calling the listener directly, means the listener never runs
     * inside the call that asked for it.
     */
    private static void answer(WifiP2pManager.ActionListener listener, int failure) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (failure == 0) {
                listener.onSuccess();
            } else {
                listener.onFailure(failure);
            }
        });
    }

    @Implementation
    protected void discoverPeers(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        requests.add("discoverPeers");
        answer(listener, discoveryFailure);
        // Reset after each use, so a set failure affects one discovery only; the posted answer has
        // already captured the value.
        discoveryFailure = 0;
    }

    @Implementation
    protected void requestPeers(WifiP2pManager.Channel channel, WifiP2pManager.PeerListListener listener) {
        requests.add("requestPeers");
        // Snapshot of peers taken now, so peers added or removed after the call don't change the
        // list this listener receives.
        WifiP2pDeviceList list = new WifiP2pDeviceList(new ArrayList<>(peers));
        new Handler(Looper.getMainLooper()).post(() -> listener.onPeersAvailable(list));
    }

    @Implementation
    @Override
    protected void connect(WifiP2pManager.Channel channel, WifiP2pConfig config, WifiP2pManager.ActionListener listener) {
        requests.add("connect " + config.deviceAddress + " intent " + config.groupOwnerIntent);
        // After recording the device and group-owner intent, Robolectric's shadow gives the
        // answer.
        super.connect(channel, config, listener);
    }

    @Implementation
    protected void stopPeerDiscovery(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        requests.add("stopPeerDiscovery");
        answer(listener, 0);
    }

    @Implementation
    protected void cancelConnect(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        requests.add("cancelConnect");
        answer(listener, 0);
    }

    @Implementation
    @Override
    protected void removeGroup(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        requests.add("removeGroup");
        super.removeGroup(channel, listener);
    }
}
