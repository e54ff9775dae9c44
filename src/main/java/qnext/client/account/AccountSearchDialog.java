/*
 * Shows a search dialog built from the skin's "SEARCH" layout, runs account searches on a worker
 * thread, and lets the user pick one resulting contact. parseAction receives button actions on the
 * thread Skin.validateThread accepts. On "search" it copies the three criterion/value pairs and
 * the exact flag into a SearchThread, which turns them into SearchCriterion objects, calls
 * userSearch, stores the returned EmailContact array in results, then clears the inputs and
 * refreshes the table. SearchResultModel reads results to fill the table. "select" or a double
 * click copies the chosen row into selected and hides the dialog, and show() then disposes it, so
 * callers read the choice through getSelected after show returns.
 */
package qnext.client.account;

import com.zalrelix.skin.ApplicationCallback;
import com.zalrelix.skin.FrameItem;
import com.zalrelix.skin.InstanceButton;
import com.zalrelix.skin.InstanceCheckBox;
import com.zalrelix.skin.InstanceComboBox;
import com.zalrelix.skin.InstanceLabel;
import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.skin.InstanceTable;
import com.zalrelix.skin.InstanceTextField;
import com.zalrelix.skin.SWOP;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinDialog;
import com.zalrelix.skin.StatusControl;
import com.zalrelix.utility.Toolbox;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

import qnext.contact.EmailContact;
import qnext.search.SearchCriterion;
import qnext.client.internal.QNextServerLayer;
import qnext.client.server.QnextServer;

/**
 * Implements the search dialog. This dialog lets the user search for accounts
 * with a given number of criteria.
 */
