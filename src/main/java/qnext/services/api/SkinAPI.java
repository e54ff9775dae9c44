package qnext.services.api;

import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinDialog;
import com.zalrelix.skin.SkinFrame;
import com.zalrelix.skin.SkinParser;
import com.zalrelix.skin.SkinRegisteredFrame;
import com.zalrelix.skin.SkinUtility;
import com.zalrelix.utility.QnextPermission;

import java.awt.Dimension;
import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.swing.JComponent;
import javax.swing.JFrame;

import qnext.client.JarClassLoader;
import qnext.client.server.QnextServer;
import qnext.client.zone.ZoneLoader;

/**
 * <H1>Skin API</H1>
 * The <CODE>SkinAPI</CODE> class provides a standard interface for external programs to access functions
 * in the skin library.
 * <P>
 *
 *
 */

public final class SkinAPI
{
    //private members
    private QnextServer client					= null;


    /**
     * Every method reads skin, frames or the install directory from client, so it must not be
     * null.
     */
    public SkinAPI(QnextServer client)
    {
        this.client = client;
    }

// ----------- BEGIN SKIN.UTILITY ACCESSORS --------------

    /**
     * Creates a simple dialog with a mandatory template body that is skinned accordingly to the current loaded skin.
     * @param contentName: the skin name of the dialog body (for customizing the layout).
     * @param isOkDialog: selects the kind of buttons created for the dialog.
     * @param defaultSize: the default size of the dialog.
     * @param ownerFrame: the frame that owns the dialog.
     */
    public SkinDialog createTemplateSkinFrame(String contentName, boolean isOkDialog, Dimension defaultSize, JFrame ownerFrame)
    {
        // Every overload without a titleName uses the "Default.Title" title. Overloads without an
        // owner frame use the client's main frame.
        return getUtility().createTemplateSkinFrame("Default.Title", contentName, isOkDialog, defaultSize, ownerFrame);
    }

    /** refer to SkinAPI.createTemplateSkinFrame() */
    public SkinDialog createTemplateSkinFrame(String contentName, boolean isOkDialog, Dimension defaultSize)
    {
        return getUtility().createTemplateSkinFrame("Default.Title", contentName, isOkDialog, defaultSize, client.getMainFrame());
    }

    /** refer to SkinAPI.createTemplateSkinFrame() */
    public SkinDialog createTemplateSkinFrame(String contentName, boolean isOkDialog, Dimension defaultSize, int frameType)
    {
        // frameType is resolved through getFrame, so unknown values fall back to the main frame.
        return getUtility().createTemplateSkinFrame("Default.Title", contentName, isOkDialog, defaultSize, getFrame(frameType));
    }

    /** refer to SkinAPI.createTemplateSkinFrame() */
    public SkinDialog createTemplateSkinFrame(String titleName, String contentName, boolean isOkDialog, JComponent bodyPanel)
    {
        return getUtility().createTemplateSkinFrame(titleName, contentName, isOkDialog, bodyPanel, client.getMainFrame());
    }

    /** refer to SkinAPI.createTemplateSkinFrame() */
    public SkinDialog createTemplateSkinFrame(String contentName, boolean isOkDialog, JComponent bodyPanel, JFrame ownerFrame)
    {
        return getUtility().createTemplateSkinFrame("Default.Title", contentName, isOkDialog, bodyPanel, ownerFrame);
    }

    /** refer to SkinAPI.createTemplateSkinFrame() */
    public SkinDialog createTemplateSkinFrame(String contentName, boolean isOkDialog, JComponent bodyPanel)
    {
        return getUtility().createTemplateSkinFrame("Default.Title", contentName, isOkDialog, bodyPanel, client.getMainFrame());
    }

    /** refer to SkinAPI.createTemplateSkinFrame() */
    public SkinDialog createTemplateSkinFrame(String contentName, boolean isOkDialog, JComponent bodyPanel, int frameType)
    {
        return getUtility().createTemplateSkinFrame("Default.Title", contentName, isOkDialog, bodyPanel, getFrame(frameType));
    }

