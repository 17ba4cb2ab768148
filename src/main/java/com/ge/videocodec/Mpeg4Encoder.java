/*
 * Encodes caller-filled frames of 32-bit pixels, one at a time, into an H.264 or HEVC track of an
 * MP4 file. OpenEncoder takes the size, file and bit rate, builds the encoder, its input surface
 * and the muxer, and keeps a bitmap whose pixel bytes the caller fills through GetRGBArray. Each
 * EncodeFrame starts a thread that copies those bytes into the bitmap, draws it onto the encoder
 * surface and drains output until one sample is muxed. A one-permit semaphore ties these together:
 * MutexAcquire takes it before a frame, the encode thread returns it, and ReleaseEncoder, run by
 * OpenEncoder and FinalizeWrite, waits for it before teardown.
 */
package com.ge.videocodec;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.Semaphore;

public class Mpeg4Encoder {
    private static final String TAG = "Mpeg4Encoder";
    private final static String H264_MIME = "video/avc";
    private final static String HEVC_MIME = "video/hevc";
    private final static int IFRAME_INTERVAL = 1;
    /**
     * How long each dequeueOutputBuffer call waits for output, in microseconds: 50,000 µs is 50
     * ms.
     */
    private final static int TIMEOUT_USEC = 50000;

    /**
     * Static, kept from the last OpenEncoder so the next call can tell whether the bitmap and
     * buffer still fit.
     */
    private static int mWidth;
    private static int mHeight;
    /**
     * Backing array of mBufferForFrame, so bytes the caller writes here are what EncodeTask copies
     * into the bitmap, four bytes per pixel.
     */
    private static byte[] mRGB;
    private boolean mUseHevc = false;
    private int mFrameRate = 20;
    private int mBitRate = 3000000;
    /**
     * Presentation time in microseconds for the next frame, written by EncodeFrame and read by the
     * encode thread when it runs.
     */
    private long mTimeStamp = 0;

    private MediaCodec mEncoder = null;
    private Surface mSurface;
    private Canvas mCanvas;
    private Paint mPaint;
    private MediaMuxer mMuxer = null;
    private static String mFileName;
    /**
     * Samples may only be written, and stop only called, after the format change has added the
     * track and started the muxer.
     */
    private boolean mMuxerStarted = false;
    private int mTrackIndex = -1;
    MediaCodec.BufferInfo mInfo = new MediaCodec.BufferInfo();
    /**
     * One permit shared by MutexAcquire, EncodeTask and ReleaseEncoder, so teardown cannot run
     * while a frame is still being encoded.
     */
    private static Semaphore mutex = new Semaphore(1);
    private Bitmap mBmpframe = null;
    private ByteBuffer mBufferForFrame = null;

    private static Mpeg4Encoder mInstance = null;

    /**
     * Gets the instance.
     *
     * @return the instance
     */
    public static Mpeg4Encoder getInstance() {
        if (mInstance == null) {
            synchronized (Mpeg4Encoder.class) {
                if (mInstance == null) {
                    mInstance = new Mpeg4Encoder();
                }
            }
        }

        return mInstance;
    }

    public static byte[] GetRGBArray() {
        return mRGB;
    }

    /**
     * Blocks until the single permit is free; the encode thread started by the next EncodeFrame
     * releases it when done, so each EncodeFrame is meant to follow one MutexAcquire.
     */
    public boolean MutexAcquire() {
        try {
            mutex.acquire();
        } catch (Exception e) {
            Log.e(TAG, "MutexAcquire exception: " + e.toString());
        }
        return true;
    }

    public void SetUseHevc(boolean useHevc) {
        mUseHevc = useHevc;
    }

    public boolean OpenEncoder(String fileName, int width, int height, int bitRate) {
        // Waits for a frame still being encoded before its buffers are recycled.
        ReleaseEncoder();
        // On a size change the old bitmap and buffer are dropped and reallocated below; the test
        // uses the previous size, so it must precede the assignments.
        if ((mBmpframe != null)
                && ((mWidth != width)
                || (mHeight != height))) {
            mBmpframe.recycle();
            mBmpframe = null;
            mRGB = null;
            ((Buffer) mBufferForFrame).clear();
            mBufferForFrame = null;
        }
        mWidth = width;
        mHeight = height;
        mFileName = fileName;
        mBitRate = bitRate;
        PrepareEncoder();
        if (mBmpframe == null) {
            mBmpframe = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
        }
        if (mBufferForFrame == null) {
            // ARGB_8888 takes four bytes per pixel, so 640 by 480 gives 1,228,800 bytes, exactly
            // what copyPixelsFromBuffer needs to fill the bitmap.
            mBufferForFrame = ByteBuffer.allocate(mWidth * mHeight * 4);
            mRGB = mBufferForFrame.array();
        }
        return true;
    }

