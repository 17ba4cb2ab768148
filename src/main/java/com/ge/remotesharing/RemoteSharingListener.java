/*
 * Relays Zoom SDK events to native code and to RemoteSharingUtils. One instance serves as the SDK
 * initialize, authentication, meeting-service and in-meeting listener, and reports through the
 * static native methods at the end of the class. A successful initialize result clears any earlier
 * registration and registers this object on the meeting service. Meeting status changes then drive
 * a small state machine held in mMeetingStatus: it attaches the in-meeting, share, waiting-room
 * and annotation listeners on connecting and detaches them on disconnecting. User ids always cross
 * to the native side as decimal strings.
 */
package com.ge.remotesharing;

import android.app.Activity;
import android.util.Log;

import java.util.List;

import org.qtproject.qt.android.QtNative;

import us.zoom.sdk.ChatMessageDeleteType;
import us.zoom.sdk.FreeMeetingNeedUpgradeType;
import us.zoom.sdk.IRequestLocalRecordingPrivilegeHandler;
import us.zoom.sdk.InMeetingAnnotationController;
import us.zoom.sdk.InMeetingAudioController;
import us.zoom.sdk.InMeetingChatController;
import us.zoom.sdk.InMeetingChatMessage;
import us.zoom.sdk.InMeetingEventHandler;
import us.zoom.sdk.InMeetingService;
import us.zoom.sdk.InMeetingServiceListener;
import us.zoom.sdk.InMeetingShareController;
import us.zoom.sdk.InMeetingUserInfo;
import us.zoom.sdk.InMeetingWaitingRoomController;
import us.zoom.sdk.LocalRecordingRequestPrivilegeStatus;
import us.zoom.sdk.MeetingParameter;
import us.zoom.sdk.MeetingService;
import us.zoom.sdk.MeetingServiceListener;
import us.zoom.sdk.MeetingStatus;
import us.zoom.sdk.SDKNotificationServiceError;
import us.zoom.sdk.ShareSettingType;
import us.zoom.sdk.SharingStatus;
import us.zoom.sdk.VideoQuality;
import us.zoom.sdk.ZoomSDK;
import us.zoom.sdk.ZoomSDKAuthenticationListener;
import us.zoom.sdk.ZoomSDKInitializeListener;

public class RemoteSharingListener implements ZoomSDKInitializeListener, MeetingServiceListener, ZoomSDKAuthenticationListener, InMeetingServiceListener{

    private static final String TAG = "RemoteSharingListener";
    /**
     * Static, so every instance shares it; it is written only through SetApplicationDestroyed.
     * onSharingStatus reads it to decide whether the end of the local share is reported, and
     * entering a meeting resets it to false.
     */
    private static Boolean mApplicationDestroyed = false;
    /**
     * Last status accepted by onMeetingStatusChanged; it changes only when a transition passes
     * that case's guard, so repeated statuses are ignored. Starting at idle lets the first
     * connecting event through. Example: idle then connecting is accepted, but a second connecting
     * is ignored because the stored value is no longer idle or failed.
     */
    private MeetingStatus mMeetingStatus = MeetingStatus.MEETING_STATUS_IDLE;

    /**
     * Attached on connecting and detached on disconnecting; it reports only the local user's share
     * start and stop, through screenShareStatusChanged(sharing, self).
     */
    InMeetingShareController.InMeetingShareListener shareListener = new InMeetingShareController.InMeetingShareListener() {

        @Override
        public void onShareUserReceivingStatus(long userId) {Log.i(TAG,  "onShareUserReceivingStatus: " + userId);}

        @Override
        public void onSharingStatus(SharingStatus sharingStatus, long userId) {
            Log.i(TAG, " onSharingStatus userId: "+ userId+" SharingStatus: "+ sharingStatus);
            // Three outcomes on local send begin: sharing out and sharing the screen starts screen
            // content and reports (true, true); sharing out but not the screen reports nothing;
            // not sharing out reports (true, false).
            if (sharingStatus == SharingStatus.Sharing_Self_Send_Begin) {
                InMeetingShareController shareController = ZoomSDK.getInstance().getInMeetingService().getInMeetingShareController();
                if (shareController.isSharingOut()) {
                    if (shareController.isSharingScreen()) {
                        // Screen content is started here, before the native side is told that
                        // sharing began.
                        shareController.startShareScreenContent();
                        screenShareStatusChanged(true, true);
                    }
                }
                else {
                    screenShareStatusChanged(true, false);
                }
            } else if (sharingStatus == SharingStatus.Sharing_Self_Send_End) {
                // Once the shared destroyed flag is true, the end of a local share is no longer
                // reported to the native side.
                if (!mApplicationDestroyed)
                    screenShareStatusChanged(false, true);
            }
        }

        @Override
        public void onShareSettingTypeChanged(ShareSettingType shareSettingType) { }

        @Override
        public void onShareActiveUser(long l) { }
    };

