/*
 * Public entry that feeds H.264 payloads to DecoderCore and starts the codec lazily. decode passes
 * on only payloads that begin with a four-byte start code. Until the core is configured, payloads
 * are dropped unless the byte after the start code marks an SPS.
 */
package com.bellarex.psjoy.video.decode;

import android.util.Log;
import android.view.Surface;

import com.bellarex.psjoy.callback.PlayerListener;

public class VideoDecoder {
    private DecoderCore core;

    public VideoDecoder(Surface surface, int width, int height, boolean render) {
        core = new DecoderCore(surface, width, height, render);
    }

    private void feed(byte[] payload, int length) {
        // SPS frame we initialize the mediacodec
        if(!core.isConfigured()) {
            if(!isSpsFrame(payload))
                return;
            core.start();
        }
        core.queueFrame(payload, length);
    }

    private boolean isStartCode(byte[] payload) {
        return payload.length > 4 && payload[0] == 0 && payload[1] == 0 && payload[2] == 0 && payload[3] == 1;
    }

    private boolean isSpsFrame(byte[] payload) {
        // Checks the byte right after the four-byte start code; payloads of five bytes or fewer
        // never match.
        return payload.length > 5 && payload[4] == 0x67;
    }

    public void stop() {
        core.release();
    }

    public void setCallback(PlayerListener callback) {
        core.setCallback(callback);
    }

    public void decode(byte[] payload) {
        try {
            if(isStartCode(payload))
                feed(payload, payload.length);
        } catch (Exception e) {
            Log.e("Decoding", "H.264 error parsing", e);
        }
    }
}
