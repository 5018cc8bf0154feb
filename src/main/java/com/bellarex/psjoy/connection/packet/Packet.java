/*
 * Carries one stream datagram's payload and header fields as a value that never changes after
 * construction: the constructor stores each field and the getters hand it back. Two getter pairs
 * read one field under two names, so a reader of error correction groups and a reader of plain
 * frames can each use its own term.
 */
package com.bellarex.psjoy.connection.packet;

/**
 * One stream datagram after its 19-byte header: the data it carries and the header fields the
 * readers need. For frame types 1 and 2 (read by PacketReassembler) the data is one chunk of a
 * forward error correction group; for the other types (read by PacketReorderer) it is one piece of
 * the frame, and the chunk index is the packet index.
 */
public class Packet {

    /**
     * Held as passed in, with no copy, so later changes to the caller's array show through
     * getData().
     */
    private final byte[] data;
    private final int sequence;
    /**
     * Kept as the header's 16-bit value; getChunkIndex and getPacketIndex widen it to int with its
     * sign.
     */
    private final short chunkIndex;
    private final short chunkSize;
    private final byte groupIndex;
    private final byte parityCount;
    /**
     * getChunkCount widens this byte to int with its sign, so it returns a value in -128..127.
     */
    private final byte chunkCount;
    /**
     * Read back by both getTotalLength and getFrameLength.
     */
    private final int totalLength;

    /**
     * @param data        the bytes after the header
     * @param sequence    the frame's sequence number
     * @param chunkIndex  the chunk's index in its group (data chunks first, then parity), or the
     *                    packet's index in the frame
     * @param chunkSize   the size of every chunk of the group
     * @param groupIndex  the group the chunk belongs to
     * @param parityCount the number of parity chunks in the group
     * @param chunkCount  the number of chunks in the group, data and parity
     * @param totalLength the length of the whole frame in bytes
     */
    public Packet(byte[] data, int sequence, short chunkIndex, short chunkSize, byte groupIndex, byte parityCount, byte chunkCount, int totalLength) {
        this.data = data;
        this.sequence = sequence;
        this.chunkIndex = chunkIndex;
        this.chunkSize = chunkSize;
        this.groupIndex = groupIndex;
        this.parityCount = parityCount;
        this.chunkCount = chunkCount;
        this.totalLength = totalLength;
    }

    public byte[] getData() {
        return data;
    }

    public int getSequence() {
        return sequence;
    }

    public int getTotalLength() {
        return totalLength;
    }

    /**
     * The length of the whole frame; the same header field as {@link #getTotalLength()}.
     */
    public int getFrameLength() {
        return totalLength;
    }

    public byte getGroupIndex() {
        return groupIndex;
    }

    public int getChunkCount() {
        return chunkCount;
    }

    public int getChunkSize() {
        return chunkSize;
    }

    public int getChunkIndex() {
        return chunkIndex;
    }

    /**
     * The packet's index in its frame; the same header field as {@link #getChunkIndex()}.
     */
    public int getPacketIndex() {
        return chunkIndex;
    }

    public byte getParityCount() {
        return parityCount;
    }
}
