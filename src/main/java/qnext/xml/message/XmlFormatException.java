/*
 * Exception for failures while producing XML; the three constructors forward a message, a cause,
 * or both to CodecException.
 */
package qnext.xml.message;

public class XmlFormatException
extends 
    CodecException
{
    public XmlFormatException(String message)
    {
        super(message);
    }
    
    public XmlFormatException(Throwable cause)
    {
        super(cause);
    }
    
    public XmlFormatException(String message, Throwable cause)
    {
        super(message, cause);
    }    
}
