// Stand-in for the meeting SDK's annotation controller (no registry serves the SDK): annotations
// on the local screen share of the in-memory meeting, which draws none.
package us.zoom.sdk;

public class InMeetingAnnotationController {
    public interface InMeetingAnnotationListener {
        void onAnnotationSupportChanaged(int shareUserId, boolean support);
    }

    private final InMeetingService mService;
    private final Listeners<InMeetingAnnotationListener> mListeners = new Listeners<>();

    InMeetingAnnotationController(InMeetingService service) {
        mService = service;
    }

    public void addListener(InMeetingAnnotationListener listener) {
        mListeners.add(listener);
    }

    public void removeListener(InMeetingAnnotationListener listener) {
        mListeners.remove(listener);
    }

    public MobileRTCSDKError disableViewerAnnotation(boolean disable) {
        return mService.isInMeeting() ? MobileRTCSDKError.SDKERR_SUCCESS : MobileRTCSDKError.SDKERR_WRONG_USAGE;
    }

    /** Only a running screen share has annotations to clear. */
    public MobileRTCSDKError clear() {
        return mService.getInMeetingShareController().isSharingScreen()
                ? MobileRTCSDKError.SDKERR_SUCCESS : MobileRTCSDKError.SDKERR_WRONG_USAGE;
    }
}
