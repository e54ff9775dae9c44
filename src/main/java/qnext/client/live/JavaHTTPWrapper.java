/*
 * Live-zone extension that shows a page in a JavaBrowserPanel inside its zone panel, with command
 * links routed to an HTTPCommandParser. setURL records the page address as pendingUrl and, when
 * asked to reload, calls display. display either creates the zone and builds the browser panel on
 * the UI thread, or, when instances already exist, reloads the panel if pendingUrl differs from
 * loadedUrl. The parser must be set before the panel is built, because loadBrowserPanel passes
 * whatever parser is set at that moment.
 */
package qnext.client.live;

import com.zalrelix.utility.Toolbox;

import java.awt.BorderLayout;
import java.util.Hashtable;

import qnext.client.server.QnextServer;
import qnext.gui.SkinnedTabbedPane;
import qnext.services.DefaultLiveZoneExtension;

public class JavaHTTPWrapper extends DefaultLiveZoneExtension
{
  // ======================================================================
  // Fields
  // ======================================================================

  private final String IDENTIFICATION = "QNLIVE.JAVA_HTTP_WRAPPER";

  private String pendingUrl = null;
  private String loadedUrl = null;
  /**
   * Holds the uid passed to setURL, which getURL returns; the page address itself is kept in
   * pendingUrl.
   */
  private String url = null;
  private String title = "";
  /**
   * Suffix that setURL appends to page addresses not starting with jar.
   */
  private String params = "";
  private HTTPCommandParser commandParser;

  private JavaBrowserPanel browserPanel = null;

  // ======================================================================
  // Properties
  // ======================================================================
  public void setParser(HTTPCommandParser commandParser)
  {
    // Only the first parser is kept, and later calls are ignored.
    if (this.commandParser == null)
      this.commandParser = commandParser;
  }

  public String getName()
  {
    return title;
  }

  public String getTitle()
  {
    return title;
  }

  public String getIdentification()
  {
    return IDENTIFICATION;
  }

  public String getURL()
  {
    return url;
  }

  // ======================================================================
  // Methods
  // ======================================================================

  public void initialize(boolean createPanel, Hashtable paramTable)
  {
    api.add(this);
  }

  public void close()
  {
    api.remove(this);
    panel.removeAll();
  }

  public void setParams(String params)
  {
    this.params = params;
  }

  /**
   * Method setURL
   *
   * @param title
   */
	public void setURL(final QnextServer server, String url, String uid, String title, boolean reload, boolean expand)
	{
		if (!url.startsWith("jar"))
			url += this.params;
		this.pendingUrl = url;
		this.url = uid;
		this.title = title;

		if (reload)
		{
			display(server, expand);
		}
		
		// Rename the zone tab.
		SkinnedTabbedPane panel = server.getSettingsModel();
	    // A negative index means the zone panel is not a tab in this pane, so no rename or refresh
	    // happens.
	    int indexOfComponent = panel.indexOfComponent(getZonePanel());
	    if (indexOfComponent >= 0)
	    {
	    	panel.setTitleAt(indexOfComponent, getName());
	    	server.getLiveDialog().requestRefresh(true);
	    }

		// if zone is collapsed, we switch the interface to visible.
		if (expand && server.qnextApp.isCollapsed())
			Toolbox.invokeAndWait(new Runnable()
			{
				public void run()
				{
					// invokeAndWait blocks setURL until the collapse toggle has run on the UI
					// thread.
					server.qnextApp.toggleCollapse();
				}
			});
	}

	private void loadBrowserPanel(final QnextServer server)
	{
		Toolbox.invokeLater(new Runnable()
		{
			public void run()
			{
				// Configure our interface.
				getZonePanel().setLayout(new BorderLayout());

				//Create a new browser panel and pass our parser to it.
		      browserPanel = new JavaBrowserPanel(server, commandParser, null);

				// Add the component.
				getZonePanel().add("Center", browserPanel.getComponent());

				// Load our URL.
				browserPanel.loadURL(pendingUrl);
				// This is set only when the runnable runs, so until then loadedUrl stays null and
				// display does not reload.
				loadedUrl = pendingUrl;
			}
		});
	}

	/**
	 * Method display
	 *
	 * @param server
	 * @param setActive    a boolean
	 */
	public void display(QnextServer server, boolean setActive)
	{
		// A non-empty instance list means the zone already exists, so the existing panel is reused
		// instead of creating another.
		if(api.getInstances(getIdentification()).length > 0)
		{
			// The reload is skipped while loadedUrl is still null, that is, before
			// loadBrowserPanel's runnable has run.
			if(loadedUrl != null &&! loadedUrl.equals(pendingUrl) )
			{ // new url
				browserPanel.loadURL(pendingUrl);
				loadedUrl = pendingUrl;
			}
			api.activate(this);
			api.update();
		}
		else
		{
			api.create(this, null, setActive);

			loadBrowserPanel(server);
		}
	}
}
