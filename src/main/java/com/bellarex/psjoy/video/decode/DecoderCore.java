/*
 * Runs an H.264 MediaCodec decoder that outputs to a Surface. start picks a decoder, configures
 * and starts it, then launches a daemon thread that keeps draining output buffers while queueFrame
 * pushes input from the caller's thread; both loops stop when running turns false. release stops
 * the thread and the codec and clears configured, after which start can run again. Events reach
 * the optional PlayerListener: onStart after the first queued frame, onError when the fixed
 * fallback decoder name is used, and onWarning after repeated start failures.
 */
package com.bellarex.psjoy.video.decode;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.view.Surface;

import com.bellarex.psjoy.callback.PlayerListener;

import java.nio.ByteBuffer;

class DecoderCore {

    private PlayerListener callback;

    private MediaCodec codec;
    private MediaCodecInfo codecInfo;
    private MediaCodec.BufferInfo bufferInfo;
    private Surface surface;
    private volatile boolean running = true;

    private boolean configured = false;
    private boolean render;
    private int width;
    private int height;
    private boolean useCsd;

    private long lastPts;
    private Thread thread;

    private boolean softwareDecoderNotified = false;
    private boolean errorNotified = false;
    private int errorCount = 0;

    private volatile boolean firstFrameQueued = false;

    DecoderCore(Surface surface, int width, int height, boolean render){
        this.surface = surface;
        // Dimensions are capped at 1280x720 per axis; e.g. 1920x1080 becomes 1280x720, while
        // 800x600 stays as it is.
        this.width = width <= 1280 ? width : 1280;
        this.height = height <= 720 ? height : 720;
        this.useCsd = true;
        this.render = render;
    }

    static ByteBuffer emptyCsd0() {
        return ByteBuffer.wrap(new byte[] {});
    }

    /**
     * The timeout is in microseconds. After the first buffer arrives, any further ready buffers
     * are pulled without waiting and each earlier one is released unrendered, so only the newest
     * decoded frame reaches the final release.
     */
    private void drainOutput(long timeout) {
        try {
            int outputIndex = codec.dequeueOutputBuffer(bufferInfo, timeout);

            if (outputIndex >= 0) {
                int previousIndex = outputIndex;
                while ((outputIndex = codec.dequeueOutputBuffer(bufferInfo, 0)) >= 0) {
                    codec.releaseOutputBuffer(previousIndex, false);
                    previousIndex = outputIndex;
                }

                if(!render)
                    codec.releaseOutputBuffer(previousIndex, 0);
                else // Render on screen.
                    codec.releaseOutputBuffer(previousIndex, true);
            }
        } catch (Exception ex) {
            // Errors while draining the output are ignored.
        }
    }

    static ByteBuffer emptyCsd1() {
        return ByteBuffer.wrap(new byte[] {});
    }

    private MediaCodecInfo findDecoder() {
        MediaCodecInfo info = CodecFinder.findCodecByTypeAndProfile(MediaFormat.MIMETYPE_VIDEO_AVC, MediaCodecInfo.CodecProfileLevel.AVCProfileHigh);

        if(info == null)
            info = CodecFinder.findCodecByType(MediaFormat.MIMETYPE_VIDEO_AVC);

        return info;
    }

    private void startDecodeThread() {
        thread = new Thread() {
            public void run() {
                try {
                    // Raises the thread priority; if the system refuses, the thread just runs at
                    // its default priority.
                    android.os.Process.setThreadPriority(-9);
                } catch (SecurityException ex) {
                }

                // Each drain waits up to 50 ms, so a stop is noticed within about that time.
                while (running)
                    drainOutput(50000);
            }
        };
        thread.setDaemon(true);
        thread.start();
    }

    private void stopThread() {
        if(thread != null) {
            running = false;
            thread.interrupt();
        }
    }

    // Only notified at runtime when software renderer is used.
    private void notifySoftwareDecoder() {
        if(callback != null && !softwareDecoderNotified) {
            softwareDecoderNotified = true;
            callback.onError("");
        }
    }

    // Don't notify on first errors but on event amount.
    private void notifyError() {
        // Counts calls: the first ten raise errorCount to 10 and the eleventh sends one warning;
        // if no callback is set on that call, the count passes 10 and no warning follows.
        if(callback != null && !errorNotified && errorCount == 10) {
            errorNotified = true;
            callback.onWarning("");
        } else if(!errorNotified)
            ++errorCount;
    }

    private void notifyStarted() {
        if(callback != null)
            callback.onStart();
    }

    void setCallback(PlayerListener callback) {
        this.callback = callback;
    }

    void queueFrame(byte[] payload, int length) {
        // Retries without waiting until an input buffer is free; release sets running false, which
        // ends this loop after a failure.
        while(running) {
            int inputIndex;
            try {
                inputIndex = codec.dequeueInputBuffer(0);

                if(inputIndex < 0)
                    continue;

                ByteBuffer inputBuffer = codec.getInputBuffer(inputIndex);

                if(inputBuffer == null)
                    continue;

                inputBuffer.put(payload, 0, length);

                long pts = (System.nanoTime() / 1000);
                // Timestamps are in microseconds and kept strictly increasing; e.g. lastPts 1000
                // and a reading of 1000 gives 1001.
                if(pts <= lastPts)
                    pts = lastPts +1;

                lastPts = pts;

                codec.queueInputBuffer(inputIndex, 0, length, pts, 0);

                // firstFrameQueued is never reset, so onStart fires once per instance, even across
                // restarts.
                if(!firstFrameQueued)// Notify first frame processed
                {
                    firstFrameQueued = true;
                    notifyStarted();
                }
                break;
            } catch (Exception ex) {
                // If a decoder error happens, the frame is dropped and the codec released; the next
                // SPS frame starts it again.
                release();
            }
        }
    }

    void start(){
        bufferInfo = new MediaCodec.BufferInfo();

        codecInfo = findDecoder();

        try {
            String decoderName;
            if(codecInfo != null)
                decoderName = codecInfo.getName();
            else
                decoderName = "OMX.google.h264.decoder";
            codec = MediaCodec.createByCodecName(decoderName);

            if(decoderName.equals("OMX.google.h264.decoder"))
                notifySoftwareDecoder();
        } catch (Exception ex) {
            notifyError();
            running = false;
            return;
        }

        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        format.setInteger(MediaFormat.KEY_MAX_WIDTH, width < 1280 ? width : 1280);
        format.setInteger(MediaFormat.KEY_MAX_HEIGHT, height < 720 ? height : 720);

        // Asks the codec to decode as fast as it can rather than at a nominal frame rate.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            format.setInteger(MediaFormat.KEY_OPERATING_RATE, Short.MAX_VALUE);

        if(useCsd) {
            format.setByteBuffer("", DecoderCore.emptyCsd0());
            format.setByteBuffer("", DecoderCore.emptyCsd1());
        }

        try {
            codec.configure(format, surface, null, 0);
            codec.setVideoScalingMode(MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT);
            if(codec == null) {
                // Error creating codec
                notifyError();
                running = false;
                return;
            }
            codec.start();
        } catch (Exception ex) {
            notifyError();
            // The created codec is released here; configured stays false, so VideoDecoder retries
            // start on the next SPS frame.
            codec.release();
            running = false;
            return;
        }

        // Needed on restarts, since release cleared running and both loops would otherwise exit at
        // once.
        running = true;

        startDecodeThread();

        configured = true;
    }

    void release(){
        stopThread();

        if(codec != null)
            try {
                codec.release();
            } catch (Exception ex) {
            }

        configured = false;
    }

    boolean isConfigured(){
        return configured;
    }
}
