/*
 * Keeps peer descriptions per uid in two tiers: an in-memory Hashtable of SoftReferences that the
 * garbage collector may clear, backed, once set, by a CacheManager that stores each description's
 * package bytes. Writes go to both tiers; reads try memory first and refill it from the cache. The
 * mutating entry points check a QnextPermission through the installed SecurityManager. The CRC
 * helpers, the default avatar icons and saving the local user's avatar as a PNG build on the same
 * lookups.
 */
package qnext.gui.contacts;

import com.zalrelix.cache.CacheManager;
import com.zalrelix.skin.Skin;
import com.zalrelix.utility.GIFIcon;
import com.zalrelix.utility.ImageTools;
import com.zalrelix.utility.QnextPermission;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.ref.SoftReference;
import java.util.Hashtable;
import java.util.zip.CRC32;

import javax.swing.ImageIcon;

import qnext.client.server.QnextServer;

/**
 * This class is a global store of the descriptions of the Peers in the contact list.
 */
public final class PeerDescriptionCache {
    private static Hashtable descriptions = new Hashtable();
    private static CacheManager cacheManager = null;
    private static ImageIcon avatarIcon = Skin.findImage("Image.Friends.Contact.Avatar");
    private static ImageIcon smallAvatarIcon = Skin.findImage("Image.Friends.Contact.Avatar.Small");
    private static ImageIcon largeAvatarIcon = Skin.findImage("Image.Friends.Contact.Avatar.Large");

    static public void setCacheManager(CacheManager cacheManagerX) {
        SecurityManager manager = System.getSecurityManager();
        manager.checkPermission(new QnextPermission("PeerDescription setCacheManager"));
        // Only the first non-null manager is kept; later calls leave it in place.
        if (cacheManager == null) {
            cacheManager = cacheManagerX;
        }
    }

    public static final String AVATAR_FILE_NAME = "avatar.png";

    /**
     * Key under which a uid's package bytes are stored in the cache manager.
     */
    static private String cacheKey(int uid) {
        return "PeerDescriptionV2: " + uid;
    }

    static public long crcOf(int uid) {
        return computeCrc(getDescription(uid));
    }

    /**
     * CRC32 over the description's package bytes; a null description or any failure while
     * packaging gives 0, so 0 also stands for no usable description.
     */
    static public long computeCrc(PeerDescription pd) {
        if (pd == null) {
            return 0;
        }
        try {
            byte b[] = pd.getPackage();
            CRC32 crcEngine = new CRC32();
            crcEngine.update(b);
            return crcEngine.getValue();
        } catch (Throwable _ex) {
            return 0;
        }
    }

    static public void putDescription(int uid, PeerDescription pd) {
        SecurityManager manager = System.getSecurityManager();
        manager.checkPermission(new QnextPermission("PeerDescription put"));
        // The int uid is boxed to an Integer key; the memory entry stays even if writing to the
        // cache below fails, which is only printed.
        descriptions.put(uid, new SoftReference(pd));

        if (cacheManager != null) {
            try {
                cacheManager.putAsset(cacheKey(uid), pd.getPackage(), -1);
            } catch (Throwable _ex) {
                _ex.printStackTrace();
            }
        }
    }

    static public PeerDescription getDescription(int uid) {
        SoftReference softRef = ((SoftReference) descriptions.get(uid));
        // A cleared SoftReference reads as null, the same as a missing entry, and falls through to
        // the cache.
        PeerDescription r = softRef == null ? null : (PeerDescription) softRef.get();

        //See if we can get it from the cache
        if (r == null && cacheManager != null) {
            byte[] package_ = cacheManager.getAsset(cacheKey(uid));
            if (package_ != null) {
                try {
                    // Bytes that cannot be decoded are printed and removed from the cache so later
                    // lookups do not try them again; the method then returns null.
                    r = new PeerDescription(package_, false);
                    descriptions.put(uid, new SoftReference(r));
                } catch (Throwable _ex) {
                    _ex.printStackTrace();
                    cacheManager.removeAsset(cacheKey(uid));
                }
            }
        }
        return r;
    }

    static public void saveAvatarImage(QnextServer client) {
        int me = client.getAccountManager().getLocalUid();
        PeerDescription peerDescription = PeerDescriptionCache.getDescription(me);
        ImageIcon img = peerDescription == null ? null : peerDescription.avatar;
        if (img == null) {
            img = Skin.findImage("Image.Friends.Contact.Avatar");
        }
        if (img == null) {
            return;
        }
        // Draws the icon into a 4-byte ABGR image so transparency survives in the PNG; the file
        // name is appended to the account directory string as it is.
        BufferedImage bi = new BufferedImage(img.getIconWidth(), img.getIconHeight(), BufferedImage.TYPE_4BYTE_ABGR);
        bi.getGraphics().drawImage(img.getImage(), 0, 0, null);
        ImageTools.imageToFile(bi, "image/png", null, 0, new File(client.getActiveAccountDir() + AVATAR_FILE_NAME));
    }

    static public PeerDescription setImages(int uid, ImageIcon small, ImageIcon medium, ImageIcon large, GIFIcon gif) {
        SecurityManager manager = System.getSecurityManager();
        manager.checkPermission(new QnextPermission("PeerDescription setImage"));
        PeerDescription pd = getDescription(uid);
        if (pd == null) {
            pd = new PeerDescription();
        }
        // Replaces all four avatar fields, even with nulls, and clears ignoreAvatar before storing
        // through putDescription, so the change also reaches the cache.
        pd.avatar_small = small;
        pd.avatar = medium;
        pd.avatar_large = large;
        pd.avatar_animation = gif;
        pd.ignoreAvatar = false;
        putDescription(uid, pd);
        return pd;
    }

    /**
     * Size 0 gives the small default avatar, 2 the large one, and any other size the medium one.
     */
    static public ImageIcon iconForSize(int size) {
        switch (size) {
            case 0:
                return smallAvatarIcon;
            case 2:
                return largeAvatarIcon;
        }
        return avatarIcon;
    }
}
