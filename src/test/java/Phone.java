import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.ui.EventDispatcher;

/* Test helper: Boxeo 3D started by MicroEmulator's headless phone the way the phone starts the
   MIDlet (its own class loader), with a file record store under the tests' own user.home. */
class Phone {

	final MIDlet midlet;
	final Canvas canvas;

	/* a record store of the tests' own, empty */
	static void wipe() {
		// `--rms file` keeps the record store under this folder; a missing folder is fine, because
		// listFiles gives null.
		delete(new File(System.getProperty("user.home"), ".microemulator"));
	}

	private static void delete(File f) {
		File[] in = f.listFiles();
		if (in != null) for (File g : in) delete(g);
		f.delete();
	}

	Phone() {
		// Starts BoxingApp as the emulator does. Afterwards the bridge's current MIDlet is this
		// game, whose canvas is read from its private field.
		Headless.main(new String[] {"--quiet", "--rms", "file", "BoxingApp"});
		midlet = MIDletBridge.getCurrentMIDlet();
		canvas = (Canvas) get(midlet, "canvas");
	}

	DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	Displayable current() {
		return display().getCurrent();
	}

	int screen() {
		return (Integer) get(canvas, "screen");
	}

	/* a phone key: pressed and released, then handled */
	void key(int code) {
		// settle() makes sure the canvas has acted on the key before the test reads its screen.
		display().keyPressed(code);
		display().keyReleased(code);
		settle();
	}

	/* waits until the phone has handled the events before this one */
	void settle() {
		CountDownLatch handled = new CountDownLatch(1);
		((EventDispatcher) get(display().getDisplay(), "eventDispatcher")).put(handled::countDown);
		try {
			// This returns after 10 s even if the queue has not reached the latch.
			handled.await(10, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
		}
	}

	/* the soft key whose command has this label on the current screen */
	void soft(String label) {
		// Commands are set by the game's own thread, so this polls for up to 10 s until the label
		// shows up.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; pause(50)) {
			Displayable d = current();
			if (d == null) continue;
			for (Object c : (Vector) call(d, "getCommands")) {
				if (((Command) c).getLabel().equals(label)) {
					display().commandAction((Command) c, d);
					// Gives the game 300 ms to act on the command before the test goes on.
					pause(300);
					return;
				}
			}
		}
		throw new AssertionError("no soft key " + label + " on " + current() + ", screen " + screen());
	}

	/* what the phone shows: the canvas painted (it draws every other call) */
	void paint() {
		Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
		// Four calls, because the canvas draws only every other call; this gives two real draws.
		for (int i = 0; i < 4; i++) display().paint(image.getGraphics());
	}

	boolean waitScreen(int screen) {
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; pause(50)) {
			if (screen() == screen) return true;
		}
		// One last look after the 30 s are up; false means the screen never came.
		return screen() == screen;
	}

	Displayable waitCurrent(Class kind) {
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; pause(50)) {
			if (kind.isInstance(current())) return current();
		}
		throw new AssertionError("not shown: " + kind + ", but " + current() + " on screen " + screen());
	}

	boolean running() {
		// The game has ended once the bridge's current MIDlet is no longer this one.
		return MIDletBridge.getCurrentMIDlet() == midlet;
	}

	/* the host ends the MIDlet, as MicroEmulator's File - Close MIDlet does */
	void close() {
		try {
			// startLauncher is private in Common. Calling it ends the MIDlet and goes back to the
			// launcher, and the 500 ms pause lets the game's end run.
			Method m = Common.class.getDeclaredMethod("startLauncher", org.microemu.MIDletContext.class);
			m.setAccessible(true);
			m.invoke(MIDletBridge.getMicroEmulator(), MIDletBridge.getMIDletContext(midlet));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		pause(500);
	}

	static void pause(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
		}
	}

	static Object get(Object o, String name) {
		try {
			return field(o.getClass(), name).get(o);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static void set(Object o, String name, Object value) {
		try {
			field(o.getClass(), name).set(o, value);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static Object call(Object o, String name) {
		// Walks up the superclasses, because getDeclaredMethod finds only methods declared in the
		// class itself, private ones included.
		for (Class c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Method m = c.getDeclaredMethod(name);
				m.setAccessible(true);
				return m.invoke(o);
			} catch (NoSuchMethodException e) {
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		throw new RuntimeException("no method " + name);
	}

	private static Field field(Class c, String name) throws NoSuchFieldException {
		for (; c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
			}
		}
		throw new NoSuchFieldException(name);
	}
}
