package m;

/* 3x4 affine matrix in 20.12 fixed point (1.0 = 0x1000): rotation and scale m00..m22,
   translation m03, m13, m23 kept in the units of the result */
public class A3 {

	public int m00, m01, m02, m03;
	public int m10, m11, m12, m13;
	public int m20, m21, m22, m23;

	public A3() {
		ident();
	}

	public void ident() {
		set(0x1000, 0, 0, 0, 0, 0x1000, 0, 0, 0, 0, 0x1000, 0);
	}

	public void set(A3 a) {
		set(a.m00, a.m01, a.m02, a.m03, a.m10, a.m11, a.m12, a.m13, a.m20, a.m21, a.m22, a.m23);
	}

	public void set(int a00, int a01, int a02, int a03, int a10, int a11, int a12, int a13,
			int a20, int a21, int a22, int a23) {
		m00 = a00; m01 = a01; m02 = a02; m03 = a03;
		m10 = a10; m11 = a11; m12 = a12; m13 = a13;
		m20 = a20; m21 = a21; m22 = a22; m23 = a23;
	}

	// this = a * b (b applied first); a or b may be this
	public void mul(A3 a, A3 b) {
		set(a.m00 * b.m00 + a.m01 * b.m10 + a.m02 * b.m20 + 0x800 >> 12,
			a.m00 * b.m01 + a.m01 * b.m11 + a.m02 * b.m21 + 0x800 >> 12,
			a.m00 * b.m02 + a.m01 * b.m12 + a.m02 * b.m22 + 0x800 >> 12,
			(a.m00 * b.m03 + a.m01 * b.m13 + a.m02 * b.m23 + 0x800 >> 12) + a.m03,
			a.m10 * b.m00 + a.m11 * b.m10 + a.m12 * b.m20 + 0x800 >> 12,
			a.m10 * b.m01 + a.m11 * b.m11 + a.m12 * b.m21 + 0x800 >> 12,
			a.m10 * b.m02 + a.m11 * b.m12 + a.m12 * b.m22 + 0x800 >> 12,
			(a.m10 * b.m03 + a.m11 * b.m13 + a.m12 * b.m23 + 0x800 >> 12) + a.m13,
			a.m20 * b.m00 + a.m21 * b.m10 + a.m22 * b.m20 + 0x800 >> 12,
			a.m20 * b.m01 + a.m21 * b.m11 + a.m22 * b.m21 + 0x800 >> 12,
			a.m20 * b.m02 + a.m21 * b.m12 + a.m22 * b.m22 + 0x800 >> 12,
			(a.m20 * b.m03 + a.m21 * b.m13 + a.m22 * b.m23 + 0x800 >> 12) + a.m23);
	}

	// transforms count vertices (x, y, z) of src from index offset into the same indexes of dst
	public void a(short[] src, short[] dst, int offset, int count) {
		for (int i = offset, end = offset + count * 3; i < end; i += 3) {
			int x = src[i], y = src[i + 1], z = src[i + 2];
			dst[i] = (short)((m00 * x + m01 * y + m02 * z + 0x800 >> 12) + m03);
			dst[i + 1] = (short)((m10 * x + m11 * y + m12 * z + 0x800 >> 12) + m13);
			dst[i + 2] = (short)((m20 * x + m21 * y + m22 * z + 0x800 >> 12) + m23);
		}
	}
}
