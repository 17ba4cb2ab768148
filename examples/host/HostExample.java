/*
 * Runs one Robolectric test that walks every module in a fixed order against a single activity,
 * printing each result for a reader rather than asserting it. The @Config shadows stand in for the
 * Bluetooth, Wi-Fi Direct and media hardware. Each step configures them through their static
 * fields and helpers before calling the module. Work the modules post to the main looper runs only
 * when idle() drains it, so most steps idle after each call. Steps that end in a native callback
 * wait on NativeRecorder.await instead. Nothing here resets the static state in the shadows or in
 * NativeRecorder, so the steps share it in the order run() gives.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import android.content.ComponentName;
import android.content.Context;
import android.hardware.biometrics.BiometricManager;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;

import com.ge.androidbeacon.BeaconAndroidImpl;
import com.ge.androidbeacon.BeaconInfoJava;
import com.ge.androidbeacon.BeaconUtilities;
import com.ge.androidbiometric.BiometricAuthenticator;
import com.ge.androidp2p.WiFiP2PBroadcastReceiver;
import com.ge.androidp2p.WifiPeerService;
import com.ge.androidkeystore.KeyStoreAndroid;
import com.ge.network_utility.NetworkUtility;
import com.ge.remotesharing.RemoteSharingUtils;
import com.ge.sharing.ShareUtils;
import com.ge.ultrasound.primarycare.melody.NetworkAsyncTask;
import com.ge.ultrasound.primarycare.melody.WifiDetails;
import com.ge.videocodec.Mpeg4Encoder;
import com.ge.videocodec.MpegDecoder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.security.Security;
import java.util.Arrays;
import java.util.Map;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.distance.CurveFittedDistanceCalculator;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.qtproject.qt.android.QtNative;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import stubs.androidkeystore.AndroidKeyStoreProvider;

import us.zoom.sdk.InMeetingService;
import us.zoom.sdk.ZoomSDK;

/**
 * Plays the host: builds the activity that Qt would own, hands it to QtNative, and calls each
 * module's entry points as the app's native code would, printing what comes back. The native
 * callbacks are printed by NativeRecorder. Run it with: mvn -q test -Dtest=HostExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BeaconRadio.class, P2pRadio.class, VideoDevice.Extractor.class, VideoDevice.Codec.class,
        VideoDevice.Screen.class, VideoDevice.Muxer.class, VideoDevice.Rs.class})
public class HostExample {
    // Built once in run() and read by every step; the files directory, the package manager and the
    // application all come from it.
    private Activity activity;

    @Test
    public void run() throws Exception {
        // setup() takes the activity through create, start and resume, so it is in a running app's
        // state before QtNative receives it.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        QtNative.setActivity(activity);
        // The steps do not read each other's results; they share only the activity, its files
        // directory and the static state in the shadows and NativeRecorder.
        share();
        biometric();
        keyStore();
        remoteSharing();
        network();
        beacons();
        wifiDirect();
        video();
    }

    private void video() throws Exception {
        // The phone's H.264 decoder and encoder, and a 64x48 video of four frames 40 ms apart.
        VideoDevice.addDecoder();
        VideoDevice.listEncoder(MediaFormat.MIMETYPE_VIDEO_AVC);
        // Only the path is used here; addVideo ties the four frames to it.
        String video = new File(activity.getFilesDir(), "exam.mp4").getPath();
        VideoDevice.addVideo(video, 64, 48, 0, 40000, 80000, 120000);

        MpegDecoder decoder = new MpegDecoder();
        decoder.openDecoder(video);
        // The step waits for onVideoTimeStamps before play(), so playback never starts on a
        // decoder that has not finished opening.
        NativeRecorder.await("onVideoTimeStamps");
        decoder.play();
        // The expected buffer holds 64 x 48 = 3072 pixels at 4 bytes each, 12288 bytes. 40000 is
        // the second frame's time in microseconds, so this waits until playback has moved past the
        // first frame.
        NativeRecorder.await("onVideoByteBuffer(false, byte[12288], 40000)");
        decoder.pause();
        // After pause, the await text ends after the first argument true, so it names no frame
        // size or time for the buffer that follows the seek.
        decoder.seek(80);
        NativeRecorder.await("onVideoByteBuffer(true");
        System.out.println("decoder closed: " + decoder.close());

        File clip = new File(activity.getFilesDir(), "clip.mp4");
        Mpeg4Encoder encoder = Mpeg4Encoder.getInstance();
        // The clip is written at the same 64x48 size as the video the decoder read.
        encoder.OpenEncoder(clip.getPath(), 64, 48, 1000000);
        for (int ms : new int[] {0, 40}) {
            // Each frame follows the same order: MutexAcquire, then fill the static RGB array,
            // then EncodeFrame with the frame time in milliseconds.
            encoder.MutexAcquire();
            // Every byte is set to the frame's time, 0 and then 40, so the two encoded frames
            // differ.
            Arrays.fill(Mpeg4Encoder.GetRGBArray(), (byte) ms);
            encoder.EncodeFrame(ms);
        }
        // FinalizeWrite comes before muxedSamples and the clip's length are read, so the count and
        // size printed are those of the finished file.
        encoder.FinalizeWrite();
        System.out.println("encoded " + VideoDevice.muxedSamples + " into " + clip.getName() + ", " + clip.length() + " bytes");
    }

    private void wifiDirect() {
        Application app = activity.getApplication();
        WifiP2pManager manager = app.getSystemService(WifiP2pManager.class);
        // A null listener means no callback when the channel is lost.
        WifiP2pManager.Channel channel = manager.initialize(app, Looper.getMainLooper(), null);
        // The system creates the auto-disabler service for a bind and hands its binder over.
        WifiPeerService service = Robolectric.buildService(WifiPeerService.class).create().get();
        // Ties that binder to the component name. When the module binds to WifiPeerService, the
        // shadowed application then connects it to this instance instead of creating another.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, WifiPeerService.class),
                service.onBind(new Intent(app, WifiPeerService.class)));
        // Two phones nearby, one of them the probe.
        P2pRadio.peers.add(P2pRadio.peer("Tablet", "02:00:00:00:00:01", WifiP2pDevice.AVAILABLE));
        // This name differs from the one searched for below only in case: 'Probe-7' here,
        // 'probe-7' there.
        P2pRadio.peers.add(P2pRadio.peer("Probe-7", "02:00:00:00:00:02", WifiP2pDevice.AVAILABLE));

        WiFiP2PBroadcastReceiver receiver = new WiFiP2PBroadcastReceiver(manager, channel);
        IntentFilter filter = new IntentFilter(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        // The receiver is registered before discovery starts, so the peers-changed broadcast below
        // reaches it.
        app.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        receiver.setApplicationLaunchedAndActive();
        receiver.discoverPeerDevices("probe-7");
        app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
        // Broadcasts are delivered on the main looper, so each sendBroadcast is followed by idle()
        // to run the receiver before the next step.
        idle();
        WifiP2pInfo info = new WifiP2pInfo();
        info.groupFormed = true;
        // Set before the connection broadcast, so any connection-info request made while handling
        // it is answered with a formed group.
        shadowOf(manager).setConnectionInfo(channel, info);
        // The extra carries a connected Wi-Fi Direct NetworkInfo built with subtype 0 and
        // isAvailable true.
        app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION).putExtra(WifiP2pManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI_P2P, 0, true,
                        NetworkInfo.State.CONNECTED)));
        idle();
        // P2pRadio.requests lists what the module asked of the shadowed radio during discovery and
        // connection.
        System.out.println("radio requests: " + P2pRadio.requests);
        // Discovery is stopped after the list is printed, so the stop's own request never appears
        // in it.
        receiver.stopPeerDiscovery();
        idle();
    }

    private void beacons() {
        String uuid = "2f234454-cf6d-4a0f-adf2-f4911ba9ffa6";
        // The phone has a Bluetooth LE radio, switched on, and the app may advertise.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_ADVERTISE);
        BluetoothAdapter.getDefaultAdapter().enable();
        // The calculator is set statically on Beacon, so every distance computed after this point
        // in the process uses these coefficients.
        Beacon.setDistanceCalculator(new CurveFittedDistanceCalculator(0.42093, 6.9476, 0.54992));

        BeaconAndroidImpl beacons = new BeaconAndroidImpl(activity);
        // The scanner is created before listening starts, the same order BeaconAndroidImplTest
        // uses.
        beacons.createBeaconScanner();
        // Minor 0 leaves the third identifier open, as openIdentifiersAndRestart shows for zero
        // values, so the region matches any minor under major 1.
        beacons.startListening(new BeaconInfoJava(1, 0, uuid, 0));
        // The bind to the beacon service completes on the main looper, so the ranged regions are
        // printed only after idle().
        idle();
        BeaconManager manager = BeaconManager.getInstanceForApplication(activity);
        System.out.println("ranging in " + manager.getRangedRegions());
        // Both beacons share major 1 and differ only in minor; in BeaconAndroidImplTest a signal
        // of -40 comes back as immediate.
        BeaconRadio.range(manager, uuid, 1, 2, -40);
        BeaconRadio.range(manager, uuid, 1, 3, -75);
        // This is the call that unbinds the scanner from BeaconManager, as
        // openIdentifiersAndRestart checks with isBound.
        beacons.stopBeaconBroadcast();

        beacons.sendBeaconAdvertisement(new BeaconInfoJava(1, 9, uuid, 0));
        // The start completes only when the shadow's stored callback reports success, and a stop
        // made before that would be held back. Success is therefore reported before the
        // advertisement is read or stopped.
        BeaconRadio.callback.onStartSuccess(null);
        // The manufacturer data under key 0x4C is printed as hex: type bytes 02 15, the UUID,
        // major 0001, minor 0009 and the power byte, in the layout advertisementCarriesTheBeacon
        // checks.
        System.out.println("advertising " + BeaconUtilities.bytesToHex(BeaconRadio.advertised.getManufacturerSpecificData().get(0x4C)));
        beacons.stopBeaconAdvertisement();
        // The shadow clears advertised once the advertisement is off air, so this prints true.
        System.out.println("advertising stopped: " + (BeaconRadio.advertised == null));
    }

    private void network() throws Exception {
        // The server closes when the try block ends, so the reply has to be awaited inside it.
        try (LocalHttpsServer server = new LocalHttpsServer()) {
            // Headers travel as one flat name, value array.
            new NetworkAsyncTask(5000, 1, "POST", "{\"exam\":1}".getBytes(), new String[] {"Content-Type", "application/json"})
                    .executeRequest(server.url("/echo"));
            NativeRecorder.await("networkReplyReceived");
        }
        // The phone is on the clinic's 5 GHz network.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Clinic");
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(info).setFrequency(5180);
        // The shadowed WifiManager returns this WifiInfo from getConnectionInfo for the app.
        shadowOf((WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        System.out.println("Wi-Fi frequency: " + WifiDetails.getFrequencyOfConnectedWiFi(activity));
        // Each entry maps an interface name to an array of address strings; they are printed one
        // interface per line.
        Map<String, String[]> interfaces = NetworkUtility.getNetworkInterfaces();
        interfaces.forEach((name, addresses) -> System.out.println("interface " + name + ": " + Arrays.toString(addresses)));
    }

    private void remoteSharing() throws Exception {
        // One shared instance serves every call below.
        RemoteSharingUtils sharing = RemoteSharingUtils.getInstance();
        // InitZoom is private: the native side reaches it through JNI.
        Method init = RemoteSharingUtils.class.getDeclaredMethod("InitZoom", String.class);
        init.setAccessible(true);
        // Like every call here, this is followed by idle(), so the work it posts to the main
        // looper runs before the next call.
        init.invoke(sharing, "sdk-token");
        idle();
        // The arguments are the meeting number, display name and access token, in that order.
        sharing.StartMeeting("81234567890", "Dr. Lee", "access-token");
        idle();
        // A remote participant asks to join and waits in the waiting room.
        InMeetingService meeting = ZoomSDK.getInstance().getInMeetingService();
        // The returned id is passed back as a decimal string, the form AdmitToMeeting and
        // MuteAttendeeAudio take.
        long guest = meeting.joinParticipant("Guest");
        idle();
        sharing.AdmitToMeeting(String.valueOf(guest));
        idle();
        System.out.println("participants: " + sharing.GetAllParticipants());
        sharing.MuteAttendeeAudio(true, String.valueOf(guest));
        idle();
        sharing.LeaveMeeting();
        idle();
    }

    // Runs every task that is due now on the paused main looper; delayed tasks stay queued until
    // the clock reaches them.
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void biometric() {
        // With canAuthenticate set to true, the check prints NoError, as
        // biometricManagerAnswersTheCheck asserts.
        Shadow.<ShadowBiometricManager>extract(activity.getSystemService(BiometricManager.class)).setCanAuthenticate(true);
        BiometricAuthenticator authenticator = new BiometricAuthenticator(activity);
        System.out.println("biometric check: " + authenticator.canAuthenticateWithBiometrics());
        // The prompt is rebuilt with its title, subtitle and negative-button text before
        // authenticateUser shows it.
        authenticator.reBuildBiometricPromt("Unlock", "Touch the sensor", "Use PIN");
        authenticator.authenticateUser();
        // getCurrentPrompt returns the prompt authenticateUser started, so its title is the one
        // given to reBuildBiometricPromt.
        System.out.println("prompt shown: " + ShadowBiometricPrompt.getCurrentPrompt().getTitle());
        // The user's finger is accepted.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        // idle() then runs anything the success posted to the main looper.
        idle();
    }

    private void keyStore() throws Exception {
        // The phone's key store, as its platform installs it.
        Security.addProvider(new AndroidKeyStoreProvider());
        // KeyStoreAndroidTest shows that this same call yields 50 characters.
        String encrypted = KeyStoreAndroid.encryptKey("pin", "1234");
        // The encrypted text contains newlines, so each one is replaced by '|' to keep the output
        // on one line.
        System.out.println("encrypted under 'pin': " + encrypted.replace("\n", "|"));
        System.out.println("decrypted: " + KeyStoreAndroid.decryptKey("pin", encrypted));
        // String concatenation is evaluated left to right, so removeKey runs before isKeyExists;
        // after a successful removal the line shows the removal result and then false.
        System.out.println("removed: " + KeyStoreAndroid.removeKey("pin") + ", exists: " + KeyStoreAndroid.isKeyExists("pin"));
    }

    private void share() throws IOException {
        // Apps on the phone that take shared files.
        for (String action : new String[] {Intent.ACTION_SEND, Intent.ACTION_SEND_MULTIPLE}) {
            ResolveInfo target = new ResolveInfo();
            target.activityInfo = new ActivityInfo();
            target.activityInfo.packageName = "com.example.mail";
            target.activityInfo.name = "com.example.mail.Compose";
            shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(action).setType("*/*"), target);
        }
        String report = writeFile("report.pdf");
        // Both files live in the files directory and hold their own names as content.
        String image = writeFile("image.png");

        // Each share is followed by printChooser because getNextStartedActivity consumes the
        // started intents in order; reading later would mix up the two choosers.
        System.out.println("share one file: " + ShareUtils.share(new String[] {report}, "Report"));
        printChooser();
        System.out.println("share two files: " + ShareUtils.share(new String[] {report, image}, "Exam"));
        printChooser();
    }

    private void printChooser() {
        // This takes the oldest intent the activity started, which is the chooser that
        // ShareUtils.share launched.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The wrapped send intent sits in the chooser's EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        System.out.println("  chooser: " + chooser.getAction() + " titled " + chooser.getStringExtra(Intent.EXTRA_TITLE));
        // ACTION_SEND carries one stream Uri and ACTION_SEND_MULTIPLE carries a list, so the extra
        // is read in the shape that matches the action.
        System.out.println("  intent: " + send.getAction() + " " + send.getType() + " streams "
                + (Intent.ACTION_SEND.equals(send.getAction())
                        ? send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class)
                        : send.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class)));
    }

    private String writeFile(String name) throws IOException {
        File file = new File(activity.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Writing the name as the content gives each file distinct, non-empty bytes.
            out.write(name.getBytes());
        }
        // The absolute path is what ShareUtils.share receives.
        return file.getAbsolutePath();
    }
}
