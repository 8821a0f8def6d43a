/*
 * A small software renderer for skinned, textured meshes drawn into caller-supplied 16-bit pixel
 * arrays, with its own fixed-point math where 0x1000 stands for 1.0. The loadBMP, loadMBAC and
 * loadMTRA methods fill the texture and palette, the mesh and bone hierarchy, and the per-bone
 * animation tracks. setPosture then turns an action and a 16.16 frame time into each bone's local
 * matrix. draw chains the bones into world matrices, runs each bone's vertex run through A3.a,
 * culls back faces, sorts polygons far to near and rasterizes them. Scalar settings shared between
 * calls (scale, screen size, clip box, span steps, sort stack) live in the regs array, so setVram
 * or setClip must be called before drawing.
 */
package m;

import java.io.InputStream;

public class World16 {
		
	/**
	 * Indexed pixels used by clear when it is asked to copy a background; rows are read with
	 * regs[21] as their width.
	 */
	byte[] background;

	/**
	 * Raw palette bytes from the bitmap, four per entry in blue, green, red, extra order.
	 */
	byte[] clut;
	/**
	 * Palette converted to the pixel format picked by regs[31]; every pixel write goes through
	 * this table.
	 */
	public short[] ctbl;
	

	/**
	 * Indexed by action, then by bone; setPosture pairs entry j with bones[j].
	 */
	Action[][] actions;
	/**
	 * Length of each action in 16.16 frames, so a stored value of 30 becomes 30<<16.
	 */
	int[] maxFrames;

	/**
	 * Three shorts per vertex; bones own consecutive runs given by firstVertex and count.
	 */
	short[] vertices;
	/**
	 * Six shorts per polygon: flags, a depth slot written by draw, then three vertex indices and a
	 * fourth used only when flag bit 0 marks a quad.
	 */
	short[] polys;
	/**
	 * Eight bytes per polygon holding u,v pairs for up to four vertices; its length divided by 8
	 * is the polygon count draw uses.
	 */
	byte[] polyInfo;
	Bone[] bones;
	/**
	 * Scratch list of one bone and its ancestors, reused by draw for every bone.
	 */
	Bone[] chain;


	InputStream input;

	/**
	 * Three entries per vertex: screen x, screen y and a depth value read at offset 2.
	 */
	short[] projected;
	/**
	 * Indices of the visible polygons, sorted in place by draw.
	 */
	short[] order;
	
	/**
	 * 0-15 hold x,y,u,v of up to four vertices, 16 the transparency flag, 17-20 the scale and
	 * offset from setView, 21-24 width, height, stride and start offset, 25-26 texture size, 27-30
	 * clip left, top, right, bottom, 31 the pixel mode, 32-33 the texel steps per pixel, 34-50 and
	 * 51-67 the quicksort lo and hi stacks.
	 */
	int[] regs = new int[68];
	
	/**
	 * Combined with the regs[17..20] scale and offset at the start of every draw.
	 */
	A3 view = new A3();
	A3 world = new A3();
	A3 temp = new A3();
	
	byte[] vram8;
	short[] vram16;
	
	/**
	 * Eight-bit texel indices; the raster loops read it as 128 texels per row and wrap u and v
	 * into 0..127.
	 */
	byte[] texture;
	
	
	public static final int VRAM_RGB565  = 0;
	public static final int VRAM_ARGB4444 = 1;
	
	/**
	 * Returns null for any mode other than the two constants, so callers must check the result.
	 */
	public static World16 makeInstance(int mode) {
		if (mode != VRAM_RGB565 && mode != VRAM_ARGB4444) return null;
		return new World16(mode);
	}
	
	/**
	 * Scales of 0x1000 make the default view scale 1.0 on both screen axes.
	 */
	World16(int mode) {
		regs[17] = 0x1000;
		regs[18] = 0x1000;
		regs[31] = mode;
		view.ident();
	}
	
	/**
	 * Copies references only, so both instances then use the same arrays and the same regs; a
	 * setClip or setVram on one changes what the other draws.
	 */
	public void shareData(World16 w) {	

		background = w.background;
		clut = w.clut;
		ctbl = w.ctbl;

		actions = w.actions;
		maxFrames = w.maxFrames;

		vertices = w.vertices;
		polys = w.polys;
		polyInfo = w.polyInfo;

		bones = w.bones;
		chain = w.chain;

		input = w.input;

		projected = w.projected;
		order = w.order;
		
		regs = w.regs;
		view = w.view;
		world = w.world;
		temp = w.temp;

		vram8 = w.vram8;
		vram16 = w.vram16;
		texture = w.texture;	
	}
	
	/**
	 * Drops every reference; an instance that shared data keeps its own references to the arrays.
	 */
	public void dispose() {
		background = null;
		clut = null;
		ctbl = null;
		actions = null;
		maxFrames = null;
		vertices = null;
		polys = null;
		polyInfo = null;
		bones = null;
		chain = null;
		input = null;
		projected = null;
		order = null;
		regs = null;
		view = null;
		world = null;
		temp = null;
		vram8 = null;
		vram16 = null;
		texture = null;
	}

	/**
	 * One node of the skeleton: rest is the loaded matrix, local the posed one, world the cached
	 * result of chaining local through the parents.
	 */
	class Bone {
		short count;
		short firstVertex;
		Bone parent;
		A3 rest;
		A3 local;
		A3 world;
		/**
		 * Set by draw once world is up to date; cleared only by setLocal, which makes draw rebuild
		 * that bone's world matrix.
		 */
		boolean done;
		Bone() {
			rest = new A3();
			local = new A3();
			world = new A3();
		}
		/**
		 * Marks the bone stale so the next draw recomputes its world matrix instead of reusing the
		 * cached one.
		 */
		void setLocal(A3 mat) {
			local.set(mat);
			done = false;
		}
	}
	
	/**
	 * One bone's track in one action; type selects which key arrays loadMTRA filled and how apply
	 * builds the matrix.
	 */
	class Action {
		int type;
		A3 fixed;
		V3 axis; 
		short[] posKeys; 
		short[] rotKeys; 
		short[] scaleKeys;
		int[] timeKeys; 
		
		Action(int t) { type=t; }
		
