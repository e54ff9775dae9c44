package qnext.client.internal;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import qnext.search.SearchCriterion;

/** 
 * Implements the low-level methods to communicate with the UserIdentification
 * server, without forcing the target of communication to be either a client or
 * a server
 */
public interface QNextServerLayer {
    /* Constants for character array length restrictions */
    final static int LENGTH_USERNAME=50;
    /**
     * Like LENGTH_USERNAME above, these limits are not enforced by anything declared here; code
     * that builds account values must keep within them, e.g. at most 255 characters for an e-mail.
     */
    final static int LENGTH_PASSWORD=50;
    final static int LENGTH_FIRSTNAME=64;
    final static int LENGTH_LASTNAME=64;
    final static int LENGTH_MIDDLENAME=64;
    final static int LENGTH_EMAIL=255;
    final static int LENGTH_COUNTRY=64;
    final static int LENGTH_CITY=64;
    final static int LENGTH_STATE=64;
    final static int LENGTH_ADDRESS=255;
    final static int LENGTH_CODE=32;
    final static int LENGTH_HOME=64;
    final static int LENGTH_BUSINESS=64;
    final static int LENGTH_FAX=64;
    final static int LENGTH_CELL=64;
    
    /* Constants for Account Update command */
    final static int UPDATE_USERNAME=0;
    /**
     * Field selectors for accountUpdate run from UPDATE_USERNAME (0) to 17 with no gaps.
     * UPDATE_COUNT is 18, one past the last, so it can size an array indexed by these constants;
     * adding a field means raising it too.
     */
    final static int UPDATE_PASSWORD=1;
    final static int UPDATE_FIRSTNAME=2;
    final static int UPDATE_LASTNAME=3;
    final static int UPDATE_MIDDLENAME=4;
    final static int UPDATE_EMAIL=5;
    final static int UPDATE_GENDER=6;
    final static int UPDATE_BIRTHDATE=7;
    final static int UPDATE_COUNTRY=8;
    final static int UPDATE_CITY=9;
    final static int UPDATE_STATE=10;
    final static int UPDATE_ADDRESS=11;
    final static int UPDATE_CODE=12;
    final static int UPDATE_HOME=13;
    final static int UPDATE_BUSINESS=14;
    final static int UPDATE_FAX=15;
    final static int UPDATE_CELL=16;
    final static int UPDATE_SHAREEMAIL=17;
    final static int UPDATE_COUNT=18;

    /* Constants for Submit Feedback command */
    final static int FEEDBACK_BUG=1;
    /**
     * Feedback types start at 1; no constant maps to 0.
     */
    final static int FEEDBACK_COMMENT=2;
    final static int FEEDBACK_REQUEST=3;

    /* Constants for Pulse command */
    final static int PULSE_NONE=0;
    /**
     * The values after PULSE_NONE are distinct powers of two, so they can be combined as bit flags
     * and tested with a mask. For example, 4 | 16 = 20 means an update is available and the IP
     * changed. PULSE_NONE (0) has no bits set.
     */
    final static int PULSE_RESTART=1;
    final static int PULSE_EXIT=2;
    final static int PULSE_UPDATE_AVAIL=4;
    final static int PULSE_UPDATE_REQUIRED=8;
    final static int PULSE_UPDATE_IP_CHANGED=16;

    /* Constants for Send E-Mail command */
    final static String EMAIL_TRIGGER_CHAT="CLIENT_EMAIL_CHAT";
    /**
     * String triggers for the Send E-Mail command, whose sendEmail method below takes a trigger
     * argument; being strings, they compare only by exact spelling and case.
     */
    final static String EMAIL_TRIGGER_INVITE="CLIENT_EMAIL_INVITE";

    /* Constants for Proxy Set command */
    final static int PROXY_NORMAL=0;
    final static int PROXY_SUPER=1;

	public void setServer(String host);
	public String getServer();
	public void setOemID(int nOem);
	public int getOemID();
	public void setDebug(boolean bDebug);
	public boolean isOffline();

    public ServerResponse getClassCRCBlock(String first, String second);
	
    /*****************************************************************************************/
    
    public class ServerResponse {
        /**
         * Classes declared inside an interface are implicitly public and static, so these holders
         * are created without any QNextServerLayer instance. A fresh response has error code 0,
         * and its error string and data stay null until the setters run.
         */
        private int errorCode=0;
        private String errorString=null;
        private Object serverData=null;

        public int getErrorCode() {
            return errorCode;
        }

        public void setErrorCode(int errorCode) {
            this.errorCode = errorCode;
        }

        public String getErrorString() {
            return errorString;
        }

        public void setErrorString(String errorString) {
            this.errorString = errorString;
        }

        /**
         * serverData is untyped. Its actual class depends on the command that produced the
         * response, so callers cast it to what that command returns.
         */
        public Object getServerData() {
            return serverData;
        }

