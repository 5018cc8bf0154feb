/*
 * Rebuilds frames from packets that may arrive out of order or be lost, and delivers the finished
 * frames to a queue in sequence order. acceptPacket files each packet into a PartialFrame keyed by
 * sequence number. PartialFrame stores the chunks of each group and runs the shared decoder for
 * that group's data-chunk count after every new chunk. When a frame completes, acceptPacket either
 * delivers it, holds it as the single pending frame, or flushes the pending frame. lastCompleted
 * and nextExpected track ordering across calls, and older partial frames are pruned after each
 * delivery.
 */
package com.bellarex.psjoy.connection.packet.reassembly;

import android.util.SparseArray;

import com.bellarex.psjoy.coding.Decoder;
import com.bellarex.psjoy.connection.packet.Packet;
import com.bellarex.psjoy.connection.packet.SequencedFrame;

import java.util.concurrent.BlockingQueue;

public class PacketReassembler {
    /**
     * Static, so one map is shared by all instances. It is keyed by data-chunk count (chunkCount
     * minus parityCount), from 1 to 21. Each constructor call re-creates all 21 entries, so the
     * decoderFactor of the most recently built reassembler applies to every instance.
     */
    private static SparseArray<Decoder> decoders = new SparseArray<>();
    /**
     * Frames still collecting packets, keyed by sequence number.
     */
    private SparseArray<PartialFrame> partialFrames = new SparseArray<>();
    /**
     * -1 means nothing has been delivered yet. Otherwise nextExpected is always lastCompleted + 1.
     */
    private volatile int lastCompleted = -1;
    private volatile int nextExpected = -1;
    /**
     * Holds at most one completed frame that is waiting because it finished ahead of nextExpected.
     * While held, it is not in partialFrames.
     */
    private volatile PartialFrame pendingFrame = null;
    private BlockingQueue<SequencedFrame> output;

    public PacketReassembler(BlockingQueue<SequencedFrame> output, double decoderFactor) {
        this.output = output;

        for(int count = 1; count <= 21; ++count) {
            decoders.put(count, Decoder.create(count, decoderFactor));
        }

    }

    /**
     * Removes partial frames whose sequence is below seq, because they can no longer be delivered
     * in order.
     */
    private void pruneBelow(int seq) {
        // iterate backwards so removals do not shift the indices still to visit
        for(int index = this.partialFrames.size() - 1; index >= 0; --index) {
            int key = this.partialFrames.keyAt(index);
            if(key < seq) {
                this.partialFrames.remove(key);
            }
        }

    }

    private void clearFrames() {
        this.partialFrames.clear();
    }

