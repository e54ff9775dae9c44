package qnext.client.server;

import java.util.Hashtable;

import qnext.client.internal.QNextServerLayer;
import qnext.client.user.PeerNode;
import qnext.client.user.PeerNodeClient;

/**
 * Caches validated identity/session information of other peers
 */

public class IdentityCache {

	private QnextServer server=null;
	private Hashtable verifiedIds=new Hashtable();
	
	public IdentityCache(QnextServer server) {
		this.server=server;
	}
	
	protected synchronized void cacheIdentity(int from,String newIp,int newSessionId) {
		verifiedIds.put(new Integer(from),new IdentityEntry(newIp,newSessionId));
	}
	
	private boolean sessionMatches(PeerNodeClient node,int sessionId) {
	  // A session ID of 0 never counts as a match.
	  if(node.getSessionID()==0)
	    return false;
		return node.getSessionID()==sessionId;
	}
	
	/**
	 * Checks run in order: cached entry, own connection, local peer tree, then the server. Only an
	 * identity that passes is cached.
	 */
	public synchronized boolean isValidIdentity(int from,String ip,int sessionId) {
		
		IdentityEntry entry=(IdentityEntry)verifiedIds.get(new Integer(from));
		if(entry!=null) {
			// A cached entry whose IP or session ID differs is evicted and the identity is checked
			// again.
			if(ip.compareTo(entry.ip)==0&&sessionId==entry.sessionId)
			  return true; /* IP and Session both match */
			verifiedIds.remove(new Integer(from));
		}

		/* Check if this is a valid local connection */
		if(from==server.getAccountManager().getUid()&&ip.equals(server.getConnectionSettings().getLocalAddress())&&sessionId==server.getAccountManager().getAccount().getViewMode()) {
			verifiedIds.put(new Integer(from),new IdentityEntry(ip,sessionId)); /* Add to verified identities list */
			return true;
		}
		
		/* Look the node up in our local copy of the IP/SID ID information */
		boolean isIdMatch=false;
		PeerNode node=server.getAccountManager().getAccount().getPeerTree().findNodeByUid(from);
		if(node!=null&&node.isPeerClient()) {
			if(sessionMatches((PeerNodeClient)node,sessionId)) {
				verifiedIds.put(new Integer(from),new IdentityEntry(ip,sessionId));
				return true; // Session ID matches our local copy
			}
			// If refreshing the IP fails, the identity is rejected without asking the server.
			if(((PeerNodeClient)node).refreshIP(server)) {
				isIdMatch=sessionMatches((PeerNodeClient)node,sessionId);
			} else {
				if(server.hasDebugToken("connect"))
					System.out.println("Server Error during redirection for UID: "+node.getUID());
				return false;
			}
		}
		
		if(!isIdMatch) {
		  // Ask the server to validate the identity
  		QNextServerLayer.ServerResponse res=server.serverLayer.userValidate(from,ip,sessionId);
  		// Only error code 1 carries a Boolean verdict. Any other code rejects the identity.
  		if(res.getErrorCode()==1)
  			isIdMatch=((Boolean)res.getServerData()).booleanValue();
  		else {
  			if(server.hasDebugToken("connect"))
  				System.out.println("Server Error: "+res.getErrorString());
  			return false;
  		}
		}

		if(!isIdMatch) {
			if(server.hasDebugToken("connect"))
				System.out.println("Server reported invalid identity data: UID = "+from+" "+"IP = "+ip+" "+"SID = "+sessionId);
			return false;
		}

		verifiedIds.put(new Integer(from),new IdentityEntry(ip,sessionId)); /* Add to verified identities list */
		return true; /* The incoming data is valid */
	}
	
	private class IdentityEntry {
		
		private String ip="";
		private int sessionId=0;
		
		public IdentityEntry(String newIp,int newSessionId) {
			ip=newIp;
			sessionId=newSessionId;
		}
	}
}
