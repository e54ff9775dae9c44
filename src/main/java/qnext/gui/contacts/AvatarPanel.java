/*
 * Transparent panel that paints an avatar icon centered in a fixed 60 by 48 area inside a border,
 * falling back to a default skin image when no avatar is set. While no avatar is set and the
 * placeholder is on, a wrapped message label framed by spacers is painted as its children instead.
 * With a null target, the panel listens to its own and its children's mouse events: hovering swaps
 * an empty border for a half-transparent matte border of the same width and draws a highlight
 * image. GIFIcon avatars are scaled to fit the area and painted relative to the target component,
 * or to the panel itself when there is no target.
 */
package qnext.gui.contacts;

import com.zalrelix.skin.FrameLabel;
import com.zalrelix.skin.InstanceLabel;
import com.zalrelix.skin.InstanceToolBox;
import com.zalrelix.skin.Skin;
import com.zalrelix.utility.GIFIcon;
import com.zalrelix.utility.ImageTools;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolTip;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

public class AvatarPanel extends JPanel implements MouseListener {
    /**
     * Default border width in pixels, also used by AccountPanel as the skin fallback.
     */
    public static final int BORDER_WIDTH = 2;
    /**
     * Painted whenever avatar is null.
     */
    private ImageIcon defaultAvatar = null;
    private Icon avatar = null;
    protected String text = ""; 
    /**
     * Children are painted only while this is true and no avatar is set.
     */
    private boolean placeholderVisible = false;
    private InstanceLabel messageLabel;
    private JLabel topSpacer = new JLabel();
    private JLabel westSpacer = new JLabel();
    private JLabel eastSpacer = new JLabel();
    /**
     * When true, both paintComponent and paintChildren return without drawing.
     */
    private boolean paintSuppressed = false;
    /**
     * Coordinate frame for painting GIFIcon frames; a null target also turns on the panel's own
     * hover handling.
     */
    private Component target;
    private Skin skin;    
    private boolean hovered = false;
    private Border hoverBorder;
    private Border normalBorder;
    private ImageIcon hilightImage = null;
    
    public AvatarPanel(Component target, Skin skin, int border_width) {
        super();
        this.target = target;
        this.skin = skin;
        defaultAvatar = Skin.findImage("Image.Friends.Account.Avatar");
        this.setOpaque(false);
        
        final int actualAvatarWidth = 60;
        final int actualAvatarHeight = 48;
        
        // Adds the border on both sides; with width 2 the preferred size is 64 by 52.
        this.setPreferredSize(new Dimension(actualAvatarWidth + border_width + border_width, actualAvatarHeight + border_width + border_width));
        
        final Color border_color = skin.resolveColor("MLD.AVATAR.SELECTION.BORDER.COLOR", skin.getFocusColor());
        // Same RGB as the selection color at alpha 128, so the hover border is half transparent.
        final Color hover_color = new Color(border_color.getRed(), border_color.getGreen(), border_color.getBlue(), 128);
        
        // Both borders share the same width on every side, so swapping them on hover keeps the
        // insets and layout unchanged.
        normalBorder = BorderFactory.createEmptyBorder(border_width, border_width, border_width, border_width);
        hoverBorder = BorderFactory.createMatteBorder(border_width, border_width, border_width, border_width, hover_color);

        this.setBorder(normalBorder);

        messageLabel = skin.utility.createTemplateLabel();
        messageLabel.setText(skin.findStringTableEntry("contact.avatar.msg"));
        ((FrameLabel)messageLabel.getFrameComponent()).setJustification(2);
        ((FrameLabel)messageLabel.getFrameComponent()).setWrap(true);

        setLayout(new BorderLayout());        
        add(messageLabel, BorderLayout.CENTER);
        
        // The spacers pad the message label by 10 pixels on top and 5 on each side.
        topSpacer.setPreferredSize(new Dimension(1, 10));
        topSpacer.setOpaque(false);
        add(topSpacer, BorderLayout.NORTH);
        westSpacer.setPreferredSize(new Dimension(5, 1));
        westSpacer.setOpaque(false);
        add(westSpacer, BorderLayout.WEST);
        eastSpacer.setPreferredSize(new Dimension(5, 1));
        eastSpacer.setOpaque(false);
        add(eastSpacer, BorderLayout.EAST);
        
        // The listener is added to each child as well, because a child with a mouse listener
        // receives the events over its own area instead of the panel.
        if (target == null) {
            hilightImage = Skin.findImage("Image.Friends.Contact.Avatar.Hilight");
            this.addMouseListener(this);
            messageLabel.addMouseListener(this);
            topSpacer.addMouseListener(this);
            westSpacer.addMouseListener(this);
            eastSpacer.addMouseListener(this);
        }
    }
    
