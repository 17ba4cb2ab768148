/*
 * Runs all codec work on its own HandlerThread: the public methods only post messages, and
 * handleMessage sends each one to a private step that drives the MpegCodec and posts results or
 * errors to the controller's callback handler. Playback is a MSG_LOOP message that requeues
 * itself: each pass decodes one frame, posts it, releases its buffer and, unless paused, schedules
 * the next pass from the frame delay. mCurrentState and mIsPaused are shared with the caller's
 * thread and gate looping, playing and preparing. The order these checks allow is initialize,
 * prepare, SetPrepared, then play, seek and pause; stopAll ends the thread.
 */
package com.ge.videocodec;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

public class VideoHandler extends HandlerThread implements Handler.Callback, IFrameHandler {
    private static final String TAG = VideoHandler.class.getSimpleName();

    /**
     * Codes for this thread's own queue, separate from the UI_MSG codes posted to the callback
     * handler.
     */
    private static final int MSG_INITIALIZE = 10;
    private static final int MSG_PREPARE = 20;
    private static final int MSG_SEEK_FRAME = 30;
    private static final int MSG_PLAY = 40;
    private static final int MSG_LOOP = 50;
    private static final int MSG_PAUSE = 60;
    private static final int MSG_STOP = 70;
    private static final int MSG_RELEASE = 80;

    private enum State {
        INITIALIZED,
        PREPARING,
        PREPARED,
        RELEASING,
        RELEASED,
        ERROR
    }

    private Handler mHandler;

    /** Volatile because stop and release set it from the caller's thread. */
    private volatile State mCurrentState;

    private MpegCodec mCodec;

    private Handler mCallBackHandler;

    /**
     * Subtracted from each positive frame delay, and used alone as the wait when the delay is
     * zero.
     */
    private final int DELTA = 2; // 2 ms.

    /**
     * When true, passes are paced by the codec's fixed delay; otherwise by getNextFrameSync for
     * the last frame's time.
     */
    private boolean mPlayFps;

    /**
     * Atomic because pauseInternally runs both on this thread and on the caller's thread through
     * stopAll and release.
     */
    private AtomicBoolean mIsPaused = new AtomicBoolean(false);

    private Object mReleaseSyncLock;

    @SuppressWarnings("ResourceType")
    public VideoHandler(String name, int priority) {
        super(name, priority);
    }

    public VideoHandler(String name, int priority,
                       Context context, Surface surface,
                       VideoController.SurfaceType surfaceType, boolean playFps,
                       Handler callBackHandler) {
        this(name, priority);
        mCodec = new MpegCodec(this);
        mCodec.configureSurface(context, surfaceType, surface);
        mCallBackHandler = callBackHandler;
        mPlayFps = playFps;
    }

    @Override
    public synchronized void start() {
        super.start();
        mHandler = new Handler(getLooper(), this);
        Log.d(TAG, "VideoHandler started");
    }

    public void initializeMedia(String path) {
        mHandler.sendMessage(mHandler.obtainMessage(MSG_INITIALIZE, path));
    }

    /*Prepare media....*/
    public void prepareMedia() {
        mHandler.sendEmptyMessage(MSG_PREPARE);
    }

    /**
     * Drops a seek still waiting in the queue, so rapid seeks collapse to the newest one; the time
     * is boxed as a Long and unboxed in handleMessage.
     */
    public void seekTo(long time) {
        if (mHandler.hasMessages(MSG_SEEK_FRAME)) {
            mHandler.removeMessages(MSG_SEEK_FRAME);
            Log.d(TAG, "seekTo()-->Previous removing");
        }
        mHandler.sendMessage(mHandler.obtainMessage(MSG_SEEK_FRAME, time));
    }

    public void startPlaying() {
        // PREPARED is set only by SetPrepared, so play is dropped with a warning until the client
        // calls it.
        if (mCurrentState == State.PREPARED) {
            mHandler.sendEmptyMessage(MSG_PLAY);
        } else {
            Log.w(TAG, "startPlaying()-->Client call method before media prepared");
        }
    }

    public void pause() {
        mHandler.sendEmptyMessage(MSG_PAUSE);
    }

    public void setLockObject(Object object) {
        mReleaseSyncLock = object;
    }

    /**
     * Stop the mCodec
     * */
    public boolean stopAll() {
        // A thread that was never started or has already quit gets no MSG_STOP, and false tells
        // the controller not to wait.
        if (!isAlive()) return false;

        //1. Pause the loop First.
        pauseInternally();

        // RELEASING makes a loop pass return before decoding and a queued prepare return without
        // effect.
        mCurrentState = State.RELEASING;
        //2. release the Media in Handler Thread.
        mHandler.sendEmptyMessage(MSG_STOP);
        mIsPaused.set(false);
        return true;
    }

