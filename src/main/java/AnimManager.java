/*
 * Loads animation data from three binary resources into static tables and draws frames with MIDP
 * Graphics. loadPalette, loadIndex and init fill palette, regions, frames and frameDurations, and
 * the drawing and measuring methods read these tables. Each frame is a list of primitives whose
 * first short is a type code: image regions, shapes, clip boxes, palette colors and anchors.
 * Images sit in a slot table indexed by position in PermutationTable.IMAGE_RESOURCES, filled by
 * loadImage or request and cleared by unloadImage. Drawing walks a frame's primitives in order and
 * restores the caller's clip at the end.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Anim manager reads and stores the animation data, and draws individual
 * frames.
 */
public final class AnimManager
{
	/**
	 * Three bytes per color index, red, green and blue, as read by setColorFromPalette.
	 */
	private static byte[] palette;
	// short[][] = { animation, duration of each frame }
	private static short[][] frameDurations;
	// short[][][][] = { animation, frame, primitive, field }
	private static short[][][][] frames;
	// short[][] = { image, x, y, width, height }
	private static short[][] regions;

	private AnimManager() {}

	public static final boolean loadPalette(final ResourceLoader loader)
	{
		// A missing stream surfaces as an exception inside readFully, which the Throwable catch
		// turns into false.
		final DataInputStream in = new DataInputStream(loader.openStream(190));
		// The array is sized from the resource size table, so readFully must fill it exactly or it
		// throws.
		palette = new byte[ResourceLoader.getResourceSize(190)];
		try {
			in.readFully(palette);
			in.close();
		} catch(Throwable t) {
			return false;
		}
		return true;
	}
	
	public static final void setColorFromPalette(final Graphics g, final int index) {
		// Index 5 reads bytes 15, 16 and 17. The mask turns signed bytes into 0..255, so byte -1
		// becomes 255.
		final int offset = index * 3;
		g.setColor(palette[offset]&255, palette[offset+1]&255, palette[offset+2]&255);
	}
	
	/** Loads the anim manager's regions. */
	public static final boolean loadIndex(final ResourceLoader loader)
	{
		try {
			// There is a fixed count of 656 records of five shorts each. They are read into a
			// local array so that regions is replaced only after a complete read.
			final short[][] l_regions = new short[656][5];
			final DataInputStream in = new DataInputStream(loader.openStream(188));
			for (int i = 0; i<656; i++) {
				l_regions[i][0] = in.readShort();
				l_regions[i][1] = in.readShort();
				l_regions[i][2] = in.readShort();
				l_regions[i][3] = in.readShort();
				l_regions[i][4] = in.readShort();
			}
			in.close();
			regions = l_regions;
		} catch (IOException e) {
			regions = null;
			return false;
		}
		return true;
	}
	
	/** Loads the anim manager's frame data. */
	public static final boolean init(final ResourceLoader loader)
	{
		try {
			// Each of the 324 animation records is a byte frame count, then for each frame a short
			// duration, a byte primitive count and the primitives. Each primitive is a type byte
			// followed by type-specific shorts.
			final short[][]  l_durations = new short[324][];
			final short[][][][] l_frames = new short[324][][][];
			final DataInputStream in = new DataInputStream(loader.openStream(189));
			for (int i=0;i!=324;i++) {
				// Load the frame
				final short[]  durations = l_durations[i] = new short[in.readByte()];
				final short[][][] subframes = l_frames[i] = new short[durations.length][][];
				for (int j=0;j!=durations.length;j++) {
					durations[j] = in.readShort();
					final short[][] subframe = subframes[j] = new short[in.readByte()][];
					for (int k=0;k!=subframe.length;k++) {
						final byte type = in.readByte();
						short[] i_primitive = null;
						switch (type) {
						// Image primitives keep the region id in slot 3, where getPrimWidth and
						// getPrimHeight expect it, and the offset in slots 1 and 2.
						case 0:  // image region
						case 11: // image region, mirrored
							i_primitive = new short[4];
							i_primitive[3] = in.readShort(); // region
							i_primitive[1] = in.readShort(); // x
							i_primitive[2] = in.readShort(); // y
							break;
						case 1:
						case 2:
						case 3:
						case 4:
						case 5:
						case 6:
						case 8:
						case 12:
							// drawPrimitive handles these shape types: 1 narrows the clip, 3 and 4
							// are rectangles, 5 and 6 are ellipses, 8 is a line and 12 is a
							// triangle. Type 2 is stored, but drawFrame skips it.
							i_primitive = new short[5];
							i_primitive[1] = in.readShort(); // x
							i_primitive[2] = in.readShort(); // y
							i_primitive[3] = in.readShort(); // width, or end x
							i_primitive[4] = in.readShort(); // height, or end y
							break;
						// Anchors are only read by findAnchor and never drawn.
						case 7: // anchor point
							i_primitive = new short[3];
							i_primitive[1] = in.readShort(); // x
							i_primitive[2] = in.readShort(); // y
							break;
						case 10: // palette color
							i_primitive = new short[2];
							// The index is read unsigned, so it ranges over 0..255.
							i_primitive[1] = (short)in.readUnsignedByte(); // index
							break;
						default: break;
						}
						// An unknown type leaves i_primitive null, so this store throws and init
						// returns false.
						i_primitive[0] = type;
						subframe[k] = i_primitive;
					}
				}
			}
			in.close();
			// The fields are assigned only after the whole stream is read, so a failed load keeps
			// the earlier tables.
			frameDurations = l_durations;
			frames = l_frames;
		} catch(Throwable t) {
			System.out.println(t);
			return false;
		}
		return true;
	}

