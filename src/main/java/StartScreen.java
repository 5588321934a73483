import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The first screen: asks whether to play with sound, the yes key answering yes and the no key no
 * (the left and right soft keys). The answer hands the game over, once: the sound player is
 * enabled or not, the game is started before its thread (RepaintTask ends the MIDlet while the
 * canvas is not running), and the canvas becomes the current screen.
 */
final class StartScreen extends Canvas {
	private final MonkeyApp midlet;
	private final GameCanvas canvas;
	private final Thread thread;
	private final int yesKey;
	private final int noKey;
	private final int width;
	private final int height;
	private boolean answered;

	/**
	 * The layout size is passed in, since a canvas may report another size before it is shown.
	 * soundType names the format of the sound effects; the answer covers every sound, so it is
	 * not needed here.
	 */
	StartScreen(final MonkeyApp midlet, final GameCanvas canvas, final Thread thread, final int yesKey, final int noKey, final int width, final int height, final String soundType) {
		this.midlet = midlet;
		this.canvas = canvas;
		this.thread = thread;
		this.yesKey = yesKey;
		this.noKey = noKey;
		this.width = width;
		this.height = height;
		setFullScreenMode(true);
	}

	protected void paint(final Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, width, height);
		// Text 35 asks whether sound should be on; icon 0 is the yes tick and icon 1 the no cross.
		canvas.drawTextId(g, 35, 1, width >> 1, height >> 1, Graphics.HCENTER | Graphics.BASELINE);
		// Both icons are placed at y = height, 12 pixels in from each side, by the soft key each
		// one answers.
		AnimManager.drawFrame(g, 268, 0, 12, height, false);
		AnimManager.drawFrame(g, 268, 1, width - 12, height, false);
	}

	protected void keyPressed(final int key) {
		if (key == yesKey || key == noKey) {
			begin(key == yesKey);
		}
	}

	/**
	 * Touches use the soft key boxes of GameCanvas.pointerPressed.
	 */
	protected void pointerPressed(final int x, final int y) {
		// Only the bottom 40 pixels count. The left 55 pixels answer yes, the right 55 answer no,
		// and the middle answers nothing.
		if (y > height - 40) {
			if (x < 55) {
				begin(true);
			} else if (x > width - 55) {
				begin(false);
			}
		}
	}

	private synchronized void begin(final boolean sound) {
		// Keys and touches can both arrive. Without this flag a second answer would start the
		// thread again, and Thread.start refuses that by throwing.
		if (answered) {
			return;
		}
		answered = true;
		canvas.getSoundPlayer().setEnabled(sound);
		canvas.startGame();
		thread.start();
		midlet.showCanvas(canvas);
	}
}