		/**
		 * Type 0 combines rest with a fixed matrix through mul and type 1 copies rest. Every other
		 * type builds a translation and an axis-based frame from interpolated keys, then combines
		 * it with rest through mul. time is in 16.16 frames.
		 */
		void apply(int time, A3 rest, A3 out) {
			switch (type) {
				case 0: out.mul(rest, fixed); break;
				case 1: out.set(rest); break;
				default: {
					// Whole frame number used to find the bracketing keys; the full 16.16 time is
					// kept for the fraction.
					int t = time >> 16;
					int px=0, py=0, pz=0, rx=0, ry=0, rz=0, ra=0;
					if (type == 2 || type == 6) {
						// Keys are groups of four shorts: frame, x, y, z. The scan stops at the
						// first key whose frame is later than t, so i-4 is the key in effect; past
						// the last key the last values are held.
						int i = 4; while (i<posKeys.length && t>=posKeys[i]) i+=4;
						px=posKeys[i-3]; py=posKeys[i-2]; pz=posKeys[i-1];
						if (i<posKeys.length) {
							// The fraction is in 1/65536 units. For keys at frames 0 and 10 with
							// values 0 and 100 and time 5<<16, lr = 327680/10 = 32768 and the
							// added amount is (100*32768+32768)>>16 = 50.
							int lr = (time - (posKeys[i-4]<<16)) / (posKeys[i]-posKeys[i-4]);
							px += ((lr * (posKeys[i+1]-posKeys[i-3])) + 32768)>>16;
							py += ((lr * (posKeys[i+2]-posKeys[i-2])) + 32768)>>16;
							pz += ((lr * (posKeys[i+3]-posKeys[i-1])) + 32768)>>16;
						}
						if (type == 2) {
							i=4; while (i<rotKeys.length && t>=rotKeys[i]) i+=4;
							rx=rotKeys[i-3]; ry=rotKeys[i-2]; rz=rotKeys[i-1];
							if (i<rotKeys.length) {
								int lr = (time - (rotKeys[i-4]<<16)) / (rotKeys[i]-rotKeys[i-4]);
								rx += ((lr * (rotKeys[i+1]-rotKeys[i-3])) + 32768)>>16;
								ry += ((lr * (rotKeys[i+2]-rotKeys[i-2])) + 32768)>>16;
								rz += ((lr * (rotKeys[i+3]-rotKeys[i-1])) + 32768)>>16;
							}
						}
					}
					// Every type from 2 up has this track; its interpolated vector becomes the
					// direction of axis, not a scale.
					int i=4; while (i<scaleKeys.length && t>=scaleKeys[i]) i+=4;
					int sx=scaleKeys[i-3], sy=scaleKeys[i-2], sz=scaleKeys[i-1];
					if (i<scaleKeys.length) {
						int lr = (time - (scaleKeys[i-4]<<16)) / (scaleKeys[i]-scaleKeys[i-4]);
						sx += ((lr * (scaleKeys[i+1]-scaleKeys[i-3])) + 32768)>>16;
						sy += ((lr * (scaleKeys[i+2]-scaleKeys[i-2])) + 32768)>>16;
						sz += ((lr * (scaleKeys[i+3]-scaleKeys[i-1])) + 32768)>>16;
					}
					// The axis is reduced to 4.12 unit length before buildRot or buildScaled reads
					// it.
					axis.x=sx; axis.y=sy; axis.z=sz; normalize(axis, axis);
					// Even types carry a time-keyed angle. Each int holds the frame in its top 16
					// bits and a signed value in its low 16 bits, interpolated the same way as the
					// short keys.
					if ((type & 1)==0) {
						i=1; while (i<timeKeys.length && t>=(timeKeys[i]>>>16)) i++;
						ra = (short) timeKeys[i-1];
						if (i<timeKeys.length)
							ra += ((time - (timeKeys[i-1]&0xffff0000)) / ((timeKeys[i]>>>16)-(timeKeys[i-1]>>>16)))
							* ((short)timeKeys[i]-(short)timeKeys[i-1])+32768>>16;
					}
					// Type 2 uses the rotKeys values as per-column scale factors; type 3 takes a
					// constant translation and angle from rotKeys; type 5 uses no translation or
					// angle; every other type uses the position keys (zero when not loaded) and
					// the keyed angle.
					switch (type) {
						case 2: {
							out.m03=px; out.m13=py; out.m23=pz;
							buildScaled(rx,ry,rz,ra,out); } break;
						case 3: {
							// For type 3, loadMTRA stores the three translation values in
							// rotKeys[0..2] and the angle in rotKeys[3].
							out.m03=rotKeys[0]; out.m13=rotKeys[1]; out.m23=rotKeys[2];
							buildRot(rotKeys[3],out); } break;
						case 5: {
							out.m03=0; out.m13=0; out.m23=0;
							buildRot(0,out); } break;
						default: {
							out.m03=px; out.m13=py; out.m23=pz;
							buildRot(ra,out); } break;
					}
					out.mul(rest,out);
				} break;
			}
		}
		
		/**
		 * The third column is set to axis, and the first two complete a frame using r =
		 * (1-z)/(x²+y²). For axis (0x1000,0,0): r = 0x1000, m00 = 0, m02 = 0x1000, m11 = 0x1000,
		 * m20 = -0x1000, m22 = 0. When angle is non-zero, the first two columns are then turned by
		 * it.
		 */
		void buildRot(int angle, A3 out) {
			int xx = axis.x * axis.x >> 12;
			int yy = axis.y * axis.y >> 12;
			// With no x or y part the formula would divide by zero, so a fixed frame is used whose
			// m11 and m22 follow the sign of axis.z.
			if (xx <= 0 && yy <= 0) {
				out.m00=0x1000; out.m01=0; out.m02=0;
				out.m10=0; out.m11=axis.z; out.m12=0;
				out.m20=0; out.m21=0;
			} else {
				int r = (0x1000 - axis.z << 12) / (xx+yy);
				int xy = (-axis.x*axis.y>>12)*r>>12;
				out.m00=(yy*r>>12) + axis.z; out.m01=xy; out.m02=axis.x;
				out.m10=xy; out.m11=(xx*r>>12)+axis.z; out.m12=axis.y;
				out.m20=-axis.x; out.m21=-axis.y;
			}
			out.m22 = axis.z;
			// m02, m12 and m22 are unaffected by the angle, so the direction of axis is kept.
			if (angle == 0) return;
			int c = cos(angle), s = sin(angle);
			int e = out.m00 * c + out.m01 * s + 0x800 >> 12;
			int f = out.m01 * c - out.m00 * s + 0x800 >> 12;
			int g = out.m10 * c + out.m11 * s + 0x800 >> 12;
			int h = out.m11 * c - out.m10 * s + 0x800 >> 12;
			int i = out.m20 * c + out.m21 * s + 0x800 >> 12;
			out.m21 = out.m21 * c - out.m20 * s + 0x800 >> 12;
			out.m00=e; out.m01=f; out.m10=g; out.m11=h; out.m20=i;
		}
		
		/**
		 * Same frame as buildRot; afterwards columns 0, 1 and 2 are multiplied by sx, sy and sz in
		 * 4.12, so an input of 0x2000 doubles that column.
		 */
		void buildScaled(int sx, int sy, int sz, int angle, A3 out) {
			int xx = axis.x * axis.x >> 12;
			int yy = axis.y * axis.y >> 12;
			if (xx <= 0 && yy <= 0) {
				out.m00=0x1000; out.m01=0; out.m02=0;
				out.m10=0; out.m11=axis.z; out.m12=0;
				out.m20=0; out.m21=0;
			} else {
				int r = (0x1000 - axis.z << 12) / (xx+yy);
				int xy = (-axis.x*axis.y>>12)*r>>12;
				out.m00=(yy*r>>12) + axis.z; out.m01=xy; out.m02=axis.x;
				out.m10=xy; out.m11=(xx*r>>12)+axis.z; out.m12=axis.y;
				out.m20=-axis.x; out.m21=-axis.y;
			}
			out.m22 = axis.z;
			if (angle != 0) {
				int c = cos(angle), s = sin(angle);
				int e = out.m00 * c + out.m01 * s + 0x800 >> 12;
				int f = out.m01 * c - out.m00 * s + 0x800 >> 12;
				int g = out.m10 * c + out.m11 * s + 0x800 >> 12;
				int h = out.m11 * c - out.m10 * s + 0x800 >> 12;
				int i = out.m20 * c + out.m21 * s + 0x800 >> 12;
				out.m21 = out.m21 * c - out.m20 * s + 0x800 >> 12;
				out.m00=e; out.m01=f; out.m10=g; out.m11=h; out.m20=i;
			}
			// Each product is rounded by adding 0x800 before the 12-bit shift.
			out.m00 = out.m00 * sx + 0x800 >> 12;
			out.m01 = out.m01 * sy + 0x800 >> 12;
			out.m02 = out.m02 * sz + 0x800 >> 12;
			out.m10 = out.m10 * sx + 0x800 >> 12;
			out.m11 = out.m11 * sy + 0x800 >> 12;
			out.m12 = out.m12 * sz + 0x800 >> 12;
			out.m20 = out.m20 * sx + 0x800 >> 12;
			out.m21 = out.m21 * sy + 0x800 >> 12;
			out.m22 = out.m22 * sz + 0x800 >> 12;
		}
	}
	
