/*
 * Base for renderers that take playback commands and also receive the surface lifecycle events
 * that ImageSurfaceView forwards to them.
 */
package com.bellarex.psjoy.surface;

import android.view.SurfaceHolder;

public abstract class AbstractSurfaceRenderer implements PlaybackSurface {
	public abstract void surfaceCreated(SurfaceHolder holder);
	public abstract void surfaceChanged(SurfaceHolder holder, int format, int width, int height);
	public abstract void surfaceDestroyed(SurfaceHolder holder);
}
