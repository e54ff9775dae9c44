package qnext.xml.message;

/**
 * XML handler of protocol messages.
 */
public interface ProtocolMessage extends XmlMessage, ElementHandler {

}
