/*
 * Plays the front end's menus with key presses in a headless MicroEmulator and checks the game's
 * state after each step. Each test starts the MIDlet through toMainMenu or startCareer, presses
 * keys through Emulator, waits for a menu state or dialog id read by reflection from RaceScreen,
 * then asserts on GameCanvas or its private fields; menu items are picked by id with
 * Emulator.choose. A fresh start deletes the record stores and a non-fresh one keeps them, which
 * the restart test relies on. The After method stops the MIDlet unless waitForEnd has already seen
 * it end and cleared it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** The front end's menu jobs, played with the keys in headless MicroEmulator. */
public class MenuTest {
	/** The physical left soft key: select, yes. */
	private static final int LEFT_SOFT = -6;
	/** The physical right soft key: back, no. */
	private static final int RIGHT_SOFT = -7;

	/**
	 * Runs after every test, also one that fails mid-way; Emulator.stop does nothing once
	 * waitForEnd has set Emulator.midlet to null.
	 */
	@After
	public void stop() throws Exception {
		Emulator.stop();
	}

	@Test
	public void mainMenuItemsHelpAndAboutPages() throws Exception {
		toMainMenu(true);
		final List<Short> items = new ArrayList<Short>();
		// Steps DOWN once per item, recording each selected id in order; after the full count the
		// selection has wrapped back to the first item, and UP from there wraps to the last.
		for (int i = 0; i < GameCanvas.getListSize((short[]) Emulator.menus("mainCommands")); i++) {
			items.add(selected("mainCommands"));
			Emulator.action(Canvas.DOWN);
		}
		assertEquals(Arrays.asList(new Short[] {19, 21, 26, 22, 25, 24, 14}), items);
		assertEquals(19, selected("mainCommands"));
		Emulator.action(Canvas.UP);
		assertEquals(14, selected("mainCommands"));

		Emulator.choose("mainCommands", 25);
		Emulator.waitMenu(10);
		final int pages = Emulator.intField(Emulator.canvas, "dialogPageCount");
		assertTrue(pages > 1);
		// LEFT on page 0 stays at 0 and keys '4' and '6' page like LEFT and RIGHT; pressing RIGHT
		// pages times from page 1 stops at the last page instead of wrapping.
		Emulator.action(Canvas.LEFT);
		assertEquals(0, page());
		Emulator.action(Canvas.RIGHT);
		assertEquals(1, page());
		Emulator.press('4');
		assertEquals(0, page());
		Emulator.press('6');
		assertEquals(1, page());
		for (int i = 0; i < pages; i++) {
			Emulator.action(Canvas.RIGHT);
		}
		assertEquals(pages - 1, page());
		Emulator.press(RIGHT_SOFT);
		Emulator.waitMenu(6);

		Emulator.choose("mainCommands", 24);
		Emulator.waitMenu(11);
		assertEquals(24, Emulator.intField(Emulator.canvas, "dialogTitle"));
		final String version = Emulator.midlet.getAppProperty("MIDlet-Version");
		// The static textCopy must end with a space and the MIDlet-Version that the JAD gives.
		assertTrue(version != null && Emulator.field(null, GameCanvas.class, "textCopy").toString().endsWith(" " + version));
		assertEquals(0, page());
		Emulator.press(RIGHT_SOFT);
		Emulator.waitMenu(6);

		// Declining dialog 8, both from item 14 and from the right soft key on the main menu,
		// returns to state 6 and leaves the canvas running.
		Emulator.choose("mainCommands", 14);
		waitDialog(8);
		Emulator.press(RIGHT_SOFT);
		Emulator.waitMenu(6);
		Emulator.press(RIGHT_SOFT);
		waitDialog(8);
		Emulator.press(RIGHT_SOFT);
		Emulator.waitMenu(6);
		assertTrue(Emulator.canvas.running);
	}

