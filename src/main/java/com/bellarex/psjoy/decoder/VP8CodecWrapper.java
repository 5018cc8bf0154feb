/*
 * Runs a platform VP8 decoder that renders to a surface. start chooses and configures the decoder
 * and launches a daemon thread that keeps draining output. queueInput feeds whole frames with
 * increasing timestamps from the caller's thread, and running is the flag both threads watch.
 * configured tells the caller whether start must run again, which is needed after release or any
 * failure. Problems reach the PlayerListener as onError once when the named software decoder is
 * used and as onWarning after repeated failures, while onStart marks the first frame queued.
 */
package com.bellarex.psjoy.decoder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.view.Surface;

import com.bellarex.psjoy.callback.PlayerListener;

import java.nio.ByteBuffer;

class VP8CodecWrapper {

    private MediaCodecInfo info;
    private MediaCodec codec;
    private MediaCodec.BufferInfo bufferInfo;
    /**
     * volatile because the drain thread reads it while other threads clear it.
     */
    private volatile boolean running = true;
    private Surface surface;
    private boolean configured = false;
    private PlayerListener callback;
    private boolean errorReported = false;
    private boolean warningReported = false;
    private int errorCount = 0;
    private Thread drainThread;
    private int width;
    private int height;
    private boolean render;
    /**
     * Last timestamp queued, in microseconds; it is kept across restarts, so timestamps keep
     * rising.
     */
    private long lastPtsUs;
    /**
     * Never reset, so onStart fires at most once per wrapper even if the codec is restarted.
     */
    private volatile boolean firstFrameReported = false;

    /**
     * Each axis is clamped separately: 1920 by 1080 becomes 1280 by 720, and 800 by 600 is kept.
     */
    VP8CodecWrapper(Surface surface, int width, int height, boolean render) {
        this.surface = surface;
        this.width = width > 1280 ? 1280 : width;
        this.height = height > 720 ? 720 : height;
        this.render = render;
    }

    /**
     * Waits up to timeoutUs for one output buffer; a negative result, which includes the try-again
     * and format-change codes, returns at once. Every further ready buffer is fetched without
     * waiting, and the one before it is discarded unrendered, so a backlog collapses to its newest
     * frame. Exceptions, such as those after the codec is released, are swallowed so the drain
     * loop keeps going.
     */
    private void drainOutput(long timeoutUs) {
        try {
            int outIndex = codec.dequeueOutputBuffer(bufferInfo, timeoutUs);
            if (outIndex < 0) {
                return;
            }

            int nextIndex = outIndex;
            while ((nextIndex = codec.dequeueOutputBuffer(bufferInfo, 0)) >= 0) {
                codec.releaseOutputBuffer(outIndex, false);
                outIndex = nextIndex;
            }

            if (!render) {
                codec.releaseOutputBuffer(outIndex, 0L);
            } else {
                codec.releaseOutputBuffer(outIndex, true);
            }
        } catch (Exception ignored) { }
    }

    /**
     * Prefers a decoder listing VP8ProfileMain, then any VP8 decoder not excluded. Returns null when
     * none is found.
     */
    private MediaCodecInfo findDecoder() {
        MediaCodecInfo info = CodecFinder.findCodecForProfile(MediaFormat.MIMETYPE_VIDEO_VP8, MediaCodecInfo.CodecProfileLevel.VP8ProfileMain);
        if (info == null) {
            info = CodecFinder.findCodec(MediaFormat.MIMETYPE_VIDEO_VP8);
        }
        return info;
    }

    /**
     * Raises the thread priority where allowed and polls in 50 ms waits, so after running turns
     * false the thread exits within about one wait; it is marked daemon so it does not hold the
     * JVM open.
     */
    private void startDrainThread() {
        drainThread = new Thread() {
            @Override
            public void run() {
                try {
                    android.os.Process.setThreadPriority(-9);
                } catch (SecurityException ignored) { }

                while (running) {
                    drainOutput(50000);
                }
            }
        };
        drainThread.setDaemon(true);
        drainThread.start();
    }

    /**
     * Clearing running also ends a queueInput loop still spinning on another thread.
     */
    private void stopDrainThread() {
        if (drainThread != null) {
            running = false;
            drainThread.interrupt();
        }
    }

