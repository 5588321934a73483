/*
 * Thread running the game loop.
 */
class GameThread extends Thread
{
	private final GameCanvas canvas;

	GameThread(final GameCanvas canvas) {
		this.canvas = canvas;
	}
	
	/**
	 * Loop runs only while not paused, so pausing ends this thread.
	 */
	public synchronized void run()
	{
		long lastTime = System.currentTimeMillis();
		GameCanvas.getMidlet(canvas).showCanvas(GameCanvas.getInstanceStatic());

		while (canvas.running && !GameCanvas.isPaused(canvas)) {
			if (!GameCanvas.isPaused(canvas) && !GameCanvas.isFramePending()) {
				// Set before each step; paint clears it, and until then no further step runs.
				GameCanvas.setFramePending(true);
				final long currentTime = System.currentTimeMillis();
				canvas.update((int)(currentTime - lastTime));
				lastTime = currentTime;
				canvas.repaint();
			}
			
			try {
				// Short sleep between checks to avoid a busy loop.
				Thread.sleep(15);
			} catch(InterruptedException e) {
			}
		}
		
		// make sure we're still running
		if (!canvas.running) {
			GameCanvas.getMidlet(canvas).destroyApp(true);
			return;
		}
	}

}
