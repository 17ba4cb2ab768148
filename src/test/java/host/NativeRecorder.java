/*
 * Replaces the native side of app classes: each nested shadow turns a class's native callbacks
 * into a call to record. record renders the arguments as text, prints the call and appends it to
 * one static list. Tests read that list in one of two ways. take() first drains the main looper so
 * posted callbacks have run. await() keeps advancing the looper and its clock until a call with a
 * given prefix shows up, for work that finishes on background threads. The list is static and
 * shared by every test in the JVM, so tests clear it or take from it between cases.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ge.androidbeacon.BeaconAndroidImpl;
import com.ge.androidbeacon.BeaconInfoJava;
import com.ge.androidbiometric.BiometricCallback;
import com.ge.androidp2p.WiFiP2PBroadcastReceiver;
import com.ge.remotesharing.RemoteSharingListener;
import com.ge.remotesharing.RemoteSharingUtils;
import com.ge.ultrasound.primarycare.melody.NetworkAsyncTask;
import com.ge.ultrasound.primarycare.melody.NetworkManagerAsyncTask;
import com.ge.ultrasound.primarycare.melody.NetworkReply;
import com.ge.videocodec.MpegDecoder;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBroadcastReceiver;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The host's native side: each shadow below receives one class's native calls, and every call is
 * recorded and printed with its arguments. The shadows are registered in robolectric.properties.
 */
public final class NativeRecorder {
    /**
     * Every recorded call as name(args), in call order; all access goes through methods
     * synchronized on the class.
     */
    private static final List<String> sCalls = new ArrayList<>();

    private NativeRecorder() {
    }

    /**
     * Formats each argument with describe and joins them, so record("meetingStatus", true, "u1")
     * stores meetingStatus(true, u1). It is synchronized, so calls from several threads land whole
     * and in the order they took the lock.
     */
    public static synchronized void record(String name, Object... args) {
        List<String> parts = new ArrayList<>();
        for (Object arg : args) {
            parts.add(describe(arg));
        }
        String call = name + "(" + String.join(", ", parts) + ")";
        System.out.println("native " + call);
        sCalls.add(call);
    }

    /**
     * Returns a snapshot copy, so callers can scan it while other threads keep recording.
     */
    public static synchronized List<String> calls() {
        return new ArrayList<>(sCalls);
    }

    public static synchronized void clear() {
        sCalls.clear();
    }

    /** The calls made since the last take, once the main looper has run what was posted to it. */
    public static List<String> take() {
        // Idling runs everything already posted to the main looper, which may itself make more
        // native calls, before the list is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Reading and clearing under one lock means no call recorded between the two steps is
        // lost.
        synchronized (NativeRecorder.class) {
            List<String> calls = calls();
            sCalls.clear();
            return calls;
        }
    }

