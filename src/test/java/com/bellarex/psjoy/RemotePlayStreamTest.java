/*
 * Registers fake device decoders and an audio listener that drop what they receive into queues. It
 * then starts a server as a child process whose output a reader thread turns into a queue of
 * lines, and checks RemoteActivity's work by reading those queues. The decoder test feeds
 * VP8Decoder and VideoDecoder directly with frames sized against the fake decoders' limits. The
 * renderer test drives ImageSurfaceView's callbacks and reads its renderer's fields by reflection.
 * addDecoder must run before anything asks MediaCodecList for a decoder, and restart removes the
 * audio listener and the PreferenceManager instance after each test.
 */
package com.bellarex.psjoy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.media.MediaCodecInfo;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.bellarex.psjoy.connection.ConnectionManager;
import com.bellarex.psjoy.decoder.VP8Decoder;
import com.bellarex.psjoy.enumeration.ConnectionState;
import com.bellarex.psjoy.enumeration.ConnectionType;
import com.bellarex.psjoy.enumeration.RemoteStreamQuality;
import com.bellarex.psjoy.preference.PreferenceManager;
import com.bellarex.psjoy.state.ServerInfo;
import com.bellarex.psjoy.surface.ImageFrame;
import com.bellarex.psjoy.surface.ImageSurfaceView;
import com.bellarex.psjoy.video.decode.VideoDecoder;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.DatagramSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

