package com.zalrelix.splash;

import com.zalrelix.dependent.NativeLink;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinRegion;
import com.zalrelix.utility.Toolbox;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.util.Calendar;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * This dialog window is used to display an animated sequence of images, plus a text message
 * for indicating the progress of the program start up. It will actually perform the animation
 * of frame switching, according to the frame and the time specified.
 */

public class SplashDialog extends JDialog {

  private int windowHandle;
  private NativeLink nativeLink;

  private SplashPanel panel;
  private boolean ready;
  private SplashModel model;
  private SplashFrame frame;

  private AnimationThread animator;

  public SplashDialog(JFrame parent, String title, String contextName, String path) {

    super(parent);

    windowHandle = 0;

    panel = new SplashPanel();
    ready = false;
    model = new SplashModel();
    frame = null;
    animator = null;

    Skin.validateThread();

    try {

      nativeLink = new NativeLink(null, false);

    } catch(Exception e) {
    }

    setModal(false);
    setUndecorated(true);

    SplashParser parser = new SplashParser();

    // When parsing fails or no frame exists, ready stays false and setVisible and setText do
    // nothing.
    if(parser.load(contextName, path, model) == false)
      return;

    frame = model.getFrame(0);

    ready = (frame != null);

    if(ready == false)
      return;

    int w, h;
    Dimension ss;

    try {
      setContentPane(panel);
      pack();

      setAlwaysOnTop(true);

      // The temporary fixed title lets the native side find this window by title. pack() must run
      // first so the window is displayable, and the real title is set only after the lookup.
      setTitle("java_dialog_frame_splash");
      if(nativeLink != null)
        windowHandle = nativeLink.getWindowHandle(getTitle());
      setTitle(title);

      ss = Toolkit.getDefaultToolkit().getScreenSize();
      w = super.getSize().width;
      h = super.getSize().height;
      // Centres on screen, e.g. a 320x200 window on a 1920x1080 screen goes to (800, 440).
      super.setLocation((ss.width - w) / 2, (ss.height - h) / 2);

    } catch(Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * This method will hide or show the splash window. When the window is displayed, an
   * animating thread is created to render the frames at the specified frame rate. When
   * the splash window is hidden, this working thread is terminated.
   */

  public void setVisible(boolean visible) {

    Skin.validateThread();

    if(visible) {

      if(ready == false)
        return;

      getLayeredPane().setOpaque(false);
      getRootPane().setOpaque(false);

      // A handle of zero skips all native registration and region shaping.
      if(windowHandle > 0) {

        nativeLink.registerWindow(windowHandle);

        SkinRegion r = frame.getRegion();

        if(r != null)
          nativeLink.setWindowRegion(windowHandle, r.calculate(model.getSize().width, model.getSize().height));
      }

      super.setVisible(true);

      // Each show starts a new thread; hiding stops it and drops the reference.
      animator = new AnimationThread();
      animator.start();

    } else {

      if(ready == false)
        return;

      super.setVisible(false);

      if(windowHandle > 0)
        nativeLink.unregisterWindow(windowHandle);

      if(animator != null) {
        // Wakes the thread from its frame wait so it exits without waiting for the frame time.
        animator.requestStop();
        animator = null;
      }
    }
  }

  /**
   * Sets a new text message to be displayed by the splash screen. The image with the new
   * text message is prepared later through Toolbox.invokeLater.
   */

  public void setText(String text) {

    if(ready == false)
      return;

    panel.setText(text);
    panel.scheduleRepaint();
  }

  /**
   * This class is used to run the splash animation according to each animation frame time.
   */

  private class AnimationThread extends Thread {

    private long startTime;
    private boolean stopRequested;

    public AnimationThread() {
      stopRequested = false;
      setPriority(Thread.NORM_PRIORITY + 2);
      startTime = Calendar.getInstance().getTime().getTime();
    }

    public synchronized void requestStop() {
      stopRequested = true;
      notifyAll();
    }

    /**
     * The thread holds this monitor except while inside wait, so requestStop can only get in
     * during a frame wait.
     */
    public synchronized void run() {

      SplashFrame sf;
      SkinRegion r;

      while(stopRequested == false) {

        try {

          wait(frame.getTime());

        } catch(InterruptedException e) {
        }

        if(stopRequested == false) {

          // A null target matches no frame, because equalsIgnoreCase(null) is false, so the
          // current frame repeats after its time.
          sf = model.findFrame(frame.getTarget());

          if(sf != null) {

            frame = sf;

            r = frame.getRegion();

            if(r != null && nativeLink != null)
              nativeLink.setWindowRegion(windowHandle, r.calculate(model.getSize().width, model.getSize().height));
          }

          // Repaints even when no target was found, so a repeating frame is redrawn each period.
          panel.repaintWindow();
        }
      }
    }
  }

  /**
   * The following class represents the panel object used to display the splash animation.
   */

  private class SplashPanel extends JPanel {

    private String text;

    public SplashPanel() {
      // Starts empty because Graphics.drawString throws on a null string.
      text = "";
      setBorder(null);
      setOpaque(false);
    }

    public void paintComponent(Graphics g) {

      g.setFont(model.getFont());
      g.setColor(model.getColor());

      if(frame.getImage() != null)
        g.drawImage(frame.getImage().getImage(), 0, 0, null);

      g.drawString(text, model.getOrigin().x, model.getOrigin().y);
    }

    /**
     * Synchronized because the animation thread and the event-queue task from scheduleRepaint both
     * call this.
     */
    public synchronized void repaintWindow() {

      // Painting offscreen and copying in one drawImage avoids partial redraws. BufferedImage
      // rejects a width or height of zero, so the panel must already be sized.
      BufferedImage bi = new BufferedImage(getSize().width, getSize().height, BufferedImage.TYPE_3BYTE_BGR);
      Graphics g = bi.createGraphics();

      if(g != null) {
        paintComponent(g);
        g.dispose();
      }

      g = panel.getGraphics();

      if(g != null) {
        g.drawImage(bi, 0, 0, bi.getWidth(), bi.getHeight(), null);
        g.dispose();
      }

      bi.flush();
    }

    private void scheduleRepaint() {

      Toolbox.invokeLater(new Runnable() {

        public void run() {
          repaintWindow();
  }
      });
    }

    private void setText(String text) {
      this.text = text;
    }

    public Dimension getPreferredSize() {
      // pack() uses this, so the window takes the size from the splash definition.
      return model.getSize();
    }
  }
}
