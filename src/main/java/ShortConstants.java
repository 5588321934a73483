/** Constants for shorts. */
public interface ShortConstants
{
	/**
	 * Two default short values read by classes implementing this interface.
	 */
	public final static short[] DRIVER_NAMES = new short[] {
		-1,
		8	
	};
}
