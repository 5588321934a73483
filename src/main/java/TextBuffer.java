/**
 * Holds text as units in a byte array read from an offset, with a unit count and an encoding byte.
 * When the low seven bits are 0, each unit is two big-endian bytes; any other value stores one
 * byte per unit, and setChar and charAt map values above 127 through CharCodec. The high bit marks
 * a writable buffer, set only by the two-argument constructor. format, concat and appendBuffer
 * join buffers through copyUnits, and format and concat return new read-only buffers.
 */
public class TextBuffer {


    /**
     * Copies n3 units and returns the bytes written in the target layout: 2 * n3 when target
     * encoding n5 is 0, else n3. When the encodings differ, except encoding 1 into a single-byte
     * target, each source byte is decoded through CharCodec if above 127 and written as two
     * big-endian bytes; otherwise it is a raw arraycopy. Example: 3 units from encoding 1 into
     * encoding 0 write and return 6 bytes.
     */
    private static int copyUnits(final byte[] array, int n, final byte[] array2, int n2, final short n3, final int n4, final int n5) {

        int n6;
        if (n5 == 0) {
            n6 = n3 << 1;
        }else {
            n6 =  n3;
        }

        if (n4 != n5 && (n4 != 1 || n5 == 0)) {
			for (int offset = n ; offset < n + n3 ; offset++) {
				final byte b = array[offset];
				short n7;
				if ((n7 = (short)(b & 255)) > 127) {
					n7 = CharCodec.decode(n7);
				}
				array2[n2++] = (byte)(n7 >> 8);
				array2[n2++] = (byte)n7;
			}
        }else {
            System.arraycopy(array, n, array2, n2, n6);
        }
        return n6;
    }
    
    public TextBuffer() {

    }
    
    public TextBuffer(final String s) {
        this.encoding = 1;
        this.offset = 0;
        this.length = (short)s.length();
        this.data = new byte[this.length];
        for (int i = 0; i < this.length; ++i) {
            this.data[i] = (byte)s.charAt(i);
        }
    }

    public TextBuffer(int n, final int n2) {
        // OR-ing in 0x80 sets the writable bit and keeps n2 in the low seven bits; capacity is n
        // units, which is 2n bytes for encoding 0.
        this.encoding = ((byte)(n2 | 0xFFFFFF80));
        int n3;
        if (n2 == 0) {
            n3 = n << 1;
        }else {
            n3 = n;
        }
        this.data = new byte[n3];
        this.offset = 0;
        this.length = 0;
    }

    public boolean isMutable(){
        // A set high bit makes the signed byte negative, so the masked bits are nonzero exactly
        // for writable buffers.
        return(encoding & ~0x7F) != 0;
    }

    
    public TextBuffer appendBuffer(final TextBuffer textBuffer) {
        if (!isMutable()){
            return this;
        }
        
        final byte b = (byte)this.getEncoding();
        byte b2;
        // Appending is accepted only when the encodings match, the source is encoding 1, or this
        // buffer is encoding 0; otherwise this is returned unchanged.
        if ((b2 = (byte)textBuffer.getEncoding()) != b && b2 != 1 && b != 0) {
            return this;
        }
        int n;
        if (b == 0) {
            n = this.length << 1;
        }else {
            n = this.length;
        }
        // No capacity check is made, so data must already hold the combined length.
        copyUnits(textBuffer.data, textBuffer.offset, this.data, offset + n, textBuffer.length, b2, b);
        this.length += textBuffer.length;
        return this;
    }

  
    public TextBuffer appendText(final String s) {
        if (!isMutable()) {
            return this;
        }
        short n = this.length;
        this.length += s.length();
        for (int i = 0; i < s.length(); ++i) {
            this.setChar(n + i, s.charAt(i));
        }
        return this;
    }

