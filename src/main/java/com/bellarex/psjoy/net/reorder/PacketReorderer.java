/*
 * Assembles packets into frames by sequence number and hands completed frames to a blocking queue
 * in sequence order. Incomplete frames wait in a sparse map. A frame that completes ahead of the
 * expected sequence is parked as the single pending frame. It is released once the gap fills, or
 * once any other out-of-order frame completes, in which case the missing sequences are skipped.
 * Each delivery advances lastDelivered and nextSeq and discards older partial frames.
 */
package com.bellarex.psjoy.net.reorder;

import android.util.SparseArray;

import com.bellarex.psjoy.connection.packet.Packet;
import com.bellarex.psjoy.connection.packet.SequencedFrame;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;

public class PacketReorderer {
    private BlockingQueue<SequencedFrame> output;

    private SparseArray<Frame> frames = new SparseArray<>();
    /**
     * A value of -1 in both fields means no frame has been delivered yet, so the next completed
     * frame is accepted whatever its sequence.
     */
    private volatile int lastDelivered = -1;
    private volatile int nextSeq = -1;
    /**
     * Holds at most one completed frame that was held back because it arrived ahead of nextSeq.
     */
    private volatile Frame pendingFrame = null;

    public PacketReorderer(BlockingQueue<SequencedFrame> output) {
        this.output = output;
    }

    private void clearFrames() {
        frames.clear();
    }

    private void removeBefore(int seq) {
        // Iterate backwards so that removing an entry does not skip the next one
        for (int i = frames.size() - 1; i >= 0; --i) {
            int key = frames.keyAt(i);
            if (key < seq)
                frames.remove(key);
        }
    }

    public void addPacket(byte frameType, int numPackets, Packet packet) {
        int sequence = packet.getSequence();

        // A sequence far behind the last delivered one means the stream restarted, so reset the state
        if (sequence < lastDelivered) {
            // Sequences fewer than 120 behind are treated as late or repeated and dropped; e.g.
            // with lastDelivered 500, sequence 450 is ignored while 300 resets the state.
            if (lastDelivered - sequence < 120)
                return;

            lastDelivered = -1;
            nextSeq = -1;
            pendingFrame = null;
        }

        Frame frame = frames.get(sequence);

        if (frame == null) {
            // Caps in-progress frames: past 20, every partial frame is discarded, though
            // pendingFrame stays held in its own field.
            if (frames.size() > 20)
                clearFrames();

            frame = new Frame(sequence, frameType, numPackets, packet.getFrameLength());
            frames.put(sequence, frame);
        }

        boolean complete = frame.addPacket(packet);
        if (!complete)
            return;

        if (nextSeq == -1 || nextSeq == frame.sequence) {
            // If the queue refuses the frame, one more offer is tried; a second refusal drops it.
            if(!output.offer(frame))
                output.offer(frame);

            frames.remove(frame.sequence);
            lastDelivered = frame.sequence;
            nextSeq = lastDelivered + 1;
            // Partial frames older than the delivered one can no longer be delivered in order.
            removeBefore(lastDelivered);

            // Deliver the pending frame if it is the next one
            if (pendingFrame != null && pendingFrame.sequence == nextSeq) {
                if(!output.offer(pendingFrame))
                    output.offer(pendingFrame);

                frames.remove(pendingFrame.sequence);
                lastDelivered = pendingFrame.sequence;
                nextSeq = lastDelivered + 1;
                removeBefore(nextSeq);
                pendingFrame = null;
            }
        } else {
            if (pendingFrame != null) {
                // Example: with nextSeq 6 and pending 8, frame 9 completes. Frame 8 goes out,
                // skipping 6 and 7. Then 9 becomes pending and, now equal to nextSeq 9, is
                // offered, and the code below records 9 as delivered.
                if (pendingFrame.sequence < frame.sequence) {
                    if(!output.offer(pendingFrame))
                        output.offer(pendingFrame);

                    frames.remove(pendingFrame.sequence);
                    lastDelivered = pendingFrame.sequence;
                    nextSeq = lastDelivered + 1;

                    removeBefore(nextSeq);

                    this.pendingFrame = frame;

                    if (this.pendingFrame.sequence == nextSeq) {
                        if(!output.offer(pendingFrame))
                            output.offer(pendingFrame);
                    } else
                        return;
                } else {
                    // Example: with nextSeq 6 and pending 8, frame 7 completes, so 7 goes out
                    // first, then 8, and 6 is skipped; an older frame that is not adjacent is not
                    // offered, and only the pending one is.
                    if (pendingFrame.sequence - frame.sequence == 1) {
                        if(!output.offer(frame))
                            output.offer(frame);

                        frames.remove(frame.sequence);
                    }

                    if(!output.offer(pendingFrame))
                        output.offer(pendingFrame);
                }

                frames.remove(pendingFrame.sequence);
                lastDelivered = pendingFrame.sequence;
                nextSeq = lastDelivered + 1;

                removeBefore(nextSeq);

                pendingFrame = null;

                return;
            }

            this.pendingFrame = frame;
        }
    }

    public static class Frame implements SequencedFrame {
        private final int sequence;
        private final byte type;
        private final int expectedCount;
        private List<Packet> packets = new ArrayList<>();
        private final int length;

        private Frame(int sequence, byte type, int expectedCount, int length) {
            this.sequence = sequence;
            this.type = type;
            this.expectedCount = expectedCount;
            this.length = length;
        }

        /**
         * Inserts by scanning back from the end, so in-order arrival costs one comparison; returns
         * true only on the packet that brings the count to expectedCount.
         */
        private boolean addPacket(Packet packet) {
            // kept in packet index order, whatever order they arrive in; a repeated index is dropped
            int position = packets.size();
            while(position > 0 && packets.get(position - 1).getPacketIndex() > packet.getPacketIndex())
                position--;
            if(position > 0 && packets.get(position - 1).getPacketIndex() == packet.getPacketIndex())
                return false;
            else
                packets.add(position, packet);

            return packets.size() == expectedCount;
        }

        @Override
        public byte getType() {
            return type;
        }

        @Override
        public byte[] getPayload() {
            // Copies each packet's data in index order into an array of the frame length; if the
            // packets hold fewer bytes, the tail stays zero.
            byte[] data = new byte[length];
            try {
                int position = 0;
                for(Packet packet: packets) {
                    byte[] buffer = packet.getData();
                    System.arraycopy(buffer, 0, data, position, buffer.length);
                    position += buffer.length;
                }
            } catch (Exception ex) {
                // Data that does not fit is dropped
            }

            return data;
        }

    }
}
