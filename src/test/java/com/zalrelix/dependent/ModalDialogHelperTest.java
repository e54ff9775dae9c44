/*
 * On the event thread, block must keep dispatching queued events: the invokeLater runnable that
 * releases the waiter sits behind the current event, so it runs only if block pumps the queue.
 */
package com.zalrelix.dependent;

import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;

import org.junit.Test;

public class ModalDialogHelperTest {
	@Test
	public void eventThreadKeepsDispatchingUntilReleased() throws Exception {
		final boolean[] dispatched = { false, false };

		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
				final ModalDialogHelper waiter = new ModalDialogHelper(null);
				EventQueue.invokeLater(new Runnable() {
					public void run() {
						dispatched[0] = true;
						waiter.release();
					}
				});
				waiter.block();
				// Set only after block returns, so it shows the event ran first.
				dispatched[1] = dispatched[0];

				// A release that comes before block lets block return at once.
				ModalDialogHelper released = new ModalDialogHelper(null);
				released.release();
				released.block();
			}
		});
		assertTrue(dispatched[1]);
	}
}
