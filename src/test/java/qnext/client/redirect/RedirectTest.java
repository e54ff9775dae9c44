package qnext.client.redirect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.ZipInputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import qnext.client.internal.QNextServerLayer.LoginResponse;
import qnext.client.internal.QNextServerLayer.PeerResponse;
import qnext.client.internal.QNextServerLayer.PulseResponse;
import qnext.client.internal.QNextServerLayer.ServerResponse;
import qnext.contact.EmailContact;
import qnext.search.SearchCriterion;
import qnext.stub.redirect.RedirectStandIn;

/**
 * Redirect, the server layer the program uses, against the redirect-server stand-in on a free
 * localhost port, reached through the devserver setting.
 */
public class RedirectTest
{
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	private static RedirectStandIn standIn;
	private static Redirect redirect;
	/**
	 * Reflective handle on Redirect's private static counter, set once and reused in stopStandIn.
	 */
	private static Field setCount;
	private static int savedSetCount;
	/**
	 * Null when devserver was unset before this class; stopStandIn then clears the property rather
	 * than setting it.
	 */
	private static String savedDevServer;

	@BeforeClass
	public static void startStandIn() throws Exception
	{
		standIn = new RedirectStandIn(0, folder.getRoot(), null);
		standIn.start();
		// setServer takes the devserver setting, and builds its connection, only on the first calls
		// of the run: make this the first, and put back what other tests of the run see.
		setCount = Redirect.class.getDeclaredField("serverSetCount");
		setCount.setAccessible(true);
		savedSetCount = setCount.getInt(null);
		savedDevServer = System.getProperty("devserver");
		// Zero makes the coming setServer count as the first of the run, so it reads devserver.
		setCount.setInt(null, 0);
		System.setProperty("devserver", "http://127.0.0.1:" + standIn.getPort() + "/redirect");
		redirect = new Redirect();
		// Port 1 is not served; if setServer used this argument instead of devserver, every test's
		// request would fail.
		redirect.setServer("http://127.0.0.1:1/not-this-one");
	}

	@AfterClass
	public static void stopStandIn() throws Exception
	{
		setCount.setInt(null, savedSetCount);
		if (savedDevServer == null)
			System.clearProperty("devserver");
		else
			System.setProperty("devserver", savedDevServer);
		standIn.close();
	}

	private static int register(String name)
	{
		// The password is always name + "-pw", the same rule login applies, so a test only passes
		// the name; on success the data is the new uid as an Integer.
		ServerResponse response = redirect.accountRegister(name, name + "-pw");
		assertEquals(1, response.getErrorCode());
		return ((Integer) response.getServerData()).intValue();
	}

	private static LoginResponse login(int uid, String name, String... keys)
	{
		// The keys name the user values to return; the 4000 comes back as the port in the peer
		// address checked in the pulse test.
		ServerResponse response = redirect.accountLogin(uid, name + "-pw", 0, new ArrayList(Arrays.asList(keys)), 4000);
		assertEquals(1, response.getErrorCode());
		return (LoginResponse) response.getServerData();
	}

	@Test
	public void accountLogsInAndGetsBackTheUserValuesItStored()
	{
		int uid = register("alice");
		LoginResponse session = login(uid, "alice");
		assertTrue(session.sessionID > 0 && session.privateID > 0);

		ServerResponse stored = redirect.setUserValues(uid, session.sessionID, session.privateID,
			new ArrayList(Arrays.asList("colour", "size")), new ArrayList(Arrays.asList("grün", "L")));
		assertEquals(Boolean.TRUE, stored.getServerData());
		// Values follow the order of the requested keys, not of storage: size, shoe, colour give
		// "L", null, "grün", with null for the key never stored and the umlaut surviving the round
		// trip.
		assertEquals(Arrays.asList("L", null, "grün"), login(uid, "alice", "size", "shoe", "colour").values);
	}

	@Test
	public void userIsFoundByUidAndBySearch()
	{
		int bob = register("bob");
		int carol = register("carol");
		assertEquals("bob", redirect.userName(bob).getServerData());

		EmailContact[] found = (EmailContact[]) redirect.userSearch(new SearchCriterion[] {
			new SearchCriterion("CAR", 2, 0, 1) }).getServerData();
		assertEquals(1, found.length);
		assertEquals(String.valueOf(carol), found[0].getUid());
		assertEquals("carol", found[0].getUsername());
	}

