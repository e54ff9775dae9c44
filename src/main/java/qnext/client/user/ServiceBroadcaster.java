package qnext.client.user;

import java.util.ArrayList;

import qnext.client.server.PeerThread;
import qnext.client.server.PeerWrapper;
import qnext.client.server.parser.PeerData;

/**
 * Sends the thread counts of an account's zone services to peer nodes.
 */
public class ServiceBroadcaster implements ServiceChangeListener {
	private Account slot;

	public ServiceBroadcaster(Account slot) {
		this.slot = slot;
	}

	/**
	 * Sends all the peer zone services.
	 * @param node Peer node client.
	 */
	public void sendAllServices(PeerNodeClient node) {
		// Sends every zone's current thread count to this one node.
		PeerZone[] zones = slot.getZones().getAllZones();
		for( int i = 0; i < zones.length; i++ )
			sendService( node, zones[i], zones[i].getThreadCount() );
	}
	/**
	 * Sends the selected peer zone service.
	 * @param node Peer node client.
	 * @param zone Peer zone.
	 * @param threadCount Thread count.
	 */
	private void sendService(PeerNodeClient node, PeerZone zone, int threadCount) {
		// Nothing is sent if the node is offline or has no active thread. The message is type 34,
		// carrying the zone uid and thread count as encoded fields.
		if( node.isOnline() ) {
			PeerThread thread = node.threads.getActiveThread();
			if( thread != null ) {
				String sn = PeerData.encodeFields( new Object[] { Integer.valueOf(zone.getUid()), Integer.valueOf(threadCount) } );
				thread.sendObject( new PeerWrapper( 34, sn, thread.sendQueue ) );
			}
		}
	}
	/**
	 * Propagates a service thread count change to the online
	 * peers of the peer tree.
	 * @param zone The zone whose thread count has changed.
	 * @param threadCount Absolute, new thread count of the affected zone.
	 */
	public void onServiceChanged( PeerZone zone, int threadCount ) {
		// Only a zone that is still the registered instance for its uid is broadcast. A different
		// object with the same uid is ignored.
		if( slot.getZones().findZoneById( zone.getUid() ) == zone ) {
			ArrayList hosts = slot.getPeerTree().filterNodes( true, true, false, false, false, false, false );
			for( int i = 0; i < hosts.size(); i++ )
				sendService( (PeerNodeClient)hosts.get( i ), zone, threadCount );
		}
	}

	// The names callers use for the members above.
	public void nodeUpdated(PeerNodeClient node) { sendAllServices( node ); }
}
