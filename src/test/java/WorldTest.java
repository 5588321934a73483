import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The race screen's jobs, each run from the career map in headless MicroEmulator. */
public class WorldTest {
	private static final int RACING = 1;
	private static final int PAUSED = 2;
	private static final int RESULT = 3;
	private static final int UNIT = 65536;

	@After
	public void stop() throws Exception {
		Emulator.stop();
	}

	@Test
	public void aWonCareerRacePaysOnceThenAQuarterAndALostOnePaysNothing() throws Exception {
		final GameCanvas game = careerMap();
		final int cash = game.getMoney();
		final int reward = game.getReward(0, 0);
		assertTrue(reward > 0);
		World world = race();
		assertEquals(0, game.getEventId2());
		Emulator.type("**946");
		waitResult(world, true);
		assertEquals(cash + reward, game.getMoney());
		assertTrue(game.isEventDone(0, 0));
		Emulator.action(Canvas.FIRE);
		waitMap();
		assertEquals(cash + reward, game.getMoney());

		world = race();
		assertEquals(1, game.getEventId2());
		Emulator.type("**5673");
		waitResult(world, false);
		Emulator.action(Canvas.DOWN);
		Emulator.action(Canvas.FIRE);
		waitMap();
		assertEquals(cash + reward, game.getMoney());
		assertFalse(game.isEventDone(0, 1));

		world = race(Canvas.RIGHT, Canvas.UP);
		assertEquals(0, game.getEventId2());
		Emulator.type("**946");
		waitResult(world, true);
		assertEquals(cash + reward + reward / 4, game.getMoney());
	}

	@Test
	public void aLapIsCountedWhenThePlayerCrossesTheStartLine() throws Exception {
		careerMap();
		final World world = race(Canvas.DOWN);
		final Car player = world.getPlayer();
		final int total = world.getLaneSystem().getTrackWidth();
		assertTrue(player.getLanePosition() > total / 2);
		assertEquals(-1, player.getLapCounter());
		Emulator.canvas.keyPressed(Emulator.canvas.getKeyCode(Canvas.UP));
		Emulator.waitFor("the start line", () -> player.getLapCounter() == 0, 15000);
		assertTrue(player.getLanePosition() < total / 2);
		synchronized (world) {
			player.placeAt(total - 3 * UNIT, player.getYaw());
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
		final int half = world.getLaneSystem().getTrackWidth() / 2;
		Emulator.waitFor("two cars side by side", () -> {
			synchronized (world) {
				if (player.hasCollisionFlag() || other.hasCollisionFlag()) {
					return false;
				}
				player.placeAt(half, -UNIT / 10);
				other.placeAt(half, UNIT / 10);
				other.setPos(player.getPos());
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
		Emulator.waitFor("the cars to move", () -> other.getPos() > 0, 5000);
		MIDletBridge.getMIDletAccess(Emulator.midlet).pauseApp();
		assertEquals(PAUSED, Emulator.intField(world, "state"));
		final int at = other.getLanePosition();
		final int playerAt = world.getPlayer().getLanePosition();
		MIDletBridge.getMIDletAccess(Emulator.midlet).startApp();
		Emulator.action(Canvas.DOWN);
		Emulator.waitFor("the pause menu to move", () -> selected(world) == 73, 5000);
		assertEquals(512, Emulator.canvas.getViewY());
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
		Emulator.press(-6);
		Emulator.waitFor("the tutorial", () -> Emulator.screen() instanceof World
				&& ((World) Emulator.screen()).getLaneSystem() != null, 10000);
		final World world = (World) Emulator.screen();
		final GameCanvas game = Emulator.canvas;
		assertTrue(game.isTutorialActive());
		assertFalse(game.hasContinue());
		Emulator.type("**946");
		waitResult(world, true);
		Emulator.action(Canvas.FIRE);
		Emulator.waitFor("the career menu", () -> Emulator.isMenu(7), 10000);
		assertTrue(game.hasContinue());
		assertTrue(game.isTeamOwned((byte) 0));
		assertEquals(0, ((Byte) Emulator.menus("filterState")).intValue());
	}

	/** A fresh start, the tutorial offer declined, a new career and its narrator, then the map. */
	private static GameCanvas careerMap() throws Exception {
		Emulator.startToMenus(true);
		Emulator.waitFor("the main menu or the tutorial offer", () -> Emulator.isMenu(6) || (Emulator.screen() instanceof RaceScreen
				&& Emulator.intField(Emulator.screen(), "overlayState") == 1), 15000);
		if (!Emulator.isMenu(6)) {
			Emulator.press(-7);
		}
		Emulator.waitFor("the main menu", () -> Emulator.isMenu(6), 10000);
		Emulator.choose("mainCommands", 21);
		Emulator.waitFor("the career menu", () -> Emulator.isMenu(7), 10000);
		Emulator.waitFor("the narrator to end", () -> {
			if ((Byte) Emulator.menus("filterState") == -1) {
				return true;
			}
			try {
				Emulator.action(Canvas.FIRE);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
			return false;
		}, 10000);
		Emulator.choose("menuCommands", 29);
		waitMap();
		return Emulator.canvas;
	}

	/** Moves the map's cursor with the keys, selects the race and waits for its countdown. */
	private static World race(final int... keys) throws Exception {
		for (int i = 0; i < keys.length; i++) {
			Emulator.action(keys[i]);
		}
		Emulator.action(Canvas.FIRE);
		Emulator.waitFor("the race", () -> Emulator.screen() instanceof World
				&& ((World) Emulator.screen()).getLaneSystem() != null
				&& Emulator.intField(Emulator.screen(), "countdown") < 3000, 10000);
		return (World) Emulator.screen();
	}

	private static void waitResult(final World world, final boolean won) throws InterruptedException {
		waitState(world, RESULT);
		assertEquals(won, Emulator.field(world, World.class, "won"));
	}

	private static void waitState(final World world, final int state) throws InterruptedException {
		Emulator.waitFor("race state " + state, () -> Emulator.intField(world, "state") == state, 10000);
	}

	private static short selected(final World world) {
		return GameCanvas.getSelectedId((short[]) Emulator.field(world, World.class, "menu"));
	}

	private static void waitMap() throws InterruptedException {
		Emulator.waitFor("the career map", () -> Emulator.isMenu(21), 10000);
	}
}
