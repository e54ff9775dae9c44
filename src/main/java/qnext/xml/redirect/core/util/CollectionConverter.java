/*
 * Converts raw input and values used by the XML message code: bytes, strings and files become
 * Readers, text becomes Boolean, Integer or Date, bytes become hex or Base64 text and back, and
 * collections, lists and arrays become one another. Reader and parse failures are wrapped in
 * XmlParseException, so callers catch one checked type. Every member is static and keeps no state,
 * so calls need no order. escapeXml replaces markup, line breaks and non-ASCII characters with
 * references before text goes into an XML attribute.
 */
package qnext.xml.redirect.core.util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import qnext.xml.message.XmlParseException;

public final class CollectionConverter {
    //Raises XmlParseException if the encoding is not supported.
    public static Reader
        newReader(
                  final byte []  _source,
                  final String _encoding)
        throws XmlParseException
    {
        // A null _encoding selects the platform default charset; an unknown charset name fails
        // here, when the reader is built, not on the first read.
        try {
            final ByteArrayInputStream in	= new ByteArrayInputStream(_source);
            final InputStreamReader result	= (_encoding != null) ?
                new InputStreamReader(in, _encoding) :
                new InputStreamReader(in);
            return result;
        } catch(UnsupportedEncodingException _e) {
            throw new XmlParseException(_e);
        }
    }
    public static Reader
        stringReader(
                     final String _source)
        throws XmlParseException
    {
        return new StringReader(_source);
    }
    public static Reader
        fileReader(
                   final File _source,
                   final String _encoding)
        throws XmlParseException
        //when the file does not exist.
    {
        try {
            FileInputStream fis	= new FileInputStream(_source);
            InputStreamReader result;
            try {
                result	= (_encoding != null) ?
                    new InputStreamReader(fis, _encoding) :
                    new InputStreamReader(fis);
            } catch(UnsupportedEncodingException _ue) {
                // The open file stream is closed before rethrowing so the handle is not left open;
                // the rethrown encoding error reaches the outer catch and is wrapped there.
                try {
                    fis.close();
                } catch(IOException _ce) {
                    // ignored; the encoding failure is reported
                }
                throw _ue;
            }
            // The caller owns the returned reader; closing it also closes the file stream.
            return result;
        } catch(UnsupportedEncodingException _e) {
            throw new XmlParseException(_e);
        } catch(FileNotFoundException _e) {
            throw new XmlParseException(_e);
        }
    }
    public static Boolean
        parseBoolean(
                     final String _value)
        throws XmlParseException
    {
        // Case is ignored but whitespace is not, so "TRUE" and "False" parse while " true", "1" or
        // "yes" raise XmlParseException.
        if (0 == _value.compareToIgnoreCase("true")) {
            return Boolean.TRUE;
        } else if (0 == _value.compareToIgnoreCase("false")) {
            return Boolean.FALSE;
        } else {
            throw new XmlParseException("Unspecified boolean value : " + _value);
        }
    }
    public static Integer
        parseInteger(
                     final String _value)
        throws XmlParseException
    {
        try {
            // Integer.parseInt also rejects null and out-of-range text such as "2147483648" with
            // NumberFormatException, so both surface as XmlParseException.
            return Integer.parseInt(_value);
        } catch (NumberFormatException e) {
            throw new XmlParseException(e);
        }
    }
    public static int
        parseIntOrDefault(
            final String _value,
            final int _default)
        throws XmlParseException
    {
        try {
            // Only a null value falls back to _default; present but malformed text such as "" or
            // "12a" still raises XmlParseException.
            return (null != _value) ?
                Integer.valueOf(Integer.parseInt(_value)) :
                _default;
        } catch (final NumberFormatException e) {
            throw new XmlParseException(e);
        }
    }
    /**
     * Parses the specified field to a long representing the time since Jan 1, 1970.
     */
    public static Date
            parseDate( final String _date )
                throws XmlParseException
    {
        try {
            // Expects a decimal millisecond count, so "1000" is one second after the epoch and
            // negative values fall before it; formatDate writes the same form back.
            return new Date(Long.parseLong(_date));
        } catch (NumberFormatException e) {
            throw new XmlParseException(e);
        }
    }
    public	static String formatDate( Date _date )
    {
        return Long.toString(_date.getTime());
    }
    private static String
        toHex(
              final byte []   _source,
              final int       _offset,
              final int       _length,
              final boolean   _spaced)
    {
        // Clamps the length to the bytes left after _offset, e.g. offset 2 and length 10 on a
        // 4-byte array read just 2 bytes.
        int realLen	= (_offset + _length > _source.length) ?
            (_source.length - _offset) : _length;
        StringBuffer sb	= new StringBuffer(realLen);
        // With _spaced false each byte is written as its signed decimal value and a space; with
        // true, as encodeHex passes, each becomes two lowercase hex digits with no separator.
        if (false == _spaced) {
            for (int i = _offset; i < _offset + realLen; i++) {
                sb.append(_source[i]).append(' ');
            }
        } else {
	    for (int i = _offset; i < _offset + realLen; i++) {
                // The 0xF mask isolates the nibble even after the sign-extending shift, so byte -1
                // still gives 'f' twice and {0x1F, -1} encodes as "1fff".
                int upperNibble	= (_source[i] >> 4 & 0xF);
                sb.append((char)(upperNibble >= 10 ? ('a' + (upperNibble - 10)) : ('0' + upperNibble)));
                int lowerNibble	= (_source[i] & 0xF);
                sb.append((char)(lowerNibble >= 10 ? ('a' + (lowerNibble - 10)) : ('0' + lowerNibble)));
	    }
        }
        return sb.toString();
    }
    private static byte[]
        fromHex(
                final String    _source,
                final int       _targetLength,
                final boolean   _isHex)
    {
        // Spaces count as zero digits and every two characters form one byte; an odd trailing
        // character is dropped because hexLen rounds down.
        String hexOnly	= _source.replace(' ', '0');
        int hexLen	= (null != hexOnly ? (hexOnly.length()/2) : 0);
        // A positive _targetLength must equal the decoded byte count or null is returned; a
        // negative one, as decodeHex passes, accepts any length, and zero always gives null.
        if ((_targetLength > 0 && hexLen == _targetLength) || _targetLength < 0) {
            byte []	result	= new byte [hexLen];
            int base	= (_isHex) ? 16 : 10;
            for (int i = 0; i < result.length; i++) {
	        String next	= hexOnly.substring(i*2, i*2+2);
	        // The pair is parsed unsigned and narrowed, so "ff" becomes byte -1; a character that
	        // is not a digit in the base raises NumberFormatException.
	        byte element	= (byte) Integer.parseInt(next, base);
	        result[i]	= element;
            }
            return result;
        }
        return null;
    }
    public static String
        encodeHex(
                  final byte [] _ca)
    {
        return toHex(_ca, 0, _ca.length, true);
    }
    public static byte []
        decodeHex(
                  final String _hs)
    {
        return fromHex(_hs, -1, true);
    }
    public static String
        encodeBase64(
                     final byte [] _ca)
    {
        char [] s	= Base64.encode(_ca);
        return new String(s);
    }
    public static byte[]
        decodeBase64(
                     final String _hs)
    {
        return Base64.decode(_hs);
    }
    public static
        List toList(
            final Collection _src)
    {
        // A List is returned as the same instance, so changes through either reference are seen by
        // both; any other collection is copied into a new LinkedList, and null stays null.
        return (_src instanceof List) ?
            (List) _src :
            ((null != _src) ?
             new LinkedList(_src) :
             null);
    }
    public static Collection
        asCollection(
                     final Object [] _os)
    {
        // Arrays.asList gives a fixed-size view backed by _os: setting an element writes through
        // to the array, while add or remove throw UnsupportedOperationException.
        return (null != _os) ?
            Arrays.asList(_os) :
            null;
    }
    public static Object []
        toArray(
                final Collection _c,
                final Class _elementType)
    {
        // The result's runtime type follows _elementType, e.g. String.class gives String[]; a
        // primitive type such as int.class makes the cast to Object[] fail with
        // ClassCastException.
        Object [] templateArray	= (Object []) Array.newInstance(_elementType, _c.size());
        return _c.toArray(templateArray);
    }
    /**
     * Static method to escape characters in an XML attribute. The following characters are escaped:
     * <ul>
     * <li>Ampersands - replaced with "&amp;"</li>
     * <li>Line break characters (CR, LF) - replaced with "&#DECIMAL_VALUE;"</li>
     * <li>Double quotes - replaced with "&quot;"</li>
     * <li>Less-than - replaced with "&lt;"</li>
     * <li>Greater-than  - replaced with "&gt;"</li>
     * <li>All characters with decimal values above 127 (i.e., non-ASCII characters) - replaced with "&#DECIMAL_VALUE;"</li>
     * </ul>
     *
     * @param _value the <b>String</b> value to escape
     * @param _escapeQuotes if the "quote mark" double quotes should be escaped
     * @return the escaped <b>String</b>, or the value itself if it is null or empty
     */
    public
        static String escapeXml(
                final String _value,
                final boolean _escapeQuotes)
    {
        // With _escapeQuotes true, a<b & "c" becomes a&lt;b &amp; &quot;c&quot;; with false the
        // quotes stay as typed.
        String result	= null;
        if (null == _value || _value.length() == 0) {
            result	= _value;
        } else {
            int len	= _value.length();
            StringBuilder sb= new StringBuilder();
            for (int i = 0; i < len; i++) {
                char ch	= _value.charAt(i);
                switch (ch) {
                case '&':
                    sb.append("&amp;");
                    break;
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '\"':
                    if (_escapeQuotes) {
                        sb.append("&quot;");
                    } else {
                        sb.append('\"');
                    }
                    break;
                case '\r':
                    sb.append("&#13;");
                    break;
                case '\n':
                    sb.append("&#10;");
                    break;
                default:
                    // Above 127 becomes a decimal reference, so 'é' (233) gives "&#233;"; tabs and
                    // other ASCII control characters pass through. Apostrophes are never escaped.
                    if (ch > 127) {
                        sb.append("&#").append(Integer.toString(ch)).append(';');
                    } else {
                        sb.append(ch);
                    }
                }
            }
            result	= sb.toString();
        }
        return result;
    }
}
/*  End Class CollectionConverter */
