/*
 * Converts protocol request and response objects into XML byte packets and back, using a
 * replaceable codec type as the shared context. Encoding tests the message's runtime class against
 * 24 request and 24 response classes, picks a matching handler and a message-type name, and hands
 * all three to the subclass's encodeMessage. Decoding passes the raw packet to the subclass's
 * decodeMessage, and createPacket gives subclasses the reverse mapping from a type name read off
 * the wire to an empty handler for a given version. The current codec type is the one piece of
 * mutable state: serialize reads it on every call and switchCodec may replace it. Optional XML
 * logging is decided once, when the class is loaded.
 */
package qnext.xml.message;

import java.io.UnsupportedEncodingException;

import qnext.xml.redirect.core.Request;
import qnext.a.a.b.request.CrcBlockRequest;
import qnext.a.a.b.request.CreateAccountRequest;
import qnext.a.a.b.request.GetProxiesRequest;
import qnext.a.a.b.request.GetUserNamesRequest;
import qnext.a.a.b.request.GetUserValuesRequest;
import qnext.a.a.b.request.GetWebmailContactsRequest;
import qnext.a.a.b.request.LocateResourceRequest;
import qnext.a.a.b.request.LoginAccountRequest;
import qnext.a.a.b.request.LogoutAccountRequest;
import qnext.a.a.b.request.ProxySetRequest;
import qnext.a.a.b.request.ProxyTestRequest;
import qnext.a.a.b.request.RegisterResourceRequest;
import qnext.a.a.b.request.SearchResourceRequest;
import qnext.a.a.b.request.SearchUsersRequest;
import qnext.a.a.b.request.SendFeedbackRequest;
import qnext.a.a.b.request.SendStockMessageRequest;
import qnext.a.a.b.request.SetUserDetailsRequest;
import qnext.a.a.b.request.SetUserValuesRequest;
import qnext.a.a.b.request.UnregisterResourceRequest;
import qnext.a.a.b.request.UrlListRequest;
import qnext.a.a.b.request.UserRedirectRequest;
import qnext.a.a.b.request.UserValidateRequest;
import qnext.a.a.b.request.VersionListRequest;
import qnext.a.a.b.request.WebSessionValidateRequest;
import qnext.logging.CodecStats;
import qnext.logging.ProtocolLogger;
import qnext.logging.ProtocolLogger.LogCategory;
import qnext.protocol.response.CreateAccountResponse;
import qnext.protocol.response.CrcBlockResponse;
import qnext.protocol.response.GetProxiesResponse;
import qnext.protocol.response.GetUserNamesResponse;
import qnext.protocol.response.GetUserValuesResponse;
import qnext.protocol.response.GetWebmailContactsResponse;
import qnext.protocol.response.LocateResourceResponse;
import qnext.protocol.response.LoginAccountResponse;
import qnext.protocol.response.LogoutAccountResponse;
import qnext.protocol.response.ProxySetResponse;
import qnext.protocol.response.ProxyTestResponse;
import qnext.protocol.response.RegisterResourceResponse;
import qnext.protocol.response.SearchResourceResponse;
import qnext.protocol.response.SearchUsersResponse;
import qnext.protocol.response.SendFeedbackResponse;
import qnext.protocol.response.SendStockMessageResponse;
import qnext.protocol.response.SetUserDetailsResponse;
import qnext.protocol.response.SetUserValuesResponse;
import qnext.protocol.response.UnregisterResourceResponse;
import qnext.protocol.response.UrlListResponse;
import qnext.protocol.response.UserRedirectResponse;
import qnext.protocol.response.UserValidateResponse;
import qnext.protocol.response.VersionListResponse;
import qnext.protocol.response.WebSessionValidateResponse;

/**
 * Subclasses supply the parsing and writing through decodeMessage and encodeMessage, while this
 * class owns the choice of handler and type name, so both directions agree on the wire names. The
 * constructor is protected, so instances exist only as subclasses.
 */
abstract class XmlMessageCodec implements CodecListener {
    /**
     * Read once when the class is initialised and never re-read, so turning the CODEC_XML category
     * on or off afterwards has no effect on decode or encode logging here.
     */
    protected final static boolean XML_LOGGING_ENABLED = ProtocolLogger.isEnabled(LogCategory.CODEC_XML);

    private static final boolean VERBOSE_TRACE = false;

    /**
     * Package-visible element and attribute names, so other code in this package can build and
     * read the same XML layout. Nothing in this class reads them.
     */
    static final String ROOT_ELEMENT = "QNEXT";

    static final String MSG_NAME_ATTRIBUTE = "MSG_NAME";
    static final String DATA_ELEMENT = "DATA";
    static final String VERSION_ATTRIBUTE = "VER";

