/** Constants for shorts. */
public interface ShortConstants
{
	/**
	 * Two default short values read by classes implementing this interface.
	 */
	public final static short[] defaults = new short[] {
		-1,
		8	
	};
}
