/*
 * Static helpers that convert between XML text and values: readers over byte arrays or files,
 * boolean, integer and date parsing, and lowercase hex encoding and decoding of byte arrays. Parse
 * failures are wrapped in XmlParseException, so callers handle one checked exception type.
 */
package qnext.xml.message;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.Date;

final class XmlValueCodec
{
    // reader    
    public static Reader createReader(byte[] data, String enc)
    throws XmlParseException
    {
        Reader reader = null;
        try 
        {        
            ByteArrayInputStream stream = 
                new ByteArrayInputStream(data);        
            // A null encoding falls back to InputStreamReader's platform default charset; an
            // unknown encoding name fails with XmlParseException.
            if(null != enc)
            {
                reader = new InputStreamReader(stream, enc);
            }
            else
            {
                reader = new InputStreamReader(stream);
            }            
        } 
        catch (UnsupportedEncodingException e) 
        {
            throw new XmlParseException(e);            
        }
        return reader;
    }
    
    public static Reader createFileReader(File file, String enc)
    throws XmlParseException
    {
        // On success the returned reader owns the open file stream, and the caller must close it.
        Reader reader = null;
        FileInputStream stream = null;
        try 
        {        
            stream = 
                new FileInputStream(file);        
            if(null != enc)
            {
                reader = new InputStreamReader(stream, enc);
            }
            else
            {
                reader = new InputStreamReader(stream);
            }            
        } 
        catch (UnsupportedEncodingException e) 
        {
            try
            {
                // The stream is already open here, so it is closed before rethrowing; a close
                // failure is ignored so that the encoding error is the one reported.
                stream.close();
            }
            catch (IOException ce)
            {
            }
            throw new XmlParseException(e);            
        }
        catch(FileNotFoundException fe)
        {
            throw new XmlParseException(fe);  
        }
        return reader;
    }
    
    // boolean
    
    public static Boolean parseBoolean(final String data)
    throws XmlParseException
    {
        // Matching ignores case, so "TRUE" and "False" are accepted, while values such as "yes" or
        // "1" throw.
        if(0 == data.compareToIgnoreCase(Boolean.TRUE.toString()))
        {
            return Boolean.TRUE;
        }
        else if(0 == data.compareToIgnoreCase(Boolean.FALSE.toString()))
        {
            return Boolean.FALSE;
        }
        
        throw new XmlParseException(
            "Unspecified boolean value : " + data);
    }
    
    // integer
    
    public static Integer parseInteger(final String data)
    throws XmlParseException
    {
        try 
        {
            // Integer.parseInt also throws NumberFormatException for null, so a null value ends up
            // as XmlParseException too.
            return Integer.parseInt(data);
        } 
        catch (NumberFormatException e) 
        {
            throw new XmlParseException(e);
        }
    }
    
    public static int parseIntOrDefault(final String data, int defaultValue)
    throws XmlParseException
    {
        Integer value = null;
        // A null value yields the default, but a present and malformed value still throws rather
        // than falling back.
        if(null != data)
        {        
            try 
            {
                value = Integer.parseInt(data);
            } 
            catch (NumberFormatException e) 
            {
                throw new XmlParseException(e);
            }
        }
        else
        {
            value = defaultValue;
        }
        
        return value;
    }
    
    // date
	    
	public static Date parseDate(final String data)
	throws XmlParseException
	{
		try 
		{
			// Dates travel as decimal milliseconds since the epoch, the same form formatDate
			// produces, so the two round-trip.
			return new Date(Long.parseLong(data));
		} 
		catch (NumberFormatException e) 
		{
			throw new XmlParseException(e);
		}
	}
	
	public static String formatDate(Date date)
	{
		return Long.toString(date.getTime());
	}
    
    // hex
    
    private static String encodeHex(final byte[] data, 
        int index, int count, boolean hex) 
    {        
        // Clamps count to the bytes left after index: with 8 bytes, index 3 and count 10, count
        // becomes 5.
        count = 
        (count + index) > data.length ? data.length - index : count;
        
        StringBuffer buf = new StringBuffer(count);        
        if(!hex)
        {
            for (int i = index; i < index + count; i++) 
            {
                buf.append(data[i]).append(' ');
            }
        }
        else
        {
            byte b;
            int j;
            for (int i = index; i < index + count; i++) 
            {   
                b = data[i];
                j = ((b >> 4) & 0xF);
                // 'W' + 10 is 'a', so nibbles 10 to 15 map to 'a' through 'f'. The & 0xF mask
                // removes sign extension, so byte -1 encodes as "ff".
                buf.append((char)(j >= 10 ? 'W' + j : '0' + j));
                
                j = (b & 0xF);
                buf.append((char)(j >= 10 ? 'W' + j : '0' + j));
            }
        }
        return buf.toString();
    }
    
    // a negative size accepts any length, a positive one requires an exact match
    private static byte[] parseHex(final String hexString, int byteArraySize, boolean hex)
    {
        // Spaces become '0' before pairing, and the string is read two characters per byte, so a
        // trailing odd character is ignored: "0a1" gives one byte.
        String traversalString = hexString.replace(' ', '0');
        int traversalStringLength = 
            traversalString != null ? traversalString.length() / 2 : 0;
        // A size of zero matches neither test and returns null, as does a positive size that
        // differs from the pair count.
        if ((byteArraySize > 0 && traversalStringLength == byteArraySize) || byteArraySize < 0) 
        {
            byte[] byteArray = new byte[traversalStringLength];
            
            int radix = hex ? 16 : 10;
            for (int i = 0; i < traversalStringLength; i++) 
            {
                // Pairs above 127 wrap on the cast: "ff" parses to 255 and is stored as -1.
                byte b = (byte)
                Integer.parseInt(traversalString.substring(2 * i, (2 * i) + 2), radix);
                byteArray[i] = b;
            }
            return byteArray;
        } 
        else 
        {
            return null;
        }
    }
    
    public static String toHexString(final byte[] data)
    {
        return encodeHex(data, 0, data.length, true);
    }
    
    public static byte[] decodeHexString(String data)
    {
        return parseHex(data, -1, true);
    }
}