	@Test
	public void optionsToggleSoundAndVibrationAndStartTheTutorial() throws Exception {
		toMainMenu(true);
		Emulator.choose("mainCommands", 22);
		Emulator.waitMenu(8);
		final short[] options = (short[]) Emulator.menus("settingsCommands");
		final SoundPlayer sound = Emulator.canvas.getSoundPlayer();
		// A fresh start has sound off; FIRE on the first option and the '5' key each toggle it,
		// and the item's toggle mark follows.
		assertFalse(sound.isEnabled());
		Emulator.action(Canvas.FIRE);
		assertTrue(sound.isEnabled() && GameCanvas.isToggleOn(options, 0));
		Emulator.press('5');
		assertFalse(sound.isEnabled() || GameCanvas.isToggleOn(options, 0));

		Emulator.choose("settingsCommands", 62);
		// choose fires item 62, so vibration starts off and this press turns it on.
		assertTrue(Emulator.canvas.isVibrationOn() && GameCanvas.isToggleOn(options, 1));
		Emulator.action(Canvas.FIRE);
		assertFalse(Emulator.canvas.isVibrationOn() || GameCanvas.isToggleOn(options, 1));

		// Declining dialog 5 returns to the options, while accepting it starts a race with the
		// tutorial active.
		Emulator.choose("settingsCommands", 63);
		waitDialog(5);
		Emulator.press(RIGHT_SOFT);
		Emulator.waitMenu(8);
		Emulator.action(Canvas.FIRE);
		waitDialog(5);
		Emulator.press(LEFT_SOFT);
		waitForRace();
		assertTrue(Emulator.canvas.isTutorialActive());
	}

	@Test
	public void newCareerAsksBeforeOverwritingContinueAndReset() throws Exception {
		final GameCanvas game = startCareer();
		assertTrue(game.hasContinue());
		assertEquals(1, game.getOwnedCarCount());
		assertTrue(game.isCarOwned((byte) 0));
		// startCareer leaves car 0 as the only owned car and 2000 in cash, and the main menu then
		// offers item 20.
		assertEquals(2000, game.getMoney());
		Emulator.press(RIGHT_SOFT);
		Emulator.waitMenu(6);
		assertTrue(hasItem("mainCommands", 20));

		// The added 500 shows whether the career was replaced: declining dialog 1 keeps 2500,
		// accepting replays the narrator and resets cash to 2000.
		game.addCash(500);
		Emulator.choose("mainCommands", 21);
		waitDialog(1);
		Emulator.press(RIGHT_SOFT);
		Emulator.waitMenu(6);
		assertEquals(2500, game.getMoney());
		Emulator.choose("mainCommands", 21);
		waitDialog(1);
		Emulator.press(LEFT_SOFT);
		readNarrator();
		assertEquals(2000, game.getMoney());
		Emulator.press(RIGHT_SOFT);
		Emulator.waitMenu(6);
		Emulator.choose("mainCommands", 20);
		Emulator.waitMenu(7);
		// Item 20 opens the career menu with no narrator pending, as messageState is -1.
		assertEquals(-1, ((Byte) Emulator.menus("messageState")).intValue());
		Emulator.press(RIGHT_SOFT);
		Emulator.waitMenu(6);

		Emulator.choose("mainCommands", 22);
		Emulator.waitMenu(8);
		// Item 143 opens dialog 2; declining keeps the career, accepting removes it with its cars,
		// sets cash to 10000 and drops item 20 from the main menu.
		Emulator.choose("settingsCommands", 143);
		waitDialog(2);
		Emulator.press(RIGHT_SOFT);
		Emulator.waitMenu(8);
		assertTrue(game.hasContinue());
		Emulator.action(Canvas.FIRE);
		waitDialog(2);
		Emulator.press(LEFT_SOFT);
		Emulator.waitMenu(8);
		assertFalse(game.hasContinue());
		assertEquals(0, game.getOwnedCarCount());
		assertEquals(10000, game.getMoney());
		Emulator.press(RIGHT_SOFT);
		Emulator.waitMenu(6);
		assertFalse(hasItem("mainCommands", 20));
	}

