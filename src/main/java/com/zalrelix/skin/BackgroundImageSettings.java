/*
 * Holds the background options read by BackgroundImage: the mode, two justification values, the
 * image, and the file name the image was loaded from.
 */
package com.zalrelix.skin;

import com.zalrelix.utility.FileTools;

import javax.swing.ImageIcon;

public class BackgroundImageSettings
    {
    /**
     * Mode values matched by BackgroundImage; FILL paints only the component's background color.
     */
    public static final int BACKGROUND_STRETCH      = 0;
    public static final int BACKGROUND_TILE         = 1;
    public static final int BACKGROUND_POSITION     = 2;
    public static final int BACKGROUND_FILL         = 3;
    
    private ImageIcon       backgroundImage = null;
    private int             backgroundMode = BACKGROUND_STRETCH;
    /**
     * Justification values 0, 1 and 2 place a positioned image at the start edge, the far edge or
     * the center; other values act as 0.
     */
    private int             backgroundHJustify = 0;
    private int             backgroundVJustify = 0;
    private String          backgroundImageFile = "";

    public ImageIcon getBackgroundImage()
        {
        return backgroundImage;
        }

    public String getBackgroundImageFile ()
        {
        return backgroundImageFile;
        }

    public void setBackgroundImage (
        String      fileName)
        {
        // A null name is stored as empty, and an empty name records no file while leaving any
        // current image in place.
        if (fileName == null)   fileName = "";
        backgroundImageFile = fileName;
        
        if (fileName.length() > 0)
            {
            setBackgroundImage(FileTools.readFile(fileName));
            }
        }

    public void setBackgroundImage (
        byte[]      data)
        {
        // Null data leaves the current image unchanged; otherwise the image becomes what
        // Skin.findImage returns for the bytes.
        if (data != null)
            {
            backgroundImage = Skin.findImage(data);
            }
        }
        
    public void setBackgroundImage (
        ImageIcon   image)
        {
        this.backgroundImage = image;
        }

    public int getBackgroundMode()
        {
        return backgroundMode;
        }

    public void setBackgroundMode(
        int backgroundMode)
        {
        this.backgroundMode = backgroundMode;
        }

    public int getBackgroundHJustify()
        {
        return backgroundHJustify;
        }

    public void setBackgroundHJustify (
        int     backgroundHJustify)
        {
        this.backgroundHJustify = backgroundHJustify;
        }

    public int getBackgroundVJustify()
        {
        return backgroundVJustify;
        }

    public void setBackgroundVJustify(
        int backgroundVJustify)
        {
        this.backgroundVJustify = backgroundVJustify;
        }
    }