	@Test
	public void sessionIsValidatedAndPulseGivesAnotherSignedInUsersAddress()
	{
		int dave = register("dave");
		int erin = register("erin");
		LoginResponse daveSession = login(dave, "dave");
		login(erin, "erin");

		assertEquals(Boolean.TRUE, redirect.userValidate(dave, "10.0.0.9", daveSession.sessionID).getServerData());
		// A session id off by one is refused.
		assertEquals(Boolean.FALSE, redirect.userValidate(dave, "10.0.0.9", daveSession.sessionID + 1).getServerData());

		// Redirect pulses as the user it logged in last, erin.
		PulseResponse pulse = (PulseResponse) redirect.userRedirect(new ArrayList(Arrays.asList(dave, 999))).getServerData();
		// Peers come back in the order of the requested uids: dave first, then 999.
		PeerResponse peer = pulse.peers[0];
		assertEquals(dave, peer.UID);
		assertEquals(daveSession.sessionID, peer.sessionID);
		assertTrue(peer.ipList, peer.ipList.endsWith(":127.0.0.1-4000"));
		// Uid 999 was never registered, so its entry carries the zeroed address.
		assertEquals("0.0.0.0-0:0.0.0.0-0", pulse.peers[1].ipList);
	}

	@Test
	public void feedbackIsKeptInTheStandInsFiles() throws Exception
	{
		int uid = register("frank");
		LoginResponse session = login(uid, "frank");
		assertEquals(1, redirect.submitFeedback(uid, session.sessionID, session.privateID, "Crash", "it crashed",
			"trace line", 1).getErrorCode());

		// The feedback file holds the name, category and message; the trace goes to a separate
		// zip.
		String kept = new String(Files.readAllBytes(new File(folder.getRoot(), RedirectStandIn.FEEDBACK_FILE).toPath()),
			StandardCharsets.UTF_8);
		assertTrue(kept, kept.contains("frank") && kept.contains("Crash") && kept.contains("it crashed"));
		try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(new File(folder.getRoot(), "feedback-1.zip").toPath())))
		{
			assertEquals("feedback_debug.txt", zip.getNextEntry().getName());
			assertArrayEquals("trace line".getBytes(StandardCharsets.UTF_8), zip.readAllBytes());
		}
	}

	@Test
	public void webmailContactsAreTheLoginsAddressBookAndALoginWithoutOneIsRefused() throws Exception
	{
		int uid = register("hank");
		LoginResponse session = login(uid, "hank");
		// Each line gives service, login address, contact name and contact email; of the three,
		// only the two gmail rows for hank match, returned in file order.
		Files.write(new File(folder.getRoot(), RedirectStandIn.WEBMAIL_FILE).toPath(), Arrays.asList(
			"gmail, hank@example.org, Ida, ida@example.org", "hotmail, hank@example.org, Jon, jon@example.org",
			"gmail, hank@example.org, Kim, kim@example.org"));

		EmailContact[] book = (EmailContact[]) redirect.retrieveEmailContacts(uid, session.sessionID, session.privateID,
			"gmail", "hank@example.org", "secret").getServerData();
		assertEquals(2, book.length);
		assertEquals("Ida", book[0].getUsername());
		assertEquals("ida@example.org", book[0].getEmail());
		assertEquals("kim@example.org", book[1].getEmail());
		// An address with no rows in the file is refused with WRONG_PASSWORD.
		assertEquals(RedirectStandIn.WRONG_PASSWORD, redirect.retrieveEmailContacts(uid, session.sessionID,
			session.privateID, "gmail", "nobody@example.org", "secret").getErrorCode());
	}

	@Test
	public void wrongPasswordAndUnknownUserGiveTheirCodes()
	{
		int uid = register("gina");
		assertEquals(RedirectStandIn.WRONG_PASSWORD, redirect.accountLogin(uid, "guess", 0, new ArrayList(), 4000).getErrorCode());
		// Uid + 100 was never registered; login and userName both give -2001 for it.
		assertEquals(-2001, redirect.accountLogin(uid + 100, "gina-pw", 0, new ArrayList(), 4000).getErrorCode());
		assertEquals(-2001, redirect.userName(uid + 100).getErrorCode());
	}
}