	private static final void log(final String string) {
	}
	
	/**
	 * Only bank 0 exists, and this private field is never written, so every lookup uses bank 0.
	 */
	private static int bank;
	/**
	 * Slot i holds the image for resource IMAGE_RESOURCES[i].
	 */
	private static Image[][] images = new Image[1][170];
	static {
		for (int b=0;b<1;++b) {
			for (int k=0;k<170;++k) {
				 images[b][k] = null;
			}
		}
	}

	/** Loads an image into this anim manager. */
	public static final boolean loadImage(final ResourceLoader loader, final int resID)
	{
		log("Animmngr.loadImage, resID = " + resID);
		final short[] imageMap = PermutationTable.IMAGE_RESOURCES;
		// find index into array
		int i;
		// A linear search for the slot of resID. If the loop ends with i equal to 170, the
		// resource is not used by animations.
		for (i=0; i<170; ++i) {
			if (resID == imageMap[i]) {
				break;
			}
		}
		log(ResourceLoader.getResourcePath(resID));
		if (170 == i) {
			log("load aborted (image not needed by anims)");
			return false;
		}
		// A slot that is already loaded is kept and reports success. A failed load leaves the slot
		// null, so a later call tries again.
		if (images[bank][i] == null) {
			images[bank][i] = loader.loadImage(resID);
			if (images[bank][i] == null) {
				log("load fail");
				return false;
			}
		}
		if (images[bank][i] == null) {
			log("load 'success', but image is null!");
		}
		else log("load success");
		return true;
	}

	/** Requests an image: one load attempt with the canvas's loader, without retries. */
	public static final void request(final int resID)
	{
		// The result is ignored, so a failed load only shows as regions that drawFrame skips.
		loadImage(GameCanvas.getInstance().getResourceLoader(), resID);
	}

	private static final void logDebug(final String string) {
	}
	
	/** Unloads an image from this anim manager. */
	public static final boolean unloadImage(final int resID)
	{
		logDebug(ResourceLoader.getResourcePath(resID));
		final short[] imageMap = PermutationTable.IMAGE_RESOURCES;
		int i;
		for (i=0; i<170; ++i) {
			if (resID == imageMap[i]) {
				break;
			}
		}
		if (170 == i) {
			logDebug("unload aborted (resID not found)");
			return false;
		}
		// Once the slot is cleared, drawFrame skips every region on this image until it is loaded
		// again.
		images[bank][i] = null;
		logDebug("unload success");
		return true;
	}
	
	/** Creates an animation state for this anim manager. */
	public static final FrameAnimator createAnimState() {
		return new FrameAnimator();
	}
	
	/** Draws a frame of the specified animation. */
	public static final void drawFrame(final Graphics g, final int animation, final int framenum, int x, int y, final boolean flipped)
	{
		if (animation < 0) return; // special value, show nothing
		// The clip is saved because type 1 primitives call clipRect, which only narrows the clip.
		// It is restored after the loop so that later drawing is not cut.
		final int clipX = g.getClipX();
		final int clipY = g.getClipY();
		final int clipW = g.getClipWidth();
		final int clipH = g.getClipHeight();
		
		final Image[] images = AnimManager.images[bank];
		// Primitives apply in list order, so a color (type 10) or clip (type 1) primitive affects
		// only the primitives after it in the same frame.
		final short[][] frame = frames[animation][framenum];
		final int count = frame.length;
		
		for (int i = 0; i != count; i++) {
			final short[] primitive = frame[i];
			final short primType  = primitive[0];
			switch (primType) {
				case 0:
				case 11:
					final int py = y + primitive[2];
					final int rid = primitive[3];
					final short[] region = regions[rid];
					// A flipped frame mirrors around x: the right edge lands at x minus the offset.
					final int px = flipped ? x - primitive[1] - region[3] : x + primitive[1];
					// The image slot is read as unsigned.
					final Image image = images[region[0]&65535];
					// A missing image skips only this region. The frame's other primitives still
					// draw.
					if (image == null) continue;
					// type 11 is drawn mirrored, and mirrored again when the frame is flipped
					final int method = ((primType == 0) != flipped ? 0 : 2);
					g.drawRegion(image, region[1], region[2], region[3], region[4], method, px, py, Graphics.TOP | Graphics.LEFT);
					break;
				case 2:
				case 7:
					// not drawn
					break;
				default:
					drawPrimitive(g, x, y, primitive, flipped);
					break;
			}
		}
		g.setClip(clipX, clipY, clipW, clipH);
	}

