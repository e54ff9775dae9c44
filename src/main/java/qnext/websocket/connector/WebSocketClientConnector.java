/*
 * Implements RedirectHandler by sending each serialized request as an HTTP POST to a fixed URL and
 * decoding the reply. process serializes the request through the CodecListener and hands it to
 * postRawRequest. That method posts it with a format query taken from the listener's context and
 * checks the status, and the body is then decoded back into a Request. The HttpClient is built
 * once in the constructor with the proxy, credentials and timeouts, so start and stop have nothing
 * to do.
 */
package qnext.websocket.connector;

import com.zalrelix.http.client.ExchangeResult;
import com.zalrelix.http.client.HttpClient;
import com.zalrelix.util.HexDumper;

import java.io.IOException;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URL;

import qnext.xml.redirect.core.Request;
import qnext.xml.message.CodecListener;
import qnext.xml.message.XmlFormatException;
import qnext.xml.message.XmlParseException;
import qnext.redirect.core.client.ClientException;
import qnext.redirect.core.client.RedirectException;
import qnext.redirect.core.client.RedirectHandler;

public class WebSocketClientConnector implements RedirectHandler {
    public static final String PROTOCOL_NAME = "HTTPSOCKET";
    public static final int CONNECT_TIMEOUT = 12000;
    public static final int READ_TIMEOUT = 12000;
    public static final int HTTP_OK = 200;
    URL url;
    HttpClient httpClient;
    PasswordAuthentication credentials;
    Proxy proxy;
    String userAgent;
    String clientName;
    /**
     * When true, turns on console tracing and very long timeouts.
     */
    private boolean debug;

    public WebSocketClientConnector(URL url, Proxy proxy, PasswordAuthentication credentials, String userAgent, String clientName, boolean debug) {
        this.debug = debug;
        this.url = url;
        this.proxy = proxy;
        this.credentials = credentials;
        this.clientName = clientName;
        this.userAgent = userAgent;

        if (debug) {
            System.out.println("WebSocketClientConnector, creating web socket client connector with infinite timeouts");
            System.out.println("WebSocketClientConnector, using address : " + this.url);
            // Debug mode uses 9999999 ms timeouts, about 2.8 hours, instead of the 12-second
            // defaults.
            this.httpClient = new HttpClient(null, null, 9999999, 9999999, proxy, credentials, userAgent, clientName, debug);
        } else {
            this.httpClient = new HttpClient(null, null, CONNECT_TIMEOUT, READ_TIMEOUT, proxy, credentials, userAgent, clientName, false);
        }
    }

    /**
     * Always ready, since the client opens no connection before the first request.
     */
    public boolean isReady() {
        return true;
    }

    public void start() throws ClientException {
    }

    public void stop() {
    }

    private byte[] postRawRequest(String format, byte[] rawPost) throws ClientException, RedirectException {
        try {
            // For a format X, the text ?format=X is appended directly to the configured URL
            // string.
            URL url = new URL(this.url + "?format=" + format);
            if (debug)
                System.out.println("making raw request via POST to url " + url);
            ExchangeResult result = httpClient.post(url, rawPost, 1, true);

            if (result == null) {
                if (debug)
                    System.out.println("null response in raw request");
                throw new ClientException("null response");
            }

            if (debug)
                System.out.println("got response code " + result.getResponse().getStatusCode());

            // Any status other than 200 becomes a RedirectException that carries the status
            // message and the response body for the caller to inspect.
            if (result.getResponse().getStatusCode() != HTTP_OK) {
                String reason = result.getResponse().getStatusMessage();
                throw new RedirectException(reason, result.getBody());
            }

            return result.getBody();
        } catch (IOException e) {
            if (debug) {
                System.out.println("io exception in raw request : " + e.getMessage());
                e.printStackTrace();
            }
            throw new ClientException("io exception", e);
        } catch (RedirectException e) {
            if (debug)
                System.out.println("redirect exception in raw request");
            throw e;
        } catch (Exception e) {
            if (debug)
                System.out.println("unexpected exception in raw request");
            throw new ClientException("unexpected exception", e);
        }
    }

    public Request process(Request request, CodecListener listener) throws ClientException, RedirectException, XmlFormatException, XmlParseException {
        byte[] rawPost = listener.serialize(request);

        if (debug) {
            String  dump = HexDumper.toPrintable(rawPost);
            System.out.println(dump);
        }
        // The string form of the listener's context names the format sent in the query.
        byte[] rawResponse = postRawRequest(listener.getContext().toString(), rawPost);
        if (debug) {
            String  dump = HexDumper.toPrintable(rawResponse);
            System.out.println(dump);
        }
        // The same listener that serialized the request decodes the response body.
        return listener.decode(rawResponse);

    }

}
