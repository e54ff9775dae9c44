package com.zalrelix.skin;

import com.zalrelix.skin.theme.ThemeGraphics;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.Area;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToolTip;
import javax.swing.JViewport;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

/**
 * A Java Swing panel displaying a styled label corresponding to a 
 * RemoteSkin <code>FrameLabel</code>.
 */
public class InstanceLabel extends JPanel implements InstanceQuery, Scrollable { 
    
    private ComponentTemplate      template    = null;
    private FrameLabel             component   = null;
    private Insets                 insets      = null;
    private String                 text        = "";
    private Skin                   skin        = null;
    private Dimension              preferredSize= null;
    private SkinFrame              frame       = null;
    private Area                   regionArea  = null;
    private ComponentBounds        componentBounds = new ComponentBounds();
    private String                 themeWindowID   = null;
    private StyleLabel             styleLabel      = new StyleLabel();
    private Rectangle              expressionBounds= null;
    private boolean                mouseInside     = false;
    private int                    hyperlinkIndex  = 0;
    private boolean                leftPressed     = false;
    private Color[]                hyperlinkColors = null;
    private boolean                underlineNormalHyperlink = true;
    
    /**
     * Create a label instance.
     *
     * @param frame Containing frame
     * @param template Component definition
     * @param component Base component
     */ 
    public InstanceLabel(SkinFrame frame, ComponentTemplate template, FrameLabel component, Insets insets) {
    	
    	//----
        this.frame     = frame;
        this.template  = template; 
        this.component = component;
        this.insets    = insets;
        
        //----
        if(frame != null) skin = frame.getSkin();
        
        //----
        InstanceToolBox.applyTemplate(component,template,this);
        
        // Register text
        this.text  = component.getText();
        styleLabel.setText(text);
                
        // Set instance bounds
        setInstanceBounds(frame);
        
        //----
        new SkinAdapter(this,component);
        
        //----
        addMouseMotionListener(new MouseMotionAdapter() {
        	// Hover tracking runs only between mouseEntered and mouseExited. updateHoverCursor
        	// returns the index of the hyperlink under the pointer, with 0 meaning none, and the
        	// paint code uses that index to highlight it.
        	public void mouseDragged(MouseEvent e) { if(mouseInside) hyperlinkIndex = styleLabel.updateHoverCursor(getBaseComponent(),e,hyperlinkIndex); }
           	public void mouseMoved(MouseEvent e)   { if(mouseInside) hyperlinkIndex = styleLabel.updateHoverCursor(getBaseComponent(),e,hyperlinkIndex); }
        });
        
        //----
        addMouseListener(new MouseAdapter() {
        	// The press is remembered so the release handler can tell a full left click from a
        	// drag that came in from outside. The repaint shows the pressed link colour.
        	public void mousePressed(MouseEvent e)  { leftPressed = SwingUtilities.isLeftMouseButton(e); if(leftPressed) repaint(); }
        	public void mouseReleased(MouseEvent e) { onMouseReleased(e); }
        	public void mouseEntered(MouseEvent e)  { mouseInside = true; }
           	// Leaving the label clears the hover highlight. A repaint happens only if a link was
           	// highlighted.
           	public void mouseExited(MouseEvent e)   { mouseInside = false; if(hyperlinkIndex > 0) { hyperlinkIndex = 0; repaint(); }}
        });
    }

    /**
     * Create a label instance.
     *
     * @param skin Containing skin
     * @param template Component definition
     * @param component Base component
     */ 
    public InstanceLabel(Skin skin, ComponentTemplate template, FrameLabel component, Insets insets) {
    	// Delegating with a null frame means skin is still null while applyTemplate and
    	// setInstanceBounds run. Until skin is assigned on the next line, getPreferredSize falls
    	// back to the Swing default.
    	this((SkinFrame)null,template,component,insets);
    	this.skin     = skin;
    }
    
    /**
     * Set theme window ID.
     */ 
    public void setThemeWindowID(String themeWindowID) { this.themeWindowID = themeWindowID; }
    
    
    /**
     * Return theme window ID.
     */ 
    public String getThemeWindowID() { return themeWindowID; }


    
    