    public void acceptPacket(byte type, byte groupCount, Packet packet) {
        int seq = packet.getSequence();
        // Packets at or behind the last delivered sequence are dropped. If one is 120 or more
        // behind, it is taken as a sequence restart: ordering state resets and the packet is
        // processed as new. With lastCompleted 500, seq 450 is dropped while seq 3 causes a reset.
        if(seq <= this.lastCompleted) {
            if(this.lastCompleted - seq < 120) {
                return;
            }

            this.lastCompleted = -1;
            this.nextExpected = -1;
            this.pendingFrame = null;
        }

        PartialFrame frame = this.partialFrames.get(seq);
        if(frame == null) {
            // Header fields are checked only when a frame is created. Later packets for the same
            // sequence reuse the first packet's group count and total length.
            if(groupCount <= 0 || packet.getTotalLength() < 0) {
                return;
            }

            // Bounds memory when frames never complete. Once more than 20 frames are pending, all
            // of them are discarded, including ones that were nearly done.
            if(this.partialFrames.size() > 20) {
                this.clearFrames();
            }

            frame = new PartialFrame(seq, type, packet.getTotalLength(), groupCount);
            this.partialFrames.put(seq, frame);
        }

        // addPacket returns true only for the packet that completes the frame. After that it
        // returns false, so a frame never triggers delivery twice.
        if(frame.addPacket(packet)) {
            if(this.nextExpected == -1 || this.nextExpected == frame.seq) {
                // offer does not block. A full queue gets one retry; if that also fails, the frame
                // is not delivered, but the sequence state still advances past it.
                if(!this.output.offer(frame)) {
                    this.output.offer(frame);
                }

                this.partialFrames.remove(frame.seq);
                this.lastCompleted = frame.seq;
                this.nextExpected = this.lastCompleted + 1;
                this.pruneBelow(this.lastCompleted);
                // Delivering the next frame can release the held one. For example, with
                // lastCompleted 4 and frame 6 held, frame 5 completing delivers 5 and then 6,
                // leaving nextExpected at 7.
                if(this.pendingFrame != null && this.pendingFrame.seq == this.nextExpected) {
                    if(!this.output.offer(this.pendingFrame)) {
                        this.output.offer(this.pendingFrame);
                    }

                    this.partialFrames.remove(this.pendingFrame.seq);
                    this.lastCompleted = this.pendingFrame.seq;
                    this.nextExpected = this.lastCompleted + 1;
                    this.pruneBelow(this.nextExpected);
                    this.pendingFrame = null;
                }
            } else if(this.pendingFrame != null) {
                // The held frame is older: it is delivered and the new frame is held. For example,
                // if 6 is held and 8 completes while 5 never does, 6 goes out, nextExpected
                // becomes 7, and 8 is held. A new frame equal to nextExpected is delivered at
                // once.
                if(this.pendingFrame.seq < frame.seq) {
                    if(!this.output.offer(this.pendingFrame)) {
                        this.output.offer(this.pendingFrame);
                    }

                    this.partialFrames.remove(this.pendingFrame.seq);
                    this.lastCompleted = this.pendingFrame.seq;
                    this.nextExpected = this.lastCompleted + 1;
                    this.pruneBelow(this.nextExpected);
                    this.pendingFrame = frame;
                    if(this.pendingFrame.seq != this.nextExpected) {
                        return;
                    }

                    if(!this.output.offer(this.pendingFrame)) {
                        this.output.offer(this.pendingFrame);
                    }
                } else {
                    // The held frame is newer. The new frame goes out first only if it directly
                    // precedes the held one (held 7, new 6). Otherwise it is never delivered, and
                    // the later prune discards it.
                    if(this.pendingFrame.seq - frame.seq == 1) {
                        if(!this.output.offer(frame)) {
                            this.output.offer(frame);
                        }

                        this.partialFrames.remove(frame.seq);
                    }

                    if(!this.output.offer(this.pendingFrame)) {
                        this.output.offer(this.pendingFrame);
                    }
                }

                // The held frame has now been delivered, so the state moves past it and the slot
                // is cleared.
                this.partialFrames.remove(this.pendingFrame.seq);
                this.lastCompleted = this.pendingFrame.seq;
                this.nextExpected = this.lastCompleted + 1;
                this.pruneBelow(this.nextExpected);
                this.pendingFrame = null;
            } else {
                // This is the first out-of-order completion. Removing the frame from partialFrames
                // keeps it safe from pruning and from the 20-frame clear.
                this.partialFrames.remove(frame.seq);
                this.pendingFrame = frame;
            }
        }

    }

    /**
     * One frame's packets, split into groups that are decoded independently. The frame is complete
     * when every group has decoded and the declared length fits within the groups' data capacity.
     */
    public static class PartialFrame implements SequencedFrame {
        private final int seq;
        private final byte type;
        private final int length;
        /**
         * chunks[group][chunkIndex] holds the chunk bytes. A group's arrays are allocated only
         * when its first packet arrives.
         */
        private byte[][][] chunks;
        private boolean[][] received;
        private int[] parityCounts;
        private boolean[] groupDone;
        private boolean complete = false;

        private PartialFrame(int seq, byte type, int length, byte groupCount) {
            this.seq = seq;
            this.type = type;
            this.length = length;
            this.chunks = new byte[groupCount][][];
            this.received = new boolean[groupCount][];
            this.parityCounts = new int[groupCount];
            this.groupDone = new boolean[groupCount];
        }

