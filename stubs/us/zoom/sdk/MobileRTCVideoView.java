// Stand-in for the meeting SDK's video view (no registry serves the SDK): a plain view whose
// manager keeps the video units added to it; it renders no video.
package us.zoom.sdk;

import android.content.Context;
import android.widget.FrameLayout;

public class MobileRTCVideoView extends FrameLayout {
    private final MobileRTCVideoViewManager mManager = new MobileRTCVideoViewManager();

    public MobileRTCVideoView(Context context) {
        super(context);
    }

    public MobileRTCVideoViewManager getVideoViewManager() {
        return mManager;
    }
}
