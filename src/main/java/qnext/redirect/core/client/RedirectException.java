package qnext.redirect.core.client;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import qnext.xml.redirect.ActionHandler;
import qnext.xml.redirect.BaseRedirectException;

/**
 * The redirect server answered with an HTTP status other than 200. The reply body holds the
 * server error as one element, UTF-8:
 * <pre>
 * &lt;ERROR CODE="-2001" MSG="unknown user" DETAIL="..."/&gt;
 * </pre>
 * A body that cannot be read this way leaves the server error, message and detail null, and
 * RedirectClient then reports a generic failure.
 */
public class RedirectException extends BaseRedirectException {
    public static final String ERROR_TAG = "ERROR";
    public static final String CODE_ATTRIBUTE = "CODE";
    public static final String MESSAGE_ATTRIBUTE = "MSG";
    public static final String DETAIL_ATTRIBUTE = "DETAIL";

    private final byte[] responseBody;
    private ActionHandler serverError;
    private String errorMessage;
    private String errorDetail;

    public RedirectException(String reason, byte[] responseBody) {
        super(reason);
        this.responseBody = responseBody;
        decodeBody();
    }

    private void decodeBody() {
        if (null == responseBody || 0 == responseBody.length) {
            return;
        }
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            factory.newSAXParser().parse(new ByteArrayInputStream(responseBody), new DefaultHandler() {
                public void startElement(String uri, String localName, String qName, Attributes atts) {
                    if (ERROR_TAG.equals(qName) && null == serverError) {
                        String code = atts.getValue(CODE_ATTRIBUTE);
                        errorMessage = atts.getValue(MESSAGE_ATTRIBUTE);
                        errorDetail = atts.getValue(DETAIL_ATTRIBUTE);
                        if (null != code && null != errorMessage) {
                            serverError = new ActionHandler(Integer.parseInt(code.trim()), errorMessage);
                        }
                    }
                }
            });
        } catch (Exception e) {
            // not a server error body: leave the parts unset
            serverError = null;
            errorMessage = null;
            errorDetail = null;
        }
    }

    /**
     * @return the server error with its code, or null if the body did not hold one
     */
    public ActionHandler getServerError() {
        return serverError;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getErrorDetail() {
        return errorDetail;
    }
}
