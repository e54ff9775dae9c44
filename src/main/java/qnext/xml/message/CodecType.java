/*
 * Defines a fixed set of codec identifiers, each built from an XML prefix, a parser API name, an
 * optional variant and a version number. toString() turns one into a UID string such as
 * "XML_StAX_BEA_1". fromUid() maps such a string back to the matching shared constant by scanning
 * ALL_CODECS. The constructors are private, so the public constants are the only instances, and a
 * parsed UID yields the very same object as the constant.
 */
package qnext.xml.message;

public final class CodecType {
    private final static String XML_NAME = "XML";
    private final static String SAX_NAME = "SAX";
    private final static String  STAX_NAME = "StAX";
    private final static String  MIXED_NAME = "MIXED";
    final static String BEA_NAME = "BEA";
    private final static int DEFAULT_VERSION = 0;
    private final static int ONE_VERSION = 1;
    public final static CodecType  SAX_DEFAULT = new CodecType(XML_NAME, SAX_NAME, DEFAULT_VERSION);
    public final static CodecType  SAX_NUMBERED = new CodecType(XML_NAME, SAX_NAME, ONE_VERSION);
    public final static CodecType  STAX_DEFAULT = new CodecType(XML_NAME, STAX_NAME, DEFAULT_VERSION);
    public final static CodecType  STAX_NUMBERED = new CodecType(XML_NAME, STAX_NAME, ONE_VERSION);
    public final static CodecType  STAX_BEA_DEFAULT = new CodecType(XML_NAME, STAX_NAME, BEA_NAME, DEFAULT_VERSION);
    public final static CodecType  STAX_BEA_NUMBERED = new CodecType(XML_NAME, STAX_NAME, BEA_NAME, ONE_VERSION);
    
    private final static String DOM_NAME = "DOM";
    public final static CodecType  DOM_DEFAULT = new CodecType(XML_NAME, DOM_NAME, DEFAULT_VERSION);
    public final static CodecType  DOM_NUMBERED = new CodecType(XML_NAME, DOM_NAME, ONE_VERSION);
    
    public final static CodecType  MIXED_DEFAULT = new CodecType(XML_NAME, MIXED_NAME, DEFAULT_VERSION);
    
    /**
     * Lookup table for fromUid; a constant left out of it can never be parsed back from its UID.
     * The nine UIDs listed here are all distinct, so their order only affects how long the scan
     * takes.
     */
    private final static CodecType [] ALL_CODECS = {
        DOM_DEFAULT, 
        DOM_NUMBERED,
        SAX_DEFAULT,
        SAX_NUMBERED,
        STAX_DEFAULT,
        STAX_NUMBERED, 
        STAX_BEA_DEFAULT,
        STAX_BEA_NUMBERED,
        MIXED_DEFAULT
    };

    private final String xmlPrefix;
    private final String api;
    private final String variant;
    private final int version;

    /**
     * Uses an empty variant, which toString() omits and equals() still compares, so variant is
     * never null for any instance.
     */
    private CodecType(String xmlPrefix, String  api, int version) {
            this(xmlPrefix, api, "", version);
    }

    private CodecType(String xmlPrefix, String  api, String variant, int version) {             
        this.xmlPrefix = xmlPrefix;
        this.api = api;
        this.variant = variant;
        this.version = version;
    }

    final boolean isSax() {
            return SAX_NAME.equals(api);
    }

    /**
     * True for all four StAX constants, including the BEA variants, because only api is checked.
     */
    final boolean isStax() {
            return STAX_NAME.equals(api);
    }

    final String getVariant() {
        return variant; 
    }

    public final boolean isXml() {
        return XML_NAME.equals(xmlPrefix);
    }

    public final int getVersion() {
            return version;
    }

    /**
     * Two instances are equal when all four fields match. A String argument is compared against
     * toString(), so "XML_SAX_1" equals SAX_NUMBERED; fromUid depends on this branch.
     */
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof CodecType) {
            CodecType encoding = (CodecType)obj;
            return (this.version == encoding.version &&
                    this.api.equals(encoding.api) &&
                    this.variant.equals(encoding.variant) &&
                    this.xmlPrefix.equals(encoding.xmlPrefix));
        }
        if (obj instanceof String) {
           return toString().equals(obj);
        }
        return false;
    }

    /**
     * Returns string UID for current encoding instance
     * @return
     *          Uid string
     */
    public String toString() {
        // Variant and version parts appear only when the variant is non-empty or the version is
        // above zero. SAX_DEFAULT gives "XML_SAX", DOM_NUMBERED gives "XML_DOM_1" and
        // STAX_BEA_NUMBERED gives "XML_StAX_BEA_1".
        return this.xmlPrefix + "_" + this.api + (variant.length() > 0 ? "_" + variant : "")
                + (this.version > 0 ? "_" + this.version : "");
    }

    /**
     * Parses string for codec UID
     * @param uid
     *              The UID to parse
     * @return 
     *              Codec uid during parsing
     * @throws CodecException
     *              In case of errors during parsing
     * @throws NullPointerException
     *              When  given uid is null
     */
    public static CodecType fromUid(String uid) throws CodecException, NullPointerException {
        if (null == uid) throw new NullPointerException("codec uid");
           // Matching is exact and case-sensitive, so "xml_sax" finds nothing and ends in
           // CodecException.
           for (int index = 0; index < ALL_CODECS.length; index++) {
              CodecType coded =  ALL_CODECS[index];
              if (coded.equals(uid)) {
                  return coded;
              }
           }
        throw new CodecException("Unknown string codec UID: " + uid); 
    }
}
