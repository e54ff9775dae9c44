/*
 * Builds the About dialog from the skin's "ABOUT" layout and fills it in one pass. The constructor
 * calls buildDialog, which sets the version label, attaches the property and version table models
 * with a shared label renderer, and loads a news page into the news panel. show() must come after
 * construction, since it uses the dialog that buildDialog created.
 */
package qnext.client.about;

import com.zalrelix.skin.ApplicationCallback;
import com.zalrelix.skin.InstanceLabel;
import com.zalrelix.skin.InstancePanel;
import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.skin.InstanceScrollPane;
import com.zalrelix.skin.InstanceTable;
import com.zalrelix.skin.InstanceTextPane;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinDialog;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.ListSelectionModel;

import qnext.client.update.ClientJar;
import qnext.client.live.JavaBrowserPanel;
import qnext.client.server.QnextServer;

/**
 * This dialog displays everything about the qnext client.
 */
public class AboutDialog implements ApplicationCallback {
   /**
    * Supplies the skin, main frame, resource loader and URLs that buildDialog needs; set once in
    * the constructor.
    */
   private QnextServer client = null;
   /**
    * Left null until buildDialog creates the SkinDialog; show() relies on it being set.
    */
   private SkinDialog dialog = null;

   /*------------------------------------------------------------------
    CONSTRUCTOR
    ------------------------------------------------------------------*/

   /**
      Constructs an about dialog.
      
      @param client a reference to the qnext client
   */
   public AboutDialog(QnextServer client) {
      // The thread is checked before any skin component is created or touched.
      Skin.validateThread();

      this.client = client;

      try {
         // If buildDialog throws, the trace is printed and construction still completes, so dialog
         // may be null or only partly filled in.
         buildDialog();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }
   
   public void show() {
      Skin.validateThread();

      dialog.setVisible(true);
      // Dispose runs as soon as setVisible returns, releasing the window's resources.
      dialog.dispose();
   }
   
   /**
    * No skin action is handled by this callback.
    */
   public void parseAction(InstanceQuery query, String[] action, int delta) {
   }

   /*------------------------------------------------------------------
    PRIVATE METHODS
    ------------------------------------------------------------------*/

   /**
      Builds the dialog, its tables and the news tab.
   */
   private void buildDialog() throws Exception {
      //
      // Construct the dialog
      //
      dialog = new SkinDialog(client.skin, this, client.getMainFrame(), "ABOUT", true, null);

      //
      // Update the version label
      //
      InstanceLabel label = (InstanceLabel) dialog.getSkinContentPane().findComponent("ABOUT.qnext.version", InstanceLabel.class);
      // Falls back to the localized "not found" text when no qnext.jar entry exists.
      String versionText = client.skin.findStringTableEntry("about.version.not.found");
      ClientJar qnextClientJar = client.resourceLoader.findJar("qnext.jar");
      if (qnextClientJar != null) {
         versionText = qnextClientJar.getVersion().toString();
      }
      // The shown text is the localized prefix, then the version, then the localized beta suffix,
      // joined with no extra spaces.
      label.setText(client.skin.findStringTableEntry("about.qnext.version") + versionText + client.skin.findStringTableEntry("about.beta"));

      //
      // Initialize the property table
      //
      PropertyTableModel proptTableModel = new PropertyTableModel(client);
      // Each table is set up only if the skin defines it; a missing table is skipped without
      // error.
      InstanceTable table = (InstanceTable) dialog.getSkinContentPane().findComponent("ABOUT.properties", InstanceTable.class);
      if (table != null) {
         table.setModel(proptTableModel);
         table.setDefaultRenderer(JLabel.class, new LabelCellRenderer());
         table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      }

      //
      // Initialize the version table
      //
      VersionTableModel tableModel = new VersionTableModel(this, client);
      // The table variable is reused for the second lookup.
      table = (InstanceTable) dialog.getSkinContentPane().findComponent("ABOUT.versions", InstanceTable.class);
      if (table != null) {
         table.setModel(tableModel);
         table.setDefaultRenderer(JLabel.class, new LabelCellRenderer());
         table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

         // Widths come from the table's current size. With a width of 500, the module column gets
         // 500 * 44 / 100 = 220 and the size column 500 * 14 / 100 = 70. Multiplying before
         // dividing keeps integer rounding small.
         int width = table.getSize().width;
         table.getColumn(tableModel.columnNames[VersionTableModel.COLUMN_MODULE]).setPreferredWidth(width * 44 / 100);
         table.getColumn(tableModel.columnNames[VersionTableModel.COLUMN_SIZE]).setPreferredWidth(width * 14 / 100);
      }

      //
      // Load the news into the news tab
      //
      InstanceTextPane editor = (InstanceTextPane) client.skin.utility.createTemplateTextEdit(false, true);
      // The editor is placed in a borderless scroll pane, and the viewport border is then cleared
      // as well.
      InstanceScrollPane scrollPane = client.skin.utility.wrapInScrollPane(editor, "Default.ScrollPane.Borderless");
      scrollPane.setViewportBorder(null);

      // The browser writes its loaded content into the same editor that sits in the scroll pane.
      JavaBrowserPanel browser = new JavaBrowserPanel(client, client.getCommandParser(), editor);

      InstancePanel panel = (InstancePanel) dialog.getSkinContentPane().findComponent("NEWS.panel", InstancePanel.class);
      // BorderLayout lets the scroll pane, added as "Center", fill the whole news panel.
      panel.setLayout(new BorderLayout());
      panel.add("Center", scrollPane);
      // Loads the page whose address the bandwidth reporter returns for the key "URLSU".
      browser.loadURL(client.bandwidthReporter.getUrl("URLSU"));
   }
}
