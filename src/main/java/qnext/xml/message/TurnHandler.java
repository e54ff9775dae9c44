/*
 * Maps an UnregisterResourceResponse onto one DATA element whose single TUR attribute holds the
 * total number of unregistered resources as an integer. writeAttributes and readAttributes are the
 * only message-specific logic, and the superclass calls both.
 */
package qnext.xml.message;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

import qnext.protocol.response.UnregisterResourceResponse;

final class TurnHandler extends BaseElement
{

    private static final String[][] tagNames =
    {
        {"DATA","DATA"},
        {"TUR", "TUR"}
    };
    
    private final static int DATA_INDEX = 0;
    private final static int TUR_INDEX = 1;

    public TurnHandler(int version)
    {
        this( new UnregisterResourceResponse(), version );
    }
   
    public TurnHandler(UnregisterResourceResponse unregisterResourceResponse, int version)
    {
        // DATA is the main element, and no nested elements are involved.
        super( tagNames, version, DATA_INDEX, unregisterResourceResponse );
    }
    
    
    @Override
    protected  void writeAttributes( AttributesImpl attrs ) throws XmlFormatException
    {
        XmlHelper.addAttribute( attrs, getTagName(TUR_INDEX), ((UnregisterResourceResponse)getTransferBean()).getTotalUnregistered() );    
    }
    
    @Override
    protected  void readAttributes( Attributes attrs )
         throws XmlParseException
    {
        ((UnregisterResourceResponse)getTransferBean()).setTotalUnregistered( XmlHelper.getInteger( attrs, getTagName(TUR_INDEX) ));
    }
}