    /**
     * time is in milliseconds; 1000L makes the product a long, so 2,500,000 ms becomes
     * 2,500,000,000 µs instead of overflowing an int.
     */
    public boolean EncodeFrame(int time) {
        // multiply milliseconds by 1000 to get the presentation time in microseconds
        long presentationTimeUs = time * 1000L;

        try {
            mTimeStamp = presentationTimeUs;
            // Encoding runs off the calling thread, so this returns before the frame is written;
            // the thread releases the semaphore when it finishes or fails.
            Thread thread = new Thread(new EncodeTask());
            thread.start();
        } catch (Exception e) {
            Log.e(TAG, "EncodeFrame EncodeTask exception: " + e.toString());
        }

        return true;
    }

    /**
     * Pushes one bitmap through the encoder and blocks until one non-empty encoded sample has been
     * written to the muxer with pts as its time.
     */
    private void Encode(Bitmap bitmap, long pts) {
        boolean loop = true;
        // lock canvas using all of the surface area
        mCanvas = mSurface.lockCanvas(null);

        // draw bitmap onto frame of Mpeg4Encoder
        mCanvas.drawBitmap(bitmap, 0, 0, mPaint);

        // unlock canvas and post latest results to encoder
        mSurface.unlockCanvasAndPost(mCanvas);

        ByteBuffer[] encoderOutputBuffers = mEncoder.getOutputBuffers();
        // loop until an encoded frame has been written to the muxer
        while (loop) {
            int encoderStatus = mEncoder.dequeueOutputBuffer(mInfo, TIMEOUT_USEC);
            if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // timeout occurred, try again
                Log.d(TAG, "no output from encoder available (yet) time: " + pts/1000);
                continue;
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                encoderOutputBuffers = mEncoder.getOutputBuffers();
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // first index of MediaCodec should return MediaFormat change
                // make sure we do not receive twice
                if (mMuxerStarted) {
                    throw new RuntimeException("format changed twice");
                }

                MediaFormat newFormat = mEncoder.getOutputFormat();

                // configure mTrackIndex
                mTrackIndex = mMuxer.addTrack(newFormat);
                // tell mMuxer that we are ready to go and start mMuxer
                mMuxer.start();
                mMuxerStarted = true;
            } else if (encoderStatus < 0) {
                // not sure what the issue is if we get here, just log it and continue
                Log.w(TAG, "unexpected result from encoder.dequeueOutputBuffer: " +
                        encoderStatus);
            } else {
                // ensure muxer has started
                if (mMuxerStarted) {
                    ByteBuffer encodedData = encoderOutputBuffers[encoderStatus];
                    if (encodedData == null) {
                        throw new RuntimeException("encoderOutputBuffer " + encoderStatus +
                                " was null");
                    }
                    // codec config data is not written as a sample
                    if ((mInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        // Zeroing the size makes the size check below skip writing this buffer,
                        // while it is still handed back to the codec.
                        mInfo.size = 0;
                    }
                    if (mInfo.size != 0) {
                        // check if muxer has started
                        if (mMuxerStarted) {
                            // The encoder's own time is replaced with the time given to
                            // EncodeFrame, so frame spacing in the file follows the caller's
                            // clock.
                            mInfo.presentationTimeUs = pts;
                            mMuxer.writeSampleData(mTrackIndex, encodedData, mInfo);
                            // exit loop after writing to muxer
                            loop = false;
                        } else {
                            throw new RuntimeException("muxer hasn't started");
                        }
                    }

                    mEncoder.releaseOutputBuffer(encoderStatus, false);
                }
            }
        }
    }


    public boolean FinalizeWrite() {
        // release everything encoder
        ReleaseEncoder();
        return true;
    }

    /**
     * Starts from a video format at the current size and picks the best profile the codec lists:
     * High if any level is listed for it, else Main, else Baseline, each at the highest level
     * seen; with none, no profile or level is set.
     */
    private MediaFormat CreateAndConfigureMediaFormat(MediaCodec mediaCodec, String mime) {
        MediaCodecInfo.CodecProfileLevel[] profileLevels = mediaCodec.getCodecInfo().getCapabilitiesForType(mime).profileLevels;
        int codecProfile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
        int codecBaselineProfile = MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline;
        int codecMainProfile = MediaCodecInfo.CodecProfileLevel.AVCProfileMain;

        // Reference comparison, which holds because PrepareEncoder passes the HEVC_MIME constant
        // itself; with HEVC the 0 placeholders match no listed HEVC profile, so only Main levels
        // count.
        if (mime == HEVC_MIME) {
            codecProfile = 0;
            codecBaselineProfile = 0;
            codecMainProfile = MediaCodecInfo.CodecProfileLevel.HEVCProfileMain;
        }

        int high = 0;
        int main = 0;
        int baseline = 0;

        if (profileLevels != null) {
            for (int i = 0; i < profileLevels.length; i++) {
                // For example, entries High at level 512, High at 2048 and Main at 4096 give high
                // = 2048, and High is chosen below even though Main lists a higher level.
                if (profileLevels[i].profile == codecProfile) {
                    high = Math.max(high, profileLevels[i].level);
                } else if (profileLevels[i].profile == codecMainProfile) {
                    main = Math.max(main, profileLevels[i].level);
                } else if (profileLevels[i].profile == codecBaselineProfile) {
                    baseline = Math.max(baseline, profileLevels[i].level);
                }
            }
        }

        // create a MediaFormat with the output video mWidth and height
        MediaFormat format = MediaFormat.createVideoFormat(mime, mWidth, mHeight);

        // set output color format to surface instead of ByteBuffer
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);

