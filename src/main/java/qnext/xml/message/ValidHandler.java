/*
 * Maps a WebSessionValidateResponse onto one DATA element with a single VALID attribute, short
 * name VLD, that holds a boolean. The superclass writes and parses the element and calls the two
 * attribute methods here.
 */
package qnext.xml.message;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

import qnext.protocol.response.WebSessionValidateResponse;

final class ValidHandler extends BaseElement
{

    private static final String[][] tagNames =
    {
        {"DATA","DATA"},
        {"VALID", "VLD"}
    };
    
    private final static int DATA_INDEX = 0;
    private final static int VALID_INDEX = 1;

    public ValidHandler(int version)
    {
        this( new WebSessionValidateResponse(), version );
    }
   
    public ValidHandler(WebSessionValidateResponse webSessionValidateResponse, int version)
    {
        super( tagNames, version, DATA_INDEX, webSessionValidateResponse );
    }
    
    @Override
    protected  void writeAttributes( AttributesImpl attrs ) throws XmlFormatException
    {
        // The flag is written under whichever name getTagName returns for the VALID row, and read
        // back under the same name.
        XmlHelper.addAttribute( attrs, getTagName(VALID_INDEX), ((WebSessionValidateResponse)getTransferBean()).getValid() );    
    }
    
    @Override
    protected  void readAttributes( Attributes attrs )
         throws XmlParseException
    {
        ((WebSessionValidateResponse)getTransferBean()).setValid( XmlHelper.getBoolean( attrs, getTagName(VALID_INDEX) ));
    }    
}
