/*
 * Drives a Wi-Fi Direct connection to one named peer on behalf of native code. discoverPeerDevices
 * records the peer name, moves to DISCOVERING_PEERS and starts discovery. Peers-changed broadcasts
 * then fetch the peer list, and the first matching AVAILABLE peer gets a connect request, moving
 * the state to CONNECTING. Connection-changed broadcasts request connection info once the network
 * is up, and a formed group moves the state to CONNECTED and notifies native code; failures in
 * discovery, connection or this device's status reset the state and call onConnectionDisconnected.
 * Shared state is guarded by the receiver's monitor, and the listeners and handlers make their
 * native calls after leaving their synchronized blocks.
 */
package com.ge.androidp2p;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

public class WiFiP2PBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = "WiFiP2PBroadcastReceiver";

    /**
     * Workaround for devices where peer discovery sometimes doesn't report any peers.
     *
     * A timer is launched when discoverPeers() succeeds, with a delay of
     * SAMSUNG_WORKAROUND_DELAY_MS. If the timer expires before any peer has been found,
     * the call to discoverPeers() is made a second time.
     */
    private final long  SAMSUNG_WORKAROUND_DELAY_MS = 5000;
    /**
     * Replaced on every successful discoverPeers callback, and the previous instance is cancelled
     * first, so this path leaves at most one pending retry task.
     */
    private Timer mSamsungPeerDiscoveryWorkaroundTimer = null;
    /**
     * Set true just before discoverPeers is called. It is cleared when any valid device appears in
     * a peer list (not only the desired one) and by resetState. The timer task reads it once to
     * decide whether to run a second discovery.
     */
    private AtomicBoolean mSamsungPeerDiscoveryWorkaroundNeeded = new AtomicBoolean(false);

    /**
     * Current state of the P2P connection
     */
    private enum P2pState
    {
        P2P_RESET,              //!< Not connected and not searching
        P2P_DISCOVERING_PEERS,  //!< Searching for P2P devices
        P2P_CONNECTING,         //!< Connection attempt is ongoing
        P2P_CONNECTED           //!< Connected to a peer
    };
    /**
     * Guarded by the receiver's monitor: every read and write happens inside a synchronized method
     * or block, including the framework listener callbacks.
     */
    private P2pState mState = P2pState.P2P_RESET;

    /**
     * Name of the peer device to connect to
     */
    private String mPeerDeviceName;



    private WifiP2pManager mWifiP2pManager;
    private WifiP2pManager.Channel mWifiChannel;
    /**
     * Gate for onReceive: it stays false until setApplicationLaunchedAndActive is called, and
     * nothing here sets it back. Broadcasts arriving before that are dropped without any change to
     * state.
     */
    private boolean mIsApplicationLaunchedAndActive = false;

    /**
     * Listens to the result of the request to the system to provide a list of peers
     * following a peer discover announcement.
     */
    private WifiP2pManager.PeerListListener peerListListener = new WifiP2pManager.PeerListListener()
    {
        // Runs under the receiver's lock and walks every device in the list. A device matches only
        // if its name equals mPeerDeviceName ignoring case; while mPeerDeviceName is null (after
        // stopPeerDiscovery), equalsIgnoreCase returns false and no device matches.
        public void onPeersAvailable(WifiP2pDeviceList peers)
        {
            synchronized (WiFiP2PBroadcastReceiver.this)
            {
                Log.d(TAG, "onPeersAvailable() mState:" + mState);

                // The loop does not break after a connect is issued. Because mState is CONNECTING
                // by then, a second device with the same name falls into the CONNECTING case and
                // is ignored.
                for (WifiP2pDevice device : peers.getDeviceList())
                {
                    if ((device == null) || (device.deviceName == null))
                    {
                        Log.w(TAG, "Ignoring invalid WifiP2pDevice");
                        continue;
                    }

                    // A peer has been found, so the second peer discovery is no longer needed.
                    mSamsungPeerDiscoveryWorkaroundNeeded.set(false);

                    // Ignore peers other than the desired one
                    if (!device.deviceName.equalsIgnoreCase(mPeerDeviceName))
                    {
                        Log.i(TAG, "Found P2P peer which is not the desired peer");
                        continue;
                    }

                    Log.i(TAG, "P2P peer: " + WifiP2PLoggingHelpers.ToString(device));

                    switch (mState)
                    {
                        case P2P_RESET:
                        {
                            Log.d(TAG, "Ignoring peer information received before peer discovery has been started");
                        }
                        break;

                        case P2P_DISCOVERING_PEERS:
                        {
                            // Connect if the peer status is AVAILABLE
                            if (device.status == WifiP2pDevice.AVAILABLE) {

                                Log.d(TAG, "Initiating connection to peer because its status is AVAILABLE");

                                // Initiate a connection to the peer that was found
                                WifiP2pConfig config = new WifiP2pConfig();
                                config.deviceAddress = device.deviceAddress;
                                // 0 is the lowest value in the 0–15 group-owner intent range, so
                                // the framework is asked to make the peer the group owner rather
                                // than this device.
                                config.groupOwnerIntent = 0;

                                // The state moves to CONNECTING before connect is called, so peer
                                // lists and connection broadcasts arriving while the request is
                                // pending are already handled as an attempt in progress.
                                mState = P2pState.P2P_CONNECTING;

                                mWifiP2pManager.connect(mWifiChannel, config, new WifiP2pManager.ActionListener() {
                                    // Success only means the request was accepted; mState stays
                                    // CONNECTING until a connection-changed broadcast leads to
                                    // connection info with a formed group.
                                    public void onSuccess()
                                    {
                                        Log.d(TAG, "Successfully initiated peer connection");
                                        // native code is notified of success once the connection info
                                        // is received in mConnectionInfoListener
                                    }

                                    // Resets to RESET under the lock, then notifies native code
                                    // after releasing it. No new discovery starts here, so any new
                                    // attempt must come from another call to discoverPeerDevices.
                                    public void onFailure(int reason) {
                                        synchronized (WiFiP2PBroadcastReceiver.this) {
                                            Log.w(TAG, "Failed to initiate peer connection (reason:" + reason + "), retrying");
                                            resetState();
                                        }
                                        onConnectionDisconnected();
                                    }
                                });
                            }
                            else
                            {
                                Log.e(TAG, "Not initiating connection to peer because its status is not AVAILABLE");
                            }
                        }
                        break;

                        case P2P_CONNECTING:
                        {
                            Log.d(TAG, "Ignoring peer information received after connection was initiated");
                        }
                        break;

                        case P2P_CONNECTED:
                        {
                            Log.d(TAG, "Ignoring peer information received after connection was established");
                        }
                        break;

                        default:
                            break;
                    }
                }
            }
        }
    };


    /**
     * Listens for the connection info of the `WifiP2pGroup` once the connection has been established.
     */
    private WifiP2pManager.ConnectionInfoListener mConnectionInfoListener = new WifiP2pManager.ConnectionInfoListener() {

        @Override
        public void onConnectionInfoAvailable(final WifiP2pInfo wifiP2pInfo) {
            // Decisions are recorded under the lock and acted on after it; at most one of the two
            // flags is set per call.
            boolean notifyConnectionAvailable = false;
            boolean notifyConnectionDisconnected = false;

            synchronized (WiFiP2PBroadcastReceiver.this) {

                Log.d(TAG, "onConnectionInfoAvailable() mState:" + mState);
                Log.d(TAG, WifiP2PLoggingHelpers.ToString(wifiP2pInfo));

                switch (mState)
                {
                    case P2P_RESET:
                    {
                        Log.d(TAG, "Ignoring connection info received before peer discovery is started");
                    }
                    break;

                    case P2P_DISCOVERING_PEERS:
                    {
                        Log.d(TAG, "Ignoring connection info received while peer discovery is ongoing");
                    }
                    break;

                    case P2P_CONNECTING:
                    {
                        // A connection-info result without a formed group while CONNECTING counts
                        // as a failed attempt: the state goes to RESET and native code receives
                        // onConnectionDisconnected.
                        if (!wifiP2pInfo.groupFormed)
                        {
                            Log.e(TAG, "Connection was unsuccessful because a group was not formed, retrying");
                            notifyConnectionDisconnected = true;
                            resetState();
                        }
                        else
                        {

                            if (wifiP2pInfo.isGroupOwner)
                            {
                                Log.d(TAG, "Connection has been established with the display device as the group owner");
                            }
                            else
                            {
                                Log.d(TAG, "Connection has been established with the probe as the group owner");
                            }
                            // The state becomes CONNECTED before the auto-disabler calls, so a
                            // repeated connection info hits the CONNECTED case and does not notify
                            // native code again.
                            mState = P2pState.P2P_CONNECTED;

                            notifyConnectionAvailable = true;

                            //Start auto disabler service
                            mP2pAutoDisabler.initService();

                            //Set WifiDirect as connected
                            mP2pAutoDisabler.setWifiDirectConnected(true);
                        }
                    }
                    break;

                    case P2P_CONNECTED:
                    {
                        Log.d(TAG, "Ignoring connection info received after connection was established");
                    }
                    break;

                    default:
                        break;
                }

            }

            // These native calls are made outside the lock because they may themselves
            // call back into this object.
            if (notifyConnectionAvailable) {
                onConnectionAvailable();
            } else if (notifyConnectionDisconnected) {
                onConnectionDisconnected();
            }
        }
    };

    /**
     * Created in the constructor. It is told connected on entering CONNECTED and disconnected on
     * every resetState.
     */
    private WiFiP2pAutoDisabler mP2pAutoDisabler;

    /**
     * Constructs a new instance of a `WiFiP2PBroadcastReceiver`.
     * @param manager The `WifiP2pManager` instance.
     * @param channel The channel instance to use for communication with the `WifiP2pManager`
     * @throws IllegalArgumentException If `manager` or `channel` is null.
     */
    public WiFiP2PBroadcastReceiver(WifiP2pManager manager, WifiP2pManager.Channel channel) {

        if (manager == null) {
            throw new IllegalArgumentException("WiFiP2PBroadcastReceiver: manager cannot be null");
        }

        if (channel == null) {
            throw new IllegalArgumentException("WiFiP2PBroadcastReceiver: channel cannot be null");
        }

        mWifiP2pManager = manager;
        mWifiChannel = channel;

        //Create WifiP2P auto disable service object
        mP2pAutoDisabler = new WiFiP2pAutoDisabler();
    }

    /**
     * Synchronized so that onReceive, which reads the flag under the same lock, sees the change.
     */
    public synchronized void setApplicationLaunchedAndActive() {
        Log.i(TAG, " setApplicationLaunchedAndActive: true");
        mIsApplicationLaunchedAndActive = true;
    }

    /**
     * All callers hold the receiver's lock. Besides returning to RESET, it sends the service a
     * disconnected update even when no connection existed, and it clears the workaround flag so
     * that a pending timer task skips the second discovery.
     */
    private void resetState( ) {
        mState = P2pState.P2P_RESET;
        //Set wifiDirect as disconnected
        mP2pAutoDisabler.setWifiDirectConnected(false);
        mSamsungPeerDiscoveryWorkaroundNeeded.set(false);
    }


    private void handleWifiP2pStateChangedIntent(Intent intent) {
        // A missing extra defaults to 0, which lands in the unknown branch. The switch's case
        // labels must be distinct, so neither framework constant equals 0.
        int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, 0);
        switch(state) {
            case WifiP2pManager.WIFI_P2P_STATE_ENABLED:
                Log.i(TAG, " Wifi Direct mode is enabled : state  = " + state);
                // Called without the lock and regardless of mState; enabling or disabling Wi-Fi
                // Direct changes no connection state here.
                notifyWifiP2PEnabledState(true);
                break;

            case WifiP2pManager.WIFI_P2P_STATE_DISABLED:
                Log.i(TAG, " Wifi Direct mode is disabled : state  = " + state);
                notifyWifiP2PEnabledState(false);
                break;

            case 0:
                Log.i(TAG, " Wifi Direct mode is unknown : state  = " + state);
                break;

            default:
                break;
        }
    }

    /**
     * In any state but RESET it asks the framework for the peer list. The answer arrives
     * asynchronously in peerListListener, which applies its own state checks.
     */
    private synchronized void handleWifiP2pPeersChangedIntent() {
        switch (mState) {
            case P2P_RESET: {
                // no peers are requested until peer discovery has been started
                Log.d(TAG, "Not requesting information about peers discovered because discovery has not started yet");
            }
            break;

            case P2P_DISCOVERING_PEERS:
            case P2P_CONNECTING:
            case P2P_CONNECTED: {
                Log.i(TAG, "Requesting information about peers discovered");
                mWifiP2pManager.requestPeers(mWifiChannel, peerListListener);
            }
            break;

            default:
                break;
        }
    }

    private void handleWifiP2pConnectionChangedIntent(Intent intent) {
        // Each extra is read separately for logging; the helpers print "null" for a missing extra.
        Log.d(TAG, WifiP2PLoggingHelpers.ToString((WifiP2pInfo) intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO)));
        Log.d(TAG, WifiP2PLoggingHelpers.ToString((NetworkInfo) intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO)));
        Log.d(TAG, WifiP2PLoggingHelpers.ToString((WifiP2pGroup) intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_GROUP)));

        // Only CONNECTING and CONNECTED react to this broadcast. While CONNECTING, a CONNECTING
        // network is awaited, a connected one triggers a connection-info request, and anything else
        // counts as a failed attempt; once CONNECTED, a network that is no longer connected is a
        // lost link.
        NetworkInfo networkInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
        boolean notifyConnectionDisconnected = false;

        synchronized (this) {
            switch (mState)
            {
                case P2P_RESET:
                {
                    Log.d(TAG, "Ignoring connectivity information because peer discovery has not started yet");
                }
                break;

                case P2P_DISCOVERING_PEERS:
                {
                    Log.d(TAG, "Ignoring connectivity information because peer discovery is ongoing");
                }
                break;

                case P2P_CONNECTING:
                {
                    if (networkInfo.getState() == NetworkInfo.State.CONNECTING)
                    {
                        Log.d(TAG, "Current network state is CONNECTING, which is expected because a connection is being established");
                    }
                    else if (networkInfo.isConnected())
                    {
                        Log.d(TAG, "Requesting connection info because the connection has been established");
                        // The result arrives in mConnectionInfoListener, which is where the state
                        // becomes CONNECTED; this handler leaves mState at CONNECTING.
                        mWifiP2pManager.requestConnectionInfo(mWifiChannel, mConnectionInfoListener);
                    }
                    else
                    {
                        Log.w(TAG, "The P2P connection attempt failed, retrying");
                        notifyConnectionDisconnected = true;
                        resetState();
                    }
                }
                break;

                case P2P_CONNECTED:
                {
                    // A lost connection returns to RESET, and native code is told after unlocking.
                    if (!networkInfo.isConnected()) {
                        Log.d(TAG, "Lost P2P connection after a successful P2P group formation");
                        notifyConnectionDisconnected = true;
                        resetState();
                    }
                }
                break;

                default:
                    break;
            }
        }

        // The native call is made after the lock is released, the same ordering the listeners use.
        if (notifyConnectionDisconnected) {
            onConnectionDisconnected();
        }
    }

    private void handleWifiP2pThisDeviceChangedIntent(Intent intent) {
        WifiP2pDevice device = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);
        Log.d(TAG, WifiP2PLoggingHelpers.ToString(device));
        boolean notifyConnectionDisconnected = false;

        synchronized (this) {
            switch (mState)
            {
                // RESET and CONNECTED ignore this device's status, so a FAILED or UNAVAILABLE
                // status after connecting does not reset anything. A lost link is detected through
                // connection-changed broadcasts instead.
                case P2P_RESET:
                case P2P_CONNECTED:
                {
                    Log.d(TAG, "Ignoring status update for this P2P device");
                }
                break;

                case P2P_DISCOVERING_PEERS:
                case P2P_CONNECTING:
                {
                    if ((device.status == WifiP2pDevice.FAILED) || (device.status == WifiP2pDevice.UNAVAILABLE))
                    {
                        Log.e(TAG, "Received a failure status for this P2P device, retrying");
                        notifyConnectionDisconnected = true;
                        resetState();
                    }
                }
                break;

                default:
                    break;
            }
        }

        if (notifyConnectionDisconnected) {
            onConnectionDisconnected();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();


        // The gate check and the log read shared fields under the lock. The handlers run after it
        // is released and take it themselves where they touch mState.
        synchronized (this) {
            if (!mIsApplicationLaunchedAndActive) {
                return;
            }

            Log.d(TAG, "onReceive() action:"+ action+" mState:" + mState);
        }

        // Any other action is ignored.
        if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {

            handleWifiP2pStateChangedIntent(intent);

        } else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {

            handleWifiP2pPeersChangedIntent();

        } else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {

            handleWifiP2pConnectionChangedIntent(intent);

        } else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {

            handleWifiP2pThisDeviceChangedIntent(intent);
        }
    }

    /**
     * Accepts a call in any state: the switch only logs. A call while CONNECTING or CONNECTED
     * still moves the state to DISCOVERING_PEERS and starts a new discovery.
     */
    public synchronized void discoverPeerDevices(String ssid)
    {
        Log.d(TAG, "discoverPeerDevices() ssid:" + ssid + " mState:" + mState);
        // Stored before the state check; peerListListener compares each found device's name to it,
        // ignoring case.
        mPeerDeviceName = ssid;

        switch (mState)
        {
            case P2P_RESET:
            {
            }
            break;

            case P2P_DISCOVERING_PEERS:
            {
                Log.w(TAG, "Peer discovery has already been started");
            }
            break;

            case P2P_CONNECTING:
            {
                Log.w(TAG, "A connection attempt is ongoing");
            }
            break;

            case P2P_CONNECTED:
            {
                Log.w(TAG, "Connection is already established");
            }
            break;

            default:
                break;
        }

        mState = P2pState.P2P_DISCOVERING_PEERS;

        // Set before discoverPeers so that the flag is true when the timer task checks it, unless
        // a valid peer list or resetState clears it first.
        mSamsungPeerDiscoveryWorkaroundNeeded.set(true);
        mWifiP2pManager.discoverPeers(mWifiChannel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {

                Log.d(TAG, "Peer discovery successfully initiated");

                // A new Timer is created on each successful discovery, and the previous one and its
                // thread are cancelled. Its task fires once after SAMSUNG_WORKAROUND_DELAY_MS
                // (5000 ms) and does not reschedule itself.
                if (mSamsungPeerDiscoveryWorkaroundTimer != null) {
                    mSamsungPeerDiscoveryWorkaroundTimer.cancel();
                }
                mSamsungPeerDiscoveryWorkaroundTimer = new Timer();
                mSamsungPeerDiscoveryWorkaroundTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // Runs on the Timer's own thread without the receiver's lock; the
                        // AtomicBoolean makes the flag readable here. The second discoverPeers
                        // call only logs its result, schedules no further timer and does not
                        // change mState, so each successful discovery is followed by at most one
                        // extra discovery.
                        if (mSamsungPeerDiscoveryWorkaroundNeeded.get()) {
                            Log.w(TAG, "Peer discovery timer expired. Initiating a second discovery because no peer has been found");
                            mWifiP2pManager.discoverPeers(mWifiChannel, new WifiP2pManager.ActionListener() {
                                @Override
                                public void onSuccess() {
                                    Log.w(TAG, "Peer discovery successfully initiated a second time (Samsung workaround)");
                                }

                                @Override
                                public void onFailure(int reason) {
                                    Log.e(TAG, "Failure to initiate peer discovery a second time (reason:" + reason + ")");
                                }
                            });
                        } else {
                            Log.d(TAG, "At least one peer was found before the peer discovery timer expired");
                        }
                    }
                }, SAMSUNG_WORKAROUND_DELAY_MS);
            }

            @Override
            public void onFailure(int reason)
            {
                // As with a failed connect, the state is reset under the lock and native code is
                // notified after it is released.
                synchronized (WiFiP2PBroadcastReceiver.this) {
                    Log.e(TAG, "Failed to initiate peer discovery (reason:" + reason + "), retrying");
                    resetState();
                }
                onConnectionDisconnected();
            }
        });
    }

    /**
     * Clears mPeerDeviceName first, so a peer list arriving later cannot match. It then issues the
     * framework call that undoes the current step and returns to RESET without waiting for that
     * call's result.
     */
    public synchronized void stopPeerDiscovery()
    {
        Log.d(TAG, "stopPeerDiscovery() mState:" + mState);
        mPeerDeviceName = null;

        switch (mState)
        {
            case P2P_RESET:
            {
                Log.w(TAG, "Ignoring request to stop peer discovery because peer disovery has not been started yet");
            }
            break;

            case P2P_DISCOVERING_PEERS:
            {
                Log.d(TAG, "Stopping peer discovery");
                mWifiP2pManager.stopPeerDiscovery(mWifiChannel, new WifiP2pManager.ActionListener() {
                    @Override
                    public void onSuccess()
                    {
                        Log.i(TAG, " Peer discovery stopped");
                    }

                    @Override
                    public void onFailure(int reason)
                    {
                        Log.e(TAG, " Failed to stop peer discovery = " + reason);
                    }
                });
            }
            break;

            case P2P_CONNECTING:
            {
                Log.d(TAG, "Cancelling ongoing connection attempt");
                mWifiP2pManager.cancelConnect(mWifiChannel, new WifiP2pManager.ActionListener() {
                    @Override
                    public void onSuccess() {
                        Log.i(TAG, "Cancelled connection attempt");
                    }

                    @Override
                    public void onFailure(int reason) {
                        Log.e(TAG, "Failed to cancel ongoing connection attempt (reason:" + reason + ")");
                    }
                });
            }
            break;

            case P2P_CONNECTED:
            {
                Log.d(TAG, "Disconnecting the current P2P connection");
                disconnectPeerGroup();
            }
            break;

            default:
                break;
        }

        Log.d(TAG, "Setting P2P state to P2P_RESET");
        // The reset runs in every state, including RESET, so the auto-disabler always receives a
        // disconnected update from this method.
        resetState();
    }

    /**
     * Called only from stopPeerDiscovery while CONNECTED. The removeGroup result is only logged,
     * and the state has already been reset by the time it arrives.
     */
    private void disconnectPeerGroup()
    {
        mWifiP2pManager.removeGroup(mWifiChannel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess()
            {
                Log.i(TAG, "Successfully removed the P2P group");
            }

            @Override
            public void onFailure(int reason)
            {
                Log.w(TAG, "Failed to remove the P2P group (reason:" + reason + ")");
            }
        });
    }

    /**
     * Static native hooks into the app's native library. Every call site of the two connection
     * callbacks sits after its synchronized block, so native code can call back into this
     * receiver.
     */
    private static native void notifyWifiP2PEnabledState(boolean enabled);
    private static native void onConnectionAvailable();
    private static native void onConnectionDisconnected();
}