    /**
     * Both waiting-room join and leave re-run processIfAnyParticipantsWaitingToJoin, so
     * RemoteSharingUtils re-checks the waiting room after every change instead of this listener
     * tracking ids.
     */
    InMeetingWaitingRoomController.InMeetingWaitingRoomListener waitingRoomListener = new InMeetingWaitingRoomController.InMeetingWaitingRoomListener() {
        @Override
        public void onWatingRoomUserJoin(long userId) {
            // A waiting participant may have no in-meeting user info yet.
            InMeetingUserInfo userInfo = ZoomSDK.getInstance().getInMeetingService().getUserInfoById(userId);
            // The name falls back to an empty string when no user info exists, so logging does not
            // dereference null.
            Log.i(TAG, "onWatingRoomUserJoin userId: "+ userId + " userName: "+ (userInfo != null ? userInfo.getUserName() : ""));
            RemoteSharingUtils.getInstance().processIfAnyParticipantsWaitingToJoin();
        }

        @Override
        public void onWatingRoomUserLeft(long userId) {
            Log.i(TAG, "onWatingRoomUserLeft userId: "+ userId);
            RemoteSharingUtils.getInstance().processIfAnyParticipantsWaitingToJoin();
        }

        @Override
        public void onCustomWaitingRoomDataUpdated(InMeetingWaitingRoomController.CustomWaitingRoomData customWaitingRoomData, InMeetingWaitingRoomController.IWaitingRoomDataDownloadHandler iWaitingRoomDataDownloadHandler) { }

        @Override
        public void onWaitingRoomEntranceEnabled(boolean b) { }

        @Override
        public void onWaitingRoomPresetAudioStatusChanged(boolean b) { }

        @Override
        public void onWaitingRoomPresetVideoStatusChanged(boolean b) { }

        @Override
        public void onWaitingRoomUserNameChanged(long l, String s) { }
    };

    /**
     * Only logs annotation support changes; nothing is forwarded.
     */
    InMeetingAnnotationController.InMeetingAnnotationListener annotationListener = new InMeetingAnnotationController.InMeetingAnnotationListener() {
        @Override
        public void onAnnotationSupportChanaged(int shareUserId, boolean support) {
            Log.i(TAG, "onAnnotationSupportChanaged shareUserId: "+ shareUserId + " support: "+ support);
        }

    };


    /**
     * The network-error code takes its own native path and skips ZoomSDKInitStatus, so
     * remoteSharingInitStatus is not sent in that case. Any other code reaches ZoomSDKInitStatus:
     * 0 gives ZoomSDKInitStatus(true), and a code of 1 gives ZoomSDKInitStatus(false).
     */
    @Override
    public void onZoomSDKInitializeResult(int errorCode, int internalErrorCode) {
        Log.i(TAG, "onZoomSDKInitializeResult, errorCode=" + errorCode + ", internalErrorCode=" + internalErrorCode);
        // 3: network error
        if (errorCode == 3){
            Log.e(TAG, " onZoomSDKInitializeResult initialize library failed due to netwok error");
            initializeLibraryFailedOnNetworkError();
        }
        else {
            boolean isInitialized = (errorCode == 0);
            ZoomSDKInitStatus(isInitialized);
        }
    }

    @Override
    public void onZoomAuthIdentityExpired() {
        Log.i(TAG, "onZoomAuthIdentityExpired");
    }

