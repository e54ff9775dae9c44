/*
 * Maps a CrcBlockResponse to and from a DATA element that carries its CRC block as one encoded
 * attribute, written with addEncodedAttribute and read back with getEncoded under the same name.
 */
package qnext.xml.message;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

import qnext.protocol.response.CrcBlockResponse;

/**
 * Handle CrcBlockResponse messages.
 * */
final class CrcBlockHandler extends BaseElement
{

   /**
    * Each row gives two spellings of one name, a long form and a short form; row 0 is the data tag
    * and row 1 the CRC block attribute.
    */
   private static final String[][] ATTR_NAMES =
   {
       // DATA - any version
      {"DATA", "DATA"},

      {"CRC_BLOCK", "CB"},
   };

   private static final int DATA_INDEX = 0;

   private static final int CRC_BLOCK_INDEX = 1;

   public CrcBlockHandler ( int version )
   {
      this( new CrcBlockResponse(), version );
   }

   public CrcBlockHandler ( CrcBlockResponse dest, int version )
   {
      super( ATTR_NAMES, version, DATA_INDEX, dest  );
   }

   @Override
   protected void writeAttributes ( AttributesImpl atts )
   throws XmlFormatException
   {
      XmlUtil.addEncodedAttribute ( atts, getAttributeName(CRC_BLOCK_INDEX),  ((CrcBlockResponse) getMessage()).getCrcBlock() );
   }

   @Override
   protected void readAttributes (Attributes atts)
   throws XmlParseException
   {
      ((CrcBlockResponse) getMessage()).setCrcBlock( XmlUtil.getEncoded( atts, getAttributeName(CRC_BLOCK_INDEX)) );
   }

}
