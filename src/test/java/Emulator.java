import java.io.File;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game's MIDlet in MicroEmulator's headless mode for the tests: record stores are files
 * under user.home (surefire points it into target), keys go through the game canvas, and the
 * state is read back from the running game.
 */
final class Emulator {
	static MonkeyApp midlet;
	static GameCanvas canvas;

	private Emulator() {
	}

	/** Starts the MIDlet; a fresh start deletes the record stores first. */
	static void start(final boolean fresh) throws Exception {
		// Surefire points user.home into target, so deleting files here touches only test state.
		final File home = new File(System.getProperty("user.home"));
		if (fresh) {
			// Removing this folder deletes every record store, which clears any saved career and
			// settings.
			delete(new File(home, ".microemulator"));
		}
		// The JAD that the build writes, as the README's Play command starts the game.
		Headless.main(new String[] {"--usesystemclassloader", "--rms", "file", "--resizableDevice", "240", "320",
				"MonkeyApp", "--propertiesjad", "target/racer.jad"});
		// This is read after Headless.main returns, when the MIDlet has been created.
		canvas = GameCanvas.getInstance();
		midlet = GameCanvas.getMidlet(canvas);
	}

	/** Answers the start screen's sound question and waits for the menus. */
	static void startToMenus(final boolean fresh) throws Exception {
		start(fresh);
		waitFor("the start screen", new Condition() {
			public boolean holds() {
				return Display.getDisplay(midlet).getCurrent() instanceof StartScreen;
			}
		}, 10000);
		((StartScreen) Display.getDisplay(midlet).getCurrent()).keyPressed(-7);
		waitFor("the menus", new Condition() {
			public boolean holds() {
				return screen() instanceof RaceScreen;
			}
		}, 10000);
	}

	/**
	 * Ends the MIDlet the way the game does once its loop runs (the repaint timer destroys a
	 * canvas that stopped running) and waits for it, unless it has ended on its own.
	 */
	static void stop() throws Exception {
		if (midlet != null) {
			// This keeps a copy because midlet is set to null below, and the wait condition must
			// still name this MIDlet.
			final MonkeyApp ending = midlet;
			// With no repaint timer, nothing would destroy the MIDlet after exitGame, so it is
			// destroyed directly.
			if (field(canvas, GameCanvas.class, "timer") == null) {
				MIDletBridge.getMIDletAccess(ending).destroyApp(true);
			}
			canvas.exitGame();
			waitFor("the MIDlet to end", new Condition() {
				public boolean holds() {
					return MIDletBridge.getMIDletContext(ending) == null;
				}
			}, 5000);
			// Setting null makes a later stop() a no-op, for example the @After call after a test
			// has already stopped the MIDlet.
			midlet = null;
		}
	}

	/** The game's current Screen. */
	static Screen screen() {
		return (Screen) field(canvas, GameCanvas.class, "screen");
	}

	/** A field of the menus (RaceScreen). */
	static Object menus(final String name) {
		return field(screen(), RaceScreen.class, name);
	}

	/** True while the menus are in a state, take keys (it has been entered) and show no dialog. */
	static boolean isMenu(final int state) {
		final Screen s = screen();
		return s instanceof RaceScreen && intField(s, "screenState") == state && intField(s, "phase") == 1
				&& intField(s, "overlayState") == -1;
	}

	static void waitMenu(final int state) throws InterruptedException {
		waitFor("menu state " + state, new Condition() {
			public boolean holds() {
				return isMenu(state);
			}
		}, 15000);
	}

	/** Moves down a list of the menus to an item and fires it. */
	static void choose(final String list, final int item) throws InterruptedException {
		// This presses DOWN at most 12 times. The lists wrap, so an item that is not in the list
		// never comes up and the check below fails.
		for (int i = 0; i < 12 && GameCanvas.getSelectedId((short[]) menus(list)) != item; i++) {
			action(Canvas.DOWN);
		}
		if (GameCanvas.getSelectedId((short[]) menus(list)) != item) {
			throw new AssertionError("no item " + item + " in " + list);
		}
		action(Canvas.FIRE);
	}

	/** Reads a private field, for state the game keeps to itself. */
	static Object field(final Object owner, final Class type, final String name) {
		try {
			return declared(type, name).get(owner);
		} catch (Exception e) {
			throw new IllegalStateException(name, e);
		}
	}

	/** Sets a private field, for state a test puts the game in. */
	static void setField(final Object owner, final Class type, final String name, final Object value) {
		try {
			declared(type, name).set(owner, value);
		} catch (Exception e) {
			throw new IllegalStateException(name, e);
		}
	}

	private static Field declared(final Class type, final String name) throws NoSuchFieldException {
		final Field f = type.getDeclaredField(name);
		// This is needed because the fields read and written here are private.
		f.setAccessible(true);
		return f;
	}

	static int intField(final Object owner, final String name) {
		// This looks only at the runtime class of the owner, so fields declared on a superclass
		// are not found.
		return ((Number) field(owner, owner.getClass(), name)).intValue();
	}

	/** Presses and releases a key code through the canvas, letting the game see both. */
	static void press(final int keyCode) throws InterruptedException {
		canvas.keyPressed(keyCode);
		// Three frames, or 60 ms, pass between press and release so the game loop sees the key
		// held down.
		frames(3);
		canvas.keyReleased(keyCode);
		frames(3);
	}

	/** Presses the key of a game action (Canvas.UP, FIRE, ...). */
	static void action(final int gameAction) throws InterruptedException {
		press(canvas.getKeyCode(gameAction));
	}

	/** Types a string of digits, '*' and '#'. */
	static void type(final String keys) throws InterruptedException {
		for (int i = 0; i < keys.length(); i++) {
			// The char widens to its character code, which MIDP uses as the key code of the digit,
			// '*' and '#' keys.
			press(keys.charAt(i));
		}
	}

	static void frames(final int n) throws InterruptedException {
		// This assumes a frame takes 20 ms.
		Thread.sleep(20L * n);
	}

	interface Condition {
		boolean holds();
	}

	static void waitFor(final String what, final Condition condition, final long ms) throws InterruptedException {
		final long end = System.currentTimeMillis() + ms;
		// The condition is checked before the deadline, so a condition that already holds returns
		// at once, even with ms of 0.
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(10);
		}
	}

	private static void delete(final File f) {
		// This is null for a plain file or a missing path. In either case the delete below runs,
		// and its result is ignored.
		final File[] children = f.listFiles();
		if (children != null) {
			for (int i = 0; i < children.length; i++) {
				delete(children[i]);
			}
		}
		f.delete();
	}
}
