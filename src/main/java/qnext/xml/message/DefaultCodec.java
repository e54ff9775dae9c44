/*
 * Binds a SetUserDetailsResponse to AbstractDataElement; the one-argument constructor starts from
 * an empty response.
 */
package qnext.xml.message;

import qnext.protocol.response.SetUserDetailsResponse;

/**
 * Parser class for set user details response
 */
final class DefaultCodec extends AbstractDataElement {

    public DefaultCodec(int VERSION) {
        this(new SetUserDetailsResponse(), VERSION);
    }

    public DefaultCodec(SetUserDetailsResponse entity, int VERSION) {
        super(VERSION, entity);
    }
}