    /**
     * The network-error check runs before the switch and does not depend on the status, so both
     * can fire for one event. Example: MEETING_STATUS_FAILED with errorCode 3 calls
     * meetingFailedOnNetworkError, then meetingDisconnected, then stores FAILED.
     */
    @Override
    public void onMeetingStatusChanged(MeetingStatus meetingStatus, int errorCode, int internalErrorCode) {
        Log.i(TAG, "onMeetingStatusChanged, MeetingStatus: " + meetingStatus + " mMeetingStatus: " + this.mMeetingStatus + " ErrorCode: " + errorCode);

        InMeetingService inMeetingService = ZoomSDK.getInstance().getInMeetingService();
        // Without the in-meeting service, the native side gets meetingStatus(false, "") and
        // mMeetingStatus stays unchanged, so the next event is judged against the old state.
        if (inMeetingService == null) {
            Log.e(TAG, " onMeetingStatusChanged failed to update meeting status because inMeetingService is null.");
            meetingStatus(false, "");
            return;
        }

        // 5 and 3: network errors
        if (errorCode == 5 || errorCode == 3) {
            Log.e(TAG, " onMeetingStatusChanged meeting failed due to netwok error");
            meetingFailedOnNetworkError();
        }

        switch (meetingStatus) {
            case MEETING_STATUS_FAILED: {
                // 4: SDK version too old
                if (errorCode == 4) {
                    Log.e(TAG, "Version of ZoomSDK is too low!");
                    meetingStatus(false, "");
                } else {
                    Log.e(TAG, "Failed to start meeting.");
                    meetingDisconnected();
                }
                // FAILED is stored whatever the previous state was; the connecting case accepts
                // FAILED, so a retry can attach the listeners again.
                this.mMeetingStatus = meetingStatus;
            } break;

            case MEETING_STATUS_IDLE: {
                Log.i(TAG, "Meeting status is idle.");
                // Idle acts only when it follows disconnecting. Idle arriving after any other
                // stored state changes nothing. Example: stored FAILED followed by IDLE leaves
                // FAILED stored and sends no disconnect report.
                if (this.mMeetingStatus == MeetingStatus.MEETING_STATUS_DISCONNECTING) {
                    meetingDisconnected();
                    // The state returns to idle before RemoteSharingUtils is told, so a later
                    // connecting event passes its guard.
                    this.mMeetingStatus = meetingStatus;
                    RemoteSharingUtils.getInstance().OnMeetingDisconnected();
                }
            } break;

            case MEETING_STATUS_INMEETING: {
                Log.i(TAG, "Meeting status is in-meeting.");
                // Accepted only right after connecting, so a repeated in-meeting event does not
                // report the meeting again. It clears the destroyed flag so share-end reports
                // resume, then passes the local user id to RemoteSharingUtils and the native side.
                if (this.mMeetingStatus == MeetingStatus.MEETING_STATUS_CONNECTING) {
                    long currentUserId = inMeetingService.getMyUserInfo().getUserId();
                    SetApplicationDestroyed(false);
                    Log.i(TAG, " Current User Id: "+ currentUserId);
                    RemoteSharingUtils.getInstance().MeetingStatusChanged(true, Long.toString(currentUserId));
                    meetingStatus(true, Long.toString(currentUserId));
                    this.mMeetingStatus = meetingStatus;
                }
            } break;

            case MEETING_STATUS_CONNECTING: {
                Log.i(TAG, "Meeting status is connecting.");
                // The guard keeps the listeners from being added twice when connecting repeats. It
                // allows a fresh start from idle or a retry after failure.
                if (this.mMeetingStatus == MeetingStatus.MEETING_STATUS_IDLE || this.mMeetingStatus == MeetingStatus.MEETING_STATUS_FAILED) {
                    inMeetingService.addListener(this);
                    inMeetingService.getInMeetingShareController().addListener(shareListener);
                    inMeetingService.getInMeetingWaitingRoomController().addListener(waitingRoomListener);
                    inMeetingService.getInMeetingAnnotationController().addListener(annotationListener);
                    this.mMeetingStatus = meetingStatus;
                }
            } break;

            case MEETING_STATUS_DISCONNECTING: {
                Log.i(TAG, "Meeting status is disconnecting.");
                // Listeners come off only when leaving an in-meeting state. Trace: connecting,
                // then disconnecting (ignored, CONNECTING still stored), then idle (ignored
                // because the stored value is not DISCONNECTING), so no meetingDisconnected is
                // sent.
                if (this.mMeetingStatus ==  MeetingStatus.MEETING_STATUS_INMEETING) {
                    inMeetingService.removeListener(this);
                    inMeetingService.getInMeetingShareController().removeListener(shareListener);
                    inMeetingService.getInMeetingWaitingRoomController().removeListener(waitingRoomListener);
                    inMeetingService.getInMeetingAnnotationController().removeListener(annotationListener);
                    this.mMeetingStatus = meetingStatus;
                }
            } break;
        }
    }

