public final class Bounds {

	private int left;
	private int top;
	private int right;
	private int bottom;

	/**
	 * Edges are inclusive. No order is enforced, so x1 > x2 makes contains always false.
	 */
	public void setBounds(int x1, int y1, int x2, int y2) {
		left = x1;
		top = y1;
		right = x2;
		bottom = y2;
	}

	public boolean contains(int x, int y) {
		return containsWithMargin(x, y, 0);
	}

	/**
	 * A margin w shrinks the box on every side. For example, with left 0, right 10 and w 2, only x
	 * from 2 to 8 passes.
	 */
	public boolean containsWithMargin(int x, int y, int w) {
		return x - w >= left && x + w <= right && y - w >= top && y + w <= bottom;
	}
}
