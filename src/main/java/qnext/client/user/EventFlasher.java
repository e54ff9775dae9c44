package qnext.client.user;

/**
 * thread that steps frame through 0 to 5 about every 220 ms, telling the owner's event about each
 * new frame before advancing
 */
public final class EventFlasher extends Thread
{
	// constants

	private static final int FRAME_COUNT = 6;

	// variables

	/** indicates the icon frame that we are showing

	*/

	private int frame;

	/** the peer node on behalf of whom we are flashing

	*/

	private PeerNode owner;

	/** indicates that this flasher should stop after its next wakeup

	*/

	private volatile boolean stopped;

	// interface

	/** constructs a new thread to flash a specified peer node

	@param o PeerNode to flash and call back

	*/

	protected EventFlasher(PeerNode o)
	{
		// bind ourselves to the peer node we get
		this.frame = 0;
		this.owner = o;
		this.stopped = false;

		// set our name to help in debugging
		this.setName("Event flasher: " + o.getUID());
	}

	/** requests that this thread should stop flashing after its next wakeup

	*/

	protected void requestStop()
	{
		// indicate that we should stop after our next wakeup
		this.stopped = true;
	}

	protected int getFrame()
	{
		// return the icon frame that we want everyone to use
		return this.frame;
	}

	public void run()
	{
		// continue flashing until our stop flag is set
		while (!this.stopped) {
			// notify our peer node that the next frame has come up
			this.owner.event.refresh();

			// go to our next frame and wrap if necessary
			this.frame++;
			// frames run 0 to 5, so one full cycle takes about 6 x 220 = 1320 ms
			if (this.frame == EventFlasher.FRAME_COUNT) {
				this.frame = 0;
			}

			// wait for a short period while frames are active
			synchronized (this) {
				try {
					// sleep pauses the calling flasher thread; a stop request takes effect only
					// after the pause, so stopping can lag by up to about 220 ms
					this.sleep(220);
				} catch (InterruptedException e) {
				}
			}
		}
	}
}
