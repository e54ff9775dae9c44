/*
 * Chooses and builds the codec objects that turn byte arrays into Request messages and back. A
 * static initializer probes the classpath once for the StAX API and the BEA StAX parser.
 * defaultCodecType turns the two resulting flags into the default type: BEA StAX numbered, else
 * plain StAX numbered, else SAX numbered. createCodec dispatches on the requested CodecType; the
 * two DOM aliases fall back to the default codec, and MIXED_DEFAULT pairs a StAX decoder with a
 * SAX encoder.
 */
package qnext.xml.message;

import qnext.logging.ProtocolLogger;

/**
 * creates message codecs; the StAX codecs are used as default when the StAX classes can be loaded.
 */
public final class CodecFactory
{
    
    /**
     * createCodec does not build a DOM codec for either of these two constants; a request for
     * either one yields the default codec.
     */
    public static final CodecType XML_TYPE = CodecType.DOM_DEFAULT;
    public static final CodecType STAX_TYPE = CodecType.DOM_NUMBERED;
    public static final CodecType SAX_DEFAULT_TYPE = CodecType.SAX_DEFAULT;
    public static final CodecType SAX_NUMBERED_TYPE = CodecType.SAX_NUMBERED;
    
    public static final CodecType STAX_DEFAULT_TYPE = CodecType.STAX_DEFAULT;
    public static final CodecType STAX_NUMBERED_TYPE = CodecType.STAX_NUMBERED;
    
    public static final CodecType STAX_BEA_DEFAULT_TYPE = CodecType.STAX_BEA_DEFAULT;
    public static final CodecType STAX_BEA_NUMBERED_TYPE = CodecType.STAX_BEA_NUMBERED;

    

    /**
     * Set only by the static block below, and both stay false if the probes fail. The BEA flag can
     * become true only after the plain StAX probe has succeeded.
     */
    private static boolean staxAvailable = false;
    private static boolean staxBeaAvailable = false;
    
    static
    {
        try
        {
            // Probing by name turns a missing class into an error that is caught and logged here,
            // so class initialisation does not fail. Catching Throwable also covers
            // NoClassDefFoundError and other linkage errors.
            Class.forName("javax.xml.stream.XMLInputFactory");
            Class.forName("qnext.bo.redirect.logic.protocol.PFCodecXmlStAX");
            staxAvailable = true;
            
            try
            {
                // Checked only after both StAX probes passed, so a BEA parser without the StAX API
                // still leaves both flags false.
                Class.forName("com.bea.xml.stream.MXParserFactory");
                staxBeaAvailable = true;                
            }
            catch (Throwable ex)
            {
                ProtocolLogger.getInstance().warn(ProtocolLogger.LogCategory.GLOBAL, "JVM does not support StAX BEA codec: " + ex, false);
            }
        }
        catch (Throwable ex)
        {
            ProtocolLogger.getInstance().warn(ProtocolLogger.LogCategory.GLOBAL, "JVM does not support StAX codec: " + ex, false);
        }
    }

    
    /**
     * Must stay below the static block. Static initialisers run in text order, so if this were
     * declared earlier it would read both flags as false and always pick SAX numbered.
     */
    public static final CodecType DEFAULT_TYPE = defaultCodecType();
    
    
    public static CodecType defaultCodecType()
    {
        // Example: with the StAX classes present but no BEA parser this gives STAX_NUMBERED; with
        // no StAX API at all it gives SAX_NUMBERED.
        return staxAvailable ? ( staxBeaAvailable ? STAX_BEA_NUMBERED_TYPE : STAX_NUMBERED_TYPE ): SAX_NUMBERED_TYPE;
    }
    
    
    /** 
     * get instance of the default codec
     * @return instance of a codec of the default type
     */
    public static CodecListener createDefaultCodec()
    {
        // createCodec declares CodecException, so a failure to build the default codec is printed
        // and rethrown unchecked. Callers get an IllegalStateException, never null.
        try
        {
            return createCodec( DEFAULT_TYPE );
        }
        catch ( CodecException ex )
        {
            ex.printStackTrace();
            throw new IllegalStateException( ex );
        }        
    }

   
    private static CodecListener createXmlCodec( CodecType codecType )
    {
        return new MessageXmlCodec( codecType );        
    }
    
    private static CodecListener createStaxCodec( CodecType codecType ) throws CodecException
    {
        // Any Throwable from the StaxDecoder constructor, including class loading errors, is
        // wrapped so that callers only ever see CodecException.
        try
        {
            return new StaxDecoder( codecType );
        }
        catch ( Throwable ex )
        {
            throw new CodecException( ex );
        }
    }


    public static CodecListener createCodec( CodecType codecType ) throws CodecException
    {
        CodecListener codecListener;
        // Both aliases delegate to createDefaultCodec, which calls back into createCodec with
        // DEFAULT_TYPE. The recursion ends because defaultCodecType only returns StAX or SAX
        // types.
        if ( XML_TYPE.equals( codecType ) || STAX_TYPE.equals( codecType ))
        {
            codecListener = createDefaultCodec();
        }
        
        else if ( SAX_DEFAULT_TYPE.equals( codecType ) || SAX_NUMBERED_TYPE.equals( codecType ))
        {
            codecListener = createXmlCodec( codecType );
        }
        else if ( STAX_DEFAULT_TYPE.equals( codecType ) || STAX_NUMBERED_TYPE.equals( codecType ))
        {
            codecListener = createStaxCodec( codecType );
        }
        else if ( STAX_BEA_DEFAULT_TYPE.equals( codecType ) || STAX_BEA_NUMBERED_TYPE.equals( codecType ))
        {
            codecListener = createStaxCodec( codecType );
        }
        else if ( CodecType.MIXED_DEFAULT.equals( codecType ))
        {
            // Decoding uses a StAX default decoder and encoding uses a SAX default
            // MessageXmlCodec. The cast requires the StAX codec to be a MessageCodec, otherwise it
            // throws ClassCastException.
            CodecListener textCodec = createStaxCodec( STAX_DEFAULT_TYPE );
            MessageXmlCodec encoder = new MessageXmlCodec( SAX_DEFAULT_TYPE );
            codecListener = new CompositeCodec( (MessageCodec)textCodec, encoder );
        }
        
        
        
        else
        {
            // A null type or any unlisted type ends here. XML_TYPE.equals(null) is false, so a
            // null type does not throw NullPointerException in the earlier tests.
            throw new CodecException( "Unsupported codec type: " + codecType );
        }
        return codecListener;        
    }


}