    /**
     * Wire names for requests. Each string is used both in encodeWithCodec and in createPacket, so
     * editing one constant changes the name written and the name accepted together. Renaming only
     * the literal on one side would make decoding fail with an unknown-packet error.
     */
    private static final String CRC_BLOCK_REQUEST_TYPE = "CRC_BLOCK_REQUEST";
    private static final String CREATE_ACCOUNT_REQUEST_TYPE = "CREATE_ACCOUNT_REQUEST";
    private static final String GET_PROXIES_REQUEST_TYPE = "GET_PROXIES_REQUEST";
    private static final String GET_USER_NAMES_REQUEST_TYPE = "GET_USER_NAMES_REQUEST";
    private static final String GET_USER_VALUES_REQUEST_TYPE = "GET_USER_VALUES_REQUEST";
    private static final String GET_WEBMAIL_CONTACTS_REQUEST_TYPE = "GET_WEBMAIL_CONTACTS_REQUEST";
    private static final String LOGIN_ACCOUNT_REQUEST_TYPE = "LOGIN_ACCOUNT_REQUEST";
    private static final String LOGOUT_ACCOUNT_REQUEST_TYPE = "LOGOUT_ACCOUNT_REQUEST";
    private static final String PROXY_SET_REQUEST_TYPE = "PROXY_SET_REQUEST";
    private static final String PROXY_TEST_REQUEST_TYPE = "PROXY_TEST_REQUEST";
    private static final String SEARCH_USERS_REQUEST_TYPE = "SEARCH_USERS_REQUEST";
    private static final String SEND_FEEDBACK_REQUEST_TYPE = "SEND_FEEDBACK_REQUEST";
    private static final String SEND_STOCK_MESSAGE_REQUEST_TYPE = "SEND_STOCK_MESSAGE_REQUEST";
    private static final String SET_USER_DETAILS_REQUEST_TYPE = "SET_USER_DETAILS_REQUEST";
    private static final String SET_USER_VALUES_REQUEST_TYPE = "SET_USER_VALUES_REQUEST";
    private static final String URL_LIST_REQUEST_TYPE = "URL_LIST_REQUEST";
    private static final String USER_REDIRECT_REQUEST_TYPE = "USER_REDIRECT_REQUEST";
    private static final String USER_VALIDATE_REQUEST_TYPE = "USER_VALIDATE_REQUEST";
    private static final String VERSION_LIST_REQUEST_TYPE = "VERSION_LIST_REQUEST";
    private static final String WEB_SESSION_VALIDATE_REQUEST_TYPE = "WEB_SESSION_VALIDATE_REQUEST";

    /**
     * Resource request names sit in a separate group but follow the same rule: the encode chain
     * and the decode chain must both refer to them.
     */
    private static final String REGISTER_RESOURCE_REQUEST_TYPE = "REGISTER_RESOURCE_REQUEST";
    private static final String UNREGISTER_RESOURCE_REQUEST_TYPE = "UNREGISTER_RESOURCE_REQUEST";
    private static final String LOCATE_RESOURCE_REQUEST_TYPE = "LOCATE_RESOURCE_REQUEST";
    private static final String SEARCH_RESOURCE_REQUEST_TYPE = "SEARCH_RESOURCE_REQUEST";

