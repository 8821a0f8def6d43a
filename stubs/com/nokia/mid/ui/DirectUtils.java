/*
 * Stand-in for the Nokia UI API's DirectUtils, which no registry serves: a small working
 * replacement that draws 16-bit ARGB4444 pixels through MIDP 2.0's Graphics.drawRGB.
 * Only the unmanipulated 4444 ARGB format that Boxeo 3D uses is drawn. With transparency,
 * fully transparent pixels are left out, as not every drawRGB blends them.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {

	public static DirectGraphics getDirectGraphics(final Graphics g) {
		return new DirectGraphics() {
			public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
					int x, int y, int width, int height, int manipulation, int format) {
				if (format != TYPE_USHORT_4444_ARGB) throw new IllegalArgumentException("format " + format);
				int[] rgb = new int[width];
				for (int row = 0; row < height; row++) {
					for (int col = 0; col < width; col++) {
						int p = pixels[offset + row * scanlength + col];
						int a = transparency ? (p >> 12 & 0xf) * 0x11 : 0xff;
						rgb[col] = a << 24 | (p >> 8 & 0xf) * 0x110000 | (p >> 4 & 0xf) * 0x1100 | (p & 0xf) * 0x11;
					}
					for (int col = 0; col < width; col++) {
						int start = col;
						while (col < width && rgb[col] >>> 24 != 0) col++;
						if (col > start) g.drawRGB(rgb, start, width, x + start, y + row, col - start, 1, transparency);
					}
				}
			}
		};
	}
}
