package com.ge.videocodec;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.UUID;

@SuppressWarnings("all")
/**
 * The purpose of this class is to wrap the basic data functions from MediaExtractor
 * wrapping this allows for a single place to make platform specific changes to Data parsing
 * without affecting other code.
 * <p>
 * It may also provide a place to swap out MediaExtractor implementations
 */
public class DataExtractor {
    /**
     * Custom format key, not a platform key; its value is a float width/height ratio.
     */
    public static final String MEDIA_FORMAT_EXTENSION_KEY_DAR = "mpx-dar";

    private MediaExtractor mExtractor;

    public DataExtractor() {
        if (mExtractor != null) {
            mExtractor.release();
        }

        mExtractor = new MediaExtractor();
    }

    public final void setDataSource(final String filepath) throws IOException {
        mExtractor.setDataSource(filepath);
    }

    /**
     * After release no other method of this wrapper may be called.
     */
    public void release() {
        mExtractor.release();
    }

    public final int getTrackCount() {
        return mExtractor.getTrackCount();
    }

    /**
     * method to 'fix' determining the additional Display Aspect Ratio parameter.
     * <p>
     * So we have to fake it by grabbing the Width and the Height. These will come down correctly
     * for video, and then we divide them to get the ratio.
     *
     * @param index: zero based index to the Track number. This depends on how you query for TrackCount
     * @return: the Media format with additional "mpx-dar" key value pair.
     */
    public MediaFormat getTrackFormat(final int index) {
        // Assumes every track format carries KEY_MIME.
        MediaFormat format = mExtractor.getTrackFormat(index);
        if (format.getString(MediaFormat.KEY_MIME).startsWith("video/")) {
            if (format.containsKey(MediaFormat.KEY_WIDTH) && format.containsKey(MediaFormat.KEY_HEIGHT)) {
                // Cast before dividing so the ratio is not truncated: 1920/1080 gives 1.7778 here,
                // while integer division would give 1.
                float dar = (float) format.getInteger(MediaFormat.KEY_WIDTH);
                dar = dar / format.getInteger(MediaFormat.KEY_HEIGHT);
                format.setFloat(MEDIA_FORMAT_EXTENSION_KEY_DAR, dar);
            }
        }
        return format;
    }

    /**
     * Returns a map of DRM UUID to cryptogram data found in the source.
     *
     * @return null if no information is found.
     */

    public Map<UUID, byte[]> getPsshInfo() {
        // May return null when the source has no PSSH data.
        return mExtractor.getPsshInfo();
    }

    /**
     * @see android.media.MediaExtractor
     */
    public void selectTrack(int index) {
        mExtractor.selectTrack(index);
    }

    /**
     * @see android.media.MediaExtractor
     */
    public void unselectTrack(int index) {
        mExtractor.unselectTrack(index);
    }

    /**
     * @see android.media.MediaExtractor
     */
    public void seekTo(long sampleTime, int mode) throws IOException {
        mExtractor.seekTo(sampleTime, mode);
    }

    /**
     * @see android.media.MediaExtractor
     */
    public boolean advance() {
        return mExtractor.advance();
    }

    /**
     * @see android.media.MediaExtractor
     */
    public int getSampleFlag() {
        return mExtractor.getSampleFlags();
    }

    /**
     * @see android.media.MediaExtractor
     */
    public int readSampleData(ByteBuffer byteBuf, int offset) {
        // Returns the sample size in bytes, or -1 once no samples remain.
        return mExtractor.readSampleData(byteBuf, offset);
    }

    /**
     * @see android.media.MediaExtractor
     */
    public int getSampleTrackIndex() {
        return mExtractor.getSampleTrackIndex();
    }

    /**
     * @see android.media.MediaExtractor
     */
    public long getSampleTime() {
        return mExtractor.getSampleTime();
    }
}
