package qnext.client.about;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;

import javax.swing.JLabel;
import javax.swing.table.AbstractTableModel;

import qnext.client.server.QnextServer;

/**
 * This table model provides the property table data for the about dialog.
 */
public class PropertyTableModel extends AbstractTableModel {
   public static final int COLUMN_PROPERTY = 0;
   public static final int COLUMN_VALUE = 1;
   public static final int COLUMN_COUNT = 2;

   protected String[] columnNames = new String[COLUMN_COUNT];
   /**
    * A single label is shared by both columns and reused for every row.
    */
   private JLabel valueLabel = new JLabel();
   /**
    * This is a sorted snapshot of the property names taken at construction; properties added later
    * never appear.
    */
   String[] propertyNames = null;

   /*------------------------------------------------------------------
    CONSTRUCTOR
    ------------------------------------------------------------------*/

   /**
    * Constructs a property table model.
    */
   public PropertyTableModel(QnextServer client) {
      //
      // Setup the localized column names
      //
      columnNames[COLUMN_PROPERTY] = client.skin.findStringTableEntry("about.table.property");
      columnNames[COLUMN_VALUE] = client.skin.findStringTableEntry("about.table.value");

      //
      // Get all the properties, except the ones whose
      // names start with jbuddy.
      //
      ArrayList propertyNameList = new ArrayList();
      Enumeration names = System.getProperties().propertyNames();
      while (names.hasMoreElements()) {
         String propertyName = (String)names.nextElement();
         // The filter is case-insensitive, so "JBuddy.x" is excluded as well. The lowercasing uses
         // the default locale.
         if (!propertyName.toLowerCase().startsWith("jbuddy")) {
            propertyNameList.add(propertyName);
         }
      }

      //
      // Sort the array
      //
      propertyNames = new String[propertyNameList.size()];
      propertyNameList.toArray(propertyNames);
      // This is natural String order, which is case-sensitive, so names starting with uppercase
      // letters sort before lowercase ones.
      Arrays.sort(propertyNames);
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
      return propertyNames.length;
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
      if (row < 0 || row >= propertyNames.length) {
         return "";
      }

      //
      // Return the value for the requested column
      //
      switch (column) {
         case COLUMN_PROPERTY:
            valueLabel.setText(" " + propertyNames[row]);
            return valueLabel;

         case COLUMN_VALUE:
            // The value is read live on each paint. A property removed since construction shows as
            // " null".
            valueLabel.setText(" " + System.getProperty(propertyNames[row]));
            return valueLabel;

         default:
            return "???";
      }
   }
}
