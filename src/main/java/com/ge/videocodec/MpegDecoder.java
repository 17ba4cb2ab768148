/*
 * Bridges Qt native code to VideoController in raw-byte mode: openDecoder builds the controller
 * once with SurfaceType.NONE and a listener that hands media details, timestamps and RGBA frames
 * to native methods. The listener's frame and preparation callbacks check mClosedStatus while
 * holding its lock, and close sets the flag under the same lock, so a callback already running
 * finishes before close proceeds. play, pause, seek and release simply forward to the controller
 * when one exists. seek converts milliseconds to the microseconds the controller takes.
 */
package com.ge.videocodec;

import android.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;

import org.qtproject.qt.android.QtNative;

public final class MpegDecoder {
    private static final String TAG = MpegDecoder.class.getSimpleName();

    /**
     * Multiplier from milliseconds to microseconds for seek.
     */
    private final int MILLISECOND = 1000;

    private VideoController mController;
    /**
     * Both the closed flag and the lock shared by the callbacks and close.
     */
    private AtomicBoolean mClosedStatus = new AtomicBoolean(false);

    public MpegDecoder() {
    }

    /**
     * Returns true when setMedia and prepareMedia do not throw; the outcome of preparation arrives
     * later through onMediaPrepared or onError. A controller left from an earlier open is reused.
     */
    public boolean openDecoder(String source) {
        try {
            if (mController == null) {
                mController = new VideoController();
                mController.configure(QtNative.activity(), VideoController.SurfaceType.NONE, null, false, new FrameListener() {
                    @Override
                    public void onSeek(VideoFrame data) {
                        synchronized (mClosedStatus) {
                            if (!mClosedStatus.get()) {
                                handleBufferFrame(true, data);
                            }
                        }
                    }

                    @Override
                    public void onFrameReceived(VideoFrame data) {
                        synchronized (mClosedStatus) {
                            if (!mClosedStatus.get()) {
                                handleBufferFrame(false, data);
                            }
                        }
                    }

                    @Override
                    public void onMediaPrepared(MediaDetails media) {
                        synchronized (mClosedStatus) {
                            if (!mClosedStatus.get()) {
                                Log.d(TAG, "onMediaPrepared()..WIDTH=" + media.videoWidth + ",HEIGHT=" + media.videoHeight);
                                handleMediaData(media);
                            }
                        }
                    }

                    @Override
                    public void onError(ErrorMessage msgObj) {
                        Log.d(TAG, "onError()..=" + msgObj.message);
                        onDecodeError(msgObj.reason, msgObj.message);
                    }
                });
            }
            // Cleared before preparing so that the callbacks of this media reach the native side.
            mClosedStatus.set(false);
            mController.setMedia(source);
            mController.prepareMedia();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public void play() {
        if (mController != null) {
            Log.d(TAG, "Java play()");
            mController.play();
        } else {
            Log.e(TAG, "Java play() error");
        }
    }

    public void pause() {
        if (mController != null) {
            Log.d(TAG, "Java pause()");
            mController.pause();
        } else {
            Log.e(TAG, "Java pause() error");
        }
    }

    /**
     * Fractions of a millisecond are truncated: 1500.7 becomes 1500 ms, passed on as 1,500,000 us.
     */
    public void seek(double time) {
        if (mController != null) {
            long timeMs = (long) time;
            Log.d(TAG, "Java Seek=" + timeMs);
            mController.seek(timeMs * MILLISECOND);
        } else {
            Log.e(TAG, "Java seek() error");
        }
    }

    /**
     * Sets the flag under the lock so no callback passes its check while the controller stops;
     * afterwards the flag and the return value both become what stop reports, and the controller
     * is dropped, so later calls only log errors.
     */
    public boolean close() {
        synchronized (mClosedStatus) {
            mClosedStatus.set(true);
            if (mController != null) {
                Log.d(TAG, "Java close()");
                mClosedStatus.set(mController.stop());
            }
            mController = null;
            return mClosedStatus.get();
        }
    }

    public void release() {
        if (mController != null) {
            Log.d(TAG, "Java release()");
            mController.release();
        } else {
            Log.e(TAG, "Java release() error");
        }
    }

    /**
     * Acts only while the Qt activity is alive; marks the controller prepared, sends size,
     * rotation and duration, then unboxes the timestamp list into a long array for the native
     * call.
     */
    private void handleMediaData(MediaDetails media) {
        if (QtNative.activity() != null && !QtNative.activity().isFinishing() &&
                !QtNative.activity().isDestroyed()) {
            mController.SetPrepared();
            onVideoDetails(media.videoWidth, media.videoHeight, media.rotation, media.duration);

            long[] timeStamps = new long[media.timeStamps.size()];
            for (int i = 0; i < media.timeStamps.size(); i++) {
                timeStamps[i] = media.timeStamps.get(i);
            }
            onVideoTimeStamps(timeStamps);

        } else {
            Log.e(TAG, "Java handleMediaData() Qt env is null");
        }
    }


    /**
     * Frames without pixel data, such as those skipped while paused, are dropped; the array sent
     * is the codec's reused RGBA buffer, so its contents change at the next conversion.
     */
    private void handleBufferFrame(boolean isSeek, VideoFrame frame) {
        if (QtNative.activity() != null && !QtNative.activity().isFinishing() &&
                !QtNative.activity().isDestroyed()) {

            try {
                if (frame != null && frame.data != null) {
                    onVideoByteBuffer(isSeek, frame.data, frame.time);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            Log.e(TAG, "Java handleMediaData() Qt env is null");
        }
    }

    /**
     * These native methods are synchronized on this decoder, so only one of them runs at a time;
     * the duration is in ms while frame times and timestamps stay in microseconds.
     */
    private synchronized native void onVideoDetails(int width, int height, int rotation, long durationsMs);

    private synchronized native void onVideoByteBuffer(boolean isSeek, byte[] frame, long timeStamps) throws Exception;

    private synchronized native void onDecodeError(int code, String error);

    private synchronized native void onVideoTimeStamps(long[] timeStamps);
}
