import javax.microedition.lcdui.Graphics;

public final class Bounds {

	private int left;
	private int top;
	private int right;
	private int bottom;
	private int color;
	private int[] row;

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

	public void left(int x) {
		left = x;
	}

	public void setColor(int rgb) {
		color = rgb;
	}

	/**
	 * Darkens the box from left/top up to right/bottom. The colour's low byte is the brightness left:
	 * 255 leaves the box as it is, 0 paints it black.
	 */
	public void draw(Graphics g) {
		final int w = right - left;
		if (row == null || row.length != w) {
			row = new int[w];
		}
		final int argb = (255 - (color & 255)) << 24;
		for (int i = 0; i < w; i++) {
			row[i] = argb;
		}
		for (int y = top; y < bottom; y++) {
			g.drawRGB(row, 0, w, left, y, w, 1, true);
		}
	}
}
