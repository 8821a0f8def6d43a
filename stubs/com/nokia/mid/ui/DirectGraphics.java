/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: only the members
 * that Boxeo 3D calls. DirectUtils hands out a working implementation over MIDP 2.0 Graphics.
 */
package com.nokia.mid.ui;

public interface DirectGraphics {

	/* 16-bit pixels, 4 bits each of alpha, red, green and blue */
	int TYPE_USHORT_4444_ARGB = 4444;

	void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
			int x, int y, int width, int height, int manipulation, int format);
}
