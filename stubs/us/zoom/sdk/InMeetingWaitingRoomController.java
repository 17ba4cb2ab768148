// Stand-in for the meeting SDK's waiting room controller (no registry serves the SDK): the waiting
// room of the in-memory meeting.
package us.zoom.sdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class InMeetingWaitingRoomController {
    public static class CustomWaitingRoomData { }

    public interface IWaitingRoomDataDownloadHandler { }

    public interface InMeetingWaitingRoomListener {
        void onWatingRoomUserJoin(long userId);

        void onWatingRoomUserLeft(long userId);

        void onCustomWaitingRoomDataUpdated(CustomWaitingRoomData data, IWaitingRoomDataDownloadHandler handler);

        void onWaitingRoomEntranceEnabled(boolean enabled);

        void onWaitingRoomPresetAudioStatusChanged(boolean audioOn);

        void onWaitingRoomPresetVideoStatusChanged(boolean videoOn);

        void onWaitingRoomUserNameChanged(long userId, String userName);
    }

    private final InMeetingService mService;
    final Listeners<InMeetingWaitingRoomListener> mListeners = new Listeners<>();
    private boolean mWaitingRoomOnEntry = false;

    InMeetingWaitingRoomController(InMeetingService service) {
        mService = service;
    }

    public void addListener(InMeetingWaitingRoomListener listener) {
        mListeners.add(listener);
    }

    public void removeListener(InMeetingWaitingRoomListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Both support checks always return true in this stub, whereas the SDK answers them from the
     * current meeting and account settings.
     */
    public boolean isSupportWaitingRoom() {
        return true;
    }

    public boolean isSupportWaitingRoomUponEntryFeature() {
        return true;
    }

    public boolean isWaitingRoomOnEntryFlagOn() {
        return mWaitingRoomOnEntry;
    }

    public MobileRTCSDKError enableWaitingRoomOnEntry(boolean enable) {
        mWaitingRoomOnEntry = enable;
        return MobileRTCSDKError.SDKERR_SUCCESS;
    }

    public List<Long> getWaitingRoomUserLst() {
        return new ArrayList<>(mService.mWaitingUsers.keySet());
    }

    public MobileRTCSDKError admitToMeeting(long userId) {
        InMeetingUserInfo user = mService.mWaitingUsers.remove(userId);
        if (user == null) {
            return MobileRTCSDKError.SDKERR_INVALID_PARAMETER;
        }
        mService.mUsers.put(userId, user);
        mListeners.fire(listener -> listener.onWatingRoomUserLeft(userId));
        mService.mListeners.fire(listener -> listener.onMeetingUserJoin(Collections.singletonList(userId)));
        return MobileRTCSDKError.SDKERR_SUCCESS;
    }
}
