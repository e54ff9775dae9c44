package com.zalrelix.skin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import qnext.gui.TestSkin;

/**
 * Reads the shipped default skin (src/main/skins/brockton) and the runtime jar's frame files the
 * way the client registers them at start, then checks that the frames of the start path hold the
 * components their dialogs look up. The skin needs a display (xvfb-run).
 */
public class ShippedSkinTest
{
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	private static final String[] POSTLOAD = { "images.xml", "main.xml", "templates.xml", "border.xml", "components.xml" };
	private static final String[] MENUS = { "menu.xml", "menuedit.xml", "menuim.xml", "menuft.xml", "menusearch.xml", "menufriend.xml", "menugroup.xml", "menuprotocol.xml" };

	/** Frame file, frame name, then the component IDs the Java code looks up in it. */
	private static final String[][] FRAMES = {
		{ "main.xml", "MAIN", "MAIN.friends", "MAIN.menu", "MAIN.splitter", "MAIN.banner.container", "MAIN.banner.account",
			"MAIN.contact.upper.ad.container", "MAIN.contact.lower.ad.container", "MAIN.account.name", "MAIN.account.status",
			"MAIN.account.shares", "MAIN.account.shares.container", "MAIN.account.shares.label", "MAIN.account.share.count",
			"MAIN.account.share.toggle", "MAIN.contact.add.contents", "MAIN.account.status.text", "LIVE.content", "LIVE.url", "LIVE.zones",
			"LIVE.previous", "LIVE.next", "LIVE.advertisement" },
		{ "maintitle.xml", "MAIN.Title" },
		{ "acctlogon.xml", "ACCOUNT_LOGON", "LOGON.account", "LOGON.password", "LOGON.save", "LOGON.logon" },
		{ "addacct.xml", "ADD_ACCOUNT", "ADD_ACCOUNT.account", "ADD_ACCOUNT.add", "Status" },
		{ "wizard.xml", "WIZARD", "wizard.container" },
		{ "newacct1.xml", "CREATE_ACCOUNT_1", "CREATE.username", "CREATE.password", "CREATE.confirm" },
		{ "newacct2.xml", "CREATE_ACCOUNT_2", "CREATE.first", "CREATE.middle", "CREATE.last", "CREATE.email", "CREATE.email.share",
			"CREATE.male", "CREATE.female", "CREATE.birth" },
		{ "newacct3.xml", "CREATE_ACCOUNT_3", "CREATE.address", "CREATE.city", "CREATE.state", "CREATE.country", "CREATE.zip",
			"CREATE.home", "CREATE.cell", "CREATE.business", "CREATE.fax" },
		{ "alert.xml", "ALERT", "alert.icon", "alert.body", "alert.container", "alert.b1", "alert.b2", "alert.b3", "alert.b4", "alert.b5" },
		{ "shutdown.xml", "SHUTDOWN", "SHUTDOWN.action", "SHUTDOWN.description" },
		{ "close.xml", "CLOSE_APP", "CLOSE_APP.close", "CLOSE_APP.minimize", "CLOSE_APP.show" },
		{ "automatic.xml", "AUTOMATIC", "label.1", "label.2" },
		{ "connectwizard1.xml", "CONNECTION_WIZARD_1" },
		{ "connectinfo.xml", "CONNECTION_WIZARD_INFO", "header", "help" },
		{ "connectwizard2.xml", "CONNECTION_WIZARD_2" },
		{ "connectwizard3.xml", "CONNECTION_WIZARD_3", "proxy.type", "proxy.host", "proxy.port", "proxy.authenticate", "proxy.username",
			"proxy.password", "proxy.ntlm.host", "proxy.ntlm.domain" },
		{ "connectwizard4.xml", "CONNECTION_WIZARD_4", "results" },
		{ "connectwizard5.xml", "CONNECTION_WIZARD_5" },
		{ "connectwizard6.xml", "CONNECTION_WIZARD_6" },
		{ "connectwizard7.xml", "CONNECTION_WIZARD_7" },
		{ "zonesearch.xml", "ZONE_SEARCH", "SEARCH.text", "SEARCH.propagate", "SEARCH.stop", "SEARCH.clear", "SEARCH.results", "Status" },
		{ "zoneprop.xml", "ZONE_PROPERTIES", "Status", "ok", "ZONE_PROPERTIES.help", "ZONE_PROPERTIES.description", "ZONE_PROPERTIES.table",
			"ZONE_PROPERTIES.url", "ZONE_PROPERTIES.qnurl", "ZONE_PROPERTIES.copy.url" },
		{ "manage.xml", "MANAGE_QCAST", "qcasts", "contacts", "audience", "edit", "update", "webshare" },
		{ "invite.xml", "INVITE_QCAST", "message", "recipients", "send", "Status" },
		{ "create.xml", "CREATE_WIZARD", "header.icon", "header", "wizard.container" },
		{ "createwizard1.xml", "CREATE_WIZARD_1", "main.services", "support.services", "main.description", "support.description" },
		{ "createwizard2.xml", "CREATE_WIZARD_2", "name", "search.active", "search.content", "description", "tags" },
		{ "cpanel.xml", "CPANEL", "Status", "CPANEL.lock", "CPANEL.options", "CPANEL.container" },
		{ "gameoffer.xml", "GAMEOFFER", "GAMEOFFER.help", "GAMEOFFER.image" },
		{ "gamehost.xml", "GAMEHOST", "GAMEHOST.help", "GAMEHOST.image" },
		{ "noconnect.xml", "NO_CONNECT", "Status" },
		{ "waitlogon.xml", "WAIT_LOGON", "Status" },
		{ "version.xml", "VERSION" },
		{ "openurl.xml", "OPEN_URL", "OPEN_URL.url", "OPEN_URL.status" },
		{ "about.xml", "ABOUT", "ABOUT.qnext.version", "ABOUT.properties", "ABOUT.versions", "NEWS.panel" },
		{ "removeacct.xml", "REMOVE_ACCOUNT" },
		{ "search.xml", "SEARCH", "SEARCH.help", "SEARCH.header", "SEARCH.criteria1", "SEARCH.data1", "SEARCH.criteria2", "SEARCH.data2",
			"SEARCH.criteria3", "SEARCH.data3", "SEARCH.exact", "SEARCH.search", "SEARCH.select", "SEARCH.results", "Status" },
		{ "feedback.xml", "FEEDBACK", "FEEDBACK.text", "FEEDBACK.type", "FEEDBACK.submit", "FEEDBACK.files", "Status" },
		{ "settings.xml", "SETTINGS", "SETTINGS.close", "SETTINGS.warning", "SETTINGS.auto", "ok", "SETTINGS.detect", "SETTINGS.output",
			"SETTINGS.local.enabled", "SETTINGS.external.enabled", "SETTINGS.proxy.enabled", "SETTINGS.local", "SETTINGS.external",
			"SETTINGS.proxy", "Status" },
		{ "acctstate.xml", "ACCOUNT_STATE", "ACCOUNT_STATE.link", "ACCOUNT_STATE.sort", "ACCOUNT_STATE.hilight", "ACCOUNT_STATE.idle", "ok",
			"PORT_STATUS.help", "PORT_STATUS.status" },
		{ "addpeer.xml", "ADD_PEER", "ADD_PEER.account", "ADD_PEER.groups", "Status" },
		{ "addcontact.xml", "ADD_CONTACT", "ADD_CONTACT.container", "ADD_CONTACT.delimiter" },
		{ "import.xml", "IMPORT" },
		{ "emailacct.xml", "EMAIL_ACCOUNT", "EMAIL_ACCT.title", "EMAIL_ACCT.help", "EMAIL_ACCT.username", "EMAIL_ACCT.password", "ok", "Status" },
		{ "emailcontacts.xml", "EMAIL_CONTACTS", "EMAIL_CONTACTS.title", "EMAIL_CONTACTS.help", "EMAIL_CONTACTS.list", "ok" },
		{ "emailnew.xml", "EMAIL_NEW", "EMAIL_NEW.username", "EMAIL_NEW.email", "Status" },
		{ "restart.xml", "RESTART", "RESTART.reason", "RESTART.time", "RESTART.later" },
		{ "peerprop.xml", "PEER_PROPERTIES", "Status", "PROP.refresh", "PROP.name", "PROP.username", "PROP.uid", "PROP.fullname", "PROP.email",
			"PROP.gender", "PROP.dob", "PROP.status", "PROP.address", "PROP.city", "PROP.state", "PROP.country", "PROP.zip", "PROP.home",
			"PROP.business", "PROP.cell", "PROP.fax", "PROP.shared.from", "PROP.shared.with", "PROP.connections", "PROP.proxies" },
	};

