package qnext.client.user;

/**
 * Listens for service changes in one or more zones.
 */
public interface ServiceChangeListener {
	/**
	 * Called when the thread count of a zone's service changes.
	 * @param zone The zone whose thread count has changed.
	 * @param threadCount Absolute, new thread count of the affected zone.
	 */
	public void onServiceChanged( PeerZone zone, int threadCount );
}