    private void reportSoftwareCodec() {
        if (callback != null && !errorReported) {
            errorReported = true;
            callback.onError("VP8");
        }
    }

    /**
     * Counts failures until ten have been recorded; the next failure with a callback set reports
     * onWarning once, after which counting stops. Example: calls one to ten raise the count to 10,
     * and the eleventh warns.
     */
    private void countError() {
        if (callback != null && !warningReported && errorCount == 10) {
            warningReported = true;
            callback.onWarning("VP8");
        } else if (!warningReported) {
            errorCount++;
        }
    }

    private void notifyReady() {
        if (callback != null) {
            callback.onStart();
        }
    }

    /**
     * When no decoder is found, the software decoder is created by name instead and reported
     * through onError. Any failure counts an error, clears running and leaves configured false;
     * only a full success starts the drain thread and sets configured.
     */
    void start() {
        bufferInfo = new MediaCodec.BufferInfo();
        info = findDecoder();
        try {
            String codecName = info != null ? info.getName() : "OMX.google.vp8.decoder";
            codec = MediaCodec.createByCodecName(codecName);
            if (codecName.equals("OMX.google.vp8.decoder")) {
                reportSoftwareCodec();
            }
        } catch (Exception e) {
            countError();
            running = false;
            return;
        }

        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_VP8, width, height);

        // These equal the clamped width and height, which the constructor already holds to at most
        // 1280 by 720.
        format.setInteger(MediaFormat.KEY_MAX_WIDTH, width < 1280 ? width : 1280);
        format.setInteger(MediaFormat.KEY_MAX_HEIGHT, height < 720 ? height : 720);

        // KEY_OPERATING_RATE needs API 23; the highest value asks the decoder to run as fast as it
        // can instead of at a set frame rate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            format.setInteger(MediaFormat.KEY_OPERATING_RATE, Short.MAX_VALUE);
        }

        try {
            codec.configure(format, surface, null, 0);
            codec.setVideoScalingMode(MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT);
            if (codec == null) {
                countError();
                running = false;
                return;
            }
            codec.start();
        } catch (Exception e) {
            countError();
            // The codec is released and configured stays false, so the next key frame calls start
            // again.
            codec.release();
            running = false;
            return;
        }

        // running is set again here because an earlier failure or release may have cleared it, and
        // the drain thread loops only while it is true.
        running = true;
        startDrainThread();
        configured = true;
    }

    void setCallback(PlayerListener callback) {
        this.callback = callback;
    }

    /**
     * Spins until an input buffer is free, the frame is queued or running turns false. An exception
     * drops the frame and releases the codec, so decoding starts again at the next key frame.
     */
    void queueInput(byte[] frameData, int frameLength) {
        while (running) {
            try {
                // A zero timeout makes this a poll, and the loop retries until a buffer frees up,
                // so the caller's thread is held until the frame is queued or running turns false.
                int inIndex = codec.dequeueInputBuffer(0);
                if (inIndex < 0) {
                    continue;
                }

                ByteBuffer inputBuffer = codec.getInputBuffer(inIndex);
                if (inputBuffer == null) {
                    continue;
                }

                inputBuffer.put(frameData, 0, frameLength);

                // Generate increasing timestamps for VP8
                long ptsUs = System.nanoTime() / 1000;
                if (ptsUs <= lastPtsUs) {
                    ptsUs = lastPtsUs + 1;
                }
                lastPtsUs = ptsUs;

                codec.queueInputBuffer(inIndex, 0, frameLength, ptsUs, 0);

                if (!firstFrameReported) {
                    firstFrameReported = true;
                    notifyReady();
                }

                break;
            } catch (Exception e) {
                release();
            }
        }
    }

    /**
     * Exceptions from releasing are swallowed, so a repeated call does not throw; clearing
     * configured makes the next key frame start the codec again.
     */
    void release() {
        stopDrainThread();
        if (codec != null) {
            try {
                codec.release();
            }  catch (Exception ignored) { }
        }
        configured = false;
    }

    /**
     * False before start, after a failed start and after release.
     */
    boolean isConfigured() {
        return configured;
    }
}