    /**
     * Stops the codec as stopAll does, but leaves the thread running and notifies no lock.
     */
    public void release() {
        //1. Pause the loop First.
        pauseInternally();

        mCurrentState = State.RELEASING;
        //2. release the Media in Handler Thread.
        mHandler.sendEmptyMessage(MSG_RELEASE);
        mIsPaused.set(false);
    }

    @Override
    public boolean handleMessage(Message message) {
        switch (message.what) {
            case MSG_INITIALIZE:
                setMedia((String) message.obj);
                break;
            case MSG_PREPARE:
                getMediaDetails();
                break;
            case MSG_SEEK_FRAME:
                long time = ((Number)message.obj).longValue();
                seekFrame(time);
                break;
            case MSG_PLAY:
                playInternally();
                break;
            case MSG_LOOP:
                loopMessage();
                break;
            case MSG_PAUSE:
                pauseInternally();
                break;
            case MSG_STOP:
                stopCodec();
                break;
            case MSG_RELEASE:
                releaseCodec();
                break;
            default:
                break;
        }

        // Returning false lets the Handler's own handleMessage also run, which does nothing for
        // these codes.
        return false;
    }

     private void setMedia(String path) {
        if (mCodec == null) {
            Log.w(TAG, "Codec is null");
            return;
        }
        try {
            mCodec.setMediaSource(path);
            // INITIALIZED is the state getMediaDetails needs next; a failure sets ERROR and
            // reports through onError instead.
            mCurrentState = State.INITIALIZED;
            Log.w(TAG, "setMedia().. Inited.........");
        }catch (IOException e) {
            e.printStackTrace();
            mCurrentState = State.ERROR;
            dispatchErrorMessage(ErrorMessage.ERROR_SET_MEDIA,
                    e.getMessage().toLowerCase());
        }
    }

    private void dispatchErrorMessage(int reason, String message) {
        ErrorMessage msg = new ErrorMessage();
        msg.message = message ;
        msg.reason = reason;
        // Posted to the callback handler, so onError runs on that handler's thread.
        Message callBackMessage = Message.obtain(mCallBackHandler);
        callBackMessage.obj = msg;
        callBackMessage.what = VideoController.UI_MSG_ON_ERROR;
        mCallBackHandler.sendMessage(callBackMessage);
    }

    private void getMediaDetails() {
        if (mCodec == null) {
            Log.e(TAG, "Codec is null");
            return;
        }

        // A media that failed to load has already been reported through onError, and one that is
        // being released is not prepared; neither must end this thread with the exception below.
        if (mCurrentState == State.ERROR || mCurrentState == State.RELEASING) {
            return;
        }

        // Only INITIALIZED passes. Anything else is reported through onError, as an exception
        // would end this thread.
        if (mCurrentState != State.INITIALIZED ||
                mCurrentState == State.PREPARING) {
            dispatchErrorMessage(ErrorMessage.ERROR_MEDIA_DETAILS, "preparemedia cannot be done before initilized state or already previous media in process");
            return;
        }

        try {
            // PREPARING turns a second prepare into an error until SetPrepared moves the state on;
            // the details reach the client as UI_MSG_GET_MEDIA_INFO.
            mCurrentState = State.PREPARING;
            MediaDetails details = mCodec.getMediaDetails();
            Message message = Message.obtain(mCallBackHandler);
            message.obj = details;
            message.what = VideoController.UI_MSG_GET_MEDIA_INFO;
            mCallBackHandler.sendMessage(message);
        } catch (Exception e) {
            e.printStackTrace();
            mCurrentState = State.ERROR;
            // Some exceptions carry no message.
            dispatchErrorMessage(ErrorMessage.ERROR_MEDIA_DETAILS,
                    String.valueOf(e.getMessage()).toLowerCase());
        }
    }

    private void seekFrame(long time) {
        if (mCodec == null) {
            Log.w(TAG, "Codec is null");
            return;
        }
        boolean resume = false;
        // Pauses so no queued MSG_LOOP decodes between the seek and its frame. Afterwards the paused
        // flag is restored, and playback that was looping goes on from the sought frame.
        boolean looping = mHandler.hasMessages(MSG_LOOP);
        if (!mIsPaused.get()) {
            pauseInternally();
            resume = true;
        }
        long before = SystemClock.elapsedRealtime();
        VideoFrame frame = mCodec.seek(time);
        if (frame != null) {
            long after = SystemClock.elapsedRealtime();
            // Time spent in the codec's seek, in milliseconds.
            frame.timeTaken = after - before;
            Message msg = Message.obtain(mCallBackHandler);
            msg.obj = frame;
            msg.what = VideoController.UI_MSG_SEEK_FRAME;
            mCallBackHandler.sendMessage(msg);
        } else {
            dispatchErrorMessage(ErrorMessage.ERROR_SEEK_FRAME,
                    "Seek Frame is null");
        }

        if (resume) {
            resumeInternally();
            if (looping) {
                mHandler.sendEmptyMessage(MSG_LOOP);
            }
        }
    }