public final class AccountSearchDialog implements ApplicationCallback
	{
	/**
	 * These indexes match the column positions in SearchResultModel, which has its own copies;
	 * buildDialog and getValueAt use those copies.
	 */
	private static final int UID_COLUMN = 0;
	private static final int EMAIL_COLUMN = 2;
	private static final int FIRST_NAME_COLUMN = 3;
	private static final int MIDDLE_NAME_COLUMN = 4;
	private static final int LAST_NAME_COLUMN = 5;
	private static final int CITY_COLUMN = 6;
	private static final int STATE_COLUMN = 7;
	private static final int COUNTRY_COLUMN = 8;
	/**
	 * A reply containing exactly this many records switches the status text from search.Found to
	 * search.Maximum.
	 */
	private static final int MAX_RESULTS = 40; // the maximum number of accounts
											   // to retrieve
	private SkinDialog dialog = null;
	/**
	 * The QNext client.
	 */
	private QnextServer client;
	/**
	 * Each criterion box pairs with the data field declared after it; SearchThread receives the
	 * selected item of each box and the text of its field as one pair.
	 */
	private InstanceComboBox criteria1Box = null;
	private InstanceTextField data1Field = null;
	private InstanceComboBox criteria2Box = null;
	private InstanceTextField data2Field = null;
	private InstanceComboBox criteria3Box = null;
	private InstanceTextField data3Field = null;
	private InstanceCheckBox exactCheckBox = null;
	private InstanceButton searchButton = null;
	private InstanceButton selectButton = null;
	private InstanceTable resultsTable = null;
	/**
	 * Set by parseAction on the UI thread and cleared by SearchThread at the end of run, so both
	 * threads use it; while it is true, further "search" actions are ignored.
	 */
	private volatile boolean searching = false;
	private StatusControl statusControl = null;
	/**
	 * Starts as an empty array so the table model reports zero rows before any search.
	 * SearchThread replaces it only after a reply with records, and the table model and
	 * acceptSelection both index it by row.
	 */
	private EmailContact[] results = new EmailContact[0];
	/**
	 * Stays null unless acceptSelection runs with a row selected, so getSelected returns null when
	 * the dialog is closed without a choice.
	 */
	private EmailContact selected = null;
	
	/**
	 * Constructs the dialog.
	 * 
	 * @param c
	 *            The QNext client.
	 * @param owner
	 *            The dialog's owner. Must be a JFrame or JDialog.
	 * @param header
	 *            The text placed into the dialog's header label.
	 * @param helpText
	 *            The text placed into the dialog's help label.
	 */
	public AccountSearchDialog(QnextServer c, Object owner, String header, String helpText)
		{
		Skin.validateThread();
		// client must be set before buildDialog, because both SkinDialog construction and
		// SearchResultModel's column-name initializer read client.skin.
		client = c;
		try
			{
			buildDialog(owner, header, helpText);
			}
		catch (Exception ex)
			{
			// Any exception from buildDialog is printed and not rethrown, so the object is still
			// created with only the fields assigned before the failure.
			ex.printStackTrace();
			}
		}
	
	/**
	 * Displays the dialog. The method does not return until the user chooses an
	 * account or closes the dialog.
	 */
	public void show()
		{
		Skin.validateThread();
		dialog.setVisible(true);
		// dispose runs once setVisible returns, so the window is released after a single showing.
		dialog.dispose();
		}
	
	public EmailContact getSelected()
		{
		return selected;
		}
	
	public void parseAction(InstanceQuery iq, String[] p, int n)
		{
		Skin.validateThread();
		// p[2] holds the action name; actions with three or fewer entries are ignored.
		if (n > 2)
			{
			if (p[2].equalsIgnoreCase("search"))
				{
				if (!searching)
					{
					searching = true;
					searchButton.setEnabled(false);
					// The control values are read here on the UI thread and handed to the worker
					// as arguments, so the worker does not read the controls itself.
					Thread t = new SearchThread(criteria1Box.getSelectedItem(),
							data1Field.getText(), criteria2Box.getSelectedItem(),
							data2Field.getText(), criteria3Box.getSelectedItem(),
							data3Field.getText(), exactCheckBox.isSelected());
					t.start();
					}
				}
			else if (p[2].equalsIgnoreCase("select"))
				{
				acceptSelection();
				}
			}
		}
	
	private void buildDialog(Object owner, String header, String helpText) throws Exception
		{
		// Only a JFrame or JDialog owner creates the dialog. Any other owner leaves dialog null,
		// so the findComponent call below throws and the constructor's catch handles it.
		if (owner instanceof JFrame)
			{
			dialog = new SkinDialog(client.skin, this, (JFrame) owner, "SEARCH",
					true, null);
			}
		else if (owner instanceof JDialog)
			{
			dialog = new SkinDialog(client.skin, this, (JDialog) owner, "SEARCH",
					null, true, null);
			}
		InstanceLabel ll = (InstanceLabel) dialog.getSkinContentPane().findComponent(
				"SEARCH.help", InstanceLabel.class);
		InstanceLabel ll2 = (InstanceLabel) dialog.getSkinContentPane().findComponent(
				"SEARCH.header", InstanceLabel.class);
		ll2.setText(header);
		// The skin's help text acts as a template; each "%1" in it is replaced by helpText.
		String s = ll.getText();
		s = Toolbox.replaceAll(s, "%1", helpText);
		ll.setText(s);
		criteria1Box = (InstanceComboBox) dialog.getSkinContentPane().findComponent(
				"SEARCH.criteria1", InstanceComboBox.class);
		data1Field = (InstanceTextField) dialog.getSkinContentPane().findComponent(
				"SEARCH.data1", InstanceTextField.class);
		criteria2Box = (InstanceComboBox) dialog.getSkinContentPane().findComponent(
				"SEARCH.criteria2", InstanceComboBox.class);
		data2Field = (InstanceTextField) dialog.getSkinContentPane().findComponent(
				"SEARCH.data2", InstanceTextField.class);
		criteria3Box = (InstanceComboBox) dialog.getSkinContentPane().findComponent(
				"SEARCH.criteria3", InstanceComboBox.class);
		data3Field = (InstanceTextField) dialog.getSkinContentPane().findComponent(
				"SEARCH.data3", InstanceTextField.class);
		exactCheckBox = (InstanceCheckBox) dialog.getSkinContentPane()
				.findComponent("SEARCH.exact", InstanceCheckBox.class);
		searchButton = (InstanceButton) dialog.getSkinContentPane().findComponent(
				"SEARCH.search", InstanceButton.class);
		selectButton = (InstanceButton) dialog.getSkinContentPane().findComponent(
				"SEARCH.select", InstanceButton.class);
		// Select starts disabled; the selection listener below enables it only once a row is
		// selected and results is non-empty.
		selectButton.setEnabled(false);
		resultsTable = (InstanceTable) dialog.getSkinContentPane().findComponent(
				"SEARCH.results", InstanceTable.class);
		resultsTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		resultsTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		// Every model column reports JLabel.class, so this renderer draws every cell.
		resultsTable.setDefaultRenderer(JLabel.class, new SearchResultRenderer());
		resultsTable.addMouseListener(new MouseAdapter()
			{
			public void mouseClicked(MouseEvent mEvt)
				{
				handleMouseClick(mEvt);
				}
			});
		SearchResultModel model = new SearchResultModel();
		resultsTable.setModel(model);
		// Columns are found by their header text, which comes from the string table entries in
		// SearchResultModel.columnNames.
		resultsTable.getColumn(model.columnNames[AccountSearchDialog.SearchResultModel.UID_COLUMN])
				.setPreferredWidth(65);
		resultsTable.getColumn(model.columnNames[AccountSearchDialog.SearchResultModel.USERNAME_COLUMN])
				.setPreferredWidth(90);
		resultsTable.getColumn(model.columnNames[AccountSearchDialog.SearchResultModel.EMAIL_COLUMN])
				.setPreferredWidth(140);
		resultsTable.getColumn(model.columnNames[AccountSearchDialog.SearchResultModel.FIRST_NAME_COLUMN])
				.setPreferredWidth(80);
		resultsTable.getColumn(model.columnNames[AccountSearchDialog.SearchResultModel.MIDDLE_NAME_COLUMN])
				.setPreferredWidth(80);
		resultsTable.getColumn(model.columnNames[AccountSearchDialog.SearchResultModel.LAST_NAME_COLUMN])
				.setPreferredWidth(80);
		resultsTable.getColumn(model.columnNames[AccountSearchDialog.SearchResultModel.CITY_COLUMN])
				.setPreferredWidth(80);
		resultsTable.getColumn(model.columnNames[AccountSearchDialog.SearchResultModel.STATE_COLUMN])
				.setPreferredWidth(80);
		resultsTable.getColumn(model.columnNames[AccountSearchDialog.SearchResultModel.COUNTRY_COLUMN])
				.setPreferredWidth(80);
		resultsTable.changeSelection(0, 0, false, false);
		resultsTable.getSelectionModel().addListSelectionListener(
				new ListSelectionListener()
					{
					public void valueChanged(ListSelectionEvent lse)
						{
						int n = resultsTable.getSelectedRow();
						// Checking results.length as well as the row keeps Select disabled while
						// the table is empty.
						selectButton.setEnabled(n >= 0 && results.length > 0);
						}
					});
		InstanceLabel label = (InstanceLabel) dialog.getSkinContentPane()
				.findComponent("Status", InstanceLabel.class);
		statusControl = new StatusControl(label);
		// The skin may override the error colour, with dark red as the fallback. Identity 2 is the
		// one setStatus uses for timed messages, so those messages appear in this colour.
		Color c = client.skin.resolveColor("Status.Error.Color", new Color(128, 0,
				0));
		statusControl.registerIdentity(2, "error", c);
		data1Field.requestFocusInWindow();
		}
	
	private void setStatus(String message, boolean timed)
		{
		if (timed)
			{
			// The steady status is set to an empty string before the timed message is posted,
			// replacing an earlier untimed message such as search.Searching.
			statusControl.setStatus("");
			statusControl.setTimedStatus(2, message);
			}
		else
			{
			statusControl.setStatus(message);
			}
		}
	
	private void clearFields()
		{
		// clearFields is called from SearchThread, so the control updates are packaged into a
		// Runnable handed to Toolbox.invokeAndWait instead of being made directly on the worker.
		Toolbox.invokeAndWait(new Runnable()
			{
			public void run()
				{
				// Every box returns to its first entry and every field is emptied, even after a
				// failed search or one with no criteria.
				criteria1Box.setSelectedIndex(0);
				criteria2Box.setSelectedIndex(0);
				criteria3Box.setSelectedIndex(0);
				data1Field.setText("");
				data2Field.setText("");
				data3Field.setText("");
				data1Field.requestFocusInWindow();
				// A TableModelEvent built from only the model marks all rows as changed, so the
				// table re-reads its row count and cells from results.
				TableModelEvent event = new TableModelEvent(resultsTable.getModel());
				resultsTable.tableChanged(event);
				}
			});
		}
	
	private void acceptSelection()
		{
		Skin.validateThread();
		// The selected row index is used directly as an index into results, the same mapping
		// getValueAt uses. With no selection the index is -1, nothing happens, and the dialog
		// stays open.
		int n = resultsTable.getSelectedRow();
		if (n >= 0)
			{
			selected = results[n];
			dialog.setVisible(false);
			}
		}
	
	private void handleMouseClick(MouseEvent e)
		{
		// Only a left-button double click accepts; single clicks just change the selection.
		if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 2)
			{
			acceptSelection();
			}
		}
	
	private class SearchThread extends Thread
		{
		FrameItem item1;
		FrameItem item2;
		FrameItem item3;
		String value1;
		String value2;
		String value3;
		boolean exactMatch;
		
		private SearchThread(Object criterion1, String value1,
				Object criterion2, String value2, Object criterion3, String value3,
				boolean exactMatch)
			{
			setName("Search account worker thread");
			// The combo box entries are cast to FrameItem; their getValue later decides the
			// condition code in buildCriterion.
			item1 = (FrameItem) criterion1;
			item2 = (FrameItem) criterion2;
			item3 = (FrameItem) criterion3;
			this.value1 = value1;
			this.value2 = value2;
			this.value3 = value3;
			this.exactMatch = exactMatch;
			}
		
		/**
		 * Returns null, which skips the pair, when the value is null or empty, the item is null,
		 * or the item's value is negative. For example, item value 3 with the text "smith" gives
		 * condition code 5, while value 1 or any value above 8 keeps the default 1. An exact match
		 * passes 1 as the third argument; otherwise it passes 2.
		 */
		private SearchCriterion buildCriterion(FrameItem item, String value)
			{
			if (value == null)
				return null;
			if (value.length() == 0)
				return null;
			if (item == null)
				return null;
			if (item.getValue() < 0)
				return null;
			// map the selected combo box entry to the server's condition code
			int ni = 1;
			switch (item.getValue())
				{
				case 0:
					ni = 2;
					break;
				case 2:
					ni = 3;
					break;
				case 3:
					ni = 5;
					break;
				case 4:
					ni = 4;
					break;
				case 5:
					ni = 6;
					break;
				case 6:
					ni = 9;
					break;
				case 7:
					ni = 11;
					break;
				case 8:
					ni = 10;
					break;
				}
			int exact = 2;
			if (exactMatch)
				exact = 1;
			SearchCriterion sc = new SearchCriterion(
					value, ni, exact, 1);
			return sc;
			}
		
		public void run()
			{
			try
				{
				SearchCriterion sc1 = buildCriterion(item1, value1);
				SearchCriterion sc2 = buildCriterion(item2, value2);
				SearchCriterion sc3 = buildCriterion(item3, value3);
				// Criteria are counted first so the array passed to userSearch holds only the
				// filled ones, in order. For example, with only the second and third pairs filled,
				// scm has length 2 and holds sc2 then sc3.
				int count = 0;
				if (sc1 != null)
					count++;
				if (sc2 != null)
					count++;
				if (sc3 != null)
					count++;
				// With nothing to search, a timed search.No_search message is shown. The finally
				// block still clears the inputs and resets the flag, and results keeps the
				// previous rows.
				if (count == 0)
					{
					setStatus(client.skin.findStringTableEntry("search.No_search"),
							true);
					return;
					}
				SearchCriterion scm[] = new SearchCriterion[count];
				count = 0;
				if (sc1 != null)
					scm[count++] = sc1;
				if (sc2 != null)
					scm[count++] = sc2;
				if (sc3 != null)
					scm[count++] = sc3;
				setStatus(client.skin.findStringTableEntry("search.Searching"), false);
				EmailContact[] records = null;
				QNextServerLayer.ServerResponse sr = client.serverLayer.userSearch(scm);
				// Error code 1 is treated as success. On any other code, or on success with null
				// data, the server's error string is shown as a timed message and results is left
				// unchanged.
				if (sr.getErrorCode() == 1)
					{
					records = (EmailContact[]) sr.getServerData();
					}
				if (records == null)
					{
					setStatus(sr.getErrorString(), true);
					return;
					}
				// The count replaces %1, so 12 records yields search.Found with "12" and 40
				// records yields search.Maximum with "40".
				String r = client.skin.findStringTableEntry("search.Found");
				if (records.length == MAX_RESULTS)
					r = client.skin.findStringTableEntry("search.Maximum");
				r = Toolbox.replaceAll(r, "%1", Integer.toString(records.length));
				setStatus(r, false);
				// An empty reply also replaces the previous results.
				results = records;
				}
			finally
				{
				// results has been assigned before this point, so the table refresh inside
				// clearFields shows the new rows. The flag is reset before the button is re-enabled.
				clearFields();
				searching = false;
				SWOP swop = new SWOP(2, searchButton, Boolean.TRUE,
						true);
				swop.go();
				}
			}
		}
	
	/**
	 * Used by the renderer to display results on the results table.
	 */
	public class SearchResultRenderer extends DefaultTableCellRenderer
		{
		public Component getTableCellRendererComponent(
				JTable table,
				Object value,
				boolean isSelected,
				boolean hasFocus,
				int row,
				int column)
			{
			// Passing false for isSelected and hasFocus makes the base component supply unselected
			// colours; the selection colours are then applied to the label below.
			Component c = super.getTableCellRendererComponent(table, value, false,
					false, row, column);
			// getValueAt returns a JLabel for filled cells and "" otherwise; the "" case falls
			// through to the base component.
			if (value instanceof JLabel)
				{
				JLabel lb = (JLabel) value;
				lb.setFont(c.getFont());
				lb.setOpaque(c.isOpaque());
				if (isSelected)
					{
					lb.setBackground(resultsTable.getSelectionBackground());
					lb.setForeground(resultsTable.getSelectionForeground());
					}
				else
					{
					lb.setBackground(c.getBackground());
					lb.setForeground(c.getForeground());
					}
				return lb;
				}
			else
				return c;
			}
		}

	/**
	 * The table model for the results table. This model is NOT editable.
	 */
	public class SearchResultModel extends AbstractTableModel
		{
		public static final int UID_COLUMN = 0;
		public static final int USERNAME_COLUMN = 1;
		public static final int EMAIL_COLUMN = 2;
		public static final int FIRST_NAME_COLUMN = 3;
		public static final int MIDDLE_NAME_COLUMN = 4;
		public static final int LAST_NAME_COLUMN = 5;
		public static final int CITY_COLUMN = 6;
		public static final int STATE_COLUMN = 7;
		public static final int COUNTRY_COLUMN = 8;

		/**
		 * Built when buildDialog creates the model, from skin string table entries; these header
		 * texts are also the keys buildDialog uses to find each column.
		 */
		protected String[] columnNames = new String[] {
			client.skin.findStringTableEntry("search.results.UID"),
			client.skin.findStringTableEntry("search.results.Username"),
			client.skin.findStringTableEntry("search.results.Email"),
			client.skin.findStringTableEntry("search.results.First"),
			client.skin.findStringTableEntry("search.results.Middle"),
			client.skin.findStringTableEntry("search.results.Last"),
			client.skin.findStringTableEntry("search.results.City"),
			client.skin.findStringTableEntry("search.results.State"),
			client.skin.findStringTableEntry("search.results.Country") };
		/**
		 * These two labels are shared by all cells. Each getValueAt call overwrites the text of
		 * one of them and returns that same object, so a returned label holds its value only until
		 * the next call.
		 */
		private JLabel uidLabel = new JLabel("", SwingConstants.CENTER);
		private JLabel textLabel = new JLabel();

		public int getColumnCount()
			{
			return columnNames.length;
			}

		public Class getColumnClass(int colIndex)
			{
			return JLabel.class;
			}

		public int getRowCount()
			{
			return results.length;
			}

		public String getColumnName(int col)
			{
			return columnNames[col];
			}

		public Object getValueAt(int rowIndex, int columnIndex)
			{
			// Out-of-range rows return an empty string, which the renderer draws with its base
			// component.
			if (rowIndex < 0 || rowIndex >= results.length)
				return "";
			EmailContact record = results[rowIndex];
			switch (columnIndex)
				{
				case UID_COLUMN:
					{
					uidLabel.setText(record.getUid());
					return uidLabel;
					}
				case USERNAME_COLUMN:
					{
					// Every text column is prefixed with a single space.
					textLabel.setText(" " + record.getUsername());
					return textLabel;
					}
				case EMAIL_COLUMN:
					{
					// The email is shown only when getEmailVisibility returns "1"; otherwise the
					// cell holds a single space.
					if (record.getEmailVisibility().equals("1"))
						textLabel.setText(" " + record.getEmail());
					else
						textLabel.setText(" ");
					return textLabel;
					}
				case FIRST_NAME_COLUMN:
					{
					textLabel.setText(" " + record.getFirstName());
					return textLabel;
					}
				case MIDDLE_NAME_COLUMN:
					{
					textLabel.setText(" " + record.getMiddleName());
					return textLabel;
					}
				case LAST_NAME_COLUMN:
					{
					textLabel.setText(" " + record.getLastName());
					return textLabel;
					}
				case CITY_COLUMN:
					{
					textLabel.setText(" " + record.getCity());
					return textLabel;
					}
				case STATE_COLUMN:
					{
					textLabel.setText(" " + record.getState());
					return textLabel;
					}
				case COUNTRY_COLUMN:
					{
					textLabel.setText(" " + record.getCountry());
					return textLabel;
					}
				default:
					{
					return "";
					}
				}
			}
		}
	}
