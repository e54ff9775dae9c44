/*
 * Runs client start-up as a chain of steps, each of which can stop it. `initialize` loads the
 * configuration, the file index and the connection settings, unpacks the jars named in the
 * post-install list and loads a skin. It then may wait for capture detection, may run connection
 * setup, and checks for updates before attempting an automatic logon. Any step that returns false
 * makes `initialize` return false. `setupContactGroup` reads the current account without a null
 * check, so it needs a logged-on account. `waitForCapture` and the `onAction` callback share the
 * `app` and `finished` fields.
 */
package qnext.client;

import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinDialog;
import com.zalrelix.utility.FileTools;
import com.zalrelix.utility.Toolbox;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.jar.JarFile;

import qnext.client.account.LogonDialog;
import qnext.client.update.ClientJar;
import qnext.client.update.FileEntryList;
import qnext.client.update.UpdateChecker;
import qnext.client.update.UpdateTask;
import qnext.client.connection.AutomaticAnalyzer;
import qnext.client.connection.ConnectionWizard;
import qnext.client.dialog.LogonWaitDialog;
import qnext.client.dialog.NoConnectDialog;
import qnext.client.proxy.ProxyAuthenticator;
import qnext.client.server.JmfFormatDetector;
import qnext.client.server.QnextServer;
import qnext.client.user.Account;
import qnext.client.user.PeerNode;
import qnext.client.user.PeerNodeClient;
import qnext.client.user.PeerZone;

/**
 * Runs the client start-up steps in sequence.
 */
public class StartupController implements JmfFormatDetector.JmfDetectListener
{
    /**
     * Name of the list of jars to unpack, resolved against the install directory. `runPostInstall`
     * reads it and then deletes it.
     */
    private static final String POST_INSTALL_FILE = "postinst.txt";

    /**
     * Outcomes of `autoLogin`. OK means logged on. RETRY sends `initialize` to the interactive
     * logon dialog. ABORT ends start-up with false.
     */
    private static final int RESULT_OK = 0;
    private static final int RESULT_RETRY = 1;
    private static final int RESULT_ABORT = 2;

    /**
     * Set only by `waitForCapture`, so that `onAction` has a server on which to save the
     * configuration.
     */
    private QnextServer app = null;
    /**
     * Volatile so that a write made on another thread becomes visible to the polling loop in
     * `waitForCapture`.
     */
    private volatile boolean finished = false;

    public StartupController()
    {
    }

    /**
     * Detection progress is only echoed to standard output, with a ">> " prefix.
     */
    public void onMessage(String message)
    {
        System.out.println(">> " + message);
    }

    /**
     * Detection completion callback. It saves the configuration and releases the wait loop, and it
     * ignores the action value. It relies on `app` having been set by `waitForCapture` first.
     */
    public void onAction(int action)
    {
        app.saveConfig();
        finished = true;
    }

    /**
     * Blocks the calling thread until `onAction` sets `finished`, checking every 250 ms. There is
     * no timeout.
     */
    private void waitForCapture(QnextServer app)
    {
        app.qnextApp.setSplashMessage(Qnext.getString("splash.detecting.capture"));
        // Stored before detection starts, so the callback finds it even if detection finishes at
        // once.
        this.app = app;          // Save for callback
        app.clientHandler.startJmfDetection(this);
        while(!finished)
        {
            // An interruption is ignored; only `finished` ends the loop.
            try {
                Thread.currentThread().sleep(250);
            } catch(InterruptedException ex) {}
        }
    }

    /**
     * Tries, in order: the primary file, a regenerated primary file if the parser reports it out
     * of date, then the backup. If all of these fail, it writes a fresh file and returns false, so
     * `initialize` stops but the next start finds a new configuration.
     */
    private boolean initConfig(QnextServer app)
    {
        ConfigParser parser;

        parser = new ConfigParser();
        File file = new File(QnextServer.getDataDirectory() + "config.xml");
        File backupFile = new File(QnextServer.getDataDirectory() + "config.xml.bak");

        // A default file is written only when both the primary and the backup are missing, so the
        // first parse has something to read.
        if(!file.exists() && !backupFile.exists())
            app.saveConfig();

        if(parser.parseConfig(QnextServer.getDataDirectory() + "config.xml", app))
            return(true);

        // The out-of-date flag comes from the parser that just failed. The retry uses a new parser
        // so that no state from the first attempt carries over.
        if(parser.isOutOfDate())
        {
            System.out.println("A version change was detected in the config.xml.\n" +
                               "A new config file will be generated");
            app.saveConfig();
            if(new ConfigParser().parseConfig(
                QnextServer.getDataDirectory() + "config.xml", app))
                return(true);
        }
        // Reached when the primary file failed for another reason, or when the regenerated file
        // also failed to parse.
        if(new ConfigParser().parseConfig(
            QnextServer.getDataDirectory() + "config.xml.bak", app))
            return(true);

        app.saveConfig();
        return(false);
    }

