package qnext.client.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import qnext.client.ServerListLoader;
import qnext.client.internal.QNextServerLayer;
import qnext.client.server.ApplicationBridgeHandler;
import qnext.client.server.QnextServer;
import qnext.client.user.TestServer;
import qnext.gui.TestSkin;

/**
 * The window the start shows while the server cannot be reached, and the connection setup it
 * opens: closed without finishing, retrying goes on; finished, the program starts again. Needs a
 * display (xvfb-run).
 */
public class NoConnectDialogTest
{
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	private static String home;
	private static QnextServer server;
	private static QNextServerLayer.ServerResponse versions = new QNextServerLayer.ServerResponse();
	private static int restarts = 0;

	@BeforeClass
	public static void loadSkin() throws Exception
	{
		// the setup writes proxy.xml into the data folder
		home = System.getProperty("user.home");
		System.setProperty("user.home", folder.getRoot().getPath());
		new File(folder.getRoot(), ".qnext").mkdir();
		TestSkin.installSecurityManager();
		server = TestServer.create();
		server.skin = TestSkin.load(folder.getRoot(), "NO_CONNECT", "noconnect.xml", "WIZARD", "wizard.xml",
			"CONNECTION_WIZARD_1", "connectwizard1.xml", "CONNECTION_WIZARD_2", "connectwizard2.xml",
			"CONNECTION_WIZARD_INFO", "connectinfo.xml");
		server.serverLayer = TestServer.stub(QNextServerLayer.class, null, "versionList", versions);
		TestServer.set(server, "fileIndex", new ServerListLoader(server));
		server.clientHandler = new ApplicationBridgeHandler(server) {
			public void applicationRestart()
			{
				restarts++;
			}
		};
	}

	@AfterClass
	public static void restoreHome()
	{
		System.setProperty("user.home", home);
	}

	@Test
	public void aSetupClosedUnfinishedGoesOnRetryingUntilTheServerAnswers() throws Exception
	{
		openSetup();
		SwingUtilities.invokeLater(TestSkin.findButton(TestSkin.findWindow("Set up by hand"), "Cancel")::doClick);

		// the server comes back: the next retry finds it and the window closes by itself
		versions.setServerData(new ArrayList());
		versions.setErrorCode(1);
		assertTrue("the window still waits", closed.await(45, TimeUnit.SECONDS));
		assertTrue(dialog.isConnected());
	}

	@Test
	public void aFinishedSetupStartsTheProgramAgain() throws Exception
	{
		openSetup();
		SwingUtilities.invokeLater(TestSkin.findButton(TestSkin.findWindow("Set up by hand"), "Set up by hand")::doClick);
		SwingUtilities.invokeLater(TestSkin.findButton(TestSkin.findWindow("Directly"), "Directly")::doClick);
		SwingUtilities.invokeLater(TestSkin.findButton(TestSkin.findWindow("Directly"), "Finish")::doClick);
		SwingUtilities.invokeAndWait(() -> {});
		for (int i = 0; i < 100 && restarts == 0; i++)
			Thread.sleep(50);
		assertEquals(1, restarts);
	}

	private NoConnectDialog dialog;
	private CountDownLatch closed;

	@After
	public void close() throws Exception
	{
		SwingUtilities.invokeAndWait(dialog::closeDialog);
	}

	/**
	 * Shows the window as the start shows it while the server does not answer (closed counts down
	 * once it returns), then presses its Settings...
	 */
	private void openSetup() throws Exception
	{
		versions.setErrorCode(-1);
		closed = new CountDownLatch(1);
		SwingUtilities.invokeAndWait(() -> dialog = new NoConnectDialog(server));
		SwingUtilities.invokeLater(() -> {
			dialog.showBlocking();
			closed.countDown();
		});
		SwingUtilities.invokeLater(TestSkin.findButton(TestSkin.findWindow("Settings..."), "Settings...")::doClick);
	}
}
