/*
 * Runs beacon scanning and advertising on the AltBeacon library for one Activity, which lends
 * BeaconManager its context and service binding. createBeaconScanner must run first, because
 * startListening does nothing while the manager is null. startListening binds the manager, and
 * onBeaconServiceConnect then installs a range notifier and starts a monitoring region and a
 * ranging region built from the stored filter. Each ranged beacon goes to native code through
 * beaconFound. Advertising uses a separate transmitter whose STOPPED, STARTING and STARTED states,
 * with a stop-requested flag, let a stop that arrives during a start take effect once the start
 * succeeds.
 */
package com.ge.androidbeacon;

import android.app.Activity;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseSettings;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.RemoteException;
import android.util.Log;

import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicBoolean;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.BeaconTransmitter;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;

/**
 * Implements {@link BeaconConsumer} which starts {@link BeaconManager} and scans for peripherals
 * and their rssi values
 */
public class BeaconAndroidImpl implements BeaconConsumer {

    private static final String TAG = "BeaconAndroidImpl";
    /**
     * Stays null until createBeaconScanner runs; startListening, stopListening and
     * stopBeaconManager do nothing while it is null.
     */
    private BeaconManager mBeaconManager = null;
    private BeaconParser mBeaconParser = null;
    /**
     * Replaced on each sendBeaconAdvertisement and kept so that stopBeaconAdvertisement stops the
     * one currently on air.
     */
    private BeaconTransmitter mBeaconTransmitter = null;
    /**
     * Filter stored by startListening and read in onBeaconServiceConnect, because the regions are
     * started there, after the service connects.
     */
    private BeaconInfoJava mInfo = null;
    private Activity mActContext = null;
    /**
     * Both regions are kept so stopListening stops the same ones startBeaconMonitors started;
     * until then they are null and stopListening skips them.
     */
    private Region mMonitorRegion = null;
    private Region mRangingRegion = null;
    /**
     * Guards bind and unbind, so a second startListening does not bind again and a stop without a
     * start does not unbind.
     */
    private BeaconStatus mBeaconListenerState = BeaconStatus.STOPPED;
    /**
     * Goes from STOPPED to STARTING in sendBeaconAdvertisement, then to STARTED or back to STOPPED
     * in the advertise callback.
     */
    private BeaconStatus mBeaconTransmissionState = BeaconStatus.STOPPED;
    /**
     * Set when a stop is requested while advertising is still STARTING; the success callback then
     * stops it, and a failed start clears it.
     */
    private AtomicBoolean mStopBeaconTransmissionOnceStarted = new AtomicBoolean(false);

    /**
     * The activity supplies both the application context and the service binding that
     * BeaconManager asks of a BeaconConsumer.
     */
    public BeaconAndroidImpl(Activity activity) {
        mActContext = activity;
    }

    /**
     * Implemented in native code; called once per ranged beacon with its major, minor, UUID and
     * proximity code.
     */
    public static native void beaconFound(BeaconInfoJava b);

    public static native void requestedBTPermissionsGranted();

    /**
     * Java entry point that forwards directly to the native permission callback.
     */
    public static void requestGranted() {
        requestedBTPermissionsGranted();
    }

    @Override
    public Context getApplicationContext() {
        return mActContext.getApplicationContext();
    }

    @Override
    public void unbindService(ServiceConnection connection) {
        mActContext.unbindService(connection);
    }

    @Override
    public boolean bindService(Intent intent, ServiceConnection connection, int mode) {
        return mActContext.bindService(intent, connection, mode);
    }

    public void createBeaconScanner() {
        mBeaconManager = BeaconManager.getInstanceForApplication(mActContext);
        // AltBeacon layout: a matcher on bytes 0-3, three identifiers at bytes 4-19, 20-21 and
        // 22-23 (read later as UUID, major and minor), and a power byte at 24.
        final String iBeaconLayout = "m:0-3=4c000215,i:4-19,i:20-21,i:22-23,p:24-24";
        mBeaconParser = new BeaconParser().setBeaconLayout(iBeaconLayout);

        // When no manager is returned, no parser or notifier is registered, and later listening
        // calls see a null manager and do nothing.
        if(mBeaconManager == null) {
            Log.e(TAG, "Bluetooth might not be enabled ");
            return;
        }
        mBeaconManager.getBeaconParsers().add(mBeaconParser);

        // The monitor notifier only logs entry and exit; beacon reports come from the range
        // notifier added in onBeaconServiceConnect.
        mBeaconManager.addMonitorNotifier(new MonitorNotifier() {
            @Override
            public void didEnterRegion(Region region) {
                Log.d(TAG, "Entered region ");
            }

            @Override
            public void didExitRegion(Region region) {
                Log.d(TAG, "Exited region ");
            }

            @Override
            public void didDetermineStateForRegion(int i, Region region) {

            }
        });
    }

