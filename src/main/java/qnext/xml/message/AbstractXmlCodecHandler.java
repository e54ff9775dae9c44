package qnext.xml.message;

import qnext.xml.redirect.core.Request;

/**
 * Adds no behaviour of its own. All arguments pass unchanged to AbstractTagHandler, and the class
 * only adds the CodecMarker type.
 */
abstract class AbstractXmlCodecHandler extends AbstractTagHandler implements CodecMarker
{

    /**
     * constructor
     * @param tagNames names of fields in XML element with short string versions
     * @param version codec version
     * @param mainTagIndex index of the main tag
     * @param itemTagIndex index of the item tag
     * @param transferBean request bean, response bean, etc.
     */
    public AbstractXmlCodecHandler( String[][] tagNames, int version, int mainTagIndex, int itemTagIndex, Request transferBean )
    {
        super( tagNames, version, mainTagIndex, itemTagIndex, transferBean );
    }
}
