public interface ImageIdTable
{
	/**
	 * A value of -1 marks an entry with no sound.
	 */
	public final static int[] soundResources = new int[] {
			196,
			200,
			198,
			199,
			197,
			-1,
			-1,
			-1,
			-1,
			-1,
			-1,
			-1
	};
	public final static int[] soundTypes = new int[] {
		 3,
		 3,
		 3,
		 3,
		 3,
		 3,
		 0,
		 0,
		 0,
		 0,
		 0,
		 0
	};

}