    /**
     * Shows the logon dialog until it is dismissed and reports whether a user ended up logged on.
     * The splash returns only in that case, while proxy status is reported either way.
     */
    private boolean finalizeServices(LogonDialog logon, QnextServer app)
    {
        logon.dismiss();
        if(logon.isLoggedOn())
        {
            app.qnextApp.setSplashMessage(Qnext.getString("splash.finalizing.services"));
            app.qnextApp.showSplash();
        }
        app.reportProxyStatus();
        return(logon.isLoggedOn());
    }

    /**
     * Returns true only when the file index is usable and no jar needs installing. It returns
     * false when the user cannot connect, or after an update round has run. `initialize` treats
     * both cases as cancelled or failed.
     */
    public boolean checkUpdates(QnextServer app)
    {
        Skin.validateThread();
        app.qnextApp.setSplashMessage(Qnext.getString("splash.checking.for.updates"));

        boolean proceed = true;
        ArrayList tasks = new ArrayList();
        ServerListLoader loader = app.getFileIndex();

        // The index was not loaded. The splash gives way to a blocking no-connect dialog. If the
        // user is still not connected, this returns false; otherwise the splash comes back and
        // connections start. The same loader is used below.
        if(!loader.isLoaded())
        {
            app.qnextApp.hideSplash();
            NoConnectDialog noConnect = new NoConnectDialog(app);
            noConnect.showBlocking();
            if(!noConnect.isConnected()) return(false);
            app.qnextApp.showSplash();
            app.getConnectionSettings().startConnections();
        }

        app.qnextApp.setSplashMessage(Qnext.getString("splash.configure.upnp"));
        app.getConnectionSettings().setUpnpMode(2);
        app.qnextApp.setSplashMessage(Qnext.getString("splash.updating.URL.links"));
        app.bandwidthReporter.fetchUrls();
        UpdateChecker updateChecker = new UpdateChecker(app);
        updateChecker.setTaskList(tasks);

        // Each server entry is compared with the locally found jar of the same name. The local jar
        // is null when none is found, and `needsUpdate` is called with that null.
        FileEntryList fileList = loader.getFileList();

        // Compare server's version data with local data and create a
        // list of update tasks to install new versions as necessary
        for(int i = 0; i < fileList.size(); i++)
        {
            ClientJar serverJar = fileList.getEntry(i);
            ClientJar localJar = app.resourceLoader.findJar(serverJar.getName());
            boolean updateRequired = serverJar.needsUpdate(localJar);

            /**
             * For archives marked as update only, skip the download if
             * the jar does not exist locally
             */
            if(localJar == null && serverJar.isUpdateOnly()) updateRequired = false;

            // With the "version" debug token set, the values behind each decision are printed.
            if(app.hasDebugToken("version"))
            {
                System.out.println("Comparing jar: " + serverJar.getName());
                System.out.println("  Server reports version: " + serverJar.getVersion().toString() +
                    ":" + serverJar.getVersionNumber());
                System.out.println("  Server reports update only: " + serverJar.isUpdateOnly());
                if(localJar == null)
                    System.out.println("  Local reports: Jar not found");
                else
                    System.out.println("  Local reports version: " + localJar.getVersion().toString() +
                        ":" + localJar.getVersionNumber());
                System.out.println("  Version control reports: Update required=" + updateRequired);
            }

            if(updateRequired)
                tasks.add(new UpdateTask(updateChecker, serverJar));
        }

        // One or more tasks, for example two outdated jars giving two tasks, start the update
        // checker. The main application is preloaded if the checker requires it, the splash is
        // hidden and `finish` is called. Start-up then stops with false.
        if(tasks.size() > 0)
        {
            updateChecker.start();
            if(updateChecker.requiresPreload()) app.qnextApp.preloadMain();
            app.qnextApp.hideSplash();
            updateChecker.finish();
            proceed = false;
        }
        return(proceed);
    }

