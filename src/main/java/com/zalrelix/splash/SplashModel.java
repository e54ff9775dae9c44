package com.zalrelix.splash;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This class represents the internal runtime version of the splash image model, mapped
 * from a skin XML configuration file. The splash image includes a collection of frames to
 * be animated according to each frame's time and properties.
 */

public class SplashModel {

  private Font font;
  private Color color;
  private Point origin;

  private final List frames;

  private Dimension size;

  public SplashModel() {
    font = new Font("SansSerif", Font.PLAIN, 11);
    color = new Color(0, 0, 0);
    origin = new Point(0, 0);
    // Synchronized because the animation thread reads frames through findFrame.
    frames = Collections.synchronizedList(new ArrayList());
    // Used unless the definition gives a width or height; the parser edits this object in place.
    size = new Dimension(320, 200);
  }

  public Font getFont() {
    return font;
  }

  public void setFont(Font font) {
    this.font = font;
  }

  public Point getOrigin() {
    return origin;
  }

  public void setOrigin(Point origin) {
    this.origin = origin;
  }

  public Color getColor() {
    return color;
  }

  public void setColor(Color color) {
    this.color = color;
  }

  public Dimension getSize() {
    return size;
  }

  public void setSize(Dimension size) {
    this.size = size;
  }

  public int getFrameCount() {
    return frames.size();
  }

  public SplashFrame getFrame(int position) {

    // Out-of-range positions return null, which the dialog treats as having no first frame.
    if(position < 0 || position >= frames.size())
      return null;

    return (SplashFrame)frames.get(position);
  }

  public SplashFrame findFrame(String name) {

    // Holds the list lock across the whole loop so the count and the reads stay consistent, as
    // synchronizedList requires for compound access.
    synchronized(frames) {

      for(int i = 0; i < getFrameCount(); i++)
        if(getFrame(i).getText() != null && getFrame(i).getText().equalsIgnoreCase(name) == true)
          return getFrame(i);

      return null;
    }
  }

  public void addFrame(SplashFrame frame) {
    frames.add(frame);
  }
}
