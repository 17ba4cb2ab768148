/*
 * Wraps the Zoom Android SDK for a Qt application: Qt-side code calls the public methods, many of
 * which post their work to the Qt activity's UI thread, and results or failures flow back through
 * the native static callbacks or a shared RemoteSharingListener. Query methods build a FutureTask,
 * run it on the UI thread and block the caller on its result, turning any exception into false or
 * null. One instance, reached through getInstance, holds the two video views, the last selected
 * camera id and the id of the single waiting-room participant currently offered for approval. The
 * listener is static and is only created inside InitZoom, so methods that call it depend on
 * InitZoom having run. After a meeting starts, MeetingStatusChanged turns on the loudspeaker and
 * VoIP audio, enables the waiting room, builds the video views and offers the first waiting
 * participant; RemoveUser and AdmitToMeeting close that approval round.
 */
package com.ge.remotesharing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.qtproject.qt.android.QtNative;

import us.zoom.sdk.CameraDevice;
import us.zoom.sdk.InMeetingAnnotationController;
import us.zoom.sdk.InMeetingAudioController;
import us.zoom.sdk.InMeetingShareController;
import us.zoom.sdk.InMeetingUserInfo;
import us.zoom.sdk.InMeetingVideoController;
import us.zoom.sdk.InMeetingWaitingRoomController;
import us.zoom.sdk.MeetingService;
import us.zoom.sdk.MeetingStatus;
import us.zoom.sdk.MobileRTCSDKError;
import us.zoom.sdk.MobileRTCVideoUnitRenderInfo;
import us.zoom.sdk.MobileRTCVideoView;
import us.zoom.sdk.MobileRTCVideoViewManager;
import us.zoom.sdk.StartMeetingOptions;
import us.zoom.sdk.StartMeetingParamsWithoutLogin;
import us.zoom.sdk.ZoomSDK;
import us.zoom.sdk.ZoomSDKInitParams;

/**
 * Singleton bridge between the Qt layer and the SDK; the constructor is private, so every caller
 * shares the state held in the fields below.
 */
public class RemoteSharingUtils {
    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static RemoteSharingUtils mRemoteSharingUtils = null;
    /**
     * Static and replaced with a new object each time InitZoom runs; it stays null until then.
     */
    private static RemoteSharingListener mRemoteSharingListener = null;

    private final static String TAG = "RemoteSharingUtilsJava";
    /**
     * Handed to the SDK unchanged as ZoomSDKInitParams.logSize.
     */
    private final static int ZOOM_SDK_LOG_FILE_SIZE = 5;
    private final static String WEB_DOMAIN = "zoom.us";

    /**
     * Despite its name, this is passed as the display name in StartMeeting.
     */
    private final static String MEETING_TOPIC = "Vscan Air share(non-diagnostic purpose only)";

    /**
     * Receives the video unit for the id given to CreateVideoView, and later the host's video
     * through UserVideoSwitchedOn; it stays null until CreateVideoView runs.
     */
    private MobileRTCVideoView mHostView = null;
    /**
     * Created empty by CreateVideoView; UserVideoSwitchedOn fills it when the user whose video
     * came on is not the host.
     */
    private MobileRTCVideoView mClientView = null;
    /**
     * Id of the camera last chosen, written by a successful MuteVideo(false) and by SwitchCamera;
     * while it is empty, SwitchCamera's comparison matches no device id, so it picks the first
     * device.
     */
    private String mSelectedCameraId = "";

    /**
     * Passed as StartMeetingParamsWithoutLogin.userType.
     */
    public final static int STYPE = 0;
    /**
     * Sentinel for "no participant pending", compared against the waiting-room gate below.
     */
    public final static int INVALID_USER_ID = -1;

    /**
     * Gate that allows one approval at a time: while it holds a real id,
     * processIfAnyParticipantsWaitingToJoin offers no one. OnMeetingDisconnected, RemoveUser and
     * AdmitToMeeting reset it.
     */
    private long mParticipantWaitingForUserApproval = INVALID_USER_ID;

    private RemoteSharingUtils() {
        Log.i(TAG,"RemoteSharingUtils");

    }

    /**
     * Synchronized so that two threads racing on the first call cannot create two instances.
     */
    public static synchronized RemoteSharingUtils getInstance() {
        if(mRemoteSharingUtils == null)
            mRemoteSharingUtils = new RemoteSharingUtils();

        return mRemoteSharingUtils;
    }



