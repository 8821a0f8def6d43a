package m;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class World16Test {

	/**
	 * ARGB4444, with full alpha in the top nibble.
	 */
	static final short RED = (short)0xff00, GREEN = (short)0xf0f0, BLUE = (short)0xf00f;

	/* little-endian writer for World16's formats */
	static class Out extends ByteArrayOutputStream {
		/**
		 * write() keeps only the low 8 bits, so each value goes out as two bytes, low byte first.
		 */
		Out s(int... v) { for (int x : v) { write(x); write(x >> 8); } return this; }
		Out i(int v) { return s(v, v >> 16); }
		Out b(int... v) { for (int x : v) write(x); return this; }
		ByteArrayInputStream in() { return new ByteArrayInputStream(toByteArray()); }
	}

	/* 128x128 8-bit BMP: top half red on the left, green on the right; bottom half blue */
	static ByteArrayInputStream texture() {
		Out o = new Out();
		// File size 54 + 16 + 16384 = 16454. The pixels start at 70, after the 14-byte file
		// header, the 40-byte info header and 4 palette entries of 4 bytes.
		o.b('B', 'M').i(54 + 16 + 128 * 128).i(0).i(54 + 16);
		o.i(40).i(128).i(128).s(1, 8).i(0).i(128 * 128).i(0).i(0).i(4).i(4);
		// Palette entries are in blue, green, red, reserved order: 1 is red, 2 is green and 3 is
		// blue.
		o.b(0, 0, 0, 0, 0, 0, 255, 0, 0, 255, 0, 0, 255, 0, 0, 0);
		// BMP rows go bottom row first, and at 128 bytes a row needs no padding.
		for (int row = 127; row >= 0; row--)
			for (int u = 0; u < 128; u++) o.b(row >= 64 ? 3 : u < 64 ? 1 : 2);
		return o.in();
	}

	/* one action whose parts hold the rest pose */
	static ByteArrayInputStream motion(int parts) {
		Out o = new Out().s(0, 0, 1, parts).b(new int[20]).s(10);
		for (int i = 0; i < parts; i++) o.b(1);
		return o.in();
	}

	/* a quad (x0, y0)-(x1, y1) at depth z, texture rows v0..v1; flipped, it faces away */
	static void quad(Out o, int first, boolean away, int v0, int v1) {
		// Swapping the second and third corners reverses the winding, so the face points away.
		o.s(1, first, first + (away ? 2 : 1), first + (away ? 1 : 2), first + 3);
		// v 70..120 lies in the blue bottom half; v 0..60 spans the red and green top half.
		o.b(0, v0, 127, v0, 0, v1, 127, v1);
	}

	static Out corners(Out o, int x0, int y0, int x1, int y1, int z) {
		return o.s(x0, y0, z, x1, y0, z, x0, y1, z, x1, y1, z);
	}

	static World16 load(ByteArrayInputStream model, int parts) {
		World16 w = World16.makeInstance(World16.VRAM_ARGB4444);
		assertEquals(1, w.loadBMP(texture()));
		assertEquals(1, w.loadMBAC(model));
		assertEquals(1, w.loadMTRA(motion(parts)));
		return w;
	}

	@Test
	public void drawsTexturedPolygonsNearestLastBackFacesCulled() {
		Out o = new Out().s(0, 0, 16, 0, 4, 1);
		corners(o, -10, -30, 10, -10, 75);    // D: between A and B, blue, listed first
		corners(o, 20, 0, 60, 40, 50);        // B: near, blue
		corners(o, -40, -20, 40, 20, 100);    // A: far, red | green
		corners(o, -70, -20, -50, 20, 10);    // C: faces away
		quad(o, 0, false, 70, 120);
		quad(o, 4, false, 70, 120);
		quad(o, 8, false, 0, 60);
		quad(o, 12, true, 70, 120);
		// 0x1000 is 1.0, so this bone is an identity with no parent (-1).
		o.s(16, -1, 0x1000, 0, 0, 0, 0, 0x1000, 0, 0, 0, 0, 0x1000, 0);
		World16 w = load(o.in(), 1);
		short[] vram = new short[128 * 96];
		w.setVram(128, 96, 128, null, vram, 0);
		w.setPosture(0, 0);
		w.setView(new A3(), 0x800, 0x800, 64, 48);   // x/2 + 64, y/2 + 48
		w.draw();
		// A covers screen x 44..84 and y 38..58; pixel (50, 45) falls in its red left half.
		assertEquals(RED, vram[45 * 128 + 50]);
		assertEquals(GREEN, vram[42 * 128 + 80]);
		assertEquals(BLUE, vram[52 * 128 + 78]);     // B over A
		assertEquals(BLUE, vram[62 * 128 + 90]);
		// D is listed first but drawn over A, so order follows depth, not the list.
		assertEquals(BLUE, vram[40 * 128 + 62]);     // D over A
		// C would cover x 29..39, but it faces away and is skipped.
		assertEquals(0, vram[48 * 128 + 34]);        // C culled
		assertEquals(0, vram[5 * 128 + 5]);
		assertEquals(0, vram[48 * 128 + 100]);
	}

	@Test
	public void viewTransformOfAKnownEye() {
		A3 m = new A3();
		World16.getViewTrans(new V3(300, 500, 1000), new V3(0, 0, -4096), new V3(0, 4096, 0), m);
		assertArrayEquals(new int[] {0x1000, 0, 0, -300, 0, -0x1000, 0, 500, 0, 0, -0x1000, 1000},
			new int[] {m.m00, m.m01, m.m02, m.m03, m.m10, m.m11, m.m12, m.m13, m.m20, m.m21, m.m22, m.m23});
	}

	@Test
	public void parentBoneMovesItsChildAndASecondRootStandsAlone() {
		Out o = new Out().s(0, 0, 3, 0, 0, 3).s(0, 0, 0, 5, 0, 0, 0, 0, 0);
		// The child's vertex (5, 0, 0) ends up 25 along the parent's x, which the 90° turn makes
		// world y 25, at x 10.
		o.s(1, -1, 0, -0x1000, 0, 10, 0x1000, 0, 0, 0, 0, 0, 0x1000, 0);  // turned 90 degrees about z, at x 10
		o.s(1, 0, 0x1000, 0, 0, 20, 0, 0x1000, 0, 0, 0, 0, 0x1000, 0);     // 20 along the parent's x
		o.s(1, -1, 0x1000, 0, 0, 30, 0, 0x1000, 0, 0, 0, 0, 0x1000, 0);    // a root of its own at x 30
		World16 w = load(o.in(), 3);
		w.setVram(128, 96, 128, null, new short[128 * 96], 0);
		w.setPosture(0, 0);
		A3 view = new A3();
		World16.rotY(0x800, view);   // half a turn: x and z change sign
		w.setView(view, 0x1000, 0x1000, 64, 48);
		w.draw();
		// With the half turn, screen x = 64 − x and y = 48 + y: for example, the child lands at
		// (54, 73).
		assertArrayEquals(new short[] {64 - 10, 48, 0, 64 - 10, 48 + 25, 0, 64 - 30, 48, 0}, w.projected);
	}
}