    /**
     * Creates a instance of the <CODE>SkinRegisteredFrame</CODE> object for generating <CODE>SkinParser</CODE>
     * objects that link to a registered set of skinparser's from the <CODE>Skin</CODE> sub-system.
     * @param parentObj - the object whose class loader links to the external program or extension that controls the skin objects.
     * @param idFrame - the skinparser id associated with this frame.
     * @param allow - the allow flag passed on to the frame.
     * @param compName - the component name of the <CODE>JFrame</CODE> object within the <CODE>SkinParser</CODE> that contains all the children skin objects.
     * @param idMenu - the skinparser id associated with the created menus.
     * @param rootID - the root id passed on to the frame.
     * @param recordPos - indicates whether or not to save the frame position and size between skin sessions.
     * @return the instance of the <CODE>SkinRegisteredFrame</CODE> object that was created in the skin library,
     *         or null if the class loader of parentObj is not supported or creation failed.
     */
    public SkinRegisteredFrame createSkinRegisteredFrame(final Object parentObj, final String idFrame,
                                                         final boolean allow, final String compName, final String idMenu,
                                                         final String rootID, final boolean recordPos)
    {
        // doPrivileged stops permission checks at this frame, so a less privileged extension
        // caller can still create the frame. The cast passes null through when creation fails.
        return (SkinRegisteredFrame) AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                return createRegisteredFrame(parentObj, idFrame, allow, compName, idMenu, rootID, recordPos);
            }
        });
    }

    /**
     * Loads the commondialogs.jar extension and retrives a new instance of the specified header and returns it.
     * @param skinID - the skin id of the desired skin extension to load and use.
     * @return the constructed skinparser that contains the desired skin objects.
     */
    public SkinParser loadCommonDialogExtension(final String skinID)
    {
        return (SkinParser) AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                return loadDialogJar(skinID);
            }
        });
    }

    //PRIVATE FUNCTION: used by loadCommonDialogExtension
    private SkinParser loadDialogJar(String cskin)
    {
        try {
            // Plain concatenation: getInstallDir must already end with a separator for this path
            // to be correct.
            String path = client.getInstallDir() + "services/" + "commondialogs.jar";
            // Any failure while building the parser is printed and turned into a null result.
            return new SkinParser(client.skin, path, cskin, "com/zalrelix/common/dialog", false, true, false);
        } catch(Exception ckfe) {
            ckfe.printStackTrace();
            return null;
        }
    }

    //PRIVATE FUNCTION: used by createSkinRegisteredFrame
    private SkinRegisteredFrame createRegisteredFrame(Object parentObj, String idFrame,
                                                      boolean allow, String compName, String idMenu,
                                                      String rootID, boolean recordPos)
    {
        // Only objects whose class was loaded by a JarClassLoader are supported. For any other
        // loader the result is null without an error.
        if(parentObj.getClass().getClassLoader() instanceof JarClassLoader)
        {
            try {
                JarClassLoader cl = (JarClassLoader) parentObj.getClass().getClassLoader();
                // The frame receives the loader's jar path, not the loader itself.
                return new SkinRegisteredFrame(idFrame, allow, compName, cl.getJarPath(), idMenu, rootID, recordPos);
            } catch(Exception che)
            {
                che.printStackTrace();
                return null;
            }
        }
        return null;
    }

    /**
     * Loads the specified skin from the class loader of the passed object and retrives a new instance of the specified header and returns it.
     * @param parentObj - the object whose <CODE>ClassLoader</CODE> holds the desired skin object.
     * @param skinID - the skin id of the desired skin extension to load and use.
     * @param compName - the component name of the <CODE>JFrame</CODE> object within the <CODE>SkinParser</CODE> that contains all the children skin objects.
     * @return the constructed skinparser that contains the desired skin objects.
     */
    public SkinParser loadSkinExtension(final Object parentObj, final String skinID, final String compName)
    {
        return (SkinParser) AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                return loadSkinFromClassLoader(parentObj, skinID, compName);
            }
        });
    }

    //PRIVATE FUNCTION: used by loadSkinExtension
    private SkinParser loadSkinFromClassLoader(Object parentObj, String skinID, String compName)
    {
        // Two loader kinds are accepted, and the zone loader is tested first. Any other loader
        // yields null.
        if(parentObj.getClass().getClassLoader() instanceof ZoneLoader.ZoneClassLoader)
        {
            try {
                ZoneLoader.ZoneClassLoader cl = (ZoneLoader.ZoneClassLoader) parentObj.getClass().getClassLoader();
                //strip the component from the specified skinID
                if(skinID.startsWith(compName))
                {
                    // The prefix test is plain text, not path-aware. With compName "Chat", the
                    // skinID "Chat/Main" becomes "Main".
                    skinID = skinID.substring(compName.length());
                    // Strips every leading separator of either kind, so "Chat\\/Main" also ends as
                    // "Main".
                    while(skinID.startsWith("/") || skinID.startsWith("\\"))
                        skinID = skinID.substring(1);
                }
                return new SkinParser(client.skin, cl, skinID, compName, false, true, false);
            } catch(Exception che)
            {
                che.printStackTrace();
                return null;
            }
        } else if(parentObj.getClass().getClassLoader() instanceof JarClassLoader)
        {
            try {
                JarClassLoader cl = (JarClassLoader) parentObj.getClass().getClassLoader();
                // The jar branch passes the jar path and the skinID unmodified; no component
                // prefix is stripped here.
                return new SkinParser(client.skin, cl.getJarPath(), skinID, compName, false, true, false);
            } catch(Exception che)
            {
                che.printStackTrace();
                return null;
            }
        }
        return null;
    }

    /**
     * FRAME_LIVE and FRAME_ZONE map to their own frames. FRAME_MAIN and every unknown value give
     * the main frame.
     */
    public JFrame getFrame(int frameType)
    {
        switch(frameType)
        {
            case FRAME_LIVE:
                return client.getFrame();
            case FRAME_ZONE:
                return client.getDialogParent();
            default:
                return client.getMainFrame();
        }
    }

    /**
     * Returns the Integer stored as the content pane's user reference, or 0 if there is no frame
     * or no Integer. This overload passes the getSkinFrame permission check; the SkinFrame
     * overload does not.
     */
    public int getWindowReference(int frameType)
    {
        SkinFrame frame = getSkinFrame(frameType);
        if(frame != null && frame.getSkinContentPane().userReference instanceof Integer)
            return ((Integer) frame.getSkinContentPane().userReference).intValue();
        else return 0;
    }

    public int getWindowReference(SkinFrame frame)
    {
        if(frame != null && frame.getSkinContentPane().userReference instanceof Integer)
            return ((Integer) frame.getSkinContentPane().userReference).intValue();
        else return 0;
    }

