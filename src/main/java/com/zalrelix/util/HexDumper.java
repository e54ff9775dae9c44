/*
 * Turns bytes into hex or printable text and cuts strings by the first space or by regular
 * expressions; all methods are static and stateless, and toPrintable relies on toHex for control
 * bytes.
 */
package com.zalrelix.util;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HexDumper {
	/**
	 * Two upper-case hex digits per byte, high nibble first; null for null or empty input.
	 */
	private static String toHex(byte[] bytes) {
		int decimal = 0;
		
		if (bytes != null && bytes.length > 0) {
			
			String[] hex = new String[] {
					"0",
					"1",
					"2",
					"3",
					"4",
					"5",
					"6",
					"7",
					"8",
					"9",
					"A",
					"B",
					"C",
					"D",
					"E",
					"F" };
			
			StringBuffer buf = new StringBuffer(bytes.length*2);
			
			for (int i=0; i<bytes.length; i++) {
				
				// High nibble, e.g. 0xA7: masked to (byte)0xA0 = -96, shifted and cast to
				// (byte)0xFA, then masked to 10, giving "A"; the low nibble 7 gives "7".
				decimal = (byte) (bytes[i] & 0xf0);
				decimal = (byte) (decimal >>> 4);
				decimal = (byte) (decimal & 0xf);
				buf.append(hex[decimal]);
			
				decimal = bytes[i] & 0xf;
				buf.append(hex[decimal]);
			}
			
			return new String(buf);
		}
		else {
			return null;
		}
	}

	public static String toPrintable(byte[] data) {
		if (data == null) return null;
		StringBuffer sb = new StringBuffer(100);
		byte[] nibble;
		for(int i = 0; i < data.length;i++) {
			nibble=new byte[1];
			nibble[0] = data[i];
			// control characters are written as hex in braces
			if (nibble[0] < 32) {
				// Bytes are signed, so 0x80 to 0xFF are also below 32 and print as hex, e.g. 0xC3
				// becomes {C3}.
				sb.append("{");
				sb.append(toHex(nibble));
				sb.append("}");
			} else {
				try {
					// Only bytes 32 to 127 reach here, each decoded alone.
					sb.append(new String(nibble,"utf8"));
				} catch (Exception e) {}
				
			}
		}
		return sb.toString();
	}
	
	public static String textAfterSpace(String src) {
		int i = src.indexOf(" ");
		// No space, or a space at index 0, gives ""; "a b" gives "b".
		if (i<1) return "";
		if (i == src.length()) return "";
		return src.substring(i+1,src.length());
	}
	
	public static String textBeforeSpace(String src) {
		int i = src.indexOf(" ");
		if (i<1) return "";
		if (i == 0) return "";
		return src.substring(0,i);
	}
	public static ArrayList findAll(String src, String returnPattern) {
		try {
			// Holds every match's text in order; empty when none, null when the pattern fails to
			// compile.
			ArrayList map = new ArrayList(1);
			Pattern p;
			p = Pattern.compile(returnPattern);
			Matcher m = p.matcher(src);
			while (m.find()) {
				map.add(m.group());
			}
			return map;
		} catch (Exception e) {
			return null;
		}
	}

	public static String findFirst(String src, String returnPattern) {
		// Null both when nothing matches and when the pattern is invalid.
		try {
			Pattern p;
			p = Pattern.compile(returnPattern);
			Matcher m = p.matcher(src);
			if (m.find())
				return m.group();
			return null;
		} catch (Exception e) {
			return null;
		}
	}
	public static String decodeString(final byte[] binaryData, final int offset, final int length, final String charset) {
        if (binaryData == null) {
            throw new IllegalArgumentException("Parameter may not be null");
        }
        if (charset == null || charset.length() == 0) {
            throw new IllegalArgumentException("charset may not be null or empty");
        }
		String decoded;
		try {
			decoded = new String(binaryData, offset, length, charset);
		} catch (UnsupportedEncodingException e) {
			// An unknown charset name falls back to the platform default charset.
			decoded = new String(binaryData, offset, length);
		}
		return decoded;
	}
}
