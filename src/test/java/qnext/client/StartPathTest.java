package qnext.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;

import org.junit.Test;

import qnext.client.account.LogonDialog;
import qnext.client.server.QnextServer;
import qnext.client.server.ServerFixture;
import qnext.client.user.Account;
import qnext.client.user.TestServer;
import qnext.stub.redirect.RedirectStandIn;

/**
 * The start path: a QnextServer whose server layer reaches the redirect stand-in through the
 * devserver setting, an account registered as the account wizard does, the logon as the logon
 * window and the automatic logon run it, and the config.xml it writes read back as the next
 * start reads it.
 */
public class StartPathTest {
	@Test
	public void inForkedJvm() throws Exception {
		ServerFixture.runForked(InServer.class);
	}

	public static class InServer {
		@Test
		public void logonGivesTheServersCodesAndSavesTheAccountForTheNextStart() throws Exception {
			RedirectStandIn standIn = new RedirectStandIn(0, new File("redirect-data"), null);
			standIn.start();
			// the first server layer of the run takes the devserver setting
			System.setProperty("devserver", "http://127.0.0.1:" + standIn.getPort() + "/redirect");
			final QnextServer server = ServerFixture.server();
			// as Qnext.start does: the window's server, which the saved account asks for its splitter
			Field field = Qnext.class.getDeclaredField("server");
			field.setAccessible(true);
			field.set(server.qnextApp, server);
			// the program's strings, which it reads from language/ of its working directory
			new File("language").mkdir();
			Files.copy(Paths.get(System.getProperty("fixture.dist"), "../language/qnext.default.xml"), Paths.get("language/qnext.default.xml"));
			server.skin.registry.loadLanguage("qnext");

			int uid = ((Integer) server.serverLayer.accountRegister("alice", "secret1").getServerData()).intValue();
			Account account = new Account(server.getAccountManager());
			server.getAccountManager().addAccount(account);
			account.setName("alice");
			account.setUid(uid);
			account.setSavePassword(true);
			final AtomicReference<LogonDialog> logon = new AtomicReference<LogonDialog>();
			SwingUtilities.invokeAndWait(() -> logon.set(new LogonDialog(server)));

			assertEquals(RedirectStandIn.WRONG_PASSWORD, logon.get().logon(account, "guess"));
			assertFalse(logon.get().isLoggedOn());
			assertEquals(1, logon.get().logon(account, "secret1"));
			assertTrue(logon.get().isLoggedOn());

			// what the automatic logon of the next start finds in config.xml
			QnextServer next = TestServer.create();
			assertTrue(new ConfigParser().parseConfig(QnextServer.getDataDirectory() + "config.xml", next));
			Account saved = next.getAccountManager().getAccountById(next.getAccountManager().getLastAccountId());
			assertEquals(uid, saved.getUid());
			assertEquals("alice", saved.getName());
			assertEquals("secret1", saved.getPassword());
			standIn.close();
		}
	}
}