// ------------------- BEGIN WINDOW SKIN FUNCTIONS --------------------

    public static final int FRAME_MAIN						= 0;
    /**
     * Accepted by getFrame and the frameType overloads; values outside this set act as FRAME_MAIN.
     */
    public static final int FRAME_LIVE						= 1;
    public static final int FRAME_ZONE						= 2;

    /**
     * Returns the <CODE>SkinFrame</CODE> manager object (extension) of the client.
     * The main skin frame is returned for every frameType.
     * @param frameType - the enumeration of the SkinFrame and SkinDialog to retrieve.
     * @return the <CODE>SkinFrame</CODE> object of the client.
     */
    public SkinFrame getSkinFrame(int frameType)
    {
        // checkPermission throws SecurityException when the caller lacks the getSkinFrame
        // permission, so nothing is returned in that case.
        System.getSecurityManager().checkPermission(new QnextPermission("getSkinFrame"));
        switch(frameType)
        {
            default:
                // frameType is ignored; every value yields client.qnextApp.
                return client.qnextApp;
        }
    }

// ------------------- BEGIN CLIENT API ACCESSORS ---------------------

    /**
     * Retrieves the <CODE>Skin</CODE> object used by the client.
     * @return the <CODE>Skin</CODE> object used by the client.
     */
    public Skin getSkin() {
        return client.skin;
    }

    /**
     * Retrieves the <CODE>SkinUtility</CODE> object used by the client.
     * @return the <CODE>SkinUtility</CODE> object used by the client.
     */
    public SkinUtility getUtility() {
        return client.skin.utility;
    }
}
