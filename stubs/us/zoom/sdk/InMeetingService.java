// Stand-in for the meeting SDK's in-meeting service (no registry serves the SDK): the users of the
// in-memory meeting and its waiting room. The few public members at the end play the remote
// participants for the host (the example and the tests).
package us.zoom.sdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class InMeetingService {
    private static final long FIRST_USER_ID = 16778240;

    final Map<Long, InMeetingUserInfo> mUsers = new LinkedHashMap<>();
    final Map<Long, InMeetingUserInfo> mWaitingUsers = new LinkedHashMap<>();
    final Listeners<InMeetingServiceListener> mListeners = new Listeners<>();
    private final InMeetingAudioController mAudioController = new InMeetingAudioController(this);
    private final InMeetingVideoController mVideoController;
    private final InMeetingShareController mShareController = new InMeetingShareController(this);
    private final InMeetingWaitingRoomController mWaitingRoomController = new InMeetingWaitingRoomController(this);
    private final InMeetingAnnotationController mAnnotationController = new InMeetingAnnotationController(this);
    private long mNextUserId = FIRST_USER_ID;
    private long mMyUserId = 0;

    InMeetingService(ZoomSDK sdk) {
        mVideoController = new InMeetingVideoController(this, sdk);
    }

    void begin(String displayName, boolean videoOn) {
        InMeetingUserInfo me = newUser(displayName, true);
        me.mVideoStatus.mSending = videoOn;
        mMyUserId = me.getUserId();
        mUsers.put(mMyUserId, me);
    }

    void end() {
        mUsers.clear();
        mWaitingUsers.clear();
        mMyUserId = 0;
        mAudioController.end();
        mShareController.end();
        mWaitingRoomController.enableWaitingRoomOnEntry(false);
    }

    boolean isInMeeting() {
        return mMyUserId != 0;
    }

    public void addListener(InMeetingServiceListener listener) {
        mListeners.add(listener);
    }

    public void removeListener(InMeetingServiceListener listener) {
        mListeners.remove(listener);
    }

    public InMeetingAudioController getInMeetingAudioController() {
        return mAudioController;
    }

    public InMeetingVideoController getInMeetingVideoController() {
        return mVideoController;
    }

    public InMeetingShareController getInMeetingShareController() {
        return mShareController;
    }

    public InMeetingWaitingRoomController getInMeetingWaitingRoomController() {
        return mWaitingRoomController;
    }

    public InMeetingAnnotationController getInMeetingAnnotationController() {
        return mAnnotationController;
    }

    public long getMyUserID() {
        return mMyUserId;
    }

    public InMeetingUserInfo getMyUserInfo() {
        return mUsers.get(mMyUserId);
    }

    /** Users in the meeting and in its waiting room; null for an unknown id. */
    public InMeetingUserInfo getUserInfoById(long userId) {
        InMeetingUserInfo user = mUsers.get(userId);
        return user != null ? user : mWaitingUsers.get(userId);
    }

    public boolean isHostUser(long userId) {
        InMeetingUserInfo user = mUsers.get(userId);
        return user != null && user.mHost;
    }

    public boolean isMyself(long userId) {
        return isInMeeting() && userId == mMyUserId;
    }

    public List<Long> getInMeetingUserList() {
        return isInMeeting() ? new ArrayList<>(mUsers.keySet()) : null;
    }

    /** Takes a participant out of the meeting or its waiting room; the host cannot be removed. */
    public MobileRTCSDKError removeUser(long userId) {
        if (userId == mMyUserId || (mUsers.remove(userId) == null && mWaitingUsers.remove(userId) == null)) {
            return MobileRTCSDKError.SDKERR_INVALID_PARAMETER;
        }
        mListeners.fire(listener -> listener.onMeetingUserLeave(Collections.singletonList(userId)));
        return MobileRTCSDKError.SDKERR_SUCCESS;
    }

    private InMeetingUserInfo newUser(String name, boolean host) {
        return new InMeetingUserInfo(mNextUserId++, name, host);
    }

    /** Host side: a participant asks to join; with the waiting room on entry on, they wait there. */
    public long joinParticipant(String name) {
        InMeetingUserInfo user = newUser(name, false);
        long userId = user.getUserId();
        if (mWaitingRoomController.isWaitingRoomOnEntryFlagOn()) {
            mWaitingUsers.put(userId, user);
            mWaitingRoomController.mListeners.fire(listener -> listener.onWatingRoomUserJoin(userId));
        } else {
            mUsers.put(userId, user);
            mListeners.fire(listener -> listener.onMeetingUserJoin(Collections.singletonList(userId)));
        }
        return userId;
    }

    /** Host side: a participant leaves the meeting. */
    public void leaveParticipant(long userId) {
        removeUser(userId);
    }

    /** Host side: a participant turns their video on or off. */
    public void setParticipantVideo(long userId, boolean on) {
        mUsers.get(userId).mVideoStatus.mSending = on;
        mListeners.fire(listener -> listener.onUserVideoStatusChanged(userId,
                on ? InMeetingServiceListener.VideoStatus.Video_ON : InMeetingServiceListener.VideoStatus.Video_OFF));
    }

    /** Host side: a participant starts or stops sharing their screen. */
    public void setParticipantSharing(long userId, boolean sharing) {
        mShareController.setOtherSharing(userId, sharing);
    }
}
