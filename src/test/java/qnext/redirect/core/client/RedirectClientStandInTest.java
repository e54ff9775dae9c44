package qnext.redirect.core.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import qnext.a.a.b.e.SearchItemTo;
import qnext.a.a.b.e.UserTo;
import qnext.a.a.b.e.UserValueTo;
import qnext.protocol.response.LoginAccountResponse;
import qnext.stub.redirect.RedirectStandIn;
import qnext.xml.redirect.ActionHandler;

/**
 * RedirectClient against the redirect-server stand-in, over HTTP on a free localhost port.
 */
public class RedirectClientStandInTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private RedirectStandIn standIn;
	private RedirectClient client;

	@Before
	public void startStandIn() throws Exception
	{
		standIn = new RedirectStandIn(0, folder.getRoot(), null);
		standIn.start();
		client = new RedirectClient(new URL("http://127.0.0.1:" + standIn.getPort() + "/redirect"), 1000, false,
			null, null, null, null);
	}

	@After
	public void stopStandIn() throws Exception
	{
		standIn.close();
	}

	private Integer create(String name) throws Exception
	{
		return client.sendThreeStringRequest(name, name + "-pw", "10.0.0.5").getUid();
	}

	/** Logs in the way Redirect.accountLogin does: the arguments go by position. */
	private LoginAccountResponse login(Integer uid, String password, String... keys) throws Exception
	{
		return client.sendDetailedRequest(uid, password, 4000, "CONNECT_IN_FULL", "CONNECT_OUT_FULL", "10.0.0.5",
			"Linux", new ArrayList(Arrays.asList(keys)));
	}

	@Test
	public void createdAccountLogsInAndGetsBackTheUserValuesItStored() throws Exception
	{
		Integer uid = create("alice");
		LoginAccountResponse session = login(uid, "alice-pw");
		assertTrue(session.getSessionId() > 0 && session.getPrivateId() > 0);

		UserValueTo value = new UserValueTo();
		value.setDataKey("colour");
		value.setDataValue("grün".getBytes(StandardCharsets.UTF_8));
		client.sendIdListRequest(uid, session.getSessionId(), session.getPrivateId(), Collections.singletonList(value));

		Collection values = login(uid, "alice-pw", "colour", "size").getUserValues();
		assertEquals(1, values.size());
		UserValueTo stored = (UserValueTo) values.iterator().next();
		assertEquals("colour", stored.getDataKey());
		assertEquals("grün", new String(stored.getDataValue(), StandardCharsets.UTF_8));
	}

	@Test
	public void userIsFoundByUidAndBySearch() throws Exception
	{
		Integer uid = create("bob");
		create("carol");
		UserTo bob = (UserTo) client.sendBulkRequest(Collections.singletonList(uid)).getUsers().iterator().next();
		assertEquals("bob", bob.getUserName());

		SearchItemTo item = new SearchItemTo();
		item.setName("USER_NAME");
		item.setValue("CAR");
		item.setOperator("AND");
		item.setExactMatch(false);
		Collection found = client.sendPlainListRequest(Collections.singletonList(item)).getUsers();
		assertEquals(1, found.size());
		assertEquals("carol", ((UserTo) found.iterator().next()).getUserName());
	}

	@Test
	public void sessionIsValidatedAndPulseGivesAnotherSignedInUsersAddress() throws Exception
	{
		Integer alice = create("alice");
		Integer bob = create("bob");
		LoginAccountResponse aliceSession = login(alice, "alice-pw");
		LoginAccountResponse bobSession = login(bob, "bob-pw");

		UserTo asked = new UserTo();
		asked.setUserId(bob);
		asked.setSessionId(bobSession.getSessionId());
		UserTo valid = (UserTo) client.sendListRequest(Collections.singletonList(asked)).getValidatedUsers().iterator().next();
		assertEquals(bobSession.getSessionId(), valid.getSessionId());
		asked.setSessionId(bobSession.getSessionId() + 1);
		valid = (UserTo) client.sendListRequest(Collections.singletonList(asked)).getValidatedUsers().iterator().next();
		assertEquals(0, valid.getSessionId().intValue());

		Collection peers = client.sendCollectionRequest(alice, aliceSession.getSessionId(), aliceSession.getPrivateId(),
			Arrays.asList(bob, Integer.valueOf(999)), "10.0.0.6").getContactList();
		assertEquals(1, peers.size());
		UserTo peer = (UserTo) peers.iterator().next();
		assertEquals(bob, peer.getUserId());
		assertEquals(bobSession.getSessionId(), peer.getSessionId());
		assertEquals("10.0.0.5", peer.getReportedIp());
		assertEquals("127.0.0.1", peer.getDetectedIp());
		assertEquals("CONNECT_IN_FULL", peer.getConnectLevelIn());
	}

	@Test
	public void feedbackIsKeptInTheStandInsFiles() throws Exception
	{
		Integer uid = create("dave");
		LoginAccountResponse session = login(uid, "dave-pw");
		client.sendBinaryRequest(uid, session.getSessionId(), session.getPrivateId(), "it crashed", "Crash report", 1,
			new byte[] { 80, 75, 3, 4 });

		String kept = new String(Files.readAllBytes(new File(folder.getRoot(), "feedback.txt").toPath()), StandardCharsets.UTF_8);
		assertTrue(kept, kept.contains("it crashed") && kept.contains("Crash report") && kept.contains("dave"));
		assertTrue(Arrays.equals(new byte[] { 80, 75, 3, 4 }, Files.readAllBytes(new File(folder.getRoot(), "feedback-1.zip").toPath())));
	}

	@Test
	public void wrongPasswordAndUnknownUserGiveTheirCodes() throws Exception
	{
		Integer uid = create("erin");
		try
		{
			login(uid, "guess");
			fail("logged in with a wrong password");
		}
		catch (ActionHandler e)
		{
			assertEquals(RedirectStandIn.WRONG_PASSWORD, e.getErrorCode());
		}
		try
		{
			login(uid + 1, "erin-pw");
			fail("logged in an unknown user");
		}
		catch (ActionHandler e)
		{
			assertEquals(-2001, e.getErrorCode());
		}
		assertFalse(client.sendBulkRequest(Collections.singletonList(uid + 1)).getUsers().iterator().hasNext());
	}
}