        private boolean addPacket(Packet packet) {
            boolean decoded;
            if(this.complete) {
                return false;
            }

            try {
                // A group index outside the groupCount range, or a chunk index beyond the group's
                // chunk count, throws. The outer catch swallows it, so that packet is ignored.
                byte group = packet.getGroupIndex();
                // The first packet of a group fixes its chunk count, chunk size and parity count.
                // The packet is ignored if parity is negative or not below the chunk count, if no
                // decoder exists for the data count, or if its data exceeds the chunk size. For
                // example, 12 chunks with 2 parity need decoder key 10.
                if(this.chunks[group] == null) {
                    int chunkCount = packet.getChunkCount();
                    int chunkSize = packet.getChunkSize();
                    byte parityCount = packet.getParityCount();
                    if(parityCount < 0 || parityCount >= chunkCount
                            || PacketReassembler.decoders.get(chunkCount - parityCount) == null
                            || chunkSize < packet.getData().length) {
                        return this.complete;
                    }

                    this.chunks[group] = new byte[chunkCount][chunkSize];
                    this.received[group] = new boolean[chunkCount];
                    this.parityCounts[group] = packet.getParityCount();
                }

                int index = packet.getChunkIndex();
                // A repeated chunk is ignored, so it cannot overwrite stored data or trigger
                // decoding again.
                if(!this.received[group][index]) {
                    System.arraycopy(packet.getData(), 0, this.chunks[group][index], 0, packet.getData().length);
                    this.received[group][index] = true;
                    decoded = false;

                    try {
                        byte parityCount = packet.getParityCount();
                        Decoder decoder = PacketReassembler.decoders.get(this.chunks[group].length - parityCount);
                        // Decoding is retried after every new chunk. Any exception counts as "not
                        // decodable yet", and a group marked done stays done.
                        decoder.decode(this.chunks[group], this.received[group], 0, packet.getChunkSize());
                        decoded = true;
                    } catch (Exception e) {
                        decoded = false;
                    }

                    if(decoded) {
                        this.groupDone[group] = true;
                    }
                }

                this.complete = this.allGroupsDone() && this.lengthFits();
            } catch (Exception e) {
                // a malformed packet leaves the frame incomplete
            }

            return this.complete;
        }

        /**
         * Capacity is the sum, over groups, of data chunks times chunk size. For example, two
         * groups of 10 chunks with 2 parity and size 100 give 1600, so a length of 1500 fits. An
         * unallocated group means not ready.
         */
        private boolean lengthFits() {
            long capacity = 0;
            for(int group = 0; group < this.chunks.length; ++group) {
                byte[][] groupChunks = this.chunks[group];
                if(groupChunks == null || groupChunks.length == 0) {
                    return false;
                }
                capacity += (long)(groupChunks.length - this.parityCounts[group]) * groupChunks[0].length;
            }
            return this.length <= capacity;
        }

        private boolean allGroupsDone() {
            for(int index = 0; index < this.groupDone.length; ++index) {
                if(!this.groupDone[index]) {
                    return false;
                }
            }

            return true;
        }

        @Override
        public byte getType() {
            return this.type;
        }

        @Override
        public byte[] getPayload() {
            // Concatenates each group's data chunks (the indices below chunk count minus parity)
            // in group order. The last copy is cut short so that exactly length bytes come out.
            // With length 250 and chunk size 100 the copies are 100, 100 and 50, then 0 for any
            // chunks left. This expects every group to be allocated, as it is after completion.
            byte[] payload = new byte[this.length];
            int remaining = this.length;
            int offset = 0;

            for(int group = 0; group < this.chunks.length; ++group) {
                byte[][] groupChunks = this.chunks[group];
                int parityCount = this.parityCounts[group];
                int dataChunks = groupChunks.length - parityCount;

                for(int index = 0; index < dataChunks; ++index) {
                    int copyLength;
                    if(remaining - groupChunks[index].length < 0) {
                        copyLength = remaining;
                    } else {
                        copyLength = groupChunks[index].length;
                    }

                    System.arraycopy(groupChunks[index], 0, payload, offset, copyLength);
                    remaining -= copyLength;
                    offset += copyLength;
                }
            }

            return payload;
        }
    }
}
