/*
 * Stand-in for the Nokia UI API's Sound, a device that no registry serves: it keeps the
 * sound data it is given and plays nothing. Only the members that Boxeo 3D calls.
 */
package com.nokia.mid.sound;

public class Sound {

	public static final int FORMAT_WAV = 5;

	private byte[] data;

	public Sound(byte[] data, int type) {
		init(data, type);
	}

	public void init(byte[] data, int type) {
		this.data = data;
	}

	public void play(int loop) {
	}

	public void release() {
		data = null;
	}
}