    /**
     * Wire names for responses, shared in the same way between encoding and decoding. They are
     * exact, case-sensitive strings compared with equals.
     */
    private static final String CRC_BLOCK_RESPONSE_TYPE = "CRC_BLOCK_RESPONSE";
    private static final String CREATE_ACCOUNT_RESPONSE_TYPE = "CREATE_ACCOUNT_RESPONSE";
    private static final String GET_PROXIES_RESPONSE_TYPE = "GET_PROXIES_RESPONSE";
    private static final String GET_USER_NAMES_RESPONSE_TYPE = "GET_USER_NAMES_RESPONSE";
    private static final String GET_USER_VALUES_RESPONSE_TYPE = "GET_USER_VALUES_RESPONSE";
    private static final String GET_WEBMAIL_CONTACTS_RESPONSE_TYPE = "GET_WEBMAIL_CONTACTS_RESPONSE";
    private static final String LOGIN_ACCOUNT_RESPONSE_TYPE = "LOGIN_ACCOUNT_RESPONSE";
    private static final String LOGOUT_ACCOUNT_RESPONSE_TYPE = "LOGOUT_ACCOUNT_RESPONSE";
    private static final String PROXY_SET_RESPONSE_TYPE = "PROXY_SET_RESPONSE";
    private static final String PROXY_TEST_RESPONSE_TYPE = "PROXY_TEST_RESPONSE";
    private static final String SEARCH_USERS_RESPONSE_TYPE = "SEARCH_USERS_RESPONSE";
    private static final String SEND_FEEDBACK_RESPONSE_TYPE = "SEND_FEEDBACK_RESPONSE";
    private static final String SEND_STOCK_MESSAGE_RESPONSE_TYPE = "SEND_STOCK_MESSAGE_RESPONSE";
    private static final String SET_USER_DETAILS_RESPONSE_TYPE = "SET_USER_DETAILS_RESPONSE";
    private static final String SET_USER_VALUES_RESPONSE_TYPE = "SET_USER_VALUES_RESPONSE";
    private static final String URL_LIST_RESPONSE_TYPE = "URL_LIST_RESPONSE";
    private static final String USER_REDIRECT_RESPONSE_TYPE = "USER_REDIRECT_RESPONSE";
    private static final String USER_VALIDATE_RESPONSE_TYPE = "USER_VALIDATE_RESPONSE";
    private static final String VERSION_LIST_RESPONSE_TYPE = "VERSION_LIST_RESPONSE";
    private static final String WEB_SESSION_VALIDATE_RESPONSE_TYPE = "WEB_SESSION_VALIDATE_RESPONSE";

    private static final String REGISTER_RESOURCE_RESPONSE_TYPE = "REGISTER_RESOURCE_RESPONSE";
    private static final String UNREGISTER_RESOURCE_RESPONSE_TYPE = "UNREGISTER_RESOURCE_RESPONSE";
    private static final String LOCATE_RESOURCE_RESPONSE_TYPE = "LOCATE_RESOURCE_RESPONSE";
    private static final String SEARCH_RESOURCE_RESPONSE_TYPE = "SEARCH_RESOURCE_RESPONSE";

    /**
     * Not final because switchCodec swaps in a different codec type. Every later serialize,
     * getContext and toString call sees the replacement.
     */
    private CodecType codec;
    private final CodecStats statistics;

    /**
     * The given type becomes the starting context. A null type is stored as is and only fails
     * later, with a NullPointerException, at the first serialize, switchCodec or toString call
     * that dereferences it.
     */
    protected XmlMessageCodec(final CodecType codecType) {
        this.codec = codecType;
        this.statistics = null;
    }

    /**
     * Returns the context as it is now, which can differ from the constructor argument once
     * switchCodec has run.
     */
    public final CodecType getContext() {
        return codec;
    }

    /**
     * Decodes one complete packet into a request or response. A null result from decodeMessage is
     * turned into an unchecked IllegalStateException rather than a XmlParseException. That exception
     * message carries only the packet length, not the content.
     */
    public final Request decode(final byte[] packet)
        throws XmlParseException
    {
        long begin = 0;
        // The packet is turned into text only for the log line. UTF-8 support is required on every
        // Java platform, so the empty catch does not run in practice. A null packet fails here
        // with a NullPointerException when logging is on, before the subclass sees it.
        if (XML_LOGGING_ENABLED) {
            try {
                final String message = new String(packet, "UTF-8");
                final ProtocolLogger logger = ProtocolLogger.getInstance();
                logger.info(LogCategory.CODEC_XML, "Decode XML " + message);
            }
            catch (final UnsupportedEncodingException e) {
            }
        }
        // The packet goes to the subclass unchanged. A XmlParseException from decodeMessage passes
        // straight to the caller, and then the second log line is not written.
        final Request result = decodeMessage(packet);
        // The null check turns a missing result into an unchecked exception. Callers therefore
        // only get a non-null Request or an exception. The message includes packet.length, so a
        // zero-length packet reports as "[0]".
        if (null == result) {
            throw new IllegalStateException("Invalid decoded message [" + packet.length + "]");
        }
        // This logs the decoded object through its toString, not the raw bytes. With logging on,
        // one successful decode produces two lines: the raw text first, then the result.
        if (XML_LOGGING_ENABLED) {
            final ProtocolLogger logger = ProtocolLogger.getInstance();
            logger.info(LogCategory.CODEC_XML, "Decode message: " + result);
        }

        return result;
    }

    /**
     * Serializes message.
     * Uses current codec context
     *
     * @param message The source message
     * @return The serialized message
     * @throws XmlFormatException If any internal error happen while writing
     */
    public final byte[] serialize(final Request message)
        throws XmlFormatException
    {
        // The context is read at the time of the call. A switchCodec call between two serialize
        // calls changes the version handed to the handlers for the second one.
        return encodeWithCodec(message, getContext());
    }

