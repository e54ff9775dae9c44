/*
 * Loads a third-party PeerClient implementation over a peer connection and gives one new instance
 * to each registered ZoneConnector. startLoading starts a ZoneLoadThread, which asks the inner
 * ZoneClassLoader for the main class. That loader answers in this order: a static table of classes
 * already defined, a cached or streamed class table, and a request sent through the PeerThread.
 * The request blocks until addWrapper delivers a matching ExternalClassWrapper or cancel is
 * called. Streamed data is checked by SHA-1 digest or by per-class CRC32 values fetched from the
 * server and cached. Depending on the peer's policy, a CRC mismatch either rejects the code or
 * marks the loader sandboxed.
 */
package qnext.client.zone;

import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinResourceLoader;
import com.zalrelix.utility.BitStream;
import com.zalrelix.utility.ClassExtractor;
import com.zalrelix.utility.DigestTool;
import com.zalrelix.utility.Toolbox;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;
import java.util.zip.CRC32;

import qnext.client.dialog.AlertDialog;
import qnext.client.implement.PeerClient;
import qnext.client.internal.QNextServerLayer;
import qnext.client.server.PeerThread;
import qnext.client.server.PeerWrapper;
import qnext.client.server.QnextServer;
import qnext.client.user.ServiceNode;

/**
 *
 * This class describes a loader for a 3rd party PeerClient.
 *
 */

