/*
 * Runs the packet layer without sockets: FecEncoder splits payloads into datagrams, receive()
 * parses each header and routes it, and PacketReassembler or PacketReorderer put completed
 * SequencedFrames into the shared output queue. Tests then poll that queue, and drain identifies
 * each frame by regenerating its seeded payload. A separate test checks every CommandBuilder
 * method's bytes.
 */
package com.bellarex.psjoy.connection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bellarex.psjoy.connection.packet.Packet;
import com.bellarex.psjoy.connection.packet.SequencedFrame;
import com.bellarex.psjoy.connection.packet.reassembly.PacketReassembler;
import com.bellarex.psjoy.enumeration.JoystickType;
import com.bellarex.psjoy.net.reorder.PacketReorderer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.FecEncoder;

/**
 * The stream and command layer as ConnectionManager drives it: stream datagrams (made by the
 * stand-in server's FecEncoder) are read header first as ConnectionManager reads them and handed to
 * the reassembler or reorderer; commands are checked byte for byte (a letter, then three big-endian
 * ints).
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionLayerTest {

    /**
     * Given to both the encoder and each reassembler; by the counts asserted below, 0.15 gives a
     * 21-chunk group 4 parity chunks and a 3-chunk group 1, so the count is rounded up (3.15 to 4,
     * 0.45 to 1).
     */
    private static final double FEC_RATE = 0.15;

    /**
     * Both the reassembler and the reorderer write here and each test reads it with poll; one test
     * uses it for two phases, so drain must empty it between them.
     */
    private final BlockingQueue<SequencedFrame> output = new ArrayBlockingQueue<>(120, true);

    /** ConnectionManager.RemoteStreamThread's reading of one datagram. */
    private void receive(byte[] datagram, PacketReassembler reassembler, PacketReorderer reorderer) {
        // The header is read little-endian, field by field, in a fixed order; the command bytes
        // checked below are big-endian instead.
        ByteBuffer buffer = ByteBuffer.wrap(datagram).order(ByteOrder.LITTLE_ENDIAN);
        byte type = buffer.get();
        int sequence = buffer.getInt();
        short packetCount = buffer.getShort();
        short chunkIndex = buffer.getShort();
        short chunkSize = buffer.getShort();
        byte groupCount = buffer.get();
        byte groupIndex = buffer.get();
        byte parityCount = buffer.get();
        int totalLength = buffer.getInt();
        byte chunkCount = buffer.get();
        // Everything after the header, data or parity, is the chunk's bytes.
        byte[] packetData = Arrays.copyOfRange(datagram, FecEncoder.HEADER_LENGTH, datagram.length);
        Packet p = new Packet(packetData, sequence, chunkIndex, chunkSize, groupIndex, parityCount, chunkCount, totalLength);
        // Types 1 and 2 need the group count for FEC reassembly; type 3 goes by packet count to
        // the reorderer, so tests pass null for whichever side their type never reaches.
        if (type == 1 || type == 2) reassembler.acceptPacket(type, groupCount, p);
        else reorderer.addPacket(type, packetCount, p);
    }

    /**
     * Seed and length fully fix the bytes, which lets drain recognise a frame by regenerating each
     * candidate.
     */
    private static byte[] frame(int seed, int length) {
        byte[] payload = new byte[length];
        new Random(seed).nextBytes(payload);
        return payload;
    }

    @Test
    public void fecFrameIsRebuiltWhenChunksAreLostAndNotWhenTooManyAre() {
        PacketReassembler reassembler = new PacketReassembler(output, FEC_RATE);
        // 5900 bytes in 250-byte chunks: group 0 has 21 data + 4 parity, group 1 has 3 data (the last
        // 150 bytes) + 1 parity
        byte[] payload = frame(1, 5900);
        // 5900 / 250 rounds up to 24 chunks: 21 in group 0 and 3 in group 1, the last holding 5900
        // - 23 × 250 = 150 bytes.
        List<byte[]> datagrams = FecEncoder.datagrams((byte) 1, 0, payload, 250, 21, FEC_RATE);
        assertEquals(25 + 4, datagrams.size());

        // 4 lost in group 0 (the most its parity covers) and the short last chunk of group 1
        List<Integer> lost = Arrays.asList(0, 7, 13, 20, 27);
        // A skipped index stands for a lost datagram; the rest arrive in encoder order.
        for (int i = 0; i < datagrams.size(); i++)
            if (!lost.contains(i)) receive(datagrams.get(i), reassembler, null);
        SequencedFrame rebuilt = output.poll();
        assertEquals(1, rebuilt.getType());
        assertArrayEquals(payload, rebuilt.getPayload());

        // one more lost in group 0 than parity can cover: frame 1 never comes out
        List<byte[]> next = FecEncoder.datagrams((byte) 2, 1, frame(2, 6000), 250, 21, FEC_RATE);
        // Starting at 5 skips indices 0 to 4, five chunks of group 0 against its 4 parity chunks,
        // so sequence 1 never completes.
        for (int i = 5; i < next.size(); i++) receive(next.get(i), reassembler, null);
        assertTrue(output.isEmpty());
    }

    @Test
    public void reassemblerAndReordererDeliverFramesInSequenceOrder() {
        // The expected order shows two rules: a frame completed early (12, 16) is held until the
        // one before it arrives, and the never-sent 14 is not waited for once 15 arrives.
        int[] completionOrder = {10, 12, 11, 13, 16, 15};
        Integer[] expected = {10, 11, 12, 13, 15, 16};

        PacketReassembler reassembler = new PacketReassembler(output, FEC_RATE);
        // 400 bytes in 200-byte chunks is one group of two data chunks, all delivered, so each
        // frame completes on its last datagram in completionOrder.
        for (int seq : completionOrder)
            for (byte[] d : FecEncoder.datagrams((byte) 1, seq, frame(seq, 400), 200, 21, FEC_RATE))
                receive(d, reassembler, null);
        assertEquals(Arrays.asList(expected), drain());

        // image frames of three pieces, the first two arriving swapped or all three reversed
        PacketReorderer reorderer = new PacketReorderer(output);
        for (int seq : completionOrder) {
            byte[] image = frame(seq, 300);
            // Even sequences arrive as pieces 1, 0, 2 and odd ones reversed; each piece is the 100
            // bytes at index × 100 of the 300-byte image.
            for (int index : seq % 2 == 0 ? new int[]{1, 0, 2} : new int[]{2, 1, 0}) {
                ByteBuffer d = ByteBuffer.allocate(FecEncoder.HEADER_LENGTH + 100).order(ByteOrder.LITTLE_ENDIAN);
                // Packet count 3 and the piece index drive the reorderer; the FEC fields stay zero
                // because this path never uses group counts.
                d.put((byte) 3).putInt(seq).putShort((short) 3).putShort((short) index).putShort((short) 0)
                        .put((byte) 0).put((byte) 0).put((byte) 0).putInt(300).put((byte) 0)
                        .put(image, index * 100, 100);
                receive(d.array(), null, reorderer);
            }
        }
        assertEquals(Arrays.asList(expected), drain());
    }

    /** Takes every frame out, checks its payload is the frame made for its sequence, returns the order. */
    private List<Integer> drain() {
        List<Integer> order = new ArrayList<>();
        SequencedFrame f;
        while ((f = output.poll()) != null) {
            byte[] payload = f.getPayload();
            int seq = -1;
            for (int s = 10; s <= 16; s++)
                if (Arrays.equals(frame(s, payload.length), payload)) seq = s;
            order.add(seq);
        }
        return order;
    }

    @Test
    public void eachCommandBuilderGivesTheProtocolBytes() {
        // An empty anonymous subclass is enough to call the builders; none are overridden.
        CommandBuilder builder = new CommandBuilder() { };
        // letter, field1, field2, field3 as the stand-in server decodes them
        assertCommand(builder.buildButtonDown(9), 'b', 9, 0);
        assertCommand(builder.buildButtonUp(9), 'f', 9, 0);
        assertCommand(builder.buildDirection(3), 'p', 3, 0);
        assertCommand(builder.buildRequest(1), 'c', 1, 0);
        assertCommand(builder.buildDirectionReleased(), 'o', 0, 0);
        assertCommand(builder.buildRemotePlayState(), 'a', 0, 0);
        assertCommand(builder.buildPress(), 'y', 0, 0);
        assertCommand(builder.buildRelease(), 'w', 0, 0);
        assertCommand(builder.buildTouchPadMove(-5, 300), 'x', -5, 300);
        assertCommand(builder.buildJoystickCommand(JoystickType.MAIN_JOYSTICK, 120, 64), 'l', 120, 64);
        assertCommand(builder.buildJoystickCommand(JoystickType.SECOND_JOYSTICK, 120, 64), 'r', 120, 64);
        assertCommand(builder.buildJoystickSelect(JoystickType.MAIN_JOYSTICK), 'g', 0, 0);
        assertCommand(builder.buildJoystickSelect(JoystickType.SECOND_JOYSTICK), 'h', 0, 0);
        // big-endian on the wire: 300 = 00 00 01 2c
        assertArrayEquals(new byte[]{'x', -1, -1, -1, -5, 0, 0, 1, 44, 0, 0, 0, 0}, builder.buildTouchPadMove(-5, 300));
    }

    private static void assertCommand(byte[] command, char letter, int field1, int field2) {
        // 13 bytes: one letter byte and three 4-byte ints.
        assertEquals(13, command.length);
        // A wrapped ByteBuffer reads big-endian by default, as the commands are written; the third
        // int is zero for every builder checked.
        ByteBuffer in = ByteBuffer.wrap(command);
        assertEquals(letter, (char) in.get());
        assertEquals(field1, in.getInt());
        assertEquals(field2, in.getInt());
        assertEquals(0, in.getInt());
    }
}