    /**
     * Builds the handler and type name for the message, delegates the byte writing, and then
     * checks the result. The codec parameter, not the field, supplies the version, so every branch
     * uses the same version value.
     */
    private byte[] encodeWithCodec(final Request message,
                                   final CodecType codec)
        throws XmlFormatException
    {
        long fullTime = 0;
        byte[] encoded;
        CodecMarker codecHandler;
        String type;
        // Only XML codec types are handled. Any other type skips the whole dispatch and ends in
        // the IllegalStateException below, even for a known message class.
        if (codec.isXml()) {
            // Branches are tested top to bottom and the first instanceof match wins. If one
            // message class ever extends another, the subclass must be tested before its parent,
            // or it will be encoded with the parent's handler and type name. A null message
            // matches none of them and reaches the final else as "Unknown message: null".
            if (message instanceof CrcBlockRequest) {
                // Every branch follows the same pattern: wrap the message in its handler together
                // with codec.getVersion(), and record the matching type constant. The handler
                // class here must be the same one createPacket builds for that type name.
                codecHandler = new JarInfoMessage((CrcBlockRequest) message, codec.getVersion());
                type = CRC_BLOCK_REQUEST_TYPE;
            }
            else if (message instanceof CreateAccountRequest) {
                codecHandler = new CredentialsHandler((CreateAccountRequest) message, codec.getVersion());
                type = CREATE_ACCOUNT_REQUEST_TYPE;
            }
            else if (message instanceof GetProxiesRequest) {
                codecHandler = new ProxyHandler((GetProxiesRequest) message, codec.getVersion());
                type = GET_PROXIES_REQUEST_TYPE;
            }
            else if (message instanceof GetUserNamesRequest) {
                codecHandler = new UidListHandler((GetUserNamesRequest) message, codec.getVersion());
                type = GET_USER_NAMES_REQUEST_TYPE;
            }
            else if (message instanceof GetUserValuesRequest) {
                codecHandler = new ValueKeysCodec((GetUserValuesRequest) message, codec.getVersion());
                type = GET_USER_VALUES_REQUEST_TYPE;
            }
            else if (message instanceof GetWebmailContactsRequest) {
                codecHandler = new LoginHandler((GetWebmailContactsRequest) message, codec.getVersion());
                type = GET_WEBMAIL_CONTACTS_REQUEST_TYPE;
            }
            else if (message instanceof LoginAccountRequest) {
                codecHandler = new UserValuesMessage((LoginAccountRequest) message, codec.getVersion());
                type = LOGIN_ACCOUNT_REQUEST_TYPE;
            }
            else if (message instanceof LogoutAccountRequest) {
                codecHandler = new DeviceIdElement((LogoutAccountRequest) message, codec.getVersion());
                type = LOGOUT_ACCOUNT_REQUEST_TYPE;
            }
            else if (message instanceof ProxySetRequest) {
                codecHandler = new ProxySessionMessage((ProxySetRequest) message, codec.getVersion());
                type = PROXY_SET_REQUEST_TYPE;
            }
            else if (message instanceof ProxyTestRequest) {
                codecHandler = new IntrusionEvent((ProxyTestRequest) message, codec.getVersion());
                type = PROXY_TEST_REQUEST_TYPE;
            }
            else if (message instanceof SearchUsersRequest) {
                codecHandler = new SearchItemsHandler((SearchUsersRequest) message, codec.getVersion());
                type = SEARCH_USERS_REQUEST_TYPE;
            }
            else if (message instanceof SendFeedbackRequest) {
                codecHandler = new FeedbackHandler((SendFeedbackRequest) message, codec.getVersion());
                type = SEND_FEEDBACK_REQUEST_TYPE;
            }
            else if (message instanceof SendStockMessageRequest) {
                codecHandler = new TriggerMessage((SendStockMessageRequest) message, codec.getVersion());
                type = SEND_STOCK_MESSAGE_REQUEST_TYPE;
            }
            else if (message instanceof SetUserDetailsRequest) {
                codecHandler = new DeviceInfoCodec((SetUserDetailsRequest) message, codec.getVersion());
                type = SET_USER_DETAILS_REQUEST_TYPE;
            }
            else if (message instanceof SetUserValuesRequest) {
                codecHandler = new UserValuesHandler((SetUserValuesRequest) message, codec.getVersion());
                type = SET_USER_VALUES_REQUEST_TYPE;
            }
            else if (message instanceof UrlListRequest) {
                codecHandler = new OemMessage((UrlListRequest) message, codec.getVersion());
                type = URL_LIST_REQUEST_TYPE;
            }
            else if (message instanceof UserRedirectRequest) {
                codecHandler = new UidListElement((UserRedirectRequest) message, codec.getVersion());
                type = USER_REDIRECT_REQUEST_TYPE;
            }
            else if (message instanceof UserValidateRequest) {
                codecHandler = new UsersOemCodec((UserValidateRequest) message, codec.getVersion());
                type = USER_VALIDATE_REQUEST_TYPE;
            }
            else if (message instanceof VersionListRequest) {
                codecHandler = new OsInfoElement((VersionListRequest) message, codec.getVersion());
                type = VERSION_LIST_REQUEST_TYPE;
            }
            else if (message instanceof WebSessionValidateRequest) {
                codecHandler = new WebSessionHandler((WebSessionValidateRequest) message, codec.getVersion());
                type = WEB_SESSION_VALIDATE_REQUEST_TYPE;
            }
            else if (message instanceof RegisterResourceRequest) {
                codecHandler = new ServiceSessionHandler((RegisterResourceRequest) message, codec.getVersion());
                type = REGISTER_RESOURCE_REQUEST_TYPE;
            }
            else if (message instanceof UnregisterResourceRequest) {
                codecHandler = new GlResListHandler((UnregisterResourceRequest) message, codec.getVersion());
                type = UNREGISTER_RESOURCE_REQUEST_TYPE;
            }
            else if (message instanceof LocateResourceRequest) {
                codecHandler = new AuthRequestElement((LocateResourceRequest) message, codec.getVersion());
                type = LOCATE_RESOURCE_REQUEST_TYPE;
            }
            else if (message instanceof SearchResourceRequest) {
                codecHandler = new ProfileElement((SearchResourceRequest) message, codec.getVersion());
                type = SEARCH_RESOURCE_REQUEST_TYPE;
            }
            else if (message instanceof CrcBlockResponse) {
                codecHandler = new CrcBlockHandler((CrcBlockResponse) message, codec.getVersion());
                type = CRC_BLOCK_RESPONSE_TYPE;
            }
            else if (message instanceof CreateAccountResponse) {
                codecHandler = new UidElement((CreateAccountResponse) message, codec.getVersion());
                type = CREATE_ACCOUNT_RESPONSE_TYPE;
            }
            else if (message instanceof GetProxiesResponse) {
                codecHandler = new UsersRequest((GetProxiesResponse) message, codec.getVersion());
                type = GET_PROXIES_RESPONSE_TYPE;
            }
            else if (message instanceof GetUserNamesResponse) {
                codecHandler = new UsersHandler((GetUserNamesResponse) message, codec.getVersion());
                type = GET_USER_NAMES_RESPONSE_TYPE;
            }
            else if (message instanceof GetUserValuesResponse) {
                codecHandler = new UserValuesCodec((GetUserValuesResponse) message, codec.getVersion());
                type = GET_USER_VALUES_RESPONSE_TYPE;
            }
            else if (message instanceof GetWebmailContactsResponse) {
                codecHandler = new UsersElement((GetWebmailContactsResponse) message, codec.getVersion());
                type = GET_WEBMAIL_CONTACTS_RESPONSE_TYPE;
            }
            else if (message instanceof LoginAccountResponse) {
                codecHandler = new SessionHandler((LoginAccountResponse) message, codec.getVersion());
                type = LOGIN_ACCOUNT_RESPONSE_TYPE;
            }
            else if (message instanceof LogoutAccountResponse) {
                codecHandler = new DefaultDataElement((LogoutAccountResponse) message, codec.getVersion());
                type = LOGOUT_ACCOUNT_RESPONSE_TYPE;
            }
            else if (message instanceof ProxySetResponse) {
                codecHandler = new MessageElement((ProxySetResponse) message, codec.getVersion());
                type = PROXY_SET_RESPONSE_TYPE;
            }
            else if (message instanceof ProxyTestResponse) {
                codecHandler = new ProxyRequiredHandler((ProxyTestResponse) message, codec.getVersion());
                type = PROXY_TEST_RESPONSE_TYPE;
            }
            else if (message instanceof SearchUsersResponse) {
                codecHandler = new UsersCodec((SearchUsersResponse) message, codec.getVersion());
                type = SEARCH_USERS_RESPONSE_TYPE;
            }
            else if (message instanceof SendFeedbackResponse) {
                codecHandler = new ConnectionHandler((SendFeedbackResponse) message, codec.getVersion());
                type = SEND_FEEDBACK_RESPONSE_TYPE;
            }
            else if (message instanceof SendStockMessageResponse) {
                codecHandler = new BasicHandler((SendStockMessageResponse) message, codec.getVersion());
                type = SEND_STOCK_MESSAGE_RESPONSE_TYPE;
            }
            else if (message instanceof SetUserDetailsResponse) {
                codecHandler = new DefaultCodec((SetUserDetailsResponse) message, codec.getVersion());
                type = SET_USER_DETAILS_RESPONSE_TYPE;
            }
            else if (message instanceof SetUserValuesResponse) {
                codecHandler = new StatusHandler((SetUserValuesResponse) message, codec.getVersion());
                type = SET_USER_VALUES_RESPONSE_TYPE;
            }
            else if (message instanceof UrlListResponse) {
                codecHandler = new UpdateServersCodec((UrlListResponse) message, codec.getVersion());
                type = URL_LIST_RESPONSE_TYPE;
            }
            else if (message instanceof UserRedirectResponse) {
                codecHandler = new ServerStatusHandler((UserRedirectResponse) message, codec.getVersion());
                type = USER_REDIRECT_RESPONSE_TYPE;
            }
            else if (message instanceof UserValidateResponse) {
                codecHandler = new UsersResponse((UserValidateResponse) message, codec.getVersion());
                type = USER_VALIDATE_RESPONSE_TYPE;
            }
            else if (message instanceof VersionListResponse) {
                codecHandler = new JarsHandler((VersionListResponse) message, codec.getVersion());
                type = VERSION_LIST_RESPONSE_TYPE;
            }
            else if (message instanceof WebSessionValidateResponse) {
                codecHandler = new ValidHandler((WebSessionValidateResponse) message, codec.getVersion());
                type = WEB_SESSION_VALIDATE_RESPONSE_TYPE;
            }
            else if (message instanceof RegisterResourceResponse) {
                codecHandler = new ResourceListRequest((RegisterResourceResponse) message, codec.getVersion());
                type = REGISTER_RESOURCE_RESPONSE_TYPE;
            }
            else if (message instanceof UnregisterResourceResponse) {
                codecHandler = new TurnHandler((UnregisterResourceResponse) message, codec.getVersion());
                type = UNREGISTER_RESOURCE_RESPONSE_TYPE;
            }
            else if (message instanceof LocateResourceResponse) {
                codecHandler = new LocateResourceResponseHandler((LocateResourceResponse) message, codec.getVersion());
                type = LOCATE_RESOURCE_RESPONSE_TYPE;
            }
            else if (message instanceof SearchResourceResponse) {
                codecHandler = new ResourceListHandler((SearchResourceResponse) message, codec.getVersion());
                type = SEARCH_RESOURCE_RESPONSE_TYPE;
            }
            else {
                // An unrecognised message class is reported as the checked XmlFormatException. The
                // failures after encodeMessage below are unchecked and will bypass callers that
                // catch only XmlFormatException.
                throw new XmlFormatException("Unknown message: " + message);
            }
            // The subclass receives the original message, the wire type name and the handler that
            // already wraps the message with the chosen version.
            encoded = encodeMessage(message, type, codecHandler);
            // A null result is reported as an unchecked NullPointerException and an empty array as
            // an IllegalStateException. After these checks the caller always gets at least one
            // byte.
            if (null == encoded) {
                throw new NullPointerException("Invalid encoded message: " + message);
            }
            if (0 == encoded.length) {
                throw new IllegalStateException("Empty encoded message: " + message);
            }
        }
        else {
            throw new IllegalStateException("Not xml encoder is not implement yet " + codec);
        }

        // Logging happens only after a successful encode and records the message's toString, not
        // the produced bytes.
        if (XML_LOGGING_ENABLED) {
            final ProtocolLogger logger = ProtocolLogger.getInstance();
            logger.info(LogCategory.CODEC_XML, "Encode message: " + message);
        }
        return encoded;
    }

