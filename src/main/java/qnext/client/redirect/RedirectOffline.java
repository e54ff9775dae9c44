package qnext.client.redirect;

import com.zalrelix.utility.Toolbox;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import qnext.common.ErrorMessages;
import qnext.contact.EmailContact;
import qnext.search.SearchCriterion;
import qnext.client.proxy.UpnpManager;
import qnext.client.internal.QNextServerLayer;

/**
 * Server layer for running without the directory server. Every call answers locally: most return
 * code 1 with canned data so callers carry on, and refused operations return -1006 with a message.
 */
public class RedirectOffline implements QNextServerLayer {

	private String server = "";
	/**
	 * Set by accountLogin and reset to 0 by accountLogout. userValidate and userRedirect compare
	 * against it to recognise the local user.
	 */
	private int userID = 0;

	// Stubbed, there is nothing to control or filter
	public void setDebug(boolean debug) {}

	// Return true to force offline mode
	public boolean isOffline() { return true; }

	//-------------------------------------------------------------------
	// Advertisement support
	//-------------------------------------------------------------------

	// Clear any advertisement since we are now offline
	public void setAdvertisementCallback(AdvertiseCallback callback) {
		// The callback must be non-null; passing null to it is what clears the advertisement.
		callback.setAdvertisment(null);
	}

	// --------------------------------------------
	// Server layer interface
	// --------------------------------------------

	public RedirectOffline()
	{

	}

	public void setServer(String server) {
		this.server = server;
	}

	public String getServer() {
		return this.server;
	}

	/**
	 * The only call here that reads local data. Any exception, including a missing class file, is
	 * returned as code -3001 with its table string rather than thrown.
	 */
	public ServerResponse getClassCRCBlock(String fullClassPath,String classPackage)
	{
		ServerResponse sr = new ServerResponse();
		try {
			String filename = new File(fullClassPath).getAbsolutePath();
			String data = Toolbox.generateCRCPackage(filename);
			sr.setErrorCode(1);
			sr.setServerData(data);
		}
		catch(Exception e) { sr.setErrorCode(-3001); sr.setErrorString(ErrorMessages.getMessage(-3001)); }
		return sr;
	}

	public ServerResponse accountLogin(int proxyID,String proxyVer, int OEMID, ArrayList proxyIPs, int smartMapMethod)
	{
		// Of course we are logged in...(offline)
		userID = proxyID;
		
		// Bogus login information to keep the client happy
		LoginResponse loginResponse = new LoginResponse();
		loginResponse.privateID = 1; loginResponse.sessionID = 1;
		loginResponse.values = new ArrayList();
		// One null per proxy IP keeps values the same length as proxyIPs, so three IPs give three
		// nulls. proxyIPs must be non-null.
		for (int i=0; i<proxyIPs.size(); i++) loginResponse.values.add(null);
		// Now return it as fake positive to make the client happy
		ServerResponse sr = new ServerResponse();
		sr.setErrorCode( 1 );
		sr.setServerData(loginResponse);
		return sr;
	}

	/**
	 * After this, userValidate fails and userRedirect marks no peer as local until the next login.
	 */
	public ServerResponse accountLogout(int proxy,int OEM, int sessionID)
	{
		// Logout
		userID = 0;
		// Now return it as fake positive to make the client happy
		ServerResponse sr = new ServerResponse();
		sr.setErrorCode( 1 );
		return sr;
	}

	public ServerResponse accountRegister(String loginID, String password)
	{
		// You can't create an account while offline
		ServerResponse sr = new ServerResponse();
		// -1006 is the code every refused offline operation here returns, each with its own
		// message.
		sr.setErrorCode( -1006 );
		sr.setErrorString( "Unable to create an account while offline" );
		return sr;
	}

	/**
	 * The response code is 1 whether or not the user is valid, so callers must read the Boolean
	 * server data. sessionID must be non-null for the equals call.
	 */
	public ServerResponse userValidate(int proxyID, String sessionID, int onlineStatus)
	{
		// Verify that the user was already logged in
		boolean valid = proxyID > 0 && proxyID == userID && sessionID.equals(UpnpManager.getDefaultMappingKey());
		// Now return it as fake positive to make the client happy
		ServerResponse sr = new ServerResponse();
		sr.setErrorCode( 1 );
		sr.setServerData(valid);
		return sr;
	}