    /**
     * Runs on the UI thread. It always creates a fresh listener. If the SDK is not yet
     * initialized, it initializes it with the JWT and that listener, and the result arrives
     * through the listener's SDK callback. If the SDK is already initialized, it reports success
     * to the new listener directly, so callers take the same success path either way.
     */
    private void InitZoom(final String zoomSdkJwtToken) {
        Log.i(TAG,"InitZoom");
        Activity activity = QtNative.activity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mRemoteSharingListener = new RemoteSharingListener();

                ZoomSDK zoomSDK = ZoomSDK.getInstance();
                if(!zoomSDK.isInitialized())
                {
                    ZoomSDKInitParams params = new ZoomSDKInitParams();
                    params.jwtToken = zoomSdkJwtToken;
                    params.enableLog = true;
                    params.logSize = ZOOM_SDK_LOG_FILE_SIZE;
                    params.domain = WEB_DOMAIN;
                    zoomSDK.initialize(QtNative.activity().getApplicationContext(), mRemoteSharingListener, params);
                }
                else
                {
                    Log.w(TAG,"InitZoom: SDK is already initialised.");
                    mRemoteSharingListener.ZoomSDKInitStatus(true);
                }
            }
        });
    }

    /**
     * Native methods, implemented in native code, that this class calls to report failures that
     * have no listener callback.
     */
    public native static void muteAllFailed();

    public native static void admitToMeetingFailed();

    public native static void removeUserFailed();

    public native static void videoRenderingFailed();

    public native static void switchCameraFailed();

    public native static void connectingAudioFailed();

    public native static void loudSpeakerTurningOnFailed();

    /**
     * The argument repeats the state that was requested, so the native side knows which toggle
     * failed.
     */
    public native static void muteAudioFailed(boolean mute);

    public native static void muteVideoFailed(boolean mute);

    public native static void  overlayPermissionsNotGranted();


    /**
     * Only does anything when the customized meeting UI is enabled; otherwise it just logs, and no
     * callback fires. It returns silently if a meeting is already in progress. A zero return means
     * only that the start request was accepted; the meeting itself comes up later through SDK
     * callbacks.
     */
    public void StartMeeting(final String meeting_id ,  final String display_name , final String access_token) {
        Log.i(TAG,"StartMeeting");
        Activity activity = QtNative.activity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (ZoomSDK.getInstance().getMeetingSettingsHelper().isCustomizedMeetingUIEnabled()) {
                    MeetingService meetingService = ZoomSDK.getInstance().getMeetingService();
                    if (meetingService == null) {
                        Log.e(TAG,"StartMeeting, meetingService is null");
                        mRemoteSharingListener.meetingStatus(false,"");
                        return;
                    }

                    if(meetingService.getMeetingStatus() == MeetingStatus.MEETING_STATUS_INMEETING)
                    {
                        Log.i(TAG,"StartMeeting: Meeting is already running.");
                        return;
                    }

                    // Starts with the user's own video off; MuteVideo(false) turns it on later.
                    StartMeetingOptions opts = new StartMeetingOptions();
                    opts.no_video = true;
                    StartMeetingParamsWithoutLogin params = new StartMeetingParamsWithoutLogin();
                    params.userType = STYPE;
                    params.displayName = MEETING_TOPIC;
                    params.zoomAccessToken = access_token;
                    params.meetingNo = meeting_id;
                    // The application context is passed rather than the activity, so the SDK does
                    // not depend on a specific activity instance.
                    int ret = meetingService.startMeetingWithParams(QtNative.activity().getApplicationContext(), params, opts);

                    // 5 and 3 are the network failure codes, 0 is success
                    if (ret == 5 || ret == 3) {
                        Log.e(TAG," startMeeting, startMeetingWithParams failed, due to netwok error");
                        mRemoteSharingListener.meetingFailedOnNetworkError();
                    }
                    else if(ret != 0)
                    {
                        Log.i(TAG,"startMeeting, startMeetingWithParams failed, error code: " + ret);
                        mRemoteSharingListener.meetingStatus(false,"");
                    }
                    else
                    {
                        Log.i(TAG,"startMeeting, startMeetingWithParams success");
                    }
                }
                else
                {
                    Log.e(TAG,"startMeeting, isCustomizedMeetingUIEnabled is false");
                }
            }
        });
    }

     /**
      * Acts only when status is true. The steps run in order: loudspeaker, VoIP audio, waiting
      * room, video views, then waiting participants. A loudspeaker or VoIP failure is reported but
      * does not stop the later steps. A null audio controller returns before any views are
      * created.
      */
     public void MeetingStatusChanged(boolean status, String userID) {
         if(status)
         {

             InMeetingAudioController inMeetingAudioController = ZoomSDK.getInstance().getInMeetingService().getInMeetingAudioController();
             if(inMeetingAudioController == null){
                 Log.e(TAG,"MeetingStatusChanged inMeetingAudioController is null.");
                 connectingAudioFailed();
                 return;
             }

             Log.i(TAG,"MeetingStatusChanged getLoudSpeakerStatus(): " + inMeetingAudioController.getLoudSpeakerStatus());
             // The loudspeaker is turned on only when it is currently off, so a meeting that
             // already has it on makes no redundant SDK call.
             if (!inMeetingAudioController.getLoudSpeakerStatus()) {
                 MobileRTCSDKError reason = inMeetingAudioController.setLoudSpeakerStatus(true);
                 Log.i(TAG, "MeetingStatusChanged setLoudSpeakerStatus error: " + reason);
                 if(reason != MobileRTCSDKError.SDKERR_SUCCESS)
                 {
                     loudSpeakerTurningOnFailed();
                 }
             }

             Log.i(TAG,"MeetingStatusChanged isAudioConnected(): " + inMeetingAudioController.isAudioConnected());

             // If audio is not connected, it joins over VoIP; a failure here goes to
             // connectingAudioFailed, the same callback as a null controller.
             if(!inMeetingAudioController.isAudioConnected() )
             {
                 MobileRTCSDKError reason = inMeetingAudioController.connectAudioWithVoIP();
                 Log.i(TAG,"MeetingStatusChanged connectAudioWithVoIP error: " + reason );
                 if(reason != MobileRTCSDKError.SDKERR_SUCCESS)
                 {
                     connectingAudioFailed();
                 }
             }

             InMeetingWaitingRoomController inMeetingWaitingRoomController = ZoomSDK.getInstance().getInMeetingService().getInMeetingWaitingRoomController();

             Log.i(TAG,"MeetingStatusChanged isSupportWaitingRoom: " + inMeetingWaitingRoomController.isSupportWaitingRoom()
                        + " isSupportWaitingRoomUponEntryFeature: " + inMeetingWaitingRoomController.isSupportWaitingRoomUponEntryFeature()
                         + " isWaitingRoomOnEntryFlagOn: " + inMeetingWaitingRoomController.isWaitingRoomOnEntryFlagOn());

             // Waiting-room-on-entry is switched on only when the meeting supports it and it is
             // still off. Participants who join then wait and go through the approval round in
             // processIfAnyParticipantsWaitingToJoin.
             if(inMeetingWaitingRoomController.isSupportWaitingRoom() && inMeetingWaitingRoomController.isSupportWaitingRoomUponEntryFeature()
               && !inMeetingWaitingRoomController.isWaitingRoomOnEntryFlagOn())
             {
                 inMeetingWaitingRoomController.enableWaitingRoomOnEntry(true);
             }

             // The meeting's user id is used for the host view's video unit.
             CreateVideoView(userID);

             // Runs after setup so that anyone who entered the waiting room before the meeting was
             // ready is offered right away.
             processIfAnyParticipantsWaitingToJoin();

         }

    }

    /**
     * Called by the listener once the meeting has ended: a participant who was waiting for
     * approval in that meeting is no longer pending.
     */
    public void OnMeetingDisconnected() {
        Log.i(TAG,"OnMeetingDisconnected");
        mParticipantWaitingForUserApproval = INVALID_USER_ID;
    }

    /**
     * Offers at most one waiter per call, and none while the gate holds a pending id. It scans the
     * list in order, skips ids of zero or less, and stops at the first valid one. For example,
     * with no one pending and waiters [0, 42, 57]: 0 is logged as invalid, 42 is stored and
     * reported, and 57 is not offered in this call.
     */
    public void processIfAnyParticipantsWaitingToJoin() {
        InMeetingWaitingRoomController inMeetingWaitingRoomController = ZoomSDK.getInstance().getInMeetingService().getInMeetingWaitingRoomController();
        List<Long> waitingUsers = inMeetingWaitingRoomController.getWaitingRoomUserLst();
        // A null list from the SDK means there is nothing to do.
        if(waitingUsers!=null && mParticipantWaitingForUserApproval == INVALID_USER_ID)
        {
            int size = waitingUsers.size();
            Log.i(TAG,"waitingRoomUsersList: Number of user waiting to be join: " + size);
            for (Long userId: waitingUsers) {
                if(userId > 0)
                {
                    InMeetingUserInfo user = ZoomSDK.getInstance().getInMeetingService().getUserInfoById(userId);
                    // A waiter without user info is still surfaced, with an empty name.
                    String name = user != null ? user.getUserName() : "";
                    // The gate is set before the listener is told, so it is already closed by the
                    // time the listener reacts.
                    mParticipantWaitingForUserApproval = userId;
                    mRemoteSharingListener.userJoinedWaitingRoom(name, String.valueOf(userId));
                    break;
                }
                else
                {
                    Log.i(TAG,"waitingRoomUsersList: Invalid user id recieved.");
                }
            }
        }
    }

    /**
     * Runs on the UI thread and does nothing unless a meeting is in progress. Whether this user is
     * host is passed straight to leaveCurrentMeeting.
     */
    public void LeaveMeeting() {
        Log.i(TAG,"LeaveMeeting");
        Activity activity = QtNative.activity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                MeetingService meetingService = ZoomSDK.getInstance().getMeetingService();

                if (meetingService == null) {
                    Log.e(TAG,"LeaveMeeting meetingService is null");
                    return;
                }

                Log.i(TAG, "LeaveMeeting getMeetingStatus: " + meetingService.getMeetingStatus() + " isCurrentMeetingHost: " + meetingService.isCurrentMeetingHost());

                if(meetingService.getMeetingStatus() == MeetingStatus.MEETING_STATUS_INMEETING)
                {
                    meetingService.leaveCurrentMeeting(meetingService.isCurrentMeetingHost());
                }
            }
        });
    }

    /**
     * Blocks the calling thread until the lookup has run on the UI thread. It returns false when
     * the activity is missing, finishing or destroyed, or when the lookup throws. For example,
     * userId "abc" makes parseLong throw, future.get wraps that exception, and the catch turns it
     * into false.
     */
    public boolean IsHostUser(String userId) {

        Activity activity = QtNative.activity();
        if(activity!=null && !activity.isFinishing() && !activity.isDestroyed())
        {
            Callable<Boolean> callable = new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    return ZoomSDK.getInstance().getInMeetingService().isHostUser(Long.parseLong(userId));
                }
            };

            FutureTask<Boolean> future = new FutureTask<>(callable);
            Activity currentActivity  = QtNative.activity();
            // Activity.runOnUiThread runs the task at once when called from the UI thread itself;
            // otherwise it posts the task and get() waits for it.
            currentActivity.runOnUiThread(future);
            try
            {
                return future.get();
            }
            catch (Exception ex)
            {

            }
        }

        return false;
    }

    /**
     * Reports the new user's current mute state right away, so the UI starts in step with the SDK.
     * A user the SDK cannot resolve is only logged.
     */
    public void OnUserJoinedMeeting(long user)
    {
        Log.i(TAG, "OnUserJoinedMeeting: user: " + user);
        InMeetingUserInfo userInfo = ZoomSDK.getInstance().getInMeetingService().getUserInfoById(user);
        if(userInfo != null)
        {
            InMeetingUserInfo.AudioStatus audioStatus =  userInfo.getAudioStatus();
            mRemoteSharingListener.userAudioStatusChanged(String.valueOf(user), audioStatus.isMuted());
        }
        else
        {
            Log.i(TAG,"OnUserJoinedMeeting: Failed to process because user info is null.");
        }
    }

    /**
     * Returns a map from user id, as a string, to user name, built on the UI thread. Only positive
     * ids are included. The map is empty when the SDK list is null, and null is returned when the
     * task throws. For example, ids [7, 0] give {"7": name-of-7}, and 0 is logged.
     */
    public Map<String, String> GetAllParticipants() {
        Callable<Map<String,String>> callable = new Callable<Map<String,String>>() {
            @Override
            public Map<String,String> call() throws Exception {
                Map<String,String> retVal = new HashMap<String,String>();

                List<Long> userIds = ZoomSDK.getInstance().getInMeetingService().getInMeetingUserList();


                if(userIds != null)
                {
                    int size = userIds.size();
                    Log.i(TAG, "GetAllParticipants: Total participants joined: " + size);
                    // Used only to build the single debug log line after the loop.
                    List<String> participantsList = new ArrayList<String>();
                    for (Long userId: userIds) {

                        if(userId > 0)
                        {
                            InMeetingUserInfo user = ZoomSDK.getInstance().getInMeetingService().getUserInfoById(userId);
                            String name = user.getUserName();
                            participantsList.add ("user name: " + name + " (id:"+ userId + ")");
                            retVal.put(String.valueOf(userId), name);
                        }
                        else
                        {
                            Log.w(TAG,"GetAllParticipants: Invalid user id recieved.");
                        }
                    }
                    Log.d(TAG, "GetAllParticipants: " + String.join(", ", participantsList));
                }
                else
                {
                    Log.e(TAG,"GetAllParticipants: InMeetingUserList is null ");
                }

                return retVal;
            }
        };
        FutureTask<Map<String,String> > future = new FutureTask<>(callable);
        Activity activity  = QtNative.activity();
        activity.runOnUiThread(future);

        try
        {
            return future.get();
        }
        catch (Exception ex)
        {

        }

        return null;
    }

    /**
     * Runs on the UI thread. An id the SDK does not know is reported through removeUserFailed
     * without touching the gate.
     */
    public void RemoveUser(final String userId) {

        Log.i(TAG,"RemoveUser: userId: " + userId);

        Activity activity = QtNative.activity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                long longUserId = Long.parseLong(userId);
                InMeetingUserInfo user =  ZoomSDK.getInstance().getInMeetingService().getUserInfoById(longUserId);
                if(user == null)
                {

                    Log.i(TAG,"RemoveUser: Cannot removeUser because userId: " + userId + "does not exist.");
                    removeUserFailed();
                    return;
                }

                // The gate is cleared before the removal, because the user being removed may be
                // the waiter currently offered for approval.
                mParticipantWaitingForUserApproval = INVALID_USER_ID;
                MobileRTCSDKError reason = ZoomSDK.getInstance().getInMeetingService().removeUser(longUserId);
                if(reason != MobileRTCSDKError.SDKERR_SUCCESS )
                {
                    Log.d(TAG,"RemoveUser: " + user.getUserName() + " error: " + reason);
                    removeUserFailed();
                    // After a failed removal the gate is already open, so this offers the first
                    // valid waiter again, possibly the same one.
                    processIfAnyParticipantsWaitingToJoin();
                }
            }
        });
    }

    /**
     * Asks the SDK to mute every attendee; only a non-success result is reported, through
     * muteAllFailed.
     */
    public void MuteAll() {

        Activity activity = QtNative.activity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                InMeetingAudioController inMeetingAudioController = ZoomSDK.getInstance().getInMeetingService().getInMeetingAudioController();

                MobileRTCSDKError reason = inMeetingAudioController.muteAllAttendeeAudio(true);
                if(reason != MobileRTCSDKError.SDKERR_SUCCESS)
                {
                    muteAllFailed();
                    Log.d(TAG, "MuteAll: error: " + reason);
                }
            }
        });
    }

    /**
     * Clears the gate whatever the outcome. On success nothing more happens here. On failure the
     * native side is told, and the first waiter is offered again through
     * processIfAnyParticipantsWaitingToJoin.
     */
    public void AdmitToMeeting(final String userId) {
        Log.i(TAG, "AdmitToMeeting: user: " + userId);
        Activity activity = QtNative.activity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mParticipantWaitingForUserApproval = INVALID_USER_ID;
                InMeetingWaitingRoomController inMeetingWaitingRoomController = ZoomSDK.getInstance().getInMeetingService().getInMeetingWaitingRoomController();

                MobileRTCSDKError reason = inMeetingWaitingRoomController.admitToMeeting(Long.parseLong(userId));
                Log.i(TAG, "AdmitToMeeting: userId: " + userId + " error: " + reason);
                if(reason != MobileRTCSDKError.SDKERR_SUCCESS)
                {
                    admitToMeetingFailed();
                    processIfAnyParticipantsWaitingToJoin();
                }
            }
        });
    }

    /**
     * Returns null until CreateVideoView has run.
     */
    public MobileRTCVideoView GetHostVideoView() {
        return mHostView;
    }

    public MobileRTCVideoView GetClientVideoView() {
        return mClientView;
    }

    /**
     * Each view is built only once. Later calls leave an existing host view and its video unit as
     * they are, even if hostID differs. Both views share one layout-params object that fills the
     * parent.
     */
    public void CreateVideoView(String hostID) {
        Log.i(TAG,"CreateVideoView: setting content view for dialog.");
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        if (mHostView == null) {

            mHostView = new MobileRTCVideoView(QtNative.activity());
            mHostView.setLayoutParams(layoutParams);

            mHostView.setVisibility(View.VISIBLE);
            // The host view gets its video unit immediately; the client view gets one only when
            // UserVideoSwitchedOn is later called for a non-host.
            AddVideoUnit(mHostView, hostID);
        }

        if (mClientView == null) {

            mClientView = new MobileRTCVideoView(QtNative.activity());
            mClientView.setLayoutParams(layoutParams);
            mClientView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Replaces whatever the view showed with a single video unit for userID. It returns false, and
     * calls videoRenderingFailed, when the view or its manager is null or the SDK rejects the
     * unit. A userID that is not a number makes parseLong throw out of this method.
     */
    private boolean AddVideoUnit(MobileRTCVideoView videoView, String userID) {
        Log.i(TAG, "AddVideoUnit userId: " + userID);
        boolean retVal = true;
        if(videoView != null)
        {
            MobileRTCVideoUnitRenderInfo renderlayoutParam = new MobileRTCVideoUnitRenderInfo(0,0,100,100);
            renderlayoutParam.aspect_mode = 3;
            renderlayoutParam.is_border_visible = true;

            MobileRTCVideoViewManager mediaVideoViewManager = videoView.getVideoViewManager();

            if(mediaVideoViewManager != null)
            {
                // Clearing first makes the view show exactly one participant rather than adding on
                // top of an earlier one.
                mediaVideoViewManager.removeAllVideoUnits();
                long longUserId = Long.parseLong(userID);

                retVal = mediaVideoViewManager.addAttendeeVideoUnit(longUserId, renderlayoutParam);
                Log.i(TAG, "addAttendeeVideoUnit for userId: " + longUserId + " error: " + retVal);
                if(!retVal)
                {
                    Log.e(TAG,"AddVideoUnit: Error occured while adding attendee video unit.");
                    videoRenderingFailed();
                }
            }
            else
            {
                Log.e(TAG,"AddVideoUnit: Failed to add video unti because DefaultVideoViewMgr is null");
                videoRenderingFailed();
                retVal = false;
            }

        }
        else
        {
            Log.e(TAG,"AddVideoUnit: Failed to add video unti because videoView is null");
            videoRenderingFailed();
            retVal = false;
        }

        return retVal;
    }

    /**
     * Host video goes to the host view, with a rotation check for the device's own video; any
     * other user's video goes to the client view. It returns whether the unit was added.
     */
    public boolean UserVideoSwitchedOn(String userId) {
        boolean isHost = IsHostUser(userId);
        MobileRTCVideoView view = mClientView;
        if(isHost) {

            view = mHostView;
            CheckVideoRotation();

        }

        return AddVideoUnit(view,userId);
    }

    /**
     * Muting is always attempted, but unmuting only when the SDK allows it; otherwise
     * muteVideoFailed(mute) is called. When the SDK state already matches the request, the
     * listener is first sent the current state (video on equals !mute), and muteMyVideo is still
     * called.
     */
    public void MuteVideo(final boolean mute) {
        Log.i(TAG,"MuteVideo: mute: " + mute);
        Activity activity = QtNative.activity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                InMeetingVideoController inMeetingVideoController = ZoomSDK.getInstance().getInMeetingService().getInMeetingVideoController();

                Log.d(TAG,"MuteVideo mute: " + mute + " isMyVideoMuted: " + inMeetingVideoController.isMyVideoMuted() + " canUnmuteMyVideo: " + inMeetingVideoController.canUnmuteMyVideo());

                // For example, mute=false with canUnmuteMyVideo false skips the SDK call and goes
                // straight to the final else.
                if(mute || inMeetingVideoController.canUnmuteMyVideo()) {

                    if(inMeetingVideoController.isMyVideoMuted() == mute)
                    {
                        // Atleast if UI state is out of sync, this can correct it.
                        mRemoteSharingListener.userVideoStatusChanged(String.valueOf(ZoomSDK.getInstance().getInMeetingService().getMyUserID()),!mute);
                    }

                    MobileRTCSDKError reason = inMeetingVideoController.muteMyVideo(mute);

                    Log.d(TAG,"MuteVideo: error: " + reason);
                    if(reason == MobileRTCSDKError.SDKERR_SUCCESS)
                    {
                        // The camera id is recorded only after a successful unmute, giving
                        // SwitchCamera a starting point to move away from.
                        if(!mute)
                            mSelectedCameraId = inMeetingVideoController.getSelectedCameraId();
                    }
                    else
                    {
                        Log.e(TAG,"Failed to MuteVideo.");
                        muteVideoFailed(mute);
                    }
                }
                else
                {
                    Log.e(TAG,"Failed to MuteVideo.");
                    muteVideoFailed(mute);
                }
            }
        });
    }

    /**
     * Runs on the UI thread. A non-numeric userId only prints a stack trace and produces no
     * callback. Audio must already be connected. If the state already matches the request, only
     * the listener is refreshed; otherwise the matching SDK mute call is made, and a non-success
     * result is reported through muteAudioFailed.
     */
    public void MuteAttendeeAudio(final boolean mute, final String userId) {
        Activity activity = QtNative.activity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Long userID;
                try {
                    userID = Long.parseLong(userId);
                    InMeetingAudioController inMeetingAudioController = ZoomSDK.getInstance().getInMeetingService().getInMeetingAudioController();
                    if(inMeetingAudioController == null){
                        Log.e(TAG,"muteAttendeeAudio inMeetingAudioController is null.");
                        muteAudioFailed(mute);
                        return;
                    }
                    Log.i(TAG,"muteAttendeeAudio isAudioConnected(): " + inMeetingAudioController.isAudioConnected());
                    if(!inMeetingAudioController.isAudioConnected() )
                    {
                        Log.e(TAG,"Please connect audio.");
                        muteAudioFailed(mute);
                        return;
                    }

                    Log.d(TAG,"muteAttendeeAudio isMyself: " + ZoomSDK.getInstance().getInMeetingService().isMyself(userID)+" canUnmuteMyAudio: " + inMeetingAudioController.canUnmuteMyAudio());

                    // The own-audio path is taken only when the id is this user's and the SDK
                    // allows unmuting; in any other case, including this user when unmuting is not
                    // allowed, the attendee path below is used.
                    if( ZoomSDK.getInstance().getInMeetingService().isMyself(userID) && inMeetingAudioController.canUnmuteMyAudio() ) {

                        if(inMeetingAudioController.isMyAudioMuted() == mute)
                        {
                            // Atleast if UI state is out of sync, this can correct it.
                            mRemoteSharingListener.userAudioStatusChanged(userId,mute);
                        }
                        else
                        {
                            Log.d(TAG,"muteMyAudio mute: " + mute + " isMyAudioMuted: " + inMeetingAudioController.isMyAudioMuted() + " userId: " + userId);
                            MobileRTCSDKError reason = inMeetingAudioController.muteMyAudio(mute);
                            if(reason != MobileRTCSDKError.SDKERR_SUCCESS)
                            {
                                muteAudioFailed(mute);
                            }
                            Log.d(TAG,"muteMyAudio error: " + reason);
                        }
                    } else { // for audio being muted for participants

                        InMeetingUserInfo user = ZoomSDK.getInstance().getInMeetingService().getUserInfoById(userID);

                        if(user == null)
                        {
                            Log.e(TAG,"muteMyAudio: Failed to mute because InMeetingUserInfo is null");
                            muteAudioFailed(mute);
                            return;
                        }

                        if(user.getAudioStatus().isMuted() == mute)
                        {
                            // If the UI is out of sync with the participant's audio state, this updates it.
                            mRemoteSharingListener.userAudioStatusChanged(userId,mute);
                        }
                        else
                        {
                            Log.d(TAG,"muteAttendeeAudio mute: " + mute + " user audio status: " + user.getAudioStatus().isMuted() + " userId: " + userID);
                            MobileRTCSDKError reason = inMeetingAudioController.muteAttendeeAudio(mute,userID);
                            if(reason != MobileRTCSDKError.SDKERR_SUCCESS)
                            {
                                muteAudioFailed(mute);
                            }
                            Log.d(TAG,"muteMyAudio error: " + reason);
                        }
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Video-on is reported only when the unit was added; a failure has already been reported by
     * AddVideoUnit through videoRenderingFailed.
     */
    public void ShowClientVideoWithUserId(final String userId) {
        Log.i(TAG, "ShowClientVideoWithUserId userId: " + userId);
        Activity activity = QtNative.activity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (UserVideoSwitchedOn(userId)) {
                    mRemoteSharingListener.userVideoStatusChanged(userId, true);
                }
            }
        });

    }

    /**
     * Runs on the UI thread and only while in a meeting. It passes the display's
     * Surface.ROTATION_* value unchanged to rotateMyVideo, so the user's own outgoing video
     * follows the device orientation.
     */
    public void CheckVideoRotation() {

        Log.d(TAG, "CheckVideoRotation");

        Activity activity = QtNative.activity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MeetingService meetingService = ZoomSDK.getInstance().getMeetingService();

                if (meetingService != null && meetingService.getMeetingStatus() == MeetingStatus.MEETING_STATUS_INMEETING) {
                    int deviceOrientation = ((WindowManager) QtNative.activity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
                    InMeetingVideoController inMeetingVideoController =  ZoomSDK.getInstance().getInMeetingService().getInMeetingVideoController();
                    inMeetingVideoController.rotateMyVideo(deviceOrientation);
                }
            }
        });
    }



    /**
     * With more than one device, it switches to the first device whose id differs from
     * mSelectedCameraId. For example, with devices "0" and "1" and an empty selection, it goes to
     * "0"; the next call goes to "1", then back to "0". With a null list or fewer than two
     * devices, it uses switchToNextCamera and leaves the stored id unchanged. Rotation is
     * rechecked after either path.
     */
    public void SwitchCamera() {
        Activity activity = QtNative.activity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                InMeetingVideoController inMeetingVideoController = ZoomSDK.getInstance().getInMeetingService().getInMeetingVideoController();
                Log.i(TAG,"SwitchCamera: canSwitchCamera: " + inMeetingVideoController.canSwitchCamera() );

                if(inMeetingVideoController.canSwitchCamera())
                {
                    List<CameraDevice> devices = inMeetingVideoController.getCameraDeviceList();
                    Log.i(TAG,"SwitchCamera: devices.size: " + (devices != null ? devices.size() : 0) );
                    if(devices != null && devices.size() > 1)
                    {
                        // Switch to the first camera that is not the selected one
                        for (CameraDevice camera: devices) {

                            Log.i(TAG,"SwitchCamera: device.getDeviceId(): " + camera.getDeviceId() + " mSelectedCameraId: " + mSelectedCameraId);
                            if(!mSelectedCameraId.equals(camera.getDeviceId())) {

                                boolean reason = inMeetingVideoController.switchCamera(camera.getDeviceId());
                                // The stored id advances even when the switch fails, so the next
                                // call moves on from this device.
                                mSelectedCameraId = camera.getDeviceId();
                                if(!reason)
                                {
                                    Log.e(TAG," switchCamera: error occured while switching camera");
                                    switchCameraFailed();
                                }
                                break;
                            }
                        }
                    }
                    else
                    {
                        Log.i(TAG," switchCamera switchToNextCamera ");
                        inMeetingVideoController.switchToNextCamera();
                    }

                    CheckVideoRotation();

                }
                else
                {
                    Log.e(TAG," switchCamera: Failed to switch camera because  canSwitchCamera return false.");
                    switchCameraFailed();
                }
            }
        });
    }

    /**
     * Marks the application as destroyed before unregistering, so the listener has that flag set
     * first. It does nothing if InitZoom never created a listener.
     */
    public void UnRegisterListener() {
        if(mRemoteSharingListener != null)
        {
            mRemoteSharingListener.SetApplicationDestroyed(true);
            mRemoteSharingListener.UnRegisterListener();
        }
    }

    /**
     * Builds a plain-text share intent carrying the message; the caller starts it.
     */
    public Intent GetInviteParticipantIntent(String message)
    {
        Log.i(TAG,"InviteParticipant message: " + message);

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT,  message);
        sendIntent.setType("text/plain");

        return sendIntent;
    }

    /**
     * Blocks until the UI thread has built the intent. It returns null when another attendee is
     * already sharing, when no projection service is available, or when the task throws. The
     * caller has to launch the returned screen-capture intent.
     */
    public Intent GetShareScreentIntent()
    {
        Log.i(TAG,"GetShareScreentIntent");

        Activity activity = QtNative.activity();

        Callable<Intent> callable = new Callable<Intent>() {
            @Override
            public Intent call() throws Exception {
                Intent retVal = null;

                if(!ZoomSDK.getInstance().getInMeetingService().getInMeetingShareController().isOtherSharing()) {

                    MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) QtNative.activity().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                    if (mediaProjectionManager != null) {
                        retVal = mediaProjectionManager.createScreenCaptureIntent();
                    }
                }
                else
                {
                    Log.e(TAG,"GetShareScreentIntent: Failed to get intent for screen sharing because other attendee is sharing at present.");
                }

                return retVal;
            }
        };

        FutureTask<Intent> future = new FutureTask<>(callable);
        activity.runOnUiThread(future);

        try
        {
            return future.get();
        }
        catch (Exception ex)
        {

        }

        return null;
    }

    /**
     * Returns an intent to the overlay-permission settings page for this package, but only on
     * release N or later and only while the permission is still missing; otherwise it returns
     * null.
     */
    public Intent GetOverLayPermissionIntent()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N )
        {
            if(!Settings.canDrawOverlays(QtNative.activity())) {
                return new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:"+ QtNative.activity().getPackageName()));
            }

        }

        return null;
    }

    /**
     * Opens this application's details page in system settings, where the user can grant
     * permissions.
     */
    public Intent GetApplicationPermissionSettingsIntent()
    {
        return new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:"+ QtNative.activity().getPackageName()));
    }


    /**
     * Runs on the calling thread, with no UI-thread posting. A null intent, another attendee
     * already sharing, or an SDK start error all report sender=true and sharing=false to the
     * listener. Missing overlay permission reports only through overlayPermissionsNotGranted.
     */
    public void StartScreenSharing(Intent intent)
    {
        Log.i(TAG,"StartScreenSharing");

        if(intent == null)
        {
            Log.e(TAG,"StartScreenSharing: Failed to start screen share because intent object is null.");
            mRemoteSharingListener.screenShareStatusChanged(true,false); // send sender status true, but sharing is set to false
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ) {
            if (!Settings.canDrawOverlays(QtNative.activity())) {
                Log.e(TAG, "StartScreenSharing: Failed to start screen share because overlay permission is not given by user.");
                overlayPermissionsNotGranted();
                return;
            }
        }

        if(!ZoomSDK.getInstance().getInMeetingService().getInMeetingShareController().isOtherSharing()) {

            // The green border is turned off before the session starts, so the setting is already
            // in place when sharing begins.
            ZoomSDK.getInstance().getMeetingSettingsHelper().enableGreenBorderForShareScreen(false);
            MobileRTCSDKError ret = ZoomSDK.getInstance().getInMeetingService().getInMeetingShareController().startShareScreenSession(intent);
            Log.i(TAG,"StartShareScreenSession: error: " + ret);
            if(ret != MobileRTCSDKError.SDKERR_SUCCESS)
            {
                mRemoteSharingListener.screenShareStatusChanged(true,false); // send sender status true, but sharing is set to false
            }

            // Viewer annotation is re-enabled after every start attempt, whether or not it
            // succeeded, and the result is only logged.
            Log.i(TAG,"disableViewerAnnotation to false error: " + ZoomSDK.getInstance().getInMeetingService().getInMeetingAnnotationController().disableViewerAnnotation(false));

        }
        else
        {
            Log.e(TAG,"StartScreenSharing: Failed to start screen share because someone else is sharing.");
            mRemoteSharingListener.screenShareStatusChanged(true,false); // send sender status true, but sharing is set to false
        }
    }

    /**
     * Runs on the UI thread with null checks on the service and the controller; a failed clear is
     * only logged and nothing is reported.
     */
    public void ClearAnnotation()
    {
        Activity activity = QtNative.activity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(ZoomSDK.getInstance().getInMeetingService() != null)
                {
                    InMeetingAnnotationController inMeetingAnnotationController = ZoomSDK.getInstance().getInMeetingService().getInMeetingAnnotationController();
                    if(inMeetingAnnotationController != null)
                    {
                        MobileRTCSDKError error = inMeetingAnnotationController.clear();
                        if(error != MobileRTCSDKError.SDKERR_SUCCESS)
                        {
                            Log.w(TAG,  " Failed to clear annotation drawn on the screen");
                        }
                    }
                }
            }
        });

    }

    /**
     * If this user is sharing their screen, the share is stopped, and a failure reports
     * sender=false and sharing=false. Otherwise stopShareView is called and its result is only
     * logged.
     */
    public void StopScreenShare() {

        Log.i(TAG,"StopScreenShare");

        Activity activity = QtNative.activity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                InMeetingShareController inMeetingShareController = ZoomSDK.getInstance().getInMeetingService().getInMeetingShareController();
                if(inMeetingShareController.isSharingScreen())
                {
                    MobileRTCSDKError reason = inMeetingShareController.stopShareScreen();
                    if(reason != MobileRTCSDKError.SDKERR_SUCCESS)
                    {
                        Log.i(TAG,"stopShareScreen: error: " + reason);
                        mRemoteSharingListener.screenShareStatusChanged(false,false); // send sender status false and sharing false
                    }
                }
                else
                {
                    Log.i(TAG, "stopShareView error: " +inMeetingShareController.stopShareView());
                }
            }
        });

    }
}
