/*
 * Checks Mpeg4Encoder's codec choice, output format and frame writing, using the shadow codec,
 * screen and muxer classes from VideoDevice. Each test lists encoders with their profile and level
 * pairs, opens the encoder, and inspects the MediaFormat the shadow codec was last configured
 * with. The encoder comes from getInstance and holds an HEVC flag. setUp clears the device state
 * and tearDown turns HEVC back off, so one test's setting does not change the next test's mime
 * type.
 */
package com.ge.videocodec;

import static android.media.MediaCodecInfo.CodecProfileLevel.AVCLevel31;
import static android.media.MediaCodecInfo.CodecProfileLevel.AVCLevel41;
import static android.media.MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline;
import static android.media.MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
import static android.media.MediaCodecInfo.CodecProfileLevel.AVCProfileMain;
import static android.media.MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel4;
import static android.media.MediaCodecInfo.CodecProfileLevel.HEVCProfileMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.media.MediaFormat;

import host.VideoDevice;

import java.io.File;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaCodecList;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {VideoDevice.Codec.class, VideoDevice.Screen.class, VideoDevice.Muxer.class})
public class Mpeg4EncoderTest {
    private final Mpeg4Encoder encoder = Mpeg4Encoder.getInstance();
    private File file;

    @Before
    public void setUp() throws Exception {
        VideoDevice.clear();
        file = File.createTempFile("clip", ".mp4");
    }

    @After
    public void tearDown() {
        encoder.SetUseHevc(false);
    }

    // Opens a 32x16 stream at 1,000,000 bit/s; configuredFormats grows with every open, so the
    // newest entry belongs to this one.
    private MediaFormat opened() {
        encoder.OpenEncoder(file.getPath(), 32, 16, 1000000);
        return VideoDevice.configuredFormats.get(VideoDevice.configuredFormats.size() - 1);
    }

    @Test
    public void framesAreEncodedIntoAnMp4File() {
        VideoDevice.listEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, AVCProfileHigh, AVCLevel41);
        MediaFormat format = opened();
        assertEquals(MediaFormat.MIMETYPE_VIDEO_AVC, format.getString(MediaFormat.KEY_MIME));
        assertEquals(32, format.getInteger(MediaFormat.KEY_WIDTH));
        assertEquals(1000000, format.getInteger(MediaFormat.KEY_BIT_RATE));
        for (int ms : new int[] {0, 50}) {
            // Each frame takes the mutex, fills the shared RGB buffer, then encodes it at a
            // timestamp given in milliseconds.
            encoder.MutexAcquire();
            Arrays.fill(Mpeg4Encoder.GetRGBArray(), (byte) ms);
            encoder.EncodeFrame(ms);
        }
        // Finalizing is what gets the samples written to the file.
        encoder.FinalizeWrite();

        assertEquals(1, VideoDevice.muxedTracks.size());
        int size = VideoDevice.SAMPLE_SIZE;
        // Each entry reads track, size, time; 50 ms becomes 50000 µs.
        assertEquals(Arrays.asList("0 " + size + " 0", "0 " + size + " 50000"), VideoDevice.muxedSamples);
        // The file holds exactly the two samples: 2 × SAMPLE_SIZE bytes.
        assertEquals(2 * size, file.length());
    }

    @Test
    public void hevcOnlyWhenAnEncoderListsIt() {
        VideoDevice.listEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, AVCProfileHigh, AVCLevel41);
        VideoDevice.listEncoder(MediaFormat.MIMETYPE_VIDEO_HEVC, HEVCProfileMain, HEVCMainTierLevel4);
        // HEVC is only a request; it applies only while an HEVC encoder is listed.
        encoder.SetUseHevc(true);
        MediaFormat format = opened();
        assertEquals(MediaFormat.MIMETYPE_VIDEO_HEVC, format.getString(MediaFormat.KEY_MIME));
        assertEquals(HEVCProfileMain, format.getInteger(MediaFormat.KEY_PROFILE));
        assertEquals(HEVCMainTierLevel4, format.getInteger(MediaFormat.KEY_LEVEL));

        // With only AVC listed after the reset, the same HEVC flag falls back to AVC.
        ShadowMediaCodecList.reset();
        VideoDevice.listEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, AVCProfileHigh, AVCLevel41);
        assertEquals(MediaFormat.MIMETYPE_VIDEO_AVC, opened().getString(MediaFormat.KEY_MIME));
    }

    @Test
    public void profileIsHighElseMainElseBaseline() {
        // Arguments come as profile, level pairs for one encoder.
        VideoDevice.listEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, AVCProfileBaseline, AVCLevel41, AVCProfileMain, AVCLevel31,
                AVCProfileHigh, AVCLevel31);
        // High wins even though its level, 3.1, is below Baseline's 4.1.
        assertEquals(AVCProfileHigh, opened().getInteger(MediaFormat.KEY_PROFILE));
        ShadowMediaCodecList.reset();
        VideoDevice.listEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, AVCProfileBaseline, AVCLevel41, AVCProfileMain, AVCLevel31);
        assertEquals(AVCProfileMain, opened().getInteger(MediaFormat.KEY_PROFILE));
        ShadowMediaCodecList.reset();
        VideoDevice.listEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, AVCProfileBaseline, AVCLevel41);
        MediaFormat baseline = opened();
        assertEquals(AVCProfileBaseline, baseline.getInteger(MediaFormat.KEY_PROFILE));
        // The level is the one paired with the chosen profile.
        assertEquals(AVCLevel41, baseline.getInteger(MediaFormat.KEY_LEVEL));
        ShadowMediaCodecList.reset();
        VideoDevice.listEncoder(MediaFormat.MIMETYPE_VIDEO_AVC);
        // With no profile levels listed, the format carries no profile key.
        assertFalse(opened().containsKey(MediaFormat.KEY_PROFILE));
    }

    @Test
    public void frameBufferFollowsTheSize() {
        VideoDevice.listEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, AVCProfileHigh, AVCLevel41);
        encoder.OpenEncoder(file.getPath(), 32, 16, 1000000);
        byte[] frame = Mpeg4Encoder.GetRGBArray();
        // Four bytes per pixel: 32 × 16 × 4 = 2048.
        assertEquals(32 * 16 * 4, frame.length);
        encoder.OpenEncoder(file.getPath(), 32, 16, 1000000);
        // Reopening at the same size reuses the buffer.
        assertSame(frame, Mpeg4Encoder.GetRGBArray());
        encoder.OpenEncoder(file.getPath(), 16, 16, 1000000);
        // A new size allocates a new buffer of 16 × 16 × 4 = 1024 bytes.
        assertNotSame(frame, Mpeg4Encoder.GetRGBArray());
        assertEquals(16 * 16 * 4, Mpeg4Encoder.GetRGBArray().length);
    }
}
