/*
 * Bound and started service that disables Wi-Fi Direct when its client process dies or its task is
 * removed. onStartCommand stores, from an intent extra, whether a peer group is connected. onBind
 * returns a Stub whose registerProcessDeath links a death recipient to the client's token. When
 * that token dies, or the task is removed, disconnect runs and the service kills its own process.
 * disconnect acts only if the flag was set true by an earlier start intent.
 */
package com.ge.androidp2p;

import android.app.Service;
import android.content.Intent;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.IBinder;
import android.os.Process;
import android.os.RemoteException;
import android.util.Log;

import java.lang.reflect.Method;

public class WifiPeerService extends Service {
    private static final String TAG = "WifiPeerService";
    private IBinder mBinder;
    /**
     * The flag is static, so every instance in the process shares it. It stays false, making
     * disconnect a no-op, until a start intent carries the extra as true.
     */
    private static boolean isWiFiDirectConnected = false;
    private WifiP2pManager mWifiP2pManager;
    private WifiP2pManager.Channel mWifiChannel;

    public WifiPeerService() {
    }

    @Override
    public void onCreate() {
    super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new WifiPeerGroupRemove.Stub() {
            @Override
            public void registerProcessDeath(IBinder token) {
                // The token is kept so binderDied can unlink the recipient from the same binder.
                mBinder = token;
                try {
                    token.linkToDeath(new IBinder.DeathRecipient() {
                        public void binderDied() {
                            Log.d(TAG, "binderDied called");
                            WifiPeerService.this.disconnect();
                            mBinder.unlinkToDeath(this, 0);
                            // Killing its own process ends the service here, so nothing after this
                            // point runs.
                            Process.killProcess(Process.myPid());
                        }
                    }, 0);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        };
    }


    private void disconnect() {
        if (!isWiFiDirectConnected) {
            return;
        }
        mWifiP2pManager = (WifiP2pManager) this.getSystemService(WIFI_P2P_SERVICE);
        // Each call gets a fresh channel bound to the main looper, with no listener for channel
        // loss.
        mWifiChannel = mWifiP2pManager.initialize(this, this.getMainLooper(), null);
        Method disableP2p;
        try {
            // disableP2p is a hidden API, so it is reached through reflection
            disableP2p = mWifiP2pManager.getClass().getMethod("disableP2p", WifiP2pManager.Channel.class);
            disableP2p.invoke(mWifiP2pManager, mWifiChannel);
            Log.i(TAG, "Disabled connected Wifi direct peer");
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Exception in disabling Wifi peer group");
        }
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A missing extra reads as false, and each start command overwrites the value from the
        // previous one.
        isWiFiDirectConnected = intent.getBooleanExtra("isWiFiDirectConnected",false);

        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        disconnect();
            // stopSelf comes before killProcess, which ends the process at once.
            stopSelf();
            Process.killProcess(Process.myPid());
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        stopSelf();
    }
}
