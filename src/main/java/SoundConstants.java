/**
 * Sound slots, indices into ImageIdTable.soundResources, that the screens refer to by name.
 */
public interface SoundConstants
{
	/**
	 * Slot of the start-up sound, released once the front end has loaded its own sounds. Slot 5
	 * has no resource, so releasing it does nothing when it was never loaded.
	 */
	public final static int loadingSound = 5;
}