    /**
     * Runs the main looper, moving the clock on in 10 ms steps, until a native call starting with
     * the prefix has been made, for work that finishes on another thread; fails after ten seconds.
     */
    public static List<String> await(String prefix) throws InterruptedException {
        // A wall-clock limit, separate from the looper's simulated clock that idleFor moves on.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Moves the looper's clock on 10 ms and runs whatever falls due, such as delayed posts
            // from the background work.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            List<String> calls = calls();
            if (calls.stream().anyMatch(call -> call.startsWith(prefix))) {
                // Returns the whole list without clearing it, so a later take() still sees these
                // calls.
                return calls;
            }
            // A short real sleep lets other threads progress before the next check.
            Thread.sleep(5);
        }
        // The message lists every call seen so far, to show what came instead.
        throw new AssertionError("No native " + prefix + " in " + calls());
    }

    private static String describe(Object arg) {
        // Byte arrays show only their length, so a 1000-byte frame prints as byte[1000].
        if (arg instanceof byte[]) {
            return "byte[" + ((byte[]) arg).length + "]";
        }
        if (arg instanceof long[]) {
            // Long arrays print every element, for example [0, 33333].
            return Arrays.toString((long[]) arg);
        }
        if (arg instanceof NetworkReply) {
            NetworkReply reply = (NetworkReply) arg;
            // Shows the request id, the status code and the body decoded as UTF-8, for example
            // reply 3 200 'GET hi'. A null body prints as null.
            String body = reply.mBody == null ? "null" : new String(reply.mBody, StandardCharsets.UTF_8);
            return "reply " + reply.mRequestID + " " + reply.mCode + " '" + body + "'";
        }
        if (arg instanceof BeaconInfoJava) {
            BeaconInfoJava info = (BeaconInfoJava) arg;
            // Prints the major number, minor number, UUID and proximity, in that order.
            return "beacon " + info.getBeaconMajorNum() + " " + info.getBeaconMinorNum() + " "
                    + info.getBeaconUUID() + " " + info.getProximity();
        }
        // Everything else, null included, goes through String.valueOf.
        return String.valueOf(arg);
    }

    /**
     * Replaces the static callback, so the status string is recorded instead of being passed on.
     */
    @Implements(BiometricCallback.class)
    public static class ShadowBiometricCallback {
        @Implementation
        protected static void sendBiometricAuthenticationStatus(String status) {
            record("sendBiometricAuthenticationStatus", status);
        }
    }

    @Implements(BeaconAndroidImpl.class)
    public static class ShadowBeaconAndroidImpl {
        @Implementation
        protected static void beaconFound(BeaconInfoJava beacon) {
            record("beaconFound", beacon);
        }

        @Implementation
        protected static void requestedBTPermissionsGranted() {
            record("requestedBTPermissionsGranted");
        }
    }

    @Implements(WiFiP2PBroadcastReceiver.class)
    public static class ShadowWiFiP2PBroadcastReceiver extends ShadowBroadcastReceiver {
        @Implementation
        protected static void notifyWifiP2PEnabledState(boolean enabled) {
            record("notifyWifiP2PEnabledState", enabled);
        }

        @Implementation
        protected static void onConnectionAvailable() {
            record("onConnectionAvailable");
        }

        @Implementation
        protected static void onConnectionDisconnected() {
            record("onConnectionDisconnected");
        }
    }

    @Implements(NetworkAsyncTask.class)
    public static class ShadowNetworkAsyncTask extends ShadowPausedAsyncTask<String, Void, NetworkReply> {
        @Implementation
        protected static void updateProgress(NetworkReply reply, int bytesReceived, int bytesTotal) {
            record("updateProgress", reply, bytesReceived, bytesTotal);
        }

        @Implementation
        protected static void networkReplyReceived(NetworkReply reply) {
            record("networkReplyReceived", reply);
        }
    }

    @Implements(NetworkManagerAsyncTask.class)
    public static class ShadowNetworkManagerAsyncTask extends ShadowPausedAsyncTask<String, Void, NetworkReply> {
        @Implementation
        protected static void updateProgress(NetworkReply reply, int bytesReceived, int bytesTotal) {
            record("updateProgress", reply, bytesReceived, bytesTotal);
        }

        @Implementation
        protected static void replyReceived(NetworkReply reply) {
            record("replyReceived", reply);
        }
    }

    @Implements(MpegDecoder.class)
    public static class ShadowMpegDecoder {
        /**
         * These are instance methods, unlike the static ones in the other shadows; the decoder
         * instance itself is not part of the record.
         */
        @Implementation
        protected void onVideoDetails(int width, int height, int rotation, long durationMs) {
            record("onVideoDetails", width, height, rotation, durationMs);
        }

        @Implementation
        protected void onVideoByteBuffer(boolean isSeek, byte[] frame, long timeStamp) {
            // Through describe, the frame appears in the record only as its length.
            record("onVideoByteBuffer", isSeek, frame, timeStamp);
        }

        @Implementation
        protected void onDecodeError(int code, String error) {
            record("onDecodeError", code, error);
        }

        @Implementation
        protected void onVideoTimeStamps(long[] timeStamps) {
            record("onVideoTimeStamps", timeStamps);
        }
    }

    @Implements(RemoteSharingListener.class)
    public static class ShadowRemoteSharingListener {
        @Implementation
        protected static void remoteSharingInitStatus(boolean initialized) {
            record("remoteSharingInitStatus", initialized);
        }

        @Implementation
        protected static void meetingStatus(boolean status, String userId) {
            record("meetingStatus", status, userId);
        }

        @Implementation
        protected static void screenShareStatusChanged(boolean sharing, boolean self) {
            record("screenShareStatusChanged", sharing, self);
        }

        @Implementation
        protected static void userJoinedMeeting() {
            record("userJoinedMeeting");
        }

        @Implementation
        protected static void userVideoStatusChanged(String userId, boolean status) {
            record("userVideoStatusChanged", userId, status);
        }

        @Implementation
        protected static void userAudioStatusChanged(String userId, boolean status) {
            record("userAudioStatusChanged", userId, status);
        }

        @Implementation
        protected static void userLeftMeeting() {
            record("userLeftMeeting");
        }

        @Implementation
        protected static void meetingFailedOnNetworkError() {
            record("meetingFailedOnNetworkError");
        }

        @Implementation
        protected static void initializeLibraryFailedOnNetworkError() {
            record("initializeLibraryFailedOnNetworkError");
        }

        @Implementation
        protected static void userJoinedWaitingRoom(String userName, String userId) {
            record("userJoinedWaitingRoom", userName, userId);
        }

        @Implementation
        protected static void meetingDisconnected() {
            record("meetingDisconnected");
        }
    }

    /**
     * Of these failure callbacks, only muteAudioFailed and muteVideoFailed carry an argument,
     * their mute flag.
     */
    @Implements(RemoteSharingUtils.class)
    public static class ShadowRemoteSharingUtils {
        @Implementation
        protected static void muteAllFailed() {
            record("muteAllFailed");
        }

        @Implementation
        protected static void admitToMeetingFailed() {
            record("admitToMeetingFailed");
        }

        @Implementation
        protected static void removeUserFailed() {
            record("removeUserFailed");
        }

        @Implementation
        protected static void videoRenderingFailed() {
            record("videoRenderingFailed");
        }

        @Implementation
        protected static void switchCameraFailed() {
            record("switchCameraFailed");
        }

        @Implementation
        protected static void connectingAudioFailed() {
            record("connectingAudioFailed");
        }

        @Implementation
        protected static void loudSpeakerTurningOnFailed() {
            record("loudSpeakerTurningOnFailed");
        }

        @Implementation
        protected static void muteAudioFailed(boolean mute) {
            record("muteAudioFailed", mute);
        }

        @Implementation
        protected static void muteVideoFailed(boolean mute) {
            record("muteVideoFailed", mute);
        }

        @Implementation
        protected static void overlayPermissionsNotGranted() {
            record("overlayPermissionsNotGranted");
        }
    }
}
