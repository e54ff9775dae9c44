/*
 * Fills a SplashModel from a splash definition document as a SAX handler. load records the target
 * model, source name and base directory, then the Parser reports each element as an integer tag ID
 * through startElement, characters and endElement. Each element's nesting is checked with
 * tokenPath against an array of tag IDs. startElement creates the frame, region, island or point
 * being built, characters fills its fields and the model's, and endElement attaches the finished
 * object to its parent and clears the field.
 */
package com.zalrelix.splash;

import com.zalrelix.sax.Parser;
import com.zalrelix.sax.SAXHandler;
import com.zalrelix.skin.SkinParser;
import com.zalrelix.skin.SkinRegion;

import java.awt.Font;

import org.xml.sax.SAXException;

/**
 * This class parses the splash definition file and adds the information to the resulting
 * splash model, loading the frame images it refers to.
 */

public class SplashParser extends SAXHandler {

  /**
   * Each ID is the index of its name in TAG_NAMES, so the two lists must stay in the same order.
   */
  private static final int TAG_SPLASH = 0;
  private static final int TAG_NAME = 1;
  private static final int TAG_FONT = 2;
  private static final int TAG_STYLE = 3;
  private static final int TAG_SIZE = 4;
  private static final int TAG_TEXT = 5;
  private static final int TAG_LOCATION = 6;
  private static final int TAG_X = 7;
  private static final int TAG_Y = 8;
  private static final int TAG_FRAME = 9;
  private static final int TAG_ID = 10;
  private static final int TAG_IMAGE = 11;
  private static final int TAG_TIME = 12;
  private static final int TAG_GOTO = 13;
  private static final int TAG_WIDTH = 14;
  private static final int TAG_HEIGHT = 15;
  private static final int TAG_REGION = 16;
  private static final int TAG_ISLAND = 17;
  private static final int TAG_MOVETO = 18;
  private static final int TAG_LINETO = 19;
  private static final int TAG_ARCTO = 20;
  private static final int TAG_CIRCLETO = 21;
  private static final int TAG_X2 = 22;
  private static final int TAG_Y2 = 23;
  private static final int TAG_COLOR = 24;

  /**
   * Handed to the Parser in load so element names can be mapped to the IDs above.
   */
  private String TAG_NAMES[] =
  {
    "splash",
    "name",
    "font",
    "style",
    "size",
    "text",
    "location",
    "x",
    "y",
    "frame",
    "id",
    "image",
    "time",
    "goto",
    "width",
    "height",
    "region",
    "island",
    "moveto",
    "lineto",
    "arcto",
    "circleto",
    "x2",
    "y2",
    "color"
  };

  /**
   * Parts of the font being read; they are reset at each font start and combined into a Font at
   * its end.
   */
  private String fontName;
  private int fontStyle;
  private int fontSize;

  /**
   * Objects under construction. Each is non-null only between its element's start and end, and
   * characters and the end handlers write into them.
   */
  private SplashFrame frame;
  private SkinRegion region;
  private SkinRegion.RegionIsland island;
  private SkinRegion.RegionCode point;

  private SplashModel model;
  private String sourceName;
  private String baseDir;

  public SplashParser() {
    fontName = "";
    fontStyle = 0;
    fontSize = 0;
    frame = null;
    region = null;
    island = null;
    point = null;
    model = null;
    sourceName = "";
    baseDir = "";
  }

  public boolean load(String contextName, String path, SplashModel sm) {

    Parser p;

    model = sm;
    sourceName = contextName;
    // Keeps everything up to and including the last slash, e.g. "skins/a/splash.xml" gives
    // "skins/a/". With no slash, lastIndexOf returns -1 and the result is "".
    baseDir = path.substring(0, path.lastIndexOf("/") + 1);

    try {
      // Any parse failure, including number errors thrown from characters, is caught below and
      // turned into false. SplashDialog then returns before building the window.
      p = new Parser(this, TAG_NAMES);
      p.parse(contextName, path);
      return true;
    } catch(Exception e) {
      e.printStackTrace();
      return false;
    }
  }

  public void startElement(int tagID) throws SAXException {

    switch(tagID) {

      // Defaults used for whichever of name, style and size the font element leaves out.
      case TAG_FONT:
        fontName = "SansSerif";
        fontStyle = 0;
        fontSize = 11;
        break;

      case TAG_FRAME:
        if(tokenPath(new int[] {TAG_SPLASH, TAG_FRAME}) == true) {
          frame = new SplashFrame();
        }
        break;

      case TAG_REGION:
        if(tokenPath(new int[] {TAG_FRAME, TAG_REGION}) == true) {
          region = new SkinRegion();
        }
        break;

      case TAG_ISLAND:
        if(tokenPath(new int[] {TAG_REGION, TAG_ISLAND}) == true) {
          island = region.createIsland();
        }
        break;

      case TAG_MOVETO:
      case TAG_LINETO:
      case TAG_ARCTO:
      case TAG_CIRCLETO:
        // The point kind is passed as a code: 0 for moveto, 1 for lineto, 2 for arcto and 3 for
        // circleto.
        if(tokenPath(new int[] {TAG_REGION, TAG_ISLAND, tagID}) == true) {
          switch(tagID) {
            case TAG_MOVETO: point = island.createPoint(0); break;
            case TAG_LINETO: point = island.createPoint(1); break;
            case TAG_ARCTO: point = island.createPoint(2); break;
            case TAG_CIRCLETO: point = island.createPoint(3); break;
          }
        }
        break;
    }
  }