	/** Draw the primitive, mirrored around x when flipped. */
	private final static void drawPrimitive(final Graphics g, final int x, final int y, final short[] primitive, final boolean flipped) {
		// Mirroring negates x offsets; boxes also move left by their width.
		final int s = flipped ? -1 : 1;
		switch (primitive[0]) {
			 // This clip stays in effect for the rest of the frame, until drawFrame restores the
			 // saved clip.
			 case 1: {
				 final int w = primitive[3];
				 final int px = flipped ? x - primitive[1] - w : x + primitive[1];
				 final int py = y + primitive[2];
				 final int h = primitive[4];
				 g.clipRect(px, py, w, h);
				 break;
			 }
			 case 10:
				 setColorFromPalette(g, primitive[1]);
				 break;
			 case 3:
			 case 4:
			 case 5:
			 case 6:
			 {
				 final int w  = primitive[3];
				 final int px = flipped ? x - primitive[1] - w : x + primitive[1];
				 final int py = y + primitive[2];
				 final int h  = primitive[4];
				 switch (primitive[0]) {
					 case 3:
						 // MIDP outlines cover width+1 pixels, so w-1 makes the box exactly w
						 // pixels wide.
						 g.drawRect(px, py, w-1, h-1);
						 break;
					 case 4:
						 g.fillRect(px, py, w, h);
						 break;
					 case 5:
						 g.drawArc(px, py, w-1, h-1, 0, 360);
						 break;
					 case 6:
						 g.fillArc(px, py, w, h, 0, 360);
						 break;
				 }
				 break;
			 }
			 case 8:
				 // Lines and triangles store end points rather than a size, so both x values are
				 // negated around x. For example, flipped at x 100, offsets 5 and 15 become 95 and
				 // 85.
				 g.drawLine(x + s * primitive[1], y + primitive[2], x + s * primitive[3], y + primitive[4]);
				 break;
			 case 12: {
				 final int x0 = x + s * primitive[1];
				 final int y0 = y + primitive[2];
				 final int x1 = x + s * primitive[3];
				 final int y1 = y + primitive[4];
				 // The right angle is at the start x and the end y.
				 g.fillTriangle(x0, y0, x1, y1, x0, y1);
				 break;
			 }
		}
	}
	
	/** Draws a scaled frame of the specified animation. */
	public static final void drawScaledFrame(final Graphics g, final int anim, final int frame, final int x, final int y, final int xScale, final int yScale, final boolean flip)
	{
		if (anim < 0) return; // special value, show nothing
		final int clipX = g.getClipX();
		final int clipY = g.getClipY();
		final int clipW = g.getClipWidth();
		final int clipH = g.getClipHeight();
				
		final short[][] p = frames[anim][frame];
		final int count    = p.length;
		
		for (int i = 0; i != count; i++) {
			final short[] primitive = p[i];
			final short primType  = primitive[0];
			switch (primType) {
				case 0:
				case 11: {
					// Image regions are not drawn here. They are logged and skipped.
					GameCanvas.logMessage(false, "Can't have images in drawScaledPrimitives()!");
					break;
				}
				case 10:
					setColorFromPalette(g, primitive[1]);
					break;
				case 2:
				case 7:
					break;
				default:
					// scale and round up
					int px = (Fixed.mul(getPrimX(primitive)<<16, xScale) + 65535) >> 16;
					final int py = (Fixed.mul(getPrimY(primitive)<<16, yScale) + 65535) >> 16;
					int pw = (Fixed.mul(getPrimWidth(primitive)<<16, xScale) + 65535) >> 16;
					final int ph = (Fixed.mul(getPrimHeight(primitive)<<16, yScale) + 65535) >> 16;
					// Boxes shift left by their width. For example, px 10 and pw 20 become px -30.
					// Lines and triangles keep a start and a delta, so both are negated.
					if (flip) {
						if (primType == 8 || primType == 12) {
							px = -px;
							pw = -pw;
						} else px = -px - pw;
					}
					final int lpx = x + px;
					final int lpy = y + py;
					switch (primType) {
						case 3:
							g.drawRect(lpx, lpy, pw, ph);
							break;
						case 4:
							g.fillRect(lpx, lpy, pw, ph);
							break;
						case 5:
							g.drawArc(lpx, lpy, pw, ph, 0, 360);
							break;
						case 6:
							g.fillArc(lpx, lpy, pw, ph, 0, 360);
							break;
						case 8:
							g.drawLine(lpx, lpy, lpx+pw, lpy+ph);
							break;
						case 12:
							g.fillTriangle(lpx, lpy, lpx+pw, lpy+ph, lpx, lpy+ph);
							break;
						}
				break;				
			}
		}
		g.setClip(clipX, clipY, clipW, clipH);
	}
	