	/**
	 * Reads an 8-bit palettized bitmap little-endian into texture, clut and ctbl. Returns 1 on
	 * success and 0 if anything throws, and always releases the stream reference.
	 */
	public int loadBMP(InputStream dat)	{
		try {
			input = dat;
			// Skips to the file header field that gives the offset of the pixel data.
			skip(10);
			int boff = readInt();
			skip(4);
			regs[25] = readInt();
			regs[26] = readInt();
			// A positive height means rows are stored bottom-up, so the sign is kept for the copy
			// loop before the height is made positive.
			int flip = regs[26];
			regs[26] = Math.abs(regs[26]);
			skip(20);
			int n = readInt();
			readInt();
			// A colour count of 0 in the header means a full 256-entry palette.
			if (n == 0) n = 256;
			clut = new byte[n<<2];
			ctbl = new short[n];
			for (int i=0; i<n<<2; i++) clut[i] = readByte();
			int j = 0;
			// ARGB4444 keeps the top four bits of red, green and blue under an opaque alpha
			// nibble.
			if (regs[31] == VRAM_ARGB4444) {
				for (int i=0; i<n; i++, j+=4)
				ctbl[i] = (short)(0xf000|(clut[j+2]&0xf0)<<4
				|(clut[j+1]&0xf0)|((clut[j]&0xf0)>>4));
			} else {
				// RGB565 keeps 5, 6 and 5 bits, so pure red (0xff) becomes 0xF800.
				for (int i=0; i<n; i++, j+=4)
				ctbl[i] = (short)((clut[j+2]&0xf8)<<8
				|(clut[j+1]&0xfc)<<3|((clut[j]&0xf8)>>3));
			}
			// Bytes consumed so far are the 54-byte headers plus the palette; any gap before the
			// pixel offset is skipped.
			j = 54+(n<<2);
			if (boff > j) skip(boff-j);
			texture = new byte[regs[25]*regs[26]];
			for (int y=0; y<regs[26]; y++) {
				int py = y;
				// Bottom-up rows are written in reverse, so texture row 0 is always the top of the
				// image.
				if (flip > 0) py = regs[26]-y-1;
				int l = py*regs[25];
				for (int x=0; x<regs[25]; x++) {
					texture[l+x] = readByte();
				}
			}
			return 1;
		} catch (Throwable e) {
			
		} finally {
			input = null;
		}
		return 0;
	}

	public byte[] getClut() {
		return clut;
	}

	/**
	 * Reads the animation file into actions and maxFrames. Returns 1 on success and 0 if anything
	 * throws, and releases the stream reference either way.
	 */
	public int loadMTRA(InputStream dat) {
		try {
			input = dat;
			readShort();
			readShort();
			short nact = readShort();
			short nprt = readShort();
			int i = 0;
			skip(20);
			actions = new Action[nact][];
			maxFrames = new int[nact];
			for (i=0; i<nact; i++)	{
				int j = 0;
				actions[i] = new Action[nprt];
				short maxf = readShort();
				// Stored as 16.16 so it compares directly with the time passed to setPosture.
				maxFrames[i] = maxf << 16;
				for (j=0; j<nprt; j++) {
					byte type = readByte();
					Action a = new Action(type);
					switch (type) {
						case 0: {
							a.fixed = new A3();
							a.fixed.m00 = readShort();
							a.fixed.m01 = readShort();
							a.fixed.m02 = readShort();
							a.fixed.m03 = readShort();
							a.fixed.m10 = readShort();
							a.fixed.m11 = readShort();
							a.fixed.m12 = readShort();
							a.fixed.m13 = readShort();
							a.fixed.m20 = readShort();
							a.fixed.m21 = readShort();
							a.fixed.m22 = readShort();
							a.fixed.m23 = readShort();
						} break;
						case 1: break;
						default: {
							a.axis = new V3();
							if (type == 2 || type == 6) {
								// The count read here is a number of keys, and each key takes four
								// shorts.
								a.posKeys = new short[4*readShort()];
								for (int k=0; k<a.posKeys.length;)
									a.posKeys[k++] = readShort();
								if (type == 2) {
									a.rotKeys = new short[4*readShort()];
									for (int k=0; k<a.rotKeys.length;)
										a.rotKeys[k++] = readShort();
								}
							} else if (type == 3) {
								a.rotKeys = new short[4];
								a.rotKeys[0] = readShort();
								a.rotKeys[1] = readShort();
								a.rotKeys[2] = readShort();
							}
							a.scaleKeys = new short[4*readShort()];
							for (int k=0; k<a.scaleKeys.length;)
								a.scaleKeys[k++] = readShort();
							// Even types carry the time-keyed angle, which apply reads as
							// frame<<16 | value.
							if ((type&1) == 0) {
								a.timeKeys = new int[readShort()];
								for (int k=0; k<a.timeKeys.length; k++) {
									a.timeKeys[k] = readShort() << 16;
									a.timeKeys[k] |= readShort() & 0xffff;
								} 
							} else if (type == 3)
								a.rotKeys[3] = readShort();
						} break;
					}
					actions[i][j] = a;
				}
			}
			return 1;
		} catch (Throwable e) {
			
		} finally {
			input = null;
		}
		return 0;
	}
	
	public int getNumAction() {
		return actions.length;
	}
	
	public int getMaxFrame(int action)	{
		return maxFrames[action];
	}

	/**
	 * Poses only as many bones as both the skeleton and the action have. Negative times are
	 * clamped to 0, and each bone's result goes through setLocal so the next draw rebuilds it.
	 */
	public void setPosture(int action, int time) {
		int n = bones.length;
		if (actions[action].length < n) n = actions[action].length;
		if (time < 0) time = 0;
		A3 mat = new A3();
		for (int i=0; i<n; i++) {
			actions[action][i].apply(time,bones[i].rest,mat);
			bones[i].setLocal(mat);
		}
	}
	
	/**
	 * Reads the mesh: vertex positions, a block of three-index polygons, a block of four-index
	 * polygons, then the bones. Returns 1 on success and 0 if anything throws.
	 */
	public int loadMBAC(InputStream dat) {
		try {
			input = dat;
			readShort();
			readShort();
			int nvtx = readShort();
			int rpol = readShort();
			int tpol = readShort();
			int nbon = readShort();
			int i = 0, p = 0, q = 0;
			vertices = new short[nvtx*3];
			for (i=0; i<vertices.length;) vertices[i++] = readShort();
			// The depth slot at offset 1 is skipped while reading and filled later by draw.
			polys = new short[(rpol+tpol)*6];
			polyInfo = new byte[(rpol+tpol)<<3];
			// The first block has flags plus three indices and three u,v pairs; the fourth index
			// and last two polyInfo bytes are left at zero.
			for (i=0; i < rpol; i++) {
				p = i*6;
				polys[p++] = readShort();
				p++;
				polys[p++] = readShort();
				polys[p++] = readShort();
				polys[p] = readShort();
				q = i<<3;
				polyInfo[q++] = readByte();
				polyInfo[q++] = readByte();
				polyInfo[q++] = readByte();
				polyInfo[q++] = readByte();
				polyInfo[q++] = readByte();
				polyInfo[q] = readByte();
			}
			// The second block stores its polygons after the first, with four indices and four u,v
			// pairs each.
			for (i=0; i < tpol; i++) {
				p = (i+rpol)*6;
				polys[p++] = readShort();
				p++;
				polys[p++] = readShort();
				polys[p++] = readShort();
				polys[p++] = readShort();
				polys[p] = readShort();
				q = (i+rpol)<<3;
				polyInfo[q++] = readByte();
				polyInfo[q++] = readByte();
				polyInfo[q++] = readByte();
				polyInfo[q++] = readByte();
				polyInfo[q++] = readByte();
				polyInfo[q++] = readByte();
				polyInfo[q++] = readByte();
				polyInfo[q] = readByte();
			}
			bones = new Bone[nbon];
			chain = new Bone[nbon];
			for (i=0; i<nbon; i++)
				bones[i] = new Bone();
			// Running vertex total: bones with counts 10 and 5 get firstVertex 0 and 10.
			int fvtx=0;
			for (i=0; i < nbon; i++) {
				bones[i].count = readShort();
				bones[i].firstVertex = (short)fvtx;
				p = readShort();
				bones[i].parent = null;
				// All Bone objects are created first, so a parent index can name any bone; a
				// negative index makes a root.
				if (p >= 0) bones[i].parent = bones[p];
				bones[i].rest.m00 = readShort();
				bones[i].rest.m01 = readShort();
				bones[i].rest.m02 = readShort();
				bones[i].rest.m03 = readShort();
				bones[i].rest.m10 = readShort();
				bones[i].rest.m11 = readShort();
				bones[i].rest.m12 = readShort();
				bones[i].rest.m13 = readShort();
				bones[i].rest.m20 = readShort();
				bones[i].rest.m21 = readShort();
				bones[i].rest.m22 = readShort();
				bones[i].rest.m23 = readShort();
				// Starts each bone in its rest pose and marks it for the first draw.
				bones[i].setLocal(bones[i].rest);
				fvtx += bones[i].count;
			}
			return 1;
		} catch (Throwable e) {
			
		} finally {
			input = null;
		}
		return 0;
	}
	
