/*
 * Tests WifiPeerService, which is started with an isWiFiDirectConnected extra and exposes a
 * WifiPeerGroupRemove binder through which a client registers a token. ClientToken stands in for
 * the system by keeping the death recipient the service links to it, so a test can fire binderDied
 * directly. Outcomes are read from the service's log tag and from Robolectric's record of killed
 * processes, both reset before each test.
 */
package com.ge.androidp2p;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Process;
import android.os.RemoteException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class WifiPeerServiceTest {
    /** The client's token, whose death the system reports to the recipient linked to it. */
    static class ClientToken extends Binder {
        /**
         * Null until the service links a recipient, and null again after it unlinks.
         */
        IBinder.DeathRecipient recipient;

        @Override
        public void linkToDeath(IBinder.DeathRecipient deathRecipient, int flags) {
            recipient = deathRecipient;
        }

        @Override
        public boolean unlinkToDeath(IBinder.DeathRecipient deathRecipient, int flags) {
            recipient = null;
            return true;
        }
    }

    @Before
    public void setUp() {
        // Killed processes and captured logs are static in Robolectric and would otherwise leak
        // from one test into the next.
        ShadowProcess.clearKilledProcesses();
        ShadowLog.clear();
    }

    /**
     * Runs create and then onStartCommand with flags 0 and start id 1, so the service reads the
     * connected extra before the test uses it.
     */
    private static WifiPeerService startedWith(boolean connected) {
        return Robolectric.buildService(WifiPeerService.class, new Intent().putExtra("isWiFiDirectConnected", connected))
                .create().startCommand(0, 1).get();
    }

    /**
     * The disable attempt leaves no other visible trace here, so this log message is taken as
     * proof that it was tried.
     */
    private static boolean disableTried() {
        return ShadowLog.getLogsForTag("WifiPeerService").stream()
                .anyMatch(log -> log.msg.equals("Exception in disabling Wifi peer group"));
    }

    @Test
    public void clientDeathDisablesWifiDirectAndEndsTheProcess() throws Exception {
        // The process that ends is the service's own, not the app's.
        Context app = RuntimeEnvironment.getApplication();
        // The service must be declared in a separate process, so killing the current pid ends the
        // service's process and not the app's.
        assertNotEquals(app.getApplicationInfo().processName,
                app.getPackageManager().getServiceInfo(new ComponentName(app, WifiPeerService.class), 0).processName);

        IBinder binder = startedWith(true).onBind(new Intent());
        WifiPeerGroupRemove local = WifiPeerGroupRemove.Stub.asInterface(binder);
        // For a local binder, asInterface returns the binder itself, so registration below is a
        // direct call with no parcel.
        assertSame(binder, local);

        ClientToken token = new ClientToken();
        local.registerProcessDeath(token);
        // Simulates the client's process dying, which must trigger the disable attempt and then
        // the kill.
        token.recipient.binderDied();
        // SDK 35 has no disableP2p, so the reflective call ends in the service's own catch.
        assertTrue(disableTried());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void tokenReachesTheServiceThroughTheProxy() throws RemoteException {
        IBinder binder = startedWith(true).onBind(new Intent());
        // A binder from another process: no local interface, calls arrive as transactions.
        Binder remote = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                // Forwards the raw transaction to the service's binder, so the token is written to
                // and read from a Parcel as it would be across processes.
                return binder.transact(code, data, reply, flags);
            }
        };
        WifiPeerGroupRemove proxy = WifiPeerGroupRemove.Stub.asInterface(remote);
        assertNotSame(binder, proxy);
        assertSame(remote, proxy.asBinder());

        ClientToken token = new ClientToken();
        proxy.registerProcessDeath(token);
        // The recipient is linked only if the token reached the service through the transaction
        // intact.
        assertNotNull(token.recipient);
    }

    @Test
    public void taskRemovalDisconnectsOnlyWhenConnected() {
        // With no connection there is nothing to disable, yet the service still stops itself and
        // ends its process.
        WifiPeerService idle = startedWith(false);
        idle.onTaskRemoved(new Intent());
        assertFalse(disableTried());
        assertTrue(shadowOf(idle).isStoppedBySelf());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));

        startedWith(true).onTaskRemoved(new Intent());
        assertTrue(disableTried());
    }
}
