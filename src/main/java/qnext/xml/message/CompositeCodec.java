package qnext.xml.message;

import qnext.xml.redirect.core.Request;

/**
 * Pairs separate codecs for the two directions. decode uses only the decoder, and serialize uses
 * only the encoder.
 */
final class CompositeCodec implements CodecListener
{
    private final MessageCodec decoder;
    private final BinaryMessage encoder;
    
    public CompositeCodec( MessageCodec decoder, BinaryMessage encoder ) throws CodecException
    {
        this.decoder = decoder;
        this.encoder = encoder;

               
    }
    
    /**
     * decode incoming byte stream and produce message
     * @param byteStream stream of bytes to parse
     * @return message object
     * @throws XmlParseException parse exception
     */
    public Request decode(byte[] byteStream) throws XmlParseException
    {
        return decoder.decode( byteStream );
    }
    
    /**
     * serializes message to a byte stream
     * @param message message object
     * @return byte stream
     * @throws XmlFormatException XML format exception
     */
    public byte[] serialize(Request message) throws XmlFormatException
    {
        return encoder.serialize(message);
    }
    
    /**
     * returns a codec type
     * @return codec type
     */
    public CodecType getContext()
    {
        // Always reports MIXED_DEFAULT, whatever the two parts are.
        return CodecType.MIXED_DEFAULT;
    }
    
    
    /**
     * get codec name
     */
    public String getName()
    {
        // Builds the decoder name directly followed by the encoder name, with no separator. A part
        // that is not Named is left out, so the result can be empty.
        StringBuilder sbuf = new StringBuilder();
        if ( decoder instanceof Named )
        {
            sbuf.append( ( (Named)decoder ).getName() );
        }
        
        if ( encoder instanceof Named )
        {
            sbuf.append( ( (Named)encoder ).getName() );
        }
        return sbuf.toString();
    }
}
