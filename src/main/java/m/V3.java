package m;

/* vector in 20.12 fixed point (1.0 = 0x1000) */
public class V3 {

	public int x, y, z;

	public V3() {
	}

	public V3(int x, int y, int z) {
		this.x = x; this.y = y; this.z = z;
	}

	public V3(V3 v) {
		this(v.x, v.y, v.z);
	}

	// this = a x b; a or b may be this
	public void cross(V3 a, V3 b) {
		int cx = a.y * b.z - a.z * b.y + 0x800 >> 12;
		int cy = a.z * b.x - a.x * b.z + 0x800 >> 12;
		z = a.x * b.y - a.y * b.x + 0x800 >> 12;
		x = cx; y = cy;
	}
}