	@Test
	public void careerMapLocksRacesAndShowsTheirInfo() throws Exception {
		final GameCanvas game = startCareer();
		// Puts a best time of 83400 ms on race 2 of row 0, which the panel shows as 01:23.4 when
		// the cursor reaches it.
		game.setTrack(game.getTrackId(0, 2));
		game.setBestTime(83400);
		Emulator.choose("careerCommands", 29);
		Emulator.waitMenu(21);
		// The map opens on row 0 column 0, an open race with left soft key 16; on a locked race
		// the key is 0 and FIRE leaves the map in state 21.
		assertCursor(0, 0, true);
		assertEquals("$ 1,500", panel("rewardText"));
		assertEquals("-", panel("recordText"));

		Emulator.action(Canvas.RIGHT);
		assertCursor(0, 3, false);
		Emulator.action(Canvas.FIRE);
		assertTrue(Emulator.isMenu(21));

		Emulator.action(Canvas.DOWN);
		assertCursor(0, 2, true);
		assertEquals(0, game.getEventTypeAt(0, 2));
		assertEquals("$ 2,000", panel("rewardText"));
		assertEquals("2", panel("goalText"));
		assertEquals("01:23.4", panel("recordText"));
		Emulator.action(Canvas.DOWN);
		assertCursor(3, 5, false);
		Emulator.press(RIGHT_SOFT);
		Emulator.waitMenu(7);

		// Typing this code on the career menu turns cheat 0 on, after which the map opens at row 3
		// column 0 and FIRE starts that career race.
		Emulator.type("**383687##");
		Emulator.choose("careerCommands", 29);
		Emulator.waitMenu(21);
		assertTrue(game.isCheatOn(0));
		assertCursor(3, 0, true);
		Emulator.action(Canvas.FIRE);
		waitForRace();
		assertTrue(game.isCareerRace());
		assertEquals(3, game.getSectorId());
		assertEquals(0, game.getEventId());
	}

	@Test
	public void tunerShopDealerCheatsAndGarage() throws Exception {
		final GameCanvas game = startCareer();
		Emulator.choose("careerCommands", 28);
		Emulator.waitMenu(20);
		// The first row's bar value before buying, so the upgrade can be seen to raise it.
		final int bar = ((int[][]) Emulator.menus("rowValues"))[0][1];
		// Accepting dialog 4 buys level 1 of the first upgrade for 1000, leaving 1000; the next
		// FIRE then brings dialog 7 and changes neither level nor cash.
		answer(4, LEFT_SOFT, 20);
		assertEquals(1, game.getUpgradeLevel(0, 0));
		assertEquals(1000, game.getMoney());
		assertTrue(((int[][]) Emulator.menus("rowValues"))[0][1] > bar);
		answer(7, LEFT_SOFT, 20);
		assertEquals(1, game.getUpgradeLevel(0, 0));
		assertEquals(1000, game.getMoney());
		Emulator.press(RIGHT_SOFT);
		Emulator.waitMenu(7);

		Emulator.choose("careerCommands", 101);
		Emulator.waitMenu(17);
		assertEquals(game.getCarNameId(1), selected("carList"));
		// With 1000 in cash, dialog 7 again leaves car 1 unbought; the cash cheat adds 1000000, so
		// accepting dialog 9 buys it for 9500 and makes it the career car.
		answer(7, LEFT_SOFT, 17);
		assertFalse(game.isCarOwned((byte) 1));
		Emulator.type("**66639##");
		Emulator.waitFor("the cash cheat", () -> game.getMoney() == 1001000, 2000);
		answer(9, LEFT_SOFT, 17);
		assertTrue(game.isCarOwned((byte) 1));
		assertEquals(1001000 - 9500, game.getMoney());
		assertEquals(1, game.getCareerCar());

		// Without cheat 0, choosing car 3 opens no dialog and the left soft key is 0; after the
		// code the same choice opens dialog 9, whose accept buys it.
		Emulator.choose("carList", game.getCarNameId(3));
		assertTrue(Emulator.isMenu(17));
		assertEquals(0, game.getLeftSoftKey());
		Emulator.type("**383687##");
		Emulator.choose("carList", game.getCarNameId(3));
		waitDialog(9);
		Emulator.press(LEFT_SOFT);
		Emulator.waitMenu(17);
		assertTrue(game.isCarOwned((byte) 3));
		Emulator.press(RIGHT_SOFT);
		Emulator.waitMenu(7);

		Emulator.choose("careerCommands", 27);
		Emulator.waitMenu(19);
		// The garage list opens with car 3 selected; choosing car 0 returns to the career menu
		// with car 0 as both career and race car.
		assertEquals(game.getCarNameId(3), selected("carList"));
		Emulator.choose("carList", game.getCarNameId(0));
		Emulator.waitMenu(7);
		assertEquals(0, game.getCareerCar());
		assertEquals(0, game.getRaceCar());
	}

