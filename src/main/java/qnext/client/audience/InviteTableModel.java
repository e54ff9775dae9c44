/*
 * Table model that shows a fixed array of invite targets in two columns: the recipient's display
 * text, taken from the manager dialog's audience panel tooltip, and the qcast's name. Column
 * headers are loaded from the skin's string table when the model is built. Every cell value is
 * returned in one shared JLabel that is rewritten on each getValueAt call, so a renderer must use
 * the label before the next cell is fetched.
 */
package qnext.client.audience;

import javax.swing.JLabel;
import javax.swing.table.AbstractTableModel;

import qnext.client.server.QnextServer;

/**
 * Holds a collection of {@link InviteTarget}s.
 * 
 */
public class InviteTableModel extends AbstractTableModel {
	public static final int COLUMN_NAME = 0;
	public static final int COLUMN_QCAST = 1;
	public static final int COLUMN_EXTRA = 2;

	// for translatable column names
	protected String[] columnNames = new String[2];

	// used to return display values
	private JLabel cellLabel = new JLabel();
	private QnextServer server = null;
	private QcastManagerDialog dialog;

	private InviteTarget[] targets;

	public InviteTableModel(QnextServer server, QcastManagerDialog dialog,
			InviteTarget[] targets) {
		this.server = server;
		this.dialog = dialog;
		this.targets = targets;

		columnNames[COLUMN_NAME] = server.skin
				.findStringTableEntry("invite.table.name");
		columnNames[COLUMN_QCAST] = server.skin
				.findStringTableEntry("invite.table.qcast");
	}

	// defines the number of columns
	public int getColumnCount() {
		// The count comes from the two-entry name array, so COLUMN_EXTRA is never asked for by a
		// table using this model.
		return columnNames.length;
	}

	public Class getColumnClass(int col) {
		return JLabel.class;
	}

	// defines the number of rows
	public int getRowCount() {
		return targets.length;
	}

	// define the column headers
	public String getColumnName(int col) {
		return columnNames[col];
	}

	// defines the cell text
	public Object getValueAt(int rowIndex, int colIndex) {
		// Out-of-range rows yield an empty string instead of an index exception.
		if (rowIndex < 0 || rowIndex >= getRowCount()) return "";

		switch (colIndex) {
		case COLUMN_NAME:
			cellLabel.setText(" "
					+ dialog.getAudiencePanel().getTooltip(
							targets[rowIndex].getNode()));
			return cellLabel;

		case COLUMN_QCAST:
			cellLabel.setText(" " + targets[rowIndex].getQcast().getName());
			return cellLabel;

		default:
			return "";
		}
	}
}
