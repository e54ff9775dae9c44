package qnext.xml.redirect.core;

/**
 * Describes methods and behavior common to all requests.
 *
 */
public interface Request extends ProtocolElement {
}
/*  End Interface Request */
