package qnext.client.audience;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Renders the label cells in the recipients table, giving them the fonts and
 * colors set by the table.
 *  
 */
public class RecipientCellRenderer extends DefaultTableCellRenderer {
	// if this is a JLabel, just match the basic styles
	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column) {
		// Focus is passed as false, so cells never get focus styling. Label values receive the
		// computed font, colors and opacity, because the model supplies its own label.
		Component c = super.getTableCellRendererComponent(table, value,
				isSelected, false, row, column);
		if (value instanceof JLabel) {
			JLabel jl = (JLabel) value;

			// apply basic style
			jl.setFont(c.getFont());
			jl.setBackground(c.getBackground());
			jl.setForeground(c.getForeground());
			jl.setOpaque(c.isOpaque());

			// return
			return jl;
		}
		else
			return c;
	}
}
