import javax.microedition.lcdui.Graphics;

/**
 * Base Screen class. Screen subclasses are allowed to do key handling and
 * painting.
 */
abstract class Screen implements
		CodeTableA,
		CodeTableB,
		PermutationTable,
		AssetTable,
		IdTable,
		ImageIdTable,
		ShortConstants,
		GameConstants,
		MenuConstants
{
	protected final GameCanvas canvas;
	
	protected int flags;

	protected Screen(final GameCanvas canvas) {
		this.canvas = canvas;
	}
	
	public abstract void handleKey(int key);
	
	public abstract void update();
	
	public abstract void setState(int state);
	
	public abstract void enter();
	
	public abstract void exit();
	
	public abstract void paint(Graphics g);
	
	public abstract void handlePointer(int x, int y);

	/**
	 * True when a listened key was pressed or held; key flags are then cleared and events loaded
	 * for the push flags.
	 */
	public final boolean checkInput(final int keysPressedFlags, final int keysHeldFlags, final int listenPushFlags, final int listenHoldFlags)
	{
		if ((keysHeldFlags & listenHoldFlags) != 0
		 || (keysPressedFlags & listenPushFlags) != 0) {
			canvas.clearKeyFlagsAndShow();
			canvas.loadEvents(listenPushFlags);
			return true;
		}
		return false;
	}
}