    /**
     * The splash stays hidden while the wait dialog is open. It is restored only when the dialog
     * reports completion.
     */
    private LogonWaitDialog runAutoLoginDialog(LogonDialog logon, Account account, QnextServer app)
    {
        app.qnextApp.hideSplash();
        LogonWaitDialog waitDialog = new LogonWaitDialog(logon, account, app);
        waitDialog.showDialog();
        if(waitDialog.isCompleted()) app.qnextApp.showSplash();
        return(waitDialog);
    }

    /**
     * Uses the last account only if its id is non-zero, it exists and it has a stored password;
     * otherwise the result is RETRY. A logon result of 1 succeeds directly. A result of -2039
     * waits in a dialog: completed and succeeded gives OK, completed and failed gives RETRY, not
     * completed gives ABORT. Any other result gives RETRY.
     */
    private int autoLogin(LogonDialog logon, QnextServer app)
    {
        int accountId = 0;
        int result;
        Account account;

        accountId = app.getAccountManager().getLastAccountId();
        if(accountId == 0) return(RESULT_RETRY);
        account = app.getAccountManager().getAccountById(accountId);
        if(account == null) return(RESULT_RETRY);
        if(account.getPassword() == null) return(RESULT_RETRY);
        result = logon.logon(account, account.getPassword());
        if(result != 1)
        {
            if(result == -2039)
            {
                /**
                 * Wait in a dialog for the logon to complete
                 */
                LogonWaitDialog waitDialog = runAutoLoginDialog(logon, account, app);
                if(waitDialog.isCompleted())
                {
                    if(!waitDialog.isLogonSucceeded()) return(RESULT_RETRY);
                } else
                    return(RESULT_ABORT);
            }
            else
                return(RESULT_RETRY);
        }

        // For instance-encrypted accounts, saving the password is switched off once logon has
        // succeeded.
        if(account.isInstanceEncrypted()) account.setSavePassword(false);
        app.reportProxyStatus();
        app.qnextApp.setSplashMessage(Qnext.getString("splash.finalizing.services"));
        return(RESULT_OK);
    }

    /**
     * Verifies a jar and unpacks it into the directory named in the jar's manifest
     */
    private void unpackJar(QnextServer app, String jarName)
    {
        // The %QNEXT% placeholder is replaced with the install directory. Names that do not end in
        // "jar" are skipped.
        String path = Toolbox.replaceAll(jarName, "%QNEXT%", app.getInstallDir());
        JarFile jar = null;
        byte[] data;

        if(!path.endsWith("jar")) return;

        try {
            // If verification throws, the jar file is deleted and nothing is unpacked from it.
            app.qnextApp.verifyJar(path);
        } catch(Exception ex)
        {
            File target = new File(path);
            try {
                target.delete();
            } catch(Exception ex2) {}
            return;
        }

        try {
            // The second argument turns off `JarFile`'s own signature verification; the check made
            // above comes from `verifyJar`.
            jar = new JarFile(path, false);
            if(jar.getManifest() != null)
            {
                String unpackDir = jar.getManifest().getMainAttributes().getValue("Unpack-Directory");
                if(unpackDir != null)
                {
                    String prefix;
                    Enumeration files;
                    File baseDir;

                    // "*" unpacks into the working directory with no prefix. Any other value
                    // becomes a subdirectory prefix, so with "lib" an entry "a/b.txt" is written
                    // as "lib/a/b.txt".
                    if(unpackDir.equals("*"))
                    {
                        prefix = "";
                        baseDir = new File(".");
                    }
                    else
                    {
                        prefix = unpackDir + "/";
                        baseDir = new File(unpackDir);
                    }

                    // The unpack directory must resolve inside the working directory. A value such
                    // as "../x" makes the whole jar skipped.
                    if(!isInside(new File("."), baseDir)) return;

                    files = jar.entries();
                    while(files.hasMoreElements())
                    {
                        String entryName = files.nextElement().toString();

                        // Entries under META-INF (compared in upper case) and directory entries
                        // are not written.
                        if(entryName.toUpperCase().startsWith("META-INF")) continue;
                        if(entryName.endsWith("/") || entryName.endsWith("\\")) continue;
                        // Each entry must also resolve inside the base directory. A name like
                        // "../../a" is skipped, not written.
                        if(!isInside(baseDir, new File(prefix + entryName))) continue;
                        data = FileTools.extractFile(jar, entryName);
                        if(data != null) FileTools.createFile(prefix + entryName, data);
                    }
                }
            }
        } catch(Exception ex) {}
        finally {
            try {
                if(jar != null) jar.close();
            } catch(IOException ex) {}
        }
    }