    private void pauseInternally() {
        // Removing queued loop messages stops playback at once; the flag stops a pass already
        // running from queuing another.
        clearMessages();
        mIsPaused.set(true);
    }

    private void resumeInternally() {
        clearMessages();
        mIsPaused.set(false);
    }

    private void playInternally() {
        mIsPaused.set(false);
        // Playing from the end rewinds first, and the first pass runs right here instead of after
        // a delay.
        if (mCodec.isOutputEOS()) {
            mCodec.seekToFirst();
        }
        loopMessage();
    }

    private void loopMessage() {
        clearMessages();
        if (mCurrentState == State.RELEASING || mCurrentState == State.RELEASED) return;
        long ts = 0;
        long timeTaken = 0;
        long before = SystemClock.elapsedRealtime();
        // At end of stream this pass rewinds and posts no frame, leaving ts and timeTaken at 0 for
        // the delay below.
        if (mCodec.isOutputEOS()) {
            //Start from beginning.
            mCodec.seekToFirst();
        } else {
            VideoFrame frame = mCodec.getCurrentFrame();
            // A surface-mode frame has no data: it is drawn by the codec on release.
            if (frame != null && (frame.data != null || mCodec.doRender())) {
                long after = SystemClock.elapsedRealtime();
                timeTaken = (after - before);
                ts = frame.time;
                frame.timeTaken = timeTaken;
                Message message = Message.obtain(mCallBackHandler);
                message.obj = frame;
                message.what = VideoController.UI_MSG_GET_FRAME;
                mCallBackHandler.sendMessage(message);

                // The buffer goes back to the codec right after posting, drawn onto its Surface in
                // NATIVE and BUFFER_TEXTURE modes.
                mCodec.releaseFrame(frame.index, mCodec.doRender());
            }
        }

        if (!mIsPaused.get()) {
            // queue another frame-display event for playback to continue
            long delay = mPlayFps ? mCodec.getDelay() : mCodec.getNextFrameSync(ts);
            long extra = delay - timeTaken;
            // A zero delay waits DELTA ms; a positive one waits what is left after decoding, less
            // DELTA (33 ms delay, 5 ms decode: 33 - 5 - 2 = 26 ms); a negative one queues the next
            // pass at once. A negative remainder also runs at once, as Handler treats negative
            // delays as 0.
            if (delay == 0) {
                mHandler.sendEmptyMessageDelayed(MSG_LOOP, DELTA);
            }  else if (delay > 0){
                mHandler.sendEmptyMessageDelayed(MSG_LOOP, extra - DELTA);
            } else {
                mHandler.sendEmptyMessage(MSG_LOOP);
            }
        } else {
            Log.d(TAG, "loopMessage()--Paused State..");
        }
    }

    /**
     * Only loop messages: a queued play or pause is the client's and still runs.
     */
    private void clearMessages() {
        mHandler.removeMessages(MSG_LOOP);
    }

    private void releaseCodec() {
        // Stops the codec but not the thread; later loop passes return at once on RELEASED.
        clearMessages();
        if (mCodec != null) {
            mCodec.stop();
        }
        mCurrentState = State.RELEASED;
    }

    private void stopCodec() {
        // quit ends the looper once this message returns, dropping anything still queued.
        interrupt();
        quit();
        if (mCodec != null) {
            mCodec.stop();
        }
        if (mReleaseSyncLock != null) {
            // Notifying under the lock wakes the controller's stop, which waits after stopAll
            // returns true.
            synchronized (mReleaseSyncLock) {
                mReleaseSyncLock.notify();
                mReleaseSyncLock = null;
            }
        }
        mCurrentState = State.RELEASED;
    }

    @Override
    public boolean getPauseState() {
        return mIsPaused.get();
    }

    /**
     * The only place PREPARED is set; it runs on the client's thread through the controller, not
     * as a queued message.
     */
    public void SetPrepared() {
        mCurrentState = State.PREPARED;
        Log.w(TAG, "getMediaDetails.. Prepared.........");
    }

}