    //*******************************************************
    //* MouseReleased
    //*******************************************************
    private void onMouseReleased(MouseEvent e) {
    	// A link fires only when the left button was pressed on this label and released here. A
    	// press with another button or outside the label leaves leftPressed false.
    	if(SwingUtilities.isLeftMouseButton(e)) {
    		if(leftPressed) {
    			String href = null;
    			// The link URL is resolved from both the hovered hyperlink and the click count, so
    			// a single click and a double click may give different targets.
    			if(hyperlinkIndex > 0) href = styleLabel.getLinkUrl(hyperlinkIndex,e.getClickCount());
    			// The pressed state is cleared and repainted before the action runs, so the label
    			// is not left drawn as pressed if the action replaces or closes the frame.
    			leftPressed = false;
    			repaint();
    			if(href != null) {
    				// The target frame is looked up from the component hierarchy at release time,
    				// not taken from the constructor's frame, so this also works when the label
    				// was built from a Skin with no frame.
    				SkinFrame sframe = SkinWindow.getSkinFrame(this);
    				if(sframe != null) sframe.performAction(this,href);
    			}
    		}
    	}
    }
    
    /**
     * Return dynamic component bounds
     */
    public ComponentBounds getComponentBounds() { return componentBounds; }
    
        
    /**
     * Add tool tip support
     **/
    public JToolTip createToolTip() {
		JToolTip tip = InstanceToolBox.createToolTip(this);
		return InstanceToolBox.setToolTip(skin,tip);
    }
    
    /**
     * Set component region area
     */
    public void setRegionArea(Area area) { regionArea = area; }
    
    /**
     * Return true if specified point is contained within area
     *
     * @param x Point abscissa coordinate
     * @param y Point ordinate coordinate
     */
    public boolean contains(int x, int y) { 
    	// When a region area is set it replaces the rectangular hit test, so clicks outside the
    	// shape pass through. contains(Point) also goes through here.
    	if(regionArea == null) return super.contains(x,y);
    	else return regionArea.contains(x,y); 
    }
    
    
    /**
     * Return true if specified point is contained within area
     *
     * @param p Point to test
     */
	public boolean contains(Point p) { return contains(p.x,p.y); }
    
    
    /**
     * Reset input state. Called by <code>FrameResource</code> for
     * all components in frame after completing actions performed
     * as the result of clicking on an input button, or pressing
     * <code>Enter</code> in a line component.
     */
    public void resetState() { }
    
            
    /**
     * Set instance bounds
     *
     * @param frame Containing frame
     */
    public void setInstanceBounds(SkinFrame frame) {
    	InstanceToolBox.setInstanceBounds(frame,this);
    }
    
    
    /**
     * Return the preferred size of the component.
     */
    public Dimension getPreferredSize() { 
        if(skin == null) return super.getPreferredSize();
        // Inside a scroll pane the width is fixed to the viewport's visible width and only the
        // height is measured, so wrapped text grows downward. The cast assumes the viewport's
        // parent is an InstanceScrollPane.
        if(getParent() instanceof JViewport)  {
        	InstanceScrollPane scrollPane = (InstanceScrollPane)getParent().getParent();
        	Dimension dim = new Dimension(scrollPane.getViewport().getViewRect().width,0);
        	SkinFrame sframe = frame;
        	if(sframe == null) sframe = SkinWindow.getSkinFrame(this);
        	// getGraphics returns null until the label is displayable, so the frame's graphics are
        	// used to measure instead. Either context is a fresh one and must be disposed after
        	// measuring.
        	Graphics g = getGraphics();
        	if(g == null && sframe != null) g = sframe.getFrame().getGraphics();
        	dim = calculateSize(g,sframe,dim.width);
        	if(g != null) g.dispose();
        	return dim;
        }
        return InstanceToolBox.getPreferredSize(skin,this,preferredSize);
    }
    
    public void setPreferredSize(Dimension preferredSize) { this.preferredSize = preferredSize; }
    
    /**
     * Set expression bounds
     */
    public void setExpressionBounds(Rectangle bounds) { 
    	// The rectangle is copied so later changes to the caller's Rectangle do not alter the
    	// stored expression height.
    	expressionBounds = new Rectangle(bounds);
    }
    

