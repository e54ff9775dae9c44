package qnext.gui.contacts;

import com.zalrelix.skin.InstanceComboBox;
import com.zalrelix.skin.SkinWindow;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.MatteBorder;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import qnext.client.server.QnextServer;
import qnext.client.user.Account;

/**
 	Implement unique behavior for account state
 	status combobox.
 	<p>
 */
public final class StatusComboController implements MouseListener, KeyListener, FocusListener,
        PopupMenuListener {

    /**
     * editing is true between startEditing and stopEditing. hovered follows the mouse over the
     * combo and its editor.
     */
    private QnextServer owner;
    private InstanceComboBox comboBox;
    private boolean editing = false;
    private boolean hovered = false;
    
    /**
         Default constructor.
		 @param window Window containing target combobox.
		 @param owner Client owning window.
		 @param comboBox Target combobox.
	 */
    public StatusComboController(QnextServer owner, SkinWindow window, InstanceComboBox comboBox) {
        this.owner = owner;
        this.comboBox = comboBox;
        
        // Focus-coloured edge on the top, left and bottom only. The inner border adds one pixel of
        // padding at the top and left.
        MatteBorder border = BorderFactory.createMatteBorder(1, 1, 1, 0, owner.skin.getFocusColor());
        Border inner = BorderFactory.createEmptyBorder(1, 1, 0, 0);
        
        comboBox.setOpaque(false);
        comboBox.setEditable(false);
        
        comboBox.addMouseListener(this);
        comboBox.addPopupMenuListener(this);
        
        JTextField text = (JTextField)comboBox.getEditor().getEditorComponent();
        text.setBorder(BorderFactory.createCompoundBorder(border, inner));
        
        text.addKeyListener(this);
        text.addFocusListener(this);
        text.setFont(comboBox.getFont());
        text.setForeground(comboBox.getForeground());
        text.setSelectedTextColor(comboBox.getForeground());
        text.addMouseListener(this);
                
        // The combo, its button and its editor stay unfocusable until editing starts.
        setEditorFocusable(false);
    }
    
    /**
     * Rebuilds the list from the account history, skipping null or empty entries and the "enter
     * status" prompt. While editing, the selection is left alone so typed text survives.
     */
    protected void refreshItems() {
    	Account account = owner.getAccountManager().getAccount();
        comboBox.removeAllItems();        
        String[] entries = account.getHistory();
        String enter = owner.skin.findStringTableEntry("account.status.enter");
        
        for (int i = 0; i < entries.length; i++) {
            if (entries[i] != null && entries[i].length() > 0 && !enter.equals(entries[i])) {
                comboBox.addItem(entries[i]);
            }
        }

        if (!editing) {
            if (account.getStatusMessage().length() != 0) {
                // With a status message set, the first history entry is selected and shown as the
                // tooltip.
                comboBox.setSelectedItem(entries[0]);
                comboBox.setToolTipText(entries[0]);
            } else {
                // The prompt is not in the item list. A non-editable JComboBox ignores
                // setSelectedItem for values outside its model, so the combo is briefly made
                // editable to show it.
                comboBox.setEditable(true);
                comboBox.setSelectedItem(enter);
                comboBox.setEditable(false);
                comboBox.setToolTipText(enter);
            }
        }
    }
    /**
     * Focusability of the combo, its arrow button and the editor text field always changes
     * together.
     */
    private void setEditorFocusable(boolean focusable) {
        comboBox.setFocusable(focusable);
        comboBox.getButton().setFocusable(focusable);
        
        JTextField text = (JTextField)comboBox.getEditor().getEditorComponent();
        text.setFocusable(focusable);        
    }
    
    /**
     * Does nothing unless editing. Rollover is restored to the current hover state. The editor
     * text is reset to the account's status message, which drops any uncommitted typing.
     */
    private void stopEditing() {
        if (editing) {
            comboBox.hidePopup();
            comboBox.setEditable(false);
            comboBox.lockButtonRollover(false);
            editing = false;
            comboBox.setRollover(hovered);
            setEditorFocusable(false);
            String current = owner.getAccountManager().getAccount().getStatusMessage();
            ((JTextField)comboBox.getEditor().getEditorComponent()).setText(current);
            ((JComponent)comboBox.getEditor().getEditorComponent()).setOpaque(false);
            comboBox.repaint();
        }        
    }
    
    /**
     * The trimmed selection is sent unless it is the prompt text. Editing always ends afterwards.
     */
    private void commitStatus() {
        String status = ((String)comboBox.getSelectedItem()).trim();
        
        if (!status.equals(owner.skin.findStringTableEntry("account.status.enter"))) {
        	owner.qnextApp.getUserTree().setStatusText(status);
        }
        stopEditing();    
    }

    /**
     	Required implementation for interface.
     	<br>
     	<b>Note:</b> Default implementation does nothing.
     	<br>
     	@param e Event to process.
     */    
    public void popupMenuCanceled(PopupMenuEvent e) {

    }

    /**
     	Required implementation for interface.
     	<br>
     	<b>Note:</b> Default implementation does nothing.
     	<br>
     	@param e Event to process.
     */    
    public void popupMenuWillBecomeVisible(PopupMenuEvent e) {

    }

    /**
     	Override default implementation to commit status.
     	<p>
     	@see InstanceComboBox
     */    
    public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
        // When the popup closes outside editing, a history item was picked. It is committed only
        // if it is neither the prompt nor the current message.
        if (!editing) {
        	Account account = owner.getAccountManager().getAccount();
            String item = (String)comboBox.getSelectedItem();
            
            if (item != null) {       
                if (!item.equals(owner.skin.findStringTableEntry("account.status.enter"))) {
                    if (!item.equals(account.getStatusMessage())) {
                        commitStatus();
                    }
                }
            }
        }
    }
    
    /**
     * The popup is hidden first. The editor is made focusable before it requests focus, because an
     * unfocusable component cannot take it. The flag is set last.
     */
    private void startEditing() {
        if (!editing) {
        	comboBox.hidePopup();
            comboBox.setEditable(true);
            comboBox.setToolTipText(null);
            comboBox.lockButtonRollover(true);
            setEditorFocusable(true);
            ((JComponent)comboBox.getEditor().getEditorComponent()).setOpaque(true);
            ((JComponent)comboBox.getEditor().getEditorComponent()).requestFocusInWindow();
            comboBox.getEditor().selectAll();
            comboBox.repaint();
            editing = true;
        }
    }

    /**
     	Override implementation to commit status on enter.
     	<p>
     	@param e Event to process.
     */
    public void keyTyped(KeyEvent e) {
        // Enter in the editor commits the typed status.
        switch (e.getKeyChar()) {
            case '\n':
                commitStatus();
            break;
        }
    }

    /**
     	Override implementation to permit escape.
     	<p>
     	@param e Event to process.
     */
    public void keyPressed(KeyEvent e) {
        switch (e.getKeyCode()) {
            case KeyEvent.VK_ESCAPE:
                // Escape ends editing without committing.
                stopEditing();
            break;
        }
    }

    /**
     	Required implementation for interface.
     	<br>
     	<b>Note:</b> Default implementation does nothing.
     	<br>
     	@param e Event to process.
     */
    public void keyReleased(KeyEvent e) {

    }

    /**
     	Required implementation for interface.
     	<p>
     	@param e Event to process.
     */
    public void focusGained(FocusEvent e) {
    }

    /**
     	Override default implementation to cancel editing.
     	<p>
     	@param e Event to process.
     */    
    public void focusLost(FocusEvent e) {
        // Losing focus ends editing without committing, restoring the current message.
        stopEditing();
    }
    
    protected void cancelEdit() {
        stopEditing();
    }

    /**
     	Override implementation to track mouse hover state.
     	<p>
     	@param e Event to process.
     */    
    public void mouseEntered(MouseEvent e) {
        hovered = true;
    }

    /**
     	Override implementation to track mouse hover state.
     	<p>
     	@param e Event to process.
     */
    public void mouseExited(MouseEvent e) {
        hovered = false;
    }

    /**
     	Override implementation to start edit.
     	<p>
     	@param e Event to process.
     */
    public void mousePressed(MouseEvent e) {
        // Only presses on the combo itself start editing. Presses on the editor text field are
        // left alone.
        if (e.getComponent() == comboBox) {
            startEditing();            
            e.consume();
        }        
    }

    /**
     	Required implementation for interface.
     	<br>
     	<b>Note:</b> Default implementation does nothing.
     	<br>
     	@param e Event to process.
     */
    public void mouseReleased(MouseEvent e) {

    }

    /**
     	Required implementation for interface.
     	<br>
     	<b>Note:</b> Default implementation does nothing.
     	<br>
     	@param e Event to process.
     */
    public void mouseClicked(MouseEvent e) {
    }
}