	public ServerResponse userRedirect(ArrayList users)
	{
		// This needs to be a fake response, but it keeps the client threads running in local mode
		// Construct a pulse response reply
		PulseResponse pulse = new PulseResponse();
		pulse.message = 0;
		pulse.params = null;
		pulse.nextPulse = 5400;
		// One PeerResponse per requested UID, in the same order. Every element of users must be an
		// Integer or the cast throws.
		pulse.peers = new PeerResponse[users.size()];
		for (int i=0; i<pulse.peers.length; i++) {
			PeerResponse peer = new PeerResponse();
			peer.sessionID = 0;
			peer.UID = ((Integer) users.get(i)).intValue();
			// Peers other than the local user keep session 0 and the all-zero address pair.
			peer.ipList = "0.0.0.0-0:0.0.0.0-0";
			peer.attributes = 0;
			// If this is the locally logged in user, then communicate this to the client
			if (peer.UID==userID) {
				peer.sessionID = 1;
				// The local user gets session 1, matching the login response, and the default
				// mapping key on both sides of the colon, in the same shape as the line above.
				peer.ipList = UpnpManager.getDefaultMappingKey() + ":" + UpnpManager.getDefaultMappingKey();
			}
			pulse.peers[i] = peer;
		}
		// Now return it as fake positive to make the client happy
		ServerResponse sr = new ServerResponse();
		sr.setErrorCode( 1 );
		sr.setServerData(pulse);
		return sr;
	}

	public ServerResponse proxySet(int smartProxyLevel, int proxyPort, int forceProxy, List proxiesAvailable)
	{
		// We are now a shared proxy server
		ServerResponse sr = new ServerResponse();
		sr.setErrorCode(1);
		sr.setServerData(Boolean.TRUE);
		return sr;
	}

	public ServerResponse userName(int proxyID)
	{
		// Unknown in the local database
		ServerResponse sr = new ServerResponse();
		sr.setErrorCode(1);
		sr.setServerData("Unknown");
		return sr;
	}

	public ServerResponse versionList()
	{
		// We have not made any changes
		ServerResponse sr = new ServerResponse();
		sr.setErrorCode( 1 );
		sr.setServerData(new ArrayList());
		return sr;
	}

	public ServerResponse updateRequest(String resource, URLByteListener listener)
	{
		// We cannot upgrade while operating offline
		ServerResponse sr = new ServerResponse();
		sr.setErrorCode(-1006);
		sr.setErrorString("Unable to update a file version while offline");
		return sr;
	}

	public ServerResponse userSearch(SearchCriterion[] criterion)
	{
		// Null response (no results)
		ServerResponse sr = new ServerResponse();
		// An empty array rather than null lets callers iterate without a null check.
		sr.setErrorCode( 1 );
		sr.setServerData( new EmailContact[0] );
		return sr;
	}

	public ServerResponse accountUpdate(int userID, int loginSize, int attributeSize, String[] preferences)
	{
		// A bogus response until we file this information locally in a database
		ServerResponse sr = new ServerResponse();
		sr.setErrorCode( -1006 );
		sr.setErrorString( "Unable to update an account while offline" );
		return sr;
	}

	public ServerResponse submitFeedback(int proxyID, int typeDebug, 
			  							 int feedbackCRC, String version, 
			  							 String platform, String topic, 
			  							 int priority)
	{
		// Unable to submit feedback
		ServerResponse sr = new ServerResponse();
		sr.setErrorCode( -1006 );
		sr.setErrorString( "Unable to submit feedback while offline" );
		return sr;		
	}

	/**
	 * The call succeeds, but the web session is always reported as not valid.
	 */
	public ServerResponse webSessionValidate(String sessionID, int httpPort, int httpsPort, int aesCode)
	{
		// For authentication only (no posting to the directory servers)
		ServerResponse sr = new ServerResponse();
		sr.setErrorCode( 1 );
		sr.setServerData( Boolean.FALSE );
		return sr;
	}

