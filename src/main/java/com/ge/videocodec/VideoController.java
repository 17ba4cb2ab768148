/*
 * Wraps a VideoHandler background thread for the client: configure starts the thread, and the
 * other calls pass work to it as queued messages. Results come back as messages posted to a
 * main-looper Handler, which turns them into FrameListener callbacks. stop blocks the caller until
 * the background thread has stopped its codec, then clears the configured state so configure can
 * run again.
 */
package com.ge.videocodec;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;
import android.view.Surface;

public class VideoController {
    private static final String TAG = VideoController.class.getSimpleName();
    /**
     * Messages posted to the UI handler
     */
    public static final int UI_MSG_GET_MEDIA_INFO = 1;
    public static final int UI_MSG_GET_FRAME = 2;
    public static final int UI_MSG_SEEK_FRAME = 3;
    public static final int UI_MSG_ON_ERROR = 4;

    /**
     * Created at the start of stop and cleared at its end; the handler thread notifies it once the
     * codec is stopped.
     */
    private Object mReleaseSyncLock;

    public enum SurfaceType {
        NATIVE,
        BUFFER_TEXTURE,
        NONE
    }

    private VideoHandler mCineHandler;
    private boolean mConfigured;
    private FrameListener mCallBack;

    /**
     * Bound to the main looper, so listener callbacks run on the main thread; a message that
     * arrives while no listener is set is dropped.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message inputMessage) {
            switch (inputMessage.what) {
                case UI_MSG_GET_FRAME:
                    VideoFrame frame = (VideoFrame) inputMessage.obj;
                    if (mCallBack != null) {
                        mCallBack.onFrameReceived(frame);
                    }
                    break;
                case UI_MSG_GET_MEDIA_INFO:
                    MediaDetails mediaDetails = (MediaDetails) inputMessage.obj;
                    if (mCallBack != null) {
                        mCallBack.onMediaPrepared(mediaDetails);
                    }
                    break;
                case UI_MSG_SEEK_FRAME:
                    VideoFrame seekFrame = (VideoFrame) inputMessage.obj;
                    if (mCallBack != null) {
                        mCallBack.onSeek(seekFrame);
                    }
                    break;
                case UI_MSG_ON_ERROR:
                    ErrorMessage errorMessage = (ErrorMessage) inputMessage.obj;
                    if (mCallBack != null) {
                        mCallBack.onError(errorMessage);
                    }
                    break;
            }
        }
    };

    /**
     * A second call while configured is ignored with a warning. The codec and its surface are set
     * up on this thread inside the VideoHandler constructor, and start creates the thread's
     * message Handler that every later call posts to.
     */
    public void configure(Context context, final SurfaceType surfaceType,
                          Surface surface, boolean playFps, FrameListener callBack) {
        if (mConfigured) {
            Log.w(TAG, "Already Configured");
            return;
        }
        Log.d(TAG, "config...");
        mCallBack = callBack;
        mCineHandler = new VideoHandler("MelodyFrameThread",
                Process.THREAD_PRIORITY_AUDIO,
                context, surface, surfaceType, playFps, mHandler);
        mCineHandler.start();
        mConfigured = true;
    }

    public void setMedia(String path) {
        if (!mConfigured) {
            throw new IllegalStateException("Cannot set path before configure");
        }
        if (path == null) {
            throw new IllegalStateException("Video path cannot be null");
        }
        mCineHandler.initializeMedia(path);
    }

    /**
     * Unlike setMedia, this and the other forwarding methods use mCineHandler unchecked, so they
     * need configure first and no stop since.
     */
    public void prepareMedia() {
        mCineHandler.prepareMedia();
    }

    public void play() {
        Log.d(TAG, "play called.");
        mCineHandler.startPlaying();
    }

    /**
     * The lock is handed over before stopAll and held while it runs, so the handler thread cannot
     * take it to notify until wait here has released it. When stopAll returns false because the
     * thread is not alive, no wait happens and false is returned.
     */
    public boolean stop() {
        boolean released = false;
        if (mCineHandler != null) {
            mReleaseSyncLock = new Object();
            mCineHandler.setLockObject(mReleaseSyncLock);
            synchronized (mReleaseSyncLock) {
                try {
                    released = mCineHandler.stopAll();
                    mCineHandler = null;
                    if (released) {
                        mReleaseSyncLock.wait();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            mReleaseSyncLock = null;
        }
        mCineHandler = null;
        mConfigured = false;

        return released;
    }

    /**
     * Unlike stop, this does not wait, quit the thread or clear mConfigured; the thread stays
     * alive with its codec stopped.
     */
    public void release() {
        if (mCineHandler != null) {
            mCineHandler.release();
        }
    }

    public void pause() {
        mCineHandler.pause();
    }

    public void seek(long time) {
        mCineHandler.seekTo(time);
    }
    /**
     * Marks the media prepared; play queues playback only after this call.
     */
    public void SetPrepared() {
        mCineHandler.SetPrepared();
    }

}
