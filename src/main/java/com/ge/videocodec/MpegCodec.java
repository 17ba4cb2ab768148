/*
 * Decodes the first video track of a media source with Android MediaCodec and, in raw-byte mode,
 * converts each decoded YUV image to RGBA bytes through a RenderScript intrinsic. The calls run in
 * a fixed order: configureSurface creates the RenderScript context and picks the output mode,
 * setMediaSource opens the extractor and keeps the track format, and getMediaDetails builds,
 * configures and starts the decoder and scans every sample time. After that, getCurrentFrame feeds
 * one sample and takes one output, while seek flushes and decodes forward to a target time.
 * queueSample and dequeueSample share the two end-of-stream flags, which reinitCodec, seekToFirst
 * and seek reset. Converted pixels land in one reused array, so each conversion overwrites the
 * previous frame's bytes.
 */
package com.ge.videocodec;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.renderscript.Type;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class MpegCodec {
    private static final String TAG = MpegCodec.class.getSimpleName();

    // No Track Available
    public static final int TRACK_INDEX_NONE = -1;
    // Surface Type currently supported
    private VideoController.SurfaceType mSurfaceType;
    /**
     * Divisor from microseconds, the unit of MediaFormat durations and presentation times, to
     * milliseconds: 2,500,000 us becomes 2500 ms.
     */
    private final int MS = 1000;
    /**
     * Wait passed to dequeueInputBuffer and dequeueOutputBuffer, which MediaCodec reads in
     * microseconds, so each attempt gives up quickly when no buffer is free.
     */
    private final long TIMEOUT = 50;
    // Output surface, used for rendering when set
    private Surface mSurface = null;
    // Extractor of data
    private DataExtractor mExtractor;
    private MediaFormat mFormat;
    // Various track available in media
    private int mVideoTrackIndex;
    // RenderScript context used for YUV to RGB conversion
    private RenderScript mRendering;
    // Extracted meta information
    private MediaCodec.BufferInfo mBufferInfo;
    private MediaCodec mCodec;
    private ScriptIntrinsicYuvToRGB mYuvToRgbIntrinsic;
    private Type.Builder mYuvType, mRgbaType;
    private Allocation mInput, mOutput;

    /**
     * Set by queueSample once the extractor has no more samples and an end-of-stream buffer has
     * been queued; after that no more input is fed.
     */
    private AtomicBoolean mInputEos = new AtomicBoolean(false);
    /**
     * Set by dequeueSample when an output buffer carries the end-of-stream flag; it stops further
     * dequeues and ends the loop in decodeCineFrame.
     */
    private AtomicBoolean mOutputEos = new AtomicBoolean(false);
    // Texture surface used in BUFFER_TEXTURE mode
    private GlSurfaceTexture mSurfaceTexture;

    /**
     * Time in ms of the last frame looked at during a seek or a paused dequeue, or -1 when none.
     */
    private long presentationTimeMs = -1;

    /**
     * Target of the latest seek in ms; while paused, dequeueSample converts only the frame whose
     * ms time equals it.
     */
    private long seekTargetTimeMs = -1;

    private MediaDetails mCurrentMedia;

    /**
     * Asked for the pause state on every raw-byte dequeue.
     */
    private IFrameHandler iFrameHandler;
    /**
     * RGBA output of width * height * 4 bytes, recreated by each reinitCodec; mRGB below is its
     * backing array and is what convertImage returns.
     */
    private ByteBuffer mRawAllocation = null;
    private byte[] mRGB = null;

    public MpegCodec(IFrameHandler handler) {
        iFrameHandler = handler;
    }

    /**
     * Needs to run before getMediaDetails, since getSurface reads the mode and surface set here
     * and releaseCodec and convertImage use the RenderScript context created here.
     */
    public void configureSurface(Context context, VideoController.SurfaceType surfaceType, Surface surface) {
        mSurface = surface;
        mSurfaceType = surfaceType;

        mRendering = RenderScript.create(context);
        // The intrinsic writes four unsigned bytes per pixel, matching the RGBA_8888 output
        // allocation built in convertImage.
        mYuvToRgbIntrinsic = ScriptIntrinsicYuvToRGB.create(mRendering, Element.U8_4(mRendering));
    }

    /**
     * Drops any earlier extractor, then selects the first track whose mime type starts with
     * "video/" and keeps its format for the decoder.
     */
    public void setMediaSource(String url) throws IOException {
        releaseDataExtractor();
        // Extract data from url and set it to decodec
        mExtractor = new DataExtractor();
        mExtractor.setDataSource(url);
        // Get tracks (video and audio), we required video only
        mVideoTrackIndex = getTrackIndex("video/");
        Log.d(TAG, "setDecodingMedia()--Track Index:" + mVideoTrackIndex);
        mExtractor.selectTrack(mVideoTrackIndex);
        // Get Media format required for decoding
        mFormat = mExtractor.getTrackFormat(mVideoTrackIndex);
    }

    /**
     * Releases any earlier decoder, reads duration, size and rotation from the kept format,
     * creates a decoder for its mime type, configures it through reinitCodec, then scans all
     * sample times.
     */
    public MediaDetails getMediaDetails() throws IOException {
        releaseCodec();
        mCurrentMedia = new MediaDetails();
        // Duration in milliseconds
        mCurrentMedia.duration = (int) (mFormat.getLong(MediaFormat.KEY_DURATION) / MS);
        mCurrentMedia.videoHeight = getVideoHeight();
        mCurrentMedia.videoWidth = getVideoWidth();
        mCurrentMedia.rotation = getVideoRotation();
        Log.d(TAG, "setDecodingMedia()--MEDIA DETAILS: " + "WIDTH=" + mCurrentMedia.videoWidth + ", HEIGHT=" + mCurrentMedia.videoHeight);
        mCodec = MediaCodec.createDecoderByType(mFormat.getString(MediaFormat.KEY_MIME));
        reinitCodec(mCurrentMedia.videoWidth, mCurrentMedia.videoHeight);
        mCurrentMedia.timeStamps = getTimeStamps();
        // Read after getTimeStamps, which replaces defaultDelay with the measured average gap, so
        // these two lines must keep this order.
        mCurrentMedia.frameDelay = defaultDelay;
        Log.d(TAG, "Average Frame delay (ms) +++++++++++++++++ " + defaultDelay);
        return mCurrentMedia;
    }

    /**
     * Frame gap in ms used until getTimeStamps measures the real average.
     */
    private int defaultDelay = 50; // ms

    /**
     * Moves the decoder back to a configurable state, configures it with the mode's surface,
     * starts it, clears both end-of-stream flags and allocates the RGBA output. On an illegal
     * argument or state the decoder is released and the exception rethrown, so the caller never
     * keeps a half-set-up codec.
     */
    private void reinitCodec(int width, int height) throws IOException {
        try {
            mCodec.stop();
            mCodec.configure(mFormat, getSurface(width, height), null, 0);
            mCodec.start();
            mBufferInfo = new MediaCodec.BufferInfo();
            mInputEos.set(false);
            mOutputEos.set(false);
            // Four bytes per pixel: 640x480 gives 1,228,800 bytes.
            mRawAllocation = ByteBuffer.allocate(width * height * 4);//RGBA
            mRawAllocation.order(ByteOrder.LITTLE_ENDIAN);
            // A heap buffer from allocate has an accessible array, so mRGB shares memory with
            // mRawAllocation rather than being a copy.
            mRGB = mRawAllocation.array();
        } catch (IllegalArgumentException e) {
            mCodec.release();
            Log.e(TAG, "reinitCodec: invalid surface or format");
            throw e;
        } catch (IllegalStateException e) {
            mCodec.release();
            Log.e(TAG, "reinitCodec: illegal state");
            throw e;
        }
    }

    /**
     * NATIVE requires the caller's surface and throws without it; BUFFER_TEXTURE builds a fresh
     * GlSurfaceTexture of the decoded size and hands out its surface; NONE returns null, so the
     * decoder keeps output in buffers that getOutputImage can read.
     */
    private Surface getSurface(int width, int height) {
        if (mSurfaceType == VideoController.SurfaceType.NATIVE) {
            if (mSurface == null) {
                throw new IllegalStateException("Config Done for Native and Surface is null");
            }
            Log.d(TAG, "initDecoder...Surface configured for Native");
            return mSurface;
        } else if (mSurfaceType == VideoController.SurfaceType.BUFFER_TEXTURE) {
            if (mSurface != null) {
                Log.w(TAG, "Surface configure for Buffer, Ignoring surface object");
            }
            // Releases the texture from a previous configuration first, so each configuration owns
            // exactly one texture.
            if (mSurfaceTexture != null) {
                // Release buffer memory
                mSurfaceTexture.release();
                mSurfaceTexture = null;
            }
            mSurfaceTexture = new GlSurfaceTexture(width, height);
            return mSurfaceTexture.getSurface();
        } else if (mSurfaceType == VideoController.SurfaceType.NONE) {
            Log.w(TAG, "Surface configure for NONE, RAW Byte mode selected");
            return null;
        }
        return null;
    }

    /**
     * True when the caller gave a Surface (NATIVE) or a GlSurfaceTexture was made (BUFFER_TEXTURE):
     * released output is then drawn onto it.
     */
    public boolean doRender() {
        return mSurface != null || mSurfaceTexture != null;
    }

    /**
     * Releases the extractor first, then the decoder and the RenderScript allocations.
     */
    public void stop() {
        releaseDataExtractor();
        releaseCodec();
        // A later prepare makes a new texture, so the current one is released with the codec.
        if (mSurfaceTexture != null) {
            mSurfaceTexture.release();
            mSurfaceTexture = null;
        }
    }

    /**
     * Average frame gap of the prepared media in ms, or 50 before any media is prepared.
     */
    public int getDelay() {
        if (mCurrentMedia != null) {
            return mCurrentMedia.frameDelay;
        }

        return defaultDelay;
    }

    /**
     * Finds the given time in the scanned timestamp list and returns the gap to the following
     * timestamp in ms; the last timestamp yields 0. With times 0, 33366, 66733 and frameTimeUs
     * 33366, the gap is 33367 us, returned as 33 ms.
     */
    public int getNextFrameSync(long frameTimeUs) {
        if (mCurrentMedia != null) {
            int fIndex = mCurrentMedia.timeStamps.indexOf(frameTimeUs);
            long delay = 0;
            if (fIndex < mCurrentMedia.timeStamps.size() - 1) {
                delay = mCurrentMedia.timeStamps.get(fIndex + 1) - frameTimeUs;
            }
            // The cast binds to delay before the division, and integer division truncates: 33367 /
            // 1000 is 33.
            return (int) delay / MS;
        }

        return defaultDelay;
    }

    public boolean isInputEOS() {
        return mInputEos.get();
    }

    public boolean isOutputEOS() {
        return mOutputEos.get();
    }

    /**
     * Frames from getCurrentFrame still hold their output buffer and must be returned here with
     * their index; frames from seek were already returned by decodeCineFrame.
     */
    public void releaseFrame(int indexRet, boolean doRender) {
        mCodec.releaseOutputBuffer(indexRet, doRender);
    }

    /**
     * One input step followed by one output attempt; it returns null when no output is ready
     * within the timeout, at end of stream, or on any exception.
     */
    public VideoFrame getCurrentFrame() {
        try {
            queueSample();
            return dequeueSample();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Flushing drops every buffer the decoder holds, and the extractor rewinds to the sync sample
     * at or before time 0, so decoding restarts from the beginning.
     */
    public void seekToFirst() {
        try {
            mInputEos.set(false);
            mOutputEos.set(false);
            mCodec.flush();
            mExtractor.seekTo(0, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes a target in microseconds, rewinds the extractor to the sync sample at or before it,
     * flushes and decodes forward until a frame's ms time reaches the target. For 2,000,000 us the
     * target is 2000 ms; from a sync frame at 1500 ms, frames at 1500, 1533 and so on are decoded
     * until one is at least 2000. Without an exact match the frame returned lies after the target.
     * It returns null at once if output has already ended.
     */
    public VideoFrame seek(long seekPos) {
        try {
            long oldTime = -1;
            presentationTimeMs = -1;
            // Integer division truncates: 2,033,366 us becomes 2033 ms, and equality tests use
            // these truncated values.
            seekTargetTimeMs = seekPos / MS;
            if (mOutputEos.get()) {
                return null;
            }

            mInputEos.set(false);
            mOutputEos.set(false);
            mExtractor.seekTo(seekPos, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            mCodec.flush();

            // With true, decoding keeps feeding input until a frame appears or output ends.
            VideoFrame decodedFrame = decodeCineFrame(true);
            if (decodedFrame != null) {
                presentationTimeMs = decodedFrame.time / MS;

                if (presentationTimeMs == seekTargetTimeMs) {
                    return decodedFrame;
                }

                while (presentationTimeMs < seekTargetTimeMs) {
                    // When output ends short of the target, the last decoded frame is sought instead,
                    // so it is decoded once more, converted as the target, and returned.
                    if (mOutputEos.get()) {
                        mOutputEos.set(false);
                        return seek(decodedFrame.time);
                    }

                    if (decodedFrame.endOfStream) {
                        seek(oldTime);
                    }

                    // Remembers the previous frame's time in microseconds before decoding the next
                    // one.
                    oldTime = decodedFrame.time;
                    // At end of stream nothing more is decoded, and the last frame is kept.
                    VideoFrame nextFrame = decodeCineFrame(true);
                    if (nextFrame != null) {
                        decodedFrame = nextFrame;
                        presentationTimeMs = decodedFrame.time / MS;
                    }
                }

                return decodedFrame;
            } else {
                Log.d(TAG, "seek()--Couldn't find Frame.");
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Alternates one output attempt with one input step; a frame that comes out has its buffer
     * returned at once, drawn only when a surface exists. With false it gives up after a single
     * attempt; it returns null once output has ended.
     */
    private VideoFrame decodeCineFrame(boolean decodeTillFirstFrame) throws IOException, InterruptedException {
        while (!mOutputEos.get()) {
            VideoFrame frame = dequeueSample();
            queueSample();
            if (frame != null) {
                // Any pixel data was already copied into mRGB by convertImage, so the buffer can
                // go back to the decoder right away for reuse.
                mCodec.releaseOutputBuffer(frame.index, doRender());
                return frame;
            } else if (!decodeTillFirstFrame) {
                return null;
            }
        }
        return null;
    }

    /**
     * Does nothing without a decoder or after input has ended, and nothing when no input buffer
     * frees up within the timeout.
     */
    private void queueSample() {
        if (mCodec == null) {
            return;
        }

        if (mInputEos.get()) {
            return;
        }

        final int indexIn = mCodec.dequeueInputBuffer(TIMEOUT);
        if (indexIn >= 0) {
            ByteBuffer buffer = mCodec.getInputBuffer(indexIn);
            int size = this.mExtractor.readSampleData(buffer, 0);
            // A negative size means the extractor has no samples left, so an empty buffer carrying
            // the end-of-stream flag is queued instead.
            if (size < 0) {
                mCodec.queueInputBuffer(indexIn, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                mInputEos.set(true);
            } else {
                long sTime = this.mExtractor.getSampleTime();
                mCodec.queueInputBuffer(indexIn, 0, size, sTime, 0);
                // Advancing only after a successful queue makes the next call read the following
                // sample.
                this.mExtractor.advance();
            }
        }
    }

    /**
     * Takes one output buffer; a negative index, returned on timeout and on format or buffer
     * notices, yields null. Pixel data is filled only in NONE mode, NATIVE leaves it null, and
     * BUFFER_TEXTURE leaves it untouched.
     */
    private VideoFrame dequeueSample() {
        if (mCodec == null) {
            return null;
        }

        if (mOutputEos.get()) {
            return null;
        }

        int indexOut = mCodec.dequeueOutputBuffer(mBufferInfo, TIMEOUT);
        if (indexOut >= 0) {
            VideoFrame frame = new VideoFrame();
            frame.time = mBufferInfo.presentationTimeUs;
            // Read before this buffer's own end-of-stream flag is checked below.
            frame.endOfStream = mOutputEos.get();
            frame.index = indexOut;
            frame.colorFormat = mCodec.getOutputFormat(indexOut).getInteger(MediaFormat.KEY_COLOR_FORMAT);
            if (mSurfaceType == VideoController.SurfaceType.BUFFER_TEXTURE) {
            } else {
                if (mSurfaceType == VideoController.SurfaceType.NATIVE) {
                    frame.data = null;
                } else {
                    // While paused, only the frame matching the seek target in ms is converted, so
                    // frames decoded on the way to a seek target skip the conversion.
                    if (iFrameHandler.getPauseState()) {
                        presentationTimeMs = frame.time / MS;
                        if (presentationTimeMs == seekTargetTimeMs) {
                            Log.d(TAG, "dequeueSample()--Found Frame");
                            frame.data = convertImage(mCodec.getOutputImage(indexOut));
                        }
                    } else {
                        frame.data = convertImage(mCodec.getOutputImage(indexOut));
                    }
                }
            }
            // A buffer carrying the end-of-stream flag is not handed out as a frame.
            if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                mOutputEos.set(true);
                return null;
            } else {
                return frame;
            }
        }
        return null;
    }

    /**
     * Walks every sample from the extractor's current position, listing each time in read order
     * and summing gaps only when the time grows. The first gap is measured from -1: times 0,
     * 33366, 66733 give gaps 1, 33366 and 33367, total 66734 over 3, which is 22244 us, stored as
     * 22 ms.
     */
    private List<Long> getTimeStamps() throws IOException {
        List<Long> timeStamps = new ArrayList<>();
        long oldTime = -1;
        long totTime = 0;
        int count = 0;
        while (mExtractor.getSampleTime() != -1) {
            long nTime = mExtractor.getSampleTime();
            if (oldTime < nTime) {
                totTime += (nTime - oldTime);
                count++;
                oldTime = nTime;
            }
            timeStamps.add(nTime);
            mExtractor.advance();
        }
        // Rewinds so decoding starts from the first sync sample after the scan has moved the
        // extractor to the end.
        mExtractor.seekTo(0, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);

        defaultDelay = (int) (totTime / count / MS);
        return timeStamps;
    }

    private int getVideoWidth() {
        if (mFormat != null) {
            return mFormat.getInteger(MediaFormat.KEY_WIDTH);
        }
        return 0;
    }

    private int getVideoHeight() {
        if (mFormat != null) {
            return mFormat.getInteger(MediaFormat.KEY_HEIGHT);
        }
        return 0;
    }


    /**
     * 0 when the format carries no rotation key.
     */
    private int getVideoRotation() {
        if (mFormat != null && mFormat.containsKey(MediaFormat.KEY_ROTATION)) {
            return mFormat.getInteger(MediaFormat.KEY_ROTATION);
        }
        return 0;
    }

    /**
     * Flushes, stops and releases the decoder, drops the RGBA buffer, and clears the allocation
     * types so convertImage rebuilds its allocations at the next size. finish waits for queued
     * RenderScript work before the allocations are destroyed.
     */
    private void releaseCodec() {
        if (mCodec != null) {
            mCodec.flush();
            mCodec.stop();
            mCodec.release();
        }
        if (mRawAllocation != null) {
            mRawAllocation.clear();
            mRawAllocation = null;
            mRGB = null;
        }
        mCodec = null;
        mYuvType = null;
        mRgbaType = null;
        mRendering.finish();
        if (mInput != null) {
            mInput.destroy();
            mInput = null;
        }
        if (mOutput != null) {
            mOutput.destroy();
            mOutput = null;
        }
    }

    private void releaseDataExtractor() {
        if (mExtractor != null) {
            mExtractor.release();
            mExtractor = null;
        }
    }

    // Returns the index of the first track whose mime type starts with the prefix
    private int getTrackIndex(String prefix) {
        if (mExtractor == null) {
            return TRACK_INDEX_NONE;
        }

        for (int i = 0; i < mExtractor.getTrackCount(); i++) {
            MediaFormat format = mExtractor.getTrackFormat(i);
            if (format.getString(MediaFormat.KEY_MIME).startsWith(prefix)) {
                return i;
            }
        }
        return TRACK_INDEX_NONE;
    }

    // Convert Android Frame to RGB format
    private byte[] convertImage(Image image) {
        byte[] data = null;
        try {
            Rect crop = image.getCropRect();
            int format = image.getFormat();
            int width = crop.width();
            int height = crop.height();
            Image.Plane[] planes = image.getPlanes();

            // For a 12-bit 4:2:0 format, 640x480 gives 460,800 bytes: 307,200 luma bytes, then
            // 153,600 chroma bytes.
            data = new byte[width * height * ImageFormat.getBitsPerPixel(format) / 8];
            // Holds one strided source row for the slow path; sized by the luma row stride.
            byte[] rowData = new byte[planes[0].getRowStride()];
            int offset = 0;
            int channelOffset = 0;
            int outputStride = 1;
            ByteBuffer buffer = null;

            for (int i = 0; i < planes.length; i++) {
                switch (i) {
                    case 0:
                        channelOffset = 0;
                        outputStride = 1;
                        break;
                    case 1:
                        // U goes to odd slots after the luma block and, with a stride of 2,
                        // interleaves with V written from the even slot one byte earlier.
                        channelOffset = width * height + 1;// UV
                        outputStride = 2;                  // UV
                        break;
                    case 2:
                        channelOffset = width * height;    // YV
                        outputStride = 2;                  // YV
                        break;
                }

                buffer = planes[i].getBuffer();
                int rowStride = planes[i].getRowStride();
                int pixelStride = planes[i].getPixelStride();
                // Chroma planes are half width and half height in 4:2:0, so for 640x480 they cover
                // 320x240.
                int shift = (i == 0) ? 0 : 1;
                int w = crop.width() >> shift;
                int h = crop.height() >> shift;
                // Moves to the crop's top-left sample, with the crop offsets halved for chroma.
                buffer.position(rowStride * (crop.top >> shift) + pixelStride * (crop.left >> shift));

                offset = channelOffset;
                for (int row = 0; row < h; row++) {
                    int length;
                    // Tightly packed luma copies a whole row in one bulk get.
                    if (pixelStride == 1 && outputStride == 1) {
                        length = w;
                        buffer.get(data, offset, length);
                        offset += length;
                    } else {
                        // Spans w samples spaced pixelStride apart without reading past the last
                        // one: w = 320 with pixelStride 2 reads 639 bytes.
                        length = (w - 1) * pixelStride + 1;
                        buffer.get(rowData, 0, length);
                        for (int col = 0; col < w; col++) {
                            data[offset] = rowData[col * pixelStride];
                            offset += outputStride;
                        }
                    }
                    // Skips the row padding, but not after the last row, where the buffer may end
                    // without it.
                    if (row < h - 1) {
                        buffer.position(buffer.position() + rowStride - length);
                    }
                }
            }

            // Allocations are made once per decoder setup, sized by the first converted image;
            // releaseCodec clears mYuvType so the next setup rebuilds them.
            if (mYuvType == null) {
                // Initialize Conversion Allocation types
                mYuvType = new Type.Builder(mRendering, Element.U8(mRendering)).setX(data.length);
                mInput = Allocation.createTyped(mRendering, mYuvType.create(), Allocation.USAGE_SCRIPT);
                mRgbaType = new Type.Builder(mRendering, Element.RGBA_8888(mRendering)).setX(width).setY(height);
                mOutput = Allocation.createTyped(mRendering, mRgbaType.create(), Allocation.USAGE_SCRIPT);
            }
            mInput.copyFrom(data);
            mYuvToRgbIntrinsic.setInput(mInput);

            mYuvToRgbIntrinsic.forEach(mOutput);
            // Lands in the shared mRGB array sized in reinitCodec, so the returned bytes change at
            // the next conversion.
            mOutput.copyTo(mRGB);
            buffer.clear();

            return mRGB;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
