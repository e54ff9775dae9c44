package qnext.client.audience;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.Test;

import qnext.client.implement.PeerConfiguration;
import qnext.client.implement.PeerService;
import qnext.client.internal.QNextServerLayer;
import qnext.client.server.QnextServer;
import qnext.client.user.Account;
import qnext.client.user.EmailContact;
import qnext.client.user.PeerZone;
import qnext.client.user.ServiceNode;
import qnext.client.user.TestServer;

/**
 * An email contact is invited to a zone through the central server's mail command, once; a
 * resend goes out only after the five minute cooldown.
 */
public class AudienceInviterTest
{
	@Test
	public void emailInviteIsSentOnceAndResentOnlyAfterTheCooldown() throws Exception
	{
		QnextServer server = TestServer.create();
		List mails = new ArrayList();
		QNextServerLayer.ServerResponse sent = new QNextServerLayer.ServerResponse();
		sent.setErrorCode(1);
		server.serverLayer = TestServer.stub(QNextServerLayer.class, mails, "sendEmail", sent);
		PeerService photos = TestServer.stub(PeerService.class, null, "getIdentification", "PLPHTSRV",
			"getConfigurationIdentification", "PLPHTCFG", "getName", "Photo Share", "getNode", new DefaultMutableTreeNode());
		server.getHostServices().add(photos);
		server.getHostConfigurations().add(TestServer.stub(PeerConfiguration.class, null, "getIdentification", "PLPHTCFG",
			"isMainService", Boolean.TRUE, "getNode", new DefaultMutableTreeNode()));

		Account account = server.getAccountManager().getCurrentItem();
		account.setUid(1234);
		EmailContact dan = new EmailContact(account.getPeerTree(), "Dan", 4);
		dan.setEmail("dan@mail.example");
		PeerZone zone = new PeerZone(server);
		zone.setName("Photos");
		zone.setHash("abc123");
		ServiceNode service = new ServiceNode(server, zone);
		service.setName("PLPHTSRV");
		service.setPeerService(photos);
		zone.addService(service);
		InviteTarget target = new InviteTarget(dan, zone);

		AudienceInviter.sendInvite(server, target, "Have a look", false);
		AudienceInviter.sendInvite(server, target, "Have a look", false);
		AudienceInviter.sendInvite(server, target, "Have a look", true);
		assertEquals(1, mails.size());
		Object[] args = (Object[]) ((Object[]) mails.get(0))[1];
		assertEquals("CLIENT_EMAIL_INVITE", args[3]);
		assertEquals("Dan", args[4]);
		assertEquals("dan@mail.example", args[5]);
		Map vars = (Map) args[7];
		assertEquals("http://1234.zones.example/1234/abc123/", vars.get("[%%SUPPLIED_URL%%]"));
		assertEquals("Photo Share", vars.get("[%%SUPPLIED_SERVICE_NAME%%]"));

		zone.getSharing().findInvitation(dan.getUniqueID()).setTime(System.currentTimeMillis() - 6 * 60 * 1000);
		AudienceInviter.sendInvite(server, target, "", true);
		assertEquals(2, mails.size());
	}
}
