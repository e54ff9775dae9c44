/*
 * Maps a SetUserDetailsRequest to and from XML. Four integer attributes (OEM, UID, session and
 * private id) are written from the request and read back into it, and the request's user is
 * handled by a nested UserHandler. The parent class calls these hooks, and it uses the DATA_INDEX
 * row to pick out the inner element.
 */
package qnext.xml.message;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

import qnext.xml.redirect.core.ProtocolElement;
import qnext.a.a.b.e.UserTo;
import qnext.a.a.b.request.SetUserDetailsRequest;

final class DeviceInfoCodec extends AbstractXmlCodecHandler {
    /**
     * The row order must match the index constants below, since each constant is passed to getTag;
     * the second row is taken from UserHandler.
     */
    private static final String[][] ATTRIBUTE_NAMES = {
            { "DATA", "DATA" },
            UserHandler.USER_NAMES,
            { "OEM", "OEM" },
            { "UID", "UID" },
            { "SESSION_ID", "SID" },
            { "PRIVATE_ID", "PID" },
    };
    private static final int ROOT_INDEX = 0;
    private static final int DATA_INDEX = 1;
    private static final int OEM_INDEX = 2;
    private static final int UID_INDEX = 3;
    private static final int SESSION_INDEX = 4;
    private static final int PRIVATE_INDEX = 5;

    /**
     * Starts from a new, empty request, which readAttributes and setTarget then fill.
     */
    public DeviceInfoCodec(final int version) {
        this(new SetUserDetailsRequest(), version);
    }

    public DeviceInfoCodec(final SetUserDetailsRequest request, final int version) {
        super(ATTRIBUTE_NAMES, version, ROOT_INDEX, DATA_INDEX, request);
    }

    @Override
    public void writeAttributes(final AttributesImpl attributes) throws XmlFormatException {
        // Each value is read from the target request and written under the tag name at its index.
        XmlHelper.addIntegerAttribute(attributes, getTag(OEM_INDEX), ((SetUserDetailsRequest) getTarget()).getOem());
        XmlHelper.addIntegerAttribute(attributes, getTag(UID_INDEX), (((SetUserDetailsRequest) getTarget()).getUid()));
        XmlHelper.addIntegerAttribute(attributes, getTag(SESSION_INDEX),
                (((SetUserDetailsRequest) getTarget()).getSessionId()));
        XmlHelper.addIntegerAttribute(attributes, getTag(PRIVATE_INDEX),
                (((SetUserDetailsRequest) getTarget()).getPrivateId()));
    }

    @Override
    protected void readAttributes(final Attributes attributes) throws XmlParseException {
        ((SetUserDetailsRequest) getTarget()).setOem(XmlHelper.getInteger(attributes, getTag(OEM_INDEX)));
        ((SetUserDetailsRequest) getTarget()).setUid(XmlHelper.getInteger(attributes, getTag(UID_INDEX)));
        ((SetUserDetailsRequest) getTarget()).setSessionId(XmlHelper.getInteger(attributes, getTag(SESSION_INDEX)));
        ((SetUserDetailsRequest) getTarget()).setPrivateId(XmlHelper.getInteger(attributes, getTag(PRIVATE_INDEX)));
    }

    @Override
    protected TransferableBase createInnerHandler(boolean writeMode, int version) {
        // In write mode a UserHandler holding only the version is returned; otherwise the
        // request's existing user is wrapped, and null is returned when the request has no user.
        if (writeMode) {
            return new UserHandler(version);
        } else {
            return (null != ((SetUserDetailsRequest) getTarget()).getUser()
                    ? new UserHandler(((SetUserDetailsRequest) getTarget()).getUser(), getVersion())
                    : null);
        }
    }

    /**
     * Stores the parsed user in the request rather than replacing the request.
     */
    protected void setEntity(final UserTo entity) {
        ((SetUserDetailsRequest) getTarget()).setUser(entity);
    }

    @Override
    protected void setTarget(final ProtocolElement target) {
        // The parent's target argument is cast to UserTo, so passing any other element type throws
        // ClassCastException.
        setEntity((UserTo) target);
    }

}
