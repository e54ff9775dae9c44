/*
 * Stand-in for the central "redirect" server (sign-in, accounts, presence and addresses, user
 * search, URL and version lists, feedback, mail, proxies). That server is a hosted sign-in service,
 * not part of this program, so it is not rebuilt: this plain stand-in listens on a localhost port,
 * reads the client's HTTP POSTs of QNEXT XML with the project's own codec, and answers each
 * request from what it has been told since it started: the accounts it created (uid, name,
 * password, details), the session it issued at each login, the addresses, connect levels and
 * proxies each client reported, user values and registered resources. These live in memory only.
 *
 * Files in <datadir>: feedback.txt (each feedback received; its debug zip beside it as
 * feedback-N.zip), mail.txt (each stock mail the client asked it to send), crc/<jar>-<version>.txt
 * (the CRC block handed out for a zone jar, if the file is there) and webmail.txt (the address book
 * of each webmail login, which the real server reads from the webmail service).
 * The URL list, the update servers, the version list and the pulse interval come from a small
 * properties file (standin.properties beside this source shows the keys).
 * A refused request gets HTTP status 500 and the body <ERROR CODE=".." MSG=".." DETAIL=".."/>, the
 * form qnext.redirect.core.client.RedirectException reads.
 * A GET of /contest... (the client's connection test, pointed here with -Dcontest.host and its
 * ports) gets a short page. A GET of /advert... (the advertisement page the URL list names as
 * URLSA; the advertising service is not rebuilt either) gets a plain placeholder page.
 *
 * Start: java -cp target/qnext.jar qnext.stub.redirect.RedirectStandIn <port> <datadir> [<config>]
 * and point the client at it with -Ddevserver=http://127.0.0.1:<port>/redirect
 */
package qnext.stub.redirect;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Random;
import java.util.TreeSet;

import qnext.common.ErrorMessages;
import qnext.a.a.b.e.EntryTarget;
import qnext.a.a.b.e.JarItem;
import qnext.a.a.b.e.ResourceFieldTo;
import qnext.a.a.b.e.ResourceItemTo;
import qnext.a.a.b.e.ResourceMapItemTo;
import qnext.a.a.b.e.ResourceQueryCriteriaTo;
import qnext.a.a.b.e.SearchItemTo;
import qnext.a.a.b.e.UrlTo;
import qnext.a.a.b.e.UserTo;
import qnext.a.a.b.e.UserValueTo;
import qnext.a.a.b.request.CrcBlockRequest;
import qnext.a.a.b.request.CreateAccountRequest;
import qnext.a.a.b.request.GetProxiesRequest;
import qnext.a.a.b.request.GetUserNamesRequest;
import qnext.a.a.b.request.GetUserValuesRequest;
import qnext.a.a.b.request.GetWebmailContactsRequest;
import qnext.a.a.b.request.LocateResourceRequest;
import qnext.a.a.b.request.LoginAccountRequest;
import qnext.a.a.b.request.LogoutAccountRequest;
import qnext.a.a.b.request.ProxySetRequest;
import qnext.a.a.b.request.ProxyTestRequest;
import qnext.a.a.b.request.RegisterResourceRequest;
import qnext.a.a.b.request.SearchResourceRequest;
import qnext.a.a.b.request.SearchUsersRequest;
import qnext.a.a.b.request.SendFeedbackRequest;
import qnext.a.a.b.request.SendStockMessageRequest;
import qnext.a.a.b.request.SetUserDetailsRequest;
import qnext.a.a.b.request.SetUserValuesRequest;
import qnext.a.a.b.request.UnregisterResourceRequest;
import qnext.a.a.b.request.UrlListRequest;
import qnext.a.a.b.request.UserRedirectRequest;
import qnext.a.a.b.request.UserValidateRequest;
import qnext.a.a.b.request.VersionListRequest;
import qnext.a.a.b.request.WebSessionValidateRequest;
import qnext.protocol.response.CrcBlockResponse;
import qnext.protocol.response.CreateAccountResponse;
import qnext.protocol.response.GetProxiesResponse;
import qnext.protocol.response.GetUserNamesResponse;
import qnext.protocol.response.GetUserValuesResponse;
import qnext.protocol.response.GetWebmailContactsResponse;
import qnext.protocol.response.LocateResourceResponse;
import qnext.protocol.response.LoginAccountResponse;
import qnext.protocol.response.LogoutAccountResponse;
import qnext.protocol.response.ProxySetResponse;
import qnext.protocol.response.ProxyTestResponse;
import qnext.protocol.response.RegisterResourceResponse;
import qnext.protocol.response.SearchResourceResponse;
import qnext.protocol.response.SearchUsersResponse;
import qnext.protocol.response.SendFeedbackResponse;
import qnext.protocol.response.SendStockMessageResponse;
import qnext.protocol.response.SetUserDetailsResponse;
import qnext.protocol.response.SetUserValuesResponse;
import qnext.protocol.response.UnregisterResourceResponse;
import qnext.protocol.response.UrlListResponse;
import qnext.protocol.response.UserRedirectResponse;
import qnext.protocol.response.UserValidateResponse;
import qnext.protocol.response.VersionListResponse;
import qnext.protocol.response.WebSessionValidateResponse;
import qnext.xml.message.CodecFactory;
import qnext.xml.message.CodecListener;
import qnext.xml.redirect.RedirectCodes;
import qnext.xml.redirect.core.Request;

