package com.zalrelix.splash;

import com.zalrelix.skin.SkinRegion;

import javax.swing.ImageIcon;

/**
 * This class represents a single animation frame for the splash window. Normally, the only
 * thing that changes in each frame is the text message. It symbolizes the current progress
 * of the program loading, for example. However every frame of the animation may also have
 * its own background image, which may be used to build multi-frame special effect such as
 * fading from one picture to another.
 */

public class SplashFrame {

  /**
   * Also serves as the frame id: the parser stores the frame's id element here, and
   * SplashModel.findFrame matches goto targets against it, ignoring case.
   */
  private String text;
  private ImageIcon image;
  /**
   * Passed straight to Object.wait by the animation thread, so zero means waiting until the
   * animation is stopped, and a negative value makes wait throw.
   */
  private long time;
  private String target;
  private SkinRegion region;

  public SplashFrame() {
    text = null;
    image = null;
    time = 0;
    target = null;
    region = null;
  }

  /**
   * Sets the frame text to be displayed in this frame.
   */

  public void setText(String text) {
    this.text = text;
  }

  /**
   * Returns the frame text to be displayed in this frame.
   */

  public String getText() {
    return text;
  }

  /**
   * Sets the background image for this frame.
   */

  public void setImage(ImageIcon image) {
    this.image = image;
  }
  
  /**
   * Sets the background image for this frame.
   */

  public void setImage(byte[] bytes) {
  	
  	// A null array leaves the current image in place rather than clearing it.
  	if (bytes != null)
  		image = new ImageIcon(bytes);
  }

  /**
   * Returns the background image for this frame.
   */

  public ImageIcon getImage() {
    return image;
  }

  /**
   * Sets the time this frame should be displayed. This time is taken in milliseconds. If
   * this value is zero, the frame forces the animation to stop on this frame.
   */

  public void setTime(long time) {
    this.time = time;
  }

  /**
   * Returns the time this frame should be displayed.
   */

  public long getTime() {
    return time;
  }

  /**
   * Sets the name of the next target to place this animated frame. If the target value is
   * null, the current animated frame will repeat based on the value of the time property.
   */

  public void setTarget(String target) {
    this.target = target;
  }

  /**
   * Returns the name of the next target to place this animated frame.
   */

  public String getTarget() {
    return target;
  }

  /**
   * Sets the window region that this frame uses.
   */

  public void setRegion(SkinRegion region) {
    this.region = region;
  }

  /**
   * Returns the window region of this frame.
   */

  public SkinRegion getRegion() {
    return region;
  }
}
