package qnext.redirect.core.client;

import qnext.xml.redirect.core.Request;
import qnext.xml.message.CodecListener;
import qnext.xml.message.XmlFormatException;
import qnext.xml.message.XmlParseException;

/**
 * RedirectHandler provides an interface to process requests.
 *
 */
public interface RedirectHandler {
    /**
     * Start providing the processing behavior.
     * @throws ClientException the processing cannot be started.
     */
    public void start() throws ClientException;
    /**
     * Stop providing the processing behavior.
     */
    public void stop();
    /**
     * Check if the RedirectHandler is in a state to service requests. 
     * @return true if the RedirectHandler is ready to process actions
     */
    public boolean isReady();
    /**
     * Process a request.
     * @param request the action request
     * @param listener the action progress listener
     * @return the completed request
     * @throws ClientException client error
     * @throws RedirectException the server answered with an error
     */
    public Request process(Request request, CodecListener listener) throws ClientException, RedirectException, XmlFormatException, XmlParseException;
}
