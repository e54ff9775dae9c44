package qnext.xml.redirect.core.util;

class Base64 {
    /**
     * The base64 alphabet, as defined by
     * RFC2045.
     */
    private static char[]	alphabet	= new char[64];
    static {
        //The base64 alphabet, as defined by RFC2045.
        int i=0;
        // Fill order fixes the indices: A-Z are 0-25, a-z 26-51, digits 52-61, '+' 62 and '/' 63.
        for (char c='A'; c<='Z'; c++) alphabet[i++] = c;
        for (char c='a'; c<='z'; c++) alphabet[i++] = c;
        for (char c='0'; c<='9'; c++) alphabet[i++] = c;
	alphabet[i++] = '+';
	alphabet[i++] = '/';
    }
    /**
     * Translation table to decode base64.
     */
    private static byte[]	DECODE_TABLE;
    static {
	// Translation table to decode base64.
        DECODE_TABLE = new byte[128];
        // Must stay after the alphabet initializer, since initializers run in textual order.
        // Entries left at -1 mark characters outside Base64.
        for (int i=0; i<DECODE_TABLE.length; i++)
            DECODE_TABLE[i] = -1;
        for (int i=0; i<64; i++)
            DECODE_TABLE[alphabet[i]] = (byte)i;
    }

    public static String
	encodeString(
		     final String _passwd)
    {
	// The bytes come from the platform default charset.
	final char [] cps	= encode(_passwd.getBytes());
	return new String(cps);
    }
    /**
     * Base64 encodes a byte array to its char
     * array representation.
     */
    public static char[] encode(final byte[] _in) {
	return encode(_in, _in.length);
    }
    /**
     * Base64 encodes, at most, lenBytes from a byte
     * array to its
     * char array representation.
     */
    public static char[] encode(final byte[] _in, final int _lenBytes) {
        // For 4 input bytes oDataLen is 6 and oLen 8, so the last two slots become '='; 5 bytes
        // give 7 and 8, one '='.
        int oDataLen		= (_lenBytes*4+2)/3;	// output length without padding
            int oLen		= ((_lenBytes+2)/3)*4;	// output length including padding
            char[] out		= new char[oLen];
            int ip		= 0;
            int op		= 0;
            while (ip < _lenBytes) {
                // & 0xff reads the signed byte as 0-255; missing bytes in the last group count as
                // 0.
                int i0		= _in[ip++] & 0xff;
                int i1		= ip < _lenBytes ? _in[ip++] & 0xff : 0;
                int i2		= ip < _lenBytes ? _in[ip++] & 0xff : 0;
                int o0		= i0 >>> 2;
                int o1		= ((i0 & 3) << 4) | (i1 >>> 4);
                int o2		= ((i1 & 0xf) << 2) | (i2 >>> 6);
                int o3		= i2 & 0x3F;
                out[op++]	= alphabet[o0];
                out[op++]	= alphabet[o1];
                out[op]		= op < oDataLen ? alphabet[o2] : '=';
		op++;
                out[op]		= op < oDataLen ? alphabet[o3] : '=';
		op++;
            }
            return out;
        } //end method encode

    public static String
        decodeToString(
                    final String _passwd)
    {
         final byte [] cps	= decode(_passwd);
         return new String(cps);
    }
    /**
     * Base64 decodes a byte array from its char array representation.
     */
    public static byte[] decode(final String _in) {
        return decode(_in.toCharArray());
    }
    /**
     * Base64 decodes a byte array from its char array representation.
     */
    public static byte[] decode(final char[] _in) {
	int iLen	= _in.length;
	if (iLen%4 != 0) {
            throw new IllegalArgumentException
                ("Length of Base64 encoded input string is not a multiple of 4.");
        }
	// All trailing '=' are dropped before sizing: "TWE=" has iLen 3 and oLen 2.
	while (iLen > 0 && _in[iLen-1] == '=') {
            iLen--;
        }

	int oLen	= (iLen*3) / 4;
	byte[] out	= new byte[oLen];
	int ip		= 0;
	int op		= 0;
	while (ip < iLen) {
	    char i0	= _in[ip++];
	    char i1	= _in[ip++];
	    char i2	= ip < iLen ? _in[ip++] : 'A';
	    char i3	= ip < iLen ? _in[ip++] : 'A';
	    // Checked before lookup because DECODE_TABLE only covers 0-127.
	    if (i0 > 127 || i1 > 127 ||i2 > 127 || i3 > 127) {
		throw new IllegalArgumentException("Illegal character in Base64 encoded data.");
	    }

	    byte b0	= DECODE_TABLE[i0];
	    byte b1	= DECODE_TABLE[i1];
	    byte b2	= DECODE_TABLE[i2];
	    byte b3	= DECODE_TABLE[i3];
	    if (b0 < 0 || b1 < 0 || b2 < 0 || b3 < 0) {
		throw new IllegalArgumentException("Illegal character in Base64 encoded data.");
	    }

	    int o0	= ( b0 <<2) | (b1>>>4);
	    int o1	= ((b1 & 0xf)<<4) | (b2>>>2);
	    int o2	= ((b2 & 3)<<6) | b3;

	    out[op++]	= (byte)o0;
	    // Skips bytes produced only by the 'A' fillers in the final group.
	    if (op < oLen) {
		out[op++] = (byte)o1;
            }
	    if (op < oLen) {
		out[op++] = (byte)o2;
            }
        }
	return out;
    } //end method decode
    private Base64() {
    }  /* disallow instantiation */
}
/*  End Class Base64 */
