/*
 * Binds a ProxySetResponse, new by default, to the AbstractDataElement handling.
 */
package qnext.xml.message;

import qnext.protocol.response.ProxySetResponse;

final class MessageElement extends AbstractDataElement {

    public MessageElement(int namespace) {
        this(new ProxySetResponse(), namespace);
    }

    public MessageElement(ProxySetResponse message, int namespace) {
        super(namespace, message);
    }

}
