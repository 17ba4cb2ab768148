// Stand-in for the meeting SDK (not served by any registry): a type that the remote sharing code
// names, with only what it uses.
package us.zoom.sdk;

import java.util.List;

public interface InMeetingServiceListener {
    enum AudioStatus { Audio_Muted, Audio_UnMuted }

    enum VideoStatus { Video_ON, Video_OFF }

    /**
     * Has no constants here, unlike the SDK's enum, so no recording status can be passed.
     */
    enum RecordingStatus { }

    void onUserAudioStatusChanged(long l, AudioStatus audioStatus);
    void onUserVideoStatusChanged(long l, VideoStatus videoStatus);
    void onUserAudioTypeChanged(long l);
    void onMeetingUserJoin(List<Long> list);
    void onMeetingUserLeave(List<Long> list);
    void onActiveSpeakerVideoUserChanged(long l);
    void onAllHandsLowered();
    void onLocalVideoOrderUpdated(List<Long> list);
    void onSpotlightVideoChanged(List<Long> list);
    void onFollowHostVideoOrderChanged(boolean b);
    void onHostVideoOrderUpdated(List<Long> list);
    void onSpotlightVideoChanged(boolean b);
    void onUserNetworkQualityChanged(long l);
    void onMicrophoneStatusError(InMeetingAudioController.MobileRTCMicrophoneError mobileRTCMicrophoneError);
    void onUserNameChanged(long l, String s);
    void onFreeMeetingNeedToUpgrade(FreeMeetingNeedUpgradeType freeMeetingNeedUpgradeType, String s);
    void onFreeMeetingUpgradeToGiftFreeTrialStart();
    void onFreeMeetingUpgradeToGiftFreeTrialStop();
    void onFreeMeetingUpgradeToProMeeting();
    void onClosedCaptionReceived(String s, long l);
    void onRecordingStatus(RecordingStatus recordingStatus);
    void onLocalRecordingStatus(long l, RecordingStatus recordingStatus);
    void onInvalidReclaimHostkey();
    void onMeetingHostChanged(long l);
    void onMeetingCoHostChanged(long l);
    void onMeetingCoHostChange(long l, boolean b);
    void onMeetingFail(int i, int i1);
    void onMeetingLeaveComplete(long l);
    void onMeetingActiveVideo(long l);
    void onMeetingLockStatus(boolean b);
    void onHostAskUnMute(long l);
    void onHostAskStartVideo(long l);
    void onWebinarNeedRegister(String s);
    void onJoinWebinarNeedUserNameAndEmail(InMeetingEventHandler inMeetingEventHandler);
    void onMeetingNeedPasswordOrDisplayName(boolean b, boolean b1, InMeetingEventHandler inMeetingEventHandler);
    void onMeetingNeedCloseOtherMeeting(InMeetingEventHandler inMeetingEventHandler);
    void onShareMeetingChatStatusChanged(boolean b);
    void onAICompanionActiveChangeNotice(boolean b);
    void onSinkPanelistChatPrivilegeChanged(InMeetingChatController.MobileRTCWebinarPanelistChatPrivilege mobileRTCWebinarPanelistChatPrivilege);
    void onSinkAttendeeChatPriviledgeChanged(int i);
    void onSinkAllowAttendeeChatNotification(int i);
    void onSinkMeetingVideoQualityChanged(VideoQuality videoQuality, long l);
    void onAllowParticipantsUnmuteSelfNotification(boolean b);
    void onRequestLocalRecordingPrivilegeChanged(LocalRecordingRequestPrivilegeStatus localRecordingRequestPrivilegeStatus);
    void onAllowParticipantsShareWhiteBoardNotification(boolean b);
    void onAllowParticipantsStartVideoNotification(boolean b);
    void onSuspendParticipantsActivities();
    void onChatMessageReceived(InMeetingChatMessage inMeetingChatMessage);
    void onChatMsgDeleteNotification(String s, ChatMessageDeleteType chatMessageDeleteType);
    void onSilentModeChanged(boolean b);
    void onFreeMeetingReminder(boolean b, boolean b1, boolean b2);
    void onActiveVideoUserChanged(long l);
    void onUserNamesChanged(List<Long> list);
    void onMeetingUserUpdated(long l);
    void onLowOrRaiseHandStatusChanged(long l, boolean b);
    void onMyAudioSourceTypeChanged(int i);
    void onPermissionRequested(String[] strings);
    void onLocalRecordingPrivilegeRequested(IRequestLocalRecordingPrivilegeHandler iRequestLocalRecordingPrivilegeHandler);
    void onInMeetingUserAvatarPathUpdated(long l);
    void onParticipantProfilePictureStatusChange(boolean b);
    void onAllowParticipantsRenameNotification(boolean b);
}
