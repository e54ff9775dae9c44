package com.zalrelix.utility;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
	* Conversions between bytes, hex text, numbers and serialized objects.
	*/
public final class BitStream {
    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    private BitStream() {
    }

	/**
		* Two lower-case hex digits per byte.
		*/
    public static String encodeHexString(byte[] data) {
        char[] text = new char[data.length * 2];

        for (int i = 0; i < data.length; i++) {
            text[i * 2] = HEX_DIGITS[(data[i] >> 4) & 0x0f];
            text[i * 2 + 1] = HEX_DIGITS[data[i] & 0x0f];
        }		// for
        return new String(text);
    }			// encodeHexString

	/**
		* Reverses <code>encodeHexString</code>; either case is accepted.
		*
		* @throws IllegalArgumentException on an odd length or a character that is not a hex digit
		*/
    public static byte[] decodeHexString(String text) {
        if (text.length() % 2 != 0) {
            throw new IllegalArgumentException("Odd length hex string");
        }		// if

        byte[] data = new byte[text.length() / 2];
        for (int i = 0; i < data.length; i++) {
            int high = Character.digit(text.charAt(i * 2), 16);
            int low = Character.digit(text.charAt(i * 2 + 1), 16);
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("Invalid hex string");
            }	// if
            data[i] = (byte) ((high << 4) | low);
        }		// for
        return data;
    }			// decodeHexString

	/**
		* The eight bytes of the value, most significant first.
		*/
    public static byte[] longToBytes(long value) {
        byte[] data = new byte[8];

        for (int i = 7; i >= 0; i--) {
            data[i] = (byte) value;
            value >>>= 8;
        }		// for
        return data;
    }			// longToBytes

	/**
		* Serializes the object; null when it cannot be serialized.
		*/
    public static byte[] objectToBytes(Object object) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(object);
            out.close();
            return bytes.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }		// catch
    }			// objectToBytes

	/**
		* Reads an object written by <code>objectToBytes</code>; null when the data cannot be read.
		*/
    public static Object bytesToObject(byte[] data) {
        try {
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));
            Object object = in.readObject();
            in.close();
            return object;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }		// catch
    }			// bytesToObject

    public static String objectToHexString(Object object) {
        byte[] data = objectToBytes(object);
        return (data == null) ? null : encodeHexString(data);
    }

    public static Object hexStringToObject(String text) {
        return bytesToObject(decodeHexString(text));
    }

    /**
     * As <code>hexStringToObject</code>, but only classes that the pattern lets through (in the
     * form of <code>ObjectInputFilter.Config.createFilter</code>) are read; null otherwise.
     */
    public static Object hexStringToObject(String text, String classes) {
        try {
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(decodeHexString(text)));
            in.setObjectInputFilter(ObjectInputFilter.Config.createFilter(classes));
            return in.readObject();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}				// BitStream