	byte readByte() throws Exception {
		return (byte)input.read();
	}
	
	/**
	 * Little-endian: low byte first, then the high byte shifted by 8.
	 */
	short readShort() throws Exception {
		return (short)(input.read()+(input.read()<<8));
	}
	
	/**
	 * Little-endian 32-bit value assembled from four bytes.
	 */
	int readInt() throws Exception {
		return  input.read()+(input.read()<<8)+(input.read()<<16)+(input.read()<<24);		
	}
	
	int skip(int len) throws Exception {
		return (int)input.skip(len);
	}	
	
	/**
	 * Same byte order as readShort but without sign extension, so the result is 0..65535.
	 */
	int readUnsignedShort() throws Exception {
		int l = input.read();
		int h = input.read();
		return (h << 8) + l;
	}
	
	/**
	 * tx and ty are the screen scale factors (0x1000 = 1.0), and tz and tw the screen offsets, all
	 * combined with the matrix at the next draw.
	 */
	public void setView(A3 mat, int tx, int ty, int tz, int tw) {
		view.set(mat);
		regs[17] = tx;
		regs[18] = ty;
		regs[19] = tz;
		regs[20] = tw;
	}

	/**
	 * Renders the loaded mesh with the current pose and view into vram16. The steps are bone
	 * chaining and vertex transform, back-face culling, depth sort, then triangle rasterization.
	 */
	public void draw() {
		
		// The buffers only grow, so repeated draws of the same mesh do not reallocate.
		if (projected == null || projected.length < vertices.length)
			projected = new short[vertices.length];
		
		if (order == null || order.length < polyInfo.length>>3)
			order = new short[polyInfo.length>>3];
		
	
		// Values are passed row by row, as getViewTrans also passes them: screen scales on the
		// diagonal and the screen offsets in the fourth column.
		world.set(regs[17],0,0,regs[19],0,regs[18],0,regs[20],0,0,0x1000,0);
		world.mul(world,view);

		A3 last = null;
		// For each bone the path to the root is collected, and the already-done ancestors nearest
		// the root are trimmed off.
		for (int i=0; i<bones.length; i++) {
			int n = 0;
			for (Bone b = bones[i]; b != null; b = b.parent)
				chain[n++] = b;
			// Example: chain [2,1,0] with only root 0 done gives m = 2 and last = root's world;
			// bones 1 and 2 are then built from it, top-down.
			int m = n;
			while (m > 0 && chain[m-1].done) --m;
			// If nothing was trimmed, the topmost bone starts from its own local matrix; if the
			// whole chain was done, last is this bone's own cached world.
			last = m != n ? chain[m].world : null;
			while (m > 0) {
				Bone b = chain[--m];
				if (last != null) b.world.mul(last,b.local);
				else b.world.set(b.local);
				b.done = true;
				last = b.world;
			}	
			// temp is shared scratch; after the combination through mul, it and the bone's vertex
			// run go to a().
			temp.set(last);
			temp.mul(world,temp);
			temp.a(vertices,projected,bones[i].firstVertex*3,bones[i].count);
		}
		
		// collect the polygons that face the viewer (flag 4 disables culling)
		int p = 0;
		for (int i=0,n=polyInfo.length>>3; i<n; i++) {
			int q = i*6;
			short flags = polys[q]; 
			if ((flags&4) == 0) {
				q++; q++; 
				// Indices are scaled by 3 to address the x, y, depth triples in projected.
				int a = polys[q++]*3, b = polys[q++]*3, c = polys[q++]*3;
				int cl = (projected[b]-projected[a])*(projected[c+1]-projected[b+1]) -
						 (projected[b+1]-projected[a+1])*(projected[c]-projected[b]);
				if ((flags&1) == 0) {
					if (cl <= 0) continue;
				} else {
					// Quads use strip order: the second triangle is b, c, d, which winds the
					// opposite way, so its cross product is subtracted.
					int d = polys[q]*3;
					cl -= (projected[c]-projected[b])*(projected[d+1]-projected[c+1]) -
						  (projected[c+1]-projected[b+1])*(projected[d]-projected[c]);
					if (cl <= 0) continue;
				}
			}
			order[p++] = (short)i;
		}
		
		// The depth slot gets the mean vertex depth: 21845/65536 is about one third, so depths
		// 100, 100, 100 give 300*21845>>16 = 99; quads divide their sum of four by 4.
		for (int i=0; i<p; i++) {
			int j = order[i]*6;
			if ((polys[j+0]&1) == 0) polys[j+1] = (short)((projected[(polys[j+2])*3+2]+
				projected[(polys[j+3])*3+2]+projected[(polys[j+4])*3+2])*21845>>16);
			else polys[j+1] = (short)((projected[(polys[j+2])*3+2]+
				projected[(polys[j+3])*3+2]+projected[(polys[j+4])*3+2]+
				projected[(polys[j+5])*3+2]) >> 2);
		}
		
		// sort by depth, farthest first: quicksort with its range stack in regs[34..67],
		// finished by an insertion sort
		int sp = 0, lo = 0, hi = p-1;
		// Partitioning stops on ranges of 10 or fewer. The final insertion pass over all p entries
		// orders what is left; with no visible polygons hi is -1 and that pass does nothing.
		for(;;) {
			if (hi-lo <= 10) {
				if (sp == 0) {
					for (int i=1,j; i<p; i++)
						for (j=i-1; j>=0 && polys[order[j]*6+1]<polys[order[j+1]*6+1];j--) {
							short t = order[j+1];
							order[j+1] = order[j];
							order[j] = t;
						}			
					break;
				}
				// Pops the next pending range saved by an earlier partition.
				--sp;
				lo = regs[34+sp];
				hi = regs[51+sp];
			}
			// Hoare partition on descending depth: x skips deeper entries, y skips shallower ones,
			// and the pair is swapped when both stop.
			int mid = polys[order[lo+hi>>1]*6+1];
			int x = lo, y = hi;
			for(;;) {
				while (polys[order[x]*6+1]>mid) ++x;
				while (polys[order[y]*6+1]<mid) --y;
				if (x >= y) break;
				short t = order[x];
				order[x] = order[y];
				order[y] = t;
				++x; --y;
			}
			// The larger side is pushed only if it exceeds 10 entries, and the loop continues on
			// the smaller side, which keeps the stack depth within the 17 slots.
			if (x-lo > hi-y) {
				if (x-lo > 10) {
					regs[34+sp] = lo;
					regs[51+sp] = x-1;
					++sp;
				}
				lo = y+1;
			} else {
				if (hi-y > 10) {
					regs[34+sp] = y+1;
					regs[51+sp] = hi;
					++sp;
				}
				hi = x-1;
			}
		}
		
		short ai=0;
		for (int i=0; i<p; i++) {
			ai = order[i];
			int j = ai*6;
			int k = ai<<3;
			short flags = polys[j++];
			j++;
			// Vertex registers take screen x, screen y and the polygon's u and v for each corner.
			regs[0] = projected[polys[j]*3]; 
			regs[1] = projected[polys[j++]*3+1];
			regs[2] = polyInfo[k++]; regs[3] = polyInfo[k++];
			regs[4] = projected[polys[j]*3]; 
			regs[5] = projected[polys[j++]*3+1];
			regs[6] = polyInfo[k++]; regs[7] = polyInfo[k++];
			regs[8] = projected[polys[j]*3]; 
			regs[9] = projected[polys[j]*3+1];
			regs[10] = polyInfo[k++]; regs[11] = polyInfo[k++];
			// Non-zero makes the raster loops skip texel index 0, leaving those pixels untouched.
			regs[16] = flags&2; 
			rasterTriangle(0);
			// The quad's second triangle is read from registers 4-15, so it reuses b and c and
			// adds d.
			if ((flags&1) != 0) {	
				j++;
				regs[12] = projected[polys[j]*3]; 
				regs[13] = projected[polys[j]*3+1];
				regs[14] = polyInfo[k++]; regs[15] = polyInfo[k];
				rasterTriangle(4);
			}
		}
	}
	