public class RedirectStandIn implements Runnable
{
	/** Codes of RedirectCodes the client reads from a refusal. */
	public static final int UNKNOWN_USER = RedirectCodes.CODE_M2001;
	public static final int WRONG_PASSWORD = RedirectCodes.CODE_M2002;
	public static final int NAME_TAKEN = RedirectCodes.CODE_M2003;
	public static final int NO_SESSION = RedirectCodes.CODE_M2004;
	public static final int BAD_REQUEST = RedirectCodes.CODE_M2032;

	public static final String FEEDBACK_FILE = "feedback.txt";
	public static final String MAIL_FILE = "mail.txt";
	public static final String WEBMAIL_FILE = "webmail.txt";
	/** The advertisement page: a placeholder, as no advertising service is rebuilt. */
	static final String ADVERT_PAGE = "<html><body><p>Advertisement</p></body></html>";

	private final ServerSocket serverSocket;
	private final File dataDir;
	private final Properties config = new Properties();
	private final Random random = new Random();
	/** uid -> account: name, password, details, open session, addresses, connect levels, proxies. */
	private final Map<Integer, UserTo> accounts = new LinkedHashMap<Integer, UserTo>();
	/** uid -> private id of the open session. */
	private final Map<Integer, Integer> privateIds = new HashMap<Integer, Integer>();
	/** uid -> time of the last logon or pulse; the client sends no logout when it ends. */
	private final Map<Integer, Long> lastHeard = new HashMap<Integer, Long>();
	/** uid -> key -> stored user value. */
	private final Map<Integer, Map<String, UserValueTo>> userValues = new HashMap<Integer, Map<String, UserValueTo>>();
	private final List<Resource> resources = new ArrayList<Resource>();
	private int lastUid = 0;
	private int lastId = 0;

	/** A resource a user registered under a service name. */
	private static class Resource
	{
		Integer owner;
		String service;
		ResourceMapItemTo ids = new ResourceMapItemTo();
		ResourceFieldTo[] fields;
	}

	/** A request the server refuses, with the code the client reads. */
	static class Refusal extends Exception
	{
		final int code;

		Refusal(int code, String message)
		{
			super(message);
			this.code = code;
		}
	}

	public static void main(String[] args) throws IOException
	{
		if (args.length < 2)
		{
			System.err.println("usage: RedirectStandIn <port> <datadir> [<config.properties>]");
			System.exit(2);
		}
		File dataDir = new File(args[1]);
		RedirectStandIn standIn = new RedirectStandIn(Integer.parseInt(args[0]), dataDir,
			args.length > 2 ? new File(args[2]) : null);
		System.out.println("redirect stand-in at http://127.0.0.1:" + standIn.getPort() + "/redirect; feedback in "
			+ new File(dataDir, FEEDBACK_FILE) + ", mail in " + new File(dataDir, MAIL_FILE));
		standIn.run();
	}

	/** Binds the port (0 picks a free one) on the loopback address; start() or run() serves it. */
	public RedirectStandIn(int port, File dataDir, File configFile) throws IOException
	{
		this.dataDir = dataDir;
		dataDir.mkdirs();
		if (configFile != null)
		{
			try (InputStream in = new FileInputStream(configFile))
			{
				config.load(in);
			}
		}
		serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
	}

	public int getPort()
	{
		return serverSocket.getLocalPort();
	}

	public void start()
	{
		Thread thread = new Thread(this, "redirect stand-in");
		thread.setDaemon(true);
		thread.start();
	}

	public void close() throws IOException
	{
		serverSocket.close();
	}

	public void run()
	{
		while (!serverSocket.isClosed())
		{
			try
			{
				final Socket socket = serverSocket.accept();
				new Thread(() -> serve(socket), "redirect stand-in call").start();
			}
			catch (IOException e)
			{
				// the socket was closed
			}
		}
	}

