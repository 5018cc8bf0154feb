/*
 * Holds one encoded image's bytes, as queued for the renderer to decode.
 */
package com.bellarex.psjoy.surface;

public class ImageFrame {
	private byte[] data;

	public ImageFrame(byte[] data) {
		this.data = data;
	}

	public byte[] getData() {
		return data;
	}
}
