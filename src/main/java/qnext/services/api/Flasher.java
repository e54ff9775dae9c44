/*
 * Flashes a native window on a Swing timer: each tick toggles flashOn and calls flashWindow on the
 * handle, and end() stops the timer, then flashes once more if flashOn is true so the number of
 * toggles ends even.
 */
package qnext.services.api;

import com.zalrelix.dependent.NativeLink;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

public final class Flasher implements ActionListener {
  private int windowHandle = 0;
  private Timer timer = null;
  private NativeLink nativeLink = null;
  private boolean flashOn = false;
  private boolean flashing = true;

  /**
   * A utility to help split the processing of window flashing with the thread
   * running the extension.
   */
  public Flasher(NativeLink nativeLink, int windowHandle, int msTimeout) {
    this.windowHandle = windowHandle;
    this.nativeLink = nativeLink;
    // Ticks begin at construction; with msTimeout 1500, flash() runs every 1.5 seconds.
    this.timer = new Timer(msTimeout, this);
    this.timer.start();
  }

  public void end() {
    this.flashing = false;
    this.timer.stop();
    if (this.flashOn) {
      flash();
    }
  }

  public void actionPerformed(ActionEvent e) {
    flash();
  }

  private void flash() {
    // After end(), only one call gets past this check, and it sets flashOn back to false.
    if (!this.flashOn && !this.flashing) {
      return;
    }
    this.flashOn = !this.flashOn;
    if (this.nativeLink != null) {
      this.nativeLink.flashWindow(this.windowHandle, true);
    }
  }
} // end Flasher