public final class ZoneLoader
    {
    protected static final String codebasePrefix = "codebase://";
    /**
     * A local reply whose digest equals this tag carries a whole codebase blob rather than one
     * class; requestClass unpacks it and checks it by CRC.
     */
    protected static final String codebaseTag = "codebase";

    /**
     * Must be set before startLoading, which returns false while it is null; resourceKey also
     * embeds it.
     */
    private String mainClassName = null;
    /**
     * Connectors that the load thread serves in list order, each with its own client instance.
     */
    private ArrayList zoneListeners = new ArrayList();
    private ZoneRegistry registry;
    private PeerThread peerThread = null;
    /**
     * One class loader per ZoneLoader; cancel and addWrapper forward to it.
     */
    private ZoneClassLoader classLoader = new ZoneClassLoader();
    /**
     * Shared by all loaders and keyed by crcKey: once a CRC table is obtained, every loader reuses
     * it without fetching it again.
     */
    private static Hashtable crcTables = new Hashtable();
    /**
     * Shared by all loaders and keyed by cacheKey, so a class already defined for the same client
     * name and version is returned as is rather than defined again.
     */
    private static Hashtable loadedClasses = new Hashtable();
    /**
     * Replaced as a whole when a codebase blob is unpacked; while it is empty, findClass may first
     * try the persisted codebase.
     */
    private Hashtable classBytes = new Hashtable();	/* table of class names -> classbytes */
    private ServiceNode user;
    /**
     * Read once from the peer thread; used in the policy lookup and in the warning text.
     */
    private int peerId;

    /**
     * This constructor accepts all of the necessary components for 3rd party
     * class loading validation
     *
     * @param registry  Zone registry that organizes 3rd party zone loaders
     * @param peerThread This peer thread that controls its required peer client service
     * @param user  The service that the loader will support
     */
    public ZoneLoader(ZoneRegistry registry, PeerThread peerThread, ServiceNode user)
        {
        this.registry = registry;
        this.user = user;
        this.peerThread = peerThread;
        peerId = peerThread.getNodeId();
        }

    /**
     * This method returns the implementing client context
     *
     * @return QnextServer  The client context that implements peer client
     */

    public QnextServer getClientContext()
        {
        // Every asset cache, flag and server access in this class goes through this lookup.
        return registry.getClient().getClient();
        }

    /**
     * This method returns the user name associated with the loaders service
     *
     * @return String  The user name associated to this service
     */

    public String getUserName()
        {
        return user.getClientName();
        }

    /**
     * This method returns the main class name that the loader will use to service the client
     *
     * @return String  The main class name presented by the loader
     */

    public String getMainClassName()
        {
        return mainClassName;
        }

    /**
     * The zone loader will use this method to set the main class for the loader
     *
     * @param mainClassName  The main class name to load
     */

    public void setMainClassName(String mainClassName)
        {
        this.mainClassName = mainClassName;
        }

    /**
     * The connectors have become listeners and are being entered into the managers list
     *
     * @param theNewZoneListener The connector to add as a listened to the loader
     */

    public boolean addListener(ZoneConnector theNewZoneListener)
        {
        // Add the client listener
        return (zoneListeners.add(theNewZoneListener));
        }

    /**
     * Removes a connector from the loader's listeners
     *
     * @param theZoneListener The connector to be removed as a listener
     */

    public boolean removeListener(ZoneConnector theZoneListener)
        {
        // Remove the client listener
        return (zoneListeners.remove(theZoneListener));
        }

    /**
     * This method initializes and starts the loader to validate and load the listeners\connectors
     *
     * @return boolean Was the load worker thread started?
     */

    public boolean startLoading()
        {
        // Are all of the components set for successful loading?
        if ( (mainClassName == null) || (user.getClientName() == null) || (peerThread == null))
            {
            // When any part is missing, no thread is started and no connector is touched.
            return (false);
            }

        // Create the worker thread that will construct the client zone
        new ZoneLoadThread().start();
        // Returns as soon as the thread starts; the outcome reaches the connectors or
        // terminateWithReason later.
        return (true);
        }

    public void addWrapper(ExternalClassWrapper theWrapper)
        {
        // Delivery side of requestClass: it wakes every waiting request, and each one then scans
        // the delivered wrappers by class name.
        classLoader.deliverWrapper(theWrapper);
        }

    public void cancel()
        {
        // Makes any blocked requestClass return null, and every later request returns null at
        // once; nothing here clears the flag again.
        classLoader.cancel();
        }

    private String crcKey(String jar, String ver)
        {
        // Keys both the static CRC table cache and the persisted asset, so the jar and version
        // alone identify a CRC block.
        return ("Service:CRC:" + jar + ":" + ver);
        }

    private String codeTableKey(String classname, String ver)
        {
        // Asset cache key for a codebase blob: findClass reads it with the user's jar version, and
        // requestClass stores it with the reply's version.
        return ("CodeTable:Client:" + classname + ":" + ver);
        }

    private String resourceKey(String info, String ver)
        {
        // Includes mainClassName, so resources with the same name and version under different main
        // classes get distinct keys.
        return ("Resource:Client:" + mainClassName + "/" + info + ":" + ver);
        }

    /**
     * Parses semicolon-separated name=crc entries into a table from dotted class name to Long CRC.
     * For example, in com/x/Foo.class=12345 the equals sign is at index 15, so characters 0 to 8
     * give com/x/Foo, stored as com.x.Foo mapped to 12345. Any entry without an equals sign, and
     * any parse error, yields null for the whole block.
     */
    private Hashtable parseCrcBlock(String block)
        {
        Hashtable ht = new Hashtable();

        try
            {
            StringTokenizer list = new StringTokenizer(block, ";");
            int i;
            long crc;
            String entry;
            String key;
            while (list.hasMoreTokens())
                {
                entry = list.nextToken();
                i = entry.indexOf("=");
                if (i < 0)
                    {
                    // One malformed entry discards the whole block, not just that entry.
                    return (null);
                    }

                // Precondition: each name ends in the six-character .class suffix; slashes become
                // dots to match binary class names.
                key = entry.substring(0, (i-6)).replace('/', '.');	/* strip the ".class" suffix */
                // A non-numeric value throws; the catch below then discards the block.
                crc = new Long(entry.substring(i+1)).longValue();
                ht.put(key, new Long(crc));
                }

            return (ht);
            }
        catch (Throwable t)
            {
            t.printStackTrace();
            return (null);
            }
        }

    /**
     * Returns the expected CRC32 of one class in a jar version, or 0 when no table or entry is
     * available. It tries the static cache, then the persisted asset (skipped when the crc flag is
     * set), then the server. A table parsed from the server is persisted unless that flag is set.
     */
    private long lookupCrc(String jar, String ver, String classname)
        {
        try
            {
            String key = crcKey(jar, ver);
            Hashtable ht = (Hashtable)crcTables.get(key);
            if (ht == null)
                {
                byte[] blob = null;
                // The crc flag bypasses the persisted copy, so the first lookup in a process goes
                // to the server, and it also turns on logging.
                if (!getClientContext().hasFlag("crc"))
                    {
                    blob = getClientContext().getAssetCache().getAsset(key);
                    }

                if (blob == null)
                    {
                    if (getClientContext().hasFlag("crc"))
                        {
                        System.out.println("Requesting server CRC block on: " + jar + " version " + ver);
                        }

                    QNextServerLayer.ServerResponse response = getClientContext().serverLayer.getClassCRCBlock(jar, ver);
                    if (response.getErrorCode() != 1)
                        {
                        // Any code other than 1 yields 0, which callers treat as a mismatch unless
                        // the computed CRC is also 0.
                        return 0L;
                        }

                    ht = parseCrcBlock((String)response.getServerData());
                    if (ht == null)
                        {
                        return 0L;
                        }
                    if (!getClientContext().hasFlag("crc"))
                        {
                        getClientContext().getAssetCache().putAsset(key, BitStream.objectToBytes(ht), -1L);
                        }
                    }
                else
                    {
                    // A persisted blob is deserialized back into the Hashtable written by the
                    // branch above.
                    ht = (Hashtable)BitStream.bytesToObject(blob);
                    }

                if (ht != null)
                    {
                    // A failed fetch is not kept, so the next lookup retries it.
                    crcTables.put(key, ht);
                    }
                }

            if (ht == null)
                {
                return 0L;
                }
            // A class name missing from the block also yields 0.
            Long result = ((Long)ht.get(classname));
            return (((result == null) ? (0L) : (result.longValue())));
            }
        catch (Throwable t)
            {
            t.printStackTrace();
            return (0L);
            }
        }

    /** Class loader
    */
    public final class ZoneClassLoader extends ClassLoader implements SkinResourceLoader
        {
        /**
         * Set by cancel; requestClass checks it on entry and after each wake-up.
         */
        private boolean cancelled = false;
        /**
         * True only inside loadClassFrom(true, ...); findClass then tries the persisted codebase
         * and asks for the whole codebase instead of a single class.
         */
        private boolean allowCache = false;
        /**
         * One-way: once set, it stays set for this loader.
         */
        private boolean sandboxed = false; /* set once streamed code fails a CRC check */

        public synchronized void cancel()
            {
            cancelled = true;
            // Wakes every request blocked in wait so it sees the flag and returns null.
            notifyAll();
            }

        private void showCrcWarning()
            {
            // No dialog appears when the peer policy tolerates mismatches.
            if (isCrcValid())
                {
                return;
                }

            if (registry.tryLock(true))
                {
                // Shown only when registry.tryLock(true) succeeds, and posted through
                // Toolbox.invokeLater rather than run on the loading thread.
                Toolbox.invokeLater(crcWarning);
                }
            }

        private boolean isCrcValid()
            {
            // True when the peer's policy value is 1; mismatches are then tolerated in a sandbox
            // and no warning is shown.
            return (getClientContext().getSecurityManager().getPeerPolicies().getPolicy(peerId) == 1);
            }

        /**
         * Checks every class in classBytes against the CRC block for the reply's jar and version;
         * an empty table passes. The first mismatch or any exception shows the warning and returns
         * false.
         */
        private boolean verifyCrcs(ExternalClassWrapper wrapper)
            {
            try
                {
                Enumeration e;
                CRC32 c;
                // keys() and elements() are walked side by side; this pairs each name with its
                // bytes because the table does not change during the loop.
                e = classBytes.elements();
                Enumeration ee = classBytes.keys();
                String key;
                byte[] b;
                while (ee.hasMoreElements())
                    {
                    key = (String)ee.nextElement();
                    b = (byte[])e.nextElement();

                    c = new CRC32();
                    c.update(b);

                    // A failed lookup returns 0, so the check fails unless the computed value is
                    // also 0.
                    long crc = lookupCrc(wrapper.getJar(), wrapper.getVersion(), key);
                    if (c.getValue() != crc)
                        {
                        showCrcWarning();
                        return (false);
                        }
                    }

                return (true);
                }
            catch (Throwable t)
                {
                t.printStackTrace();
                showCrcWarning();
                return (false);
                }
            }

        public boolean isNotSandboxed()
            {
            return (!sandboxed);
            }

        private void enterSandbox(String className)
            {
            // Logs only on the first transition, and only when the codestream flag is set.
            if (!sandboxed)
                {
                sandboxed = true;
                if (getClientContext().hasFlag("codestream"))
                    {
                    System.out.println("Placing streamed codebase into sandbox: " + className);
                    }
                }
            }

        /**
         * Requests the server to supply the specified class to the client over the peer.
         * This method blocks until the class arrives or the loader is cancelled.
         */
        synchronized public ExternalClassWrapper requestClass(String className, boolean isService, boolean isLocal)
            {
            // A cancelled loader sends nothing.
            if (cancelled)
                {
                return (null);
                }

            try
                {
                if (isService)
                    {
                    String requestName = className;
                    if (isLocal)
                        {
                        requestName = codebasePrefix + className;
                        }
                    // The request text is the user name, a form-feed separator and the name;
                    // classes use code 105 and resources use code 106.
                    peerThread.sendObject(new PeerWrapper(105, getUserName() + "\014"+requestName, peerThread.sendQueue));
                    }
                else
                    {
                    peerThread.sendObject(new PeerWrapper(106, getUserName() + "\014"+className, peerThread.sendQueue));
                    }
                }
            catch (Throwable t)
                {
                t.printStackTrace();
                // A failed send returns null without waiting.
                return (null);
                }

            ExternalClassWrapper cw = null;
            // wait releases this loader's monitor so deliverWrapper and cancel can enter. Each
            // wake-up rescans every delivered wrapper, including wrappers from earlier requests,
            // for an exact class-name match.
            while ((cw == null) && (!cancelled))
                {
                try
                    {
                    wait();
                    }
                catch (InterruptedException ite)
                    {
                    }

                // The list is also locked explicitly, so the index loop sees a stable size.
                synchronized (wrappers)
                    {
                    for (int i=0; i<wrappers.size(); ++i)
                        {
                        cw = (ExternalClassWrapper)wrappers.get(i);
                        if (cw != null)
                            {
                            if (cw.getClassName().equals(className))
                                {
                                break;
                                }
                            }
                        // Reset on every miss, so a loop that finds no match leaves cw null and
                        // the outer loop waits again.
                        cw = null;
                        }
                    }
                }

            // Cancellation wins even when a matching wrapper was found.
            if (cancelled)
                {
                return (null);
                }

            /* note at this point cw != null for sure; just making sure the data is okay */
            if ((cw.getClassData() == null) || (cw.getDigest() == null))
                {
                // A reply without data or without a digest is rejected.
                cw = null;
                }

            // Remote replies must carry a SHA-1 digest that matches their data; local replies skip
            // this check.
            if ((cw != null) && (!isLocal))
                {
                DigestTool dt = new DigestTool();
                try
                    {
                    if (!DigestTool.verifyDataDigest("SHA1", cw.getDigest(), cw.getClassData()))
                        {
                        cw = null;
                        }
                    }
                catch (Exception e)
                    {
                    e.printStackTrace();
                    cw = null;
                    }
                }

            // Only a local reply tagged as a codebase is unpacked, and the new classBytes then
            // lets later findClass calls define classes directly.
            if ((isLocal) && (cw != null) && cw.getDigest().equals(codebaseTag))
                {
                /* The whole codebase arrives as one blob; unpack it into the class table. */
                classBytes = ClassExtractor.blobToTable(cw.getClassData());

                // A mismatch is tolerated only when isCrcValid is true: the loader is sandboxed
                // and the blob is not cached. Otherwise the reply is dropped.
                if (!verifyCrcs(cw))
                    {
                    if (isCrcValid())
                        {
                        /* lax mode; allow anyway, but no caching and local class loading will need sandboxed */
                        enterSandbox(className);
                        }
                    else
                        {
                        /* do not allow */
                        cw = null;
                        }
                    }
                else
                    {
                    /* CRCs matched; cache the codebase */
                    if (getClientContext().hasFlag("codestream"))
                        {
                        System.out.println("Storing cached client local codebase: " + className);
                        }
                    // The codebase flag turns off all persisted code and resources; the whole blob
                    // is stored under the reply's version.
                    if (!getClientContext().hasFlag("codebase"))
                        {
                        getClientContext().getAssetCache().putAsset(codeTableKey(className, cw.getVersion()), cw.getClassData(), -1L);
                        }
                    }

                if (cw != null)
                    {
                    // Narrows the wrapper to the requested class's own bytes from the table, so
                    // the caller defines only that class.
                    cw.className = className;
                    cw.classData = (byte[])classBytes.get(className);
                    }
                }

            if ((cw != null) && isService)
                {
                // Every service reply, whether streamed or taken from the codebase, is compared
                // with its jar's CRC block. A mismatch, including a failed lookup, sandboxes the
                // loader, but the class is still returned.
                CRC32 c = new CRC32();
                c.update(cw.getClassData());
                long crc = lookupCrc(cw.getJar(), cw.getVersion(), cw.getClassName());
                if (c.getValue() != crc)
                    {
                    enterSandbox(className);
                    }
                }

            return (cw);
            }

        /**
         * Wrappers are added here and never removed by this class.
         */
        private final List wrappers = Collections.synchronizedList(new ArrayList());

        public synchronized void deliverWrapper(ExternalClassWrapper theWrapper)
            {
            wrappers.add(theWrapper);
            notifyAll();
            }

        // ** implement SkinResourceLoader
        public String resolveResource(String name)
            {
            // Names are used unchanged as resource names.
            return (name);
            }

        public byte[] loadInstanceBytes(String path)
            {
            try
                {
                // Any failure, including an exception from loadResource, is reported as null.
                return (loadResource(resolveResource(path)));
                }
            catch (Exception e)
                {
                return (null);
                }
            }

        private byte[] loadCachedResource(final String name)
            {
            // Runs inside doPrivileged, so the asset cache is read with this loader's own
            // permissions even when loaded code is on the call stack; the key uses the user's jar
            // version.
            return ((byte[])AccessController.doPrivileged(new PrivilegedAction()
                {
                public byte[] run()
                    {
                    return (getClientContext().getAssetCache().getAsset(resourceKey(name, user.getJarVersion())));
                    }
                }));
            }

        private void cacheResource(final String name, final ExternalClassWrapper wrapper)
            {
            // Stores under the reply's version, privileged for the same reason as
            // loadCachedResource.
            AccessController.doPrivileged(new PrivilegedAction()
                {
                public Object run()
                    {
                    getClientContext().getAssetCache().putAsset(resourceKey(name, wrapper.getVersion()), wrapper.getClassData(), -1L);
                    return (null);
                    }
                });
            }

        /**
         * Checks the asset cache first unless the codebase flag is set, then requests the resource
         * from the peer with a SHA-1 check and caches a successful reply. A resource the peer does
         * not supply returns null, while any exception becomes ClassNotFoundException.
         */
        public byte[] loadResource(String name) throws Exception
            {
            try
                {
                if (!getClientContext().hasFlag("codebase"))
                    {
                    byte[] data = loadCachedResource(name);
                    if (data != null)
                        {
                        if (getClientContext().hasFlag("codestream"))
                            {
                            System.out.println("Found cached client local resource: " + resourceKey(name, user.getJarVersion()));
                            }
                        return (data);
                        }
                    }

                // Refused on the peer thread before requestClass is reached, so that thread never
                // blocks in its wait.
                if (Thread.currentThread() == peerThread)
                    {
                    throw new ClassNotFoundException();
                    }

                ExternalClassWrapper wrapper = requestClass(name, false, false);
                if (wrapper != null)
                    {
                    if (!getClientContext().hasFlag("codebase"))
                        {
                        cacheResource(name, wrapper);
                        }

                    return (wrapper.getClassData());
                    }

                System.err.println("External resource not found: " + name);
                return (null);
                }
            catch (Exception e)
                {
                throw new ClassNotFoundException("External Resource: " + name);
                }
            }

        private String cacheKey(String name)
            {
            // For example, a client named a at version 1 gives a:1:Foo for class Foo; this keys
            // the static loadedClasses table.
            return (user.getClientName() + ":" + user.getClientVersion() + ":" + name);
            }

        /**
         * Sets allowCache only around the standard parent-first loadClass, so the findClass calls
         * it causes on this thread take the codebase path. Because this method is synchronized on
         * the same monitor as findClass, other threads cannot load while the flag is set.
         */
        public synchronized Class loadClassFrom(boolean cache, String name) throws ClassNotFoundException
            {
            allowCache = cache;
            Class c = super.loadClass(name);
            allowCache = false;
            return (c);
            }

        /**
         * Order: the static table of defined classes, then the persisted codebase blob (only with
         * allowCache and an empty table), then classBytes, then a peer request. Each newly defined
         * class is recorded in loadedClasses, and every failure is rethrown as a
         * ClassNotFoundException naming the class.
         */
        @Override
        public synchronized Class findClass(String className) throws ClassNotFoundException
           {
           try
              {
              Class preloaded = (Class)loadedClasses.get(cacheKey(className));
              if (preloaded != null)
                 {
                 return (preloaded);
                 }

              // The persisted codebase is consulted only before any table is loaded, and never
              // when the codebase flag is set.
              if (allowCache && classBytes.size() == 0)
                 {
                 if (!getClientContext().hasFlag("codebase"))
                    {
                    // Keyed by the requested class name, so the blob is found only under the class
                    // name requestClass stored it with.
                    final String cachedCodeKey = codeTableKey(className, user.getJarVersion());
                    byte[] blob = null;
                    blob = getClientContext().getAssetCache().getAsset(cachedCodeKey);

                    if (blob != null)
                       {
                       if (getClientContext().hasFlag("codestream"))
                          {
                          System.out.println("Found cached client local codebase: " + className);
                          }
                       classBytes = ClassExtractor.blobToTable(blob);
                       }
                    }
                 }

              /* class requests cannot be made from the peer thread itself */
              if (Thread.currentThread() == peerThread)
                 {
                 // Thrown before any request is made, so the peer thread never waits on itself.
                 throw new ClassNotFoundException();
                 }

              // Classes already in the table are defined without any further request or CRC check.
              byte[] data = (byte[])classBytes.get(className);
              if (data != null)
                 {
                 Class preload = defineClass(className, data, 0, data.length);
                 loadedClasses.put(cacheKey(className), preload);
                 return (preload);
                 }

              // allowCache also chooses a codebase request; a reply that sandboxed the loader is
              // still defined.
              ExternalClassWrapper wrapper = requestClass(className, true, allowCache);
              if (wrapper != null)
                 {
                 Class net = defineClass(className, wrapper.getClassData(), 0, wrapper.getClassData().length);
                 loadedClasses.put(cacheKey(className), net);
                 return (net);
                 }

              throw new ClassNotFoundException();
              }
           catch (Exception e)
              {
              throw new ClassNotFoundException("External Service: " + className);
              }
           }

        private Runnable crcWarning = new Runnable()
           {
           public void run()
              {
              String[] buttons = new String[] { getClientContext().skin.findStringTableEntry("crc.warn.Ok") };
              // The body's %1 placeholder is replaced by the peer id; all texts come from the skin
              // string table and there is a single button.
              String body = Toolbox.replaceAll(getClientContext().skin.findStringTableEntry("crc.warn.Body"), "%1", Integer.toString(peerId));
              AlertDialog.doAlert(getClientContext(), Skin.findImage("Common.Warning"), "notify",
                                  getClientContext().getMainFrame(),
                                  body, getClientContext().skin.findStringTableEntry("crc.warn.Title"), buttons, 0);
              }
           };
        }

    /**
     * Worker that loads the main class and gives a new instance to each connector in turn, waiting
     * on itself after each connector until wake is called. A load or instantiation failure, or a
     * main class that is not a PeerClient, ends the client with terminateWithReason(6).
     */
    public class ZoneLoadThread extends Thread
        {
        private ZoneLoadThread()
            {
            setName("External zone load worker thread");
            }

        /* synchronize w/listeners */
        synchronized public void wake()
            {
            // Each call lets run move on to the next connector.
            notifyAll();
            }

        synchronized public void run()
            {
            try
                {
                // Check the externalService's main class
                Class clazz = classLoader.loadClassFrom(true, mainClassName);
                // PeerClient is looked up through this class's own loader, so the check is against
                // the host's PeerClient type.
                if (Class.forName("qnext.client.implement.PeerClient").isAssignableFrom(clazz))
                    {
                    try
                        {

                        // With no listeners, nothing is instantiated and nothing is terminated.
                        for(int i = 0; i < zoneListeners.size(); i++)
                            {
                            // Instantiate the client
                            PeerClient theNewClient = (PeerClient)clazz.newInstance();
                            // Associate the new client to the work thread
                            ZoneConnector theConnector = (ZoneConnector)zoneListeners.get(i);
                            // Registering this thread lets the connector call wake later.
                            theConnector.setListener(this);
                            // Associate the new client to the connector
                            theConnector.setClient(theNewClient);
                            // Add the connector to the ZoneExtension layer
                            registry.getClient().onPanelReady(theConnector);
                            try
                                {
                                // wait releases run's monitor, which is what lets wake enter; an
                                // interrupt also moves on to the next connector.
                                wait();
                                }
                            catch (InterruptedException ite) {}
                            }
                        }
                    catch (Throwable t)
                        {
                        // A failure for one connector abandons all remaining connectors.
                        registry.getClient().terminateWithReason(6);
                        t.printStackTrace();
                        }
                    }
               else
                    {
                    registry.getClient().terminateWithReason(6);
                    }
                }
           catch (Throwable t)
                {
                registry.getClient().terminateWithReason(6);
                t.printStackTrace();
                }
           }
        }
    }
