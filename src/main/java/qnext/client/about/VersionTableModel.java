package qnext.client.about;

import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;

import qnext.client.update.ClientJar;
import qnext.client.server.QnextServer;

/**
 * This table model provides the versions table data for the about dialog.
 */
public class VersionTableModel extends AbstractTableModel {
   public static final int COLUMN_MODULE = 0;
   public static final int COLUMN_SIZE = 1;
   public static final int COLUMN_VERSION = 2;
   public static final int COLUMN_COUNT = 3;

   /**
    * These are localized names indexed by the COLUMN_ constants. COLUMN_COUNT must stay one past
    * the last index. AboutDialog reads this array to find columns by name.
    */
   protected String[] columnNames = new String[COLUMN_COUNT];
   /**
    * One label is reused for every cell. The module and version columns share versionLabel, so a
    * returned label holds its text only until the next getValueAt call.
    */
   private JLabel sizeLabel = new JLabel("", SwingConstants.RIGHT);
   private JLabel versionLabel = new JLabel();
   private QnextServer client = null;
   private AboutDialog dialog = null;

   /*------------------------------------------------------------------
    CONSTRUCTOR
    ------------------------------------------------------------------*/

   /**
    * Constructs a version table model.
    */
   public VersionTableModel(AboutDialog dialog, QnextServer client) {
      this.dialog = dialog;
      this.client = client;
      columnNames[COLUMN_MODULE] = client.skin.findStringTableEntry("about.table.module");
      columnNames[COLUMN_SIZE] = client.skin.findStringTableEntry("about.table.size");
      columnNames[COLUMN_VERSION] = client.skin.findStringTableEntry("about.table.version");
   }

   /*------------------------------------------------------------------
    METHODS
    ------------------------------------------------------------------*/

   /**
    * Retrieve the number of columns in the table.
    */
   public int getColumnCount() {
      return columnNames.length;
   }

   /**
    * Retrieve the class type for a specified column.
    * 
    * @param column the column index
    */
   @Override
   public Class getColumnClass(int column) {
      return JLabel.class;
   }

   /**
    * Retrieve the number of rows in the table.
    */
   public int getRowCount() {
      // The row count is read from the resource loader on every call rather than cached.
      return client.resourceLoader.size();
   }

   /**
    * Returns the name of this table's column at the specified index.
    * 
    * @param column the index of the column to get the name of
    */
   @Override
   public String getColumnName(int column) {
      return columnNames[column];
   }

   /**
    * Returns the value for a cell in the table.
    * 
    * @param row the row containing the table cell
    * @param column the column containing the table cell
    */
   public Object getValueAt(int row, int column) {
      //
      // Make sure row is in range
      //
      if (row < 0 || row >= client.resourceLoader.size()) {
         // Out-of-range rows get a plain string, which LabelCellRenderer hands to the default
         // renderer.
         return "";
      }

      //
      // Get the module information
      //
      ClientJar clientJar = client.resourceLoader.getEntry(row);

      //
      // Return the value for the requested column
      //
      switch (column) {
         case COLUMN_MODULE:
            versionLabel.setText(" " + clientJar.getName());
            return versionLabel;

         case COLUMN_SIZE:
            // Sizes below 1024 show as bytes, larger ones as kilobytes rounded to nearest: 1535
            // gives (1535+512)/1024 = 1 ("1k"), while 1536 gives "2k". The trailing space pads the
            // right-aligned label.
            if (clientJar.getSize() < 1024) {
               sizeLabel.setText(Long.toString(clientJar.getSize()) + " ");
            } else {
               long size = (clientJar.getSize() + 512) / 1024;
               sizeLabel.setText(Long.toString(size) + "k ");
            }

            return sizeLabel;

         case COLUMN_VERSION:
            versionLabel.setText(" " + clientJar.getVersion());
            return versionLabel;

         default:
            // Column indexes outside the three defined columns show this placeholder.
            return "???";
      }
   }
}
