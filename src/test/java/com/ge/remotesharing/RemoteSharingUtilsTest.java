/*
 * Tests RemoteSharingUtils, the singleton that drives ZoomSDK meetings and reports every outcome
 * to native code, against a test SDK whose InMeetingService lets a test join, admit, remove and
 * change the video or sharing state of fake participants. setUp clears the static singletons as a
 * new process would have them; each test then initializes through reflection, starts a meeting,
 * calls the public API and checks the NativeRecorder calls and the SDK state. Because take drains
 * the recorder, helpers call it to discard setup reports so each assertion sees only the reports
 * of the call just made.
 */
package com.ge.remotesharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.Surface;

import host.NativeRecorder;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.qtproject.qt.android.QtNative;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import us.zoom.sdk.InMeetingService;
import us.zoom.sdk.MeetingStatus;
import us.zoom.sdk.ZoomSDK;

@RunWith(RobolectricTestRunner.class)
public class RemoteSharingUtilsTest {
    /**
     * The display name the host is expected to have in GetAllParticipants, which differs from the
     * name passed to StartMeeting.
     */
    private static final String TOPIC = "Vscan Air share(non-diagnostic purpose only)";

    private Activity activity;
    private RemoteSharingUtils utils;
    /**
     * The host's own user id as a string, filled in by startMeeting once the meeting has started.
     */
    private String me;

    @Before
    public void setUp() {
        // A new app process: no SDK state and no RemoteSharingUtils yet.
        ReflectionHelpers.setStaticField(ZoomSDK.class, "sInstance", null);
        ReflectionHelpers.setStaticField(RemoteSharingUtils.class, "mRemoteSharingUtils", null);
        ReflectionHelpers.setStaticField(RemoteSharingUtils.class, "mRemoteSharingListener", null);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        QtNative.setActivity(activity);
        utils = RemoteSharingUtils.getInstance();
        NativeRecorder.clear();
    }

    /** InitZoom is private; the native side reaches it through JNI, here through reflection. */
    private void initZoom(String token) throws Exception {
        Method init = RemoteSharingUtils.class.getDeclaredMethod("InitZoom", String.class);
        init.setAccessible(true);
        // The token is passed through unchanged; an empty token makes initialization fail.
        init.invoke(utils, token);
    }

    private InMeetingService service() {
        return ZoomSDK.getInstance().getInMeetingService();
    }

    private void startMeeting() throws Exception {
        initZoom("jwt");
        NativeRecorder.take();
        // The arguments are the meeting number, display name and start token; the status report is
        // discarded.
        utils.StartMeeting("81234567890", "Dr. Lee", "zak");
        NativeRecorder.take();
        // Read after the start, since the host's id is only known once the meeting exists.
        me = String.valueOf(service().getMyUserID());
    }

    /** A participant who joins and is admitted from the waiting room. */
    private String admitted(String name) {
        // A join puts the participant in the waiting room and reports it; admitting moves them
        // into the meeting. Both reports are discarded, and the id is returned as a string because
        // the API takes string ids.
        long id = service().joinParticipant(name);
        NativeRecorder.take();
        utils.AdmitToMeeting(String.valueOf(id));
        NativeRecorder.take();
        return String.valueOf(id);
    }

    private void addCameras(String... ids) {
        CameraManager cameras = activity.getApplication().getSystemService(CameraManager.class);
        for (String id : ids) {
            // Cameras are added in argument order with default characteristics; with "0" and "1",
            // video starts on "0" and a switch moves to "1".
            shadowOf(cameras).addCamera(id, ShadowCameraCharacteristics.newCameraCharacteristics());
        }
    }

    @Test
    public void initReportsTheSdkStatusOnce() throws Exception {
        // The first call fails with the empty token and reports false; the second succeeds and
        // reports true.
        initZoom("");
        assertEquals(Arrays.asList("remoteSharingInitStatus(false)"), NativeRecorder.take());
        initZoom("jwt");
        assertEquals(Arrays.asList("remoteSharingInitStatus(true)"), NativeRecorder.take());
        // Already initialized: reported at once, without initializing again with the empty token.
        initZoom("");
        assertEquals(Arrays.asList("remoteSharingInitStatus(true)"), NativeRecorder.take());
    }

