// Stand-in for the meeting SDK's audio controller (no registry serves the SDK): loudspeaker, VoIP
// audio and each user's mute state in the in-memory meeting.
package us.zoom.sdk;

/**
 * Like the real SDK, the mute calls fire onUserAudioStatusChanged to listeners. Unlike the real
 * SDK, this stub routes no audio: the loudspeaker, VoIP connection and mute states are only
 * fields, so setLoudSpeakerStatus and connectAudioWithVoIP change nothing on the device.
 */
public class InMeetingAudioController {
    public enum MobileRTCMicrophoneError { }

    private final InMeetingService mService;
    private boolean mLoudSpeakerOn = false;
    private boolean mAudioConnected = false;

    InMeetingAudioController(InMeetingService service) {
        mService = service;
    }

    void end() {
        mLoudSpeakerOn = false;
        mAudioConnected = false;
    }

    public boolean getLoudSpeakerStatus() {
        return mLoudSpeakerOn;
    }

    public MobileRTCSDKError setLoudSpeakerStatus(boolean on) {
        if (!mService.isInMeeting()) {
            return MobileRTCSDKError.SDKERR_WRONG_USAGE;
        }
        mLoudSpeakerOn = on;
        return MobileRTCSDKError.SDKERR_SUCCESS;
    }

    public boolean isAudioConnected() {
        return mAudioConnected;
    }

    public MobileRTCSDKError connectAudioWithVoIP() {
        if (!mService.isInMeeting()) {
            return MobileRTCSDKError.SDKERR_WRONG_USAGE;
        }
        mAudioConnected = true;
        return MobileRTCSDKError.SDKERR_SUCCESS;
    }

    public boolean canUnmuteMyAudio() {
        return mAudioConnected;
    }

    public boolean isMyAudioMuted() {
        InMeetingUserInfo me = mService.getMyUserInfo();
        return me == null || me.mAudioStatus.isMuted();
    }

    public MobileRTCSDKError muteMyAudio(boolean mute) {
        return muteAttendeeAudio(mute, mService.getMyUserID());
    }

    public MobileRTCSDKError muteAttendeeAudio(boolean mute, long userId) {
        InMeetingUserInfo user = mService.mUsers.get(userId);
        if (!mAudioConnected) {
            return MobileRTCSDKError.SDKERR_WRONG_USAGE;
        }
        if (user == null) {
            return MobileRTCSDKError.SDKERR_INVALID_PARAMETER;
        }
        setMuted(user, mute);
        return MobileRTCSDKError.SDKERR_SUCCESS;
    }

    /** Mutes every attendee but the host. */
    public MobileRTCSDKError muteAllAttendeeAudio(boolean allowUnmuteBySelf) {
        if (!mService.isInMeeting()) {
            return MobileRTCSDKError.SDKERR_WRONG_USAGE;
        }
        for (InMeetingUserInfo user : mService.mUsers.values()) {
            if (!user.mHost) {
                setMuted(user, true);
            }
        }
        return MobileRTCSDKError.SDKERR_SUCCESS;
    }

    private void setMuted(InMeetingUserInfo user, boolean mute) {
        user.mAudioStatus.mMuted = mute;
        mService.mListeners.fire(listener -> listener.onUserAudioStatusChanged(user.getUserId(),
                mute ? InMeetingServiceListener.AudioStatus.Audio_Muted : InMeetingServiceListener.AudioStatus.Audio_UnMuted));
    }
}
