package com.bellarex.psjoy.surface;

/**
 * ImageSurfaceRenderer keeps the mode as its int value.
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