    /**
     * Builds an empty handler for decoding from the message type name read off the wire. Names are
     * compared exactly and case-sensitively. A null name matches nothing and ends in a
     * XmlParseException for "Unknown packet: null".
     */
    protected final CodecMarker createPacket(final String name,
                                             final int version)
        throws XmlParseException
    {
        final CodecMarker result;

        // Each handler is built from the version alone, without a message, for the subclass to
        // fill while parsing. For example, "LOGIN_ACCOUNT_RESPONSE" with version 2 yields new
        // SessionHandler(2), the same handler class encodeWithCodec uses for LoginAccountResponse.
        // A name that differs only in case, such as "login_account_response", falls through to the
        // XmlParseException.
        if (CRC_BLOCK_REQUEST_TYPE.equals(name)) {
            result = new JarInfoMessage(version);
        }
        else if (CREATE_ACCOUNT_REQUEST_TYPE.equals(name)) {
            result = new CredentialsHandler(version);
        }
        else if (GET_PROXIES_REQUEST_TYPE.equals(name)) {
            result = new ProxyHandler(version);
        }
        else if (GET_USER_NAMES_REQUEST_TYPE.equals(name)) {
            result = new UidListHandler(version);
        }
        else if (GET_USER_VALUES_REQUEST_TYPE.equals(name)) {
            result = new ValueKeysCodec(version);
        }
        else if (GET_WEBMAIL_CONTACTS_REQUEST_TYPE.equals(name)) {
            result = new LoginHandler(version);
        }
        else if (LOGIN_ACCOUNT_REQUEST_TYPE.equals(name)) {
            result = new UserValuesMessage(version);
        }
        else if (LOGOUT_ACCOUNT_REQUEST_TYPE.equals(name)) {
            result = new DeviceIdElement(version);
        }
        else if (PROXY_SET_REQUEST_TYPE.equals(name)) {
            result = new ProxySessionMessage(version);
        }
        else if (PROXY_TEST_REQUEST_TYPE.equals(name)) {
            result = new IntrusionEvent(version);
        }
        else if (SEARCH_USERS_REQUEST_TYPE.equals(name)) {
            result = new SearchItemsHandler(version);
        }
        else if (SEND_FEEDBACK_REQUEST_TYPE.equals(name)) {
            result = new FeedbackHandler(version);
        }
        else if (SEND_STOCK_MESSAGE_REQUEST_TYPE.equals(name)) {
            result = new TriggerMessage(version);
        }
        else if (SET_USER_DETAILS_REQUEST_TYPE.equals(name)) {
            result = new DeviceInfoCodec(version);
        }
        else if (SET_USER_VALUES_REQUEST_TYPE.equals(name)) {
            result = new UserValuesHandler(version);
        }
        else if (URL_LIST_REQUEST_TYPE.equals(name)) {
            result = new OemMessage(version);
        }
        else if (USER_REDIRECT_REQUEST_TYPE.equals(name)) {
            result = new UidListElement(version);
        }
        else if (USER_VALIDATE_REQUEST_TYPE.equals(name)) {
            result = new UsersOemCodec(version);
        }
        else if (VERSION_LIST_REQUEST_TYPE.equals(name)) {
            result = new OsInfoElement(version);
        }
        else if (WEB_SESSION_VALIDATE_REQUEST_TYPE.equals(name)) {
            result = new WebSessionHandler(version);
        }
        else if (REGISTER_RESOURCE_REQUEST_TYPE.equals(name)) {
            result = new ServiceSessionHandler(version);
        }
        else if (UNREGISTER_RESOURCE_REQUEST_TYPE.equals(name)) {
            result = new GlResListHandler(version);
        }
        else if (LOCATE_RESOURCE_REQUEST_TYPE.equals(name)) {
            result = new AuthRequestElement(version);
        }
        else if (SEARCH_RESOURCE_REQUEST_TYPE.equals(name) || "TAG_SEARCH_RESOURCE_REQUEST".equals(name)) {
            result = new ProfileElement(version);
        }
        else if (CRC_BLOCK_RESPONSE_TYPE.equals(name)) {
            result = new CrcBlockHandler(version);
        }
        else if (CREATE_ACCOUNT_RESPONSE_TYPE.equals(name)) {
            result = new UidElement(version);
        }
        else if (GET_PROXIES_RESPONSE_TYPE.equals(name)) {
            result = new UsersRequest(version);
        }
        else if (GET_USER_NAMES_RESPONSE_TYPE.equals(name)) {
            result = new UsersHandler(version);
        }
        else if (GET_USER_VALUES_RESPONSE_TYPE.equals(name)) {
            result = new UserValuesCodec(version);
        }
        else if (GET_WEBMAIL_CONTACTS_RESPONSE_TYPE.equals(name)) {
            result = new UsersElement(version);
        }
        else if (LOGIN_ACCOUNT_RESPONSE_TYPE.equals(name)) {
            result = new SessionHandler(version);
        }
        else if (LOGOUT_ACCOUNT_RESPONSE_TYPE.equals(name)) {
            result = new DefaultDataElement(version);
        }
        else if (PROXY_SET_RESPONSE_TYPE.equals(name)) {
            result = new MessageElement(version);
        }
        else if (PROXY_TEST_RESPONSE_TYPE.equals(name)) {
            result = new ProxyRequiredHandler(version);
        }
        else if (SEARCH_USERS_RESPONSE_TYPE.equals(name)) {
            result = new UsersCodec(version);
        }
        else if (SEND_FEEDBACK_RESPONSE_TYPE.equals(name)) {
            result = new ConnectionHandler(version);
        }
        else if (SEND_STOCK_MESSAGE_RESPONSE_TYPE.equals(name)) {
            result = new BasicHandler(version);
        }
        else if (SET_USER_DETAILS_RESPONSE_TYPE.equals(name)) {
            result = new DefaultCodec(version);
        }
        else if (SET_USER_VALUES_RESPONSE_TYPE.equals(name)) {
            result = new StatusHandler(version);
        }
        else if (URL_LIST_RESPONSE_TYPE.equals(name)) {
            result = new UpdateServersCodec(version);
        }
        else if (USER_REDIRECT_RESPONSE_TYPE.equals(name)) {
            result = new ServerStatusHandler(version);
        }
        else if (USER_VALIDATE_RESPONSE_TYPE.equals(name)) {
            result = new UsersResponse(version);
        }
        else if (VERSION_LIST_RESPONSE_TYPE.equals(name)) {
            result = new JarsHandler(version);
        }
        else if (WEB_SESSION_VALIDATE_RESPONSE_TYPE.equals(name)) {
            result = new ValidHandler(version);
        }
        else if (REGISTER_RESOURCE_RESPONSE_TYPE.equals(name)) {
            result = new ResourceListRequest(version);
        }
        else if (UNREGISTER_RESOURCE_RESPONSE_TYPE.equals(name)) {
            result = new TurnHandler(version);
        }
        else if (LOCATE_RESOURCE_RESPONSE_TYPE.equals(name)) {
            result = new LocateResourceResponseHandler(version);
        }
        else if (SEARCH_RESOURCE_RESPONSE_TYPE.equals(name)) {
            result = new ResourceListHandler(version);
        }
        else {
            // Reached for any name not listed above, including null. It is reported as the checked
            // parse exception, unlike the unchecked failures in decode.
            throw new XmlParseException("Unknown packet: " + name);
        }
        return result;
    }