	public final static int getFrameCount(final int index) {
		return frameDurations[index].length;
	}
	
	/**
	 * The row is the animation and the column is the frame index.
	 */
	public final static short getFrameDuration(final int row, final int col) {
		return frameDurations[row][col];
	}
	
	/**
	 * Returns slot 1 for every type that has a position. Color primitives (type 10) give 0.
	 */
	private final static int getPrimX(final short[] primitive)
	{
		switch (primitive[0]) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 11:
			case 12:
				return primitive[1];
		}
		return 0;
	}
	
	private final static int getPrimY(final short[] primitive)
	{
		switch (primitive[0]) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 11:
			case 12:
				return primitive[2];
		}
		return 0;
	}
	
	/**
	 * For lines and triangles this is the end x minus the start x, which can be negative. Image
	 * types use the region's stored width.
	 */
	private final static int getPrimWidth(final short[] primitive)
	{
		switch (primitive[0]) {
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
				return primitive[3];
			case 8:
			case 12:
				return primitive[3] - primitive[1];
			case 0:
			case 11:
				final short id = primitive[3];
				return regions[id&65535][3];
			case 9:
				return 0;
		}
		return 0;
	}
	
	private final static int getPrimHeight(final short[] primitive)
	{
		switch (primitive[0]) {
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
				return primitive[4];
			case 8:
			case 12:
				return primitive[4] - primitive[2];
			case 0:
			case 11:
				final short id = primitive[3];
				return regions[id&65535][4];
			case 9:	
				return 0;
		}
		return 0;
	}
	
	/** Gets the width of the specified frame of the specified animation.*/
	public static final int getFrameWidth(final int anim, final int frame)
	{
		// Returns the horizontal extent of the frame's non-color primitives. For example, a
		// primitive at -5 with width 10 and another at 3 with width 4 give x0 -5 and x1 7, so the
		// result is 12. Anchors count with width 0.
		final short[][] p = frames[anim][frame];
		final int subframeCount = p.length;
		if (subframeCount == 0) return 0;
		int x0 = Integer.MAX_VALUE;
		int x1 = Integer.MIN_VALUE;
		for (int i=0;i!=subframeCount;i++) {
			if (p[i][0] == 10) continue;
			final int primX0 = getPrimX(p[i]);
			final int primX1 = primX0 + getPrimWidth(p[i]);
			if (primX0 < x0) x0 = primX0;
			if (primX1 > x1) x1 = primX1;
		}
		return x1 - x0;
	}
	
	/** Gets the height of the specified frame of the specified animation. */
	public static final int getFrameHeight(final int anim, final int frame)
	{
		final short[][] p = frames[anim][frame];
		final int subframeCount = p.length;
		if (subframeCount == 0) return 0;
		int y0 = Integer.MAX_VALUE;
		int y1 = Integer.MIN_VALUE;
		for (int i=0;i!=subframeCount;i++) {
			if (p[i][0] == 10) continue;
			final int primY0 = getPrimY(p[i]);
			final int primY1 = primY0 + getPrimHeight(p[i]);
			if (primY0 < y0) y0 = primY0;
			if (primY1 > y1) y1 = primY1;
		}
		return y1 - y0;
	}

	/** Finds the anchor point of the specified frame of the specified animation. */
	public static final boolean findAnchor(final int out_xy[], final int anim, final int frame, final int anchornum)
	{
		// The local frames shadows the field. anchornum counts only type 7 primitives, in list
		// order, starting at 0.
		final short[][] p = frames[anim][frame];
		int count = 0;
		final int frames = p.length;
		for (int i=0;i!=frames;i++) {
			if (p[i][0] != 7) {
				continue;
			}
			if (count++ == anchornum) { // is our anchorID this anchor? (anchor IDs go from 0+)
				out_xy[0] = p[i][1];
				out_xy[1] = p[i][2];
				return true;
			}
		}
		// When the anchor is not found, the output is zeroed so callers get a defined point.
		out_xy[0] = 0;
		out_xy[1] = 0;
		return false;
	}	

	/**
	 * Draws the animator's current frame, never flipped.
	 */
	public static final void drawAnim(final Graphics g, final FrameAnimator as, final int x, final int y)
	{
		drawFrame(g, as.getAnimation(), as.getFrame(), x, y, false);
	}

}
