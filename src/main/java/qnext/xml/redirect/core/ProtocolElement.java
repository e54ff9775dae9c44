package qnext.xml.redirect.core;

/**
 * Marker interface for elements.
 *
 */
public interface ProtocolElement {

}
