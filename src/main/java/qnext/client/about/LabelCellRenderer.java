package qnext.client.about;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

 /**
  * This cell renderer draws JLabel values with the font, colors and opacity
  * of the default renderer component, ignoring selection and focus.
  */
public class LabelCellRenderer extends DefaultTableCellRenderer {
   private JPanel panel = null;

   /*------------------------------------------------------------------
    public
    ------------------------------------------------------------------*/

   /**
    * Returns the component used for drawing the cell.  This method is
    * used to configure the renderer appropriately before drawing.
    *
    * @param table  the <code>JTable</code>
    * @param value  the value of the cell to be rendered.  It is
    *               up to the specific renderer to interpret
    *               and draw the value.  eg. if <code>value</code>
    *               is the string "true", it could be rendered as a
    *               string or it could be rendered as a check
    *               box that is checked.
    * @param row    the row index of the cell being drawn.  When
    *               drawing the header, the value of
    *               <code>row</code> is -1.
    * @param column the column index of the cell being drawn
    */
   @Override
   public Component getTableCellRendererComponent(JTable table, Object value, boolean selected, boolean cellHasFocus, int row, int column) {
      // Passing false for selected and focus makes the default component carry the plain,
      // unselected font and colors, which are then copied onto the label.
      Component component = super.getTableCellRendererComponent(table, value, false, false, row, column);

      // Non-label values, such as the empty string the models return for out-of-range rows, are
      // drawn by the default component.
      if (value instanceof JLabel) {
         JLabel label = (JLabel)value;
         label.setFont(component.getFont());
         label.setBackground(component.getBackground());
         label.setForeground(component.getForeground());
         // Opacity is copied too, so the label paints the copied background exactly when the
         // default renderer would.
         label.setOpaque(component.isOpaque());

         return label;
      } else {
         return component;
      }
   }
}