	/**
	 * stride is the distance between rows in the destination array and pos the array index of
	 * pixel (0,0). The clip is reset to the full surface.
	 */
	public void setVram(int width, int height, int stride, 
			byte[] vram8, short[] vram16, int pos) {
		this.vram8 = vram8;
		this.vram16 = vram16;
		regs[21] = width;
		regs[22] = height;
		regs[23] = stride;
		regs[24] = pos;		
		setClip(0,width,0,height);
	}
	
	/**
	 * The arguments are stored in regs 27, 29, 28, 30. The raster code treats regs[29] and
	 * regs[30] as exclusive right and bottom coordinates, so cw and ch act as edges rather than
	 * sizes.
	 */
	public void setClip(int cx, int cw, int cy, int ch) {
		regs[27] = cx;
		regs[28] = cy;
		regs[29] = cw;
		regs[30] = ch;
	}
	
	public void setBG(byte[] buffer) {
		background = buffer;
	}
	
	/**
	 * Fills the clip box. A col of -1 copies the background, row by row at regs[21] width, into
	 * vram8 directly or into vram16 through ctbl; any other col is written as is, or looked up in
	 * ctbl.
	 */
	public void clear(int col, boolean indexed) {
		int i = regs[21], j = regs[23];
		int x = regs[27], bottom = regs[30], n = regs[29]-x;
		// Destination index of the clip box's top-left pixel; it advances by stride for each row.
		int s = regs[28]*j+x+regs[24];
		if (col == -1)
			if (indexed)
				for (int d, e, k, q = regs[28]; q<bottom; q++, s+=j)
					for (d = s, e = x+q*i, k=0; k<n;
						vram8[d++] = background[e++], k++);
			else 
				for (int d, e, k, q = regs[28]; q<bottom; q++, s+=j)
					for (d = s, e = x+q*i, k=0; k<n;
						vram16[d++] = ctbl[background[e++]&0xff], k++);
		else {
			if (indexed)
				for (int d, k, q = regs[28]; q<bottom; q++, s+=j)
					for (d = s, k=0; k<n;
						vram8[d++] = (byte)col, k++);
			else 
				for (int d, k, q = regs[28]; q<bottom; q++, s+=j)
					for (d = s, k=0; k<n;
						vram16[d++] = ctbl[col], k++);		
		}
	}
	
