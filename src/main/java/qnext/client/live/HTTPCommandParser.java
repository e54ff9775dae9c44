package qnext.client.live;

import com.zalrelix.utility.Toolbox;

import java.awt.Window;
import java.util.Hashtable;
import java.util.StringTokenizer;

import qnext.client.server.QnextServer;
import qnext.client.url.QNURL;
import qnext.client.user.PeerNode;
import qnext.wizard.newzone.NewZoneWizard;

//======================================================================
//HTTP COMMAND PROCESSOR
//======================================================================
public final class HTTPCommandParser
{
  /**
   * The prefix test in isCommandURL is case-sensitive, while the command names below are compared
   * ignoring case.
   */
  protected final static String QNEXT_PROTOCOL = "http://qncmd/";
	private static final String ZONE_TO_CMD = "zoneto";
		/**
		 * Parameter names are looked up in lower case because parseParams lowercases every decoded
		 * name, so UID=5 is still found.
		 */
		private static final String UID_PARAM = "uid";
		private static final String NAME_PARAM = "name";
	private static final String ADD_USER_CMD = "adduser";
	private static final String FEEDBACK_CMD = "feedback";
	/**
	 * The type parameter of this command picks the service that startCreateZone preselects in the
	 * wizard.
	 */
	private static final String START_CREATE_ZONE_CMD = "startcreatezone";
		private static final String TYPE_PARAM = "type";
	private static final String OPEN_BROWSER_CMD = "openbrowser";
			private static final String TARGET_PARAM = "target";

  private QnextServer server;

  public HTTPCommandParser(QnextServer server)
  {
    this.server = server;
  }

  private void createZone(Hashtable params)
  {
    //extract params
    int uid = Integer.parseInt(getParam(params, UID_PARAM));
    String zone = getParam(params, NAME_PARAM);

    //format an address
    String address = "qn://" + uid + "/" + zone;

    //navigate to the new address
    server.getLiveDialog().openUrlHere(address);
  }

  /**
   * Opens the main user tree's dialog with no preselected node and no owner window; the parameters
   * are not read.
   */
  private void addUser(Hashtable params)
	{
		//select the userlist on the AWT thread
		Toolbox.invokeLater(new Runnable()
		{
			public void run()
			{
				//use the main userlist to select users and groups
				server.qnextApp.getUserTree().showDialog((PeerNode) null, (Window) null);
			}
		});
	}

  /**
   * Runs a main-menu command on the UI thread; the parameters are not read.
   */
  private void showFeedback(Hashtable params)
	{
		//fire the feedback menu item on the AWT thread
		Toolbox.invokeLater(new Runnable()
		{
			public void run()
			{
				server.qnextApp.getMainMenu().handleCommand(303, null);
			}
		});
	}

	/**
	 * Maps the type parameter, a jar file name compared ignoring case, to a service id and opens
	 * the new-zone wizard with that id selected. A missing or unrecognised type leaves the id
	 * null, and native.jar and gtc.jar map to the same id.
	 */
	private void startCreateZone(Hashtable params)
	{
		//find the selected service
		String type = getParam(params, TYPE_PARAM);
		String serviceID = null;
		if(type != null)
		{
			if(type.equalsIgnoreCase("backgammon.jar"))
			{
				serviceID = "PLBACKGAMMONSRV";
			}
			else if(type.equalsIgnoreCase("checkers.jar"))
			{
				serviceID = "PLCHECKSRV";
			}
			else if(type.equalsIgnoreCase("chess.jar"))
			{
				serviceID = "PLCHESSSRV";
			}
			else if(type.equalsIgnoreCase("filetransfer.jar"))
			{
				serviceID = "PLFTSRV";
			}
			else if(type.equalsIgnoreCase("go.jar"))
			{
				serviceID = "PLGOSRV";
			}
			else if(type.equalsIgnoreCase("irc.jar"))
			{
				serviceID = "PLIRCSRV";
			}
			else if(type.equalsIgnoreCase("jukebox.jar"))
			{
				serviceID = "PLJBSRV";
			}
			else if(type.equalsIgnoreCase("native.jar"))
			{
				serviceID = "PLCHTSRV";
			}
			else if(type.equalsIgnoreCase("photo.jar"))
			{
				serviceID = "PLPHTSRV";
			}
			else if(type.equalsIgnoreCase("poker.jar"))
			{
				serviceID = "PLPOKERSRV";
			}
			else if(type.equalsIgnoreCase("gtc.jar"))
			{
				serviceID = "PLCHTSRV";
			}
		}
		// The copy is final because the anonymous Runnable below can only capture final locals.
		final String serviceID2 = serviceID;

		//open the wizard with the correct service selected on the AWT thread
		Toolbox.invokeLater(new Runnable()
		{
			public void run()
			{
				//display the wizard
				NewZoneWizard wiz = new NewZoneWizard(server, server.skin, server.getMainFrame(), null, serviceID2);
				wiz.showDialog();
			}
		});
	}

