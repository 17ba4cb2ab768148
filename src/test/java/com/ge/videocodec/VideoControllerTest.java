/*
 * Tests VideoController end to end on MpegDecoderTest's fake device. Each test configures it with
 * a surface type and a listener, sets and prepares the media, then seeks and plays while checking
 * the listener's callbacks and the shadow codec's render count. Events turns each FrameListener
 * callback into a line. Every callback and every read of lines synchronizes on the Events object,
 * since callbacks can come from other threads. The tests also cover call order: setMedia before
 * configure or with null throws, a second configure is ignored until stop, and a second
 * prepareMedia reports an error.
 */
package com.ge.videocodec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.Surface;

import host.VideoDevice;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {VideoDevice.Extractor.class, VideoDevice.Codec.class, VideoDevice.Rs.class})
public class VideoControllerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** The caller's listener: each callback as a line. */
    static class Events implements FrameListener {
        final List<String> lines = new ArrayList<>();

        @Override
        public synchronized void onMediaPrepared(MediaDetails details) {
            lines.add("prepared " + details.videoWidth + "x" + details.videoHeight);
        }

        @Override
        public synchronized void onFrameReceived(VideoFrame frame) {
            lines.add("frame " + frame.time);
        }

        @Override
        public synchronized void onError(ErrorMessage error) {
            lines.add("error " + error.reason + " " + error.message);
        }

        @Override
        public synchronized void onSeek(VideoFrame frame) {
            lines.add("seek " + frame.time);
        }

        /** Runs the main looper until a callback starting with the prefix has come. */
        String await(String prefix) throws InterruptedException {
            // Up to 1000 rounds of 10 ms looper time plus a 5 ms sleep, about 5 s of wall time,
            // before failing with every line seen so far.
            for (int i = 0; i < 1000; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
                synchronized (this) {
                    for (String line : lines) {
                        if (line.startsWith(prefix)) {
                            return line;
                        }
                    }
                }
                Thread.sleep(5);
            }
            throw new AssertionError("No " + prefix + " in " + lines);
        }
    }

    @Before
    public void setUp() {
        MpegDecoderTest.device();
    }

    // One full scenario shared by the surface tests; it returns the listener with its lines
    // cleared after the second seek.
    private Events run(VideoController controller, VideoController.SurfaceType type, Surface surface) throws Exception {
        Events events = new Events();
        controller.configure(context, type, surface, false, events);
        controller.setMedia(MpegDecoderTest.VIDEO);
        controller.prepareMedia();
        assertEquals("prepared 64x48", events.await("prepared"));
        controller.SetPrepared();
        // Resetting the count here lets the seek be checked for rendering exactly one frame.
        VideoDevice.rendered.set(0);
        controller.seek(40000);
        assertEquals("seek 40000", events.await("seek"));
        assertEquals(1, VideoDevice.rendered.get());
        // Play goes on from the seek through the clip and starts over, each frame rendered.
        controller.play();
        events.await("frame 0");
        synchronized (events) {
            assertEquals(Arrays.asList("frame 80000", "frame 120000", "frame 0"), events.lines.subList(2, 5));
        }
        assertTrue(VideoDevice.rendered.get() >= 3);
        // A seek during playback, which then goes on.
        controller.seek(80000);
        // The prefix "seek 8" skips the earlier "seek 40000" line.
        assertEquals("seek 80000", events.await("seek 8"));
        synchronized (events) {
            // Cleared so the next await only matches frames that follow the second seek.
            events.lines.clear();
        }
        events.await("frame");
        return events;
    }

    @Test
    public void codecRendersIntoTheCallersSurfaceOrTheTexture() throws Exception {
        Surface surface = new Surface(new SurfaceTexture(false));
        VideoController controller = new VideoController();
        run(controller, VideoController.SurfaceType.NATIVE, surface);
        // NATIVE hands the caller's own surface to the codec.
        assertSame(surface, VideoDevice.configuredSurfaces.get(0));
        assertTrue(controller.stop());

        // BUFFER_TEXTURE with no surface makes its own, backed by a SurfaceTexture, as the newest
        // configured surface.
        run(new VideoController(), VideoController.SurfaceType.BUFFER_TEXTURE, null);
        Surface texture = VideoDevice.configuredSurfaces.get(VideoDevice.configuredSurfaces.size() - 1);
        assertNotNull(shadowOf(texture).getSurfaceTexture());
    }

    @Test
    public void nativeWithoutSurfaceFailsThePrepare() throws Exception {
        VideoController controller = new VideoController();
        Events events = new Events();
        controller.configure(context, VideoController.SurfaceType.NATIVE, null, false, events);
        controller.setMedia(MpegDecoderTest.VIDEO);
        controller.prepareMedia();
        // Reason 2 with this message is what NATIVE reports when it is configured without a
        // surface.
        assertEquals("error 2 config done for native and surface is null", events.await("error"));
    }

    @Test
    public void configureOnceUntilStopAndMediaRules() throws Exception {
        VideoController controller = new VideoController();
        try {
            controller.setMedia(MpegDecoderTest.VIDEO);
            fail();
        } catch (IllegalStateException expected) {
        }
        Events first = new Events();
        Events second = new Events();
        controller.configure(context, VideoController.SurfaceType.NONE, null, false, first);
        // The second configure is ignored, which is why the second listener stays silent.
        controller.configure(context, VideoController.SurfaceType.NONE, null, false, second);
        try {
            controller.setMedia(null);
            fail();
        } catch (IllegalStateException expected) {
        }
        controller.setMedia(MpegDecoderTest.VIDEO);
        controller.prepareMedia();
        first.await("prepared");
        assertTrue(second.lines.isEmpty());
        // A repeated prepareMedia is reported to the first listener as error 2.
        controller.prepareMedia();
        first.await("error 2 preparemedia");

        controller.stop();
        // After stop, configure is accepted again, with the new listener.
        controller.configure(context, VideoController.SurfaceType.NONE, null, false, second);
        controller.setMedia(MpegDecoderTest.VIDEO);
        controller.prepareMedia();
        second.await("prepared");
    }
}
