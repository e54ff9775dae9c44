/*
 * Holds one account's contact-list view flags and main-window close behaviour as plain fields with
 * defaults. Bean-style accessors read and set them, and a second set of alias methods forwards to
 * those accessors. writeXml writes the fields as a nested options element with a contacts section,
 * which holds a sort child, and a close section. Each value is joined into its line by string
 * concatenation, so booleans appear as true or false and the close action as its integer. Nothing
 * is validated, and only the display label is normalised.
 */
package qnext.client.server;

import com.zalrelix.sax.Utility;

import java.io.IOException;
import java.io.OutputStreamWriter;

/**
 * An account's contact-list display options and what closing the main window does. Kept as
 * Account.displayOptions, written into the account block of config.xml by writeXml and read
 * back by ConfigParser (options/contacts and options/close).
 */
public class ConnectionSettings
{
	/**
	 * Label of the contact-list view last chosen (ContactTreeModel.getLabel).
	 */
	private String display = "";
	private boolean showDetails = true;
	private boolean showOffline = true;
	/**
	 * Shows the contacts that are not IM contacts (email contacts).
	 */
	private boolean showEmail = true;
	private boolean showBanned = false;
	private boolean showEmpty = true;
	private boolean sortByProtocol = false;
	/**
	 * True while the close dialog is shown when the main window closes.
	 */
	private boolean closeShow = true;
	/**
	 * 0 closes the application, 1 minimizes it.
	 */
	private int closeAction = 0;
	private boolean closeWarn = true;
	private boolean closeToTray = false;

	public void setDisplay(String display)
	{
		// A null label is stored as the empty string, so writeXml never passes null to
		// Utility.xmlEncode.
		this.display = display == null ? "" : display;
	}

	public boolean isShowDetails()
	{
		return showDetails;
	}

	public void setShowDetails(boolean showDetails)
	{
		this.showDetails = showDetails;
	}

	public boolean isShowOffline()
	{
		return showOffline;
	}

	public void setShowOffline(boolean showOffline)
	{
		this.showOffline = showOffline;
	}

	public boolean isShowEmail()
	{
		return showEmail;
	}

	public void setShowEmail(boolean showEmail)
	{
		this.showEmail = showEmail;
	}

	public boolean isShowBanned()
	{
		return showBanned;
	}

	public void setShowBanned(boolean showBanned)
	{
		this.showBanned = showBanned;
	}

	public boolean isShowEmpty()
	{
		return showEmpty;
	}

	public void setShowEmpty(boolean showEmpty)
	{
		this.showEmpty = showEmpty;
	}

	public boolean isSortByProtocol()
	{
		return sortByProtocol;
	}

	public void setSortByProtocol(boolean sortByProtocol)
	{
		this.sortByProtocol = sortByProtocol;
	}

	public boolean isCloseDialogSuppressed()
	{
		// The field keeps the shown sense, so this getter and its setter negate it; for example,
		// setCloseDialogSuppressed(true) stores closeShow = false, and writeXml then writes false
		// in the show element.
		return !closeShow;
	}

	public void setCloseDialogSuppressed(boolean suppressed)
	{
		this.closeShow = !suppressed;
	}

	public int getCloseAction()
	{
		return closeAction;
	}

	public void setCloseAction(int closeAction)
	{
		this.closeAction = closeAction;
	}

	public boolean isWarnOnClose()
	{
		return closeWarn;
	}

	public void setWarnOnClose(boolean closeWarn)
	{
		this.closeWarn = closeWarn;
	}

	public boolean isCloseToTray()
	{
		return closeToTray;
	}

	public void setCloseToTray(boolean closeToTray)
	{
		this.closeToTray = closeToTray;
	}

	// The names callers use for the members above.
	public void setLabel(String label) { setDisplay(label); }
	public void setDetails(boolean showDetails) { setShowDetails(showDetails); }
	public boolean showOffline() { return isShowOffline(); }
	public void setOffline(boolean showOffline) { setShowOffline(showOffline); }
	public boolean showEmail() { return isShowEmail(); }
	public void setNonIm(boolean showEmail) { setShowEmail(showEmail); }
	public boolean showBanned() { return isShowBanned(); }
	public void setBan(boolean showBanned) { setShowBanned(showBanned); }
	public void setEmpty(boolean showEmpty) { setShowEmpty(showEmpty); }
	/**
	 * This alias and isSortOffline both read sortByProtocol; neither has a flag of its own.
	 */
	public boolean sortByStatus() { return isSortByProtocol(); }
	public boolean isSortOffline() { return isSortByProtocol(); }
	public void setSortProtocol(boolean sortByProtocol) { setSortByProtocol(sortByProtocol); }
	/**
	 * The two negations cancel: setCloseShow(true) passes suppressed = false, which stores
	 * closeShow = true, so this alias takes the shown sense, not the suppressed one.
	 */
	public void setCloseShow(boolean closeShow) { setCloseDialogSuppressed(!closeShow); }
	public void setCloseWarn(boolean closeWarn) { setWarnOnClose(closeWarn); }

	/**
	 * Writes the options block of the account; the tags are those ConfigParser reads.
	 */
	public void writeXml(QnextServer server, OutputStreamWriter writer, int indent) throws IOException
	{
		// indent++ writes at the current level and then raises it for the children, and each
		// closing tag uses --indent so the level drops first. Traced from 2: options at 2,
		// contacts at 3, its values and sort at 4, protocol at 5, and the closing tags step back
		// through 4, 3 and 2.
		server.writeIndentedLine(writer, indent++, "<options>");
		server.writeIndentedLine(writer, indent++, "<contacts>");
		// Only the label is XML-encoded, since the other values are booleans or an int and their
		// text needs no escaping.
		server.writeIndentedLine(writer, indent, "<display>" + Utility.xmlEncode(display) + "</display>");
		server.writeIndentedLine(writer, indent, "<details>" + showDetails + "</details>");
		server.writeIndentedLine(writer, indent, "<offline>" + showOffline + "</offline>");
		server.writeIndentedLine(writer, indent, "<nonim>" + showEmail + "</nonim>");
		server.writeIndentedLine(writer, indent, "<ban>" + showBanned + "</ban>");
		server.writeIndentedLine(writer, indent, "<empty>" + showEmpty + "</empty>");
		server.writeIndentedLine(writer, indent++, "<sort>");
		server.writeIndentedLine(writer, indent, "<protocol>" + sortByProtocol + "</protocol>");
		server.writeIndentedLine(writer, --indent, "</sort>");
		server.writeIndentedLine(writer, --indent, "</contacts>");
		server.writeIndentedLine(writer, indent++, "<close>");
		server.writeIndentedLine(writer, indent, "<show>" + closeShow + "</show>");
		// Written as the raw int with no range check, so any value given to setCloseAction is
		// written as it stands.
		server.writeIndentedLine(writer, indent, "<action>" + closeAction + "</action>");
		server.writeIndentedLine(writer, indent, "<warn>" + closeWarn + "</warn>");
		server.writeIndentedLine(writer, --indent, "</close>");
		server.writeIndentedLine(writer, --indent, "</options>");
	}
}
