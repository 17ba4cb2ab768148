/*
 * Drives MpegDecoder through open, play, pause, seek, close and release. It uses the shadow
 * extractor, codec and renderscript, and reads the native callbacks from NativeRecorder. device()
 * builds the fake phone, which VideoControllerTest shares, and setUp also gives QtNative an
 * activity. Playback runs on a decoding thread and a handler looper. Tests therefore wait with
 * NativeRecorder.await or settle, and some pause that looper to line up messages.
 */
package com.ge.videocodec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.HandlerThread;
import android.os.Looper;

import host.NativeRecorder;
import host.VideoDevice;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.qtproject.qt.android.QtNative;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {VideoDevice.Extractor.class, VideoDevice.Codec.class, VideoDevice.Rs.class})
public class MpegDecoderTest {
    static final String VIDEO = "/sdcard/exam.mp4";
    // How the recorder prints one decoded frame: 64 × 48 × 4 = 12288 bytes.
    static final String FRAME = "byte[" + 64 * 48 * 4 + "]";

    /** An H.264 decoder on the phone, and a 64x48 video of four frames 40 ms apart. */
    static void device() {
        VideoDevice.clear();
        VideoDevice.addDecoder();
        // Frame times are in microseconds; the last one, 120000, is reported as 120 in
        // onVideoDetails.
        VideoDevice.addVideo(VIDEO, 64, 48, 0, 40000, 80000, 120000);
    }

    @Before
    public void setUp() {
        NativeRecorder.clear();
        device();
        QtNative.setActivity(Robolectric.buildActivity(Activity.class).setup().get());
    }

    /** Lets the decoding thread and the clock run on, then takes the native calls made. */
    private static List<String> settle() throws InterruptedException {
        // Five rounds of 40 ms real sleep and 100 ms of main-looper time, so about 500 ms of clock
        // pass.
        for (int i = 0; i < 5; i++) {
            Thread.sleep(40);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        List<String> calls = NativeRecorder.calls();
        // Clearing here means the next settle sees only calls made after this one.
        NativeRecorder.clear();
        return calls;
    }

    @Test
    public void decodesPlaysPausesSeeksAndCloses() throws Exception {
        MpegDecoder decoder = new MpegDecoder();
        assertTrue(decoder.openDecoder(VIDEO));
        assertEquals(Arrays.asList("onVideoDetails(64, 48, 0, 120)", "onVideoTimeStamps([0, 40000, 80000, 120000])"),
                NativeRecorder.await("onVideoTimeStamps"));
        NativeRecorder.clear();

        decoder.play();
        // Every frame in time order, then again from the start.
        List<String> frames = NativeRecorder.await("onVideoByteBuffer(false, " + FRAME + ", 120000)");
        assertEquals(Arrays.asList("0", "40000", "80000", "120000"),
                frames.stream().map(call -> call.replaceAll(".*, (\\d+)\\)", "$1")).distinct().toList());
        NativeRecorder.clear();
        // A frame at 0 after 120000 shows that playback looped back to the start.
        assertTrue(NativeRecorder.await("onVideoByteBuffer(false, " + FRAME + ", 0)").size() >= 1);

        // A pause queued behind a loop message that is due still pauses.
        ShadowLooper looper = shadowOf(((HandlerThread) ReflectionHelpers.getField(
                ReflectionHelpers.getField(decoder, "mController"), "mCineHandler")).getLooper());
        looper.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        decoder.pause();
        looper.unPause();
        // The first settle drains frames already in flight; only the second must be empty.
        settle();
        assertTrue(settle().isEmpty());

        // Seek takes milliseconds: 80 gives the frame at 80000 µs, and true marks it as a seek
        // frame.
        decoder.seek(80);
        NativeRecorder.await("onVideoByteBuffer(true");
        assertEquals(Arrays.asList("onVideoByteBuffer(true, " + FRAME + ", 80000)"), settle());
        // Past the end: the last frame.
        decoder.seek(200);
        NativeRecorder.await("onVideoByteBuffer(true");
        assertEquals(Arrays.asList("onVideoByteBuffer(true, " + FRAME + ", 120000)"), settle());
        // A play queued right behind a seek is carried out.
        looper.pause();
        decoder.seek(0);
        decoder.play();
        looper.unPause();
        NativeRecorder.await("onVideoByteBuffer(false");

        // After close and release, no further native calls may appear.
        assertTrue(decoder.close());
        NativeRecorder.clear();
        decoder.release();
        assertTrue(settle().isEmpty());
    }

    @Test
    public void missingMediaIsAnErrorAndTheDecoderOpensAgain() throws Exception {
        MpegDecoder decoder = new MpegDecoder();
        // Opening a missing file still returns true; the failure arrives as an onDecodeError
        // callback with code 1.
        assertTrue(decoder.openDecoder("/sdcard/missing.mp4"));
        assertEquals(Arrays.asList("onDecodeError(1, failed to instantiate extractor.)"), NativeRecorder.await("onDecodeError"));
        assertTrue(decoder.close());
        NativeRecorder.clear();

        // The same decoder opens a valid file after the failed one is closed.
        assertTrue(decoder.openDecoder(VIDEO));
        NativeRecorder.await("onVideoTimeStamps");
    }
}