        public void setServerData(Object serverData) {
            this.serverData = serverData;
        }
    }

    /**
     * This is the only Serializable response holder here. Its raw ArrayList values stays null
     * until filled, while localUsers starts as an empty string rather than null.
     */
    public class LoginResponse implements Serializable {
        public int sessionID = 0;
        public int privateID = 0;
        public String localUsers="";
        public ArrayList values = null;
    }

    public class PeerResponse {
        public int UID = 0;
        public int sessionID = 0;
        public int attributes = 0;
        public String ipList=null;
    }
    
    /**
     * peers is null, not an empty array, until a response fills it, so check it before iterating.
     */
    public class PulseResponse {
        public int message = 0;
        public String params=null;
        public int nextPulse = 0;
        public PeerResponse peers[] = null;
    }

    /*******************************************************************************************/
    /* Account Class Commands */

    public ServerResponse accountLogin(int user, String password, int sessionID, ArrayList values, int uffix);
    public ServerResponse accountLogout(int user, int sessionID, int ppingNeeded);
    public ServerResponse accountRegister(String userName, String password);

    /*******************************************************************************************/
    /* User Class Commands */

    public ServerResponse userValidate(int user, String password, int sessionID);
    public ServerResponse userRedirect(ArrayList values);
    public ServerResponse proxySet(int user, int sessionID, int pid, List params);
    public ServerResponse userName(int user);
    
    /****************************************************************************************/
    /* Update Class Commands */
    
    public ServerResponse versionList();
    
    /**
     * Status codes 0 to 3 are for setStatus. lTotal is a long, so byte totals beyond
     * Integer.MAX_VALUE, roughly 2 GB, stay representable.
     */
    public interface URLByteListener {
        public final static int STATUS_CONNECTING=0;
        public final static int STATUS_COMPLETE=1;
        public final static int STATUS_ERROR=2;
        public final static int STATUS_ABORT=3;

        public boolean getContinue();
        public void bytesIn(byte bByte[], long lTotal);
        public void setStatus(int nStatus);
    }
    
    /** Sets a local descriptor object to receive the file and progress indicator */
    public ServerResponse updateRequest(String URL, URLByteListener ubl);
        
    /****************************************************************************************/
    /* Search Class Commands */
    
    public ServerResponse userSearch(SearchCriterion scCriteria[]);
    
    /*****************************************************************************************/
    /* Account Class Commands */

    public ServerResponse accountUpdate(int user, int sessionID, int seq, String values[]);

    public ServerResponse submitFeedback(int type, int user, int sessionID, String subject, String category, String comments, int reportType);

    /*************************************************************************************************/
    /* Misc Class Commands */
    
    public ServerResponse webSessionValidate(String key, int id, int sessionid, int ppingNeeded);

    public ServerResponse urlList();

    /*************************************************************************************************/
    /* Proxy Class Commands */
    
    public ServerResponse proxyRequired(int uid, String addr);
    
    /**
     * names and values travel as two separate raw lists; nothing here ties an entry in one to an
     * entry in the other.
     */
    public ServerResponse setUserValues(int eventUID, int sessionID, int flags, ArrayList names, ArrayList values);

    public ServerResponse tellFriend(int eventUID, int sessionID, int flags, String name, String email, String friendEmail, String message, String lang);
    
    public ServerResponse sendEmail(int eventUID, int sessionID, int flags, String trigger, String recipient, String lang, String destination, HashMap values);
    
    public ServerResponse retrieveEmailContacts(int eventUID, int sessionID, int flags, String emailServer, String login, String password); 

    public static class ProxyDescription {
        public String name;
        public String ip;
        public int UID;
        public int proxyType;
        public int attributes;
    }
    
    /****************************************************************************************/
    /*  Admin Service Command Extensions -- for system administration, quick and dirty */
    
    public ServerResponse getProxies(int user, int sessionID, int flags, int proxyType);
    
    /******************************************************************************************/
    /* Advertising Service Commands -- for displaying an advertisement in the client */
    
    public interface AdvertiseCallback {
        public void setAdvertisment(String ad);
    }
    
    public void setAdvertisementCallback(AdvertiseCallback ac);

    /******************************************************************************************/
    /* This portion of the documentation has the commands necessary to 
       remotely store/update information to the remote resource database */

    public static class PublicZoneItem {
        public String zoneName;
        public String zoneDesc;
        public String jarName;
        public int zoneID;
    }

    public static class PublicZonePopulation {
        public int zoneID;
        public int population;
    }
    
    /**
     * id is a boxed Integer so that null can mean no primary key yet, which 0 could not express.
     */
    public static class ResourceDescriptor {
        /** 
         * If non-null, this defines the "primary key" ID for the resource being updated.
         * This field is provided as inputs, and as outputs the ResourceDescriptor defines
         * the "primary key" ID for newly-created resources
         */
        public Integer id;
    
        /** The collection containing a group of ResourceField tuples */
        public List fieldList;
        
