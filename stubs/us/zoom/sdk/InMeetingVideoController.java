// Stand-in for the meeting SDK's video controller (no registry serves the SDK): the local video
// state of the in-memory meeting, on the cameras that the device's CameraManager lists.
package us.zoom.sdk;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Unlike the real SDK, this stub opens no camera and sends no video. It reads camera ids from
 * CameraManager, but the chosen camera, the rotation and the sending state are only fields, and
 * rotateMyVideo stores any value and returns true.
 */
public class InMeetingVideoController {
    private final InMeetingService mService;
    private final ZoomSDK mSdk;
    private String mSelectedCameraId = "";
    private int mRotation = 0;

    InMeetingVideoController(InMeetingService service, ZoomSDK sdk) {
        mService = service;
        mSdk = sdk;
    }

    private List<String> cameraIds() {
        Context context = mSdk.getContext();
        try {
            return context == null ? new ArrayList<>()
                    : Arrays.asList(context.getSystemService(CameraManager.class).getCameraIdList());
        } catch (CameraAccessException e) {
            return new ArrayList<>();
        }
    }

    public boolean rotateMyVideo(int rotation) {
        mRotation = rotation;
        return true;
    }

    /** Host side: the rotation last applied to the local video. */
    public int getMyVideoRotation() {
        return mRotation;
    }

    public boolean canSwitchCamera() {
        return mService.isInMeeting() && cameraIds().size() > 1;
    }

    public List<CameraDevice> getCameraDeviceList() {
        List<CameraDevice> devices = new ArrayList<>();
        for (String id : cameraIds()) {
            devices.add(new CameraDevice(id));
        }
        return devices;
    }

    public boolean switchCamera(String deviceId) {
        if (!canSwitchCamera() || !cameraIds().contains(deviceId)) {
            return false;
        }
        mSelectedCameraId = deviceId;
        return true;
    }

    public boolean switchToNextCamera() {
        List<String> ids = cameraIds();
        return !ids.isEmpty() && switchCamera(ids.get((ids.indexOf(mSelectedCameraId) + 1) % ids.size()));
    }

    public String getSelectedCameraId() {
        return mSelectedCameraId;
    }

    public boolean isMyVideoMuted() {
        InMeetingUserInfo me = mService.getMyUserInfo();
        return me == null || !me.mVideoStatus.isSending();
    }

    public boolean canUnmuteMyVideo() {
        return mService.isInMeeting() && !cameraIds().isEmpty();
    }

    public MobileRTCSDKError muteMyVideo(boolean mute) {
        InMeetingUserInfo me = mService.getMyUserInfo();
        if (me == null || (!mute && !canUnmuteMyVideo())) {
            return MobileRTCSDKError.SDKERR_WRONG_USAGE;
        }
        if (!mute && mSelectedCameraId.isEmpty()) {
            mSelectedCameraId = cameraIds().get(0);
        }
        me.mVideoStatus.mSending = !mute;
        mService.mListeners.fire(listener -> listener.onUserVideoStatusChanged(me.getUserId(),
                mute ? InMeetingServiceListener.VideoStatus.Video_OFF : InMeetingServiceListener.VideoStatus.Video_ON));
        return MobileRTCSDKError.SDKERR_SUCCESS;
    }
}