    public void setChar(int n, final char c) {
        if (!isMutable()) {
            return;
        }
        
        final byte b = (byte)this.getEncoding();
        short unit;
        // Single-byte encodings map chars above 127 through CharCodec; encoding 0 stores the value
        // as it is.
        if ((unit = (short)c) > 127 && b !=  0) {
            unit = CharCodec.encode(unit);
        }

        int offset;
        if (b == 0) {
            offset = this.offset + (n << 1);
        }else {
            offset = this.offset + n;
        }

        if (b == 0){
            this.data[offset++] = (byte) (unit >> 8);
        }
        this.data[offset] = (byte)unit;
    }

    
    public char charAt(final int n) {
        short unitAt;
        if ((unitAt = this.unitAt(n)) > 127 && this.getEncoding() != 0) {
            return (char)CharCodec.decode(unitAt);
        }
        return (char)unitAt;
    }
    
    final short unitAt(final int n) {
        short unit;
        if (this.getEncoding() == 0) {
            final int n2 = this.offset + (n << 1);
            unit = (short)((this.data[n2] & 0xFF) << 8 | (this.data[n2 + 1] & 0xFF));
        }else {
            unit = (short)(this.data[this.offset + n] & 0xFF);
        }
        return unit;
    }

    /**
	 * Formats this buffer: a backslash followed by a character
	 * from '0' to 'Z' is replaced by the buffer at that index,
	 * a doubled backslash stands for one backslash.
	 * The encoding of the result is derived from all parts.
	 * @param array the buffers to insert.
	 * @return the formatted buffer.
	 */
    public TextBuffer format(final TextBuffer[] array) {
        final TextBuffer textBuffer = new TextBuffer();
        final byte b = (byte)(this.encoding & 0x7F);
        textBuffer.encoding = b;
        textBuffer.offset = 0;
        int n = 0;
        for (int i = 0; i < array.length; ++i) {
            if (array[i] != null) {
                // Each argument is assumed to replace a two-unit placeholder; an argument encoding
                // that differs and is not 1 forces two-byte encoding 0.
                n += array[i].getLength() - 2;
                byte b2;
                if ((b2 = (byte)(array[i].encoding & 0x7F)) != textBuffer.encoding && b2 != 1) {
                    textBuffer.encoding = 0; 
                }
            }
        }
        int n2;
        if (textBuffer.encoding == 0) {
            n2 = 1;
        }else {
            n2 = 0;
        }
        if(n < 0){
            n = 0;
        }
        // Addition binds before the shift, so this sizes (n + length) units in result bytes; the
        // array grows below whenever a copy would overflow it.
        textBuffer.data = new byte[n + this.length << n2];
        
        // n3 counts the result bytes written; i is the first unit of the literal run not yet
        // copied.
        int n3 = 0;
        int i = 0;
        int n4;
        if (b == 0) {
            n4 = 1;
        }else {
            n4 = 0;
        }
        
        for (int j = 0; j < this.length; ++j) {
            final int position = this.offset + j << n4;
            short unit;

            if (n4 != 0) {
                unit = (short)((this.data[position] & 0xFF) << 8 | (this.data[position + 1] & 0xFF));
            }else {
                unit = (short)(this.data[position] & 0xFF);
            }
            if (unit == 92) {
                final short n5 = (short)(j - i);
                if (n3 + (n5 << n2) > textBuffer.data.length) {
                    final byte[] data = new byte[n3 + (n5 << n2)];
                    System.arraycopy(textBuffer.data, 0, data, 0, n3);
                    textBuffer.data = data;
                }
                n3 += copyUnits(this.data, this.offset + (i << n4), textBuffer.data, n3,  n5, b, textBuffer.encoding);
                // After the pending run is flushed, i lands on the backslash and j on the unit
                // that follows it.
                i = j++;
                if (j < this.length) {
                    final int n6 = position + (1 << n4);
                    short unit2;
                    if (n4 != 0) {
                        unit2 = (short)((this.data[n6] & 0xFF) << 8 | (this.data[n6 + 1] & 0xFF));
                    }else {
                        unit2 = (short)(this.data[n6] & 0xFF);
                    }
                    // An escaped backslash starts the next run, so only one backslash is emitted.
                    if (unit2 == 92) {
                        i = j;
                    }else if (unit2 >= 48 && unit2 <= 90) {
                        // '0' to 'Z' pick index 0 to 42, which must hold a non-null buffer; any
                        // other following character leaves i on the backslash, keeping both units
                        // as text.
                        final int n7 = unit2 - 48;
                        if (n3 + (array[n7].length << n2) > textBuffer.data.length) {
                            final byte[] data2 = new byte[n3 + (array[n7].length << n2)];
                            System.arraycopy(textBuffer.data, 0, data2, 0, n3);
                            textBuffer.data = data2;
                        }
                        n3 += copyUnits(array[n7].data, array[n7].offset, textBuffer.data, n3, array[n7].length, array[n7].encoding & 0x7F, textBuffer.encoding);
                        i = j + 1;
                    }
                }
            }
        }
        
        // For "a\0b" with array[0] = "xy": "a" and "xy" are copied, i is 3, and this tail adds
        // "b", giving "axyb" in 4 bytes.
        final short n8 = (short)(this.length - i);
        if (n3 + (n8 << n2) > textBuffer.data.length) {
            final byte[] data3 = new byte[n3 + (n8 << n2)];
            System.arraycopy(textBuffer.data, 0, data3, 0, n3);
            textBuffer.data = data3;
        }
        int n9;
        if ((n9 = n3 + copyUnits(this.data, this.offset + (i << n4), textBuffer.data, n3, n8, b, textBuffer.encoding)) < textBuffer.data.length) {
            final byte[] data4 = new byte[n9];
            System.arraycopy(textBuffer.data, 0, data4, 0, n9);
            textBuffer.data = data4;
        }
        // Shifting by n2 turns the byte count back into units.
        textBuffer.length = (short)(n9 >> n2);
        return textBuffer;
    }


