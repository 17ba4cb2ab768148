// Stand-in for the meeting SDK's share controller (no registry serves the SDK): who shares a screen
// in the in-memory meeting.
package us.zoom.sdk;

import android.content.Intent;

/**
 * Unlike the real SDK, this stub captures and sends no screen frames. Sharing is only a flag and a
 * user id, reported through onSharingStatus, and startShareScreenSession checks its intent only
 * for null instead of starting a screen capture with it.
 */
public class InMeetingShareController {
    public interface InMeetingShareListener {
        void onShareUserReceivingStatus(long userId);

        void onSharingStatus(SharingStatus sharingStatus, long userId);

        void onShareSettingTypeChanged(ShareSettingType shareSettingType);

        void onShareActiveUser(long userId);
    }

    private final InMeetingService mService;
    private final Listeners<InMeetingShareListener> mListeners = new Listeners<>();
    private boolean mSharingScreen = false;
    private long mOtherSharingUserId = 0;

    InMeetingShareController(InMeetingService service) {
        mService = service;
    }

    void end() {
        mSharingScreen = false;
        mOtherSharingUserId = 0;
    }

    public void addListener(InMeetingShareListener listener) {
        mListeners.add(listener);
    }

    public void removeListener(InMeetingShareListener listener) {
        mListeners.remove(listener);
    }

    public boolean isSharingOut() {
        return mSharingScreen;
    }

    public boolean isSharingScreen() {
        return mSharingScreen;
    }

    public boolean isOtherSharing() {
        return mOtherSharingUserId != 0;
    }

    /** The screen's frames would flow from here on; this stand-in sends none. */
    public MobileRTCSDKError startShareScreenContent() {
        return mSharingScreen ? MobileRTCSDKError.SDKERR_SUCCESS : MobileRTCSDKError.SDKERR_WRONG_USAGE;
    }

    public MobileRTCSDKError startShareScreenSession(Intent intent) {
        if (!mService.isInMeeting() || intent == null || isOtherSharing() || mSharingScreen) {
            return MobileRTCSDKError.SDKERR_WRONG_USAGE;
        }
        setSharing(true);
        return MobileRTCSDKError.SDKERR_SUCCESS;
    }

    public MobileRTCSDKError stopShareScreen() {
        if (!mSharingScreen) {
            return MobileRTCSDKError.SDKERR_WRONG_USAGE;
        }
        setSharing(false);
        return MobileRTCSDKError.SDKERR_SUCCESS;
    }

    public MobileRTCSDKError stopShareView() {
        return isOtherSharing() ? MobileRTCSDKError.SDKERR_SUCCESS : MobileRTCSDKError.SDKERR_WRONG_USAGE;
    }

    private void setSharing(boolean sharing) {
        mSharingScreen = sharing;
        long myUserId = mService.getMyUserID();
        SharingStatus status = sharing ? SharingStatus.Sharing_Self_Send_Begin : SharingStatus.Sharing_Self_Send_End;
        mListeners.fire(listener -> listener.onSharingStatus(status, myUserId));
    }

    void setOtherSharing(long userId, boolean sharing) {
        mOtherSharingUserId = sharing ? userId : 0;
        SharingStatus status = sharing ? SharingStatus.Sharing_Other_Share_Begin : SharingStatus.Sharing_Other_Share_End;
        mListeners.fire(listener -> listener.onSharingStatus(status, userId));
    }
}