/**
 * Remote play's stream from the stand-in server running as another host (build/netns/server-host.sh
 * puts it in its own network namespace at 10.78.0.1, joined to this test JVM's namespace): its
 * frames reach the surface, its FEC frames with a chunk of each group dropped reach the decoders
 * (Robolectric's MediaCodec shadows registered as the device's decoders), its tone reaches the audio
 * track, and leaving the screen stops both.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp")
public class RemotePlayStreamTest {

    /**
     * Each fake decoder copies every input buffer it gets into its own queue, so a test sees
     * exactly the bytes a decoder received.
     */
    private final BlockingQueue<byte[]> vp8 = new LinkedBlockingQueue<>(), avc = new LinkedBlockingQueue<>();
    private final BlockingQueue<byte[]> sound = new LinkedBlockingQueue<>();
    /**
     * Collects every buffer written to any AudioTrack; it is added in the test and removed in
     * restart so it does not reach the next test.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener audio = (track, data, format) -> sound.add(data);

    @After
    public void restart() {
        ShadowAudioTrack.removeAudioDataListener(audio);
        ReflectionHelpers.setStaticField(PreferenceManager.class, "managerInstance", null);
    }

    @Test
    public void remotePlayShowsTheServersFramesAndPlaysItsTone() throws Exception {
        // 256 KiB buffers and a 1280 width limit let the whole stream through.
        addDecoder("c2.device.vp8.decoder", MediaFormat.MIMETYPE_VIDEO_VP8, vp8, 256 * 1024, 1280);
        addDecoder("c2.device.avc.decoder", MediaFormat.MIMETYPE_VIDEO_AVC, avc, 256 * 1024, 1280);
        ShadowAudioTrack.addAudioDataListener(audio);
        // stderr is merged into stdout so one reader sees every line the script and server print.
        Process host = new ProcessBuilder("build/netns/server-host.sh", "--drop-chunks", "1")
                .redirectErrorStream(true).start();
        BlockingQueue<String> printed = new LinkedBlockingQueue<>();
        // The reader thread ends when the process closes its output; until then every line goes to
        // printed for waitFor.
        Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(host.getInputStream()))
                .lines().forEach(printed::add));
        reader.start();
        Context app = RuntimeEnvironment.getApplication();
        ConnectionManager connection = ConnectionManager.getInstance(new Handler(Looper.getMainLooper()), app);
        try {
            // Connecting waits until the server says it is up.
            waitFor(printed, "stand-in server on");
            connection.connect(new ServerInfo("1", "Server", "10.78.0.1", ConnectionType.WiFi));
            poll(() -> connection.getState() == ConnectionState.STATE_CONNECTED);

            // The controller is kept so the activity can be taken through pause, stop and destroy
            // at the end.
            ActivityController<RemoteActivity> controller = Robolectric.buildActivity(RemoteActivity.class).setup();
            RemoteActivity activity = controller.get();
            waitFor(printed, "remote play start");

            // Type 3: the stand-in's pictures wait in the surface's source until the surface exists;
            // the first one removes the wait image.
            BlockingQueue<ImageFrame> frames = ReflectionHelpers.getField(activity, "frameQueue");
            // Two pictures waiting shows the queue keeps them; the wait image counts as removed
            // once findViewById no longer finds it.
            poll(() -> frames.size() == 2 && activity.findViewById(R.id.pleaseWaitImage) == null);
            BitmapFactory.Options size = new BitmapFactory.Options();
            // inJustDecodeBounds makes decodeByteArray fill in only the size, building no bitmap;
            // peek leaves the picture queued.
            size.inJustDecodeBounds = true;
            byte[] picture = frames.peek().getData();
            BitmapFactory.decodeByteArray(picture, 0, picture.length, size);
            assertEquals(320, size.outWidth);
            assertEquals(180, size.outHeight);
            ImageSurfaceView surface = activity.findViewById(R.id.imageSurfaceView);
            // The fake holder creates no surface by itself, so each registered callback is told by
            // hand; the renderer must then drain the queue.
            for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks())
                callback.surfaceCreated(surface.getHolder());
            poll(frames::isEmpty);

            // Types 1 and 2: whole frames rebuilt from their chunks, one chunk of each group lost,
            // reach the VP8 and H.264 decoders.
            for (int i = 0; i < 3; i++) {
                byte[] frame = vp8.poll(5, TimeUnit.SECONDS);
                // Bytes 3 to 5 are read as one big-endian 24-bit number, and everything from
                // offset 10 must be a whole JPEG.
                assertEquals(0x9d012a, (frame[3] & 0xff) << 16 | (frame[4] & 0xff) << 8 | (frame[5] & 0xff));
                assertJpeg(Arrays.copyOfRange(frame, 10, frame.length));
                frame = avc.poll(5, TimeUnit.SECONDS);
                // Index 4 is checked alone, and the JPEG starts right after it at offset 5, so a
                // frame rebuilt from chunks must keep its full length.
                assertEquals(0x67, frame[4]);
                assertJpeg(Arrays.copyOfRange(frame, 5, frame.length));
            }

            // The tone: 16-bit stereo PCM, both channels alike, reaching the stand-in's amplitude.
            int loudest = 0;
            // Five buffers are read as little-endian 16-bit samples in left/right pairs; a tail
            // shorter than 4 bytes is skipped.
            for (int i = 0; i < 5; i++) {
                ByteBuffer pcm = ByteBuffer.wrap(sound.poll(5, TimeUnit.SECONDS)).order(ByteOrder.LITTLE_ENDIAN);
                while (pcm.remaining() >= 4) {
                    short left = pcm.getShort();
                    assertEquals(left, pcm.getShort());
                    // loudest keeps the highest positive left sample seen.
                    loudest = Math.max(loudest, left);
                }
            }
            // The tone must pass 7000 of the 32767 a short can hold.
            assertTrue(loudest > 7000);

            // Back twice leaves: the stream's and the audio's ports are free again and sound stops.
            activity.onBackPressed();
            activity.onBackPressed();
            assertTrue(activity.isFinishing());
            // isFree binds each UDP port and lets it go at once, so the ports read as free only
            // after the activity has closed its own sockets on them.
            poll(() -> isFree(39705) && isFree(39710));
            // Buffers written before leaving are discarded; no new buffer may come within 500 ms.
            sound.clear();
            assertNull(sound.poll(500, TimeUnit.MILLISECONDS));
            controller.pause().stop().destroy();
        } finally {
            connection.release();
            // Closes the script's standard input, then waits at most 10 s for it to exit.
            host.getOutputStream().close();
            host.waitFor(10, TimeUnit.SECONDS);
        }
    }

    /**
     * A device whose decoders take frames of 4 KiB at most and sizes up to 640x360: a size it refuses
     * or a larger frame reaches no decoder and stalls nothing, and the next key frame decodes.
     */
    @Test
    public void decodersDropWhatTheDeviceCannotTakeAndStartAgainAtTheNextKeyFrame() throws Exception {
        // This device's decoders take 4096-byte buffers and widths up to 640.
        addDecoder("c2.device.vp8.decoder", MediaFormat.MIMETYPE_VIDEO_VP8, vp8, 4096, 640);
        addDecoder("c2.device.avc.decoder", MediaFormat.MIMETYPE_VIDEO_AVC, avc, 4096, 640);
        Surface surface = new Surface(new SurfaceTexture(0));
        // 1280 wide is above the limit, so configuring throws in onConfigured; decode must then
        // pass nothing on and not throw.
        VP8Decoder refused = new VP8Decoder(surface, 1280, 720, false);
        refused.decode(new byte[100]);
        // poll without a timeout returns null at once when nothing arrived.
        assertNull(vp8.poll());

        VP8Decoder vp8Decoder = new VP8Decoder(surface, 640, 360, false);
        VideoDecoder avcDecoder = new VideoDecoder(surface, 640, 360, false);
        // Copies of large padded to 8192 bytes exceed the 4096-byte buffers, while small is 100
        // bytes with the same start.
        byte[] large = {0, 0, 0, 1, 0x67, 0}, small = Arrays.copyOf(large, 100);
        // Each decoder gets the oversized frame first, then the small one, on a daemon thread with
        // join capped at 5 s, so a blocked decode cannot hold the test.
        Thread feeding = new Thread(() -> {
            vp8Decoder.decode(Arrays.copyOf(large, 8192));
            vp8Decoder.decode(small);
            avcDecoder.decode(Arrays.copyOf(large, 8192));
            avcDecoder.decode(small);
        });
        feeding.setDaemon(true);
        feeding.start();
        feeding.join(5000);
        // The first frame each decoder receives is 100 bytes long, so the 8192-byte frame never
        // reached it, not even cut down.
        assertEquals(100, vp8.poll(1, TimeUnit.SECONDS).length);
        assertEquals(100, avc.poll(1, TimeUnit.SECONDS).length);
        refused.release();
        vp8Decoder.release();
        avcDecoder.stop();
    }

    /**
     * The surface's renderer: a second source replaces the render thread, stop ends it while it waits
     * for a frame, and a surface size and stream quality set after the surface went are kept.
     */
    @Test
    public void theSurfaceRunsOneRenderThreadAndKeepsItsSizeAfterTheSurfaceGoes() throws Exception {
        ImageSurfaceView surface = new ImageSurfaceView(RuntimeEnvironment.getApplication(), null);
        // renderer is a private field of the view; its renderThread and surfaceWidth are read by
        // reflection below.
        Object renderer = ReflectionHelpers.getField(surface, "renderer");
        // The view is never attached, so surfaceCreated is called by hand.
        surface.surfaceCreated(surface.getHolder());
        surface.setSource(new LinkedBlockingQueue<>());
        Thread first = ReflectionHelpers.getField(renderer, "renderThread");
        // WAITING means the thread is blocked on the empty queue.
        poll(() -> first.getState() == Thread.State.WAITING);
        surface.setSource(new LinkedBlockingQueue<>());
        Thread second = ReflectionHelpers.getField(renderer, "renderThread");
        // isAlive is checked without waiting, so the second setSource must have ended the first
        // thread by the time it returns.
        assertFalse(first.isAlive());
        poll(() -> second.getState() == Thread.State.WAITING);
        surface.stop();
        // stop, likewise, must end the waiting thread before it returns.
        assertFalse(second.isAlive());

        // After the surface is destroyed, a size from surfaceChanged and a stream quality must
        // still be kept, so surfaceWidth reads 800.
        surface.surfaceDestroyed(surface.getHolder());
        surface.surfaceChanged(surface.getHolder(), 0, 800, 450);
        surface.setStreamQuality(RemoteStreamQuality.LOW, new Size(800, 450));
        assertEquals(800, (int) ReflectionHelpers.<Integer>getField(renderer, "surfaceWidth"));
    }

    /** The device's decoder for the type: listed by MediaCodecList, created by name, keeping its input. */
    private static void addDecoder(String name, String type, BlockingQueue<byte[]> input, int bufferSize, int maxWidth) {
        MediaCodecInfo.CodecProfileLevel anyProfile = new MediaCodecInfo.CodecProfileLevel();
        // The codec lists a 1280x720 format of the given type and the surface colour format, so a
        // decoder search through MediaCodecList for that type finds it.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setCapabilities(
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat(type, 1280, 720))
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[]{anyProfile})
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface}).build()).build());
        // bufferSize sets both input and output buffers, so a frame larger than it does not fit.
        ShadowMediaCodec.addDecoder(name, new ShadowMediaCodec.CodecConfig(bufferSize, bufferSize, new ShadowMediaCodec.CodecConfig.Codec() {
            @Override
            public void process(ByteBuffer in, ByteBuffer out) {
                // Copies the bytes between position and limit, the frame as the app wrote it.
                byte[] frame = new byte[in.remaining()];
                in.get(frame);
                input.add(frame);
            }

            @Override
            public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                // Throwing here makes configure fail for any width over maxWidth, which is how
                // this device refuses a size.
                if (format.getInteger(MediaFormat.KEY_WIDTH) > maxWidth) throw new IllegalArgumentException("unsupported size");
            }
        }));
    }

    private static void assertJpeg(byte[] picture) {
        // The first two and last two bytes must be JPEG's start-of-image and end-of-image markers.
        assertEquals(0xffd8, (picture[0] & 0xff) << 8 | (picture[1] & 0xff));
        assertEquals(0xffd9, (picture[picture.length - 2] & 0xff) << 8 | (picture[picture.length - 1] & 0xff));
    }

    private static boolean isFree(int port) {
        // Binding succeeds only if no other socket holds the port, and try-with-resources closes
        // the socket at once.
        try (DatagramSocket socket = new DatagramSocket(port)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Takes the server's printed lines until one starts with the text, for at most 10 s. */
    private static void waitFor(BlockingQueue<String> printed, String text) throws InterruptedException {
        // The 10 s limit applies to each line, and lines that do not match are dropped.
        for (String line; (line = printed.poll(10, TimeUnit.SECONDS)) != null; )
            if (line.startsWith(text)) return;
        throw new AssertionError("the stand-in server did not print " + text);
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    private static void poll(BooleanSupplier condition) throws InterruptedException {
        // Drains the main looper and sleeps 50 ms per round, up to 200 rounds, then asserts once
        // more so a timeout fails.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }
}