	@Test
	public void quickRaceStartsWithTheChosenCar() throws Exception {
		toMainMenu(true);
		Emulator.choose("mainCommands", 19);
		Emulator.waitMenu(14);
		// The car chosen in state 14 after item 19 is the one raced, and the race is not a career
		// race.
		Emulator.choose("carList", Emulator.canvas.getCarNameId(2));
		waitForRace();
		assertEquals(2, Emulator.canvas.getRaceCar());
		assertFalse(Emulator.canvas.isCareerRace());
	}

	@Test
	public void exitScreenEndsTheGameOrOpensMoreGames() throws Exception {
		// Collects emulator messages whose text mentions URL; the listener stays registered across
		// both starts below.
		final List<String> requests = new ArrayList<String>();
		Message.addListener(new MessageListener() {
			public void showMessage(final int level, final String title, final String text, final Throwable e) {
				if (String.valueOf(text).indexOf("URL") >= 0) {
					requests.add(text);
				}
			}
		});
		toMainMenu(true);
		Emulator.choose("mainCommands", 26);
		Emulator.waitMenu(12);
		// Right soft in state 12 goes back to the main menu, where the right soft key raises
		// dialog 8 and its accept opens state 12 again.
		Emulator.press(RIGHT_SOFT);
		Emulator.waitMenu(6);
		Emulator.press(RIGHT_SOFT);
		waitDialog(8);
		Emulator.press(LEFT_SOFT);
		Emulator.waitMenu(12);
		// Right soft in state 12 ends the game with no URL message, while left soft after a
		// restart ends it with exactly one.
		Emulator.press(RIGHT_SOFT);
		waitForEnd();
		assertTrue(requests.isEmpty());

		toMainMenu(false);
		Emulator.choose("mainCommands", 26);
		Emulator.waitMenu(12);
		Emulator.press(LEFT_SOFT);
		waitForEnd();
		Emulator.waitFor("the platform request", () -> requests.size() == 1, 2000);
	}

	@Test
	public void careerAndSettingsSurviveARestart() throws Exception {
		final GameCanvas before = startCareer();
		Emulator.choose("careerCommands", 28);
		Emulator.waitMenu(20);
		// Buys one upgrade level (cash 2000 to 1000), marks race 0 of row 0 done and turns
		// vibration on, all of which must outlive the restart.
		answer(4, LEFT_SOFT, 20);
		before.setEventDone(0, 0);
		Emulator.press(RIGHT_SOFT);
		Emulator.waitMenu(7);
		Emulator.press(RIGHT_SOFT);
		Emulator.waitMenu(6);
		Emulator.choose("mainCommands", 22);
		Emulator.waitMenu(8);
		Emulator.choose("settingsCommands", 62);
		assertTrue(before.isVibrationOn());

		// Restarting without fresh keeps the record store files, so a new canvas must load the
		// same career and settings.
		Emulator.stop();
		toMainMenu(false);
		final GameCanvas game = Emulator.canvas;
		assertTrue(game != before);
		assertTrue(game.hasContinue());
		assertEquals(1000, game.getMoney());
		assertEquals(1, game.getOwnedCarCount());
		assertTrue(game.isCarOwned((byte) 0));
		// The cars not owned: all but car 0.
		assertEquals(1, ((byte[]) Emulator.field(null, GameCanvas.class, "unownedCars"))[0]);
		assertEquals(1, game.getUpgradeLevel(0, 0));
		assertTrue(game.isEventDone(0, 0));
		assertFalse(game.isEventDone(0, 1));
		assertTrue(game.isVibrationOn());
		Emulator.choose("mainCommands", 22);
		Emulator.waitMenu(8);
		assertTrue(GameCanvas.isToggleOn((short[]) Emulator.menus("settingsCommands"), 1));
		Emulator.press(RIGHT_SOFT);
		Emulator.waitMenu(6);
		Emulator.choose("mainCommands", 20);
		Emulator.waitMenu(7);
	}

