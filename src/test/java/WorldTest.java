/*
 * Runs the race screen's jobs end to end: careerMap reaches the career map, race moves the cursor
 * and starts an event, and each test then drives the World with key actions, typed key sequences
 * or direct field writes. Writes to cars and clocks are made while holding the world's lock, so
 * they land between race steps. The checks poll private fields through Emulator until a state,
 * result or position appears, each within its own timeout. The emulator is stopped after every
 * test, so each test starts from a fresh MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.function.Consumer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The race screen's jobs, each run from the career map in headless MicroEmulator. */
public class WorldTest {
	/**
	 * The values of World's private state field as read by intField.
	 */
	private static final int RACING = 1;
	private static final int PAUSED = 2;
	private static final int RESULT = 3;
	/**
	 * One lane unit in 16.16 fixed point.
	 */
	private static final int UNIT = 65536;

	@After
	public void stop() throws Exception {
		Emulator.stop();
	}

	@Test
	public void aWonCareerRacePaysOnceThenAQuarterAndALostOnePaysNothing() throws Exception {
		final GameCanvas game = careerMap();
		// Cash and reward are read before racing so each payout can be checked exactly.
		final int cash = game.getMoney();
		final int reward = game.getReward(0, 0);
		assertTrue(reward > 0);
		World world = race();
		assertEquals(0, game.getEventId());
		// This typed sequence ends the race as a win, and "**5673" ends it as a loss, as
		// waitResult checks.
		Emulator.type("**946");
		waitResult(world, true);
		assertEquals(cash + reward, game.getMoney());
		assertTrue(game.isEventDone(0, 0));
		Emulator.action(Canvas.FIRE);
		waitMap();
		// The cash is unchanged after leaving, so the win was paid only once.
		assertEquals(cash + reward, game.getMoney());
		// Leaving the race cancels its queued music, playing or not.
		assertEquals(-1, Emulator.intField(game.getSoundPlayer(), "queuedTrack"));

		world = race();
		assertEquals(1, game.getEventId());
		Emulator.type("**5673");
		waitResult(world, false);
		// On a loss, DOWN comes before FIRE to reach the choice that returns to the map.
		Emulator.action(Canvas.DOWN);
		Emulator.action(Canvas.FIRE);
		waitMap();
		assertEquals(cash + reward, game.getMoney());
		assertFalse(game.isEventDone(0, 1));

		// RIGHT then UP brings the cursor back to event 0; a repeat win adds a quarter, by integer
		// division: a reward of 1000 pays 250.
		world = race(Canvas.RIGHT, Canvas.UP);
		assertEquals(0, game.getEventId());
		Emulator.type("**946");
		waitResult(world, true);
		assertEquals(cash + reward + reward / 4, game.getMoney());
	}

	@Test
	public void aLapIsCountedWhenThePlayerCrossesTheStartLine() throws Exception {
		careerMap();
		final World world = race(Canvas.DOWN);
		final Car player = world.getPlayer();
		final int total = world.getLaneSystem().getTotalLength();
		// This event starts the player past half the track, with the lap counter at -1 until the
		// start line is first crossed.
		assertTrue(player.getLanePosition() > total / 2);
		assertEquals(-1, player.getLapCounter());
		// Pressing UP without a release keeps the player driving forward.
		Emulator.canvas.keyPressed(Emulator.canvas.getKeyCode(Canvas.UP));
		Emulator.waitFor("the start line", () -> player.getLapCounter() == 0, 15000);
		assertTrue(player.getLanePosition() < total / 2);
		synchronized (world) {
			// Three units before the end, so the next crossing of the start line counts lap 1.
			player.placeAt(total - 3 * UNIT, player.getLateral());
		}
		Emulator.waitFor("a lap", () -> player.getLapCounter() == 1, 15000);
	}

	@Test
	public void twoCarsThatTouchBothGetHit() throws Exception {
		careerMap();
		final World world = race(Canvas.DOWN);
		waitState(world, RACING);
		final Car player = world.getPlayer();
		final Car other = world.getCars()[1];
		assertEquals(3, other.getType());
		final int half = world.getLaneSystem().getTotalLength() / 2;
		// The condition is polled until neither car carries a collision flag, then puts both at
		// the same lane position 0.2 units apart at equal speed.
		Emulator.waitFor("two cars side by side", () -> {
			synchronized (world) {
				if (player.hasCollisionFlag() || other.hasCollisionFlag()) {
					return false;
				}
				player.placeAt(half, -UNIT / 10);
				other.placeAt(half, UNIT / 10);
				other.setSpeed(player.getSpeed());
				return true;
			}
		}, 10000);
		Emulator.waitFor("both cars hit", () -> {
			synchronized (world) {
				return player.hasCollisionFlag() && other.hasCollisionFlag();
			}
		}, 5000);
	}