    /**
     * Called from the range notifier with a non-empty batch. The library's distance estimate for
     * each beacon becomes a proximity code (2.0 m gives NEAR), and id1, id2 and id3 are passed on
     * as UUID, major and minor.
     */
    private void beaconsDetected(Collection<Beacon> beacons) {

        for (final Beacon b : beacons) {
            int proximity = BeaconUtilities.mapDistanceToProximity(b.getDistance());
            Log.d(TAG, "Found beacon  =  " + b.getId1().toString() + " Proximity = " + proximity);
            beaconFound(new BeaconInfoJava(b.getId2().toInt(), b.getId3().toInt(), b.getId1().toString(), proximity));
        }
    }

    /**
     * Builds one filter from info and uses it for both monitoring and ranging. A null info, a null
     * or unparseable UUID, or a major or minor of 0 leaves that identifier null, which the library
     * matches against any value; major 5 with minor 0 matches every beacon with that UUID and
     * major 5.
     */
    private void startBeaconMonitors(BeaconInfoJava info) {
        Identifier beaconUUIDId = null;
        long majorNum = 0;
        long minorNum = 0;

        if (info != null) {
            String beaconUUID = info.getBeaconUUID();

            if (beaconUUID != null) {
                try {
                    beaconUUIDId = Identifier.parse(beaconUUID);
                } catch (Exception e) {
                    Log.e(TAG, "Incorrect UUID passed");
                }
            }
            majorNum = info.getBeaconMajorNum();
            minorNum = info.getBeaconMinorNum();
        }
        Identifier majorNumIden = null;
        Identifier minorNumIden = null;

        if (majorNum != 0) {
            // Each number becomes a two-byte identifier, the width of the major and minor fields
            // in the scanning layout.
            majorNumIden = Identifier.fromLong(majorNum, 2);
        }
        if (minorNum != 0) {
            minorNumIden = Identifier.fromLong(minorNum, 2);
        }

        // Monitoring and ranging start in separate try blocks, so a failure in one still lets the
        // other start.
        try {
            mMonitorRegion = new Region("MonitoringUniqueId", beaconUUIDId, majorNumIden, minorNumIden);
            mBeaconManager.startMonitoringBeaconsInRegion(mMonitorRegion);
        } catch (RemoteException e) {
        }

        try {
            mRangingRegion = new Region("RangingUniqueId", beaconUUIDId, majorNumIden, minorNumIden);
            mBeaconManager.startRangingBeaconsInRegion(mRangingRegion);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the filter even when already listening, but it is read only at the next service
     * connect. The state becomes STARTED right after bind, before the service connects, so a
     * second call in between does not bind twice.
     */
    public synchronized void startListening(BeaconInfoJava info) {
        mInfo = info;
        if (mBeaconManager != null && mBeaconListenerState == BeaconStatus.STOPPED) {
            mBeaconManager.bind(this);
            mBeaconListenerState = BeaconStatus.STARTED;
        }
    }

    /**
     * Stops advertising, then listening; each half checks its own state, so calling this when
     * neither runs does nothing.
     */
    public synchronized void stopBeaconBroadcast() {
        stopBeaconAdvertisement();
        stopBeaconListening();
    }

    /**
     * Stops the regions before unbinding, so they are stopped while the manager is still bound.
     */
    private void stopBeaconListening() {
        if(mBeaconListenerState == BeaconStatus.STARTED) {
            stopListening();
            stopBeaconManager();
        }
    }

    /**
     * Stops ranging and monitoring but leaves the manager bound and the state unchanged. Each stop
     * has its own try, so a failure in ranging still lets monitoring be stopped.
     */
    public synchronized void stopListening() {

        if (mBeaconManager != null && mBeaconListenerState != BeaconStatus.STOPPED) {
            try {
                if (mRangingRegion != null) {
                    mBeaconManager.stopRangingBeaconsInRegion(mRangingRegion);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }

            try {
                if (mMonitorRegion != null) {
                    mBeaconManager.stopMonitoringBeaconsInRegion(mMonitorRegion);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The only place the listener state returns to STOPPED, which lets a later startListening bind
     * again.
     */
    private void stopBeaconManager() {
        if (mBeaconManager != null && mBeaconListenerState == BeaconStatus.STARTED) {
            mBeaconManager.unbind(this);
            mBeaconListenerState = BeaconStatus.STOPPED;
        }
    }

    /**
     * Called by the library once the bind from startListening completes. Old range notifiers are
     * removed first so a rebind does not report each beacon twice, and empty batches are dropped
     * before beaconsDetected.
     */
    @Override
    public synchronized void onBeaconServiceConnect() {

        mBeaconManager.removeAllRangeNotifiers();
        mBeaconManager.addRangeNotifier(new RangeNotifier() {
            @Override
            public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
                if (beacons.size() > 0) {
                    beaconsDetected(beacons);
                }
            }
        });

        mBeaconListenerState = BeaconStatus.STARTED;
        // Regions start after the notifier is in place, so ranging results have a receiver from
        // the start.
        startBeaconMonitors(mInfo);
    }

    /*
        Function to advertise the given beacon's uuid, major and minor numbers
         */
    public void sendBeaconAdvertisement(BeaconInfoJava beacon) {
        // Major and minor go in as decimal strings; the parser below lays the beacon out with the
        // same identifier and power byte ranges as the scanning layout in createBeaconScanner.
        Beacon iBeacon = new Beacon.Builder()
                .setId1("" + beacon.getBeaconUUID()).setId2("" + beacon.getBeaconMajorNum())
                .setId3("" + beacon.getBeaconMinorNum()).setManufacturer(0x4C).setTxPower(-64)
                .setDataFields(Arrays.asList(0L)).build();
        BeaconParser beaconParser = new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24");
        // A transmitter still on air is stopped before it is replaced, or it could not be stopped.
        if (mBeaconTransmitter != null) {
            mBeaconTransmitter.stopAdvertising();
        }
        mBeaconTransmitter = new BeaconTransmitter(mActContext, beaconParser);
        mBeaconTransmitter.setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY);
        mBeaconTransmitter.setAdvertiseTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH);
        // STARTING is set before startAdvertising, so a stopBeaconAdvertisement that arrives
        // before the callback is deferred, not ignored.
        mBeaconTransmissionState = BeaconStatus.STARTING;
        mBeaconTransmitter.startAdvertising(iBeacon, new AdvertiseCallback() {
            @Override
            public void onStartFailure(int errorCode) {
                Log.e(TAG, "Advertisement start failed with code: " + errorCode);
                // A failed start clears any pending stop, so the request cannot carry over to a
                // later advertisement.
                mBeaconTransmissionState = BeaconStatus.STOPPED;
                mStopBeaconTransmissionOnceStarted.set(false);
            }

            @Override
            public void onStartSuccess(AdvertiseSettings settingsInEffect) {
                Log.d(TAG, "Advertisement started successfully");
                // Under the lock that stopBeaconAdvertisement takes, so a stop cannot fall between
                // the state change and the check of the request.
                synchronized (BeaconAndroidImpl.this) {
                    mBeaconTransmissionState = BeaconStatus.STARTED;

                    // stopBeaconAdvertisement re-enters this same monitor, finds STARTED and stops
                    // the transmitter; the flag is cleared afterwards.
                    if(mStopBeaconTransmissionOnceStarted.get()) {
                        stopBeaconAdvertisement();
                        mStopBeaconTransmissionOnceStarted.set(false);
                    }
                }
            }
        });
    }

    /**
     * Three cases: STARTED with a transmitter stops now; STARTING only records the request for
     * onStartSuccess; STOPPED does nothing.
     */
    public synchronized void stopBeaconAdvertisement() {
        if (mBeaconTransmitter != null && mBeaconTransmissionState == BeaconStatus.STARTED) {
            mBeaconTransmitter.stopAdvertising();
            mBeaconTransmissionState = BeaconStatus.STOPPED;
        } else if(mBeaconTransmissionState == BeaconStatus.STARTING) {
            // Can't stop if it is still in starting state - set it to stop the transmission
            // once it is started
            mStopBeaconTransmissionOnceStarted.set(true);
        }
    }

    /**
     * Shared by listening and advertising; listening uses only STOPPED and STARTED, while STARTING
     * marks an advertisement waiting for its callback.
     */
    enum BeaconStatus {
        STOPPED,
        STARTING,
        STARTED
    }
}