        // set bit rate
        format.setInteger(MediaFormat.KEY_BIT_RATE, mBitRate);

        // set mFrameRate
        format.setInteger(MediaFormat.KEY_FRAME_RATE, mFrameRate);

        // force i frame interval to 1 second
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, IFRAME_INTERVAL);

        if (high > 0) {
            format.setInteger(MediaFormat.KEY_PROFILE, codecProfile);
            format.setInteger(MediaFormat.KEY_LEVEL, high);
        } else if (main > 0) {
            format.setInteger(MediaFormat.KEY_PROFILE, codecMainProfile);
            format.setInteger(MediaFormat.KEY_LEVEL, main);
        } else if (baseline > 0) {
            format.setInteger(MediaFormat.KEY_PROFILE, codecBaselineProfile);
            format.setInteger(MediaFormat.KEY_LEVEL, baseline);
        }

        Log.i(TAG, "Format: " + format);
        return format;

    }

    private static MediaCodecInfo SelectEncoderCodec(String mimeType) {
        MediaCodecList codecList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
        MediaCodecInfo[] mediaCodecInfos = codecList.getCodecInfos();

        for (int i = 0; i < mediaCodecInfos.length; i++) {
            MediaCodecInfo mediaCodecInfo = mediaCodecInfos[i];
            if (!mediaCodecInfo.isEncoder()) {
                continue;
            }

            String[] types = mediaCodecInfo.getSupportedTypes();
            for (int j = 0; j < types.length; j++) {
                if (types[j].equalsIgnoreCase(mimeType)) {
                    return mediaCodecInfo;
                }
            }
        }

        return null;
    }

    private void PrepareEncoder() {
        String mime = H264_MIME;

        if (mUseHevc) {
            MediaCodecInfo mediaCodecInfo = SelectEncoderCodec(HEVC_MIME);
            if (mediaCodecInfo != null) {
                mime = HEVC_MIME;
            }
        }

        try {
            mEncoder = MediaCodec.createEncoderByType(mime);
            MediaFormat mediaFormat = CreateAndConfigureMediaFormat(mEncoder, mime);

            // A null surface and crypto with the encode flag configure an encoder;
            // createInputSurface is only valid after configure and before start.
            mEncoder.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);


            mSurface = mEncoder.createInputSurface();
            mEncoder.start();

            // The muxer is created here but started only in Encode, once the encoder's output
            // format is known.
            mMuxer = new MediaMuxer(mFileName, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

        } catch (IOException e) {
            // Both the codec factory and the muxer constructor throw IOException; it is rethrown
            // unchecked so OpenEncoder's caller sees the failure.
            throw new RuntimeException("MediaMuxer creation failed", e);
        }

        // reset params
        mTrackIndex = -1;
        mMuxerStarted = false;
    }

    /**
     * Takes the permit first, so it waits for any EncodeTask still running; each resource is
     * nulled after release so a repeated call does nothing more.
     */
    private void ReleaseEncoder() {
        try {
            mutex.acquire();

            if (mEncoder != null) {
                mEncoder.stop();
                mEncoder.release();
                mEncoder = null;
            }

            if (mSurface != null) {
                mSurface.release();
                mSurface = null;
            }

            if (mMuxer != null) {
                // tell the muxer to stop and release; one that never started cannot be stopped
                if (mMuxerStarted) {
                    mMuxer.stop();
                }
                mMuxer.release();
                mMuxer = null;
            }
        } catch (Exception e) {
            Log.e(TAG, "ReleaseEncoder exception: " + e.toString());
        } finally {
            mutex.release();
        }
    }

    class EncodeTask implements Runnable {
        @Override
        public void run() {
            try {
                ((Buffer) mBufferForFrame).position(0);
                mBmpframe.copyPixelsFromBuffer(mBufferForFrame);

                // encode data from Bitmap to Mpeg4Encoder
                Encode(mBmpframe, mTimeStamp);
            } catch (Exception e) {
                Log.e(TAG, "EncodeTask exception: " + e.toString());
            } finally {
                // Released even when encoding throws, which also lets a waiting ReleaseEncoder
                // proceed.
                mutex.release();
            }
        }
    }
}
