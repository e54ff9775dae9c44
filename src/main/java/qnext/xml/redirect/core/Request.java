package qnext.xml.redirect.core;

/**
 * Describes methods and behavior common to all requests.
 *
 */
public interface Request extends Element2 {
}
/*  End Interface Request */
