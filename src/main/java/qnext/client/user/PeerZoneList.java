package qnext.client.user;

import java.util.ArrayList;

import qnext.client.server.PeerThread;

/**
 * Collection of the external peer zones of a peer node client.
 */
public class PeerZoneList {
	private PeerNodeClient owner;  // Owner of this collection
	private ArrayList zones = new ArrayList();  // Collection of peer zones

	public PeerZoneList(PeerNodeClient owner) {
		this.owner = owner;
	}

	/**
	 * Returns the number of peer zones.
	 * @return Zone count.
	 */
	private synchronized int zoneCount() {
		return zones.size();
	}
	/**
	 * Returns the peer zone info at the selected position.
	 * @param pos Peer zone position.
	 * @return Peer zone information.
	 */
	private synchronized PeerThreadInfo zoneAt(int pos) {
		return (PeerThreadInfo)zones.get( pos );
	}
	/**
	 * Adds one peer zone.
	 * @param zone Peer service zone thread.
	 * @return True if the zone was added.
	 */
	private synchronized boolean addZone(PeerThreadInfo zone) {
		return zones.add( zone );
	}
	/**
	 * Removes one peer service zone.
	 * @param zone Thread in the service zone.
	 * @return True if the zone was removed.
	 */
	private synchronized boolean removeZone(PeerThreadInfo zone) {
		return zones.remove( zone );
	}
	/**
	 * Returns a list of the unique external peer zones within
	 * this interface.
	 * @return External peer zones.
	 */
	protected synchronized ArrayList getUniqueZones() {
		// Returns null rather than an empty list when the owner disallows external zones. Several
		// entries can share one zone number; only the first seen per number is kept, in list
		// order.
		if( !owner.allowsExternalPeerZones() )
			return null;
		// This local list shadows the field, so the field is read here only through zoneCount and
		// zoneAt.
		ArrayList zones = new ArrayList();
		for( int i = 0; i < zoneCount(); i++ ) {
			PeerThreadInfo host = zoneAt( i );
			boolean found = false;
			for( int j = 0; j < zones.size(); j++ ) {
				if( ((PeerThreadInfo)zones.get( j )).getNumber() == host.getNumber() ) {
					found = true;
					break;
				}
			}
			if( !found )
				zones.add( host );
		}
		return zones;
	}
	/**
	 * Finds an external peer zone thread by name.
	 * @param name Target name.
	 * @return Peer zone thread.
	 */
	public synchronized PeerThreadInfo findZoneByName( String name ) {
		for( int i = 0; i < zoneCount(); i++ ) {
			PeerThreadInfo zone = zoneAt( i );
			// Names compare ignoring case, and the first match in insertion order wins.
			if( zone.getName().equalsIgnoreCase( name ) )
				return zone;
		}
		return null;
	}
	/**
	 * Finds an external peer zone thread by number.
	 * @param num Peer zone number.
	 * @return Peer zone thread.
	 */
	public synchronized PeerThreadInfo findZoneById( int num ) {
		for( int i = 0; i < zoneCount(); i++ ) {
			PeerThreadInfo zone = zoneAt( i );
			if( zone.getNumber() == num )
				return zone;
		}
		return null;
	}

	/**
	 * Adds one external service peer zone.
	 * @param zone Peer host thread (external).
	 * @return True if external peer zones are allowed.
	 */
	protected boolean addExternalZone(PeerThreadInfo zone) {
		// The node is added to the owner's external node list before the zone is stored. A number
		// that is already listed gains one more zone entry.
		boolean allowed = owner.allowsExternalPeerZones();
		if( !allowed )
			return false;
		owner.getPeerExternalNodeList().addChild(
			zone.getName(), zone.getDescription(), zone.getNumber(), zone.getIcon() );
		synchronized( this ) {
			addZone( zone );
		}
		return true;
	}
	/**
	 * Removes all the peer zones associated with the specified thread.
	 * @param thread Peer host thread.
	 * @return True if external peer zones are allowed.
	 */
	protected synchronized boolean removeZonesForThread(PeerThread thread) {
		boolean allowed = owner.allowsExternalPeerZones();
		if( !allowed )
			return false;
		// Walks backwards so removing an entry does not shift the positions still to visit. The
		// external node is dropped only when no zone with that number remains, since entries from
		// other threads can share it.
		for( int i = zoneCount()-1; i >= 0; i-- ) {
			PeerThreadInfo zone = zoneAt( i );
			if( zone.getThread() == thread ) {
				removeZone( zone );
				if( findZoneById( zone.getNumber() ) == null )
					owner.getPeerExternalNodeList().removeChild( zone.getNumber() );
			}
		}
		return true;
	}

	// The names callers use for the members above.
	public synchronized PeerThreadInfo findZone( String name ) { return findZoneByName( name ); }
}