	// textured triangle from the vertex registers at regbase, regbase+4 and regbase+8
	// (x, y, u, v each); edges and texture coordinates are stepped in 16.16 fixed point
	void rasterTriangle(int regbase) {
		// Outcodes per vertex: bit 1 left of the clip, 2 at or past its right edge, 4 above it, 8
		// at or below its bottom. A bit shared by all three means the triangle is fully outside.
		int a = 0, b = 0, c = 0;
		if (regs[regbase] < regs[27]) a |= 1;
		else if (regs[29] <= regs[regbase]) a |= 2;
		if (regs[regbase+1] < regs[28]) a |= 4;
		else if (regs[30] <= regs[regbase+1]) a |= 8;
		if (regs[regbase+4] < regs[27]) b |= 1;
		else if (regs[29] <= regs[regbase+4]) b |= 2;
		if (regs[regbase+5] < regs[28]) b |= 4;
		else if (regs[30] <= regs[regbase+5]) b |= 8;
		if (regs[regbase+8] < regs[27]) c |= 1;
		else if (regs[29] <= regs[regbase+8]) c |= 2;
		if (regs[regbase+9] < regs[28]) c |= 4;
		else if (regs[30] <= regs[regbase+9]) c |= 8;
		if ((a&b&c) != 0) return;
		// A triangle with all three vertices inside the clip box uses loops with no clip tests.
		boolean inside = (a|b|c) == 0;
		int top, mid, bot;
		// Orders the three vertex registers by y into top, mid and bot; ties keep the earlier
		// register on top.
		if (regs[regbase+1] <= regs[regbase+5]
		&& regs[regbase+1] <= regs[regbase+9]) {
			top = regbase + 0;
			if (regs[regbase+5] <= regs[regbase+9]) {
				mid = regbase + 4; bot = regbase + 8;
			} else {
				mid = regbase + 8; bot = regbase + 4;
			}
		} else if (regs[regbase+5] <= regs[regbase+9]) {
			top = regbase + 4;
			if (regs[regbase+1] <= regs[regbase+9]) {
				mid = regbase + 0; bot = regbase + 8;
			} else {
				mid = regbase + 8; bot = regbase + 0;
			}
		} else {
			top = regbase + 8;
			if (regs[regbase+1] <= regs[regbase+5]) {
				mid = regbase + 0; bot = regbase + 4;
			} else {
				mid = regbase + 4; bot = regbase + 0;
			}
		}
		// A zero-height triangle draws nothing, and this also keeps reciprocal from being given 0.
		if (regs[top+1] == regs[bot+1]) return;
		int y = regs[top+1];
		// reciprocal of the height, multiplied by a difference, gives the per-row 16.16 step of x,
		// u or v along the long top-to-bottom edge.
		int rl = reciprocal(regs[bot+1]-y);
		int ldx = (regs[bot]-regs[top])*rl;
		int ldu = (regs[bot+2]-regs[top+2])*rl;
		int ldv = (regs[bot+3]-regs[top+3])*rl;
		int mdx = regs[mid]-regs[top];
		// Edge x, u and v are tracked in 16.16, starting from the top vertex.
		int lx = regs[top]<<16;
		int lu = regs[top+2]<<16;
		int lv = regs[top+3]<<16;
		int mdu = regs[mid+2]-regs[top+2];
		int mdv = regs[mid+3]-regs[top+3];
		int mdy = regs[mid+1]-y;
		// signed span width on the middle vertex row
		int width = mdx-(ldx*mdy>>16);
		// A zero width means the three points are in line; it is also the divisor for the
		// per-pixel u and v steps.
		if (width == 0) return;
		int row = y*regs[23]+regs[24];
		// u and v change across a span by the middle vertex's offset from the long edge, divided
		// by the width; drawSpan reads these steps from regs[32] and regs[33].
		int rw = reciprocal(width);
		int du = (mdu-(ldu*mdy>>16))*rw;
		regs[32] = du;
		int dv = (mdv-(ldv*mdy>>16))*rw;
		regs[33] = dv;
		int stride = regs[23];
		// Upper half, from top to mid, drawn only when mid is below top; the short edge runs top
		// to mid.
		if (mdy > 0) {
			int rs = reciprocal(mdy);
			int sdx = mdx*rs;
			int sdu = mdu*rs;
			int sdv = mdv*rs;
			int sx = lx;
			int su = lu;
			int sv = lv;
			// A positive width means the long edge is on the left, so spans start at lx and u,v
			// come from the long edge.
			if (width > 0) {
				if (inside) {
					if (regs[16] == 0)
						for (int end = regs[mid+1]; y<end; y++) {
							int e = (sx>>16)+row;
							int u = lu, v = lv;
							for (int q = (lx>>16)+row; q<e; q++) {
								// Texel index is v's whole part times 128 plus u's whole part,
								// both wrapped to 0..127: u 5.x and v 3.x give 3*128+5 = 389.
								vram16[q] = ctbl[texture[((v&0x7f0000)>>>9)+((u>>>16)&0x7f)]&0xff];
								u += du;
								v += dv;
							}
							row += stride;
							lx += ldx;
							sx += sdx;
							lu += ldu;
							lv += ldv;
						}
					else
						for (int end = regs[mid+1]; y<end; y++) {
							int e = (sx>>16)+row;
							int u = lu, v = lv;
							for (int q = (lx>>16)+row; q<e; q++) {
								byte t = texture[((v&0x7f0000)>>>9)+((u>>>16)&0x7f)];
								if (t != 0) vram16[q] = ctbl[t&0xff];
								u += du;
								v += dv;
							}
							row += stride;
							lx += ldx;
							sx += sdx;
							lu += ldu;
							lv += ldv;
						}
				} else {
					// Rows above the clip top are skipped all at once by advancing every stepper n
					// rows; the loop below also stops at the clip bottom.
					if (y < regs[28]) {
						int n;
						if (regs[mid+1] < regs[28]) {
							n = regs[mid+1]-y;
							y = regs[mid+1];
						} else {
							n = regs[28]-y;
							y = regs[28];
						}
						row += stride*n;
						lx += ldx*n;
						sx += sdx*n;
						lu += ldu*n;
						lv += ldv*n;
					}
					for (int end = regs[mid+1] < regs[30] ? regs[mid+1] : regs[30]; y<end; y++) {
						drawSpan(row,lx,sx,lu,lv);
						row += stride;
						lx += ldx;
						sx += sdx;
						lu += ldu;
						lv += ldv;
					}
				}
			} else if (inside) {
				if (regs[16] == 0)
					for (int end = regs[mid+1]; y<end; y++) {
						int e = (lx>>16)+row;
						int u = su, v = sv;
						for (int q = (sx>>16)+row; q<e; q++) {
							vram16[q] = ctbl[texture[((v&0x7f0000)>>>9)+((u>>>16)&0x7f)]&0xff];
							u += du;
							v += dv;
						}
						row += stride;
						lx += ldx;
						sx += sdx;
						su += sdu;
						sv += sdv;
					}
				else
					for (int end = regs[mid+1]; y<end; y++) {
						int e = (lx>>16)+row;
						int u = su, v = sv;
						for (int q = (sx>>16)+row; q<e; q++) {
							byte t = texture[((v&0x7f0000)>>>9)+((u>>>16)&0x7f)];
							if (t != 0) vram16[q] = ctbl[t&0xff];
							u += du;
							v += dv;
						}
						row += stride;
						lx += ldx;
						sx += sdx;
						su += sdu;
						sv += sdv;
					}
			} else {
				if (y < regs[28]) {
					int n;
					if (regs[mid+1] < regs[28]) {
						n = regs[mid+1]-y;
						y = regs[mid+1];
					} else {
						n = regs[28]-y;
						y = regs[28];
					}
					row += stride*n;
					lx += ldx*n;
					sx += sdx*n;
					su += sdu*n;
					sv += sdv*n;
				}
				for (int end = regs[mid+1] < regs[30] ? regs[mid+1] : regs[30]; y<end; y++) {
					drawSpan(row,sx,lx,su,sv);
					row += stride;
					lx += ldx;
					sx += sdx;
					su += sdu;
					sv += sdv;
				}
			}
		}
		// Lower half: the short edge restarts at the middle vertex, and y, row and the long-edge
		// values carry on from the upper half.
		if (regs[mid+1] == regs[bot+1]) return;
		int rs = reciprocal(regs[bot+1]-regs[mid+1]);
		int sdx = (regs[bot]-regs[mid])*rs;
		int sx = regs[mid]<<16;
		if (width > 0) {
			if (inside) {
				if (regs[16] == 0)
					for (int end = regs[bot+1]; y<end; y++) {
						int e = (sx>>16)+row;
						int u = lu, v = lv;
						for (int q = (lx>>16)+row; q<e; q++) {
							vram16[q] = ctbl[texture[((v&0x7f0000)>>>9)+((u>>>16)&0x7f)]&0xff];
							u += du;
							v += dv;
						}
						row += stride;
						lx += ldx;
						sx += sdx;
						lu += ldu;
						lv += ldv;
					}
				else
					for (int end = regs[bot+1]; y<end; y++) {
						int e = (sx>>16)+row;
						int u = lu, v = lv;
						for (int q = (lx>>16)+row; q<e; q++) {
							byte t = texture[((v&0x7f0000)>>>9)+((u>>>16)&0x7f)];
							if (t != 0) vram16[q] = ctbl[t&0xff];
							u += du;
							v += dv;
						}
						row += stride;
						lx += ldx;
						sx += sdx;
						lu += ldu;
						lv += ldv;
					}
				return;
			}
			// With the long edge on the left, u and v still come from lx's edge, so the new short
			// edge needs no u,v steps.
			if (y < regs[28]) {
				int n = regs[28]-y;
				y = regs[28];
				row += stride*n;
				lx += ldx*n;
				sx += sdx*n;
				lu += ldu*n;
				lv += ldv*n;
			}
			for (int end = regs[bot+1] < regs[30] ? regs[bot+1] : regs[30]; y<end; y++) {
				drawSpan(row,lx,sx,lu,lv);
				row += stride;
				lx += ldx;
				sx += sdx;
				lu += ldu;
				lv += ldv;
			}
			return;
		}
		// With the long edge on the right, u and v start at the middle vertex and follow the new
		// short edge.
		int sdu = (regs[bot+2]-regs[mid+2])*rs;
		int sdv = rs*(regs[bot+3]-regs[mid+3]);
		int su = regs[mid+2]<<16;
		int sv = regs[mid+3]<<16;
		if (inside) {
			if (regs[16] == 0)
				for (int end = regs[bot+1]; y<end; y++) {
					int e = (lx>>16)+row;
					int u = su, v = sv;
					for (int q = (sx>>16)+row; q<e; q++) {
						vram16[q] = ctbl[texture[((v&0x7f0000)>>>9)+((u>>>16)&0x7f)]&0xff];
						u += du;
						v += dv;
					}
					row += stride;
					lx += ldx;
					sx += sdx;
					su += sdu;
					sv += sdv;
				}
			else
				for (int end = regs[bot+1]; y<end; y++) {
					int e = (lx>>16)+row;
					int u = su, v = sv;
					for (int q = (sx>>16)+row; q<e; q++) {
						byte t = texture[((v&0x7f0000)>>>9)+((u>>>16)&0x7f)];
						if (t != 0) vram16[q] = ctbl[t&0xff];
						u += du;
						v += dv;
					}
					row += stride;
					lx += ldx;
					sx += sdx;
					su += sdu;
					sv += sdv;
				}
			return;
		}
		if (y < regs[28]) {
			int n = regs[28]-y;
			y = regs[28];
			row += stride*n;
			lx += ldx*n;
			sx += sdx*n;
			su += sdu*n;
			sv += sdv*n;
		}
		for (int end = regs[bot+1] < regs[30] ? regs[bot+1] : regs[30]; y<end; y++) {
			drawSpan(row,sx,lx,su,sv);
			row += stride;
			lx += ldx;
			sx += sdx;
			su += sdu;
			sv += sdv;
		}
	}
	