    /**
     * Only the muted and unmuted states are forwarded, with status true meaning muted; other audio
     * statuses are only logged.
     */
    @Override
    public void onUserAudioStatusChanged(long userId, AudioStatus audioStatus) {
        Log.i(TAG, "onUserAudioStatusChanged user_id: " + userId + " audio_status: " + audioStatus);
        if (audioStatus == AudioStatus.Audio_Muted  || audioStatus == AudioStatus.Audio_UnMuted) {
            boolean isMuted = (audioStatus == AudioStatus.Audio_Muted);
            userAudioStatusChanged(Long.toString(userId), isMuted);
        }
    }

    /**
     * Every video status change is forwarded as a boolean, true only for Video_ON.
     * RemoteSharingUtils is told first, and only for switch-on.
     */
    @Override
    public void onUserVideoStatusChanged(long userId, VideoStatus videoStatus) {
        Log.i(TAG, "onUserVideoStatusChanged user_id: " + userId + " status: " + (videoStatus == VideoStatus.Video_ON));
        if (videoStatus == VideoStatus.Video_ON) {
            RemoteSharingUtils.getInstance().UserVideoSwitchedOn(Long.toString(userId));
        }
        userVideoStatusChanged(Long.toString(userId), (videoStatus == VideoStatus.Video_ON));
    }

    /**
     * On an audio type change, the current mute state is read from the user info and sent through
     * the same userAudioStatusChanged path; a missing user produces only a log line.
     */
    @Override
    public void onUserAudioTypeChanged(long userId) {
        Log.i(TAG, "onUserAudioTypeChanged: user: " + userId);
        InMeetingService inMeetingService = ZoomSDK.getInstance().getInMeetingService();
        InMeetingUserInfo userInfo = inMeetingService.getUserInfoById(userId);
        if (userInfo != null) {
            InMeetingUserInfo.AudioStatus audioStatus = userInfo.getAudioStatus();
            userAudioStatusChanged(Long.toString(userId), audioStatus.isMuted());
        }
        else {
            Log.i(TAG, "onUserAudioTypeChanged: Failed to process because user info is null.");
        }
    }

    /**
     * Joins are handled only while in a meeting, so joins reported before the in-meeting
     * transition are dropped. The native side gets one userJoinedMeeting per batch, while
     * RemoteSharingUtils gets each id in the list.
     */
    @Override
    public void onMeetingUserJoin(List<Long> list) {
        if (this.mMeetingStatus == MeetingStatus.MEETING_STATUS_INMEETING) {
            Log.i(TAG, "onMeetingUserJoin list: "+ (list != null ? list.size() : 0));
            userJoinedMeeting();
            RemoteSharingUtils.getInstance().processIfAnyParticipantsWaitingToJoin();

            if (list != null) {
                for (Long userId : list) {
                    RemoteSharingUtils.getInstance().OnUserJoinedMeeting(userId);
                }
            }
        }
    }

    /**
     * Unlike join, leave is not gated on the meeting state; one userLeftMeeting is sent per batch,
     * whatever its size.
     */
    @Override
    public void onMeetingUserLeave(List<Long> list) {
        Log.i(TAG, "onMeetingUserLeave list: "+ list.size());
        userLeftMeeting();
        RemoteSharingUtils.getInstance().processIfAnyParticipantsWaitingToJoin();
    }

    /**
     * A change of active speaker is reported only when that user is sending video, and then takes
     * the same path as a video switch-on; a user who is not sending produces no report.
     */
    @Override
    public void onActiveSpeakerVideoUserChanged(long userId) {
        InMeetingService inMeetingService = ZoomSDK.getInstance().getInMeetingService();
        InMeetingUserInfo userInfo = inMeetingService.getUserInfoById(userId);
        if (userInfo == null) {
            Log.i(TAG, "onActiveSpeakerVideoUserChanged: Failed to process because user info is null.");
            return;
        }
        Log.i(TAG, "onActiveSpeakerVideoUserChanged: user_id: " + userId + " video status: "+ userInfo.getVideoStatus().isSending());

        if (userInfo.getVideoStatus().isSending()) {
            RemoteSharingUtils.getInstance().UserVideoSwitchedOn(Long.toString(userId));
            userVideoStatusChanged(Long.toString(userId), userInfo.getVideoStatus().isSending());
        }
    }

