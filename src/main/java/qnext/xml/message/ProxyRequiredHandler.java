/*
 * Maps a ProxyTestResponse to and from a DATA element whose single boolean attribute records
 * whether a proxy is required, written with addBooleanAttribute and read with getBoolean under the
 * same name.
 */
package qnext.xml.message;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

import qnext.protocol.response.ProxyTestResponse;

/**
 * Handles ProxyTestResponse messages.
 */
final class ProxyRequiredHandler extends BaseElement
{

   /**
    * Row 0 names the data tag and row 1 the flag attribute, in a long (PROXY_REQUIRED) and a short
    * (PR) spelling.
    */
   private static final String[][] ATTR_NAMES =
   {
       // DATA - any version
       {"DATA", "DATA"},

       {"PROXY_REQUIRED", "PR"},
   };

   private static final int DATA_INDEX = 0;
   private static final int PROXY_REQUIRED_INDEX = 1;

   public ProxyRequiredHandler ( int version )
   {
      this( new ProxyTestResponse(), version );
   }

   public ProxyRequiredHandler ( ProxyTestResponse dest, int version )
   {
      super( ATTR_NAMES, version, DATA_INDEX, dest  );
   }

   @Override
   protected void writeAttributes ( AttributesImpl atts )
   throws XmlFormatException
   {
      XmlUtil.addBooleanAttribute( atts,getAttributeName(PROXY_REQUIRED_INDEX), ((ProxyTestResponse) getMessage()).getProxyRequired() );
   }

   @Override
   protected void readAttributes (Attributes atts)
   throws XmlParseException
   {
        ((ProxyTestResponse) getMessage()).setProxyRequired( XmlUtil.getBoolean(atts,getAttributeName(PROXY_REQUIRED_INDEX)) );
   }

}
