package qnext.client.properties;

import com.zalrelix.skin.ApplicationCallback;
import com.zalrelix.skin.InstanceLabel;
import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinDialog;
import com.zalrelix.skin.StatusControl;
import com.zalrelix.utility.Toolbox;

import java.awt.Color;

import qnext.client.server.QnextServer;
import qnext.client.user.Account;

/**
 * The properties window of one user (PEER_PROPERTIES): the profile the server keeps for the
 * user, how the user stands with this account (friend, visitor, banned), the zones shared either
 * way and the open connections. The data is looked up by a PropertyQueryThread, from the disk
 * cache unless a refresh is asked for.
 */
public class PropertyClient implements ApplicationCallback
{
	private QnextServer server;
	private SkinDialog dialog = null;
	private StatusControl statusControl = null;
	private InstanceQuery refreshButton = null;
	private int uid = 0;
	private String name = "";

	public PropertyClient(QnextServer server)
	{
		Skin.validateThread();
		this.server = server;
		try {
			dialog = new SkinDialog(server.skin, this, server.getMainFrame(), "PEER_PROPERTIES", false, null);
			InstanceLabel label = (InstanceLabel)dialog.getSkinContentPane().findComponent("Status", InstanceLabel.class);
			if (label != null)
			{
				statusControl = new StatusControl(label);
				statusControl.registerIdentity(2, "error", server.skin.resolveColor("Status.Error.Color", new Color(0x80, 0, 0)));
			}
			refreshButton = dialog.getSkinContentPane().findComponent("PROP.refresh");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public QnextServer getServer()
	{
		return server;
	}

	/**
	 * Shows the properties of the user uid, known here as name, and looks them up.
	 */
	public void setProperty(int uid, String name)
	{
		Skin.validateThread();
		if (dialog == null)
			return;
		this.uid = uid;
		this.name = (name == null) ? "" : name;
		show(new PropertyData(this, 0));
		dialog.setVisible(true);
		dialog.toFront();
		query(false);
	}

	/**
	 * The user uid is now known as name; the window follows when it shows that user.
	 */
	public void clearProperty(int uid, String name)
	{
		Skin.validateThread();
		if (dialog != null && this.uid == uid && name != null)
		{
			this.name = name;
			setText("PROP.name", name);
		}
	}

	private void query(boolean skipCache)
	{
		if (refreshButton != null)
			refreshButton.getBaseComponent().setEnabled(false);
		new PropertyQueryThread(this, uid, skipCache);
	}

	/**
	 * Shows a progress or error message in the window's status line; any thread may call it.
	 */
	public void setStatus(String text)
	{
		if (statusControl != null)
			statusControl.setStatus(text);
	}

	/**
	 * Called by the query when it ends, with the data found (possibly empty). Data for another
	 * user than the one shown now is dropped.
	 */
	public void complete(final PropertyData data, boolean skipCache, final boolean finished)
	{
		Toolbox.invokeLater(new Runnable() {
			public void run() {
				if (dialog == null || data.acctUID != uid)
					return;
				show(data);
				if (finished && refreshButton != null)
					refreshButton.getBaseComponent().setEnabled(true);
			}
		});
	}

	private void show(PropertyData data)
	{
		dialog.getSkinContentPane().setTitle(name);
		setText("PROP.name", name);
		setText("PROP.username", data.username);
		setText("PROP.uid", Integer.toString(uid));
		setText("PROP.fullname", Account.joinName(data.firstname, data.middlename, data.lastname));
		setText("PROP.email", data.email);
		setText("PROP.gender", data.gender);
		setText("PROP.dob", data.dob);
		setText("PROP.status", data.status);
		setText("PROP.address", data.address);
		setText("PROP.city", data.city);
		setText("PROP.state", data.state);
		setText("PROP.country", data.country);
		setText("PROP.zip", data.zip);
		setText("PROP.home", data.home);
		setText("PROP.business", data.business);
		setText("PROP.cell", data.cell);
		setText("PROP.fax", data.fax);
		setText("PROP.shared.from", join(data.shareFrom.toArray()));
		setText("PROP.shared.with", join(data.shareWith.toArray()));
		setText("PROP.connections", join(data.connects));
		setText("PROP.proxies", join(data.proxy));
	}

	private static String join(Object[] items)
	{
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < items.length; i++)
		{
			if (i > 0)
				text.append(", ");
			text.append(String.valueOf(items[i]));
		}
		return text.toString();
	}

	/**
	 * Fills one label of the window; a label the skin leaves out is skipped.
	 */
	private void setText(String id, String text)
	{
		InstanceQuery query = dialog.getSkinContentPane().findComponent(id, InstanceLabel.class);
		if (query != null)
			((InstanceLabel)query).setText(text == null ? "" : text);
	}

	/**
	 * "refresh" looks the user up again on the server, "close" hides the window.
	 */
	public void parseAction(InstanceQuery query, String[] tokens, int count)
	{
		Skin.validateThread();
		if (count <= 2 || dialog == null)
			return;
		if (tokens[2].equalsIgnoreCase("refresh"))
		{
			if (uid != 0)
				query(true);
		}
		else if (tokens[2].equalsIgnoreCase("close"))
			dialog.setVisible(false);
	}
}
