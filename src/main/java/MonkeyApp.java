/*
 * Runs the game as a MIDlet: the constructor builds the GameCanvas singleton, startApp shows a
 * StartScreen on first launch and shows a hidden canvas again later, pauseApp hides the canvas,
 * and destroyApp disposes it before notifying the platform.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class MonkeyApp extends MIDlet {
    private Display display;
    private GameCanvas canvas;
    private boolean started = false;
    Thread thread;

    public void showCanvas(GameCanvas canvas) {
        display.setCurrent(canvas);
    }

    public MonkeyApp() {
        this.started = false;
        this.display = Display.getDisplay(this);
        GameCanvas.createInstance(this);
        this.canvas = GameCanvas.getInstance();
    }

    public void startApp() {
        this.thread = new Thread(this.canvas);
        canvas.setFullScreenMode(true);
        // startApp also runs on resume, so this flag keeps onStart and the start screen to the
        // first call; the new thread is handed to StartScreen, not started here.
        if (!this.started) {
            canvas.onStart();
            this.started = true;
            this.display.setCurrent(new StartScreen(this, canvas, this.thread, -6, -7, 240, 320, "audio/amr"));
        }
        if (canvas.isHidden()) {
            canvas.showScreen();
        }
    }

    public void pauseApp() {
        if (this.canvas != null) {
            this.canvas.hideScreen();
        }
    }

    public void destroyApp(final boolean b) {
        if (this.canvas != null) {
            this.canvas.dispose();
        }
        this.notifyDestroyed();
    }
}