	private static Skin skin;

	@BeforeClass
	public static void loadSkin() throws Exception
	{
		final String appJar = jar(new File("target/classes"), "qnext/resources/", "app.jar");
		String skinJar = jar(new File("src/main/skins/brockton"), "", "brockton.jar");
		ApplicationBridge bridge = (ApplicationBridge)Proxy.newProxyInstance(ShippedSkinTest.class.getClassLoader(),
			new Class[] { ApplicationBridge.class }, (proxy, method, args) -> {
				if (method.getName().equals("initializeRegistry"))
				{
					SkinRegistry registry = (SkinRegistry)args[0];
					for (String file : POSTLOAD)
						registry.add(new SkinRegisteredFrame("postload", false, null, appJar, "qnext/resources/main/" + file, "qnext/resources/main", false));
					for (String file : MENUS)
						registry.add(new SkinRegisteredFrame("", false, null, appJar, "qnext/resources/xml/" + file, "qnext/resources/xml", true));
					for (String[] frame : FRAMES)
						registry.add(new SkinRegisteredFrame(frame[1], false, null, appJar, "qnext/resources/xml/" + frame[0], "qnext/resources/xml", false));
				}
				return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
			});
		TestSkin.installSecurityManager();
		skin = new Skin(bridge, skinJar, false, false);
	}