    public TextBuffer concat(final TextBuffer textBuffer) {
        final byte b = (byte)this.getEncoding();
        final byte b2 = (byte)textBuffer.getEncoding();
        final TextBuffer textBuffer2 = new TextBuffer();
        textBuffer2.length = (short)(this.length + textBuffer.length);
        textBuffer2.offset = 0;
        // Mismatched encodings, other than a source of 1, widen the result to encoding 0;
        // getEncoding has already dropped the writable bit.
        if (b == b2 || b2 == 1) {
            textBuffer2.encoding = b;
        }else {
            textBuffer2.encoding = 0;
        }
        int n;
        if (textBuffer2.encoding == 0) {
            n = textBuffer2.length << 1;
        }else{
            n = textBuffer2.length;
        }
        textBuffer2.data = new byte[n];
        
        final int copyUnits = copyUnits(this.data, this.offset, textBuffer2.data, 0, this.length, b, textBuffer2.encoding);
        copyUnits(textBuffer.data, textBuffer.offset, textBuffer2.data, copyUnits, textBuffer.length, b2, textBuffer2.encoding);
        return textBuffer2;
    }

    
    public String toString() {
        final StringBuffer sb = new StringBuffer();
        for (int i = 0; i < this.length; ++i) {
            sb.append(this.charAt(i));
        }
        return sb.toString();
    }
    
    /** 
     * Creates a deep copy of this TextBuffer.
     */
    public TextBuffer copy() {
        return this.concat(new TextBuffer(""));
    }

    public int getLength() {
        return this.length;
    }

    public int getEncoding() {
        return this.encoding & 0x7F;
    }
    
    
    public TextBuffer formatInt(final int n) {
        // The number becomes argument 0, so formatInt(5) on "x\0" gives "x5".
        return this.format(new TextBuffer[] { new TextBuffer("" + n) });
    }

    public TextBuffer formatText(final String s) {
        return this.format(new TextBuffer[] { new TextBuffer(s) });
    }

    public void setLength(int n) {
        if(!isMutable()){
            return;
        }
        // Only the count changes; data is neither cleared nor grown.
        this.length = (short)n;
    }



    byte[] data;
    
    int offset;
    
    short length;
    
    byte encoding;
}