    /**
     * Return the preferred size of the component.
     *
     * @param g Current graphics context
     */
    public Dimension getPreferredSize(Graphics g) {
    	// An explicitly set preferred size always wins over measuring.
    	if(preferredSize != null) return preferredSize;        
    	SkinFrame sframe = frame;
    	if(sframe == null) sframe = SkinWindow.getSkinFrame(this);
        return InstanceToolBox.adjustPreferredSize(this,calculateSize(g,sframe,0));
    }
    
    
    /**
     * Calculate preferred size of component.
     */
    private Dimension calculateSize(Graphics g, SkinFrame sframe, int width) {
    	
    	// With no frame there is nothing to measure against, so the size is zero.
    	if(sframe == null) return new Dimension(0,0);
    	
    	// With prepareGraphics false, paintLabel only measures and draws nothing. A width of 0
    	// disables wrapping because of the bounds.width != 0 test, so the result is the
    	// single-line width.
    	Dimension preferred = paintLabel(g,new Rectangle(0,0,width,0),false);
    	
    	Insets margins = template.getAttributes().getMargins();
        // The height adds the border insets and the template margins. For example, insets of 2 top
        // and 2 bottom plus margins of 3 and 3 add 10 pixels.
        preferred.height += insets.top + insets.bottom  + margins.top  + margins.bottom;
        
        // The viewport supplies the width, so horizontal insets are only added outside one. For
        // example, insets 1/1 and margins 4/4 add 1+1+4+4+1 = 11 pixels, where the last pixel is
        // extra slack.
        if(!(getParent() instanceof JViewport)) {
    	    preferred.width  += insets.left + insets.right + margins.left + margins.right + 1;
        }
    	
    	return preferred;
    }
    
    
    /**
     * Set component's panel borders via merged <code>Border</code>
     * defined in <code>ComponentFactory</code>
     *
     * @param border Componet border
     */
    public void setBorder(Border border) {
    	// The insets are cached here because sizing and painting use the field, not the border. A
    	// null border gives zero insets.
    	insets = (border != null ? border.getBorderInsets(this) : new Insets(0,0,0,0));
    	super.setBorder(border);
    }
    
    
    /**
     * Set bounds of component
     *
     * @param bounds Component bounds
     */
    public void setBounds(Rectangle bounds) {
        SkinFrame sframe = frame;
        if(sframe == null) sframe = SkinWindow.getSkinFrame(this);
        // Inside a viewport the scroll pane owns sizing, so the bounds are passed through
        // unchanged.
        if(sframe != null && !(getParent() instanceof JViewport)) {
	        Graphics g = getGraphics();
	        if(g == null) g = sframe.getFrame().getGraphics();
	        Dimension dim = calculateSize(g,sframe,bounds.width);
	        g.dispose();
	    	// A zero width means "size to content". With zero-width adjustment on, the width
	    	// measured here is used instead.
	    	if(getComponentBounds().getAdjustZeroWidth() && bounds.width == 0) bounds.width = dim.width; 
	    	// This test uses the expression height, not the height passed in, so expressionBounds
	    	// must already be set when zero-height adjustment is on. The new height is measured at
	    	// the given width, so it includes any wrapping.
	    	if(getComponentBounds().getAdjustZeroHeight() && expressionBounds.height == 0) bounds.height = dim.height; 
        }
    	// The caller's Rectangle may have been widened or heightened in place by the adjustments
    	// above.
    	super.setBounds(bounds);
    }
    
    
    /**
     * Calculate and return minimum possible component width (used by dynamic layout)
     *
     * @param width Available width
     * @return Calculated minimum possible size
     */
    public Dimension calculateMinimumWidth(int width) {
        SkinFrame sframe = frame;
        if(sframe == null) sframe = SkinWindow.getSkinFrame(this);
        if(sframe != null && !(getParent() instanceof JViewport)) {
	        Graphics g = getGraphics();
	        if(g == null) g = sframe.getFrame().getGraphics();
	        Dimension dim = calculateSize(g,sframe,width);
	        g.dispose();
	        return dim;
        }
    	// This returns null inside a viewport or when no frame can be found.
    	return null;
    }
    
    
    /**
     * Close this resource and release all associated resources.
     */
    public void close() { }
    
    
    /**
     * Return the base Swing component
     */    
    public JComponent getBaseComponent() { return this; }
    
    
    /**
     * Return <code>ComponentTemplate</code> for 
     * this component. Required by <code>SkinFrame</code> 
     * interface.
     */    
    public ComponentTemplate getComponentTemplate() { return template; }
    
    
    /**
     * Return <code>FrameComponent</code> for 
     * this component. Required by <code>SkinFrame</code> 
     * interface.
     */    
    public FrameComponent getFrameComponent() { return component; }
        
