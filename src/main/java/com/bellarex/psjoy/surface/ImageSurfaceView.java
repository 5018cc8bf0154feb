/*
 * Puts the image renderer behind a SurfaceView that layouts can inflate, passing each
 * PlaybackSurface call straight to it. The view serves as its own SurfaceHolder.Callback: the
 * renderer registers it on the view's holder, and each surface lifecycle event comes back here and
 * is forwarded to the renderer.
 */
package com.bellarex.psjoy.surface;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Size;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.bellarex.psjoy.enumeration.RemoteStreamQuality;

import java.util.concurrent.BlockingQueue;

public class ImageSurfaceView extends SurfaceView
		implements SurfaceHolder.Callback, PlaybackSurface
{
	private PlaybackSurface renderer;

	public ImageSurfaceView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		// The view is passed twice, as the surface to draw on and as the callback the renderer
		// registers.
		renderer = new ImageSurfaceRenderer(this, this);
	}

	@Override
	public void stop() {
		renderer.stop();
	}

	@Override
	public void setStreamQuality(final RemoteStreamQuality quality, final Size displaySize) {
		renderer.setStreamQuality(quality, displaySize);
	}

	public SurfaceView getSurfaceView() {
		return this;
	}

	@Override
	public void setDisplayMode(final DisplayMode mode) {
		renderer.setDisplayMode(mode);
	}

	@Override
	public void setSource(final BlockingQueue<ImageFrame> imageData) {
		renderer.setSource(imageData);
	}

	/**
	 * The cast holds because the renderer built in the constructor is an ImageSurfaceRenderer.
	 */
	@Override
	public void surfaceChanged(final SurfaceHolder holder, final int format, final int width, final int height) {
		((AbstractSurfaceRenderer) renderer).surfaceChanged(holder, format, width, height);
	}

	@Override
	public void surfaceCreated(final SurfaceHolder holder) {
		((AbstractSurfaceRenderer) renderer).surfaceCreated(holder);
	}

	@Override
	public void surfaceDestroyed(final SurfaceHolder holder) {
		((AbstractSurfaceRenderer) renderer).surfaceDestroyed(holder);
	}
}
