/*
 * Tells WifiPeerService about the Wi-Fi Direct link, using the Qt activity's application context.
 * initService starts the service and binds to it. setWifiDirectConnected sends a start intent
 * carrying the boolean extra isWiFiDirectConnected. Once bound, the service connection converts
 * the binder to the WifiPeerGroupRemove interface and passes it a new Binder through
 * registerProcessDeath.
 */
package com.ge.androidp2p;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import org.qtproject.qt.android.QtNative;

class WiFiP2pAutoDisabler {


    WifiPeerGroupRemove mService;

    public void initService() {
        Intent notifyIntent = new Intent(QtNative.activity().getApplicationContext(),
                WifiPeerService.class);

        QtNative.activity().getApplicationContext().startService(notifyIntent);
        QtNative.activity().getApplicationContext().bindService(notifyIntent,
                mWifiPeerConnection, Context.BIND_AUTO_CREATE);
    }

    public void setWifiDirectConnected(boolean isConnected)
    {
        Intent notifyIntent = new Intent(QtNative.activity().getApplicationContext(),
                WifiPeerService.class);

        notifyIntent.putExtra("isWiFiDirectConnected", isConnected);
        QtNative.activity().getApplicationContext().startService(notifyIntent);
    }

    private ServiceConnection mWifiPeerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            mService = WifiPeerGroupRemove.Stub.asInterface(service);
            try {
                Log.d("WifiP2PConnection","RegisterProcessDeath");
                // A new Binder is created for each connection and is not kept in a field here; a
                // RemoteException is only logged.
                mService.registerProcessDeath(new Binder());
            }  catch (RemoteException e) {
                Log.e("WifiP2PConnection","RegisterProcessDeath error" + e.getMessage());
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Cleared when the connection drops; mService is read nowhere else in this class.
            mService = null;
        }
    };
}
