/*
 * Drives the MIDlet's start in the emulator: answering the sound question hands over to the menus,
 * a menu image that fails to load is retried, and pausing and resuming leave a single game loop
 * running. Each test starts its own emulator, and the method run after each test stops it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest {
	@After
	public void stop() throws Exception {
		Emulator.stop();
	}

	@Test
	public void theSoundAnswerHandsOverToTheMenus() throws Exception {
		Emulator.startToMenus(true);
		assertTrue(Display.getDisplay(Emulator.midlet).getCurrent() == Emulator.canvas);
		assertFalse(Emulator.canvas.getSoundPlayer().isEnabled());
	}

	@Test
	public void aMenuImageThatFailsToLoadIsTriedAgainWhileTheMenusRun() throws Exception {
		// Keeps the real path and unloads the image, so the next load reads the missing path; the
		// finally block puts the real path back so the retry can succeed.
		final String path = AssetTable.assetPaths[82];
		AnimManager.unloadImage(82);
		AssetTable.assetPaths[82] = "/missing.png";
		final Screen menus;
		try {
			Emulator.startToMenus(true);
			menus = Emulator.screen();
			Emulator.frames(10);
			// The menus stay in state 99 while the image is missing, and a rising stateTimer shows
			// the loop still ticks there.
			assertEquals(99, Emulator.intField(menus, "screenState"));
			final int time = Emulator.intField(menus, "stateTimer");
			Emulator.waitFor("the loading screen's next tick", new Emulator.Condition() {
				public boolean holds() {
					return Emulator.intField(menus, "stateTimer") > time;
				}
			}, 2000);
		} finally {
			AssetTable.assetPaths[82] = path;
		}
		// With the path restored, the retry loads the image and the menus reach the title, state
		// 3.
		Emulator.waitFor("the title", new Emulator.Condition() {
			public boolean holds() {
				return Emulator.intField(menus, "screenState") == 3;
			}
		}, 15000);
	}

	@Test
	public void pausingAndResumingKeepsOneLoopRunning() throws Exception {
		Emulator.startToMenus(true);
		final Screen menus = Emulator.screen();
		Emulator.waitFor("the title", new Emulator.Condition() {
			public boolean holds() {
				return Emulator.intField(menus, "screenState") == 3;
			}
		}, 15000);
		// Once paused, and after three frames to settle, stateTimer does not move over twenty more
		// frames.
		MIDletBridge.getMIDletAccess(Emulator.midlet).pauseApp();
		Emulator.frames(3);
		final int time = Emulator.intField(menus, "stateTimer");
		Emulator.frames(20);
		assertEquals(time, Emulator.intField(menus, "stateTimer"));
		MIDletBridge.getMIDletAccess(Emulator.midlet).startApp();
		// A system screen over the canvas hides and shows it without pausing the MIDlet.
		Emulator.canvas.hideNotify();
		Emulator.canvas.showNotify();
		// Loading, then the title, then the first run's tutorial offer: the game goes on after the
		// resume.
		Emulator.waitFor("the tutorial offer", new Emulator.Condition() {
			public boolean holds() {
				return Emulator.intField(menus, "screenState") == 5;
			}
		}, 15000);
		// The repaint timer drives the game alone: no second loop thread was started.
		assertTrue(Emulator.canvas.gameThread == null);
	}
}
