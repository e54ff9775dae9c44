package qnext.client.user;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A history of known remote peers.
 */
public class SessionRegistry {
	// Holds a reference to all the previous login entries
	private final List sessions = Collections.synchronizedList( new ArrayList() );

	public SessionRegistry() {
	}
	/**
	 * Removes every entry with the uid, not just the first, and holds the lock across all the
	 * finds.
	 */
	public void removeById( int uid ) {
		synchronized( this.sessions ) {
			PeerHistoryEntry ph = findSessionById( uid );
			while( ph != null ) {
				this.sessions.remove( ph );
				ph = findSessionById( uid );
			}
		}
	}
	/**
	 * Returns the session associated with the supplied UID,
	 * adding a new one if there is none.
	 * @param name Peer name.
	 * @param uid Profile UID.
	 * @param millis Time stamp of a new session.
	 * @return The session entry.
	 */
	public PeerHistoryEntry getOrAddSession(String name, int uid, long millis) {
		// An existing entry is returned unchanged; name and millis apply only to a new one.
		synchronized( this.sessions ) {
			PeerHistoryEntry p = findSessionById( uid );
			if( p == null ) {
				p = new PeerHistoryEntry(this, name, uid, millis);
				this.sessions.add( p );
			}
			return p;
		}
	}
	/**
	 * Returns the session associated with the supplied UID, adding
	 * one stamped with the current time if there is none.
	 * @param name Peer name.
	 * @param uid Peer UID.
	 * @return The session entry.
	 */
	public PeerHistoryEntry openSession(String name, int uid) {
		return getOrAddSession( name, uid, System.currentTimeMillis() );
	}
	/**
	 * Returns an array with one copy of all the sessions associated
	 * with this peer registry.
	 * @return Array copy.
	 */
	public PeerHistoryEntry[] getSessions() {
		// Callers get a separate array, so changing it does not change the registry.
		PeerHistoryEntry[] ph = new PeerHistoryEntry[ this.sessions.size() ];
		ph = (PeerHistoryEntry[])this.sessions.toArray( ph );
		return ph;
	}
	/**
	 * Returns a session entry at the selected location. No cleaning process is
	 * performed.
	 * @param pos Intended position.
	 * @return Peer history entry.
	 */
	public PeerHistoryEntry getSessionAt(int pos) {
		return (PeerHistoryEntry)this.sessions.get( pos );
	}
	/**
	 * Returns how many session entries are contained in the
	 * session registry.
	 * @return Session count.
	 */
	public int getSessionCount() {
		return this.sessions.size();
	}
	/**
	 * Finds the local record of one peer host based on the peer UID.
	 * @param uid Peer UID.
	 * @return A session entry / null.
	 */
	public PeerHistoryEntry findSessionById(int uid) {
		// Holds the list lock during the scan. The first entry with the uid wins, or null is
		// returned.
		synchronized( this.sessions ) {
			for( int i = 0; i < this.sessions.size(); i++ ) {
				PeerHistoryEntry client = (PeerHistoryEntry)this.sessions.get( i );
				if( client.getUid() == uid )
					return client;
			}
		}
		return null;
	}

	// The names callers use for the members above.
	public PeerHistoryEntry addEntry(String name, int uid, long millis) { return getOrAddSession( name, uid, millis ); }
	public PeerHistoryEntry findBan(String name, int uid) { return openSession( name, uid ); }
	public PeerHistoryEntry[] getEntries() { return getSessions(); }
	public PeerHistoryEntry getEntry(int uid) { return findSessionById( uid ); }
	public PeerHistoryEntry findBan(int uid) { return findSessionById( uid ); }
	public PeerHistoryEntry findByUid(int uid) { return findSessionById( uid ); }
	public PeerHistoryEntry find(int uid) { return findSessionById( uid ); }
	public PeerHistoryEntry getBanEntry(int pos) { return getSessionAt( pos ); }
	public int getBanCount() { return getSessionCount(); }
	public void removeEntry(int uid) { removeById( uid ); }
	public void removeUid(int uid) { removeById( uid ); }
}
