package qnext.client.audience;

import com.zalrelix.skin.FrameLabel;
import com.zalrelix.skin.InstanceLabel;
import com.zalrelix.skin.InstanceList;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JComponent;
import javax.swing.JPanel;

import qnext.client.server.QnextServer;

/** dummy component which displays help text instead of the target list */
public class AudienceHelpPanel extends JPanel {
  private InstanceLabel helpLabel;
  private InstanceList list;
  private Object[] selfHolder;

  /**
   * construct this component
   * @param app our application
   * @param list the list we're displaying in
   */
  protected AudienceHelpPanel(QnextServer app, InstanceList list) {
    // One-element array holding this panel, so it can be handed straight to setListData as the
    // whole list content.
    selfHolder = new Object[1];
    this.list = list;
    helpLabel = app.skin.utility.createTemplateLabel();
    helpLabel.setText(app.skin.findStringTableEntry("manage.qcast.audience.help"));
    ((FrameLabel)helpLabel.getFrameComponent()).setJustification(2);
    selfHolder[0] = this;
    this.list.addComponentListener(new ComponentAdapter() {
      public void componentResized(ComponentEvent e) {
        // When the list is resized while this panel is its only content, resetting the data makes
        // the list measure the cell again. The panel's height depends on the list width.
        if(AudienceHelpPanel.this.list.getModel().getSize() > 0)
          if(AudienceHelpPanel.this.list.getModel().getElementAt(0) == AudienceHelpPanel.this.selfHolder[0])
            AudienceHelpPanel.this.list.setListData(AudienceHelpPanel.this.selfHolder);
      } // componentResized
    });
    setOpaque(false);
    setLayout(new BorderLayout());
    add(helpLabel);
  } // AudienceHelpPanel

  /**
   * get the preferred size of this object; knows the width of the list but nothing else, so
   * the width returned has no significance; the height is the desired height of the text
   */
  public Dimension getPreferredSize() {
    // The text is wrapped to the list's inner width. For example, a list 300 wide with insets of 5
    // and 5 wraps at 290.
    Rectangle r = list.getBounds();
    Dimension ret;

    Insets i = list.getInsets();
    int wWidth = r.width - i.left - i.right;
    ret = helpLabel.calculateMinimumWidth(wWidth);
    // Width 1 keeps this cell from forcing the list wider; only the height matters.
    ret.width = 1;
    return(ret);
  } // getPreferredSize

  /**
   * convert this object into a Swing JComponent object
   */
  public JComponent toComponent() {
    return(this);
  }

} // AudienceHelpPanel
