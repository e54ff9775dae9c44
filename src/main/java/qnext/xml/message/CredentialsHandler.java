/*
 * Maps a CreateAccountRequest to and from attributes of a DATA element. OEM is written and read as
 * an integer, while user name, password, reported IP and detected IP travel as plain strings.
 * writeAttributes and readAttributes use the same attribute rows, so a field written by one is
 * read back by the other.
 */
package qnext.xml.message;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

import qnext.a.a.b.request.CreateAccountRequest;

/**
 * Handles CreateAccountRequest messages.
 * */
final class CredentialsHandler extends BaseElement
{

   /**
    * Row order must match the *_INDEX constants below; each row holds a long and a short attribute
    * name, such as USER_NAME and UN.
    */
   private static final String[][] ATTR_NAMES =
   {
       // DATA - any version
      {"DATA", "DATA"},

      { "OEM", "OEM" },             // int
      { "USER_NAME" , "UN" },
      { "PASSWORD" , "PWD" },
      { "REPORTED_IP" , "RIP" },
      { "DETECTED_IP" , "DIP" },
   };

   private static final int DATA_INDEX = 0;

   private static final int OEM_INDEX = 1;
   private static final int USER_NAME_INDEX = 2;
   private static final int PASSWORD_INDEX = 3;
   private static final int REPORTED_IP_INDEX = 4;
   private static final int DETECTED_IP_INDEX = 5;

   /**
    * Starts from an empty request, which readAttributes fills during parsing.
    */
   public CredentialsHandler ( int version )
   {
      this( new CreateAccountRequest(), version );
   }

   public CredentialsHandler ( CreateAccountRequest dest, int version )
   {
      super( ATTR_NAMES, version, DATA_INDEX, dest  );
   }

   @Override
   protected void writeAttributes ( AttributesImpl atts )
   throws XmlFormatException
   {
      // The cast relies on the holder having been built with a CreateAccountRequest, which both
      // constructors ensure.
      XmlUtil.addIntegerAttribute ( atts, getAttributeName(OEM_INDEX),  ((CreateAccountRequest) getMessage()).getOem() );
      XmlUtil.addStringAttribute ( atts, getAttributeName(USER_NAME_INDEX), ((CreateAccountRequest) getMessage()).getUserName() );
      XmlUtil.addStringAttribute ( atts, getAttributeName(PASSWORD_INDEX), ((CreateAccountRequest) getMessage()).getPassword() );
      XmlUtil.addStringAttribute ( atts, getAttributeName(REPORTED_IP_INDEX), ((CreateAccountRequest) getMessage()).getReportedIp() );
      XmlUtil.addStringAttribute ( atts, getAttributeName(DETECTED_IP_INDEX), ((CreateAccountRequest) getMessage()).getDetectedIp() );
   }

   @Override
   protected void readAttributes (Attributes atts)
   throws XmlParseException
   {
      ((CreateAccountRequest) getMessage()).setOem(XmlUtil.getInteger(atts, getAttributeName(OEM_INDEX)));
      ((CreateAccountRequest) getMessage()).setUserName(XmlUtil.getAttribute(atts, getAttributeName(USER_NAME_INDEX)));
      ((CreateAccountRequest) getMessage()).setPassword(XmlUtil.getAttribute(atts, getAttributeName(PASSWORD_INDEX)));
      ((CreateAccountRequest) getMessage()).setReportedIp(XmlUtil.getAttribute(atts, getAttributeName(REPORTED_IP_INDEX)));
      ((CreateAccountRequest) getMessage()).setDetectedIp(XmlUtil.getAttribute(atts, getAttributeName(DETECTED_IP_INDEX)));
   }

}
