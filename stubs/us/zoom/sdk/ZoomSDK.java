// Stand-in for the meeting SDK's entry point (no registry serves the SDK): a plain in-memory meeting
// that lets the remote sharing code run. It answers each call from its state and fires the
// listener callbacks on the main looper, as the real SDK would.
package us.zoom.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class ZoomSDK {
    /** Initialize result for a missing token. */
    public static final int ERROR_INVALID_ARGUMENTS = 1;

    private static ZoomSDK sInstance;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final MeetingSettingsHelper mSettingsHelper = new MeetingSettingsHelper();
    private final InMeetingService mInMeetingService = new InMeetingService(this);
    private final MeetingService mMeetingService = new MeetingService(this, mInMeetingService);
    private Context mContext;
    private boolean mInitialized = false;

    public static synchronized ZoomSDK getInstance() {
        if (sInstance == null) {
            sInstance = new ZoomSDK();
        }
        return sInstance;
    }

    public boolean isInitialized() {
        return mInitialized;
    }

    public void initialize(Context context, final ZoomSDKInitializeListener listener, ZoomSDKInitParams params) {
        mContext = context;
        final int error = isPresent(params.jwtToken) ? 0 : ERROR_INVALID_ARGUMENTS;
        mInitialized = (error == 0);
        post(() -> listener.onZoomSDKInitializeResult(error, 0));
    }

    public MeetingService getMeetingService() {
        return mInitialized ? mMeetingService : null;
    }

    public InMeetingService getInMeetingService() {
        return mInMeetingService;
    }

    public MeetingSettingsHelper getMeetingSettingsHelper() {
        return mSettingsHelper;
    }

    Context getContext() {
        return mContext;
    }

    void post(Runnable callback) {
        mMainHandler.post(callback);
    }

    static boolean isPresent(String value) {
        return value != null && !value.isEmpty();
    }
}
