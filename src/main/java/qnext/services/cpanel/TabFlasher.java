/*
 * Makes a component's tab icon blink by swapping it, on a repeating Swing timer, between the tab's
 * own icon and a blank image of the same size. startFlashing and stopFlashing do their work inside
 * Toolbox.invokeAndWait, and the timer calls actionPerformed on the event thread. A non-null timer
 * marks the flashing state shared by all three methods.
 */
package qnext.services.cpanel;

import com.zalrelix.skin.InstanceTab;
import com.zalrelix.utility.Toolbox;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.Timer;

public final class TabFlasher implements ActionListener
{
  private InstanceTab tabs;
  private JComponent component;
  private TabFlasher listener = this;
  private Icon originalIcon = null;
  private Timer timer = null;
  private ImageIcon flashIcon = null;


  ////////////////////////////////////////////////////////////////
  //
  // Constructor
  //
  ////////////////////////////////////////////////////////////////


  /**
   * Constructor.
   */
  protected TabFlasher(InstanceTab tabs, JComponent c)
  {
    this.tabs = tabs;
    component = c;
  }


  ////////////////////////////////////////////////////////////////
  //
  // ActionListener
  //
  ////////////////////////////////////////////////////////////////


  public void actionPerformed(ActionEvent e)
  {
    // Toggle between the original and the blank icon
    //
    if (timer != null)
    {
      // The index is looked up on each tick rather than kept, so a moved tab is still found; a
      // negative index skips the tick.
      int index = tabs.indexOfComponent(component);
      if (index >= 0)
      {
        Icon icon = tabs.getIconAt(index);
        // Identity test: any icon other than flashIcon counts as showing, so the next tick blanks
        // it.
        tabs.setIconAt(index, icon == flashIcon ? originalIcon : flashIcon);
      }
    }
  } 

  
  ////////////////////////////////////////////////////////////////
  //
  // Control
  //
  ////////////////////////////////////////////////////////////////


  /**
   * Stops flashing the tab icon.
   */
  protected void stopFlashing()
  {
    // Restore the original icon
    //
    Toolbox.invokeAndWait(
      new Runnable()
      {
        public void run()
        {
          if (timer != null)
          {
            timer.stop();
            // Clearing the field turns any tick already queued into a no-op, since actionPerformed
            // checks it.
            timer = null;

            int i = tabs.indexOfComponent(component);
            if (i >= 0)
            {
              tabs.setIconAt(i, originalIcon);
            }
          }
        } 
      }
    );
  }

  /**
   * Starts flashing the tab icon.
   */
  protected void startFlashing()
  {
    // Start the timer which is responsible for this flash
    //
    Toolbox.invokeAndWait(
      new Runnable()
      {
        public void run()
        {
          int i = tabs.indexOfComponent(component);
          // The original is captured only when idle or when the tab is not blank, so a repeat call
          // mid-blink never saves the blank as the original.
          if (i >= 0 && (timer == null || tabs.getIconAt(i) != flashIcon))
          {
            originalIcon = tabs.getIconAt(i);
            if (originalIcon != null)
            {
              // A new BufferedImage starts fully transparent, so the same-size image hides the
              // icon while keeping its space.
              flashIcon = new ImageIcon(new BufferedImage(originalIcon.getIconWidth(), originalIcon.getIconHeight(), BufferedImage.TYPE_4BYTE_ABGR));
            }
          }

          if (timer == null)
          {
            // The timer fires every 660 ms; it is created only when none exists, so repeat calls
            // never stack timers.
            timer = new Timer(660, listener);
            timer.setRepeats(true);
            timer.start();
          }
        }
      }
    );
  }

}