    @Test
    public void startMeetingSetsUpAudioWaitingRoomAndVideoViews() throws Exception {
        initZoom("jwt");
        NativeRecorder.take();
        // An empty meeting number is rejected at once, with an empty user id in the report.
        utils.StartMeeting("", "Dr. Lee", "zak");
        assertEquals(Arrays.asList("meetingStatus(false, )"), NativeRecorder.take());

        utils.StartMeeting("81234567890", "Dr. Lee", "zak");
        List<String> calls = NativeRecorder.take();
        me = String.valueOf(service().getMyUserID());
        // A successful start reports true with the host's own id.
        assertEquals(Arrays.asList("meetingStatus(true, " + me + ")"), calls);
        assertTrue(service().getInMeetingAudioController().getLoudSpeakerStatus());
        assertTrue(service().getInMeetingAudioController().isAudioConnected());
        assertTrue(service().getInMeetingWaitingRoomController().isWaitingRoomOnEntryFlagOn());
        // The host view shows exactly the host's own video unit, while the client view starts
        // empty.
        assertEquals(Collections.singletonList(Long.valueOf(me)),
                utils.GetHostVideoView().getVideoViewManager().getAttendeeVideoUnits());
        assertTrue(utils.GetClientVideoView().getVideoViewManager().getAttendeeVideoUnits().isEmpty());

        // Starting again while already in the meeting reports nothing.
        utils.StartMeeting("81234567890", "Dr. Lee", "zak");
        assertTrue(NativeRecorder.take().isEmpty());
    }

    @Test
    public void waitingRoomShowsOneParticipantAtATime() throws Exception {
        startMeeting();
        long ann = service().joinParticipant("Ann");
        long bob = service().joinParticipant("Bob");
        // Both join, but only Ann is reported: the waiting room shows one participant at a time.
        assertEquals(Arrays.asList("userJoinedWaitingRoom(Ann, " + ann + ")"), NativeRecorder.take());

        utils.AdmitToMeeting(String.valueOf(ann));
        // Admitting Ann brings Bob forward, then reports Ann's join and her audio as unmuted.
        assertEquals(Arrays.asList("userJoinedWaitingRoom(Bob, " + bob + ")", "userJoinedMeeting()",
                "userAudioStatusChanged(" + ann + ", false)"), NativeRecorder.take());

        utils.AdmitToMeeting("999");
        // An unknown id fails, and Bob, still waiting, is shown again.
        assertEquals(Arrays.asList("admitToMeetingFailed()", "userJoinedWaitingRoom(Bob, " + bob + ")"), NativeRecorder.take());
        utils.RemoveUser(me);
        // Removing the host fails and also re-shows Bob, while removing an unknown id only reports
        // the failure.
        assertEquals(Arrays.asList("removeUserFailed()", "userJoinedWaitingRoom(Bob, " + bob + ")"), NativeRecorder.take());
        utils.RemoveUser("999");
        assertEquals(Arrays.asList("removeUserFailed()"), NativeRecorder.take());

        utils.RemoveUser(String.valueOf(bob));
        // Removing the waiting Bob reports a departure and leaves the waiting room empty.
        assertEquals(Arrays.asList("userLeftMeeting()"), NativeRecorder.take());
        assertTrue(service().getInMeetingWaitingRoomController().getWaitingRoomUserLst().isEmpty());
    }

    @Test
    public void eventsForUsersWithoutInfo() throws Exception {
        startMeeting();
        // The listener is read from the static field so SDK callbacks can be fired directly with
        // ids the service has no info for.
        RemoteSharingListener listener = ReflectionHelpers.getStaticField(RemoteSharingUtils.class, "mRemoteSharingListener");
        ReflectionHelpers.<Map<Long, Object>>getField(service(), "mWaitingUsers").put(999L, null);
        listener.waitingRoomListener.onWatingRoomUserJoin(999);
        // A waiter with no info is reported with an empty name.
        assertEquals(Arrays.asList("userJoinedWaitingRoom(, 999)"), NativeRecorder.take());
        // An active-speaker change for an unknown user must neither throw nor report anything.
        listener.onActiveSpeakerVideoUserChanged(998);
        // With the in-meeting service gone, a disconnecting status is still reported, with an
        // empty id.
        ReflectionHelpers.setField(ZoomSDK.getInstance(), "mInMeetingService", null);
        listener.onMeetingStatusChanged(MeetingStatus.MEETING_STATUS_DISCONNECTING, 0, 0);
        assertEquals(Arrays.asList("meetingStatus(false, )"), NativeRecorder.take());
    }

    @Test
    public void participantsAndHost() throws Exception {
        startMeeting();
        String ann = admitted("Ann");
        Map<String, String> expected = new HashMap<>();
        expected.put(me, TOPIC);
        expected.put(ann, "Ann");
        // Participants map id to name; the host appears under TOPIC, not the name it joined with.
        assertEquals(expected, utils.GetAllParticipants());
        assertTrue(utils.IsHostUser(me));
        assertFalse(utils.IsHostUser(ann));
        // An id that is not a number yields false rather than an exception.
        assertFalse(utils.IsHostUser("not a number"));

        service().leaveParticipant(Long.parseLong(ann));
        // A participant leaving is reported and dropped from the participant map.
        assertEquals(Arrays.asList("userLeftMeeting()"), NativeRecorder.take());
        assertEquals(Collections.singletonMap(me, TOPIC), utils.GetAllParticipants());
    }

