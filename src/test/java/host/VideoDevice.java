/*
 * Supplies media behaviour for tests. Static helpers list encoders and decoders and store videos
 * as lists of sample times. Shadows of MediaExtractor, MediaCodec, Surface, MediaMuxer and
 * RenderScript serve those videos, record codec and muxer activity in public static lists and
 * counters, and hand out native handles from a counter. Frames drawn on any Surface are counted in
 * one shared counter that an encoder's dequeueOutputBuffer consumes, one encoded sample per frame.
 * All state is static, so clear() must run between tests.
 */
package host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaCrypto;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.renderscript.RenderScript;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaMuxer;
import org.robolectric.shadows.ShadowSurface;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The phone's video hardware, the device's part that Robolectric's media shadows lack: videos on
 * storage with their samples and times, a decoder's output Image, an encoder's input Surface and
 * its output for each frame drawn on it, and a RenderScript context. The YUV-to-RGB conversion is
 * not run: converted frames keep the size that the code allocates.
 */
public final class VideoDevice {
    /** Bytes of each stored sample and of each encoded frame. */
    public static final int SAMPLE_SIZE = 64;

    /**
     * Sample times in microseconds for each path, in order; the extractor serves samples by index
     * into this list.
     */
    private static final Map<String, List<Long>> sVideos = new HashMap<>();
    /**
     * Track format for each path, built by addVideo; the extractor hands out copies of it.
     */
    private static final Map<String, MediaFormat> sFormats = new HashMap<>();
    /** Each codec configuration: its format and the Surface it renders into. */
    public static final List<MediaFormat> configuredFormats = new ArrayList<>();
    public static final List<Surface> configuredSurfaces = new ArrayList<>();
    /** The muxer's track formats and each written sample as "track size timeUs". */
    public static final List<MediaFormat> muxedTracks = new ArrayList<>();
    public static final List<String> muxedSamples = new ArrayList<>();
    /** Decoded output buffers given back to be rendered onto the codec's Surface. */
    public static final AtomicInteger rendered = new AtomicInteger();
    /**
     * Frames posted to any Surface and not yet taken as encoded output; every encoder draws from
     * this one count.
     */
    private static final AtomicInteger sFramesDrawn = new AtomicInteger();

    private VideoDevice() {
    }

    public static void clear() {
        sVideos.clear();
        sFormats.clear();
        configuredFormats.clear();
        configuredSurfaces.clear();
        muxedTracks.clear();
        muxedSamples.clear();
        sFramesDrawn.set(0);
        rendered.set(0);
    }