	@Test
	public void pausingTheMidletStopsTheCarsUntilResumed() throws Exception {
		careerMap();
		final World world = race();
		waitState(world, RACING);
		final Car other = world.getCars()[1];
		// Waiting for motion first means unchanged positions later show the pause and not a
		// standing start.
		Emulator.waitFor("the cars to move", () -> other.getSpeed() > 0, 5000);
		MIDletBridge.getMIDletAccess(Emulator.midlet).pauseApp();
		// pauseApp switches the race straight to PAUSED, and resuming the MIDlet does not resume
		// the race.
		assertEquals(PAUSED, Emulator.intField(world, "state"));
		final int at = other.getLanePosition();
		final int playerAt = world.getPlayer().getLanePosition();
		MIDletBridge.getMIDletAccess(Emulator.midlet).startApp();
		Emulator.action(Canvas.DOWN);
		Emulator.waitFor("the pause menu to move", () -> selected(world) == 73, 5000);
		assertEquals(512, Emulator.canvas.getLeftSoftKey());
		// Twenty frames with the pause menu open must leave both cars where they were.
		Emulator.frames(20);
		assertEquals(PAUSED, Emulator.intField(world, "state"));
		assertEquals(at, other.getLanePosition());
		assertEquals(playerAt, world.getPlayer().getLanePosition());
		Emulator.action(Canvas.UP);
		Emulator.waitFor("resume", () -> selected(world) == 72, 5000);
		Emulator.action(Canvas.FIRE);
		waitState(world, RACING);
		Emulator.waitFor("the cars to move again", () -> other.getLanePosition() != at, 5000);
	}

	@Test
	public void theFirstRunsTutorialEndsInANewCareer() throws Exception {
		Emulator.startToMenus(true);
		Emulator.waitFor("the tutorial offer", () -> Emulator.screen() instanceof RaceScreen
				&& Emulator.intField(Emulator.screen(), "overlayState") == 1, 15000);
		// Key code -6 accepts the tutorial offer, where careerMap's -7 declines it.
		Emulator.press(-6);
		Emulator.waitFor("the tutorial", () -> Emulator.screen() instanceof World
				&& ((World) Emulator.screen()).getLaneSystem() != null && Emulator.intField(Emulator.screen(), "countdown") < 3000, 10000);
		final World world = (World) Emulator.screen();
		final GameCanvas game = Emulator.canvas;
		assertTrue(game.isTutorialActive());
		// The road's grey shows at the start line, where the camera stands just behind a strip's edge.
		final Image frame = Image.createImage(240, 320);
		world.paint(frame.getGraphics());
		final int[] rgb = new int[240 * 320];
		frame.getRGB(rgb, 0, 240, 0, 0, 240, 320);
		int road = 0;
		for (int i = 0; i < rgb.length; i++) {
			road += (rgb[i] & 0xffffff) == 0x606064 || (rgb[i] & 0xffffff) == 0x58585c ? 1 : 0;
		}
		assertTrue(road > 240 * 20);
		// No career exists until the tutorial is won; winning it gives car 0 and message state 0.
		assertFalse(game.hasContinue());
		Emulator.type("**946");
		waitResult(world, true);
		Emulator.action(Canvas.FIRE);
		Emulator.waitFor("the career menu", () -> Emulator.isMenu(7), 10000);
		assertTrue(game.hasContinue());
		assertTrue(game.isCarOwned((byte) 0));
		assertEquals(0, ((Byte) Emulator.menus("messageState")).intValue());
	}

	@Test
	public void eachRaceTypeEndsByItsOwnRules() throws Exception {
		careerMap();
		Emulator.type("**383687##");
		// A sprint: the player through the finish ahead of the others wins and is paid.
		endRace(0, 0, 1, true, 250, world -> {
			final Car player = world.getPlayer();
			player.placeAt(world.getLaneSystem().getTotalLength() - UNIT / 2, player.getLateral());
		});
		// A circuit: an opponent through its last lap first leaves the player second.
		endRace(0, 2, 0, false, 251, world -> {
			final int laps = Emulator.intField(world, "laps");
			for (int i = 0; i <= laps; i++) {
				world.getCars()[1].incrementLap();
				world.getPlayer().incrementLap();
			}
		});
		// A time attack still on the road when its time is up.
		endRace(0, 1, 3, false, 253, world -> setClock(world, Emulator.canvas.getRaceTarget() * 1000 + 1));
		// A bounty: won once the crashes score the target, lost when the time runs out below it.
		endRace(1, 1, 4, true, 250, world -> {
			// One crash per 250 of the target, rounded up: a target of 1000 takes four crashes.
			for (int i = 0; i < Emulator.canvas.getRaceTarget(); i += 250) {
				world.onCarCrash(4);
			}
		});
		endRace(2, 4, 4, false, 253, world -> setClock(world, Emulator.canvas.getRaceTime()));
		// An outrun: lost when a cop stops the slow player, won when the time runs out.
		endRace(2, 2, 5, false, 252, World::onCopStopEnd);
		endRace(3, 2, 5, true, 250, world -> setClock(world, Emulator.canvas.getRaceTime()));
	}

