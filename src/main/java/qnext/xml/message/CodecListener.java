/*
 * Joins MessageCodec, BinaryMessage and Named into one interface with no members of its own.
 */
package qnext.xml.message;

public interface CodecListener extends MessageCodec, BinaryMessage, Named {

}
