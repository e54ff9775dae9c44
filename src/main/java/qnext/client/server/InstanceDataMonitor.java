/*
 * Keeps a per-account list of keyed cookie objects in memory, loads it from an encrypted account
 * file and writes it back when it has been marked dirty. A background loader fills the list from
 * the ".dat" file, or from ".bak" if that fails, and sets the loaded flag that saving depends on.
 * The monitor thread itself wakes at each save interval and saves only if a caller marked the data
 * dirty. The public cookie methods, the loader and the save loop all synchronize on this object,
 * so lookups wait while a load or save runs.
 */
package qnext.client.server;

import com.zalrelix.utility.QnextPermission;
import com.zalrelix.utility.Toolbox;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;

import qnext.client.implement.PeerService;

public final class InstanceDataMonitor extends Thread {
    private static final int SAVE_INTERVAL = 2 * 60 * 1000;
    private ArrayList cookies = new ArrayList();
    private QnextServer server = null;
    /**
     * Set only after a load attempt for a nonzero client ID; until then saveCookies writes
     * nothing, so an empty list is never rotated over the stored file.
     */
    private boolean loaded = false;
    private boolean marked = false;

    public InstanceDataMonitor(QnextServer nucleus) {
        super(nucleus.utilityThreads, "Instance Data Monitor");
        this.setDaemon(true);
        server = nucleus;
        start();
    }
    private String getAccountPath() {return server.getActiveAccountDir() + "account";}
    private void ensureDirectory() {new File(getAccountPath()).getParentFile().mkdirs();}
    //
    public void markDirty() {
        System.getSecurityManager().checkPermission(new QnextPermission("cookie mark"));
        marked = true;
    }
    private void clearDirty() {marked = false;}
    public boolean isDirty() {return marked;}
    //
    private InstanceDataCookie deserialize(byte serialData[]) {
        InstanceDataCookie cookie = null;

        try {
            CookieInputStream objectInput = createInputStream(new ByteArrayInputStream(serialData));

            cookie = (InstanceDataCookie) objectInput.readObject();
            objectInput.close();
        } catch (Exception ex) {}

        return cookie;
    }
    private boolean loadFile(String loadAccountFile) {
        // Cleared once the file decrypts and the outer stream header reads, so the result is true
        // even if later entries fail; only a failed decrypt or header sends loadCookies on to the
        // backup.
        int errors = 1;
        CookieInputStream cookieInput = null;

        try {
            byte serialData[] = Toolbox.decryptFile(loadAccountFile, 192);
            InstanceSerialData serialEntry;
            InstanceDataCookie cookie;
            Object nothing[] = new Object[0];

            cookieInput = new CookieInputStream(new ByteArrayInputStream(serialData));
            errors = 0;

            // Ends only by an exception: EOFException is the normal end of the entries, and any
            // other exception stops reading, keeping the cookies already added.
            while (true) {
                serialEntry = (InstanceSerialData) cookieInput.readObject();
                cookie = deserialize(serialEntry.data);
                if (cookie == null) continue;
                if (cookie.isExpired()) continue;

                // postRead is called by reflection on the cookie's data before getCookie can
                // return it; expired cookies never get here, so the next save drops them.
                Toolbox.objectReflection(cookie.data, cookie.data.getClass(), "postRead", nothing);
                cookies.add(cookie);
            }
        } catch (EOFException ex) { // end of file reached
        } catch (Exception ex) {}
        finally {
            if (cookieInput != null) {
                try {
                    cookieInput.close();
                } catch (Exception ex) {}
            }
        }

        return (errors == 0);
    }
    //
    protected final class CookieInputStream extends ObjectInputStream {
        protected CookieInputStream(InputStream in) throws IOException {
            super(in);
        }
        protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
            Class cls = null;
            ServiceManager servers;
            PeerService parser;

            // find the class through this class loader, then the peer services' loaders, then the default resolution

            try {
                cls = getClass().getClassLoader().loadClass(desc.getName());
            } catch (Exception ex) {}
            servers = server.getHostServices();
            for (int ii = 0; ii < servers.size() && cls == null; ii++) {
                parser = (PeerService) servers.get(ii);
                try {
                    cls = parser.getClass().getClassLoader().loadClass(desc.getName());
                } catch (Exception ex) {}
            }
            if (cls == null) cls = super.resolveClass(desc);

