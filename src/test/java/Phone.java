/*
 * Test helper: starts the MIDlet Main in MicroEmulator's headless host, through the host's own
 * MIDlet class loader, and drives its canvas as the host does.
 */
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

final class Phone {
	static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = 53;
	static final String CLASSES = new File("target/classes").getAbsolutePath();
	final MIDlet midlet;
	final Object canvas;
	/** The game loop's thread, which ends after the MIDlet is destroyed. */
	private final Thread loop;

	/** Starts Main from the given class path; hostArgs go to the host before it. */
	Phone(String classPath, String... hostArgs) throws Exception {
		String[] args = new String[hostArgs.length + 3];
		System.arraycopy(hostArgs, 0, args, 0, hostArgs.length);
		args[hostArgs.length] = "--appclasspath";
		args[hostArgs.length + 1] = classPath;
		args[hostArgs.length + 2] = "Main";
		java.util.Set<Thread> before = Thread.getAllStackTraces().keySet();
		Headless.main(args);
		Thread started = null;
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (!before.contains(thread) && thread.getName().startsWith("MIDletThread"))
				started = thread;
		loop = started;
		midlet = MIDletBridge.getCurrentMIDlet();
		Object current = null;
		for (int i = 0; i < 400 && current == null; i++) {
			Thread.sleep(5);
			current = Display.getDisplay(midlet).getCurrent();
		}
		canvas = current;
	}

	/** Starts the game and waits for the music prompt after the intro. */
	static Phone atMusicPrompt(String... hostArgs) throws Exception {
		Phone phone = new Phone(CLASSES, hostArgs);
		phone.until("screen", 7);
		return phone;
	}

	/** Answers the music prompt with Yes or No and waits for the main menu. */
	static Phone atMainMenu(boolean music, String... hostArgs) throws Exception {
		Phone phone = atMusicPrompt(hostArgs);
		if (!music)
			phone.press(DOWN);
		phone.press(FIRE);
		phone.until("screen", 0);
		phone.frames(2);
		return phone;
	}

	/** From the main menu, with music off, into level 1 with control. */
	static Phone atLevelOne() throws Exception {
		Phone phone = atMainMenu(false);
		phone.press(FIRE);
		phone.playing();
		return phone;
	}

	/** Presses direction keys named by letters: U, D, L, R. */
	void keys(String names) throws Exception {
		for (char name : names.toCharArray())
			press(name == 'U' ? UP : name == 'D' ? DOWN : name == 'L' ? LEFT : RIGHT);
	}

	/** Waits until the level is loaded and the player has control. */
	void playing() throws Exception {
		until("state", 4);
		until("subState", 2);
	}

	/** The cells of the boxes, sorted, as "column,row". */
	String boxes() throws Exception {
		int[] e = (int[]) get("entities");
		java.util.List<String> cells = new java.util.ArrayList<String>();
		for (int i = 0; i < num("entityCount"); i++)
			if (e[i * 4] == 1)
				cells.add(e[i * 4 + 1] + "," + e[i * 4 + 2]);
		java.util.Collections.sort(cells);
		return cells.toString();
	}

	String player() throws Exception {
		return num("playerX") + "," + num("playerY");
	}

	/** A pixel of the 176x176 back buffer, as 0xRRGGBB. */
	int pixel(int x, int y) throws Exception {
		int[] rgb = new int[1];
		((javax.microedition.lcdui.Image) get("backBuffer")).getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	/** True once the game loop has ended and destroyed the MIDlet. */
	boolean ended() {
		return !loop.isAlive();
	}

	Field field(String name) throws Exception {
		Field f = canvas.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	Object get(String name) throws Exception {
		return field(name).get(canvas);
	}

	int num(String name) throws Exception {
		return ((Number) get(name)).intValue();
	}

	void set(String name, Object value) throws Exception {
		field(name).set(canvas, value);
	}

	Object call(String name, Class<?>[] types, Object... args) throws Exception {
		Method m = canvas.getClass().getDeclaredMethod(name, types);
		m.setAccessible(true);
		return m.invoke(canvas, args);
	}

	/** Waits up to 20 s for a field to reach a value. */
	void until(String name, Object value) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!get(name).equals(value)) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError(name + " stayed " + get(name) + ", expected " + value);
			Thread.sleep(5);
		}
	}

	void frames(int count) throws Exception {
		until("frameCount", num("frameCount") + count);
	}

	/**
	 * A key tap between two frames: while the game loop waits out its frame, holding the monitor
	 * it waits on, keyPressed and keyReleased as the host calls them; then the frame that reads
	 * the key, and the rest of any step it starts.
	 */
	void press(int key) throws Exception {
		tap(key);
		frames(2);
		while (get("moving").equals(Boolean.TRUE))
			Thread.sleep(5);
	}

	/** The tap alone, without waiting for the frame that reads it. */
	void tap(int key) throws Exception {
		betweenFrames(key, "keyPressed", "keyReleased");
	}

	/** A key pressed between two frames and released between two frames the given frames later. */
	void hold(int key, int count) throws Exception {
		betweenFrames(key, "keyPressed");
		frames(count);
		betweenFrames(key, "keyReleased");
		frames(2);
	}

	private void betweenFrames(int key, String... methods) throws Exception {
		boolean done = false;
		while (!done) {
			synchronized (canvas) {
				if (waiting()) {
					for (String method : methods)
						call(method, new Class[] { int.class }, key);
					done = true;
				}
			}
			Thread.sleep(2);
		}
	}

	/** True while the game loop is in its wait between frames. */
	private boolean waiting() {
		StackTraceElement[] stack = loop.getStackTrace();
		return stack.length > 1 && stack[0].getMethodName().startsWith("wait")
				&& stack[1].getMethodName().equals("run") && stack[1].getClassName().equals("SokobanCanvas");
	}

	void press(int key, int times) throws Exception {
		for (int i = 0; i < times; i++)
			press(key);
	}

	/**
	 * Ends the game loop, which destroys the MIDlet. The loop's own state changes may overwrite
	 * the first -1, so it is set until the loop ends.
	 */
	void exit() throws Exception {
		for (int i = 0; i < 300 && !ended(); i++) {
			set("state", -1);
			loop.join(100);
		}
		awaitEnd();
	}

	/** The host may take its grace period of some seconds to let the loop's thread go. */
	void awaitEnd() throws Exception {
		loop.join(30000);
	}
}