    /** An encoder on the phone for the type, listed with these profile and level pairs. */
    public static void listEncoder(String mime, int... profileLevels) {
        // Values are read in pairs, profile first and then level: listEncoder(mime, 8, 512, 1,
        // 256) gives two entries. An odd trailing value is dropped by the integer division.
        MediaCodecInfo.CodecProfileLevel[] levels = new MediaCodecInfo.CodecProfileLevel[profileLevels.length / 2];
        for (int i = 0; i < levels.length; i++) {
            levels[i] = new MediaCodecInfo.CodecProfileLevel();
            levels[i].profile = profileLevels[2 * i];
            levels[i].level = profileLevels[2 * i + 1];
        }
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, mime);
        // Lists the codec with surface input as its only colour format, so code that searches the
        // codec list finds it as a surface encoder.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(mime).setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format)
                        .setIsEncoder(true).setProfileLevels(levels)
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface}).build())
                .build());
        // Registers the codec's behaviour with 1024-byte input and output buffers, copying input
        // to output unchanged.
        ShadowMediaCodec.addEncoder(mime, new ShadowMediaCodec.CodecConfig(1024, 1024, (in, out) -> out.put(in)));
    }

    /** An H.264 decoder on the phone, passing each sample through. */
    public static void addDecoder() {
        // Buffers of SAMPLE_SIZE bytes match what the extractor writes per sample.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC,
                new ShadowMediaCodec.CodecConfig(SAMPLE_SIZE, SAMPLE_SIZE, (in, out) -> out.put(in)));
    }

    /** Stores an H.264 video at path with one sample at each time. */
    public static void addVideo(String path, int width, int height, long... timesUs) {
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        // The duration is the last time given, so addVideo(p, 640, 480, 0, 33333, 66666) lasts
        // 66666 µs. With no times at all, this index throws.
        format.setLong(MediaFormat.KEY_DURATION, timesUs[timesUs.length - 1]);
        List<Long> times = new ArrayList<>();
        for (long time : timesUs) {
            times.add(time);
        }
        // Replaces any video already stored at the same path.
        sVideos.put(path, times);
        sFormats.put(path, format);
    }

    @Implements(MediaExtractor.class)
    public static class Extractor {
        private List<Long> mTimes;
        private String mPath;
        private int mSample = 0;

        @Implementation
        protected void setDataSource(String path) throws IOException {
            // A path that addVideo never stored throws here, so tests can exercise a file that
            // cannot be opened.
            if (!sVideos.containsKey(path)) {
                throw new IOException("Failed to instantiate extractor.");
            }
            mPath = path;
            mTimes = sVideos.get(path);
        }

        @Implementation
        protected int getTrackCount() {
            // Each stored video has exactly one track, so the index passed to getTrackFormat and
            // selectTrack is ignored.
            return 1;
        }

        @Implementation
        protected MediaFormat getTrackFormat(int index) {
            // Returns a copy, so a caller's changes don't reach the stored format.
            return new MediaFormat(sFormats.get(mPath));
        }

        @Implementation
        protected void selectTrack(int index) {
        }

        @Implementation
        protected void release() {
        }

        @Implementation
        protected long getSampleTime() {
            // Returns -1 once past the last sample, the end-of-stream value that callers check.
            return mSample < mTimes.size() ? mTimes.get(mSample) : -1;
        }

        @Implementation
        protected boolean advance() {
            mSample++;
            // Returns false after the last sample: with three times, the third advance returns
            // false.
            return mSample < mTimes.size();
        }

        /** Every sample is a sync sample: goes to the last one at or before the time. */
        @Implementation
        protected void seekTo(long timeUs, int mode) {
            mSample = 0;
            // With times 0, 33333 and 66666, seekTo(50000) stops at index 1, which is 33333; a
            // time before the first still gives index 0. The mode is ignored.
            while (mSample + 1 < mTimes.size() && mTimes.get(mSample + 1) <= timeUs) {
                mSample++;
            }
        }

        @Implementation
        protected int readSampleData(ByteBuffer buffer, int offset) {
            if (mSample >= mTimes.size()) {
                return -1;
            }
            // Clears the buffer, then moves to offset, so the data starts at offset whatever the
            // buffer's earlier position was.
            buffer.clear();
            buffer.position(offset);
            for (int i = 0; i < SAMPLE_SIZE; i++) {
                // Every byte holds the sample index, so samples differ and a test can tell which
                // one came through.
                buffer.put((byte) mSample);
            }
            return SAMPLE_SIZE;
        }
    }

    /** A YUV_420_888 frame of the configured size. */
    static final class YuvImage extends Image {
        private final int mWidth;
        private final int mHeight;
        private final Plane[] mPlanes;

        YuvImage(int width, int height) {
            mWidth = width;
            mHeight = height;
            // Three planes: the first at full size and two at half width and height. A 640x480
            // image gives 307200, 76800 and 76800 bytes, each plane packed in rows with pixel
            // stride 1.
            mPlanes = new Plane[] {plane(width, height), plane(width / 2, height / 2), plane(width / 2, height / 2)};
            // Sets the Image base class's validity flag, so this image counts as valid.
            mIsImageValid = true;
        }

        private static Plane plane(int width, int height) {
            ByteBuffer bytes = ByteBuffer.allocate(width * height);
            return new Plane() {
                @Override
                public int getRowStride() {
                    return width;
                }

                @Override
                public int getPixelStride() {
                    return 1;
                }

                @Override
                public ByteBuffer getBuffer() {
                    return bytes;
                }
            };
        }

        @Override
        public int getFormat() {
            return ImageFormat.YUV_420_888;
        }

        @Override
        public int getWidth() {
            return mWidth;
        }

        @Override
        public int getHeight() {
            return mHeight;
        }

        @Override
        public long getTimestamp() {
            return 0;
        }

        @Override
        public int getTransform() {
            return 0;
        }

        @Override
        public int getScalingMode() {
            return 0;
        }

        @Override
        public Plane[] getPlanes() {
            return mPlanes;
        }

        @Override
        public void close() {
        }
    }

    @Implements(MediaCodec.class)
    public static class Codec extends ShadowMediaCodec {
        @RealObject
        private MediaCodec mReal;
        private MediaFormat mFormat;
        private Surface mInputSurface;
        private boolean mFormatReported = false;
        /**
         * One reusable buffer, which output index 0 always refers to in encoder mode.
         */
        private final ByteBuffer[] mEncoded = {ByteBuffer.allocate(SAMPLE_SIZE)};
        /**
         * Set in the constructor from the codec list; it stays null when no listed codec matches.
         */
        private MediaCodecInfo mInfo;

        @Implementation
        @Override
        protected void __constructor__(String name, boolean nameIsType, boolean encoder) {
            // The phone picks the first listed codec of that kind for a type.
            for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos()) {
                if (nameIsType ? info.isEncoder() == encoder && Arrays.asList(info.getSupportedTypes()).contains(name)
                        : info.getName().equals(name)) {
                    mInfo = info;
                    break;
                }
            }
            // Robolectric's own setup for the codec still runs after the lookup.
            super.__constructor__(name, nameIsType, encoder);
        }

        @Implementation
        protected MediaCodecInfo getCodecInfo() {
            return mInfo;
        }

        @Implementation
        @Override
        protected void native_configure(String[] keys, Object[] values, Surface surface, MediaCrypto crypto,
                Object descrambler, int flags) {
            // Rebuilds the format from the key and value arrays, keeping only Integer and String
            // values; float or long entries are dropped.
            mFormat = new MediaFormat();
            for (int i = 0; i < keys.length; i++) {
                if (values[i] instanceof Integer) {
                    mFormat.setInteger(keys[i], (Integer) values[i]);
                } else if (values[i] instanceof String) {
                    mFormat.setString(keys[i], (String) values[i]);
                }
            }
            configuredFormats.add(mFormat);
            // configuredFormats and configuredSurfaces grow together, so the same index pairs a
            // format with its surface, which is null when none was given.
            configuredSurfaces.add(surface);
            super.native_configure(keys, values, surface, crypto, descrambler, flags);
        }

        @Implementation
        protected MediaFormat getOutputFormat(int index) {
            MediaFormat format = new MediaFormat(mFormat);
            // Adds the flexible YUV colour format, which callers read as a sign that output comes
            // as YUV_420_888 Images.
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
            return format;
        }

        @Implementation
        protected Image getOutputImage(int index) {
            // A fresh image at the configured width and height on every call, whatever the index.
            // The format must carry both keys, or getInteger throws.
            return new YuvImage(mFormat.getInteger(MediaFormat.KEY_WIDTH), mFormat.getInteger(MediaFormat.KEY_HEIGHT));
        }

        @Implementation
        @Override
        protected void releaseOutputBuffer(int index, boolean render) {
            if (render) {
                // Counts only buffers released with render set; dropped buffers are not counted.
                rendered.incrementAndGet();
            }
            super.releaseOutputBuffer(index, render);
        }

        @Implementation
        protected Surface createInputSurface() {
            // Remembering this surface switches getOutputBuffers and dequeueOutputBuffer into
            // encoder mode.
            mInputSurface = new Surface(new SurfaceTexture(false));
            return mInputSurface;
        }

        @Implementation
        protected ByteBuffer[] getOutputBuffers() {
            // Without an input surface, it runs MediaCodec's own method through the reflector,
            // skipping this override.
            return mInputSurface != null ? mEncoded : reflector(CodecReflector.class, mReal).getOutputBuffers();
        }

        /** An encoder on a Surface answers once with its format, then with one sample per frame drawn. */
        @Implementation
        protected int dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs) {
            if (mInputSurface == null) {
                return reflector(CodecReflector.class, mReal).dequeueOutputBuffer(info, timeoutUs);
            }
            // No frame has been drawn yet, so the encoder has nothing to give.
            if (sFramesDrawn.get() == 0) {
                return MediaCodec.INFO_TRY_AGAIN_LATER;
            }
            // The first call after a frame is drawn reports the format change without consuming
            // the frame. With one frame drawn, the calls return INFO_OUTPUT_FORMAT_CHANGED, then
            // index 0, then INFO_TRY_AGAIN_LATER.
            if (!mFormatReported) {
                mFormatReported = true;
                return MediaCodec.INFO_OUTPUT_FORMAT_CHANGED;
            }
            sFramesDrawn.decrementAndGet();
            // Each encoded frame fills mEncoded from offset 0 with SAMPLE_SIZE bytes, flagged as a
            // key frame, at presentation time 0.
            info.set(0, SAMPLE_SIZE, 0, MediaCodec.BUFFER_FLAG_KEY_FRAME);
            return 0;
        }

        @Implementation
        protected MediaFormat getOutputFormat() {
            // A copy of the configured format for an encoder's INFO_OUTPUT_FORMAT_CHANGED; unlike
            // getOutputFormat(int), it adds no colour format.
            return new MediaFormat(mFormat);
        }
    }

    @ForType(MediaCodec.class)
    interface CodecReflector {
        @Direct
        int dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs);

        @Direct
        ByteBuffer[] getOutputBuffers();
    }

    @Implements(Surface.class)
    public static class Screen extends ShadowSurface {
        @Implementation
        @Override
        protected void unlockCanvasAndPost(Canvas canvas) {
            // Super runs first, and the frame is counted only after it returns normally.
            super.unlockCanvasAndPost(canvas);
            sFramesDrawn.incrementAndGet();
        }
    }

    @Implements(MediaMuxer.class)
    public static class Muxer extends ShadowMediaMuxer {
        /**
         * Keeps only String values, such as the mime type, in the recorded format, then lets
         * Robolectric's shadow assign the track index.
         */
        @Implementation
        protected static int nativeAddTrack(long nativeObject, String[] keys, Object[] values) {
            MediaFormat format = new MediaFormat();
            for (int i = 0; i < keys.length; i++) {
                if (values[i] instanceof String) {
                    format.setString(keys[i], (String) values[i]);
                }
            }
            muxedTracks.add(format);
            return ShadowMediaMuxer.nativeAddTrack(nativeObject, keys, values);
        }

        @Implementation
        protected static void nativeWriteSampleData(long nativeObject, int track, ByteBuffer data, int offset, int size,
                long timeUs, int flags) {
            // Recorded as text: "0 64 33333" is a 64-byte sample on track 0 at 33333 µs.
            muxedSamples.add(track + " " + size + " " + timeUs);
            ShadowMediaMuxer.nativeWriteSampleData(nativeObject, track, data, offset, size, timeUs, flags);
        }
    }

    @Implements(RenderScript.class)
    public static class Rs {
        /**
         * One counter shared by contexts and every native object, so each handle is distinct and
         * non-zero.
         */
        private static final AtomicLong sIds = new AtomicLong(1);

        @Implementation
        protected static RenderScript create(Context context) {
            // Calls the Context constructor directly, in place of the factory's own code.
            RenderScript rs = ReflectionHelpers.callConstructor(RenderScript.class,
                    ReflectionHelpers.ClassParameter.from(Context.class, context));
            // Gives the context the next non-zero handle from the shared counter.
            ReflectionHelpers.setField(rs, "mContext", sIds.getAndIncrement());
            return rs;
        }

        @Implementation
        protected long nElementCreate(long type, int kind, boolean norm, int vecSize) {
            // Element, type, allocation and script creation each return the next id from the
            // shared counter.
            return sIds.getAndIncrement();
        }

        @Implementation
        protected long nTypeCreate(long eid, int x, int y, int z, boolean mips, boolean faces, int yuv) {
            return sIds.getAndIncrement();
        }

        @Implementation
        protected long nAllocationCreateTyped(long type, int mip, int usage, long pointer) {
            return sIds.getAndIncrement();
        }

        @Implementation
        protected long nScriptIntrinsicCreate(int id, long eid) {
            return sIds.getAndIncrement();
        }
    }
}