    /**
     * Registers an outside listener on the panel and all four children, the same set used for
     * hover tracking.
     */
    protected void addListenerToAll(MouseListener target) {
    	addMouseListener(target);
        messageLabel.addMouseListener(target);
        topSpacer.addMouseListener(target);
        westSpacer.addMouseListener(target);
        eastSpacer.addMouseListener(target);    	
    }
    
    public void mouseReleased(MouseEvent e) {
    }

    public void mousePressed(MouseEvent e) {
    }

    public void mouseClicked(MouseEvent e) {
    }

    /**
     * paintComponent reads hovered to decide whether to draw the highlight image.
     */
    public void mouseEntered(MouseEvent e) {
        hovered = true;
        this.setBorder(hoverBorder);
    }

    public void mouseExited(MouseEvent e) {
        hovered = false;
        this.setBorder(normalBorder);
    }
    
    protected void applyLabelStyle(InstanceLabel label) {
        messageLabel.setForeground(label.getForeground());
        messageLabel.getFrameComponent().setFont(label.getFont());
    }
    
    public Icon getAvatar() {
        return avatar;
    }
    
    /**
     * The message label and spacers are visible only when avatar is null; no repaint happens here.
     */
    public void setAvatar(Icon avatar) {
        this.avatar = avatar;
        
        boolean visible = avatar == null;
        messageLabel.setVisible(visible);
        
        topSpacer.setVisible(visible);
        westSpacer.setVisible(visible);
        eastSpacer.setVisible(visible);        
    }
    
    public JToolTip createToolTip() {
        return InstanceToolBox.setToolTip(skin, InstanceToolBox.createToolTip(this));
    }
    
    public void setPlaceholderVisible(boolean placeholderVisible) {
        this.placeholderVisible = placeholderVisible;
    }
    
    protected void setPaintSuppressed(boolean paintSuppressed) {
    	this.paintSuppressed = paintSuppressed;
    }
    
    /**
     * Children hold only the placeholder message, so they are skipped once an avatar exists.
     */
    public void paintChildren(Graphics g) {
        if (paintSuppressed)
			return;
    	
    	    
        if (placeholderVisible && avatar == null) {
            super.paintChildren(g);
        }
    }
    
    protected void paintComponent(Graphics g) {
        if (paintSuppressed)
            return;
        
        // The default image is used whenever no avatar is set.
        Icon a = avatar != null ? avatar : defaultAvatar;

        final int actualAvatarWidth = 60;
        final int actualAvatarHeight =  48;
                
        int image_width = a.getIconWidth();
        int image_height = a.getIconHeight();

        // Only GIFIcon sizes are fitted to 60 by 48; any other icon is centered at its own size.
        if (a instanceof GIFIcon) {
            Dimension fit = ImageTools.calculateImageBestFit(image_width, image_height, actualAvatarWidth, actualAvatarHeight);
            image_width = fit.width;
            image_height = fit.height;
        }
        
        Rectangle client = this.getBounds();
        
        // Worked case: bounds of 64 by 52 give deltas of 4 and 4; an image fitted to 60 by 45 then
        // lands at x = 2 + 0 = 2 and y = 2 + (48 − 45) / 2 = 3.
        int height_delta = client.height - actualAvatarHeight;
        int width_delta = client.width - actualAvatarWidth;

        // center the avatar area in the panel, then the image in the avatar area
        int x = (width_delta / 2) + (actualAvatarWidth - image_width) / 2;
        int y = (height_delta / 2) + (actualAvatarHeight - image_height) / 2;

        if (a instanceof GIFIcon) {
            GIFIcon ai = (GIFIcon)a;
            if (target != null) {
                // The origin is converted into target coordinates so the frame is painted relative
                // to the target.
                Point p = SwingUtilities.convertPoint(AvatarPanel.this, x, y, target);
                ai.paintIcon(this, g, x, y, target, p.x, p.y, image_width, image_height);
            } else {
                ai.paintIcon(this, g, x, y, this, x, y, image_width, image_height);
            }
        } else {
            a.paintIcon(this, g, x, y);
        }
        
        if (hovered && hilightImage != null) {
            // The highlight is drawn at the panel's origin, over the avatar.
            g.drawImage(hilightImage.getImage(), 0, 0, null);
        }
    }
}
