package qnext.client.live;

import com.zalrelix.utility.Toolbox;

import java.awt.event.ActionEvent;
import java.io.File;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JTextPane;
import javax.swing.Timer;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import qnext.client.server.QnextServer;
import qnext.client.url.QNURL;

/**
 * This is an HTML pane: command links go to the parser, and every other link loads in this same
 * pane.
 */
public class JavaBrowserPanel
{
	private QnextServer server;
	private JTextPane browserPane;
	/**
	 * This is compared against clicked links so a re-click of the shown page is ignored; it is
	 * empty until the first load.
	 */
	private String currentUrl = "";
	private HTTPCommandParser commandParser;

	// ========================================================================
	// Constructor
	// ========================================================================
	public JavaBrowserPanel(QnextServer server, HTTPCommandParser commandParser, JTextPane browserPane)
	{
		// If no pane is provided, create our own.
		if (browserPane == null)
			browserPane = new JTextPane();

		this.commandParser = commandParser;
		this.browserPane = browserPane;
		this.server = server;

		browserPane.setContentType("text/html");
		browserPane.setOpaque(false);
		browserPane.setBorder(null);
		browserPane.setEditable(false);
		browserPane.setFocusable(false);

		browserPane.addHyperlinkListener(new HyperlinkListener()
		{
			public void hyperlinkUpdate(HyperlinkEvent e)
			{
				URL url = e.getURL();
				if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED)
				{
					String sURL = url.toExternalForm();

					if(sURL.equalsIgnoreCase(currentUrl))
						return; //ignore the page already shown

					if(!commandParser.processURL(sURL))
					{ //load other links in this pane
						showPage(sURL,true);
					}
				}
			}
		});
	}

	// ========================================================================
	// Interface
	// ========================================================================

	public JComponent getComponent()
	{
		return browserPane;
	}
	
	/**
	 * Method resolveJarUrl
	 *
	 * @param url    a String
	 * @return       a String
	 */
	private String resolveJarUrl(String url)
	{
		// For example, "jar:file:/a/b.jar!/x.html" splits into "a/b.jar", made absolute against
		// the working directory, and the tail "/x.html"; then "%20" becomes a space. Without a
		// '!', substring throws and the original url is returned.
		try
		{
			//cut the jar:
			String jarURL = url.substring(4);

			//if pointing at this jar then expand its path
			if(jarURL.startsWith("file:/") )
			{
				//cut the file:/ part
				jarURL = jarURL.substring(6);

				//break out the jar name and tail
				int i = jarURL.indexOf('!');
				String jarPath = jarURL.substring(0, i);
				String tail = jarURL.substring(i + 1);

				//reassemble the url using the real path
				jarURL = new File(jarPath).getAbsolutePath();
				url = QNURL.getJarURL(jarURL, tail);
				url = Toolbox.replaceAll(url, "%20", " ");
			}
		}
		catch(Throwable t)
		{
			t.printStackTrace();
		}

		return url;
	}
	
	public void loadURL(String value)
	{
		showPage(value,false);
	}

	/**
	 * Inline link loads skip jar resolution and the delayed repaint.
	 */
	private void showPage(String url, boolean inline)
	{
		//resolve htmlpane jar paths
		if(! inline && url.startsWith("jar:") )
		{
			url = resolveJarUrl(url);
		}

		//store the reference
		currentUrl = url;

		//show on the ui thread
		Toolbox.invokeLater(new Runnable()
		{
			public void run()
			{
				try
				{
					//set the value
					browserPane.setPage(currentUrl);

					//causes a repaint event
					if(! inline)
					{
						//fire pane update
						final AbstractAction action = new AbstractAction()
						{
							public void actionPerformed(ActionEvent e)
							{
								browserPane.setBorder(browserPane.getBorder());
								browserPane.repaint();
							}
						};

						//set the delay timer
						Timer timer = new Timer(7000, action);
						timer.setRepeats(false);
						timer.start();
					}
				}
				catch(Throwable t)
				{
					t.printStackTrace();
				}
			}
		});
	}

}