	/**
	 * A jar of the files under dir whose paths start with prefix.
	 */
	private static String jar(File dir, String prefix, String name) throws Exception
	{
		File target = folder.newFile(name);
		JarOutputStream out = new JarOutputStream(new FileOutputStream(target));
		for (Object o : Files.walk(dir.toPath()).toArray())
		{
			String entry = dir.toPath().relativize((java.nio.file.Path)o).toString().replace(File.separatorChar, '/');
			if (Files.isRegularFile((java.nio.file.Path)o) && entry.startsWith(prefix))
			{
				out.putNextEntry(new ZipEntry(entry));
				out.write(Files.readAllBytes((java.nio.file.Path)o));
			}
		}
		out.close();
		return target.getPath();
	}

	@Test
	public void startFramesHoldTheComponentsTheCodeLooksUp()
	{
		for (String[] frame : FRAMES)
		{
			FrameTemplate template = skin.loadFrameTemplate(frame[1]);
			assertNotNull(frame[1], template);
			for (int i = 2; i < frame.length; i++)
				assertNotNull(frame[1] + " lacks " + frame[i], template.findById(frame[i]));
		}
	}

	@Test
	public void skinHoldsWhatTheMainWindowNeeds()
	{
		assertNotNull(skin.findTemplate("Default.ScrollPane"));
		assertNotNull(skin.findTemplate("Default.ScrollPane.Borderless"));
		assertNotNull(skin.findMenuItem("Menu.Main.File"));
		assertNotNull(skin.findMenuItem("Menu.State.Online"));
		assertNotNull(Skin.findImage("MLD.Toolbar.Image"));
		assertNotNull(Skin.findImage("Protocol.State.Empty"));
		assertNotNull(skin.findConstant("Style.Container.Bottom.Margin"));
	}

	@Test
	public void noConnectionWindowOffersTheConnectionSetup() throws Exception
	{
		String[] action = new String[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				SkinDialog dialog = new SkinDialog(skin, (query, tokens, count) -> action[0] = String.join(":", tokens), (JFrame)null, "NO_CONNECT", false, null);
				TestSkin.findButton(dialog, "Settings...").doClick();
				dialog.dispose();
			} catch (SkinException e) {
				throw new IllegalStateException(e);
			}
		});
		// the action NoConnectDialog.parseAction opens the connection wizard for
		assertEquals("callback:NO_CONNECT:configure", action[0]);
	}

	@Test
	public void contactRowsShowTheirExpandIcon()
	{
		for (String name : new String[] { "Image.Friends.Node.Open", "Image.Friends.Node.Close" })
		{
			ImageIcon icon = Skin.findImage(name);
			BufferedImage image = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
			icon.paintIcon(null, image.getGraphics(), 0, 0);
			boolean seen = false;
			for (int x = 0; x < image.getWidth(); x++)
				for (int y = 0; y < image.getHeight(); y++)
					seen |= (image.getRGB(x, y) >>> 24) != 0;
			assertTrue(name + " cannot be seen", seen);
		}
	}
}
