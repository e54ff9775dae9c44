/*
 * Adapts the client's server-layer calls to a RedirectClient connection and turns each answer into
 * a ServerResponse whose error code is 1 on success. setServer must run first, since it builds
 * that connection from the server URL, the OEM id, the debug flag and the proxy settings held by
 * ProxyAuthenticator. accountLogin stores the uid, session id and private id, and userRedirect and
 * the sample resource methods read them back from the fields rather than taking them as arguments.
 * The request methods catch their own failures and return codes instead of throwing: the code
 * carried by an ActionHandler, and in most of them -1006 for a ClientException, -100 for a
 * BaseRedirectException and -3001 for anything else. Update files are fetched separately over
 * HttpClient, with this object acting as the receive listener that streams each chunk into a
 * URLByteListener.
 */
package qnext.client.redirect;

import com.zalrelix.http.client.HttpClient;
import com.zalrelix.http.client.ReceiveListener;
import com.zalrelix.sax.Utility;
import com.zalrelix.utility.NetworkHosts;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import qnext.contact.EmailContact;
import qnext.common.ErrorMessages;
import qnext.search.SearchCriterion;
import qnext.xml.redirect.BaseRedirectException;
import qnext.xml.redirect.ActionHandler;
import qnext.redirect.core.client.ClientException;
import qnext.redirect.core.client.RedirectClient;
import qnext.a.a.b.e.EntryTarget;
import qnext.a.a.b.e.JarItem;
import qnext.a.a.b.e.ProxyTo;
import qnext.a.a.b.e.ResourceFieldTo;
import qnext.a.a.b.e.ResourceItemTo;
import qnext.a.a.b.e.ResourceMapItemTo;
import qnext.a.a.b.e.ResourceQueryCriteriaTo;
import qnext.a.a.b.e.SearchItemTo;
import qnext.a.a.b.e.UrlTo;
import qnext.a.a.b.e.UserTo;
import qnext.a.a.b.e.UserValueTo;
import qnext.client.proxy.ProxyAuthenticator;
import qnext.client.internal.QNextServerLayer;
import qnext.protocol.response.GetUserNamesResponse;
import qnext.protocol.response.GetWebmailContactsResponse;
import qnext.protocol.response.LoginAccountResponse;
import qnext.protocol.response.ProxyTestResponse;
import qnext.protocol.response.SearchResourceResponse;
import qnext.protocol.response.UrlListResponse;
import qnext.protocol.response.UserRedirectResponse;
import qnext.protocol.response.WebSessionValidateResponse;

/**
 * Implements QNextServerLayer for the server calls and ReceiveListener so that HttpClient
 * downloads report their bytes back into the listener chosen by downloadFiles. The static fields
 * serverSetCount and networkHosts are shared by all instances. As a result, the first setServer
 * call anywhere in the process decides the dev-server override, and only the first two calls
 * create a connection.
 */
public class Redirect implements QNextServerLayer, ReceiveListener {
    private static final int maxRetries = 3; // maximum number of download attempts per server

    /**
     * Created by setServer only while the shared serverSetCount is 0 or 1. Every request method
     * goes through it, so a request made before a connection exists throws NullPointerException
     * inside its try block and comes back as -3001.
     */
    private RedirectClient connection;
    /**
     * Set by downloadFiles for the download in progress and read by onReceiveProgress for every
     * chunk. It keeps pointing at the last listener after the download ends.
     */
    URLByteListener byteListener = null;
    private static final int readTimeout = 12000;        //msecs to wait for socket receive data before timeout exception
    private static final int connectTimeout = 12000;     //msecs to wait for socket to connect before timeout exception
    /**
     * Passed to RedirectClient when setServer creates the connection. setOemID also forwards later
     * changes to an existing connection, so the id can be set either before or after setServer.
     */
    private Integer oemID = 1000;           //id for OEM redirect request, 1000 is the default id
    /**
     * Copied into RedirectClient and into each HttpClient when they are built. Calling setDebug
     * after setServer therefore changes this class's own logging and later downloads, but not the
     * connection that already exists.
     */
    private boolean debug = false;          //disable debugging by default
    /**
     * Sent with accountLogin and accountRegister. userRedirect does not use this cached value and
     * resolves the address again on each call.
     */
    private String localHost;               //client localhost ip address
    /**
     * Null until accountLogin succeeds or setUid is called. userRedirect, webSessionValidate and
     * proxyRequired send it. The sample resource methods call intValue on it, which throws while
     * it is still null.
     */
    private Integer uid = null;
    /**
     * sessionID and privateID start at 0 and are replaced by accountLogin. userRedirect and the
     * sample resource methods send the stored values; the other calls take the ids as arguments.
     */
    private int sessionID;
    private int privateID;
    /**
     * Filled by urlList from the URLSA entry and passed on by setAdvertisementCallback. It stays
     * null until urlList has run successfully.
     */
    private String advertisement;
    private String server;
    /**
     * Static, so it counts setServer calls across every instance. It gates two things: the
     * devserver override applies only on the first call, and a connection is created only on the
     * first two calls.
     */
    private static int serverSetCount = 0;
    private static int initCount = 0;
    /**
     * Parsed from the server string in setServer and used only to build the RedirectClient. The
     * constructor leaves it null.
     */
    URL serverUrl;
    /**
     * Shared by all instances. In this class only localHostAddress reads it.
     */
    public static final NetworkHosts networkHosts = new NetworkHosts();

    public Redirect() {
        // Resolved once here. If the lookup fails, localHostAddress substitutes the loopback text,
        // so the field is filled on the fallback path.
        localHost = localHostAddress();
        sessionID = 0;
        privateID = 0;
    }