    /**
     * Return the current text
     */
    public String getText() { return text; }
    
    
    /**
     * Set the component text.
     * 
     * @param text New text
     */
    public void setText(String text) { 
        styleLabel.setText(text);
        this.text = text; 
        
        // A text change inside a scroll pane changes the content height. The pane is invalidated,
        // resized by the content pane and then validated, in that order, so the scroll bars match
        // the new text.
        if(getParent() instanceof JViewport) {
        	if(getParent() != null) {
        		InstanceScrollPane parent = (InstanceScrollPane)getParent().getParent();
        		if(parent != null) {
	        		SkinFrame sframe = SkinWindow.getSkinFrame(this);
	        		if(sframe != null) {
	        			parent.invalidate();
	        			sframe.getSkinContentPane().resizeComponents(parent,true);
		        		parent.validate();
	        		}
        		}
        	}
        }
        repaint();
    }
   
    
    /**
     * Return the preferred viewport size.
     */
    public Dimension getPreferredScrollableViewportSize() { return getPreferredSize(); }
   
    
    /**
     * Return the amount to increment when scrolling.
     */
    public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
    	// One scroll unit is one line of text in the label's font.
    	return getFontMetrics(getFont()).getHeight();
    }
    
    
    /**
     * Return the block amount to increment when scrolling.
     */
    public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
    	// One block scroll moves by a full visible page in the scrolled direction.
    	return (orientation == SwingConstants.VERTICAL ? visibleRect.height : visibleRect.width);
    }
    
    
    /**
     * Return whether scrollable viewport should track viewport width.
     */
    public boolean getScrollableTracksViewportWidth() { return component.getWrap(); }
    
    
    /**
     * Return whether scrollable viewport should track viewport height.
     **/
    public boolean getScrollableTracksViewportHeight() { return false; }
    
    
    /**
     * Paint override.
     *
     * @param g Current graphics context
     */ 
    protected void paintComponent(Graphics g) { paintLabel(g,getBounds(),true); }
    
    
    //*******************************************************
    //* Set hyperlinkColors
    //*******************************************************
    public void setHyperlinkColors(Color[] hyperlinkColors) { this.hyperlinkColors = hyperlinkColors; }
    
    
    //*******************************************************
    //* Set underlineNormalHyperlink
    //*******************************************************
    public void setUnderlineNormalHyperlink(boolean underlineNormalHyperlink) { this.underlineNormalHyperlink = underlineNormalHyperlink; }
    
    
    //*******************************************************
    //* Get underlineNormalHyperlink
    //*******************************************************
    public boolean getUnderlineNormalHyperlink() { return underlineNormalHyperlink; }
    
    
    /**
     * Paint label with passed graphics context.
     *
     * @param g Current graphics context
     * @param bounds Bounds of component
     * @param prepareGraphics <code>true</code> to prepare graphics context
     */
    private Dimension paintLabel(Graphics g, Rectangle bounds, boolean prepareGraphics) {

    	// Prepare graphics context
        if(prepareGraphics) Skin.validateThread();
        // The content pane and the theme manager both prepare the graphics. restoreComponent at
        // the end must pair with prepareComponent, and it needs skin to be non-null.
        SkinFrame sframe = SkinWindow.getSkinFrame(this);
		if(sframe != null) sframe.getSkinContentPane().clipToContent(this,g);
        ThemeGraphics themeGraphics = skin.getThemeManager().prepareComponent(sframe,this,g,insets);
    	
    	// Paint the background when actually painting an opaque label
        if(prepareGraphics) {
	 	    // The background is filled only for an actual opaque paint, and only inside the border
	 	    // insets.
	 	    g.setColor(getBackground());
	 	    if(isOpaque()) g.fillRect(insets.left,insets.top,bounds.width  - (insets.left + insets.right),
	 	    		                                         bounds.height - (insets.top  + insets.bottom));
        }
        
        // Get component font
        Font font = (component.getFont() != null ? component.getFont() : template.getAttributes().getFont());
	      
        // Paint label
        Dimension preferred = styleLabel.paintStyledLabel(g,bounds,new Point(0,0),insets,font,getForeground(),
        		component.getJustification(),bounds.width != 0 && component.getWrap(),prepareGraphics,hyperlinkIndex,leftPressed,
        		hyperlinkColors != null ? hyperlinkColors : Skin.getHyperlinkColors(),underlineNormalHyperlink);
        
        // Restore component properties
		skin.getThemeManager().restoreComponent(this,themeGraphics);
		
		// The same measured size is returned whether or not painting happened, so one routine
		// serves both sizing and drawing.
		return preferred;
    }
}
