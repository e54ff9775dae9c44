package qnext.client.audience;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

/**
 * Timer that coalesces rapid updates into a single
 * refresh.
 *  
 */

public final class RefreshTimer implements ActionListener {

    // quiet time required before a refresh
    private static final int REFRESH_DELAY_MS = 500;
    private QcastManagerDialog manager = null;

    private Timer timer = null;
    /**
     * Time of the latest change. Each tick measures quiet time from it.
     */
    private long lastChangeMillis = 0;

    protected RefreshTimer(QcastManagerDialog manager) {
        this.manager = manager;
    }

    // check to see if we've gotten another change in the last
    // refresh interval, in which case restart
    // else do the refresh and stop the timer
    public synchronized void actionPerformed(ActionEvent ae) {
        // Example: changes at 0 ms and 300 ms. The tick at 500 sees 200 ms of quiet and restarts.
        // The next tick at 1000 sees 700 ms and refreshes.
        long now = System.currentTimeMillis();
        long quietTime = now - lastChangeMillis;
        if (quietTime >= REFRESH_DELAY_MS) {
            timer.stop();
            timer = null;
            manager.getContactsPanel().refresh();
            manager.getAudiencePanel().refreshSelection();
        }
        else {
            // restart the timer
            timer.restart();
        }
    }

    // jumps out early if the timer has already been started
    // else sets it to fire in REFRESH_DELAY_MS
    protected synchronized void scheduleRefresh() {
        lastChangeMillis = System.currentTimeMillis();
        // A running timer just picks up the new timestamp. Locking shared with actionPerformed
        // keeps the timer from being nulled halfway through.
        if (timer != null) return;
        timer = new Timer(REFRESH_DELAY_MS, RefreshTimer.this);
        timer.setRepeats(false);
        timer.start();
    }
}