    /**
     * From here to the end of the listener callbacks every body is empty, so these SDK events are
     * ignored.
     */
    @Override
    public void onAllHandsLowered() { }

    @Override
    public void onLocalVideoOrderUpdated(List<Long> list) { }

    @Override
    public void onSpotlightVideoChanged(List<Long> list) { }

    @Override
    public void onFollowHostVideoOrderChanged(boolean b) { }

    @Override
    public void onHostVideoOrderUpdated(List<Long> list) { }

    @Override
    public void onSpotlightVideoChanged(boolean b) { }

    @Override
    public void onUserNetworkQualityChanged(long l) { }

    @Override
    public void onMicrophoneStatusError(InMeetingAudioController.MobileRTCMicrophoneError mobileRTCMicrophoneError) { }

    @Override
    public void onUserNameChanged(long l, String s) { }

    @Override
    public void onFreeMeetingNeedToUpgrade(FreeMeetingNeedUpgradeType freeMeetingNeedUpgradeType, String s) { }

    @Override
    public void onFreeMeetingUpgradeToGiftFreeTrialStart() { }

    @Override
    public void onFreeMeetingUpgradeToGiftFreeTrialStop() { }

    @Override
    public void onFreeMeetingUpgradeToProMeeting() { }

    @Override
    public void onClosedCaptionReceived(String s, long l) { }

    @Override
    public void onRecordingStatus(RecordingStatus recordingStatus) { }

    @Override
    public void onLocalRecordingStatus(long l, RecordingStatus recordingStatus) { }

    @Override
    public void onInvalidReclaimHostkey() { }

    @Override
    public void onMeetingHostChanged(long l) { }

    @Override
    public void onMeetingCoHostChanged(long l) { }

    @Override
    public void onMeetingCoHostChange(long l, boolean b) { }

    @Override
    public void onMeetingFail(int i, int i1) { }

    @Override
    public void onMeetingLeaveComplete(long l) { }

    @Override
    public void onMeetingActiveVideo(long l) { }

    @Override
    public void onMeetingLockStatus(boolean b) { }

    @Override
    public void onHostAskUnMute(long l) { }

    @Override
    public void onHostAskStartVideo(long l) { }

    @Override
    public void onWebinarNeedRegister(String s) { }

    @Override
    public void onJoinWebinarNeedUserNameAndEmail(InMeetingEventHandler inMeetingEventHandler) { }

    @Override
    public void onMeetingNeedPasswordOrDisplayName(boolean b, boolean b1, InMeetingEventHandler inMeetingEventHandler) { }

    @Override
    public void onMeetingNeedCloseOtherMeeting(InMeetingEventHandler inMeetingEventHandler) { }

    @Override
    public void onShareMeetingChatStatusChanged(boolean b) { }

    @Override
    public void onAICompanionActiveChangeNotice(boolean b) { }

    @Override
    public void onSinkPanelistChatPrivilegeChanged(InMeetingChatController.MobileRTCWebinarPanelistChatPrivilege mobileRTCWebinarPanelistChatPrivilege) { }

    @Override
    public void onSinkAttendeeChatPriviledgeChanged(int i) { }

    @Override
    public void onSinkAllowAttendeeChatNotification(int i) { }

    @Override
    public void onSinkMeetingVideoQualityChanged(VideoQuality videoQuality, long l) { }

    @Override
    public void onAllowParticipantsUnmuteSelfNotification(boolean b) { }

    @Override
    public void onRequestLocalRecordingPrivilegeChanged(LocalRecordingRequestPrivilegeStatus localRecordingRequestPrivilegeStatus) { }

    @Override
    public void onAllowParticipantsShareWhiteBoardNotification(boolean b) { }

    @Override
    public void onAllowParticipantsStartVideoNotification(boolean b) { }

    @Override
    public void onSuspendParticipantsActivities() { }

    @Override
    public void onChatMessageReceived(InMeetingChatMessage inMeetingChatMessage) { }

    @Override
    public void onChatMsgDeleteNotification(String s, ChatMessageDeleteType chatMessageDeleteType) { }

    @Override
    public void onSilentModeChanged(boolean b) { }

    @Override
    public void onFreeMeetingReminder(boolean b, boolean b1, boolean b2) { }

