// Stand-in for the meeting SDK's user info (no registry serves the SDK): one user of the in-memory
// meeting, with the audio and video state that the controllers change.
package us.zoom.sdk;

public class InMeetingUserInfo {
    public static class AudioStatus {
        boolean mMuted = false;

        public boolean isMuted() {
            return mMuted;
        }
    }

    public static class VideoStatus {
        boolean mSending = false;

        public boolean isSending() {
            return mSending;
        }
    }

    private final long mUserId;
    private final String mUserName;
    final boolean mHost;
    final AudioStatus mAudioStatus = new AudioStatus();
    final VideoStatus mVideoStatus = new VideoStatus();

    InMeetingUserInfo(long userId, String userName, boolean host) {
        mUserId = userId;
        mUserName = userName;
        mHost = host;
    }

    public long getUserId() {
        return mUserId;
    }

    public String getUserName() {
        return mUserName;
    }

    public AudioStatus getAudioStatus() {
        return mAudioStatus;
    }

    public VideoStatus getVideoStatus() {
        return mVideoStatus;
    }
}
