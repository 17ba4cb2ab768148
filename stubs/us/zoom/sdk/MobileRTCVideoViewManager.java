// Stand-in for the meeting SDK's video view manager (no registry serves the SDK): the video units
// of one view, each for a user in the in-memory meeting.
package us.zoom.sdk;

import java.util.ArrayList;
import java.util.List;

public class MobileRTCVideoViewManager {
    private final List<Long> mUnits = new ArrayList<>();

    public boolean addAttendeeVideoUnit(long userId, MobileRTCVideoUnitRenderInfo renderInfo) {
        if (!ZoomSDK.getInstance().getInMeetingService().mUsers.containsKey(userId)) {
            return false;
        }
        mUnits.add(userId);
        return true;
    }

    public void removeAllVideoUnits() {
        mUnits.clear();
    }

    /** Host side: the users whose video units this view holds. */
    public List<Long> getAttendeeVideoUnits() {
        return new ArrayList<>(mUnits);
    }
}
