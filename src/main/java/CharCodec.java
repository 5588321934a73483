import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The text and font engine: the language list, the text banks and the drawing of text.
 * <p>
 * /hdr lists the languages: u8 count, s8 start language (-1 for none), u8 base language, then
 * count directory names written with writeUTF, each ending in "/" (for example "en/").
 * <p>
 * Text bank b of a language is the UTF-8 file text&lt;b&gt;.txt in its directory: line i (counting
 * from 0) holds text i, and '|' breaks a wrapped text. The bank is kept as two-byte TextBuffer data
 * (encoding 0) with a 0 unit after every text, so reading one unit past the end of a text stays
 * inside the bank; getText points a TextBuffer into it.
 * <p>
 * A font is the colour of its image (the font images are one-pixel colour swatches, white when
 * missing); text is drawn with the platform font that GameCanvas measures with, so the metrics of
 * both agree.
 */
public class CharCodec {

    private static MIDlet midlet;

    private static Graphics graphics;

    /**
     * Face 0, style 0 and size 8 are Font.FACE_SYSTEM, STYLE_PLAIN and SIZE_SMALL, and all metrics
     * and drawing use this one font.
     */
    private static final Font font = Font.getFont(0, 0, 8);

    private static int colour;

    private static String[] dirs = { "" };

    private static int startLanguage = -1;

    private static int baseLanguage;

    private static int language;

    private static byte[][] banks = new byte[1][];

    // Unit index of the first unit of every text of each bank, plus one entry past the last text.
    private static int[][] starts = new int[1][];

    static void init(final MIDlet midlet) {
        CharCodec.midlet = midlet;
    }

    static void setGraphics(final Graphics g) {
        CharCodec.graphics = g;
    }

    /**
     * Reads the language list from /hdr and returns the number of languages. Without /hdr there is
     * one language, in the root directory.
     */
    static int parseHeader(final byte[] hdr) {
        // Any failure is swallowed, a null or short header included. dirs, banks and starts then
        // keep their earlier sizes, so the count returned is the earlier one, which is 1 at start.
        try {
            final DataInputStream in = new DataInputStream(new ByteArrayInputStream(hdr));
            final String[] dirs = new String[in.readUnsignedByte()];
            startLanguage = in.readByte();
            baseLanguage = in.readUnsignedByte();
            for (int i = 0; i < dirs.length; ++i) {
                dirs[i] = in.readUTF();
            }
            CharCodec.dirs = dirs;
            banks = new byte[dirs.length][];
            starts = new int[dirs.length][];
        } catch (Exception ex) {
        }
        return dirs.length;
    }

    /** The header holds one setting, the language to start in (-1 for none). */
    static int getLanguageSetting(final int which) {
        return startLanguage;
    }

    static String languageDir(final int lang) {
        return dirs[lang];
    }

    static int getBaseLanguage() {
        return baseLanguage;
    }

    static void setLanguage(final int lang) {
        language = lang;
    }

    /** Loads bank n of the current language, and of the base language if that is not loaded. */
    static void loadTextBank(final int n) {
        // Each language holds one bank at a time, and this replaces the one it held.
        readBank(language, n);
        if (banks[baseLanguage] == null) {
            readBank(baseLanguage, n);
        }
    }

    private static void readBank(final int lang, final int n) {
        try {
            // A missing file gives a null stream. The exception that follows is caught, and
            // banks[lang] keeps its old bank.
            final InputStream in = midlet.getClass().getResourceAsStream("/" + dirs[lang] + "text" + n + ".txt");
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            for (int b = in.read(); b != -1; b = in.read()) {
                bytes.write(b);
            }
            in.close();
            final String s = new String(bytes.toByteArray(), "UTF-8");
            int count = 1;
            for (int i = s.indexOf('\n'); i != -1; i = s.indexOf('\n', i + 1)) {
                ++count;
            }
            // One unit per character, each line break becoming the 0 unit that ends a text, and a
            // last 0 unit after the last text.
            final byte[] data = new byte[(s.length() + 1) << 1];
            final int[] start = new int[count + 1];
            int units = 0;
            int id = 0;
            for (int i = 0; i < s.length(); ++i) {
                char c = s.charAt(i);
                // '\r' takes no unit, so CRLF and LF files give the same texts.
                if (c == '\r') {
                    continue;
                }
                if (c == '\n') {
                    c = 0;
                    // The next text starts past this 0 unit. "ab\ncd" gives the units a, b, 0, c,
                    // d and start {0, 3, 6}.
                    start[++id] = units + 1;
                }
                data[units << 1] = (byte) (c >> 8);
                data[(units << 1) + 1] = (byte) c;
                ++units;
            }
            // One past the closing 0 unit, which the array already holds as zero, so the last
            // text's length is worked out like the others.
            start[count] = units + 1;
            banks[lang] = data;
            starts[lang] = start;
        } catch (Exception ex) {
        }
    }

    /** Points out at text id of language lang, inside the bank, and returns it. */
    static TextBuffer getText(final int lang, final int id, final TextBuffer out) {
        final int[] start = starts[lang];
        out.data = banks[lang];
        // The offset is in bytes, two per unit, and the length leaves out the 0 unit. Text 1 of
        // "ab\ncd" has offset 6 and length 2.
        out.offset = start[id] << 1;
        out.length = (short) (start[id + 1] - start[id] - 1);
        out.encoding = 0;
        return out;
    }

    static TextBuffer getText(final int id, final TextBuffer out) {
        return getText(language, id, out);
    }

    static Object createFont(final Image image, final byte[] metrics) {
        final int[] rgb = { 0xFFFFFF };
        if (image != null) {
            // Only the top-left pixel is read. getRGB gives ARGB, and the alpha byte is masked off
            // below; metrics is not read.
            image.getRGB(rgb, 0, 1, 0, 0, 1, 1);
        }
        return new Integer(rgb[0] & 0xFFFFFF);
    }

    static void setFont(final Object font) {
        colour = ((Integer) font).intValue();
    }

    static int getHeight() {
        return font.getHeight();
    }

    static int getBaseline() {
        return font.getBaselinePosition();
    }

    static int getLineHeight() {
        return font.getHeight();
    }

    /** Draws text in the current font's colour, placed by the anchor as Graphics.drawString does. */
    static void drawText(final TextBuffer text, int x, int y, final int anchor) {
        final String s = text.toString();
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= font.stringWidth(s);
        } else if ((anchor & Graphics.HCENTER) != 0) {
            x -= font.stringWidth(s) >> 1;
        }
        if ((anchor & Graphics.BASELINE) != 0) {
            y -= font.getBaselinePosition();
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= font.getHeight();
        }
        graphics.setColor(colour);
        graphics.setFont(font);
        graphics.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** One-byte text is ISO-8859-1, as TextBuffer.toString reads it: a unit is its character. */
    static short decode(final int unit) {
        return (short) unit;
    }

    static short encode(final int ch) {
        return (short) ch;
    }
}