    @Test
    public void muteAudio() throws Exception {
        startMeeting();
        String ann = admitted("Ann");
        utils.MuteAttendeeAudio(true, me);
        assertEquals(Arrays.asList("userAudioStatusChanged(" + me + ", true)"), NativeRecorder.take());
        // Already muted: the native side is brought back in step.
        utils.MuteAttendeeAudio(true, me);
        assertEquals(Arrays.asList("userAudioStatusChanged(" + me + ", true)"), NativeRecorder.take());
        utils.MuteAttendeeAudio(true, ann);
        assertEquals(Arrays.asList("userAudioStatusChanged(" + ann + ", true)"), NativeRecorder.take());
        utils.MuteAttendeeAudio(false, "999");
        // An unknown id fails, and the report carries the requested mute flag, here false.
        assertEquals(Arrays.asList("muteAudioFailed(false)"), NativeRecorder.take());

        String bob = admitted("Bob");
        utils.MuteAll();
        // MuteAll mutes the attendees in the order they were admitted and leaves the host out.
        assertEquals(Arrays.asList("userAudioStatusChanged(" + ann + ", true)", "userAudioStatusChanged(" + bob + ", true)"),
                NativeRecorder.take());

        utils.LeaveMeeting();
        NativeRecorder.take();
        // After leaving, both calls fail; the single mute failure carries the requested flag,
        // true.
        utils.MuteAttendeeAudio(true, ann);
        assertEquals(Arrays.asList("muteAudioFailed(true)"), NativeRecorder.take());
        utils.MuteAll();
        assertEquals(Arrays.asList("muteAllFailed()"), NativeRecorder.take());
    }

    @Test
    public void videoCameraAndRotation() throws Exception {
        startMeeting();
        utils.MuteVideo(false);
        // With no camera present, starting video fails.
        assertEquals(Arrays.asList("muteVideoFailed(false)"), NativeRecorder.take());

        addCameras("0", "1");
        // The rotation is set before video starts, so the video controller picks up the display's
        // current rotation.
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        utils.MuteVideo(false);
        assertEquals(Arrays.asList("userVideoStatusChanged(" + me + ", true)"), NativeRecorder.take());
        assertEquals("0", service().getInMeetingVideoController().getSelectedCameraId());
        assertEquals(Surface.ROTATION_90, service().getInMeetingVideoController().getMyVideoRotation());

        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_180);
        // A switch moves to the next camera and reapplies the current rotation, here 180, without
        // any report.
        utils.SwitchCamera();
        assertTrue(NativeRecorder.take().isEmpty());
        assertEquals("1", service().getInMeetingVideoController().getSelectedCameraId());
        assertEquals(Surface.ROTATION_180, service().getInMeetingVideoController().getMyVideoRotation());

