/*
 * Draws a stream of encoded image frames onto a SurfaceView from a dedicated render thread.
 * setSource hands over a blocking queue and starts the thread; the thread takes each frame,
 * decodes it to a Bitmap and draws it into a rectangle chosen by the display mode and the current
 * surface size. Surface callbacks set the ready flag, update the size, or stop the thread and swap
 * in a fresh unstarted one. surfaceWidth and surfaceHeight are shared with the thread under the
 * holder's lock, and setStreamQuality sets the holder's fixed buffer size from a quality preset
 * and the display size.
 */
package com.bellarex.psjoy.surface;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.util.Log;
import android.util.Size;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.bellarex.psjoy.enumeration.RemoteStreamQuality;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;

public class ImageSurfaceRenderer extends AbstractSurfaceRenderer {
	private static final String TAG = "d";

	/**
	 * Shared with the render thread; null until setSource, and the loop only takes from it once it
	 * is set and the surface is ready.
	 */
	private BlockingQueue<ImageFrame> frames = null;
	private RenderThread renderThread;
	private Paint paint;
	private SurfaceView surfaceView;
	private SurfaceHolder.Callback callback;

	/**
	 * Kept as a raw int and compared against DisplayMode values in frameRect; any other value gets
	 * the full-surface rectangle.
	 */
	private int displayMode;
	private int surfaceWidth;
	private int surfaceHeight;

	/**
	 * Volatile because the render thread polls these flags while lifecycle and control calls
	 * change them from other threads.
	 */
	private volatile boolean playing = false;
	private volatile boolean surfaceReady = false;
	private boolean initialized = false;

	ImageSurfaceRenderer(final SurfaceView surfaceView, final SurfaceHolder.Callback callback) {
		this.surfaceView = surfaceView;
		this.callback = callback;

		initSurface();
	}

	private Size sizeFor(final RemoteStreamQuality quality) {
		switch(quality) {
			case HIGH:
				return new Size(1280, 720);
			case MEDIUM:
				return new Size(960, 540);
			case LOW:
				return new Size(640 , 360);
			case VERY_LOW:
				return new Size(320, 240);
			default:
				return new Size(960, 540);
		}
	}

	private void updateRenderSize(final Size streamSize, final Size displaySize) {
		renderThread.configureSize(
				streamSize.getWidth(),
				streamSize.getHeight(),
				displaySize.getWidth(),
				displaySize.getHeight());
	}

	/**
	 * Each call registers the callback again and replaces renderThread with a new unstarted
	 * thread, since a Thread can be started only once; paint, mode and size defaults are set on
	 * the first call only.
	 */
	private void initSurface() {
		final SurfaceHolder surfaceHolder = surfaceView.getHolder();
		surfaceHolder.addCallback(callback);

		// Create a thread to play the video
		renderThread = new RenderThread(surfaceHolder);

		// Make sure we can get key events
		surfaceView.setFocusable(true);

		if(!initialized) {
			initialized = true;

			// Initialize the Paint and display mode.
			paint = new Paint();
			paint.setTextAlign(Paint.Align.LEFT);
			paint.setTextSize(12);
			paint.setTypeface(Typeface.DEFAULT);
			displayMode = DisplayMode.STANDARD.getValue();

			surfaceWidth = surfaceView.getWidth();
			surfaceHeight = surfaceView.getHeight();
		}
	}

	/**
	 * Stops the thread but leaves it in renderThread; a later setSource goes through restart,
	 * which builds a new one.
	 */
	@Override
	public void stop() {
		joinRenderThread();
	}

	void setDisplayFlags(final int flags) {
		displayMode = flags;
	}

	@Override
	public void surfaceCreated(final SurfaceHolder holder) {
		markSurfaceReady(holder);
	}

	@Override
	public void surfaceChanged(final SurfaceHolder holder, final int format, final int width, final int height) {
		resizeSurface(holder, format, width, height);
	}

	@Override
	public void setStreamQuality(final RemoteStreamQuality quality, final Size displaySize) {
		Size streamSize = sizeFor(quality);
		updateRenderSize(streamSize, displaySize);
	}

	/**
	 * The constructor already set initialized and nothing clears it, so this takes the restart
	 * path, stopping any running thread before starting a fresh one on the new queue.
	 */
	void setFrameSource(final BlockingQueue<ImageFrame> data) {
		frames = data;
		if(!initialized) {
			startPlayback();
		} else {
			restart();
		}
	}