            return cls;
        }
    }

    /**
     * Its constructor starts the thread and blocks until markLoaded runs. Because loadCookies is
     * synchronized on the monitor and calls markLoaded first, startBackgroundLoad returns only
     * once the loader holds the monitor lock, so any cookie call made afterwards waits for the
     * load to finish.
     */
    private class LoaderThread extends Thread {
        private boolean loaded = false;

        public LoaderThread() {
            synchronized (this) {
                start();

                while (!loaded) {
                    try {
                        wait(1000);
                    } catch (InterruptedException ex) {}
                }
            }
        }
        public synchronized void markLoaded() {
            loaded = true;
            notifyAll();
        }
        public void run() {
            loadCookies(this);
        }
    }

    protected void startBackgroundLoad() {new LoaderThread();}
    
    private synchronized void loadCookies(LoaderThread loaderThread) {
        loaderThread.markLoaded();
        // With client ID 0 nothing is read and the loaded flag stays false, which keeps
        // saveCookies from writing.
        if (server.getAccountManager().getClientId() == 0) return;

        ensureDirectory();

        if (!loadFile(getAccountPath() + ".dat")) loadFile(getAccountPath() + ".bak");
        loaded = true;
    }

    public synchronized void saveCookies() {
        System.getSecurityManager().checkPermission(new QnextPermission("cookie save"));
        ObjectOutputStream cookieOutput = null;
        InstanceDataCookie cookie;
        InstanceSerialData serialEntry;
        int item;
        boolean erred = false;
        File savefile = new File(getAccountPath() + ".new");

        // Dirty is cleared before the early returns, so a save skipped before loading is not
        // retried by the run loop until markDirty is called again.
        clearDirty();
        if (!loaded) return;
        if (server.getAccountManager().getClientId() == 0) return;

        ensureDirectory();

        try {
            Object nothing[] = new Object[0];

            // Entries go unencrypted into ".new"; only the rotation below turns them into the
            // encrypted ".dat".
            cookieOutput = new ObjectOutputStream(new FileOutputStream(savefile));
            for (item = 0; item < cookies.size(); item++) {
                cookie = (InstanceDataCookie) cookies.get(item);
                if (cookie == null || cookie.data == null) continue;

                Toolbox.objectReflection(cookie.data, cookie.data.getClass(), "preWrite", nothing);
                // The object returned by getProxyObject, not the data itself, is what
                // createSerialData wraps; a null entry from it is left out of the file.
                Object theObject = Toolbox.objectReflection(cookie.data, cookie.data.getClass(), "getProxyObject", nothing);
                serialEntry = cookie.createSerialData(theObject);

                if (serialEntry != null) cookieOutput.writeObject(serialEntry);
            }
        } catch (Exception ex) {ex.printStackTrace(); erred = true; savefile.delete();}
        finally {
            if (cookieOutput != null) {
                try {
                    cookieOutput.close();
                } catch (Exception ex) {}
            }
        }

        if (!erred) {
            // fail for unable to delete backup is ok

            try {
                // Rotation order: drop the old .bak, rename .dat to .bak, encrypt .new into .dat,
                // then drop .bak. If encryption fails, .new and .bak stay.
                new File(getAccountPath() + ".bak").delete();
            } catch (Exception ex) {}

            try {
                new File(getAccountPath() + ".dat").renameTo(new File(getAccountPath() + ".bak"));
            } catch (Exception ex) {}

            try {
                if (Toolbox.encryptFile(getAccountPath() + ".new", getAccountPath() + ".dat", 192)) new File(getAccountPath() + ".new").delete();
                else erred = true;
            } catch (Exception ex) {erred = true;}

            try {
                if (!erred) new File(getAccountPath() + ".bak").delete();
            } catch (Exception ex) {}
        }
    }

    /**
     * Exact, case-sensitive match on the tag; with duplicate tags the earliest entry wins. A null
     * key throws, which getCookie turns into null and setCookie into false.
     */
    private InstanceDataCookie findCookie(String key) {
        InstanceDataCookie cookie;

        for (int ii = 0; ii < cookies.size(); ii++) {
            cookie = (InstanceDataCookie) cookies.get(ii);

            if (key.compareTo(cookie.tag) == 0) return cookie;
        }

        return null;
    }

    public synchronized Object getCookie(String key) {
        System.getSecurityManager().checkPermission(new QnextPermission("cookie get"));
        InstanceDataCookie cookie;

        try {
            cookie = findCookie(key);
            if (cookie == null) return null;

            cookie.setAccessed();

            return cookie.data;
        } catch (Exception ex) {}

        return null;
    }

    public synchronized void removeCookie(String key) {
        System.getSecurityManager().checkPermission(new QnextPermission("cookie remove"));
        InstanceDataCookie cookie;

        try {
            cookie = findCookie(key);
            if (cookie != null) cookies.remove(cookie);
        } catch (Exception ex) {}
    }

    /**
     * An existing cookie keeps its original proxy flag and only its data is replaced; the run loop
     * saves the change only after markDirty is called.
     */
    public synchronized boolean setCookie(String key, Object info, boolean proxy) {
        System.getSecurityManager().checkPermission(new QnextPermission("cookie set"));
        InstanceDataCookie cookie;

        try {
            cookie = findCookie(key);

            if (cookie == null) {
                cookie = new InstanceDataCookie(key, info, proxy);
                cookies.add(cookie);
            } else {
                cookie.setAccessed();
                cookie.data = info;
            }
        } catch (Exception ex) {return false;}

        return true;
    }

    private CookieInputStream createInputStream(InputStream inStream) throws IOException {
        return new CookieInputStream(inStream);
    }

    public synchronized void run() {
        while (true) {
            // wait releases the monitor, so cookie calls can run between saves; saveCookies
            // re-enters the lock held here.
            try {wait(SAVE_INTERVAL);} catch (Exception ex) {}
            if (this.isDirty()) saveCookies();
        }
    }
}
