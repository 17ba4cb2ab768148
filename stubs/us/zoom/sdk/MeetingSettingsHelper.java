// Stand-in for the meeting SDK's settings (no registry serves the SDK): the flags the remote
// sharing code sets and reads, kept in memory.
package us.zoom.sdk;

public class MeetingSettingsHelper {
    private boolean mCustomizedMeetingUIEnabled = false;

    public void setCustomizedMeetingUIEnabled(boolean enabled) {
        mCustomizedMeetingUIEnabled = enabled;
    }

    public boolean isCustomizedMeetingUIEnabled() {
        return mCustomizedMeetingUIEnabled;
    }

    /** The toolbar is the SDK's own screen-share UI, which this stand-in does not show. */
    public void hideStopShareInScreenShareToolbar(boolean hide) {
    }

    /** The border is drawn by the SDK's own screen-share UI, which this stand-in does not show. */
    public void enableGreenBorderForShareScreen(boolean enable) {
    }
}
