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
	protected final GameCanvas game;
	
	protected int flags;

	protected Screen(final GameCanvas canvas) {
		this.game = canvas;
	}
	
	public abstract void handleKey(int key);
	
	public abstract void onHide();
	
	public abstract void setState(int state);
	
	public abstract void onShow();
	
	public abstract void exit();
	
	public abstract void paint(Graphics g);
	
	public abstract void handleKeys(int keys, int softKeys);

	public abstract void tick(int dt);

	/**
	 * True when a listened key was pressed or held; the soft keys and the listened push flags are
	 * then cleared, so a held key acts once.
	 */
	public final boolean isAction(final int keysPressedFlags, final int keysHeldFlags, final int listenPushFlags, final int listenHoldFlags)
	{
		if ((keysHeldFlags & listenHoldFlags) != 0
		 || (keysPressedFlags & listenPushFlags) != 0) {
			game.clearSoftKeys();
			game.clearKeyBits(listenPushFlags);
			return true;
		}
		return false;
	}
}
