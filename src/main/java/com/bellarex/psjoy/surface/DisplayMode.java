package com.bellarex.psjoy.surface;

/**
 * The values are matched by literal ints in ImageSurfaceRenderer.frameRect, so they must stay 1, 4
 * and 8.
 */
public enum DisplayMode {
	STANDARD(1),
	BEST_FIT(1 << 2),
	FULLSCREEN(1 << 3);

	private final int value;

	DisplayMode(final int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