	void startPlayback() {
		if(frames != null && renderThread != null) {
			// Must be true before start, or run's loop exits at once.
			playing = true;
			surfaceView.destroyDrawingCache();
			renderThread.start();
		}
	}

	@Override
	public void surfaceDestroyed(final SurfaceHolder holder) {
		releaseSurface(holder);
	}

	void resizeSurface(final SurfaceHolder holder, final int format, final int width, final int height) {
		if(renderThread != null)
			renderThread.setSurfaceSize(width, height);
	}

	void restart() {
		joinRenderThread();
		// Set before start so the new thread's loop runs; initSurface then replaces the joined
		// thread with one that can be started.
		playing = true;
		initSurface();
		renderThread.start();
	}

	void releaseSurface(final SurfaceHolder holder) {
		// Cleared first so the loop stops drawing onto a surface that is going away.
		surfaceReady = false;
		joinRenderThread();
		if(renderThread != null) {
			// Unstarted, it still takes the surface's size and the stream quality until restart.
			renderThread = new RenderThread(surfaceView.getHolder());
		}
	}

	/**
	 * Clears playing first and interrupts the thread so the loop exits, even while it waits for a
	 * frame; waits at most 500 ms and retries only when interrupted.
	 */
	synchronized void joinRenderThread() {
		playing = false;
		boolean retry = true;

		while(retry) {
			try {
				if(renderThread != null) {
					renderThread.interrupt();
					renderThread.join(500);
				}
				retry = false;
			} catch (InterruptedException e) {
				Log.e(TAG, "error stopping playback thread", e);
			}
		}
	}

	void markSurfaceReady(final SurfaceHolder holder) {
		surfaceReady = true;
	}

	@Override
	public void setDisplayMode(final DisplayMode mode) {
		setDisplayFlags(mode.getValue());
	}

	@Override
	public void setSource(final BlockingQueue<ImageFrame> stream) {
		if(stream == null) {
			throw new IllegalArgumentException("stream must be an instance of Queue<ByteBuffer> and not null");
		}

		setFrameSource(stream);
	}

	/**
	 * configureSize and setSurfaceSize run on the caller's thread and share the holder lock with
	 * drawing in run.
	 */
	class RenderThread extends Thread {
		private final SurfaceHolder holder;

		RenderThread(final SurfaceHolder holder) {
			this.holder = holder;
			this.setName("ImageViewThread");
		}

		/**
		 * Example, STANDARD on a 1920x1080 surface with a 1280x720 bitmap: x = 960 - 640 = 320, y
		 * = 540 - 360 = 180, giving Rect(320, 180, 1600, 900), centred at native size.
		 */
		@SuppressWarnings("SuspiciousNameCombination")
		private Rect frameRect(final int width, final int height) {
			Rect frame;
			if(displayMode == DisplayMode.STANDARD.getValue()) {
				final int x = surfaceWidth / 2 - width / 2;
				final int y = surfaceHeight / 2 - height / 2;
				frame = new Rect(x, y, x + width, y + height);
			} else if (displayMode == DisplayMode.BEST_FIT.getValue()) {
				// Keeps the aspect ratio by filling the width, or the height if that overflows. On
				// a 1080x1920 surface with a 1280x720 bitmap, k is about 1.778, w = 1080, h = 607,
				// x = 0, y = 960 - 303 = 657.
				final float k = (float) width / height;
				int w = surfaceWidth;
				int h = (int) (surfaceWidth / k);

				if(h > surfaceHeight) {
					h = surfaceHeight;
					w = (int) (surfaceHeight * k);
				}
				final int x = surfaceWidth / 2 - w / 2;
				final int y = surfaceHeight / 2 - h / 2;
				frame = new Rect(x, y, x + w, y + h);
			} else if(displayMode == DisplayMode.FULLSCREEN.getValue()) {
				frame = new Rect(0, 0, surfaceWidth, surfaceHeight);
			} else {
				frame = new Rect(0, 0, surfaceWidth, surfaceHeight);
			}

			return frame;
		}