        /**
         * Leaves both id and fieldList null.
         */
        public ResourceDescriptor() {
        }
        
        /**
         * Keeps the given list reference itself, not a copy, so later changes by the caller show
         * through.
         */
        public ResourceDescriptor(Integer id, List fieldList) {
            this.id = id;
            this.fieldList = fieldList;
        }
    }
    
    public static class ResourceField {
        public String fieldName;
        public String fieldValue;
        
        public ResourceField() {
        }
        
        public ResourceField(String fieldName, String fieldValue) {
            this.fieldName = fieldName;
            this.fieldValue = fieldValue;
        }
    }
    
    /**
     * The resource mapping yields a local->global ID mapping for each resource that is registered
     * as part of a single transaction.  This yields a one-to-many mapping between local and global
     */
    public static class RegisterResourceResponse {
        public List resourceMapping;
    }
    
    /**
     * Both ids are boxed Integers, so either may be null; check before unboxing.
     */
    public static class RegisterResourceMapItem {
        public Integer localId;
        public Integer globalId;
    }
    
    public static class LocateResourceResponse {
        public PeerResponse[] peers = null;
    }
    
    /**
     * null means no count was set, which is distinct from zero resources removed.
     */
    public static class UnregisterResourceResponse {
        public Integer totalUnregistered = null;
    }
    
    /**
     * Every field is a reference, so null always means "not specified" and stays distinct from 0
     * or false. For example, a null maxResults returns everything, while 0 is an explicit setting.
     */
    public static class ResourceSearchDescriptor {
        public Integer maxResults = null; // optional - if not specified, returns everything
        public Boolean randomize = null; // optional - when false, returns in ordered format
        public Integer startFrom = null; // optional - records counter from specified start
        public String targetField = null; // when specifed, only that field is returned in the response
        public List criteria = null; // list of search criteria
    }
    
    /**
     * operator and join are boxed as well, so null leaves them unset.
     */
    public static class ResourceSearchCriterion {
        public String field = null; // 50 char max name of the field we're searching on
        public String value = null; // this is the value of the data we're comparing
        public Integer operator = null; // identifies the operator being used
        public Integer join = null; // defines the suffix for the join (AND/OR/etc)
    }
    
    public static class ResourceSearchResponse {
        public List resourceList = null; // a list of ResourceDescriptor tuples containing the resource field data 
    }
    
    /**
     * Request the server to register a transactional number of resources as providing a service.
     * This is only for the purpose of non-peer specific resources (such as server-stored documents).
     * 
     * @param serviceName is the unique ID of the service, which
     * may not exceed 50 characters in length or be empty
     * @param maxDuration is an optional duration (in seconds) that defines a maximum duration of the
     *        connection. after this connection has expired, the
     *        server may immediately terminate the connection.
     *        this is required for clients which do not know how to
     *        pulse the server, but would like to remain connected
     *        various purposes.  If this value is <= 0, then
     *        this option is disabled. 
     */
    public ServerResponse registerResource(
            int UID, 
            int sessionID, 
            int maxDuration, 
            String serviceName,
            List resourceList);
    
    /**
     * Request the server locate a resource given the service name.  The returned
     * resourceList can be used to contact the service, therein.  This is just a
     * convenience method for the service name service-query, which wraps it in a
     * single call.
     * 
     * @param UID is the user sending the broadcast request
     * @param sessionID is the session of the sending user
     * @param ttl is the "time-to-live" flag, which sets the world radius to be queried.
     *        if this value is 0 or less, then an unlimited number of realms is
     *        requested.  Since group counts and realm counts are the same
     *        geography, these are interchangeable.
     * @param serviceName is the name of the "resource" service of interest
     * @param itemID is the current ID for the resource, or -1 if no local ID
     * @return on success, response.resultObject is a string array (String[]) containing the remote resourceList
     */
    public ServerResponse locateResource(
            int UID, 
            int sessionID, 
            int ttl, 
            String serviceName,
            int itemID,
            int countRequested);
    
    /**
     * Remove any resources from the global resource list that are identified by the
     * parameter provided.  This allows a resource to "cancel" itself.  Additionally,
     * this request pairs also with the global resource registry's peripheral services,
     * which need to periodically clean up resources which do not pulse.
     */
    public ServerResponse unregisterResource(
            int UID, 
            int sessionID, 
            int maxDuration, 
            String serviceName,
            List resourceList);
    
	/**
     * Performs a search for a global resource 
     * this is similar to locateResource(), but the primary target here is to provide
     * a searching methodology in which we answer the question "What exists here?",
     * rather than locateResource() which answers "Where does X exist?" --
     * allowing locateResource to provide peer connection information, and
     * providing searchResource to be used for discovery+locating when peer data is not needed
     */
    public ServerResponse searchResource(
            int UID, 
            int sessionID, 
            int maxDuration, 
            String serviceName,
            ResourceSearchDescriptor search);
}
