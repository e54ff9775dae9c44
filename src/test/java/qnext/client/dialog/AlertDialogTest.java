package qnext.client.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.zalrelix.skin.InstanceLabel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import qnext.client.server.QnextServer;
import qnext.client.user.TestServer;
import qnext.gui.TestSkin;
import qnext.gui.contacts.ContactTree;

/**
 * The message box the program asks its questions with (the skin's ALERT frame): it answers with
 * the index of the button pressed. Needs a display (xvfb-run).
 */
public class AlertDialogTest
{
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	private static QnextServer server;
	private static ExecutorService caller = Executors.newSingleThreadExecutor();

	@BeforeClass
	public static void loadSkin() throws Exception
	{
		// the server asks the security manager, which the skin installs
		TestSkin.installSecurityManager();
		server = TestServer.create();
		server.skin = TestSkin.load(folder.getRoot(), "ALERT", "alert.xml");
	}

	@AfterClass
	public static void stopCaller()
	{
		caller.shutdownNow();
	}

	@Test
	public void answersWithTheButtonPressed() throws Exception
	{
		Future<Integer> answer = ask();
		AbstractButton discard = TestSkin.findButton(TestSkin.findWindow("Discard"), "Discard");
		SwingUtilities.invokeLater(discard::doClick);
		assertEquals(Integer.valueOf(1), answer.get(10, TimeUnit.SECONDS));

		// Closed without an answer
		answer = ask();
		Window window = TestSkin.findWindow("Discard");
		SwingUtilities.invokeLater(() -> window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING)));
		assertEquals(Integer.valueOf(-1), answer.get(10, TimeUnit.SECONDS));
	}

	@Test
	public void aContactListWarningShowsItsQuestionUnderItsTitle() throws Exception
	{
		Future<Integer> answer = caller.submit(() -> ContactTree.showSecurityAlert(server, "Move Bob to"));
		Window window = TestSkin.findWindow("Continue");
		assertEquals("Security warning", ((Dialog)window).getTitle());
		assertNotNull(findLabel(window, "Move Bob to"));
		SwingUtilities.invokeLater(TestSkin.findButton(window, "Cancel")::doClick);
		assertEquals(Integer.valueOf(1), answer.get(10, TimeUnit.SECONDS));
	}

	private static Future<Integer> ask()
	{
		return caller.submit(new Callable<Integer>() {
			public Integer call()
			{
				return AlertDialog.doAlert(server, null, null, (JFrame)null, "Save the changes?", "Notes",
					new String[] { "Save", "Discard", "Cancel" }, 0);
			}
		});
	}

	private static InstanceLabel findLabel(Component component, String text)
	{
		if (component instanceof InstanceLabel && text.equals(((InstanceLabel)component).getText()))
			return (InstanceLabel)component;
		if (component instanceof Container)
			for (Component child : ((Container)component).getComponents())
			{
				InstanceLabel found = findLabel(child, text);
				if (found != null)
					return found;
			}
		return null;
	}
}
