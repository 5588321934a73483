import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Test;

/** The front end's menu jobs, played through the keys in headless MicroEmulator. */
public class MenuTest {
	/** The physical left soft key: select, yes. */
	private static final int LEFT_SOFT = -6;
	/** The physical right soft key: back, no. */
	private static final int RIGHT_SOFT = -7;

	@After
	public void stop() throws Exception {
		Emulator.stop();
	}

	@Test
	public void mapProbe() throws Exception {
		toMainMenu(true);
		newCareer();
		choose("menuCommands", 29);
		waitState(21);
		int[] dirs = {Canvas.RIGHT, Canvas.RIGHT, Canvas.RIGHT, Canvas.DOWN, Canvas.DOWN, Canvas.LEFT, Canvas.UP, Canvas.UP};
		System.out.println("PROBE at " + cursor() + " viewY=" + Emulator.canvas.getViewY() + " panel " + panel());
		for (int i = 0; i < dirs.length; i++) {
			Emulator.action(dirs[i]);
			System.out.println("PROBE " + dirs[i] + " -> " + cursor() + " viewY=" + Emulator.canvas.getViewY() + " panel " + panel());
		}
	}

	private static String cursor() {
		return Emulator.field(null, RaceScreen.class, "selectedRow") + "," + Emulator.field(null, RaceScreen.class, "selectedCol");
	}

	private static String panel() {
		Screen m = Emulator.screen();
		return m.getClass().getName() + " " + Emulator.field(m, RaceScreen.class, "iconBack") + "|" + Emulator.field(m, RaceScreen.class, "iconInfo") + "|"
				+ Emulator.field(m, RaceScreen.class, "iconNext") + "|" + Emulator.field(m, RaceScreen.class, "iconPrev");
	}

	/** Starts the game, declines the first run's tutorial offer if it comes, and waits for the main menu. */
	private static void toMainMenu(final boolean fresh) throws Exception {
		Emulator.startToMenus(fresh);
		Emulator.waitFor("the main menu or the tutorial offer", new Emulator.Condition() {
			public boolean holds() {
				return isActive(6) || dialogShown(6);
			}
		}, 15000);
		if (dialogShown(6)) {
			Emulator.press(RIGHT_SOFT);
		}
		waitState(6);
	}

	/** Chooses New career in the main menu and reads the narrator's pages to the end. */
	private static void newCareer() throws Exception {
		choose("mainCommands", 21);
		waitState(7);
		for (int i = 0; i < 10 && (Byte) menus("filterState") != -1; i++) {
			Emulator.action(Canvas.FIRE);
			Emulator.frames(5);
		}
		Emulator.waitFor("the narrator to end", new Emulator.Condition() {
			public boolean holds() {
				return (Byte) menus("filterState") == -1;
			}
		}, 5000);
	}

	/** Moves down a menu list to an item and fires it. */
	private static void choose(final String list, final int item) throws Exception {
		for (int i = 0; i < 12 && selected(list) != item; i++) {
			Emulator.action(Canvas.DOWN);
		}
		assertEquals(item, selected(list));
		Emulator.action(Canvas.FIRE);
	}

	private static short selected(final String list) {
		return GameCanvas.getSelectedId((short[]) menus(list));
	}

	private static Object menus(final String field) {
		return Emulator.field(Emulator.screen(), RaceScreen.class, field);
	}

	private static boolean isActive(final int state) {
		final Screen s = Emulator.screen();
		return s instanceof RaceScreen && Emulator.intField(s, "screenState") == state
				&& Emulator.intField(s, "phase") == 1 && Emulator.intField(s, "overlayState") == -1;
	}

	private static boolean dialogShown(final int id) {
		final Screen s = Emulator.screen();
		return s instanceof RaceScreen && Emulator.intField(s, "overlayState") == 1
				&& Emulator.intField(s, "menuSubState") == id;
	}

	/** Waits until a menu state is entered and takes keys, with no dialog open. */
	private static void waitState(final int state) throws InterruptedException {
		Emulator.waitFor("menu state " + state, new Emulator.Condition() {
			public boolean holds() {
				return isActive(state);
			}
		}, 10000);
	}

	private static void waitDialog(final int id) throws InterruptedException {
		Emulator.waitFor("dialog " + id, new Emulator.Condition() {
			public boolean holds() {
				return dialogShown(id);
			}
		}, 5000);
	}
}