    /**
     * Returns whether the target lies within the base directory
     */
    private static boolean isInside(File base, File target) throws IOException
    {
        // Canonical paths resolve ".." and links before comparing. The separator is appended so
        // that a sibling with the same prefix is rejected: with base /opt/q and target /opt/qx,
        // "/opt/qx" does not start with "/opt/q/", so the result is false. Equal paths count as
        // inside. An `IOException` from `getCanonicalPath` propagates to the caller.
        String basePath = base.getCanonicalPath();
        String targetPath = target.getCanonicalPath();

        if(targetPath.equals(basePath)) return(true);
        if(!basePath.endsWith(File.separator)) basePath = basePath + File.separator;
        return(targetPath.startsWith(basePath));
    }

    /**
     * Unpacks the jars listed in the POST_INSTALL_FILE, then deletes the file.
     */
    private void runPostInstall(QnextServer app)
    {
        // Each line of the file is taken as one jar name. A missing file throws from `FileReader`,
        // and the exception is swallowed.
        try {
            File file = new File(app.getInstallDir() + POST_INSTALL_FILE);
            BufferedReader reader = new BufferedReader(new FileReader(file));
            String jarName;

            while((jarName = reader.readLine()) != null)
                unpackJar(app, jarName);
            reader.close();
        } catch(Exception ex) {}

        try {
            // The list is deleted even when reading failed, so the jars it names are processed
            // only once.
            new File(app.getInstallDir() + POST_INSTALL_FILE).delete();
        } catch(Exception ex) {}
    }

    /**
     * Reads the global skin, falling back to the default skin
     */
    private boolean loadSkin(QnextServer app)
    {
        // The configured skin is tried first. If it fails and is not already "brockton",
        // "brockton" is loaded and recorded as the skin name. Returns false if the skin that was
        // needed cannot be loaded.
        app.qnextApp.setSplashMessage(Qnext.getString("splash.reading.global.skin"));

        try {
            app.skin = new Skin(app.clientHandler,
                                app.getInstallDir() + "skins/" + app.getSkinName() + ".jar",
                                false,
                                false);
        } catch(Exception ex)
        {
            ex.printStackTrace();
            if(app.getSkinName().equalsIgnoreCase("brockton"))
                return(false);
            try {
                app.qnextApp.setSplashMessage(Qnext.getString("splash.reading.default.ski"));
                app.skin = new Skin(app.clientHandler,
                                    app.getInstallDir() + "skins/" + "brockton" + ".jar",
                                    false,
                                    false);
                // The name is changed only after the fallback skin has loaded.
                app.setSkinName("brockton");
            } catch(Exception ex2)
            {
                ex2.printStackTrace();
                return(false);
            }
        }
        return(true);
    }

    /**
     * A non-empty user name value makes this show a `SkinDialog` built from that text and return
     * false, which stops `initialize`. A null or empty value lets start-up continue.
     */
    private boolean showStartupMessage(QnextServer app)
    {
        if(app.getUserName() != null && app.getUserName().length() > 0)
        {
            try {
                app.qnextApp.hideSplash();
                SkinDialog dialog = new SkinDialog(app.skin, null, app.getMainFrame(),
                                                   app.getUserName(), true, null);
                dialog.setVisible(true);
                dialog.dispose();
            } catch(Exception ex)
            {
                ex.printStackTrace();
            }
            return(false);
        }
        return(true);
    }

