/*
 * Wraps VP8CodecWrapper, dropping frames until a key frame arrives, starting the codec on that
 * frame, and then passing every frame on.
 */
package com.bellarex.psjoy.decoder;

import android.util.Log;
import android.view.Surface;

import com.bellarex.psjoy.callback.PlayerListener;

public class VP8Decoder {

    private VP8CodecWrapper codec;

    public VP8Decoder(Surface surface, int width, int height, boolean render) {
        codec = new VP8CodecWrapper(surface, width, height, render);
    }

    /**
     * While the codec is not configured, only a key frame gets through, because decoding must
     * begin at one; this covers the first frames and every restart after a release or failed
     * start.
     */
    private void decodeFrame(byte[] frameData, int frameLength) {
        if (!codec.isConfigured()) {
            if (!isKeyFrame(frameData)) {
                return;
            }
            codec.start();
        }

        codec.queueInput(frameData, frameLength);
    }

    /**
     * Only bit 0 of the first byte decides the result, and a clear bit means a key frame; frames
     * of three bytes or fewer count as non-key.
     */
    private boolean isKeyFrame(byte[] frameData) {
        if (frameData.length > 3) {
            int result = 0;
            result |= frameData[2] << 16;
            result |= frameData[1] << 8;
            result |= frameData[0];
            return (result & 1) == 0;
        } else {
            return false;
        }
    }

    public void release() {
        codec.release();
    }

    public void setCallback(PlayerListener callback) {
        codec.setCallback(callback);
    }

    /**
     * Any exception is logged and the frame is dropped.
     */
    public void decode(byte[] bytes) {
        try {
            decodeFrame(bytes, bytes.length);
        } catch (Exception e) {
            Log.e("Decoding", "VP8 error parsing", e);
        }
    }
}
