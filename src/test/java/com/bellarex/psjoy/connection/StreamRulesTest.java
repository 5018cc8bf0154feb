/*
 * Runs ConnectionManager's real stream and audio threads: the StandInServer handles the handshake,
 * then a local socket sends datagrams to the app's ports and the test watches the results. Image
 * frames arrive in the queue startStream returns, PCM written to any AudioTrack is recorded in
 * played, and handler messages are counted. The steps form one sequence, each relying on the
 * stream and audio state the step before left.
 */
package com.bellarex.psjoy.connection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.bellarex.psjoy.decoder.VP8Decoder;
import com.bellarex.psjoy.enumeration.ConnectionState;
import com.bellarex.psjoy.enumeration.ConnectionType;
import com.bellarex.psjoy.enumeration.HandlerMsg;
import com.bellarex.psjoy.preference.PreferenceManager;
import com.bellarex.psjoy.state.ServerInfo;
import com.bellarex.psjoy.surface.ImageFrame;
import com.bellarex.psjoy.video.decode.VideoDecoder;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.DatagramChannel;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

/**
 * ConnectionManager's stream and audio threads on one host: the stand-in server only takes the
 * handshake (its stream and audio ports are moved away), so the app's hole punches come back to
 * its own sockets and the test sends the datagrams itself, from 127.0.0.1 like the server.
 */
@RunWith(RobolectricTestRunner.class)
public class StreamRulesTest {

    /**
     * The ports the test sends to, where ConnectionManager's stream and audio threads receive; the
     * server is started on other ports so these stay free.
     */
    private static final int STREAM_PORT = 39705, AUDIO_PORT = 39710;