    private String localHostAddress() {
        try {
            return networkHosts.localHost().getHostAddress();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "127.0.0.1";
    }

    public String getAdvertisement() {
        return advertisement;
    }

    public void setAdvertisement(String advertisement) {
        this.advertisement = advertisement;
    }

    public boolean isDebug() {
        return debug;
    }

    public Integer getUid() {
        return uid;
    }

    public void setUid(Integer uid) {
        this.uid = uid;
    }

    public String getServer() {
        return server;
    }

    public int getPrivateID() {
        return privateID;
    }

    public int getSessionID() {
        return sessionID;
    }

    /**
     * @see qnext.client.internal.QNextServerLayer#isOffline()
     */
    public boolean isOffline() {
        // Fixed at false, because this layer only works by talking to the server and has no
        // offline mode.
        return false;
    }

    /**
     * @see qnext.client.internal.QNextServerLayer#setServer(String)
     */
    public void setServer(String serverName) {
        // The argument is taken first. The devserver system property replaces it only on the
        // process's very first call, while the shared serverSetCount is still 0.
        server = serverName;
        String devServerOverride = System.getProperty("devserver");
        if (devServerOverride != null && serverSetCount == 0) {
            server = devServerOverride;
        }

        try {
            // A malformed URL becomes an unchecked RuntimeException that escapes to the caller.
            // The server field keeps the bad value, and the shared count is not advanced.
            this.serverUrl = new URL(server);
        } catch (Exception e) {
            throw new RuntimeException("unable to create redirect server URL : " + server);
        }

        // A connection is built only while the shared count is 0 or 1. On later calls server and
        // serverUrl change but connection keeps its old value, which is null for an instance that
        // never got one. Example: the third call in the process updates the URL text, but requests
        // still use the earlier connection.
        if (serverSetCount <= 1) {
            java.net.Proxy proxyInstance = null;
            java.net.PasswordAuthentication passwordAuth = null;
            String ntlmHost = null;
            String ntlmDomain = null;
            // Proxy lookups are best effort. If any ProxyAuthenticator call throws, the values
            // already read are kept, the rest stay null, and the connection is built as if those
            // settings were absent.
            try{
                proxyInstance = ProxyAuthenticator.getInstance().getProxy();
                passwordAuth = ProxyAuthenticator.getInstance().getPasswordAuthentication();
                ntlmHost = ProxyAuthenticator.getInstance().getNtlmHost();
                ntlmDomain = ProxyAuthenticator.getInstance().getNtlmDomain();
            }catch(Exception ex) {
            }

            connection = new RedirectClient(serverUrl, oemID, debug, proxyInstance, passwordAuth, ntlmHost, ntlmDomain);
        }
        // Counted only after the URL parsed. A failed parse therefore uses up neither the override
        // nor a connection-creation slot.
        ++serverSetCount;
    }

    /**
     * @see qnext.client.internal.QNextServerLayer#setOemID(int)
     */
    public void setOemID(int oemID) {
        // Stored for getOemID and for a connection built later. An existing connection is updated
        // in place, so requests sent after this call carry the new id.
        this.oemID = oemID;
        if (connection != null) {
            connection.setOemId(oemID);
        }
    }

    /**
     * @see qnext.client.internal.QNextServerLayer#getOemID()
     */
    public int getOemID() {
        return this.oemID;
    }

    /**
     * @see qnext.client.internal.QNextServerLayer#setDebug(boolean)
     */
    public void setDebug(boolean use) {
        debug = use;
    }

    public void setPrivateID(int id) {
        privateID = id;
    }

    public void setSessionID(int id) {
        sessionID = id;
    }

    /**
     * Synchronized on this instance so that concurrent calls do not interleave their debug lines.
     * It prints only while debug is on and is otherwise a no-op.
     */
    protected synchronized void logMethod(String methodName, String parameter) {
        if (debug) {
            System.out.println("Redirect method : " + methodName + " [" + parameter + "]");
        }
    }

    /**
     * Uses the same locking and debug gating as logMethod. The request methods pass the exception
     * class name, followed by the code and the message text chosen from ErrorMessages.
     */
    protected synchronized void logException(String methodName, String exception) {
        if (debug) {
            System.out.println("Redirect exception : " + methodName + " [" + exception + "]");
        }
    }

    /**
     * Sends the random value and the CRC list, then decodes the returned byte block as UTF-8 into
     * the response data. Example: a block holding the bytes of "abc" gives server data "abc" with
     * code 1.
     */
    public ServerResponse getClassCRCBlock(String random, String classCRCList) {
        ServerResponse response = new ServerResponse();
        try {
            logMethod("getClassCRCBlock", random + "," + classCRCList);
            byte[] b = connection.sendTwoStringRequest(random, classCRCList).getCrcBlock();
            // The explicit charset makes the text independent of the platform default encoding. A
            // null block throws here and ends in -3001.
            String res = new String(b, "UTF-8");
            response.setErrorCode(1);
            response.setServerData(res);
        } catch (ActionHandler ex) {
            // This catch chain is the pattern every request method repeats. An ActionHandler
            // supplies its own code, and the text for each code is looked up in ErrorMessages by
            // that number.
            response.setErrorCode(ex.getErrorCode());
            response.setErrorString(ErrorMessages.getMessage(ex.getErrorCode()));
            logException(ex.getClass().getName() + " Exception!",
                    response.getErrorCode() + "; " + response.getErrorString());
        } catch (ClientException ex) {
            response.setErrorCode(-1006);
            response.setErrorString(ErrorMessages.getMessage(-1006));
            logException(ex.getClass().getName() + " Exception!",
                    response.getErrorCode() + "; " + response.getErrorString());
        } catch (BaseRedirectException ex) {
            response.setErrorCode(-100);
            response.setErrorString(ErrorMessages.getMessage(-100));
            logException(ex.getClass().getName() + " Exception!",
                    response.getErrorCode() + "; " + response.getErrorString());
        } catch (Exception ex) {
            response.setErrorCode(-3001);
            response.setErrorString(ErrorMessages.getMessage(-1007));
            logException(ex.getClass().getName() + " Exception!",
                    response.getErrorCode() + "; " + response.getErrorString());
        }
        return response;
    }

    /**
     * Logs in with the given uid and password and declares inbound and outbound connectivity from
     * openURL. It returns a LoginResponse holding the new session ids, the local uid list and the
     * values of the requested keys.
     */
    public ServerResponse accountLogin(int uid, String password, int openURL,
            ArrayList default_keys, int accountType) {
        ServerResponse response = new ServerResponse();
        try {
            logMethod("accountLogin", String.valueOf(uid));
            // Both directions default to full connectivity. Bit 0x01 of openURL drops inbound to
            // none, 0x02 restricts outbound and 0x04 drops outbound to none. Because 0x04 is
            // tested last it wins: openURL 6 gives CONNECT_IN_FULL with CONNECT_OUT_NONE, and
            // openURL 1 gives CONNECT_IN_NONE with CONNECT_OUT_FULL.
            String clientIN = "CONNECT_IN_FULL", clientOUT = "CONNECT_OUT_FULL", clientOS = getOsName();
            if ((openURL & 0x01) > 0) {
                clientIN = "CONNECT_IN_NONE";
            }
            if ((openURL & 0x02) > 0) {
                clientOUT = "CONNECT_OUT_RESTRICTED";
            }
            if ((openURL & 0x04) > 0) {
                clientOUT = "CONNECT_OUT_NONE";
            }

            // default_keys is sent with the login. It must contain only Strings, because the loop
            // below casts it to a String list; a null list throws there and the call reports
            // -3001.
            LoginAccountResponse lar = connection.sendDetailedRequest(uid, password, accountType,
                    clientIN, clientOUT, localHost, clientOS, default_keys);
            LoginResponse res = new LoginResponse();
            res.sessionID = lar.getSessionId();
            res.privateID = lar.getPrivateId();
            // The ids are stored on this object so that later userRedirect and sample resource
            // calls can send them without taking arguments.
            setSessionID(res.sessionID);
            setPrivateID(res.privateID);
            // Uids are joined with ':' and no trailing separator. Example: uids 12 and 34 give
            // "12:34", and a null uid list leaves the empty string.
            res.localUsers = "";
            Collection uids = lar.getUidList();
            if (uids != null) {
                for (Iterator itr = uids.iterator(); itr.hasNext();) {
                    Integer sUid = (Integer) itr.next();
                    res.localUsers += String.valueOf(sUid);
                    if (itr.hasNext()) {
                        res.localUsers += ":";
                    }
                }
            }
            // User values arrive as a key plus UTF-8 bytes and are decoded into a map, so they can
            // be looked up in the order of default_keys. If the server sends the same key twice,
            // the later value wins.
            HashMap keyMap = new HashMap();
            for (Iterator itr = lar.getUserValues().iterator(); itr.hasNext();) {
                UserValueTo uv = (UserValueTo) itr.next();
                String value = new String(uv.getDataValue(), "UTF8");
                keyMap.put(uv.getDataKey(), value);

            }
            // Builds one entry per requested key in the caller's order. A key the server did not
            // return yields null in its slot, and a repeated key repeats its value. Example: keys
            // [a, b] with only a returned give [value of a, null].
            ArrayList values = new ArrayList();
            for (String key : (ArrayList<String>) default_keys) {
                values.add(keyMap.get(key));
            }
            res.values = values;
            // The uid is stored last, after everything else has succeeded, so getUid reflects only
            // a completed login.
            setUid(uid);
            response.setErrorCode(1);
            response.setServerData(res);
            // In debug mode this prints the whole login response through the exception logger,
            // even on success.
            logException("accountLogin", lar.toString());
        } catch (ActionHandler ex) {
            response.setErrorCode(ex.getErrorCode());
            response.setErrorString(ErrorMessages.getMessage(ex.getErrorCode()));
            logException(ex.getClass().getName() + " Exception!", response.getErrorCode() + "; " + response.getErrorString());
        } catch (ClientException ex) {
            response.setErrorCode(-1006);
            response.setErrorString(ErrorMessages.getMessage(-1006));
            logException(ex.getClass().getName() + " Exception!",
                    response.getErrorCode() + "; " + response.getErrorString());
        } catch (BaseRedirectException ex) {
            response.setErrorCode(-100);
            response.setErrorString(ErrorMessages.getMessage(-100));
            logException(ex.getClass().getName() + " Exception!",
                    response.getErrorCode() + "; " + response.getErrorString());
        } catch (Exception ex) {
            response.setErrorCode(-3001);
            response.setErrorString(ErrorMessages.getMessage(-1007));
            logException(ex.getClass().getName() + " Exception!",
                    response.getErrorCode() + "; " + response.getErrorString());
        }

        return response;
    }

    /**
     * The ids come from the arguments, not from the stored fields. The stored uid, session id and
     * private id are left unchanged by a logout.
     */
    public ServerResponse accountLogout(int uid, int sessionID, int privateID) {
        ServerResponse response = new ServerResponse();
        try {
            logMethod("accountLogout", "");
            connection.sendIntegerRequest(sessionID, privateID, uid);
            response.setErrorCode(1);
        } catch (ActionHandler ex) {
            response.setErrorCode(ex.getErrorCode());
            response.setErrorString(ErrorMessages.getMessage(ex.getErrorCode()));
            logException(ex.getClass().getName() + " Exception!", response.getErrorCode() + "; " + response.getErrorString());
        } catch (ClientException ex) {
            response.setErrorCode(-1006);
            response.setErrorString(ErrorMessages.getMessage(-1006));
            logException(ex.getClass().getName() + " Exception!",
                    response.getErrorCode() + "; " + response.getErrorString());
        } catch (BaseRedirectException ex) {
            response.setErrorCode(-100);
            response.setErrorString(ErrorMessages.getMessage(-100));
            logException(ex.getClass().getName() + " Exception!",
                    response.getErrorCode() + "; " + response.getErrorString());
        } catch (Exception ex) {
            response.setErrorCode(-3001);
            response.setErrorString(ErrorMessages.getMessage(-1007));
            logException(ex.getClass().getName() + " Exception!",
                    response.getErrorCode() + "; " + response.getErrorString());
        }
        return response;
    }

    public ServerResponse accountRegister(String password, String secret) {
        ServerResponse response = new ServerResponse();
        try {
            // The request sends the password, the secret and the local address resolved at
            // construction.
            logMethod("accountRegister", "");
            // The data on success is the uid the server gave the new account.
            Integer iSessionID = connection.sendThreeStringRequest(password, secret, localHost).getUid();
            response.setErrorCode(1);
            response.setServerData(iSessionID);
        } catch (ActionHandler ex) {
            response.setErrorCode(ex.getErrorCode());
            response.setErrorString(ErrorMessages.getMessage(ex.getErrorCode()));
            logException(ex.getClass().getName() + " Exception!",
                    response.getErrorCode() + "; " + response.getErrorString());
        } catch (ClientException ex) {
            response.setErrorCode(-1006);
            response.setErrorString(ErrorMessages.getMessage(-1006));
            logException(ex.getClass().getName() + " Exception!",
                    response.getErrorCode() + "; " + response.getErrorString());
        } catch (BaseRedirectException ex) {
            response.setErrorCode(-100);
            response.setErrorString(ErrorMessages.getMessage(-100));
            logException(ex.getClass().getName() + " Exception!",
                    response.getErrorCode() + "; " + response.getErrorString());
        } catch (Exception ex) {
            response.setErrorCode(-3001);
            response.setErrorString(ErrorMessages.getMessage(-1007));
            logException(ex.getClass().getName() + " Exception!",
                    response.getErrorCode() + "; " + response.getErrorString());
        }

        return response;
    }

    /**
     * Asks the server whether one peer is valid. As the UserTo below is filled, name is sent as
     * the peer's reported IP and groupID as its session id.
     */
    public ServerResponse userValidate(int uid, String name, int groupID) {
        ServerResponse response = new ServerResponse();
        try {
            logMethod("userValidate", String.valueOf(uid));
            // The check is sent as a one-element list that carries the peer's address and session id.
            ArrayList contactList = new ArrayList(1);
            UserTo user = new UserTo();
            user.setUserId(uid);
            user.setReportedIp(name);
            user.setSessionId(groupID);
            contactList.add(user);
            Collection usrList = connection.sendListRequest(contactList).getValidatedUsers();
            // A result count other than one, including zero, is treated as a "not valid" answer
            // with success code 1 rather than as an error. A null collection throws and gives
            // -3001.
            if (usrList.size() != 1) {
                response.setErrorCode(1);
                response.setServerData(false);
            } else {
                Iterator it = usrList.iterator();
                UserTo resUsr = (UserTo) it.next();
                // A returned user counts as valid only with a non-zero session id. A null session id
                // ends in -3001.
                if (resUsr.getSessionId().intValue() != 0) {
                    response.setServerData(true);
                } else {
                    response.setServerData(false);
                }
                response.setErrorCode(1);
            }
        } catch (ActionHandler ex) {
            response.setErrorCode(ex.getErrorCode());
            response.setErrorString(ErrorMessages.getMessage(ex.getErrorCode()));
            logException(ex.getClass().getName() + " Exception!",
                    response.getErrorCode() + "; " + response.getErrorString());
        } catch (ClientException ex) {
            response.setErrorCode(-1006);
            response.setErrorString(ErrorMessages.getMessage(-1006));
            logException(ex.getClass().getName() + " Exception!",
                    response.getErrorCode() + "; " + response.getErrorString());
        } catch (BaseRedirectException ex) {
            response.setErrorCode(-100);
            response.setErrorString(ErrorMessages.getMessage(-100));
            logException(ex.getClass().getName() + " Exception!",
                    response.getErrorCode() + "; " + response.getErrorString());
        } catch (Exception ex) {
            response.setErrorCode(-3001);
            response.setErrorString(ErrorMessages.getMessage(-1007));
            logException(ex.getClass().getName() + " Exception!",
                    response.getErrorCode() + "; " + response.getErrorString());
        }
        return response;
    }

    /**
     * Packs the inbound and the outbound connect levels
     * into the same bits accountLogin sends. A missing field counts as "none", so a user with
     * neither field set gets 0x01 | 0x04 = 5. RESTRICTED and NONE cannot both match, so 0x02 and
     * 0x04 are never set together.
     */
    private int getConnectAttributes(UserTo userRes) {
        int connectAttributes = 0;
        String emailVal = userRes.getConnectLevelIn();
        if (emailVal == null) {
            emailVal = "CONNECT_IN_NONE";
        }
        String phoneVal = userRes.getConnectLevelOut();
        if (phoneVal == null) {
            phoneVal = "CONNECT_OUT_NONE";
        }
        if (emailVal.equals("CONNECT_IN_NONE")) {
            connectAttributes |= 0x01;
        }
        if (phoneVal.equals("CONNECT_OUT_NONE")) {
            connectAttributes |= 0x04;
        }
        if (phoneVal.equals("CONNECT_OUT_RESTRICTED")) {
            connectAttributes |= 0x02;
        }
        return connectAttributes;
    }

    /**
     * Builds a peer's ip list as "reported-port:detected-port", using one port for both; a null
     * port becomes 443. When inbound is not CONNECT_IN_FULL (case ignored), the string starts with
     * ':' and each proxy appends its reported and detected address with its own port. Example: not
     * full, port 5000, one proxy on 80 gives ":R-5000:D-5000:PR-80:PD-80". Full with a null port
     * gives "R-443:D-443".
     */
    private String buildIpList(UserTo userRes) {
        boolean operationIp = true;
        if ("CONNECT_IN_FULL".equalsIgnoreCase(userRes.getConnectLevelIn())) {
            operationIp = false;
        }
        int port = userRes.getPort() == null ? 443 : userRes.getPort();
        String ipElement = operationIp ? ":" : "";
        ipElement += userRes.getReportedIp() + "-" + String.valueOf(port) + ":" + userRes.getDetectedIp() + "-" + String.valueOf(port);
        if (operationIp && userRes.getProxies() != null) {
            for (Iterator inner = userRes.getProxies().iterator(); inner.hasNext();) {
                // proxy is reported/detected ip/port
                ProxyTo proxyRes = (ProxyTo) inner.next();
                ipElement = ipElement + ":" + proxyRes.getReportedIp() + "-" + proxyRes.getPort();
                ipElement = ipElement + ":" + proxyRes.getDetectedIp() + "-" + proxyRes.getPort();
            }
        }
        return ipElement;
    }

    /**
     * Polls the server for the listed peers and builds a PulseResponse holding one PeerResponse
     * per requested uid in the caller's order, a single control flag and the next poll interval.
     * uidList must hold Integers.
     */
    public ServerResponse userRedirect(ArrayList uidList) {
        ServerResponse response = new ServerResponse();
        try {
            logMethod("userRedirect", "");
            // Sends the uid and ids stored by accountLogin, and resolves the local address again
            // on every call.
            UserRedirectResponse urd = connection.sendCollectionRequest(getUid(), getSessionID(),
                    getPrivateID(), uidList, localHostAddress());
            Collection strUsers = urd.getContactList();
            // Keyed by user id so that replies can be matched to the request order. A user
            // returned twice keeps only the last entry.
            HashMap userMap = new HashMap();
            boolean allMissing = true;
            if (strUsers != null) {
                allMissing = false;
                for (Iterator itr = strUsers.iterator(); itr.hasNext();) {
                    UserTo user = (UserTo) itr.next();
                    userMap.put(user.getUserId(), user);
                }
            }
            PulseResponse presponse = new PulseResponse();
            // Only one flag survives, because each match overwrites message. Later checks win, so
            // the precedence is shutdown 0x02, restart 0x01, update required 0x08, IP changed
            // 0x10, then updates available 0x04. Example: restart and updates available both true
            // give 0x01. A null Boolean counts as false.
            presponse.message = 0;
            if (urd.getUpdatesAvailable() != null && urd.getUpdatesAvailable()) {
                presponse.message = 0x04;
            }
            if (urd.getIpChanged() != null && urd.getIpChanged()) {
                presponse.message = 0x10;
            }
            if (urd.getUpdatesRequired() != null && urd.getUpdatesRequired()) {
                presponse.message = 0x08;
            }
            if (urd.getRestart() != null && urd.getRestart()) {
                presponse.message = 0x01;
            }
            if (urd.getShutdown() != null && urd.getShutdown()) {
                presponse.message = 0x02;
            }
            // The interval arrives in seconds and is converted to milliseconds, so 60 becomes
            // 60000. Without an interval the next poll is at 300000 ms, which is five minutes.
            if (urd.getPulseInterval() != null) {
                presponse.nextPulse = urd.getPulseInterval() * 1000; // seconds to msecs
            } else {
                presponse.nextPulse = 300000;
            }
            presponse.params = null;
            // Sized to the request rather than the reply, so every requested uid gets an entry
            // even when the server omits it.
            presponse.peers = new PeerResponse[uidList.size()];
            ArrayList uids = uidList;
            int index = 0;
            for (Iterator itr = uids.iterator(); itr.hasNext();) {
                PeerResponse pr = new PeerResponse();
                Integer keyId = (Integer) itr.next();
                UserTo userRes = (UserTo) userMap.get(keyId);
                if (userRes != null) {
                    pr.UID = userRes.getUserId();
                    pr.sessionID = userRes.getSessionId();
                    pr.attributes = getConnectAttributes(userRes);
                    pr.ipList = buildIpList(userRes);
                } else {
                    // An unknown peer keeps its requested uid, with session 0, no attributes and
                    // an all-zero ip list in the same two-entry format that buildIpList produces.
                    pr.UID = keyId;
                    pr.sessionID = 0;   // unknown peer
                    pr.attributes = 0;  // no attributes for unknown peer
                    pr.ipList = "0.0.0.0-0:0.0.0.0-0";
                }
                presponse.peers[index] = pr;
                index++;
            }
            response.setErrorCode(1);
            response.setServerData(presponse);
        } catch (ActionHandler ex) {
            response.setErrorCode(ex.getErrorCode());
            response.setErrorString(ErrorMessages.getMessage(ex.getErrorCode()));
            logException(ex.getClass().getName() + " Exception!",
                    response.getErrorCode() + "; " + response.getErrorString());
        } catch (ClientException ex) {
            response.setErrorCode(-1006);
            response.setErrorString(ErrorMessages.getMessage(-1006));
            logException(ex.getClass().getName() + " Exception!",
                    response.getErrorCode() + "; " + response.getErrorString());
        } catch (BaseRedirectException ex) {
            response.setErrorCode(-100);
            response.setErrorString(ErrorMessages.getMessage(-100));
            logException(ex.getClass().getName() + " Exception!",
                    response.getErrorCode() + "; " + response.getErrorString());
        } catch (Exception ex) {
            response.setErrorCode(-3001);
            response.setErrorString(ErrorMessages.getMessage(-1007));
            logException(ex.getClass().getName() + " Exception!",
                    response.getErrorCode() + "; " + response.getErrorString());
        }
        return response;
    }

    //Builds proxy transfer objects from pairs of reported and detected "ip-port" entries
    private Collection buildProxyList(Integer uid, List ipArr) {
        // Consumes elements two at a time: a reported entry, then a detected entry, each written
        // as "ip-port". Only the detected entry's port is used. Example: ["R-80", "D-8080"] yields
        // one ProxyTo with reported R, detected D and port 8080.
        Collection proxyList = new ArrayList();
        for (Iterator itr = ipArr.iterator(); itr.hasNext();) {
            String localElement = (String) itr.next();
            if (debug && localElement != null) {
                System.out.println("got proxy reported ip from core : " + localElement);
            }
            String localIp[] = localElement.split("-");
            // The second next() expects an even-length list. An odd count throws
            // NoSuchElementException, which proxySet reports as -3001.
            String observedElement = (String) itr.next();
            if (debug && observedElement != null) {
                System.out.println("got proxy detected ip from core : " + observedElement);
            }
            String observedIP[] = observedElement.split("-");
            // A non-numeric port, or an entry with no '-', throws here and also surfaces as -3001
            // from proxySet.
            int port = Integer.parseInt(observedIP[1]);
            ProxyTo proxyTo = new ProxyTo();
            proxyTo.setDetectedIp(observedIP[0]);
            proxyTo.setPort(port);
            proxyTo.setReportedIp(localIp[0]);
            proxyTo.setUid(uid);
            proxyList.add(proxyTo);
            if (debug) {
                System.out.println("built proxy transfer object : " + proxyTo.toString());
            }
        }//end for
        return proxyList;
    }

    /**
     * Converts the flat ip list into proxy objects and sends them for this uid. The list is built
     * before the request, so a conversion failure, including a null list, sends nothing and ends
     * in -3001.
     */
    public ServerResponse proxySet(int uid, int sessionID, int privateID, List ipArr) {
        ServerResponse response = new ServerResponse();
        try {
            logMethod("proxySet", "uid:" + uid + ",sessionID:" + sessionID + ",privateID:" + privateID + ",ipList:" + (ipArr != null ? ipArr.toString() : "null"));
            Collection proxyList = this.buildProxyList(uid, ipArr);
            connection.sendSetRequest(uid, sessionID, privateID, proxyList);
            response.setServerData(true);
            response.setErrorCode(1);
        } catch (ActionHandler ex) {
            response.setErrorCode(ex.getErrorCode());
            response.setErrorString(ErrorMessages.getMessage(ex.getErrorCode()));
            logException(ex.getClass().getName() + " Exception!", response.getErrorCode() + "; " + response.getErrorString());
        } catch (ClientException ex) {
            response.setErrorCode(-1006);
            response.setErrorString(ErrorMessages.getMessage(-1006));
            logException(ex.getClass().getName() + " Exception!",
                    response.getErrorCode() + "; " + response.getErrorString());
        } catch (BaseRedirectException ex) {
            response.setErrorCode(-100);
            response.setErrorString(ErrorMessages.getMessage(-100));
            logException(ex.getClass().getName() + " Exception!",
                    response.getErrorCode() + "; " + response.getErrorString());
        } catch (Exception ex) {
            response.setErrorCode(-3001);
            response.setErrorString(ErrorMessages.getMessage(-1007));
            logException(ex.getClass().getName() + " Exception!",
                    response.getErrorCode() + "; " + response.getErrorString());
        }
        return response;
    }

    /**
     * Looks up one uid's user name. Exactly one user with a non-null name must come back; any
     * other result throws ActionHandler(-2001), which the method's own catch turns into code
     * -2001.
     */
    public ServerResponse userName(int uid) {
        ServerResponse response = new ServerResponse();
        try {
            logMethod("userName", String.valueOf(uid));
            ArrayList uids = new ArrayList(1);
            uids.add(uid);
            GetUserNamesResponse usernames = connection.sendBulkRequest(uids);
            String name;
            if (usernames.getUsers() == null || usernames.getUsers().size() != 1) {
                throw new ActionHandler(-2001);
            } else {
                Iterator itr = usernames.getUsers().iterator();
                UserTo user = (UserTo) itr.next();
                name = user.getUserName();
            }
            if (name == null) {
                throw new ActionHandler(-2001);
            } else {
                response.setServerData(name);
                response.setErrorCode(1);
            }
        } catch (ActionHandler ex) {
            response.setErrorCode(ex.getErrorCode());
            response.setErrorString(ErrorMessages.getMessage(ex.getErrorCode()));
            logException(ex.getClass().getName() + " Exception!",
                    response.getErrorCode() + "; " + response.getErrorString());
        } catch (ClientException ex) {
            response.setErrorCode(-1006);
            response.setErrorString(ErrorMessages.getMessage(-1006));
            logException(ex.getClass().getName() + " Exception!",
                    response.getErrorCode() + "; " + response.getErrorString());
        } catch (BaseRedirectException ex) {
            response.setErrorCode(-100);
            response.setErrorString(ErrorMessages.getMessage(-100));
            logException(ex.getClass().getName() + " Exception!",
                    response.getErrorCode() + "; " + response.getErrorString());
        } catch (Exception ex) {
            response.setErrorCode(-3001);
            response.setErrorString(ErrorMessages.getMessage(-1007));
        }
        return response;
    }

    /**
     * Returns the JVM's os.name property. It is sent with accountLogin and with the version
     * request.
     */
    String getOsName() {
        return System.getProperty("os.name");
    }

    /**
     * Returns a flat list with four strings per jar: name, version, path, and "1" if the server
     * marks the jar update-only, otherwise "0". Example: two complete jars give eight entries. A
     * jar missing its name, version or path is skipped entirely, so the list length stays a
     * multiple of four.
     */
    public ServerResponse versionList() {

        ServerResponse response = new ServerResponse();

        try {
            logMethod("versionList", "");
            String os = getOsName();
            // A null jar collection throws when it is iterated and the call ends in -3001.
            Collection versionList = connection.sendStringRequest(os).getJars();

            ArrayList arrayList = new ArrayList();

            Iterator itr = versionList.iterator();
            while (itr.hasNext()) {


                JarItem ji = (JarItem) itr.next();
                String moduleName = ji.getName();
                String mrn = ji.getVersion();
                String className = ji.getPath();

                String mandatory = "0";
                if (ji.getUpdateOnly() != null && ji.getUpdateOnly()) {
                    mandatory = "1";
                }

                if (moduleName == null || mrn == null || className == null || mandatory == null) {
                    continue;
                } else {
                    arrayList.add(moduleName);
                    arrayList.add(String.valueOf(mrn));
                    arrayList.add(className);
                    arrayList.add(mandatory);
                }
            }


            response.setErrorCode(1);
            response.setServerData(arrayList);

        } catch (ActionHandler ex) {
            response.setErrorCode(ex.getErrorCode());
            response.setErrorString(ErrorMessages.getMessage(ex.getErrorCode()));
            logException(ex.getClass().getName() + " Exception!",
                    response.getErrorCode() + "; " + response.getErrorString());
        } catch (ClientException ex) {
            response.setErrorCode(-1006);
            response.setErrorString(ErrorMessages.getMessage(-1006));
            logException(ex.getClass().getName() + " Exception!",
                    response.getErrorCode() + "; " + response.getErrorString());
        } catch (BaseRedirectException ex) {
            response.setErrorCode(-100);
            response.setErrorString(ErrorMessages.getMessage(-100));
            logException(ex.getClass().getName() + " Exception!",
                    response.getErrorCode() + "; " + response.getErrorString());
        } catch (Exception ex) {
            response.setErrorCode(-3001);
            response.setErrorString(ErrorMessages.getMessage(-1007));
            logException(ex.getClass().getName() + " Exception!",
                    response.getErrorCode() + "; " + response.getErrorString());
        }

        return response;
    }

    /**
     * Nothing to prepare here, because downloadFiles sets the listener's status before each
     * attempt.
     */
    public void onReceiveStart(String downLoadName) {
    }

    /**
     * HttpClient calls this for each received chunk, and count is the number of valid bytes in
     * buffer. Returning the listener's getContinue lets the listener stop a download in progress,
     * which downloadFiles then treats as an abort. byteListener must already be set; downloadFiles
     * sets it before any request is made.
     */
    public boolean onReceiveProgress(String name, int length, byte[] buffer, int count) {
        byteListener.bytesIn(buffer, count);

        return byteListener.getContinue();
    }

    /**
     * Completion is judged by downloadFiles from the HTTP status code, so nothing is done here.
     */
    public void onReceiveEnd(String name, int status, boolean secure) {
    }

    /**
     * Tries each base URL in the semicolon-separated list until one download succeeds. The update
     * code is appended directly with no separator, so "A;B" with code "f" fetches "Af" and then
     * "Bf". The listener receives status 0 before each attempt, 1 on success, 2 when every
     * server failed and 3 on abort. A listener is required, since the failure and final-status
     * paths call it without a null check. Returns null only on abort.
     */
    private ServerResponse downloadFiles(String servers, String updateCode, URLByteListener byteListener) {
        logMethod("downloadUpdate", updateCode);
        // Stored before any HttpClient exists so that onReceiveProgress has a target from the very
        // first chunk.
        this.byteListener = byteListener;
        ServerResponse status = new ServerResponse();
        // Starts out as success. Only the path where every server failed changes the code.
        status.setErrorCode(1);
        String urls[] = servers.split(";"); //$NON-NLS-1$

        // try each server in turn until one download succeeds
        int errcount = 0;
        for (int i = 0; i < urls.length; ++i) {
            try {
                // Proxy settings are read fresh for each server, so a change in ProxyAuthenticator
                // applies to the next server tried. Unlike in setServer, an exception here counts
                // that server as failed.
                java.net.Proxy proxyInstance = ProxyAuthenticator.getInstance().getProxy();
                java.net.PasswordAuthentication passwordAuth = ProxyAuthenticator.getInstance().getPasswordAuthentication();
                String ntlmHost = ProxyAuthenticator.getInstance().getNtlmHost();
                String ntlmDomain = ProxyAuthenticator.getInstance().getNtlmDomain();

                // Passing this as the receive listener makes the body stream through
                // onReceiveProgress into byteListener instead of being returned to this method.
                HttpClient qcon = new HttpClient(this, null, readTimeout, connectTimeout, proxyInstance,
                        passwordAuth, ntlmHost, ntlmDomain, debug);
                String targetUrl = urls[i] + updateCode;
                URL toFetch = new URL(targetUrl);

                // retry in case the connection drops in the middle of the download
                int retr = 0;
                boolean suc = false;

                do {
                    // every attempt starts the listener's data afresh
                    if (byteListener != null) {
                        byteListener.setStatus(URLByteListener.STATUS_CONNECTING);
                    }
                    try {
                        // Any status other than 200 is turned into an IOException so that it
                        // follows the same retry path as a network failure.
                        int status_code = qcon.get(toFetch, false).getResponse().getStatusCode();
                        if (status_code != 200) {
                            throw new IOException("server error downloading file : " + status_code);
                        } else {
                            suc = true;
                        }
                    } catch (Exception ex) {
                        // An abort stops the retries at once. The rethrown exception is caught by
                        // the outer handler, where the same check returns null.
                        if (!byteListener.getContinue()) {
                            throw new Exception("abort requested");
                        }

                        // Allows three attempts per server with a one-second pause between them,
                        // so a dead server costs about two seconds of sleep plus its timeouts. The
                        // last failure is rethrown so that the outer catch counts the server as
                        // failed.
                        if (++retr == maxRetries) {
                            throw new Exception(ex.getMessage());
                        } else {
                            Thread.currentThread().sleep(1000);
                        }
                    }
                } while (retr < maxRetries && !suc);
                // Reached only after a success, because every failure path throws. The first
                // server that works ends the search.
                break;
            } catch (Exception ex) {
                if (!byteListener.getContinue()) {
                    byteListener.setStatus(URLByteListener.STATUS_ABORT);
                    logException("downloadUpdate", "");
                    return null;
                }
                // Counts failed servers; the loop then moves on to the next base URL.
                ++errcount;
            }
        }
        // errcount reaches urls.length only when every server failed. Example: with "A;B", A
        // failing and B succeeding give errcount 1, so the listener gets complete and the code
        // stays 1.
        if (errcount >= urls.length) {
            status.setErrorCode(-1006);
            byteListener.setStatus(URLByteListener.STATUS_ERROR);
            logException("downloadUpdate", status.toString());
        } else {
            byteListener.setStatus(URLByteListener.STATUS_COMPLETE);
            status.setServerData(null);
        }

        return status;
    }

    /**
     * Downloads one update file, trying the base URLs from the server string given to setServer,
     * with the file name appended to each. A null file gives -2032 and an abort gives -3002.
     * Otherwise the result of downloadFiles is returned as it is, which after a total failure
     * carries -1006 without an error string.
     */
    public ServerResponse updateRequest(String file, URLByteListener byteListener) {
        ServerResponse response = new ServerResponse();
        try {
            logMethod("updateRequest", "FILE:" + file);
            if (file == null) {
                throw new ActionHandler(-2032);
            }
            ServerResponse tmp = downloadFiles(getServer(), file, byteListener);
            if (tmp == null) {
                throw new ActionHandler(-3002);
            }
            response = tmp;
        } catch (ActionHandler ex) {
            response.setErrorCode(ex.getErrorCode());
            response.setErrorString(ErrorMessages.getMessage(ex.getErrorCode()));
            logException(ex.getClass().getName() + " Exception!",
                    response.getErrorCode() + "; " + response.getErrorString());
        } catch (BaseRedirectException ex) {
            response.setErrorCode(-100);
            response.setErrorString(ErrorMessages.getMessage(-100));
            logException(ex.getClass().getName() + " Exception!",
                    response.getErrorCode() + "; " + response.getErrorString());
        } catch (Exception ex) {
            response.setErrorCode(-3001);
            response.setErrorString(ErrorMessages.getMessage(-1007));
            logException(ex.getClass().getName() + " Exception!",
                    response.getErrorCode() + "; " + response.getErrorString());
        }
        return response;
    }

    /**
     * Turns each SearchCriterion into a SearchItemTo, keeping the order. Operator 2 maps to OR and
     * anything else to AND; match type 1 means exact. Types 1–7, 9–12 and 14–17 map to field
     * names. Any other type, or a null value, still adds an item that carries only the operator
     * and match flag.
     */
    Collection buildSearchCriteria(SearchCriterion[] criteria) {
        ArrayList ret = new ArrayList();
        for (int i = 0; i < criteria.length; i++) {
            SearchItemTo currCriterion = new SearchItemTo();
            if (criteria[i].getOperator() == 2) {
                currCriterion.setOperator("OR");
            } else {
                currCriterion.setOperator("AND");
            }
            if (criteria[i].getMatchType() == 1) {
                currCriterion.setExactMatch(true);
            } else {
                currCriterion.setExactMatch(false);
            }
            if (criteria[i].getValue() != null) {
                switch (criteria[i].getCriterionType()) {
                    case 1:
                        currCriterion.setName("UID");
                        currCriterion.setValue(criteria[i].getValue());
                        break;
                    case 2:
                        currCriterion.setName("USER_NAME");
                        currCriterion.setValue(criteria[i].getValue());
                        break;
                    case 3:
                        currCriterion.setName("FIRST_NAME");
                        currCriterion.setValue(criteria[i].getValue());
                        break;
                    case 4:
                        currCriterion.setName("LAST_NAME");
                        currCriterion.setValue(criteria[i].getValue());
                        break;
                    case 5:
                        currCriterion.setName("MIDDLE_NAME");
                        currCriterion.setValue(criteria[i].getValue());
                        break;
                    case 6:
                        currCriterion.setName("EMAIL");
                        currCriterion.setValue(criteria[i].getValue());
                        break;
                    case 7:
                        currCriterion.setName("MALE");
                        // Only the value "1" means male. Every other value, including the empty
                        // string, sends "false".
                        if (criteria[i].getValue().length() > 0 && criteria[i].getValue().equalsIgnoreCase("1")) {
                            currCriterion.setValue("true");
                        } else {
                            currCriterion.setValue("false");
                        }
                        break;
                    case 9:
                        currCriterion.setName("COUNTRY");
                        currCriterion.setValue(criteria[i].getValue());
                        break;
                    case 10:
                        currCriterion.setName("CITY");
                        currCriterion.setValue(criteria[i].getValue());
                        break;
                    case 11:
                        currCriterion.setName("PROVINCE");
                        currCriterion.setValue(criteria[i].getValue());
                        break;
                    case 12:
                        currCriterion.setName("ADDRESS");
                        currCriterion.setValue(criteria[i].getValue());
                        break;
                    case 14:
                        currCriterion.setName("HOME_PHONE");
                        currCriterion.setValue(criteria[i].getValue());
                        break;
                    case 15:
                        currCriterion.setName("BUSINESS_PHONE");
                        currCriterion.setValue(criteria[i].getValue());
                        break;
                    case 16: {
                        currCriterion.setName("CELL_PHONE");
                        currCriterion.setValue(criteria[i].getValue());
                        break;
                    }
                    case 17:
                        currCriterion.setName("FAX_NUMBER");
                        currCriterion.setValue(criteria[i].getValue());
                        break;
                    default:
                        break;
                }
            }

            ret.add(currCriterion);

        }
        return ret;
    }

    /**
     * This converter and the next three turn nullable server values into the plain strings
     * EmailContact takes, using "" for null.
     */
    String nullToEmpty(String cpy) {
        return cpy == null ? "" : cpy;
    }

    String integerToString(Integer cpyi) {
        return cpyi == null ? "" : String.valueOf(cpyi);
    }

    String booleanToString(Boolean cpyb) {
        // true becomes "1" and false "0". userSearch then rewrites "0" into its own female code.
        return cpyb == null ? "" : (cpyb ? "1" : "0");
    }

    /**
     * Writes a four-digit year, a two-digit month and a two-digit day separated by dots, the
     * layout parseDate reads back. The calendar uses the default time zone.
     */
    String dateToString(Date cpyd) {
        if (cpyd == null) {
            return "";
        } else {
            Calendar cal = Calendar.getInstance();
            cal.setTime(cpyd);
            return String.format("%1$tY.%1$tm.%1$td", cal);
        }
    }

    /**
     * Runs a user search and returns an EmailContact array in server order. No matches give an
     * empty array rather than null. A null criteria array throws and ends in -3001.
     */
    public ServerResponse userSearch(SearchCriterion[] criteria) {
        ServerResponse response = new ServerResponse();
        try {
            logMethod("userSearch", criteria.toString());
            Collection crit = buildSearchCriteria(criteria);

            Collection clist = connection.sendPlainListRequest(crit).getUsers();
            int ctr = 0;
            // A null user list is treated as zero results, which gives a zero-length array.
            int listsize = clist == null ? 0 : clist.size();
            EmailContact[] contactList = new EmailContact[listsize];
            if (listsize > 0) {
                for (Iterator itr = clist.iterator(); itr.hasNext();) {
                    UserTo user = (UserTo) itr.next();
                    String uid = integerToString(user.getUserId()),
                            gid = nullToEmpty(user.getUserName()),
                            val3 = nullToEmpty(user.getFirstName()),
                            val4 = nullToEmpty(user.getLastName()),
                            val5 = nullToEmpty(user.getMiddleName()),
                            val6 = nullToEmpty(user.getEmail()),
                            val7 = booleanToString(user.getMale()),
                            val8 = dateToString(user.getBirthdate()),
                            val9 = nullToEmpty(user.getCountry()),
                            val10 = nullToEmpty(user.getCity()),
                            val11 = nullToEmpty(user.getProvince()),
                            val12 = nullToEmpty(user.getAddress()),
                            val13 = nullToEmpty(user.getPostalCode()),
                            val14 = nullToEmpty(user.getHomePhone()),
                            val15 = nullToEmpty(user.getBusinessPhone()),
                            val16 = nullToEmpty(user.getFaxNumber()),
                            val17 = nullToEmpty(user.getCellPhone()),
                            val18 = booleanToString(user.getEmailShared());
                    // A female user is reported as "2", so the field reads "1" for male, "2"
                    // for female and "" for unknown.
                    if (val7.equalsIgnoreCase("0")) {
                        val7 = "2";
                    }
                    user.getUserId();
                    // The cell phone is passed before the fax number here. The positions must
                    // match EmailContact's parameter order, not the val numbering.
                    EmailContact contact = new EmailContact(uid, gid, val3, val4,
                            val5, val6, val7, val8, val9, val10, val11, val12, val13,
                            val14, val15, val17, val16, val18);
                    contactList[ctr] = contact;
                    ++ctr;
                }
            }
            response.setErrorCode(1);
            response.setServerData(contactList);
        } catch (ActionHandler ex) {
            response.setErrorCode(ex.getErrorCode());
            response.setErrorString(ErrorMessages.getMessage(ex.getErrorCode()));
            logException(ex.getClass().getName() + " Exception!",
                    response.getErrorCode() + "; " + response.getErrorString());
        } catch (ClientException ex) {
            response.setErrorCode(-1006);
            response.setErrorString(ErrorMessages.getMessage(-1006));
        } catch (BaseRedirectException ex) {
            response.setErrorCode(-100);
            response.setErrorString(ErrorMessages.getMessage(-100));
            logException(ex.getClass().getName() + " Exception!",
                    response.getErrorCode() + "; " + response.getErrorString());
        } catch (Exception ex) {
            response.setErrorCode(-3001);
            response.setErrorString(ErrorMessages.getMessage(-1007));
        }
        return response;
    }

    /**
     * Parses the yyyy.MM.dd layout that dateToString writes. Unparseable text, including an empty
     * string, yields null rather than an error. A new formatter on each call keeps
     * SimpleDateFormat's mutable state from being shared between threads.
     */
    Date parseDate(String toParse) {
        try {
            SimpleDateFormat dtfmt = new SimpleDateFormat("yyyy.MM.dd");
            Date toReturn = null;
            return dtfmt.parse(toParse);
        } catch (ParseException ex) {
            return null;
        }
    }

    String formatDate(Date toFormat) {
        // Writes the same yyyy.MM.dd layout that parseDate accepts.
        return new SimpleDateFormat("yyyy.MM.dd").format(toFormat);
    }

    /**
     * Sends a full profile update for uid, built from the 18 metadata strings. Every check runs
     * before the request, so invalid input sends nothing.
     */
    public ServerResponse accountUpdate(int uid, int sessionid, int privateid, String[] metadata) {
        ServerResponse response = new ServerResponse();
        try {
            logMethod("accountUpdate", String.valueOf(metadata));
            // The array must have exactly 18 entries and none may be null; anything else is
            // rejected with -2032 before any request is sent. The layout is the UPDATE_* order of
            // QNextServerLayer: 0 username, 1 password, 2 first name, 3 last name, 4 middle name,
            // 5 e-mail, 6 gender, 7 birthdate, 8 country, 9 city, 10 state, 11 address, 12 postal
            // code, 13 home, 14 business, 15 fax, 16 cell, 17 share e-mail.
            if (metadata == null || metadata.length != 18) {
                throw new ActionHandler(-2032);
            }
            // Every slot is checked for null so that the length checks below can call length()
            // without failing.
            if (metadata[0] == null
                    || metadata[1] == null
                    || metadata[2] == null
                    || metadata[3] == null
                    || metadata[4] == null
                    || metadata[5] == null
                    || metadata[6] == null
                    || metadata[7] == null
                    || metadata[8] == null
                    || metadata[9] == null
                    || metadata[10] == null
                    || metadata[11] == null
                    || metadata[12] == null
                    || metadata[13] == null
                    || metadata[14] == null
                    || metadata[16] == null
                    || metadata[15] == null
                    || metadata[17] == null) {
                throw new ActionHandler(-2032);
            }
            // Length limits apply to most fields, but gender, birthdate and the share flag (slots
            // 6, 7 and 17) are not checked. Example: a 51-character username or a 33-character
            // postal code gives -2032.
            int len[] = new int[18];
            len[0] = metadata[0].length();
            len[1] = metadata[1].length();
            len[2] = metadata[2].length();
            len[3] = metadata[3].length();
            len[4] = metadata[4].length();
            len[5] = metadata[5].length();
            len[6] = metadata[6].length();
            len[7] = metadata[7].length();
            len[8] = metadata[8].length();
            len[9] = metadata[9].length();
            len[10] = metadata[10].length();
            len[11] = metadata[11].length();
            len[12] = metadata[12].length();
            len[13] = metadata[13].length();
            len[14] = metadata[14].length();
            // len[15] holds the cell phone length and len[16] the fax length, so both are held
            // to the 64 limit below.
            len[15] = metadata[16].length();
            len[16] = metadata[15].length();
            len[17] = metadata[17].length();
            if (len[0] > 50
                    || len[1] > 50
                    || len[2] > 64
                    || len[3] > 64
                    || len[4] > 64
                    || len[5] > 255
                    || len[8] > 64
                    || len[9] > 64
                    || len[10] > 64
                    || len[11] > 255
                    || len[12] > 32
                    || len[13] > 64
                    || len[14] > 64
                    || len[15] > 64
                    || len[16] > 64) {
                throw new ActionHandler(-2032);
            }
            UserTo contact = new UserTo();
            // uid is sent twice: as the request's uid and inside the profile object.
            contact.setUserId(uid);
            contact.setUserName(metadata[0]);
            contact.setPassword(metadata[1]);
            contact.setFirstName(metadata[2]);
            contact.setLastName(metadata[3]);
            contact.setMiddleName(metadata[4]);
            contact.setEmail(metadata[5]);
            Boolean locked = null;
            // "1" means male and any other non-empty value means female. An empty string sends
            // null.
            if (metadata[6] != null && metadata[6].length() > 0) {
                if (metadata[6].equals("1")) {
                    locked = new Boolean(true);
                } else {
                    locked = new Boolean(false);
                }
            }
            contact.setMale(locked);
            // A birthdate that does not parse as yyyy.MM.dd is sent as null instead of failing the
            // update.
            contact.setBirthdate(parseDate(metadata[7]));
            contact.setCountry(metadata[8]);
            contact.setProvince(metadata[10]);
            contact.setCity(metadata[9]);
            contact.setAddress(metadata[11]);
            contact.setPostalCode(metadata[12]);
            contact.setHomePhone(metadata[13]);
            contact.setBusinessPhone(metadata[14]);
            contact.setCellPhone(metadata[16]);
            contact.setFaxNumber(metadata[15]);
            // Only "1" shares the e-mail; any other value, including "", sends false. Gender
            // differs here, since an empty gender sends null.
            contact.setEmailShared(metadata[17].equals("1"));
            connection.sendCallbackRequest(sessionid, privateid, uid, contact);
            response.setErrorCode(1);
            response.setServerData(true);
        } catch (ActionHandler ex) {
            response.setErrorCode(ex.getErrorCode());
            response.setErrorString(ErrorMessages.getMessage(ex.getErrorCode()));
            logException(ex.getClass().getName() + " Exception!",
                    response.getErrorCode() + "; " + response.getErrorString());
        } catch (ClientException ex) {
            response.setErrorCode(-1006);
            response.setErrorString(ErrorMessages.getMessage(-1006));
            logException(ex.getClass().getName() + " Exception!",
                    response.getErrorCode() + "; " + response.getErrorString());
        } catch (BaseRedirectException ex) {
            response.setErrorCode(-100);
            response.setErrorString(ErrorMessages.getMessage(-100));
            logException(ex.getClass().getName() + " Exception!",
                    response.getErrorCode() + "; " + response.getErrorString());
        } catch (Exception ex) {
            response.setErrorCode(-3001);
            response.setErrorString(ErrorMessages.getMessage(-1007));
            logException(ex.getClass().getName() + " Exception!",
                    response.getErrorCode() + "; " + response.getErrorString());
        }
        return response;
    }

    /**
     * Sends feedback text with an optional debug log. Subject, message and debug text are
     * XML-decoded first, and the debug text, when present, is sent as a zip archive.
     */
    public ServerResponse submitFeedback(int uid, int sessionid, int privateid, String subject, String message,
            String debugFile, int category) {
        ServerResponse response = new ServerResponse();
        try {
            logMethod("submitFeedback", message);
            subject = Utility.xmlDecode(subject);
            message = Utility.xmlDecode(message);
            debugFile = Utility.xmlDecode(debugFile);
            byte[] debugFileZipped = null;
            if (debugFile != null) {
                // The archive holds a single entry, feedback_debug.txt, containing the text in
                // UTF-8. close() must run before toByteArray so that the archive is complete. A
                // null debugFile sends null instead.
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                ZipOutputStream zip = new ZipOutputStream(bos);
                zip.putNextEntry(new ZipEntry("feedback_debug.txt"));
                zip.write(debugFile.getBytes("utf-8"));
                zip.close();
                debugFileZipped = bos.toByteArray();
            }
            // In this call the message argument comes before the subject.
            connection.sendBinaryRequest(
                    uid, sessionid, privateid, message, subject, category, debugFileZipped);
            response.setErrorCode(1);
            response.setServerData(true);
        } catch (ActionHandler ex) {
            response.setErrorCode(ex.getErrorCode());
            response.setErrorString(ErrorMessages.getMessage(ex.getErrorCode()));
            logException(ex.getClass().getName() + " Exception!", response.getErrorCode() + "; " + response.getErrorString());
        } catch (ClientException ex) {
            response.setErrorCode(-1006);
            response.setErrorString(ErrorMessages.getMessage(-1006));
            logException(ex.getClass().getName() + " Exception!",
                    response.getErrorCode() + "; " + response.getErrorString());
        } catch (BaseRedirectException ex) {
            response.setErrorCode(-100);
            response.setErrorString(ErrorMessages.getMessage(-100));
            logException(ex.getClass().getName() + " Exception!",
                    response.getErrorCode() + "; " + response.getErrorString());
        } catch (Exception ex) {
            response.setErrorCode(-3001);
            response.setErrorString(ErrorMessages.getMessage(-1007));
            logException(ex.getClass().getName() + " Exception!",
                    response.getErrorCode() + "; " + response.getErrorString());
        }
        return response;
    }

    /**
     * Returns the server's validity flag as the data. The request is built from the stored uid and
     * the three int arguments.
     */
    public ServerResponse webSessionValidate(String webSession, int oemID, int environmentID, int uid) {
        ServerResponse response = new ServerResponse();
        try {
            logMethod("webSessionValidate", String.valueOf(uid));
            WebSessionValidateResponse wvr = connection.sendQuadRequest(getUid(), oemID, environmentID, uid);
            response.setErrorCode(1);
            response.setServerData(wvr.getValid());
        } catch (ActionHandler ex) {
            response.setErrorCode(ex.getErrorCode());
            response.setErrorString(ErrorMessages.getMessage(ex.getErrorCode()));
            logException(ex.getClass().getName() + " Exception!",
                    response.getErrorCode() + "; " + response.getErrorString());
        } catch (ClientException ex) {
            response.setErrorCode(-1006);
            response.setErrorString(ErrorMessages.getMessage(-1006));
            logException(ex.getClass().getName() + " Exception!",
                    response.getErrorCode() + "; " + response.getErrorString());
        } catch (BaseRedirectException ex) {
            response.setErrorCode(-100);
            response.setErrorString(ErrorMessages.getMessage(-100));
            logException(ex.getClass().getName() + " Exception!",
                    response.getErrorCode() + "; " + response.getErrorString());
        } catch (Exception ex) {
            response.setErrorCode(-3001);
            response.setErrorString(ErrorMessages.getMessage(-1007));
            logException(ex.getClass().getName() + " Exception!",
                    response.getErrorCode() + "; " + response.getErrorString());
        }
        return response;
    }

    /**
     * Fetches the server's URL table and returns "CODE=destination" strings. URLUP rows from the
     * table are left out; instead all update servers are joined into one "URLUP=first;second"
     * entry at the end, in the semicolon format downloadFiles splits. A URLSA row is both listed
     * and saved as the advertisement.
     */
    public ServerResponse urlList() {
        ServerResponse response = new ServerResponse();
        try {
            logMethod("urlList", "");
            UrlListResponse ulp = connection.sendRequest();
            ArrayList res = new ArrayList();
            for (Iterator itr = ulp.getUrlList().iterator(); itr.hasNext();) {
                UrlTo url = (UrlTo) itr.next();
                // Codes are compared ignoring case. A row with a null code throws here and the
                // call reports -3001.
                if (!url.getUrlCode().equalsIgnoreCase("URLUP")) {
                    res.add(url.getUrlCode() + "=" + url.getUrlDestination());
                }
                if (url.getUrlCode().equalsIgnoreCase("URLSA")) {
                    setAdvertisement(url.getUrlDestination());
                }
            }
            String urlupVal = null;
            // A null update-server list counts as empty, so no URLUP entry is added.
            Collection uplist = ulp.getUpdateServers() != null ? ulp.getUpdateServers() : new ArrayList();
            for (Iterator itr = uplist.iterator(); itr.hasNext();) {
                String updateUrl = (String) itr.next();
                if (uplist != null && uplist.size() > 0) {
                    // Servers are joined in server order, with no separator before the first.
                    // Example: S1 and S2 give "S1;S2".
                    if (urlupVal != null) {
                        urlupVal += ";" + updateUrl;
                    } else {
                        urlupVal = updateUrl;
                    }
                }
            }
            if (urlupVal != null) {
                res.add("URLUP=" + urlupVal);
            }
            response.setErrorCode(1);
            response.setServerData(res);

        } catch (ActionHandler ex) {
            response.setErrorCode(ex.getErrorCode());
            response.setErrorString(ErrorMessages.getMessage(ex.getErrorCode()));
            logException(ex.getClass().getName() + " Exception!",
                    response.getErrorCode() + "; " + response.getErrorString());
        } catch (ClientException ex) {
            response.setErrorCode(-1006);
            response.setErrorString(ErrorMessages.getMessage(-1006));
            logException(ex.getClass().getName() + " Exception!",
                    response.getErrorCode() + "; " + response.getErrorString());
        } catch (BaseRedirectException ex) {
            response.setErrorCode(-100);
            response.setErrorString(ErrorMessages.getMessage(-100));
            logException(ex.getClass().getName() + " Exception!",
                    response.getErrorCode() + "; " + response.getErrorString());
        } catch (Exception ex) {
            response.setErrorCode(-3001);
            response.setErrorString(ErrorMessages.getMessage(-1007));
            logException(ex.getClass().getName() + " Exception!",
                    response.getErrorCode() + "; " + response.getErrorString());
        }
        return response;
    }

    /**
     * Asks whether this client needs a proxy, sending the stored uid, and returns the server's
     * flag as data.
     */
    public ServerResponse proxyRequired(int apiVersion, String clientOS) {
        ServerResponse response = new ServerResponse();
        try {
            logMethod("proxyRequired", "");
            ProxyTestResponse ptp = connection.sendProxyTestRequest(uid, apiVersion, clientOS);
            response.setErrorCode(1);
            response.setServerData(ptp.getProxyRequired());

        } catch (ActionHandler ex) {
            response.setErrorCode(ex.getErrorCode());
            response.setErrorString(ErrorMessages.getMessage(ex.getErrorCode()));
            logException(ex.getClass().getName() + " Exception!",
                    response.getErrorCode() + "; " + response.getErrorString());
        } catch (ClientException ex) {
            response.setErrorCode(-1006);
            response.setErrorString(ErrorMessages.getMessage(-1006));
            logException(ex.getClass().getName() + " Exception!",
                    response.getErrorCode() + "; " + response.getErrorString());
        } catch (BaseRedirectException ex) {
            response.setErrorCode(-100);
            response.setErrorString(ErrorMessages.getMessage(-100));
            logException(ex.getClass().getName() + " Exception!",
                    response.getErrorCode() + "; " + response.getErrorString());
        } catch (Exception ex) {
            response.setErrorCode(-3001);
            response.setErrorString(ErrorMessages.getMessage(-1007));
            logException(ex.getClass().getName() + " Exception!",
                    response.getErrorCode() + "; " + response.getErrorString());
        }
        return response;
    }

    /**
     * Stores key/value pairs for uid. Keys and values are parallel String lists of equal size, and
     * a null list or a size mismatch gives -2032. Each value is sent as UTF-8 bytes, the form
     * accountLogin decodes. Example: keys [a, b] with values [x] are rejected before anything is
     * sent.
     */
    public ServerResponse setUserValues(int uid, int sessionid, int privateid, ArrayList userValueKeys, java.util.ArrayList userValues) {

        ServerResponse response = new ServerResponse();
        try {
            logMethod("setUserValues", "");
            if (userValueKeys == null || userValues == null || userValueKeys.size() != userValues.size()) {
                throw new ActionHandler(-2032);
            }
            ArrayList valList = new ArrayList();
            for (int i = 0; i < userValueKeys.size(); i++) {
                Object tmp = userValueKeys.get(i);
                // A non-String key or value throws ClassCastException and gives -3001. Nothing is
                // sent until every pair has converted.
                byte[] byteArr = ((String) userValues.get(i)).getBytes("utf8");
                UserValueTo uto = new UserValueTo();
                uto.setDataKey((String) tmp);
                uto.setDataValue(byteArr);
                uto.setMasterUserId(uid);
                valList.add(uto);
            }
            connection.sendIdListRequest(uid, sessionid, privateid, valList);
            response.setErrorCode(1);
            response.setServerData(true);
        } catch (ActionHandler ex) {
            response.setErrorCode(ex.getErrorCode());
            response.setErrorString(ErrorMessages.getMessage(ex.getErrorCode()));
            logException(ex.getClass().getName() + " Exception!",
                    response.getErrorCode() + "; " + response.getErrorString());
        } catch (ClientException ex) {
            response.setErrorCode(-1006);
            response.setErrorString(ErrorMessages.getMessage(-1006));
            logException(ex.getClass().getName() + " Exception!",
                    response.getErrorCode() + "; " + response.getErrorString());
        } catch (BaseRedirectException ex) {
            response.setErrorCode(-100);
            response.setErrorString(ErrorMessages.getMessage(-100));
            logException(ex.getClass().getName() + " Exception!",
                    response.getErrorCode() + "; " + response.getErrorString());
        } catch (Exception ex) {
            response.setErrorCode(-3001);
            response.setErrorString(ErrorMessages.getMessage(-1007));
            logException(ex.getClass().getName() + " Exception!",
                    response.getErrorCode() + "; " + response.getErrorString());
        }
        return response;
    }

    /**
     * Sends an INVITE_FRIEND event to toEmail, with the five supplied values as placeholder
     * replacements. Any null argument returns -2032 at once, with no request and no exception log.
     */
    public ServerResponse tellFriend(int uid, int sessionid, int privateid, String fromName, String fromEmail, String toName, String toEmail, String message) {
        ServerResponse response = new ServerResponse();
        try {
            logMethod("tellFriend", toName);

            if (fromName == null
                    || fromEmail == null
                    || toName == null
                    || toEmail == null
                    || message == null) {
                response.setErrorCode(-2032);
                response.setErrorString(ErrorMessages.getMessage(-2032));
                return response;
            }

            ArrayList list = new ArrayList();
            list.add(toEmail);
            HashMap map = new HashMap();
            // The bracketed keys are the placeholder names the request carries. sendEmail uses the
            // same names for the recipient and the message.
            map.put("[%%SUPPLIED_FROM_NAME%%]", fromName);
            map.put("[%%SUPPLIED_FROM_EMAIL%%]", fromEmail);
            map.put("[%%SUPPLIED_TO_NAME%%]", toName);
            map.put("[%%SUPPLIED_TO_EMAIL%%]", toEmail);
            map.put("[%%SUPPLIED_MESSAGE%%]", message);

            // The three trailing flags are false here, while sendEmail passes true.
            connection.sendMapRequest(sessionid, privateid, uid, "INVITE_FRIEND", list, map, false, false, false);

            response.setErrorCode(1);
            response.setServerData(true);
        } catch (ActionHandler ex) {
            response.setErrorCode(ex.getErrorCode());
            response.setErrorString(ErrorMessages.getMessage(ex.getErrorCode()));
            logException(ex.getClass().getName() + " Exception!",
                    response.getErrorCode() + "; " + response.getErrorString());
        } catch (ClientException ex) {
            response.setErrorCode(-1006);
            response.setErrorString(ErrorMessages.getMessage(-1006));
            logException(ex.getClass().getName() + " Exception!",
                    response.getErrorCode() + "; " + response.getErrorString());
        } catch (BaseRedirectException ex) {
            response.setErrorCode(-100);
            response.setErrorString(ErrorMessages.getMessage(-100));
            logException(ex.getClass().getName() + " Exception!",
                    response.getErrorCode() + "; " + response.getErrorString());
        } catch (Exception ex) {
            response.setErrorCode(-3001);
            response.setErrorString(ErrorMessages.getMessage(-1007));
            logException(ex.getClass().getName() + " Exception!",
                    response.getErrorCode() + "; " + response.getErrorString());
        }
        return response;
    }

    /**
     * Sends eventName to one recipient with three built-in placeholders plus the caller's pairs. A
     * null toName, toEmail or message returns -2032 without a request.
     */
    public ServerResponse sendEmail(int uid, int sessionid, int privateid, String eventName,
            String toName, String toEmail, String message, HashMap keyvalues) {
        ServerResponse response = new ServerResponse();
        try {
            logMethod("sendEmail", message);
            if (toName == null
                    || toEmail == null
                    || message == null) {
                response.setErrorCode(-2032);
                response.setErrorString(ErrorMessages.getMessage(-2032));
                return response;
            }
            ArrayList list = new ArrayList();
            list.add(toEmail);
            HashMap map = new HashMap();
            map.put("[%%SUPPLIED_TO_NAME%%]", toName);
            map.put("[%%SUPPLIED_TO_EMAIL%%]", toEmail);
            map.put("[%%SUPPLIED_MESSAGE%%]", message);
            // Caller pairs are added after the built-in placeholders, so a key equal to one of
            // them replaces it. Pairs with a null key or value are skipped. Keys and values must
            // be Strings, or the cast throws and the call gives -3001.
            if (keyvalues != null) {
                Set keys = keyvalues.keySet();
                for (Iterator kitr = keys.iterator(); kitr.hasNext();) {
                    String key = (String) kitr.next();
                    String value = (String) keyvalues.get(key);
                    if (key == null || value == null) {
                        continue;
                    }
                    map.put(key, value);
                }
            }
            connection.sendMapRequest(sessionid, privateid, uid, eventName, list, map, true, true, true);
            response.setErrorCode(1);
            response.setServerData(true);
        } catch (ActionHandler ex) {
            response.setErrorCode(ex.getErrorCode());
            response.setErrorString(ErrorMessages.getMessage(ex.getErrorCode()));
            logException(ex.getClass().getName() + " Exception!",
                    response.getErrorCode() + "; " + response.getErrorString());
        } catch (ClientException ex) {
            response.setErrorCode(-1006);
            response.setErrorString(ErrorMessages.getMessage(-1006));
        } catch (BaseRedirectException ex) {
            response.setErrorCode(-100);
            response.setErrorString(ErrorMessages.getMessage(-100));
            logException(ex.getClass().getName() + " Exception!",
                    response.getErrorCode() + "; " + response.getErrorString());
        } catch (Exception ex) {
            response.setErrorCode(-3001);
            response.setErrorString(ErrorMessages.getMessage(-1007));
            logException(ex.getClass().getName() + " Exception!",
                    response.getErrorCode() + "; " + response.getErrorString());
        }
        return response;
    }

    /**
     * Fetches contacts from a webmail account of the given type. Any null argument returns -2032
     * without a request.
     */
    public ServerResponse retrieveEmailContacts(int uid, int sessionid, int privateid, String userName, String password, String type) {
        ServerResponse response = new ServerResponse();
        try {
            logMethod("retrieveEmailContacts", userName);
            if (userName == null
                    || password == null
                    || type == null) {
                response.setErrorCode(-2032);
                response.setErrorString(ErrorMessages.getMessage(-2032));
                return response;
            }
            GetWebmailContactsResponse sResp = connection.sendStringTripleRequest(
                    uid, sessionid, privateid, password, type, userName);
            // No contacts give success with null data. userSearch differs here, since it returns
            // an empty array.
            if (sResp.getContacts() == null || sResp.getContacts().size() < 1) {
                response.setErrorCode(1);
                response.setServerData(null);
            } else {
                EmailContact[] data = new EmailContact[sResp.getContacts().size()];
                int ctr = 0;
                for (Iterator itr = sResp.getContacts().iterator(); itr.hasNext();) {
                    UserTo nextCont = (UserTo) itr.next();
                    // Only the username and e-mail are filled; every other field is an empty
                    // string.
                    EmailContact contact = new EmailContact(
                            "", nextCont.getUserName(), "", "", "", nextCont.getEmail(),
                            "", "", "", "", "", "", "", "", "", "", "", "");
                    data[ctr++] = contact;
                }
                response.setErrorCode(1);
                response.setServerData(data);
            }
        } catch (ActionHandler ex) {
            response.setErrorCode(ex.getErrorCode());
            response.setErrorString(ErrorMessages.getMessage(ex.getErrorCode()));
            logException(ex.getClass().getName() + " Exception!",
                    response.getErrorCode() + "; " + response.getErrorString());
        } catch (ClientException ex) {
            response.setErrorCode(-1006);
            response.setErrorString(ErrorMessages.getMessage(-1006));
            logException(ex.getClass().getName() + " Exception!",
                    response.getErrorCode() + "; " + response.getErrorString());
        } catch (BaseRedirectException ex) {
            response.setErrorCode(-100);
            response.setErrorString(ErrorMessages.getMessage(-100));
            logException(ex.getClass().getName() + " Exception!",
                    response.getErrorCode() + "; " + response.getErrorString());
        } catch (Exception ex) {
            response.setErrorCode(-3001);
            response.setErrorString(ErrorMessages.getMessage(-1007));
            logException(ex.getClass().getName() + " Exception!",
                    response.getErrorCode() + "; " + response.getErrorString());
        }
        return response;
    }

    /**
     * Asks for proxy users of proxyType and returns ProxyDescription entries in server order. A
     * null list gives -2034 with no error string set.
     */
    public ServerResponse getProxies(int uid, int sessionID, int privateID, int proxyType) {
        ServerResponse response = new ServerResponse();
        try {
            logMethod("getProxies", "uid:" + String.valueOf(uid)
                    + ",totProxies:" + String.valueOf(proxyType)
                    + ",sessionId:" + String.valueOf(sessionID)
                    + ",privateId:" + String.valueOf(privateID));
            Collection proxyList = connection.sendFourIdRequest(uid, sessionID, privateID, proxyType).getProxyUsers();
            if (proxyList == null) {
                response.setErrorCode(-2034);
                response.setServerData(null);
            } else {
                ProxyDescription proxyResponse[] = new ProxyDescription[proxyList != null ? proxyList.size() : 0];
                int index = 0;
                for (Iterator itr = proxyList.iterator(); itr.hasNext();) {
                    ProxyDescription pd = new ProxyDescription();
                    UserTo proxyRes = (UserTo) itr.next();
                    int attributes = 0;
                    // Same bits as getConnectAttributes; a missing inbound level counts as "none".
                    if (proxyRes.getConnectLevelIn() == null || proxyRes.getConnectLevelIn().equals("CONNECT_IN_NONE")) {
                        attributes |= 0x01;
                    }
                    if (proxyRes.getConnectLevelOut().equals("CONNECT_OUT_NONE")) {
                        attributes |= 0x04;
                    }
                    if (proxyRes.getConnectLevelOut().equals("CONNECT_OUT_RESTRICTED")) {
                        attributes |= 0x02;
                    }
                    pd.attributes = attributes;
                    // Unlike buildIpList, there is no 443 default here, so a null port appears
                    // as "-null" in the string.
                    pd.ip = proxyRes.getDetectedIp() + "-" + proxyRes.getPort();
                    pd.name = proxyRes.getUserName();
                    pd.UID = proxyRes.getUserId();
                    // A null proxy type gives 0.
                    pd.proxyType = proxyRes.getProxyType() != null ? proxyRes.getProxyType().intValue() : 0;
                    proxyResponse[index] = pd;
                    index++;
                    if (debug) {
                        System.out.println("adding proxy to GetProxies response : attributes:" + pd.attributes + ",ip:" + pd.ip + ",name:" + pd.name + ",uid:" + pd.UID + ",proxyType:" + pd.proxyType);
                    }
                }
                response.setErrorCode(1);
                response.setServerData(proxyResponse);
            }
        } catch (ActionHandler ex) {
            response.setErrorCode(ex.getErrorCode());
            response.setErrorString(ErrorMessages.getMessage(ex.getErrorCode()));
            logException(ex.getClass().getName() + " Exception!",
                    response.getErrorCode() + "; " + response.getErrorString());
        } catch (ClientException ex) {
            response.setErrorCode(-1006);
            response.setErrorString(ErrorMessages.getMessage(-1006));
            logException(ex.getClass().getName() + " Exception!",
                    response.getErrorCode() + "; " + response.getErrorString());
        } catch (BaseRedirectException ex) {
            response.setErrorCode(-100);
            response.setErrorString(ErrorMessages.getMessage(-100));
            logException(ex.getClass().getName() + " Exception!",
                    response.getErrorCode() + "; " + response.getErrorString());
        } catch (Exception ex) {
            response.setErrorCode(-3001);
            response.setErrorString(ErrorMessages.getMessage(-1007));
            logException(ex.getClass().getName() + " Exception!",
                    response.getErrorCode() + "; " + response.getErrorString());
        }
        return response;
    }

    /**
     * @see qnext.client.internal.QNextServerLayer#setAdvertisementCallback(AdvertiseCallback)
     */
    public void setAdvertisementCallback(AdvertiseCallback callback) {
        // Passes on whatever urlList last stored, which is null before the first successful
        // urlList call. A null callback throws here, outside any catch.
        callback.setAdvertisment(getAdvertisement());
    }

    void registerSampleResource() {
        // Registers one sample descriptor under namespace PLJBSRV using the stored session, with
        // local id 1 and five text fields. A failure only prints to standard error. getUid must be
        // non-null, because intValue is called on it.
        List fieldList = new ArrayList();
        fieldList.add(new ResourceField("artist", "u2"));
        fieldList.add(new ResourceField("album", "joshua tree"));
        fieldList.add(new ResourceField("song", "she moves in mysterious ways"));
        fieldList.add(new ResourceField("genre", "rock"));
        fieldList.add(new ResourceField("duration", "1:50"));

        ResourceDescriptor descriptor = new ResourceDescriptor(new Integer(1), fieldList);
        List descriptorList = new ArrayList();
        descriptorList.add(descriptor);

        if (registerResource(getUid().intValue(), getSessionID(), getPrivateID(), "PLJBSRV",
                descriptorList).getErrorCode() != 1) {
            System.err.println("error registering");
        }
    }

    void searchSampleResource() {
        // Searches PLJBSRV for up to five entries starting at record 0, without randomizing,
        // matching "moves" in field "track".
        ResourceSearchDescriptor criteria = new ResourceSearchDescriptor();
        criteria.maxResults = 5;
        criteria.randomize = false;
        criteria.targetField = "track";
        criteria.startFrom = 0;                        /* optionally, specify the records to start from */
        criteria.criteria = new ArrayList();
        ResourceSearchCriterion rsc = new ResourceSearchCriterion();
        rsc.field = "track";
        rsc.value = "moves";
        criteria.criteria.add(rsc);

        if (searchResource(getUid().intValue(), getSessionID(), getPrivateID(), "PLJBSRV",
                criteria).getErrorCode() != 1) {
            System.err.println("error searching");
        }
    }

    void locateSampleResource() {
        // Calls locateResource under PLJBSRV with index 4 and count 10, using the stored session.
        if (locateResource(getUid().intValue(), getSessionID(), getPrivateID(), "PLJBSRV",
                4, 10).getErrorCode() != 1) {
            System.err.println("error locating");
        }
    }

    void unregisterSampleResource() {
        // Unregisters resource id 4 under PLJBSRV, using the stored session.
        List idlist = new ArrayList();
        idlist.add(4);
        if (unregisterResource(getUid().intValue(), getSessionID(), getPrivateID(), "PLJBSRV",
                idlist).getErrorCode() != 1) {
            System.err.println("error unregistering");
        }
    }

    /**
     * Registers resource descriptors under namespace and returns RegisterResourceMapItem entries
     * that pair each local id with the global id the server reports. Every descriptor needs an id
     * and a field list; the first one without them throws ActionHandler(-3001) before any request,
     * so nothing is partly registered. Example: one descriptor with local id 1 yields one item
     * whose localId is 1.
     */
    public ServerResponse registerResource(int uid, int sessionId, int privateId,
            String namespace, List resources) {
        ServerResponse response = new ServerResponse();
        try {
            logMethod("registerResource", resources.toString());
            List itemList = new ArrayList();
            Iterator itr = resources.iterator();
            while (itr.hasNext()) {
                ResourceDescriptor descriptor = (ResourceDescriptor) itr.next();
                if (descriptor.id != null && descriptor.fieldList != null) {
                    ResourceItemTo item = new ResourceItemTo();
                    item.setLocalId(descriptor.id);
                    List fieldList = new ArrayList();
                    for (Iterator iitr = descriptor.fieldList.iterator(); iitr.hasNext();) {
                        ResourceField field = (ResourceField) iitr.next();
                        ResourceFieldTo fieldTo = new ResourceFieldTo();
                        fieldTo.setField(field.fieldName);
                        fieldTo.setValue(field.fieldValue);
                        fieldList.add(fieldTo);
                    }
                    // The fields keep the descriptor's order when they are copied into the array.
                    item.setFields((ResourceFieldTo[]) fieldList.toArray(new ResourceFieldTo[fieldList.size()]));
                    itemList.add(item);
                } else {
                    throw new ActionHandler(-3001, "id was null");
                }
            }
            // The reply's map is iterated without a null check, so a missing map throws and gives
            // -3001.
            List maps = connection.sendListedRequest(uid, sessionId, privateId, namespace, itemList).getResourceMap();
            List ret = new ArrayList();
            for (Iterator citr = maps.iterator(); citr.hasNext();) {
                ResourceMapItemTo currItem = (ResourceMapItemTo) citr.next();
                QNextServerLayer.RegisterResourceMapItem currRetItem = new QNextServerLayer.RegisterResourceMapItem();
                currRetItem.globalId = currItem.getGlobalId();
                currRetItem.localId = currItem.getLocalId();
                ret.add(currRetItem);
            }

            response.setErrorCode(1);
            response.setServerData(ret);
        } catch (ActionHandler ex) {
            response.setErrorCode(ex.getErrorCode());
            response.setErrorString(ErrorMessages.getMessage(ex.getErrorCode()));
            logException(ex.getClass().getName() + " Exception!", response.getErrorCode() + "; " + response.getErrorString());
        } catch (ClientException ex) {
            response.setErrorCode(-1006);
            response.setErrorString(ErrorMessages.getMessage(-1006));
            logException(ex.getClass().getName() + " Exception!", response.getErrorCode() + "; " + response.getErrorString());
        } catch (BaseRedirectException ex) {
            response.setErrorCode(-100);
            response.setErrorString(ErrorMessages.getMessage(-100));
            logException(ex.getClass().getName() + " Exception!", response.getErrorCode() + "; " + response.getErrorString());
        } catch (Exception ex) {
            response.setErrorCode(-3001);
            response.setErrorString(ErrorMessages.getMessage(-1007));
            logException(ex.getClass().getName() + " Exception!", response.getErrorCode() + "; " + response.getErrorString());
        }
        return response;
    }

    /**
     * Asks which peers hold resources in namespace, passing index and count as given. It returns
     * their PeerResponse entries in server order, with the same attributes and ip-list format as
     * userRedirect. A null user in the reply leaves a null slot instead of a placeholder.
     */
    public ServerResponse locateResource(int uid, int sessionID,
            int privateID, String namespace, int resourceIndex,
            int resourceCount) {

        ServerResponse ret = new ServerResponse();
        try {
            logMethod("locateResource", Integer.toString(resourceIndex));
            List users = connection.sendSixArgRequest(uid, sessionID, privateID,
                    namespace, resourceIndex, resourceCount).getUsers();
            LocateResourceResponse resourceResponse = new LocateResourceResponse();
            resourceResponse.peers = new PeerResponse[users.size()];
            int index = 0;
            for (Iterator itr = users.iterator(); itr.hasNext();) {
                UserTo userRes = (UserTo) itr.next();
                PeerResponse peer = new PeerResponse();
                if (userRes != null) {
                    peer.UID = userRes.getUserId();
                    peer.sessionID = userRes.getSessionId();
                    peer.attributes = getConnectAttributes(userRes);
                    peer.ipList = buildIpList(userRes);
                } else {
                    peer = null;
                }
                resourceResponse.peers[index] = peer;
                index++;

            }

            ret.setErrorCode(1);
            ret.setServerData(resourceResponse);
        } catch (ActionHandler ex) {
            ret.setErrorCode(ex.getErrorCode());
            ret.setErrorString(ErrorMessages.getMessage(ex.getErrorCode()));
            logException(ex.getClass().getName() + " Exception!", ret.getErrorCode() + "; " + ret.getErrorString());
        } catch (ClientException ex) {
            ret.setErrorCode(-1006);
            ret.setErrorString(ErrorMessages.getMessage(-1006));
            logException(ex.getClass().getName() + " Exception!", ret.getErrorCode() + "; " + ret.getErrorString());
        } catch (BaseRedirectException ex) {
            ret.setErrorCode(-100);
            ret.setErrorString(ErrorMessages.getMessage(-100));
            logException(ex.getClass().getName() + " Exception!", ret.getErrorCode() + "; " + ret.getErrorString());
        } catch (Exception ex) {
            ret.setErrorCode(-3001);
            ret.setErrorString(ErrorMessages.getMessage(-1007));
            logException(ex.getClass().getName() + " Exception!", ret.getErrorCode() + "; " + ret.getErrorString());
        }
        return ret;
    }

    public ServerResponse unregisterResource(int uid, int sessionID,
            int privateID, String namespace, List resources) {
        ServerResponse ret = new ServerResponse();
        try {
            logMethod("unregisterResource", resources.toString());
            // Sends the resource list unchanged and wraps the server's unregistered count in an
            // UnregisterResourceResponse.
            Integer val = connection.sendSortedRequest(uid, sessionID, privateID, namespace, resources).getTotalUnregistered();
            UnregisterResourceResponse unregisterResponse = new UnregisterResourceResponse();
            unregisterResponse.totalUnregistered = val;

            ret.setErrorCode(1);
            ret.setServerData(unregisterResponse);
        } catch (ActionHandler ex) {
            ret.setErrorCode(ex.getErrorCode());
            ret.setErrorString(ErrorMessages.getMessage(ex.getErrorCode()));
            logException(ex.getClass().getName() + " Exception!", ret.getErrorCode() + "; " + ret.getErrorString());
        } catch (ClientException ex) {
            ret.setErrorCode(-1006);
            ret.setErrorString(ErrorMessages.getMessage(-1006));
            logException(ex.getClass().getName() + " Exception!", ret.getErrorCode() + "; " + ret.getErrorString());
        } catch (BaseRedirectException ex) {
            ret.setErrorCode(-100);
            ret.setErrorString(ErrorMessages.getMessage(-100));
            logException(ex.getClass().getName() + " Exception!", ret.getErrorCode() + "; " + ret.getErrorString());
        } catch (Exception ex) {
            ret.setErrorCode(-3001);
            ret.setErrorString(ErrorMessages.getMessage(-1007));
            logException(ex.getClass().getName() + " Exception!", ret.getErrorCode() + "; " + ret.getErrorString());
        }
        return ret;
    }

    /**
     * Maps each field name to its value. A repeated field name keeps its last value.
     */
    HashMap toFieldMap(ResourceFieldTo[] arr) {
        HashMap val = new HashMap();
        for (int i = 0; i < arr.length; i++) {
            val.put(arr[i].getField(), arr[i].getValue());
        }
        return val;
    }

    /**
     * Builds an EntryTarget from the descriptor, sending only the limits that are set, and
     * converts each returned field array into a ResourceDescriptor.
     */
    public ServerResponse searchResource(int uid, int sessionID, int privateID,
            String namespace, ResourceSearchDescriptor searchCriteria) {
        ServerResponse ret = new ServerResponse();
        try {
            logMethod("searchResources", searchCriteria.toString());
            EntryTarget crit = new EntryTarget();
            if (searchCriteria.maxResults != null) {
                crit.setMr(searchCriteria.maxResults);
            }
            if (searchCriteria.randomize != null) {
                crit.setRnd(searchCriteria.randomize);
            }
            if (searchCriteria.startFrom != null) {
                crit.setStf(searchCriteria.startFrom);
            }
            if (searchCriteria.targetField != null) {
                crit.setTf(searchCriteria.targetField);
            }
            if (searchCriteria.criteria != null) {
                List list = new ArrayList();
                Iterator itr = searchCriteria.criteria.iterator();
                while (itr.hasNext()) {
                    ResourceSearchCriterion currcrit = (ResourceSearchCriterion) itr.next();
                    ResourceQueryCriteriaTo currTo = new ResourceQueryCriteriaTo();
                    currTo.setField(currcrit.field);
                    currTo.setValue(currcrit.value);
                    // Every criterion is sent with join 0 and operator 5; the descriptor's
                    // criteria supply only the field and the value.
                    currTo.setJoin(0);
                    currTo.setOperator(5);
                    list.add(currTo);
                }
                crit.setCriteria(list);
            }
            SearchResourceResponse resourceRes = connection.sendListenerRequest(
                    uid, sessionID, privateID,
                    namespace, crit);
            ResourceSearchResponse resourceSearchResp = new ResourceSearchResponse();
            if (resourceRes.getResources() != null) {
                // resourceList stays null when the server returns no resource collection. The
                // capacity of 1 is only a starting size.
                resourceSearchResp.resourceList = new ArrayList(1);
                for (Iterator sitr = resourceRes.getResources().iterator(); sitr.hasNext();) {
                    ResourceFieldTo[] res = (ResourceFieldTo[]) sitr.next();
                    QNextServerLayer.ResourceDescriptor descriptor = new QNextServerLayer.ResourceDescriptor();
                    descriptor.fieldList = new ArrayList();
                    HashMap fieldMap = toFieldMap(res);
                    String idfield = (String) fieldMap.get("id");
                    if (idfield != null) {
                        // Integer.decode accepts decimal, 0x hex and leading-zero octal, so "12"
                        // gives 12 but "012" gives 10. Non-numeric text throws and ends in -3001.
                        descriptor.id = Integer.decode(idfield);
                    }
                    Set fieldMapKeys = fieldMap.keySet();
                    // Field order follows HashMap iteration, not the server's order. The "id" key
                    // is left out in any letter case, but only a lower-case "id" is read as the
                    // id, so a key spelled "ID" is dropped entirely.
                    for (Iterator itr = fieldMapKeys.iterator(); itr.hasNext();) {
                        String key = (String) itr.next();
                        if (!key.equalsIgnoreCase("id")) {
                            QNextServerLayer.ResourceField field = new QNextServerLayer.ResourceField();
                            field.fieldName = key;
                            field.fieldValue = (String) fieldMap.get(key);
                            descriptor.fieldList.add(field);
                        }
                    }
                    resourceSearchResp.resourceList.add(descriptor);
                }
            }

            ret.setErrorCode(1);
            ret.setServerData(resourceSearchResp);
        } catch (ActionHandler ex) {
            ret.setErrorCode(ex.getErrorCode());
            ret.setErrorString(ErrorMessages.getMessage(ex.getErrorCode()));
            logException(ex.getClass().getName() + " Exception!", ret.getErrorCode() + "; " + ret.getErrorString());
        } catch (ClientException ex) {
            ret.setErrorCode(-1006);
            ret.setErrorString(ErrorMessages.getMessage(-1006));
            logException(ex.getClass().getName() + " Exception!", ret.getErrorCode() + "; " + ret.getErrorString());
        } catch (BaseRedirectException ex) {
            ret.setErrorCode(-100);
            ret.setErrorString(ErrorMessages.getMessage(-100));
            logException(ex.getClass().getName() + " Exception!", ret.getErrorCode() + "; " + ret.getErrorString());
        } catch (Exception ex) {
            ret.setErrorCode(-3001);
            ret.setErrorString(ErrorMessages.getMessage(-1007));
            logException(ex.getClass().getName() + " Exception!", ret.getErrorCode() + "; " + ret.getErrorString());
        }
        return ret;
    }
}