		/**
		 * Picks a buffer size with fitSize and caps it: if either side exceeds 1280x720 the holder
		 * gets exactly 1280x720, so 1920x1080 becomes 1280x720.
		 */
		private void configureSize(final int streamWidth, final int streamHeight, final int displayWidth, final int displayHeight) {
			synchronized (holder) {
				Size renderSize = fitSize(streamWidth, streamHeight, displayWidth, displayHeight);
				holder.setFixedSize(
					renderSize.getWidth() > 1280 || renderSize.getHeight() > 720
						? 1280
						: renderSize.getWidth(),
						renderSize.getWidth() > 1280 || renderSize.getHeight() > 720
						? 720
						: renderSize.getHeight());
			}
		}

		/**
		 * A stream that fits the display keeps its own size; otherwise the first preset from HIGH
		 * down that fits within the stream is used, else the display size. Example: stream
		 * 1000x600 on display 800x480 skips HIGH and returns 960x540; stream 300x200 on 200x100
		 * matches no preset and returns 200x100.
		 */
		private Size fitSize(final int streamWidth, final int streamHeight, final int displayWidth, final int displayHeight) {
			Size bufSize = null;

			if(streamWidth > displayWidth || streamHeight > displayHeight) {
				List<RemoteStreamQuality> qualities = new ArrayList<>();
				qualities.add(RemoteStreamQuality.HIGH);
				qualities.add(RemoteStreamQuality.MEDIUM);
				qualities.add(RemoteStreamQuality.LOW);
				qualities.add(RemoteStreamQuality.VERY_LOW);

				for(RemoteStreamQuality quality : qualities) {
					Size presetSize = sizeFor(quality);
					if(presetSize.getWidth() <= streamWidth && presetSize.getHeight() <= streamHeight) {
						bufSize = presetSize;
						break;
					}
				}
			} else {
				bufSize = new Size(streamWidth, streamHeight);
			}

			if(bufSize == null) {
				bufSize = new Size(displayWidth, displayHeight);
			}

			return bufSize;
		}

		/**
		 * Same lock as the draw in run, so a frame's rectangle is never computed from a
		 * half-updated width and height.
		 */
		private void setSurfaceSize(final int width, final int height) {
			synchronized (holder) {
				surfaceWidth = width;
				surfaceHeight = height;
			}
		}

		@Override
		public void run() {
			try {
				android.os.Process.setThreadPriority(-20);
			} catch (SecurityException ignore) {}

			final Paint paint = new Paint();
			final BitmapFactory.Options options = new BitmapFactory.Options();

			Canvas canvas = null;
			options.inJustDecodeBounds = false;

			// On Android O and later frames decode into hardware bitmaps, drawn on the hardware
			// canvas locked below.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				options.inPreferredConfig = Bitmap.Config.HARDWARE;
			}
			while(playing) {
				if(surfaceReady && frames != null) {
					try {
						// Blocks until a frame arrives; joinRenderThread's interrupt ends the
						// wait, and the catch below swallows it before playing is checked again.
						ImageFrame frame = frames.take();
						// Null data and buffers over 8294400 bytes are dropped without decoding;
						// undecodable data gives a null bitmap and is skipped too.
						if(frame.getData() != null && frame.getData().length <= 8294400) {
							final Bitmap bitmap = BitmapFactory.decodeByteArray(frame.getData(), 0, frame.getData().length, options);

							//noinspection ConstantConditions
							if(bitmap != null) {
								// draw a new frame
								try {
									// The finally block must unlock with the call matching how the
									// canvas was locked here.
									canvas = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
											? holder.getSurface().lockHardwareCanvas()
											: holder.lockCanvas();

									if(canvas != null) {
										synchronized (holder) {
											canvas.drawBitmap(bitmap,
												null, /* src dimensions are the same as the bitmap */
												frameRect(bitmap.getWidth(), bitmap.getHeight()),
												paint);
										}
									}
								} finally {
									if (canvas != null) {
										if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
											holder.getSurface().unlockCanvasAndPost(canvas);
										} else {
											holder.unlockCanvasAndPost(canvas);
										}
									}
								}
							}
						}
					} catch(Exception ignore) {}
				} else {
					try {
						// Polls every 50 ms while there is no surface or queue, checking playing
						// each time.
						Thread.sleep(50);
					} catch(InterruptedException ignore) {}
				}
			}
		}
	}
}
