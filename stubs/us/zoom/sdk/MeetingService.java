// Stand-in for the meeting SDK's meeting service (no registry serves the SDK): starts and leaves
// the in-memory meeting, moving its status as the real SDK reports it.
package us.zoom.sdk;

import android.content.Context;

public class MeetingService {
    /** startMeetingWithParams result for a missing meeting number or token. */
    public static final int MEETING_ERROR_INVALID_ARGUMENTS = 1;

    private final ZoomSDK mSdk;
    private final InMeetingService mInMeetingService;
    private final Listeners<MeetingServiceListener> mListeners = new Listeners<>();
    private MeetingStatus mStatus = MeetingStatus.MEETING_STATUS_IDLE;

    MeetingService(ZoomSDK sdk, InMeetingService inMeetingService) {
        mSdk = sdk;
        mInMeetingService = inMeetingService;
    }

    public void addListener(MeetingServiceListener listener) {
        mListeners.add(listener);
    }

    public void removeListener(MeetingServiceListener listener) {
        mListeners.remove(listener);
    }

    public MeetingStatus getMeetingStatus() {
        return mStatus;
    }

    public int startMeetingWithParams(Context context, StartMeetingParamsWithoutLogin params, StartMeetingOptions options) {
        if (!ZoomSDK.isPresent(params.meetingNo) || !ZoomSDK.isPresent(params.zoomAccessToken)) {
            return MEETING_ERROR_INVALID_ARGUMENTS;
        }
        moveTo(MeetingStatus.MEETING_STATUS_CONNECTING, null);
        moveTo(MeetingStatus.MEETING_STATUS_INMEETING, () -> mInMeetingService.begin(params.displayName, !options.no_video));
        return 0;
    }

    /** The local user started the meeting, so it is the host while the meeting runs. */
    public boolean isCurrentMeetingHost() {
        return mStatus == MeetingStatus.MEETING_STATUS_INMEETING;
    }

    /**
     * The end argument is ignored in this stub, so leaving always ends the meeting, while the SDK
     * ends it for everyone only when end is true and the caller is host.
     */
    public void leaveCurrentMeeting(boolean end) {
        moveTo(MeetingStatus.MEETING_STATUS_DISCONNECTING, null);
        moveTo(MeetingStatus.MEETING_STATUS_IDLE, mInMeetingService::end);
    }

    private void moveTo(MeetingStatus status, Runnable change) {
        mSdk.post(() -> {
            if (change != null) {
                change.run();
            }
            mStatus = status;
            mListeners.forEach(listener -> listener.onMeetingStatusChanged(status, 0, 0));
        });
    }
}
