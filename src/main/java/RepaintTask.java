/*
 * A timer step advances the canvas by the elapsed milliseconds and asks for a repaint, skipping
 * while paused or while a frame is pending. Once the canvas stops running, it cancels itself and
 * destroys the midlet.
 */
import java.util.TimerTask;

class RepaintTask extends TimerTask
{
	long lastTime;
	
	private final GameCanvas canvas;

	RepaintTask(final GameCanvas canvas) {
		this.canvas = canvas;
		lastTime = System.currentTimeMillis();
	}

	public void run() {
		// make sure we're still running
		if (!canvas.running) {
			cancel();
			GameCanvas.getMidlet(canvas).destroyApp(true);
			return;
		}
		// A skipped run leaves lastTime unchanged, so the next update's dt includes the skipped
		// time.
		if (GameCanvas.isPaused(canvas) || GameCanvas.isFramePending())
			return;
		GameCanvas.setFramePending(true);
		
		final long currentTime = System.currentTimeMillis();
		canvas.update((int)(currentTime - lastTime));
		lastTime = currentTime;
		
		canvas.repaint();
	}
}