  public void endElement(int tagID) throws SAXException {

    Font f;

    switch(tagID) {

      case TAG_FONT:
        // The Font is built for every font element, but it is stored only when the element sits
        // directly under splash.
        f = new Font(fontName, fontStyle, fontSize);
        if(tokenPath(new int[] {TAG_SPLASH, TAG_FONT}) == true) {
          model.setFont(f);
        }
        break;

      case TAG_FRAME:
        if(tokenPath(new int[] {TAG_SPLASH, TAG_FRAME}) == true) {
          // Frames are appended in document order. The first one becomes the dialog's starting
          // frame through getFrame(0).
          model.addFrame(frame);
          frame = null;
        }
        break;

      case TAG_REGION:
        if(tokenPath(new int[] {TAG_FRAME, TAG_REGION}) == true) {
          frame.setRegion(region);
          region = null;
        }
        break;

      case TAG_ISLAND:
        if(tokenPath(new int[] {TAG_REGION, TAG_ISLAND}) == true) {
          region.addIsland(island);
          island = null;
        }
        break;

      case TAG_MOVETO:
      case TAG_LINETO:
      case TAG_ARCTO:
      case TAG_CIRCLETO:
        if(tokenPath(new int[] {TAG_REGION, TAG_ISLAND, tagID}) == true) {
          island.addPoint(point);
          point = null;
        }
        break;
    }
  }

  public void characters(String value) throws SAXException {

    if(tokenPath(new int[] {TAG_SPLASH, TAG_WIDTH}) == true) {
      // These write into the model's own Dimension and Point objects rather than replacing them.
      // Non-numeric text throws NumberFormatException, which reaches the catch in load.
      model.getSize().width = (new Integer(value.trim())).intValue();
    } else

    if(tokenPath(new int[] {TAG_SPLASH, TAG_HEIGHT}) == true) {
      model.getSize().height = (new Integer(value.trim())).intValue();
    } else

    if(tokenPath(new int[] {TAG_TEXT, TAG_COLOR}) == true) {
      model.setColor(parseEncodedColor(value));
    } else

    if(tokenPath(new int[] {TAG_TEXT, TAG_LOCATION, TAG_X}) == true) {
      model.getOrigin().x = (new Integer(value.trim())).intValue();
    } else

    if(tokenPath(new int[] {TAG_TEXT, TAG_LOCATION, TAG_Y}) == true) {
      model.getOrigin().y = (new Integer(value.trim())).intValue();
    } else

    if(tokenPath(new int[] {TAG_FONT, TAG_NAME}) == true) {
      // Unlike the numeric fields, the name is stored untrimmed.
      fontName = value;
    } else

    if(tokenPath(new int[] {TAG_FONT, TAG_STYLE}) == true) {
      fontStyle = (new Integer(value.trim())).intValue();
    } else

    if(tokenPath(new int[] {TAG_FONT, TAG_SIZE}) == true) {
      fontSize = (new Integer(value.trim())).intValue();
    } else

    if(tokenPath(new int[] {TAG_FRAME, TAG_ID}) == true) {
      // The id becomes the frame's text. The dialog's findFrame compares goto targets against it,
      // ignoring case.
      frame.setText(value);
    } else

    if(tokenPath(new int[] {TAG_FRAME, TAG_TIME}) == true) {
      // Display time in milliseconds, which the animation thread waits on before moving to the
      // goto target.
      frame.setTime((new Long(value.trim())).longValue());
    } else

    if(tokenPath(new int[] {TAG_FRAME, TAG_GOTO}) == true) {
      frame.setTarget(value);
    } else

    if(tokenPath(new int[] {TAG_FRAME, TAG_IMAGE}) == true) {

    	// Image names are relative to the definition file's directory, e.g. "skins/a/" + "f1.png".
    	frame.setImage(SkinParser.loadBytes(sourceName, null, baseDir + value));
    } else

    if(tokenPath(new int[] {TAG_REGION, TAG_ISLAND, TAG_MOVETO, TAG_X}) == true) {
      // Index 0 holds the first coordinate pair for every point kind.
      point.setX(0, value);
    } else

    if(tokenPath(new int[] {TAG_REGION, TAG_ISLAND, TAG_MOVETO, TAG_Y}) == true) {
      point.setY(0, value);
    } else

    if(tokenPath(new int[] {TAG_REGION, TAG_ISLAND, TAG_LINETO, TAG_X}) == true) {
      point.setX(0, value);
    } else

    if(tokenPath(new int[] {TAG_REGION, TAG_ISLAND, TAG_LINETO, TAG_Y}) == true) {
      point.setY(0, value);
    } else

    if(tokenPath(new int[] {TAG_REGION, TAG_ISLAND, TAG_ARCTO, TAG_X}) == true) {
      point.setX(0, value);
    } else

    if(tokenPath(new int[] {TAG_REGION, TAG_ISLAND, TAG_ARCTO, TAG_Y}) == true) {
      point.setY(0, value);
    } else

    if(tokenPath(new int[] {TAG_REGION, TAG_ISLAND, TAG_CIRCLETO, TAG_X}) == true) {
      point.setX(0, value);
    } else

    if(tokenPath(new int[] {TAG_REGION, TAG_ISLAND, TAG_CIRCLETO, TAG_Y}) == true) {
      point.setY(0, value);
    } else

    if(tokenPath(new int[] {TAG_REGION, TAG_ISLAND, TAG_ARCTO, TAG_X2}) == true) {
      // Only arcto uses a second coordinate pair, stored at index 1.
      point.setX(1, value);
    } else

    if(tokenPath(new int[] {TAG_REGION, TAG_ISLAND, TAG_ARCTO, TAG_Y2}) == true) {
      point.setY(1, value);
    }
  }
}