        utils.MuteVideo(true);
        // Muting reports the host's video as off.
        assertEquals(Arrays.asList("userVideoStatusChanged(" + me + ", false)"), NativeRecorder.take());
    }

    @Test
    public void switchCameraFailsWithOneCamera() throws Exception {
        startMeeting();
        addCameras("0");
        utils.SwitchCamera();
        // With one camera there is nothing to switch to, so the switch fails.
        assertEquals(Arrays.asList("switchCameraFailed()"), NativeRecorder.take());
    }

    @Test
    public void clientVideoShowsTheParticipant() throws Exception {
        startMeeting();
        String ann = admitted("Ann");
        String bob = admitted("Bob");
        // Showing Ann puts only her in the client view and reports her video as on.
        utils.ShowClientVideoWithUserId(ann);
        assertEquals(Arrays.asList("userVideoStatusChanged(" + ann + ", true)"), NativeRecorder.take());
        assertEquals(Collections.singletonList(Long.valueOf(ann)),
                utils.GetClientVideoView().getVideoViewManager().getAttendeeVideoUnits());

        service().setParticipantVideo(Long.parseLong(bob), true);
        // When Bob turns on his video, he replaces Ann in the client view.
        assertEquals(Arrays.asList("userVideoStatusChanged(" + bob + ", true)"), NativeRecorder.take());
        assertEquals(Collections.singletonList(Long.valueOf(bob)),
                utils.GetClientVideoView().getVideoViewManager().getAttendeeVideoUnits());

        utils.ShowClientVideoWithUserId("999");
        // An unknown id cannot be rendered and is reported as a failure.
        assertEquals(Arrays.asList("videoRenderingFailed()"), NativeRecorder.take());
    }

    @Test
    public void screenShare() throws Exception {
        startMeeting();
        Intent capture = utils.GetShareScreentIntent();
        // While nobody shares, a capture intent is available; the overlay intent opens this
        // package's overlay settings page while that permission is missing.
        assertNotNull(capture);
        Intent overlay = utils.GetOverLayPermissionIntent();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        assertEquals(Uri.parse("package:" + activity.getPackageName()), overlay.getData());

        utils.StartScreenSharing(null);
        // A null capture intent is refused, and the status report carries false as its second
        // value.
        assertEquals(Arrays.asList("screenShareStatusChanged(true, false)"), NativeRecorder.take());
        utils.StartScreenSharing(capture);
        // A real capture intent is still refused while the overlay permission is not granted.
        assertEquals(Arrays.asList("overlayPermissionsNotGranted()"), NativeRecorder.take());

        ShadowSettings.setCanDrawOverlays(true);
        // Once overlays may be drawn, no permission intent is needed.
        assertNull(utils.GetOverLayPermissionIntent());
        long ann = Long.parseLong(admitted("Ann"));
        service().setParticipantSharing(ann, true);
        NativeRecorder.take();
        // While Ann is sharing, no capture intent is offered, and starting a share is refused with
        // the same status as the null intent.
        assertNull(utils.GetShareScreentIntent());
        utils.StartScreenSharing(capture);
        assertEquals(Arrays.asList("screenShareStatusChanged(true, false)"), NativeRecorder.take());

        service().setParticipantSharing(ann, false);
        utils.StartScreenSharing(capture);
        // With nobody else sharing, the share starts and the status carries true as its second
        // value.
        assertEquals(Arrays.asList("screenShareStatusChanged(true, true)"), NativeRecorder.take());
        utils.ClearAnnotation();
        utils.StopScreenShare();
        // Clearing annotations reports nothing; stopping reports the share's end and leaves the
        // controller no longer sharing.
        assertEquals(Arrays.asList("screenShareStatusChanged(false, true)"), NativeRecorder.take());
        assertFalse(service().getInMeetingShareController().isSharingScreen());
    }

    @Test
    public void inviteAndSettingsIntents() {
        Intent invite = utils.GetInviteParticipantIntent("Join my session");
        // The invite is a plain-text send carrying the given message.
        assertEquals(Intent.ACTION_SEND, invite.getAction());
        assertEquals("text/plain", invite.getType());
        assertEquals("Join my session", invite.getStringExtra(Intent.EXTRA_TEXT));
        Intent settings = utils.GetApplicationPermissionSettingsIntent();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings page targets a fixed package name, not the test activity's package.
        assertEquals(Uri.parse("package:com.ge.ultrasound.primarycare.melody"), settings.getData());
    }

    @Test
    public void leaveEndsTheMeeting() throws Exception {
        startMeeting();
        service().joinParticipant("Ann");
        NativeRecorder.take();
        utils.LeaveMeeting();
        // Leaving reports the disconnect and returns the SDK to idle.
        assertEquals(Arrays.asList("meetingDisconnected()"), NativeRecorder.take());
        assertEquals(MeetingStatus.MEETING_STATUS_IDLE, ZoomSDK.getInstance().getMeetingService().getMeetingStatus());
        // The meeting's listeners are gone: a later event reaches nobody.
        service().joinParticipant("Bob");
        // Leaving also removes the meeting listeners, so a later join reaches native code no more.
        assertTrue(NativeRecorder.take().isEmpty());

        // Ann's approval ended with her meeting, so the next meeting's waiter is shown.
        utils.StartMeeting("81234567890", "Dr. Lee", "zak");
        NativeRecorder.take();
        long cy = service().joinParticipant("Cy");
        // In the new meeting, Cy is reported at once even though Ann was never admitted.
        assertEquals(Arrays.asList("userJoinedWaitingRoom(Cy, " + cy + ")"), NativeRecorder.take());
    }

    @Test
    public void unregisteredListenerReportsNoShareEnd() throws Exception {
        startMeeting();
        ShadowSettings.setCanDrawOverlays(true);
        utils.StartScreenSharing(utils.GetShareScreentIntent());
        NativeRecorder.take();
        // Once the listener is unregistered, the end of the share reaches native code no more.
        utils.UnRegisterListener();
        utils.StopScreenShare();
        assertTrue(NativeRecorder.take().isEmpty());
    }
}