	public ServerResponse urlList()
	{
		// Each entry is KEY=url.
		ArrayList list = new ArrayList();
		list.add("URLSC=http://www.homepage.example");
		list.add("URLDC=http://www.homepage.example");
		list.add("URLSU=http://www.homepage.example/update.html");
		list.add("URLQC=http://www.homepage.example");
		list.add("URLRM=http://www.homepage.example");
		list.add("URLQN=http://www.homepage.example");
		list.add("URLSA=http://www.homepage.example/ad.html");
		list.add("URLUK=http://www.homepage.example");
		// Configure the return response
		ServerResponse sr = new ServerResponse();
		sr.setErrorCode( 1 );
		sr.setServerData( list );
		return sr;
	}

	public ServerResponse queryUserValues(int proxyID, int OEMID, int sessionID, ArrayList names)
	{
		// Invalid request since we are operating locally only (fails)
		ServerResponse sr = new ServerResponse();
		sr.setErrorCode(-1006);
		sr.setErrorString("Unable to query user values while offline");
		return sr;
	}

	public ServerResponse setUserValues(int proxyID, int OEMID, int sessionID, ArrayList names, ArrayList values)
	{
		// Invalid request since we are operating locally only (fails)
		ServerResponse sr = new ServerResponse();
		sr.setErrorCode(-1006);
		sr.setErrorString("Unable to set user values while offline");
		return sr;
	}


	/**
	 * The value is not stored; getOemID always returns 0 whatever was set.
	 */
	public void setOemID(int oemID)
	{
		// ignored
	}

	public int getOemID()
	{
		return 0;
	}

	public void saveFile(byte[] data, String fullpath) {
		// ignored
	}


	public ServerResponse getProxies(int proxyID, int OEMID, int sessionID, int count)
	{
		// Invalid request
		ServerResponse sr = new ServerResponse();
		sr.setErrorCode(-1006);
		sr.setErrorString("Unable to acquire proxies while offline");
		return sr;
	}

	public ServerResponse tellFriend(int proxyID, int OEMID, int sessionID, String url, String name, String email, String toName, String toEmail)
	{
		// SMTP service not available while offline
		ServerResponse sr = new ServerResponse();
		sr.setErrorCode(1);
		sr.setServerData( Boolean.TRUE );
		return sr;
	}

	public ServerResponse proxyRequired(int statusCode, String message)
	{
		// Status not logged 
		ServerResponse sr = new ServerResponse();
		sr.setErrorCode(1);
		sr.setServerData( Boolean.TRUE );
		return sr;
	}

	public ServerResponse publishZones(int proxyID, int activePort, int deletePort, PublicZoneItem[] zones)
	{
		// Not available while offline
		ServerResponse sr = new ServerResponse();
		sr.setErrorCode(1);
		sr.setServerData( Boolean.TRUE );
		return sr;
	}

	public ServerResponse retrieveEmailContacts(int proxyID, int OEMID, int sessionID, String webLogin, String webPassword, String webURL)
	{
		// Return an empty list while offline
		ServerResponse sr = new ServerResponse();
		sr.setErrorCode(1);
		sr.setServerData( new EmailContact[0] );
		return sr;
	}

	public ServerResponse sendEmail(int proxyID, int OEMID, int sessionID, String personalFrom, String email, String host, String pathURL, HashMap emailData)
	{
		// Not able to send while offline
		ServerResponse sr = new ServerResponse();
		sr.setErrorCode(1);
		sr.setServerData( Boolean.TRUE );
		return sr;
	}

	public ServerResponse registerResource(int userID, int OEMID, int sessionID, String path, List resources) {
		// Not implemented yet
		ServerResponse sr = new ServerResponse();
		sr.setErrorCode( -1006 );
		sr.setErrorString( "Unable to register a music resource" );
		return sr;
	}
	public ServerResponse unregisterResource(int userID, int OEMID, int sessionID, String path, List resources) {
		return null;
	}
	public ServerResponse searchResource(int userID, int OEMID, int sessionID, String path, ResourceSearchDescriptor descr) {
		return null;
	}
	public ServerResponse locateResource(int userID, int OEMID, int sessionID, String path, int maxCount, int toleranceRange) {
		return null;
	}

}