	/**
	 * Starts the career race at row, col from the map, lets it reach what end does to it, and
	 * checks the result, its text and the cash: the reward for a win, nothing for a loss.
	 */
	private static void endRace(final int row, final int col, final int type, final boolean won, final int text,
			final Consumer<World> end) throws Exception {
		final GameCanvas game = Emulator.canvas;
		// The selection is written straight into RaceScreen's static fields, so race starts that
		// event without moving the cursor.
		Emulator.setField(null, RaceScreen.class, "selectedRow", (byte) row);
		Emulator.setField(null, RaceScreen.class, "selectedCol", (byte) col);
		final int cash = game.getMoney();
		final int reward = game.getReward(row, col);
		final World world = race();
		assertEquals(type, game.getCurrentRaceType());
		waitState(world, RACING);
		synchronized (world) {
			end.accept(world);
		}
		waitResult(world, won);
		assertEquals(text, Emulator.intField(world, "outcomeText"));
		assertEquals(won ? cash + reward : cash, game.getMoney());
		// A lost result needs the same DOWN as in the payout test before FIRE.
		if (!won) {
			Emulator.action(Canvas.DOWN);
		}
		Emulator.action(Canvas.FIRE);
		waitMap();
	}

	private static void setClock(final World world, final int ms) {
		Emulator.setField(world, World.class, "clock", ms);
	}

	/** A fresh start, the tutorial offer declined, a new career and its narrator, then the map. */
	private static GameCanvas careerMap() throws Exception {
		Emulator.startToMenus(true);
		// The tutorial offer comes only on a first run, so either screen may appear.
		Emulator.waitFor("the main menu or the tutorial offer", () -> Emulator.isMenu(6) || (Emulator.screen() instanceof RaceScreen
				&& Emulator.intField(Emulator.screen(), "overlayState") == 1), 15000);
		if (!Emulator.isMenu(6)) {
			Emulator.press(-7);
		}
		Emulator.waitFor("the main menu", () -> Emulator.isMenu(6), 10000);
		Emulator.choose("mainCommands", 21);
		Emulator.waitFor("the career menu", () -> Emulator.isMenu(7), 10000);
		// Each poll presses FIRE to advance the narrator until messageState is -1; the
		// InterruptedException is wrapped because a condition cannot throw it.
		Emulator.waitFor("the narrator to end", () -> {
			if ((Byte) Emulator.menus("messageState") == -1) {
				return true;
			}
			try {
				Emulator.action(Canvas.FIRE);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
			return false;
		}, 10000);
		Emulator.choose("careerCommands", 29);
		waitMap();
		return Emulator.canvas;
	}

	/** Moves the map's cursor with the keys, selects the race and waits for its countdown. */
	private static World race(final int... keys) throws Exception {
		for (int i = 0; i < keys.length; i++) {
			Emulator.action(keys[i]);
		}
		Emulator.action(Canvas.FIRE);
		// A lane system and a countdown below 3000 show the race has been built and has started
		// ticking.
		Emulator.waitFor("the race", () -> Emulator.screen() instanceof World
				&& ((World) Emulator.screen()).getLaneSystem() != null
				&& Emulator.intField(Emulator.screen(), "countdown") < 3000, 10000);
		return (World) Emulator.screen();
	}

	private static void waitResult(final World world, final boolean won) throws InterruptedException {
		waitState(world, RESULT);
		// The private field won is read as a boxed Boolean and compared with the expected result.
		assertEquals(won, Emulator.field(world, World.class, "won"));
	}

	private static void waitState(final World world, final int state) throws InterruptedException {
		Emulator.waitFor("race state " + state, () -> Emulator.intField(world, "state") == state, 10000);
	}

	private static short selected(final World world) {
		return GameCanvas.getSelectedId((short[]) Emulator.field(world, World.class, "menu"));
	}

	private static void waitMap() throws InterruptedException {
		// Menu 21 is the career map.
		Emulator.waitFor("the career map", () -> Emulator.isMenu(21), 10000);
	}
}
