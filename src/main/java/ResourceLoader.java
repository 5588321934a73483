import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * A resource loader. Used for loading images and opening resource streams.
 */
public final class ResourceLoader implements 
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
	
	/** Gets the size for given index resource. */
	public final static int getResourceSize(final int index) {
		// Sizes come from assetSizes, which loadPalette uses to size its byte array.
		return assetSizes[index];
	}
	
	/** Gets the resource path for given index resource. */
	public final static String getResourcePath(final int index) {
		return AssetTable.assetPaths[index];
	}
	
	/** Loads image from a file, given index resource. */
	public final Image loadImage(final int index)
	{
		try {
			final String resName = getResourcePath(index);
			// Any failure, including a missing file, is turned into a null return.
			return Image.createImage(resName);
		} catch (Throwable t) {
			return null;
		}
	}
	
	/** Opens a stream for reading a file, given index resource. */
	public final InputStream openStream(final int index) {
		// Returns null when the path is not found, which callers must handle.
		return getClass().getResourceAsStream(getResourcePath(index));
	}
}
