/*
 * Package-private marker interface that adds nothing to ResultProvider.
 */
package qnext.xml.message;

interface CodecMarker extends ResultProvider {

}
