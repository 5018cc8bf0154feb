/*
 * Playback controls: stop, size the render buffer from stream quality, choose a display mode, and
 * take a frame queue.
 */
package com.bellarex.psjoy.surface;

import android.util.Size;

import com.bellarex.psjoy.enumeration.RemoteStreamQuality;

import java.util.concurrent.BlockingQueue;

public interface PlaybackSurface {
	void stop();
	void setStreamQuality(RemoteStreamQuality quality, Size displaySize);
	void setDisplayMode(DisplayMode mode);
	void setSource(BlockingQueue<ImageFrame> stream);
}