	/** One HTTP/1.0 exchange: read the POST, answer with a Content-Length, close. */
	private void serve(Socket socket)
	{
		try (Socket s = socket)
		{
			s.setSoTimeout(30000);
			InputStream in = new BufferedInputStream(s.getInputStream());
			int length = 0;
			String request = readLine(in);
			String line;
			while ((line = readLine(in)) != null && line.length() > 0)
			{
				if (line.regionMatches(true, 0, "Content-Length:", 0, 15))
				{
					length = Integer.parseInt(line.substring(15).trim());
				}
			}
			byte[] body = in.readNBytes(length);
			String status = "200 OK";
			String type = "application/octet-stream";
			byte[] reply;
			try
			{
				// the client's connection test (AutomaticAnalyzer) only needs a page read at /contest;
				// the advertisement pane (URLSA) shows the page at /advert
				if (String.valueOf(request).startsWith("GET /advert"))
				{
					type = "text/html";
					reply = ADVERT_PAGE.getBytes(StandardCharsets.UTF_8);
				}
				else
				{
					reply = String.valueOf(request).startsWith("GET /contest") ? "ok\n".getBytes(StandardCharsets.UTF_8)
						: answer(body, s.getInetAddress().getHostAddress());
				}
			}
			catch (Refusal r)
			{
				status = "500 Server Error";
				reply = ("<ERROR CODE=\"" + r.code + "\" MSG=\"" + escape(ErrorMessages.getMessage(r.code))
					+ "\" DETAIL=\"" + escape(r.getMessage()) + "\"/>").getBytes(StandardCharsets.UTF_8);
			}
			OutputStream out = s.getOutputStream();
			out.write(("HTTP/1.0 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: "
				+ reply.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
			out.write(reply);
			out.flush();
		}
		catch (IOException | RuntimeException e)
		{
			System.err.println("redirect stand-in: " + e);
		}
	}

	private static String readLine(InputStream in) throws IOException
	{
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1 && c != '\n')
		{
			if (c != '\r')
			{
				line.write(c);
			}
		}
		return c == -1 && line.size() == 0 ? null : line.toString(StandardCharsets.ISO_8859_1);
	}

	private static String escape(String text)
	{
		return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** Decodes the request with the client's codec and encodes the answer with it. */
	byte[] answer(byte[] body, String peerIp) throws Refusal
	{
		CodecListener codec = CodecFactory.createDefaultCodec();
		Request request;
		try
		{
			request = codec.decode(body);
		}
		catch (Exception e)
		{
			throw new Refusal(BAD_REQUEST, "unreadable request: " + e);
		}
		Request response = request instanceof ProxyTestRequest ? proxyTest((ProxyTestRequest) request, peerIp)
			: respond(request, peerIp);
		try
		{
			return codec.serialize(response);
		}
		catch (Exception e)
		{
			throw new Refusal(BAD_REQUEST, "unwritable answer: " + e);
		}
	}

	private synchronized Request respond(Request request, String peerIp) throws Refusal
	{
		if (request instanceof UrlListRequest)
		{
			return urlList((UrlListRequest) request);
		}
		if (request instanceof VersionListRequest)
		{
			return versionList();
		}
		if (request instanceof CrcBlockRequest)
		{
			return crcBlock((CrcBlockRequest) request);
		}
		if (request instanceof CreateAccountRequest)
		{
			return createAccount((CreateAccountRequest) request, peerIp);
		}
		if (request instanceof LoginAccountRequest)
		{
			return login((LoginAccountRequest) request, peerIp);
		}
		if (request instanceof LogoutAccountRequest)
		{
			LogoutAccountRequest logout = (LogoutAccountRequest) request;
			session(logout.getUid(), logout.getSessionId(), logout.getPrivateId()).setSessionId(0);
			privateIds.remove(logout.getUid());
			return new LogoutAccountResponse();
		}
		if (request instanceof UserValidateRequest)
		{
			return validate((UserValidateRequest) request);
		}
		if (request instanceof UserRedirectRequest)
		{
			return pulse((UserRedirectRequest) request, peerIp);
		}
		if (request instanceof ProxySetRequest)
		{
			ProxySetRequest set = (ProxySetRequest) request;
			session(set.getUid(), set.getSessionId(), set.getPrivateId()).setProxies(set.getProxyList());
			return new ProxySetResponse();
		}
		if (request instanceof GetUserNamesRequest)
		{
			List<UserTo> names = new ArrayList<UserTo>();
			for (Object uid : ((GetUserNamesRequest) request).getUidList())
			{
				UserTo user = accounts.get(uid);
				if (user != null)
				{
					UserTo name = new UserTo();
					name.setUserId(user.getUserId());
					name.setUserName(user.getUserName());
					names.add(name);
				}
			}
			return new GetUserNamesResponse(names);
		}
		if (request instanceof SearchUsersRequest)
		{
			List<UserTo> found = new ArrayList<UserTo>();
			for (UserTo user : accounts.values())
			{
				if (matches(user, ((SearchUsersRequest) request).getSearchItems()))
				{
					found.add(details(user, new UserTo()));
				}
			}
			return new SearchUsersResponse(found);
		}
		if (request instanceof SetUserDetailsRequest)
		{
			return setDetails((SetUserDetailsRequest) request);
		}
		if (request instanceof SendFeedbackRequest)
		{
			return feedback((SendFeedbackRequest) request);
		}
		if (request instanceof SendStockMessageRequest)
		{
			return mail((SendStockMessageRequest) request);
		}
		if (request instanceof WebSessionValidateRequest)
		{
			UserTo user = account(((WebSessionValidateRequest) request).getUid());
			return new WebSessionValidateResponse(Boolean.valueOf(user.getSessionId().intValue() != 0));
		}
		if (request instanceof SetUserValuesRequest)
		{
			SetUserValuesRequest set = (SetUserValuesRequest) request;
			session(set.getUid(), set.getSessionId(), set.getPrivateId());
			for (Object o : set.getUserValues())
			{
				UserValueTo value = (UserValueTo) o;
				value.setMasterUserId(set.getUid());
				value.setUserValueId(++lastId);
				values(set.getUid()).put(value.getDataKey(), value);
			}
			return new SetUserValuesResponse();
		}
		if (request instanceof GetUserValuesRequest)
		{
			GetUserValuesRequest get = (GetUserValuesRequest) request;
			session(get.getUid(), get.getSessionId(), get.getPrivateId());
			return new GetUserValuesResponse(storedValues(get.getUid(), get.getValueKeys()));
		}
		if (request instanceof GetProxiesRequest)
		{
			return proxies((GetProxiesRequest) request);
		}
		if (request instanceof GetWebmailContactsRequest)
		{
			return webmailContacts((GetWebmailContactsRequest) request);
		}
		if (request instanceof RegisterResourceRequest)
		{
			return register((RegisterResourceRequest) request);
		}
		if (request instanceof UnregisterResourceRequest)
		{
			UnregisterResourceRequest unregister = (UnregisterResourceRequest) request;
			session(unregister.getUid(), unregister.getSessionId(), unregister.getPrivateId());
			int before = resources.size();
			resources.removeIf(r -> r.owner.equals(unregister.getUid()) && r.service.equals(unregister.getServiceName())
				&& unregister.getGlobalResourceList().contains(r.ids.getGlobalId()));
			return new UnregisterResourceResponse(Integer.valueOf(before - resources.size()));
		}
		if (request instanceof LocateResourceRequest)
		{
			return locate((LocateResourceRequest) request);
		}
		if (request instanceof SearchResourceRequest)
		{
			return searchResources((SearchResourceRequest) request);
		}
		throw new Refusal(BAD_REQUEST, "not a request: " + request.getClass().getName());
	}

	/**
	 * The address book of the webmail login, read from WEBMAIL_FILE, where each line
	 * "service, login, name, e-mail" holds one contact; a login with no line is refused.
	 */
	private Request webmailContacts(GetWebmailContactsRequest request) throws Refusal
	{
		session(request.getUid(), request.getSessionId(), request.getPrivateId());
		List<UserTo> contacts = new ArrayList<UserTo>();
		try
		{
			for (String line : Files.readAllLines(new File(dataDir, WEBMAIL_FILE).toPath(), StandardCharsets.UTF_8))
			{
				String[] parts = line.split(",");
				if (parts.length == 4 && parts[0].trim().equalsIgnoreCase(request.getWebmailService())
					&& parts[1].trim().equalsIgnoreCase(request.getLoginName()))
				{
					UserTo contact = new UserTo();
					contact.setUserName(parts[2].trim());
					contact.setEmail(parts[3].trim());
					contacts.add(contact);
				}
			}
		}
		catch (IOException e)
		{
			// no address books at all
		}
		if (contacts.isEmpty())
		{
			throw new Refusal(WRONG_PASSWORD, "no address book for " + request.getLoginName() + " at "
				+ request.getWebmailService());
		}
		return new GetWebmailContactsResponse(contacts);
	}

	private UserTo account(Integer uid) throws Refusal
	{
		UserTo user = accounts.get(uid);
		if (user == null)
		{
			throw new Refusal(UNKNOWN_USER, "unknown user " + uid);
		}
		return user;
	}

	/** The account, if it holds the open session named. */
	private UserTo session(Integer uid, Integer sessionId, Integer privateId) throws Refusal
	{
		UserTo user = account(uid);
		if (user.getSessionId().intValue() == 0 || !user.getSessionId().equals(sessionId)
			|| !Objects.equals(privateIds.get(uid), privateId))
		{
			throw new Refusal(NO_SESSION, "user " + uid + " holds no such session");
		}
		return user;
	}

	private UserTo byName(String name)
	{
		for (UserTo user : accounts.values())
		{
			if (user.getUserName().equalsIgnoreCase(name))
			{
				return user;
			}
		}
		return null;
	}

	private int newId()
	{
		return 1 + random.nextInt(Integer.MAX_VALUE - 1);
	}

	private Map<String, UserValueTo> values(Integer uid)
	{
		return userValues.computeIfAbsent(uid, k -> new HashMap<String, UserValueTo>());
	}

	private List<UserValueTo> storedValues(Integer uid, Collection keys)
	{
		List<UserValueTo> found = new ArrayList<UserValueTo>();
		if (keys != null)
		{
			for (Object key : keys)
			{
				if (values(uid).containsKey(key))
				{
					found.add(values(uid).get(key));
				}
			}
		}
		return found;
	}

	private Request urlList(UrlListRequest request)
	{
		List<UrlTo> urls = new ArrayList<UrlTo>();
		List<String> updateServers = new ArrayList<String>();
		for (String key : new TreeSet<String>(config.stringPropertyNames()))
		{
			if (key.startsWith("url."))
			{
				UrlTo url = new UrlTo();
				url.setUrlId(urls.size() + 1);
				url.setOemId(request.getOem());
				url.setUrlCode(key.substring(4));
				url.setUrlDestination(config.getProperty(key).trim());
				urls.add(url);
			}
			else if (key.startsWith("update."))
			{
				updateServers.add(config.getProperty(key).trim());
			}
		}
		return new UrlListResponse(urls, updateServers);
	}

	/** Each "jar.N = module, revision, class name, mandatory" of the config. */
	private Request versionList() throws Refusal
	{
		List<JarItem> jars = new ArrayList<JarItem>();
		for (String key : new TreeSet<String>(config.stringPropertyNames()))
		{
			if (key.startsWith("jar."))
			{
				String[] parts = config.getProperty(key).split(",");
				if (parts.length != 4)
				{
					throw new Refusal(BAD_REQUEST, "config " + key + " needs module, revision, class name, mandatory");
				}
				JarItem jar = new JarItem();
				jar.setId(jars.size() + 1);
				jar.setName(parts[0].trim());
				jar.setVersion(parts[1].trim());
				jar.setPath(parts[2].trim());
				jar.setUpdateOnly(Boolean.valueOf(parts[3].trim()));
				jars.add(jar);
			}
		}
		return new VersionListResponse(jars);
	}

	private Request crcBlock(CrcBlockRequest request) throws Refusal
	{
		File file = new File(new File(dataDir, "crc"), new File(String.valueOf(request.getJarName())).getName() + "-"
			+ new File(String.valueOf(request.getJarVersion())).getName() + ".txt");
		try
		{
			return new CrcBlockResponse(Files.readAllBytes(file.toPath()));
		}
		catch (IOException e)
		{
			throw new Refusal(BAD_REQUEST, "no CRC block " + file);
		}
	}

	private Request createAccount(CreateAccountRequest request, String peerIp) throws Refusal
	{
		String name = request.getUserName();
		if (name == null || name.trim().length() == 0 || request.getPassword() == null)
		{
			throw new Refusal(BAD_REQUEST, "a user name and a password are needed");
		}
		if (byName(name) != null)
		{
			throw new Refusal(NAME_TAKEN, "user name " + name + " is taken");
		}
		UserTo user = new UserTo();
		user.setUserId(++lastUid);
		user.setUserName(name);
		user.setPassword(request.getPassword());
		user.setReportedIp(request.getReportedIp());
		user.setDetectedIp(peerIp);
		user.setSessionId(0);
		accounts.put(user.getUserId(), user);
		return new CreateAccountResponse(user.getUserId());
	}

	private Request login(LoginAccountRequest request, String peerIp) throws Refusal
	{
		UserTo user = account(request.getUid());
		if (!user.getPassword().equals(request.getPassword()))
		{
			throw new Refusal(WRONG_PASSWORD, "wrong password for user " + request.getUid());
		}
		user.setSessionId(newId());
		privateIds.put(user.getUserId(), newId());
		user.setPort(request.getPort());
		user.setConnectLevelIn(request.getConnectLevelIn());
		user.setConnectLevelOut(request.getConnectLevelOut());
		user.setReportedIp(request.getReportedIp());
		user.setDetectedIp(peerIp);
		lastHeard.put(user.getUserId(), System.currentTimeMillis());
		return new LoginAccountResponse(user.getSessionId(), privateIds.get(user.getUserId()),
			storedValues(user.getUserId(), request.getUserValueKeys()), null);
	}

	/** A user is valid when the session given is the one it holds now. */
	private Request validate(UserValidateRequest request)
	{
		List<UserTo> validated = new ArrayList<UserTo>();
		for (Object o : request.getUsers())
		{
			UserTo asked = (UserTo) o;
			UserTo user = accounts.get(asked.getUserId());
			if (user != null)
			{
				UserTo answer = new UserTo();
				answer.setUserId(user.getUserId());
				answer.setSessionId(user.getSessionId().intValue() != 0 && user.getSessionId().equals(asked.getSessionId())
					? user.getSessionId() : Integer.valueOf(0));
				validated.add(answer);
			}
		}
		return new UserValidateResponse(validated);
	}

	/** Records the caller's addresses and returns those of the users asked for that are signed in. */
	private Request pulse(UserRedirectRequest request, String peerIp) throws Refusal
	{
		UserTo caller = session(request.getUid(), request.getSessionId(), request.getPrivateId());
		boolean ipChanged = !peerIp.equals(caller.getDetectedIp());
		caller.setDetectedIp(peerIp);
		lastHeard.put(caller.getUserId(), System.currentTimeMillis());
		if (request.getReportedIp() != null)
		{
			caller.setReportedIp(request.getReportedIp());
		}
		List<UserTo> peers = new ArrayList<UserTo>();
		String pulse = config.getProperty("pulse.seconds");
		// a session counts while its client logged on or pulsed within three intervals
		long silence = 3000L * (pulse == null ? 300 : Integer.parseInt(pulse.trim()));
		for (Object uid : request.getUidList())
		{
			UserTo user = accounts.get(uid);
			if (user != null && user.getSessionId().intValue() != 0
				&& System.currentTimeMillis() - lastHeard.get(uid) < silence)
			{
				peers.add(address(user));
			}
		}
		return new UserRedirectResponse(Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE,
			Boolean.valueOf(ipChanged), pulse == null ? null : Integer.valueOf(pulse.trim()), peers);
	}

	private static UserTo address(UserTo user)
	{
		UserTo peer = new UserTo();
		peer.setUserId(user.getUserId());
		peer.setSessionId(user.getSessionId());
		peer.setConnectLevelIn(user.getConnectLevelIn());
		peer.setConnectLevelOut(user.getConnectLevelOut());
		peer.setReportedIp(user.getReportedIp());
		peer.setDetectedIp(user.getDetectedIp());
		peer.setPort(user.getPort());
		peer.setProxies(user.getProxies());
		return peer;
	}

	/** Copies the name and details (not the password, session or addresses). */
	private static UserTo details(UserTo from, UserTo to)
	{
		to.setUserId(from.getUserId());
		to.setUserName(from.getUserName());
		to.setFirstName(from.getFirstName());
		to.setLastName(from.getLastName());
		to.setMiddleName(from.getMiddleName());
		to.setEmail(from.getEmail());
		to.setMale(from.getMale());
		to.setBirthdate(from.getBirthdate());
		to.setCountry(from.getCountry());
		to.setCity(from.getCity());
		to.setProvince(from.getProvince());
		to.setAddress(from.getAddress());
		to.setPostalCode(from.getPostalCode());
		to.setHomePhone(from.getHomePhone());
		to.setBusinessPhone(from.getBusinessPhone());
		to.setCellPhone(from.getCellPhone());
		to.setFaxNumber(from.getFaxNumber());
		to.setEmailShared(from.getEmailShared());
		to.setSubscribedToEmail(from.getSubscribedToEmail());
		return to;
	}

	/** Each item joins the result so far with its operator (AND unless "OR"); no named item, no match. */
	private static boolean matches(UserTo user, Collection items)
	{
		Boolean result = null;
		for (Object o : items)
		{
			SearchItemTo item = (SearchItemTo) o;
			if (item.getName() == null || item.getValue() == null)
			{
				continue;
			}
			String field = field(user, item.getName());
			boolean match = field != null && (Boolean.TRUE.equals(item.getExactMatch()) ? field.equalsIgnoreCase(item.getValue())
				: field.toLowerCase().contains(item.getValue().toLowerCase()));
			result = result == null ? match : "OR".equals(item.getOperator()) ? result || match : result && match;
		}
		return result != null && result.booleanValue();
	}

	private static String field(UserTo user, String name)
	{
		switch (name)
		{
			case "UID": return String.valueOf(user.getUserId());
			case "USER_NAME": return user.getUserName();
			case "FIRST_NAME": return user.getFirstName();
			case "LAST_NAME": return user.getLastName();
			case "MIDDLE_NAME": return user.getMiddleName();
			case "EMAIL": return user.getEmail();
			case "MALE": return user.getMale() == null ? null : user.getMale().toString();
			case "COUNTRY": return user.getCountry();
			case "CITY": return user.getCity();
			case "PROVINCE": return user.getProvince();
			case "ADDRESS": return user.getAddress();
			case "HOME_PHONE": return user.getHomePhone();
			case "BUSINESS_PHONE": return user.getBusinessPhone();
			case "CELL_PHONE": return user.getCellPhone();
			case "FAX_NUMBER": return user.getFaxNumber();
			default: return null;
		}
	}

	/** Takes the details sent; the name and password only when given. */
	private Request setDetails(SetUserDetailsRequest request) throws Refusal
	{
		UserTo user = session(request.getUid(), request.getSessionId(), request.getPrivateId());
		UserTo sent = request.getUser();
		String name = sent.getUserName();
		if (name != null && name.trim().length() > 0 && !name.equalsIgnoreCase(user.getUserName()))
		{
			if (byName(name) != null)
			{
				throw new Refusal(NAME_TAKEN, "user name " + name + " is taken");
			}
		}
		String password = sent.getPassword();
		sent.setUserId(user.getUserId());
		sent.setUserName(name != null && name.trim().length() > 0 ? name : user.getUserName());
		details(sent, user);
		if (password != null && password.length() > 0)
		{
			user.setPassword(password);
		}
		return new SetUserDetailsResponse();
	}

	private Request feedback(SendFeedbackRequest request) throws Refusal
	{
		UserTo user = session(request.getUid(), request.getSessionId(), request.getPrivateId());
		String zipName = null;
		if (request.getDebugInfo() != null)
		{
			int n = 1;
			while (new File(dataDir, "feedback-" + n + ".zip").exists())
			{
				n++;
			}
			zipName = "feedback-" + n + ".zip";
			write(zipName, request.getDebugInfo(), false);
		}
		append(FEEDBACK_FILE, "---- " + new Date() + " from user " + user.getUserId() + " (" + user.getUserName()
			+ "), type " + request.getFeedbackType() + (zipName == null ? "" : ", debug info " + zipName)
			+ "\nenvironment: " + request.getEnvironment() + "\n" + request.getFeedback() + "\n");
		return new SendFeedbackResponse();
	}

	private Request mail(SendStockMessageRequest request) throws Refusal
	{
		UserTo user = session(request.getUid(), request.getSessionId(), request.getPrivateId());
		StringBuilder text = new StringBuilder("---- " + new Date() + " from user " + user.getUserId() + " ("
			+ user.getUserName() + "), message " + request.getTriggerKey() + ", own from name/from e-mail/reply-to "
			+ request.getOverrideFromName() + "/" + request.getOverrideFromEmail() + "/" + request.getOverrideReplyTo()
			+ "\nto: " + request.getRecipients() + "\n");
		if (request.getSubMap() != null)
		{
			for (Object key : request.getSubMap().keySet())
			{
				text.append(key).append(" = ").append(request.getSubMap().get(key)).append('\n');
			}
		}
		append(MAIL_FILE, text.toString());
		return new SendStockMessageResponse();
	}

	private void append(String fileName, String text) throws Refusal
	{
		write(fileName, text.getBytes(StandardCharsets.UTF_8), true);
	}

	private void write(String fileName, byte[] data, boolean append) throws Refusal
	{
		try (OutputStream out = new FileOutputStream(new File(dataDir, fileName), append))
		{
			out.write(data);
		}
		catch (IOException e)
		{
			throw new Refusal(RedirectCodes.CODE_M3001, "cannot write " + fileName + ": " + e);
		}
	}

	/** Other signed-in users that take connections in, up to the number asked for. */
	private Request proxies(GetProxiesRequest request) throws Refusal
	{
		session(request.getUid(), request.getSessionId(), request.getPrivateId());
		List<UserTo> found = new ArrayList<UserTo>();
		for (UserTo user : accounts.values())
		{
			if (request.getNumProxies() != null && found.size() >= request.getNumProxies().intValue())
			{
				break;
			}
			if (!user.getUserId().equals(request.getUid()) && user.getSessionId().intValue() != 0
				&& "CONNECT_IN_FULL".equals(user.getConnectLevelIn()))
			{
				UserTo proxy = new UserTo();
				proxy.setUserId(user.getUserId());
				proxy.setUserName(user.getUserName());
				proxy.setConnectLevelIn(user.getConnectLevelIn());
				proxy.setConnectLevelOut(user.getConnectLevelOut());
				proxy.setDetectedIp(user.getDetectedIp());
				proxy.setPort(user.getPort());
				found.add(proxy);
			}
		}
		return new GetProxiesResponse(found);
	}

	/** Connects back to the caller on the port named and writes the token; a proxy is needed unless it answers "true". */
	private Request proxyTest(ProxyTestRequest request, String peerIp)
	{
		boolean reached = false;
		try (Socket socket = new Socket())
		{
			socket.connect(new InetSocketAddress(peerIp, request.getPort().intValue()), 5000);
			socket.setSoTimeout(5000);
			Writer writer = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
			writer.write(String.valueOf(request.getMessage()));
			writer.flush();
			reached = "true".equals(new BufferedReader(new InputStreamReader(socket.getInputStream(),
				StandardCharsets.UTF_8)).readLine());
		}
		catch (IOException | RuntimeException e)
		{
			// not reached
		}
		return new ProxyTestResponse(Boolean.valueOf(!reached));
	}

	private Request register(RegisterResourceRequest request) throws Refusal
	{
		session(request.getUid(), request.getSessionId(), request.getPrivateId());
		List<ResourceMapItemTo> map = new ArrayList<ResourceMapItemTo>();
		for (Object o : request.getLocalResourceList())
		{
			ResourceItemTo item = (ResourceItemTo) o;
			Resource resource = new Resource();
			resource.owner = request.getUid();
			resource.service = request.getServiceName();
			resource.ids.setLocalId(item.getLocalId());
			resource.ids.setGlobalId(++lastId);
			resource.fields = item.getFields();
			resources.add(resource);
			map.add(resource.ids);
		}
		return new RegisterResourceResponse(map);
	}

	/** Signed-in owners of the resource with that global id. */
	private Request locate(LocateResourceRequest request) throws Refusal
	{
		session(request.getUid(), request.getSessionId(), request.getPrivateId());
		List<UserTo> owners = new ArrayList<UserTo>();
		for (Resource resource : resources)
		{
			UserTo owner = accounts.get(resource.owner);
			if (resource.service.equals(request.getServiceName()) && resource.ids.getGlobalId().equals(request.getResourceId())
				&& owner.getSessionId().intValue() != 0
				&& (request.getMaxResults() == null || owners.size() < request.getMaxResults().intValue()))
			{
				owners.add(address(owner));
			}
		}
		return new LocateResourceResponse(owners);
	}

	/** Resources of the service whose fields contain every criterion's value. */
	private Request searchResources(SearchResourceRequest request) throws Refusal
	{
		session(request.getUid(), request.getSessionId(), request.getPrivateId());
		EntryTarget query = request.getQuery();
		List<ResourceFieldTo[]> found = new ArrayList<ResourceFieldTo[]>();
		for (Resource resource : resources)
		{
			if (resource.service.equals(request.getServiceName()) && fieldsMatch(resource.fields, query.getCriteria()))
			{
				found.add(resource.fields);
			}
		}
		if (Boolean.TRUE.equals(query.getRnd()))
		{
			Collections.shuffle(found, random);
		}
		int from = Math.min(found.size(), query.getStf() == null ? 0 : query.getStf().intValue());
		int to = query.getMr() == null ? found.size() : Math.min(found.size(), from + query.getMr().intValue());
		return new SearchResourceResponse(new ArrayList<ResourceFieldTo[]>(found.subList(from, to)));
	}

	private static boolean fieldsMatch(ResourceFieldTo[] fields, Collection criteria)
	{
		if (criteria == null)
		{
			return true;
		}
		for (Object o : criteria)
		{
			ResourceQueryCriteriaTo criterion = (ResourceQueryCriteriaTo) o;
			boolean found = false;
			for (ResourceFieldTo field : fields)
			{
				found |= Objects.equals(field.getField(), criterion.getField()) && field.getValue() != null
					&& criterion.getValue() != null && field.getValue().toLowerCase().contains(criterion.getValue().toLowerCase());
			}
			if (!found)
			{
				return false;
			}
		}
		return true;
	}
}