	/**
	 * left and right are 16.16 x positions; pixels from left's whole part up to but not including
	 * right's are drawn.
	 */
	void drawSpan(int row, int left, int right, int u, int v) {
		int x1 = left>>16;
		int x2 = right>>16;
		int du = regs[32], dv = regs[33];
		int clipped;
		// Clipping the left end advances u and v by the skipped pixels: x1 = -3 with clip 0 adds
		// 3*du and 3*dv.
		if (x1 < regs[27]) {
			clipped = regs[27]-x1; 
			x1 = regs[27]; 
			u += du*clipped; 
			v+=dv*clipped;
		}
		// The right end is clamped to the exclusive clip edge.
		if (x2 > regs[29]) x2 = regs[29];
		x1 += row;
		x2 += row;
		byte t;
		if (regs[16] == 0)
			while (x1<x2) {
				vram16[x1++] = ctbl[texture[((v&0x7f0000)>>>9)+((u>>>16)&0x7f)]&0xff];
				u += du; 
				v += dv;
			}
		else
			while (x1<x2) {
				t = texture[((v&0x7f0000)>>>9)+((u>>>16)&0x7f)];
				if (t != 0) vram16[x1] = ctbl[t&0xff];
				x1++;
				u += du; 
				v += dv;
			}
	}
	
	/**
	 * Callers multiply the result by a difference and use it as a 16.16 step. The sign of the
	 * input is set aside and restored at the end.
	 */
	static int reciprocal(int i) {
		boolean pos = i >= 0;
		i = pos ? i : -i;
		// Magnitudes under 0x80, including 0, come from a table lookup plus one.
		if (i < 0x80) {
			int j = (SHORT_TABLE[56+i]&0xffff)+1;
			return pos ? j : -j;
		}
		// Larger values use a fixed number of shift-and-subtract division steps, a final rounding
		// test and a mask to 16 bits.
		int j = 0x400000, k = i<<15;
		j = j-k >= 0 ? (j-k<<1)+1 : j<<1;
		j = j-k >= 0 ? (j-k<<1)+1 : j<<1;
		j = j-k >= 0 ? (j-k<<1)+1 : j<<1;
		j = j-k >= 0 ? (j-k<<1)+1 : j<<1;
		j = j-k >= 0 ? (j-k<<1)+1 : j<<1;
		j = j-k >= 0 ? (j-k<<1)+1 : j<<1;
		j = j-k >= 0 ? (j-k<<1)+1 : j<<1;
		j = j-k >= 0 ? (j-k<<1)+1 : j<<1;
		j = j-k >= 0 ? (j-k<<1)+1 : j<<1;
		int h = j>>15;
		j <<= 1;
		if (i <= h) j++;
		i = j&0xffff;
		return pos ? i : -i;
	}
	
	/**
	 * Finds the highest non-zero 4-bit group of a 16-bit value and adds 4 for each group above it;
	 * the table gives the count inside that group.
	 */
	static int leadingZeros16(int x) {
		if ((x&0xff00) != 0) {
			if ((x&0xf000) != 0) return SHORT_TABLE[x>>>12];
			else return SHORT_TABLE[x>>>8] + 4;
		}
		else if ((x&0x00f0) != 0) return SHORT_TABLE[x>>>4] + 8;
		else return SHORT_TABLE[x] + 12;
	}

	/**
	 * Tests the upper 16 bits first and adds 16 when they are all zero; the long overload does the
	 * same with 32 bits.
	 */
	static int leadingZeros(int x) {
		if ((x&0xffff0000) != 0)
			return leadingZeros16(x>>>16);
		else
			return leadingZeros16(x) + 16;
	}
	
	static int leadingZeros(long x) {
		if ((x&0xffffffff00000000L) != 0)
			return leadingZeros((int)(x>>>32));
		else
			return leadingZeros((int)x) + 32;
	}
	
	/**
	 * The top bits of a 16-bit input choose one of eight table segments, and the low 13 bits are
	 * evaluated on that segment's curve.
	 */
	static int segmentApprox(int x) {
		int y = x >> 13;
		x &= 0x1fff;
		int t = x * SHORT_TABLE[48+y] >>> 2;
		return (INT_TABLE[72+y] - t >>> 16) * x + INT_TABLE[64+y] + 0x8000 >>> 16;
	}
	
	/**
	 * Returns the integer square root of x, capped at 0xffff; zero is returned at once.
	 */
	static int fixedSqrt(int x) {
		if (x == 0) return 0;
		int y = leadingZeros(x);
		// Shifting by leading zeros plus one drops the top set bit, so the approximation sees the
		// next 16 bits of the normalized value.
		int r = segmentApprox(x<<y+1>>>16);
		r = (y&1) == 0 ? (r*46341>>>1)-1257966796 : Integer.MIN_VALUE+
				(r<<14); 
		// Undoes half the normalization shift, as a root halves the exponent; whether the shift
		// count was odd or even chose the scaling above.
		r = r+0x2000 >>> 16+(y>>1);
		if (r >= 0xffff) return 0xffff;
		// One correction step: if (r+1)² is still no more than about x, r is raised by one.
		if (r*r+r < x) r++;
		return r;
	}

	/**
	 * Writes a 4.12 unit vector in a's direction into b; a zero vector yields (0,0,0x1000).
	 */
	static void normalize(V3 a, V3 b) {
		int x = a.x, y = a.y, z = a.z;
		// Shifts the components so the top set bit of the largest one lands at bit 14, keeping the
		// squares within int range before the root.
		int e = leadingZeros((x<0 ? -x : x)|(y<0 ? -y : y)|(z<0 ? -z : z))-17;
		if (e > 0) {
			x = x<<e; 
			y = y<<e; 
			z = z<<e;
		} else {
			x = x>>-e; 
			y = y>>-e; 
			z = z>>-e;
		}
		int l = fixedSqrt(x*x+y*y+z*z);
		// Example: (3,4,0) is shifted by 12 to (12288,16384,0), the root of the sum is 20480, and
		// b becomes about (2457,3276,0).
		if (l == 0) {
			b.x = b.y = 0; 
			b.z = 0x1000;
		} else {
			b.x = (x<<12)/l;
			b.y = (y<<12)/l;
			b.z = (z<<12)/l;
		}
	}
		
	/**
	 * The top five bits pick a table segment and the next sixteen give the offset within it;
	 * callers pass only non-negative values, so the segment is 0..15.
	 */
	static int sinPoly1(int x) {
		int y = x>>>27;
		x = (x>>>11)&0xffff;
		x = ((INT_TABLE[16+y] - (SHORT_TABLE[16+y]*x>>>6)>>>16)
				*x>>>4)+INT_TABLE[y];
		return x;
	}
		
	static int sinPoly2(int x) {
		int y = x>>>27;
		x = (x>>>11)&0xffff;
		int t = ((((SHORT_TABLE[32+y]*x)>>>5)+INT_TABLE[48+y])>>>16)*x>>>5;
		return INT_TABLE[32+y]-t-0x300<<1;
	}
		