	/** Starts the game, declines the first run's tutorial offer if it comes, and waits for the main menu. */
	private static void toMainMenu(final boolean fresh) throws Exception {
		Emulator.startToMenus(fresh);
		// A first run may show dialog 6 over the menus, which the right soft key declines.
		Emulator.waitFor("the main menu or the tutorial offer", () -> Emulator.isMenu(6) || dialogShown(6), 15000);
		if (dialogShown(6)) {
			Emulator.press(RIGHT_SOFT);
		}
		Emulator.waitMenu(6);
	}

	/** A fresh start, then New career (no question, as no career is saved) and its narrator. */
	private static GameCanvas startCareer() throws Exception {
		toMainMenu(true);
		// Without a saved career the main menu has no item 20, and item 21 starts the career
		// without a question.
		assertFalse(hasItem("mainCommands", 20));
		Emulator.choose("mainCommands", 21);
		readNarrator();
		return Emulator.canvas;
	}

	/** Waits for the career menu and reads the narrator's pages to the end. */
	private static void readNarrator() throws Exception {
		Emulator.waitMenu(7);
		// Presses FIRE up to 10 times, 100 ms apart, while messageState is not -1, then waits up
		// to 5 s for it to reach -1.
		for (int i = 0; i < 10 && (Byte) Emulator.menus("messageState") != -1; i++) {
			Emulator.action(Canvas.FIRE);
			Emulator.frames(5);
		}
		Emulator.waitFor("the narrator to end", () -> (Byte) Emulator.menus("messageState") == -1, 5000);
	}

	/** Waits for the game to end itself: its timer destroys the MIDlet once it stops running. */
	private static void waitForEnd() throws InterruptedException {
		final MonkeyApp midlet = Emulator.midlet;
		// Needs both the canvas stopped and the MIDlet context gone within 3 s; clearing
		// Emulator.midlet afterwards makes the After method skip its own stop.
		Emulator.waitFor("the MIDlet to end", () -> !Emulator.canvas.running
				&& MIDletBridge.getMIDletContext(midlet) == null, 3000);
		Emulator.midlet = null;
	}

	/** Fires the selected item, answers the dialog it opens, and waits for the screen again. */
	private static void answer(final int dialog, final int key, final int state) throws Exception {
		Emulator.action(Canvas.FIRE);
		waitDialog(dialog);
		Emulator.press(key);
		Emulator.waitMenu(state);
	}

	private static void assertCursor(final int row, final int col, final boolean open) {
		// Reads the static cursor fields and compares them as one "row,col" string, so a failure
		// shows both.
		assertEquals(row + "," + col, Emulator.field(null, RaceScreen.class, "selectedRow") + ","
				+ Emulator.field(null, RaceScreen.class, "selectedCol"));
		// The left soft key is 16 on an open race and 0 on a locked one.
		assertEquals(open ? 16 : 0, Emulator.canvas.getLeftSoftKey());
	}

	private static String panel(final String field) {
		return Emulator.menus(field).toString().trim();
	}

	private static int page() {
		return Emulator.intField(Emulator.canvas, "dialogPage");
	}

	private static boolean hasItem(final String list, final int item) {
		final short[] items = (short[]) Emulator.menus(list);
		for (int i = 0; i < GameCanvas.getListSize(items); i++) {
			// Item ids start at index 8 of the array, and getListSize gives how many follow.
			if (items[8 + i] == item) {
				return true;
			}
		}
		return false;
	}

	private static short selected(final String list) {
		return GameCanvas.getSelectedId((short[]) Emulator.menus(list));
	}

	private static boolean dialogShown(final int id) {
		final Screen s = Emulator.screen();
		// A dialog counts as shown only while overlayState is 1 and its id matches.
		return s instanceof RaceScreen && Emulator.intField(s, "overlayState") == 1
				&& Emulator.intField(s, "dialogId") == id;
	}

	private static void waitDialog(final int id) throws InterruptedException {
		Emulator.waitFor("dialog " + id, () -> dialogShown(id), 5000);
	}

	private static void waitForRace() throws InterruptedException {
		Emulator.waitFor("the race", () -> Emulator.screen() instanceof World, 10000);
	}
}
