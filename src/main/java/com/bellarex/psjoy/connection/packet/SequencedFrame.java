/*
 * Exposes a reassembled frame to consumers of the output queue as a type byte and a payload.
 */
package com.bellarex.psjoy.connection.packet;

public interface SequencedFrame {
    byte getType();

    byte[] getPayload();
}
