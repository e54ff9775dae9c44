package qnext.wizard.newzone;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.zalrelix.skin.Skin;
import com.zalrelix.skin.Wizard;

import javax.swing.SwingUtilities;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import qnext.client.server.QnextServer;
import qnext.client.user.TestServer;
import qnext.gui.TestSkin;

/**
 * The new-zone wizard in the program's skin and frames. Needs a display (xvfb-run).
 */
public class NewZoneWizardTest
{
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void nextWithoutAMainServiceStaysOnTheServicePage() throws Exception
	{
		// The skin first: it installs the program's security manager, which the server's parts ask
		Skin skin = TestSkin.load(folder.getRoot(), "CREATE_WIZARD", "create.xml", "CREATE_WIZARD_1", "createwizard1.xml",
			"CREATE_WIZARD_2", "createwizard2.xml");
		QnextServer server = TestServer.create();
		server.skin = skin;
		Throwable[] failure = new Throwable[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				// No services are installed, so none is chosen
				NewZoneWizard wizard = new NewZoneWizard(server, server.skin, null, null, null);
				wizard.parseAction(null, new String[] { "callback", "WIZARD", "next" }, 3);
				// The page refuses (its error flashes in the status line): no details page
				assertNotNull(wizard.getSkinFrame().getSkinContentPane().findComponent(Wizard.convertComponentForChild("main.services")));
				assertNull(wizard.getSkinFrame().getSkinContentPane().findComponent(Wizard.convertComponentForChild("name")));
				wizard.dispose();
			} catch (Throwable t) {
				failure[0] = t;
			}
		});
		if (failure[0] != null)
			throw new AssertionError(failure[0]);
	}
}