    /**
     * Reads configuration files and initiates the startup process
     */
    public boolean initialize(Qnext qnext, QnextServer app)
    {
        Skin.validateThread();

        if(!initConfig(app))
        {
            System.err.println("Initialize configuration failed");
            return(false);
        }

        // Loaded here so that `checkUpdates` can read the server's file list later.
        app.getFileIndex().load();

        // The marker is checked after the skin loads. It is deleted before the wait, so each
        // marker triggers capture detection once.
        File redetectFile = new File(app.getInstallDir() + "redetect");
        app.getConnectionSettings().reloadSettings();

        runPostInstall(app);

        if(!this.loadSkin(app))
        {
            System.err.println("Skin loading failed");
            return(false);
        }

        // The "skinaction" and "skineval" debug tokens control the skin's two debug switches.
        app.skin.setDebug(app.hasDebugToken("skinaction"), app.hasDebugToken("skineval"));

        if(redetectFile.exists())
        {
            redetectFile.delete();
            waitForCapture(app);
        }

        /**
         * Run the connection setup when a configuration is required
         */
        if(ProxyAuthenticator.getInstance().isConfigure())
        {
            // The splash is hidden for the interactive connection tools. Automatic analysis runs
            // only when no configuration is loaded, and the wizard is shown after it either way.
            app.qnextApp.hideSplash();
            /**
             * Run the automatic analysis if no configuration is loaded
             */
            if(!ProxyAuthenticator.getInstance().isConfigLoaded())
            {
                AutomaticAnalyzer analyzer = new AutomaticAnalyzer(app, app.getMainFrame());

                analyzer.runAnalysis();
                if(!analyzer.isAborted()) app.clientHandler.applicationRestart();
            }

            /**
             * Then run the connection wizard; restart once it completes
             */
            ConnectionWizard wizard = new ConnectionWizard(app, app.getMainFrame());

            wizard.show();
            if(wizard.isCompleted()) app.clientHandler.applicationRestart();
        }

        // The startup message and the update check each stop start-up when they return false.
        if(!showStartupMessage(app)) return(false);
        if(!checkUpdates(app))
        {
            System.err.println("Version update cancelled or failed");
            return(false);
        }

        LogonDialog logon;
        int loginResult;

        /**
         * The logon dialog is also used when the auto login must be retried
         */
        logon = new LogonDialog(app);
        // The same logon dialog is passed to `autoLogin` and, on RETRY, to `finalizeServices`.
        loginResult = autoLogin(logon, app);

        if(loginResult == RESULT_ABORT)
        {
            System.err.println("Auto login returned abort");
            return(false);
        }
        // On RETRY the interactive logon decides the result. If nobody ends up logged on,
        // `initialize` returns false.
        if(loginResult == RESULT_RETRY)
        {
            app.qnextApp.hideSplash();
            if(!finalizeServices(logon, app)) return(false);
        }

        return(true);
    }

    public boolean setupContactGroup(Qnext qnext, QnextServer app)
    {
        // Needs a current account; the top-level node -106 is used without a null check.
        Account account = app.getAccountManager().getCurrentAccount();

        // Find the top-level group that holds the general contacts group
        PeerNode node = account.getPeerTree().findNodeById(-106);
        PeerNode group;

        /**
         * Search for the "contacts.general" group
         */
        group = node.findGroup(app.skin.findStringTableEntry("contacts.general"));

        // The general group is looked up by its skin string. If it is absent, it is created under
        // the top-level node with the given values.
        if(group == null)
        {
            /**
             * If not present, create the "contacts.general" group
             * and add it to the top-level group.
             */
            group = new PeerNode(account.getPeerTree(),
                                 app.skin.findStringTableEntry("contacts.general"),
                                 -103,
                                 38);
            account.getPeerTree().addNode(node, group);
        }
        // BLOCKDELETE is set on the group whether it was found or created.
        group.setAttributes(group.getAttributes() | PeerNode.BLOCKDELETE);

        PeerNodeClient client;

        client = (PeerNodeClient)account.getPeerTree().findNodeById(account.getUid());
        // A client node placed directly under the root is removed. The second lookup then decides
        // whether a new client node is created under the general group.
        if(client != null && client.getParent() == account.getPeerTree().getRootNode())
        {
            /**
             * A client node placed directly under the root is removed
             * and looked up again
             */
            account.getPeerTree().removeNode(account.getPeerTree().getRootNode(), client);
            client = (PeerNodeClient)account.getPeerTree().findNodeById(account.getUid());
        }

        if(client == null)
        {
            client = new PeerNodeClient(account.getPeerTree(),
                                        account.getName(),
                                        account.getUid(),
                                        22);
            account.getPeerTree().addNode(group, client);
        }
        // Delete blocking is set on the client node whether it was found or created.
        client.setAttributes(client.getAttributes() | PeerNode.BLOCKDELETE);

        PeerZone[] peerZones;

        peerZones = account.getZones().getAllZones();
        /**
         * Link all known zones to the client node
         */
        for(int i = 0; i < peerZones.length; i++)
            client.zones.addZone(peerZones[i].getUid(), false);

        // HTTP requests are given the current user id as a query string.
        app.getHttpWrapper().setParams("?uid=" + app.getAccountManager().getUserId());

        // Started last, after the peer tree and the HTTP parameters are prepared.
        StartupThread thread = new StartupThread(app);
        thread.start();

        return(true);
    }
}