    public final String getName() {
        return "Statistics is disabled";
    }

    /**
     * Replaces the context with one of six preset types from CodecFactory. The current parser
     * family (SAX, or StAX split by a "BEA" variant) and whether used is zero choose the preset.
     * For example, a StAX codec with variant "BEA" and used 3 becomes STAX_BEA_NUMBERED_TYPE, and
     * a SAX codec with used 0 becomes SAX_DEFAULT_TYPE. Any non-zero value, negative included,
     * picks the numbered preset.
     */
    protected final void switchCodec(final int used) {
        if (codec.isXml()) {
            // SAX is tested before StAX. If a codec type reported both, the SAX presets would be
            // chosen.
            if (codec.isSax()) {
                if (0 == used) {
                    codec = CodecFactory.SAX_DEFAULT_TYPE;
                }
                else {
                    codec = CodecFactory.SAX_NUMBERED_TYPE;
                }
            }
            else if (codec.isStax()) {
                // The variant comparison is exact and case-sensitive. A null or different variant,
                // such as "bea", takes the plain StAX presets instead of the BEA ones.
                if ("BEA".equals(codec.getVariant())) {
                    if (0 == used) {
                        codec = CodecFactory.STAX_BEA_DEFAULT_TYPE;
                    }
                    else {
                        codec = CodecFactory.STAX_BEA_NUMBERED_TYPE;
                    }
                }
                else {
                    if (0 == used) {
                        codec = CodecFactory.STAX_DEFAULT_TYPE;
                    }
                    else {
                        codec = CodecFactory.STAX_NUMBERED_TYPE;
                    }
                }
            }
            else {
                new IllegalStateException("Uid of last codec is not set properly " + codec);
            }
        }
        else {
            new IllegalStateException("Uid of last codec is not set properly " + codec);
        }
    }

    /**
     * Implementations turn a whole packet into a Request. They must not return null, since decode
     * converts null into an IllegalStateException. Parse failures should be thrown as
     * XmlParseException, which decode passes on unchanged.
     */
    protected abstract Request decodeMessage(final byte[] source)
        throws XmlParseException;

    /**
     * Implementations get the message, its wire type name and a handler already built with the
     * context version. They must return a non-null, non-empty array, or encodeWithCodec throws an
     * unchecked exception. Any XmlFormatException they throw reaches serialize's caller unchanged.
     */
    protected abstract byte[] encodeMessage(final Request inputMessage,
                                            final String type,
                                            final CodecMarker marker)
        throws XmlFormatException;

    @Override
    public String toString() {
        // The identity hash tells apart two instances that share the same codec type. The codec
        // part reflects the current context, so the text changes after switchCodec.
        return codec.toString() + " @" + System.identityHashCode(this);
    }

}