	/**
	 * Angles use 0x1000 per full turn and the result is 4.12. Bit 0x400 swaps between the two
	 * polynomials to mirror the quarter, and bit 0x800 negates the second half-turn.
	 */
	public static int sin(int x) {
		int y = x<<22;
		// The low ten bits move to the top of y. The one value whose shift gives Integer.MIN_VALUE
		// (low bits 0x200) can't be negated, so it takes a fixed constant.
		y = y != -0x80000000 ? ((x&0x400) == 0
						? (y >= 0 ? sinPoly1(y) : sinPoly2(-y))
						: (y >= 0 ? sinPoly2(y) : sinPoly1(-y))) 
					: -1257966796;
		// Rounds the 32-bit result down to 12 fractional bits.
		y = ((y>>>19)+1)>>1;
		return (x&0x800) != 0 ? -y : y;
	}
	
	/**
	 * A quarter turn ahead of sin, since 0x400 is a quarter of 0x1000.
	 */
	public static int cos(int x) {
		return sin((x)+0x400);
	}

	/**
	 * Rotation about x in 4.12 with 0x1000 on the fixed axis; only the 3x3 part is written, so the
	 * fourth column is left as it was.
	 */
	public static void rotX(int x, A3 mat) {
		int y = cos(x), z = sin(x);
		mat.m00 = 0x1000; mat.m01 = 0; mat.m02 = 0;
		mat.m10 = 0; mat.m11 = y; mat.m12 = -z;
		mat.m20 = 0; mat.m21 = z; mat.m22 = y;
	}
	
	public static void rotY(int x, A3 mat) {
		int y = cos(x), z = sin(x);
		mat.m00 = y; mat.m01 = 0; mat.m02 = z;
		mat.m10 = 0; mat.m11 = 0x1000; mat.m12 = 0;
		mat.m20 = -z; mat.m21 = 0; mat.m22 = y;
	}
	
	public static void rotZ(int x, A3 mat) {
		int y = cos(x), z = sin(x);
		mat.m00 = y; 	mat.m01 = -z; mat.m02 = 0;
		mat.m10 = z;	mat.m11 = y; mat.m12 = 0;
		mat.m20 = 0; 	mat.m21 = 0; mat.m22 = 0x1000;
	}
	
	/**
	 * Axis-angle rotation with each product rounded by 0x800 before the shift; the result is a
	 * rotation only when axis has 4.12 unit length.
	 */
	public static void rotV(V3 axis, int ang, A3 m) {
		int s = sin(ang);
		int aa = (axis.x*axis.x+0x800)>>12,
			bb = (axis.y*axis.y+0x800)>>12, 
			cc = (axis.z*axis.z+0x800)>>12,
			ab = (axis.x*axis.y+0x800)>>12,
			ac = (axis.x*axis.z+0x800)>>12, 
			sa = (axis.x*s+0x800)>>12,
			bc = (axis.y*axis.z+0x800)>>12,
			sb = (axis.y*s+0x800)>>12, 
			sc = (axis.z*s+0x800)>>12;
		s = cos(ang);
		int t = 0x1000 - s;
		m.m00 = ((aa*t+0x800)>>12)+s;
		m.m01 = ((ab*t+0x800)>>12)-sc;
		m.m02 = ((ac*t+0x800)>>12)+sb;
		m.m10 = ((ab*t+0x800)>>12)+sc;
		m.m11 = ((bb*t+0x800)>>12)+s;
		m.m12 = ((bc*t+0x800)>>12)-sa;
		m.m20 = ((ac*t+0x800)>>12)-sb;
		m.m21 = ((bc*t+0x800)>>12)+sa;
		m.m22 = ((cc*t+0x800)>>12)+s;
	}
		
	/**
	 * Row 0 is the normalized cross of look and up, row 1 the normalized cross of look with that,
	 * and row 2 the look direction. Each translation is minus the row's dot product with eye,
	 * rounded from 4.12.
	 */
	public static void getViewTrans(V3 eye, V3 look, V3 up, A3 mat) {
		V3 x = new V3();
		x.cross(look,up); 
		normalize(x,x); 
		V3 y = new V3(look);
		normalize(y,y); 
		V3 z = new V3();
		z.cross(y,x); 
		normalize(z,z);
		mat.set(
				x.x, x.y, x.z, 
				-eye.x*x.x-eye.y*x.y-eye.z*x.z+0x800>>12,
				z.x, z.y, z.z, 
				-eye.x*z.x-eye.y*z.y-eye.z*z.z+0x800>>12,
				y.x, y.y, y.z, 
				-eye.x*y.x-eye.y*y.y-eye.z*y.z+0x800>>12);
	}
	
	/**
	 * Constants read by the methods above: leadingZeros16 uses entries 0-15, the sine polynomials
	 * 16-47, segmentApprox 48-55 and reciprocal 56 onward.
	 */
	private static final short[] SHORT_TABLE = {4, 3, 2, 2, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 1990, 5952, 9901, 13818, 17710,
		21559, 25357, 29093, 32759, -29189, -25679, -22276, -18977, -15790, -12727, -9787, -25125, -25222, -25416,
		-25707, -26094, -26577, -27153, -27821, -28580, -29429, -30364, -31384, -32487, 31867, 30608, 29276, -5616,
		-14835, -21923, -27490, -31966, 29908, 26867, 24308, 0, -1, 32767, 21844, 16383, 13106, 10921, 9361, 8191,
		7280, 6552, 5956, 5460, 5040, 4680, 4368, 4095, 3854, 3639, 3448, 3275, 3119, 2977, 2848, 2729, 2620, 2519,
		2426, 2339, 2258, 2183, 2113, 2047, 1984, 1926, 1871, 1819, 1770, 1723, 1679, 1637, 1597, 1559, 1523, 1488,
		1455, 1423, 1393, 1364, 1336, 1309, 1284, 1259, 1235, 1212, 1190, 1169, 1148, 1128, 1109, 1091, 1073, 1056,
		1039, 1023, 1007, 991, 977, 962, 948, 935, 922, 909, 896, 884, 872, 861, 850, 839, 828, 818, 808, 798, 788,
		779, 770, 761, 752, 743, 735, 727, 719, 711, 703, 696, 688, 681, 674, 667, 660, 654, 647, 641, 635, 629,
		623, 617, 611, 605, 600, 594, 589, 584, 578, 573, 568, 563, 559, 554, 549, 545, 540, 536, 531, 527, 523,
		519, 515};
	/**
	 * Per-segment constants: the sine polynomials read entries 0-63 and segmentApprox reads 64-79.
	 */
	private static final int[] INT_TABLE = {0, 210743159, 420978679, 630202346, 837906333, 1043590969, 1246763042,
		1446930535, 1643612251, 1836334877, 2024633249, -2086913843, -1908811749, -1736459133, -1570268887,
		-1410643459, -920977408, -925007561, -937190917, -957471365, -985784161, -1022069068, -1066238674,
		-1118186570, -1177787609, -1244898207, -1319344842, -1400972172, -1489571390, -1584929052, -1686820897,
		-1794990307, Integer.MAX_VALUE, 2144897004, 2137143084, 2124240605, 2106220639, 2083126605, 2055014137,
		2021950961, 1984016727, 1941302823, 1893912151, 1841958878, 1785568165, 1724875862, 1660028182, 1591181348,
		15591, 165570598, 330725930, 495085954, 658252863, 819834274, 979440632, 1136687432, 1291195852, 1442593668,
		1590516150, 1734606939, 1874518908, 2009914997, 2140469025, -2029100821, 29271, 521088977, 1013920792,
		1482669700, 1930554392, -1934832096, -1521479215, -1122643343, -4180441, -248783712, -455890835, -634159620,
		-789722371, -927019315, -1049363767, -1159284866
	};

}
