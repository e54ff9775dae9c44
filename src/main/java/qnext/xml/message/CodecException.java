package qnext.xml.message;

/** this exception is thrown when codec cannot be created*/
public class CodecException extends Exception
{
    /**
     * constructor
     * @param msg exception messge
     */
    public CodecException( String msg )
    {
        super( msg );
    }

    /**
     * constructor
     * @param cause exception causing this exception
     */
    public CodecException( Throwable cause )
    {
        // Wraps any Throwable. CodecFactory uses this to turn StAX construction failures,
        // including linkage errors, into a checked exception.
        super( cause );
    }

    /**
     * constructor
     * @param msg exception messge
     * @param cause exception causing this exception
     */
    public CodecException( String msg, Throwable cause )
    {
        super( msg, cause );
    }

}