    /**
     * Bound to any free local port in the constructor; JUnit makes a new instance per test, so
     * each test gets a fresh socket, closed in restart.
     */
    private final DatagramSocket sender;
    private final AtomicInteger firstFrames = new AtomicInteger(), audioFailures = new AtomicInteger();
    private final BlockingQueue<Integer> played = new LinkedBlockingQueue<>();
    /**
     * The first four little-endian bytes of each written buffer are the sequence sendAudio put
     * into the PCM, so played records the order in which the track received packets.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener audio =
            (track, data, format) -> played.add(ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).getInt());

    public StreamRulesTest() throws Exception {
        sender = new DatagramSocket();
    }

    @After
    public void restart() {
        sender.close();
        ShadowAudioTrack.removeAudioDataListener(audio);
        ShadowAudioTrack.enableIllegalStateOnPlay(false);
        ReflectionHelpers.setStaticField(PreferenceManager.class, "managerInstance", null);
    }

    @Test
    public void streamAndAudioKeepTheirSequenceRules() throws Exception {
        StandInServer server = new StandInServer("--streaming-port", "39805", "--audio-port", "39810").start();
        Context app = RuntimeEnvironment.getApplication();
        // The handler runs on the main looper, so its counters change only when the test idles
        // that looper.
        ConnectionManager connection = ConnectionManager.getInstance(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                if (message.what == HandlerMsg.FIRST_FRAME_DECODED.ordinal()) firstFrames.incrementAndGet();
                if (message.what == HandlerMsg.COULD_NOT_START_AUDIO.ordinal()) audioFailures.incrementAndGet();
            }
        }, app);
        ShadowAudioTrack.addAudioDataListener(audio);
        try {
            connection.connect(new ServerInfo("1", "Server", "127.0.0.1", ConnectionType.WiFi));
            // Waits up to 100 × 50 ms = 5 s for the handshake; if it never connects, the polls
            // below fail instead.
            for (int i = 0; i < 100 && connection.getState() != ConnectionState.STATE_CONNECTED; i++) Thread.sleep(50);
            BlockingQueue<ImageFrame> frames = connection.startStream(new VP8Decoder(null, 320, 240, false),
                    new VideoDecoder(null, 320, 240, false));
            connection.startAudio();

            // Image frames (type 3): the stream is taken up once a probe frame comes through.
            int next = 1000;
            // Probes with rising sequences from 1000 until a frame comes out within 200 ms, giving
            // up after 1029; the next loop drains the rest so the queue starts empty.
            while (frames.poll(200, TimeUnit.MILLISECONDS) == null) {
                assertTrue(next < 1030);
                sendImage(next++);
            }
            while (frames.poll(300, TimeUnit.MILLISECONDS) != null) { }
            // A stale frame and one at the sequence limit are dropped; the expected one comes.
            sendImage(next - 2);
            sendImage(8294420);
            sendImage(next);
            // The trailing empty poll in assertFrames is what proves the stale frame and the limit
            // frame were dropped.
            assertFrames(frames, next);
            // A gap of one frame: the later frame waits and both come in order.
            sendImage(next + 2);
            sendImage(next + 3);
            assertFrames(frames, next + 2, next + 3);
            // A stream that restarts 120 or more below starts over.
            sendImage(3);
            assertFrames(frames, 3);
            // The frame queue holds two frames; the third is dropped, not waited for.
            sendImage(4);
            sendImage(5);
            sendImage(6);
            // The pause lets the stream thread try to queue 6 while the queue is full; polling
            // sooner would free a slot and let 6 in.
            Thread.sleep(500);
            assertFrames(frames, 4, 5);
            ShadowLooper.idleMainLooper();
            // Still exactly one message after the restart to 3 and the dropped frame.
            assertEquals(1, firstFrames.get());

            // Audio: the first packet waits for the next; after the probe the track plays in order.
            next = 1000;
            // The same probe as for frames, now waiting on played.
            while (played.poll(200, TimeUnit.MILLISECONDS) == null) {
                assertTrue(next < 1030);
                sendAudio(next++);
            }
            while (played.poll(300, TimeUnit.MILLISECONDS) != null) { }
            // Swapped packets are put back in order; an old one is dropped.
            sendAudio(next + 1);
            sendAudio(next);
            sendAudio(next - 1);
            sendAudio(next + 2);
            assertPlayed(next, next + 1, next + 2);
            // A restart far below is taken; a packet after a gap forces the held one out.
            sendAudio(5);
            sendAudio(6);
            sendAudio(9);
            sendAudio(10);
            assertPlayed(5, 6, 9, 10);
            // 5 s without audio: the channel is closed, to be bound again with a new hole punch.
            DatagramChannel channel = ReflectionHelpers.getField(ReflectionHelpers.getField(connection, "audioThread"), "audioChannel");
            for (int i = 0; i < 80 && channel.isOpen(); i++) Thread.sleep(100);
            assertFalse(channel.isOpen());

            // No audio track can start, the last resort either: audio reports that it could not start.
            ShadowAudioTrack.enableIllegalStateOnPlay(true);
            connection.startAudio();
            // The failure message reaches the handler only when the main looper is idled, so the
            // loop idles it on each pass.
            for (int i = 0; i < 40 && audioFailures.get() == 0; i++) {
                Thread.sleep(50);
                ShadowLooper.idleMainLooper();
            }
            assertEquals(1, audioFailures.get());
        } finally {
            // Runs even when an assertion fails, so sockets and ports are freed for later tests.
            connection.release();
            server.stop();
        }
    }

    /** One type 3 frame in one packet; the picture is its sequence. */
    private void sendImage(int sequence) throws Exception {
        // A 19-byte header plus a 4-byte payload makes 23: one packet at index 0 with total length
        // 4, the payload being the sequence that assertFrames compares with the frame data.
        ByteBuffer d = ByteBuffer.allocate(23).order(ByteOrder.LITTLE_ENDIAN).put((byte) 3).putInt(sequence)
                .putShort((short) 1).putShort((short) 0).putShort((short) 0).put((byte) 0).put((byte) 0)
                .put((byte) 0).putInt(4).put((byte) 0).putInt(sequence);
        sender.send(new DatagramPacket(d.array(), 23, InetAddress.getLoopbackAddress(), STREAM_PORT));
    }

    /** Sequence, then 4 bytes of PCM that carry the sequence again. */
    private void sendAudio(int sequence) throws Exception {
        // 8 bytes: the sequence, then the same int as PCM data for the listener to read.
        byte[] d = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(sequence).putInt(sequence).array();
        sender.send(new DatagramPacket(d, 8, InetAddress.getLoopbackAddress(), AUDIO_PORT));
    }

    private static void assertFrames(BlockingQueue<ImageFrame> frames, int... sequences) throws Exception {
        for (int sequence : sequences) {
            ImageFrame frame = frames.poll(2, TimeUnit.SECONDS);
            assertNotNull("frame " + sequence, frame);
            assertArrayEquals(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(sequence).array(),
                    frame.getData());
        }
        // A final empty poll shows no extra frame got through.
        assertNull(frames.poll(300, TimeUnit.MILLISECONDS));
    }

    private void assertPlayed(int... sequences) throws Exception {
        // An empty poll after the expected packets proves nothing else was played.
        for (int sequence : sequences) assertEquals(Integer.valueOf(sequence), played.poll(2, TimeUnit.SECONDS));
        assertNull(played.poll(300, TimeUnit.MILLISECONDS));
    }
}