    @Override
    public void onMeetingParameterNotification(MeetingParameter meetingParameter) { }

    @Override
    public void onActiveVideoUserChanged(long l) { }

    @Override
    public void onUserNamesChanged(List<Long> list) { }

    @Override
    public void onMeetingUserUpdated(long l) { }

    @Override
    public void onLowOrRaiseHandStatusChanged(long l, boolean b) { }

    @Override
    public void onMyAudioSourceTypeChanged(int i) { }

    @Override
    public void onPermissionRequested(String[] strings) { }

    @Override
    public void onLocalRecordingPrivilegeRequested(IRequestLocalRecordingPrivilegeHandler iRequestLocalRecordingPrivilegeHandler) { }

    @Override
    public void onInMeetingUserAvatarPathUpdated(long l) { }

    @Override
    public void onParticipantProfilePictureStatusChange(boolean b) { }

    @Override
    public void onAllowParticipantsRenameNotification(boolean b) { }

    @Override
    public void onZoomSDKLoginResult(long result) { }

    @Override
    public void onZoomSDKLogoutResult(long result) { }

    @Override
    public void onZoomIdentityExpired() { }

    @Override
    public void onNotificationServiceStatus(ZoomSDKAuthenticationListener.SDKNotificationServiceStatus sdkNotificationServiceStatus, SDKNotificationServiceError sdkNotificationServiceError) { }

    @Override
    public void onNotificationServiceStatus(SDKNotificationServiceStatus sdkNotificationServiceStatus) { }

    /**
     * The removals are posted to the Qt activity's UI thread, so they run after this method
     * returns. The null checks allow a call before the SDK services exist.
     */
    public void UnRegisterListener() {
        Activity currentActivity = QtNative.activity();
        currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MeetingService meetingService = ZoomSDK.getInstance().getMeetingService();
                if (meetingService != null) {
                    meetingService.removeListener(RemoteSharingListener.this);
                }

                InMeetingService inMeetingService = ZoomSDK.getInstance().getInMeetingService();
                if (inMeetingService != null) {
                    inMeetingService.removeListener(RemoteSharingListener.this);
                    inMeetingService.getInMeetingShareController().removeListener(shareListener);
                    inMeetingService.getInMeetingWaitingRoomController().removeListener(waitingRoomListener);
                    inMeetingService.getInMeetingAnnotationController().removeListener(annotationListener);
                }
            }
        });
    }

    /**
     * On success, earlier registrations are cleared, this object is registered on the meeting
     * service, and the customized meeting UI is enabled with the stop-share button hidden from the
     * screen-share toolbar. The native side receives the result in both the success and failure
     * cases.
     */
    public void ZoomSDKInitStatus(boolean isSDKInitialized) {
        if (isSDKInitialized) {
            Log.i(TAG, "Initialize Zoom SDK successfully.");
            UnRegisterListener();

            ZoomSDK sdk = ZoomSDK.getInstance();
            sdk.getMeetingService().addListener(this);

            sdk.getMeetingSettingsHelper().setCustomizedMeetingUIEnabled(true);
            sdk.getMeetingSettingsHelper().hideStopShareInScreenShareToolbar(true);
        }
        else {
            Log.i(TAG, "Failed to initialize Zoom SDK.");
        }

        remoteSharingInitStatus(isSDKInitialized);
    }

    /**
     * Writes the static flag, so the value affects every instance, not only this one.
     */
    public void SetApplicationDestroyed(boolean bValue) {
        mApplicationDestroyed = bValue;
    }

    /**
     * Implemented on the native side. Status meanings follow from the callers: meetingStatus(true,
     * id) on entering a meeting and (false, "") on failure paths; userVideoStatusChanged true
     * means video on; userAudioStatusChanged true means muted.
     */
    public static native void remoteSharingInitStatus(boolean initialized);
    public static native void meetingStatus(boolean status, String userId);
    public static native void screenShareStatusChanged(boolean sharing, boolean self);
    public static native void userJoinedMeeting();
    public static native void userVideoStatusChanged(String userId, boolean status);
    public static native void userAudioStatusChanged(String userId, boolean status);
    public static native void userLeftMeeting();
    public static native void meetingFailedOnNetworkError();
    public static native void initializeLibraryFailedOnNetworkError();
    public static native void userJoinedWaitingRoom(String userName, String userId);
    public static native void meetingDisconnected();

}