	private void openBrowser(Hashtable params)
	{
		String target = getParam(params, TARGET_PARAM);
		if(isWebAddress(target))
			server.nativeLink.activateBrowser(target);
	}

	private boolean isWebAddress(String target)
	{
		if(target == null)
			return false;

		String lower = target.toLowerCase();
		return lower.startsWith("http://") || lower.startsWith("https://");
	}

  /**
   * Unknown command names fall through with no effect. A null cmd throws a NullPointerException,
   * which the catch below prints.
   */
  public void processCommand(String cmd, Hashtable params)
	{
		try
		{
			//execute the command
			if(cmd.equalsIgnoreCase(ZONE_TO_CMD) )
				createZone(params);
			else if(cmd.equalsIgnoreCase(ADD_USER_CMD) )
				addUser(params);
			else if(cmd.equalsIgnoreCase(START_CREATE_ZONE_CMD) )
				startCreateZone(params);
			else if(cmd.equalsIgnoreCase(FEEDBACK_CMD) )
				showFeedback(params);
			else if(cmd.equalsIgnoreCase(OPEN_BROWSER_CMD) )
				openBrowser(params);
		}
		catch(Throwable t)
		{
			t.printStackTrace();
		}
	}

	/**
	 * Returns null when the parameter is absent.
	 */
	private String getParam(Hashtable ps, String p)
	{
		return (String) ps.get(p);
	}

	/**
	 * Splits the list on '&' and each token at its first '='. Names are decoded and lowercased,
	 * while values are only decoded; for example, UID=5&Name=x gives uid->5 and name->x. Empty
	 * tokens between repeated '&' are skipped, and an empty list gives an empty table. A later
	 * duplicate name replaces an earlier one, and a token without '=' makes substring throw, which
	 * ends the whole parse.
	 */
	private Hashtable parseParams(String paramList)
	{
		Hashtable params = new Hashtable();

		//break out the params
		StringTokenizer st = new StringTokenizer(paramList, "&");
		while(st.hasMoreTokens() )
		{
			String token = st.nextToken();

			//break out the name and value
			int i = token.indexOf("=");
			String name = token.substring(0, i);
			String value = token.substring(i + 1);

			params.put(QNURL.paramDecode(name).toLowerCase(), QNURL.paramDecode(value) );
		}
		return params;
	}

  public boolean isCommandURL(String url)
	{
		return url.startsWith(QNEXT_PROTOCOL);
	}

	/**
	 * Method processExternal
	 *
	 * @param url    a String
	 */
	public void processExternal(String url)
	{
		// Hands the URL unchanged to the native browser link.
		server.nativeLink.activateBrowser(url);
	}

  public boolean processURL(String url)
	{
		if(! isCommandURL(url) )
			return false;

		try
		{
			//cut the QNEXT_PROTOCOL
			String command = url.substring(QNEXT_PROTOCOL.length() );

			//cut the ? marker
			int i = command.indexOf("?");
			if(i < 0)
			{ //no params
				processCommand(command, parseParams("") );
			}
			else
			{ //has params
				processCommand(command.substring(0, i), parseParams(command.substring(i + 1) ) );
			}
		}
		catch(Throwable t)
		{
			t.printStackTrace();
		}

		return true;
	}
}
