package qnext.client.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Rectangle;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import qnext.client.ConfigParser;
import qnext.client.implement.PeerNodeMenu;
import qnext.client.server.QnextServer;

/**
 * The account block of config.xml: QnextServer.saveConfig writes it through Account, ThemeSettings,
 * EmoticonSet, ConnectionSettings, the zone and ban writers, and ConfigParser reads it back.
 */
public class AccountConfigTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private String home;

	@Before
	public void keepHome()
	{
		home = System.getProperty("user.home");
	}

	@After
	public void restoreHome()
	{
		System.setProperty("user.home", home);
	}

	/** Saves the server's configuration under a fresh home and returns the config.xml written. */
	private File save(QnextServer server) throws Exception
	{
		File dir = folder.newFolder();
		System.setProperty("user.home", dir.getPath());
		new File(QnextServer.getDataDirectory()).mkdirs();
		server.saveConfig();
		return new File(QnextServer.getDataDirectory() + "config.xml");
	}

	private static Account buildAccount(QnextServer server)
	{
		Account account = new Account(server.getAccountManager());
		account.setName("Ann & Lee");
		account.setUid(1234);
		account.setValidated(true);
		account.getLayout().setName("night");
		account.getLayout().setBackgroundFile("sky <1>.png");
		account.getLayout().setBackgroundMode(2);
		account.getSettings().addEmoticon("extra.jar");
		account.displayOptions.setDisplay("Groups");
		account.displayOptions.setShowOffline(false);
		account.displayOptions.setCloseAction(1);
		account.displayOptions.setSortByProtocol(true);
		account.setBounds(new Rectangle(10, 20, 300, 400), 0);
		account.setSplitter(120);
		account.setAlwaysOnTop(true);
		account.putHttpConfig("board", "x=1");
		account.setExtension("news", "feed");
		account.getMappings().addMapping("icq", "buddy", 100);
		account.setStatus(3);
		account.setIdle(15);
		account.setStatusMessage("old news");
		account.setStatusMessage("Out to lunch");
		account.getGroupList().addGroup("Work");

		PeerTree tree = account.getPeerTree();
		PeerNode work = new PeerNode(tree, "Work", -103, 6);
		tree.addChild(tree.getFriendsNode(), work);
		PeerNode carol = new PeerNodeClient(tree, "Carol", 77, 22);
		tree.addChild(work, carol);
		EmailContact dan = new EmailContact(tree, "Dan", 4);
		dan.setEmail("dan@mail.example");
		tree.addChild(work, dan);
		work.zones.addZone(100, false);
		tree.getFriendsNode().zones.addZone(100, false);
		tree.getAnonymousNode().zones.addZone(100, false);
		carol.zones.addZone(101, false);

		PeerZone zone = new PeerZone(server);
		zone.setName("Photos");
		zone.setUid(100);
		zone.setHash("abc123");
		zone.setWizard(true);
		zone.setWebShare(false);
		zone.getInfo().setActive(true);
		zone.getInfo().setDescription("Trip pictures");
		zone.getSharing().addInvitation("inv1", 5000L);
		ServiceNode service = new ServiceNode(server, zone);
		service.setName("PLPHTSRV");
		service.setAnchor(new Rectangle(10, 10, 50, 50));
		service.setWidth(300);
		service.setData("album=1");
		zone.addService(service);
		account.getZones().addZone(zone);
		account.getZones().setNextId(101);

		account.getBanList().getOrAddSession("Eve", 66, 123456L).setReason("spam");
		return account;
	}

	/** A plug-in menu keeping data for the account and for each contact. */
	private static void addChatMenu(QnextServer server, List calls)
	{
		server.getExternalNodeMenus().add(TestServer.stub(PeerNodeMenu.class, calls, "getName", "Chat",
			"getConfigurationData", "log=on", "getNodeData", "seen=1"));
	}

	@Test
	public void savedAccountReadsBackAndSavesAlike() throws Exception
	{
		QnextServer first = TestServer.create();
		addChatMenu(first, null);
		first.getAccountManager().addItem(buildAccount(first));
		File written = save(first);
		String text = new String(Files.readAllBytes(written.toPath()), "utf-8");
		assertTrue(text.contains("<file>extra.jar</file>"));

		QnextServer second = TestServer.create();
		List calls = new ArrayList();
		addChatMenu(second, calls);
		ConfigParser parser = new ConfigParser();
		assertTrue(parser.parseConfig(written.getPath(), second));
		assertFalse(parser.isOutOfDate());

		Account read = second.getAccountManager().getItem(1);
		assertEquals("Ann & Lee", read.getName());
		assertEquals("Out to lunch", read.getStatusMessage());
		assertEquals("sky <1>.png", read.getLayout().getBackgroundFile());
		assertFalse(read.displayOptions.isShowOffline());
		PeerNode work = read.getPeerTree().getFriendsNode().findGroup("Work");
		assertNotNull(work.findChild(77));
		assertNotNull(work.findEmailContact("dan@mail.example"));
		assertEquals(1, read.collectZones(77).size());
		assertEquals("spam", read.getBanList().findSessionById(66).getReason());
		assertEquals("album=1", read.getZones().findZoneById(100).getService(0).getData());
		List handed = new ArrayList();
		for (int i = 0; i < calls.size(); i++)
			handed.add(((Object[]) calls.get(i))[0] + Arrays.asList((Object[]) ((Object[]) calls.get(i))[1]).toString());
		assertTrue(handed.contains("setConfigurationData[1234, log=on]"));
		assertTrue(handed.contains("setNodeData[77, seen=1]"));

		// everything read is written again as it was
		String again = new String(Files.readAllBytes(save(second).toPath()), "utf-8");
		assertEquals(text, again);
	}

	@Test
	public void accountIsSavedBeforeTheSkinLoads() throws Exception
	{
		// the start reads and saves config.xml before it loads the skin
		QnextServer server = TestServer.create();
		server.getAccountManager().addItem(buildAccount(server));
		server.skin = null;
		File written = save(server);

		QnextServer second = TestServer.create();
		assertTrue(new ConfigParser().parseConfig(written.getPath(), second));
		assertEquals("Out to lunch", second.getAccountManager().getItem(1).getStatusMessage());
	}

	@Test
	public void configOfAnOlderVersionIsRefused() throws Exception
	{
		File old = folder.newFile("config.xml");
		Files.write(old.toPath(), ("<qnext><version>1000</version><accounts><account><name>Old</name></account>"
			+ "</accounts></qnext>").getBytes("utf-8"));
		QnextServer server = TestServer.create();
		ConfigParser parser = new ConfigParser();

		assertFalse(parser.parseConfig(old.getPath(), server));
		assertTrue(parser.isOutOfDate());
		assertEquals(1, server.getAccountManager().getItemCount());
	}
}
