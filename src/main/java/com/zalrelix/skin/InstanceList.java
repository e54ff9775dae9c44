package com.zalrelix.skin;

import com.zalrelix.skin.theme.ThemeGraphics;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.geom.Area;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JToolTip;
import javax.swing.JViewport;

/**
 * A Java Swing JList component corresponding to a 
 * RemoteSkin <code>FrameList</code>.
 */
public class InstanceList extends JList implements InstanceQuery {
	
	private ComponentList     template     = null;
	private FrameList         component    = null;
	private Insets            insets       = null;
	private Skin              skin         = null;
	private Dimension         preferredSize= null;
	private Area              regionArea   = null;
	private ComponentBounds   componentBounds = new ComponentBounds();
	private String            themeWindowID   = null;
	
    /**
     * Create a list instance
     *
     * @param frame Containing frame
     * @param template Component definition
     * @param component Base component
     */ 
	public InstanceList(SkinFrame frame, ComponentList template, FrameList component, Insets insets) {
		
		//----
		this.template  = template; 
		this.component = component;
		this.insets    = insets;
		
		//----
		if(frame != null) skin = frame.getSkin();
		
		//----
		InstanceToolBox.applyTemplate(component,template,this);
		
		//----
		setSelectionBackground(template.getSelectBackground());
		// Selection colours come from the template, and the custom renderer keeps unselected cells
		// matching the list's opacity.
		setSelectionForeground(template.getSelectForeground());
		setCellRenderer(new InstanceListRenderer());
		
		//----
		setInstanceBounds(frame);
		
		//----
		new SkinAdapter(this,component);
	}

    /**
     * Create a list instance.
     *
     * @param skin Containing skin
     * @param template Component definition
     * @param component Base component
     */ 
	public InstanceList(Skin skin, ComponentList template, FrameList component, Insets insets) {
		// skin stays null during the delegated constructor and is set only afterwards, so
		// getPreferredSize uses the Swing default until then.
		this((SkinFrame)null,template,component,insets);
		this.skin = skin;
	}
	
	
	/**
	 * Set theme window ID.
	 */ 
	public void setThemeWindowID(String themeWindowID) { this.themeWindowID = themeWindowID; }
	
	
	/**
	 * Return theme window ID.
	 */ 
	public String getThemeWindowID() { return themeWindowID; }
	
	
	/**
	 * Get tool-tip -- or null if it equals the component's own tool-tip text.
	 */
	public String getToolTipText(MouseEvent e) {
		// Text equal to the list's own tool-tip is suppressed, so only cell-specific tool-tips are
		// shown when hovering over cells.
		String text = super.getToolTipText(e);
		if(text != null && text.equals(getToolTipText())) return null;
		return text;
	}
	
	
    /**
     * Return dynamic component bounds
     */
    public ComponentBounds getComponentBounds() { return componentBounds; }
	
    
	/**
	 * Add tool tip support
	 */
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
		// With no skin, the standard JList sizing applies.
		if(skin == null) return super.getPreferredSize();
		return InstanceToolBox.getPreferredSize(skin,this,preferredSize);
	}
	
    /**
     * Set preferred size of component
     */
    public void setPreferredSize(Dimension preferredSize) { this.preferredSize = preferredSize; }
    
    
    /**
     * Set expression bounds.
     */
    public void setExpressionBounds(Rectangle bounds) { }
	
    
    /**
     * Return the index of the cell which contains the passed location.
     * Returns -1 if no cell is located at the location.
     *
     * @param p The location to be converted
     * @return Cell index calculated from location
     */
	public int locationToIndex(Point p) {
		// JList maps a point below the last cell to the nearest cell. This check returns -1 unless
		// the point lies inside that cell's bounds.
		int index = super.locationToIndex(p);
		if(index >= 0) {
			Rectangle bounds = super.getCellBounds(index,index);
			if(!bounds.contains(p)) index = -1;
		}
		return index;
	}
	
	
	/**
     * Return the preferred size of the component.
     *
     * @param g Current graphics context
     */
    public Dimension getPreferredSize(Graphics g) {
   
    	//----
    	if(getParent() instanceof JViewport) return super.getPreferredSize();
    	
    	// Explicit preferred size
    	if(preferredSize != null) return preferredSize; 
    
    	//----
    	Skin.prepareGraphics(g);
    	// Without an explicit size the default is 90 pixels wide and one text line high. For
    	// example, a font height of 16 with insets of 2 top and 2 bottom gives a height of 20.
    	Dimension dim = new Dimension(90,0);
		
    	// Get component font
        Font font = (component.getFont() != null ? component.getFont() : template.getAttributes().getFont());
		FontMetrics fm = g.getFontMetrics(font);
		
		dim.height = fm.getHeight() + insets.top + insets.bottom;
		
		return InstanceToolBox.adjustPreferredSize(this,dim);
	}
	
    
    /**
     * Close this resource and release all associated resources.
     **/
    public void close() { }
    
    
    /**
     * Return the base Swing component
     **/    
    public JComponent getBaseComponent() { return this; }
    
    
    /**
     * Return <code>ComponentTemplate</code> for 
     * this component. Required by <code>SkinFrame</code> 
     * interface.
     **/    
    public ComponentTemplate getComponentTemplate() { return template; }
    
    
    /**
     * Return <code>FrameComponent</code> for 
     * this component. Required by <code>SkinFrame</code> 
     * interface.
     **/    
    public FrameComponent getFrameComponent() { return component; }


	/**
	 * Paint override.
	 */ 
	protected void paintComponent(Graphics g) {
		
    	// Prepare graphics context
        Skin.validateThread();
        // The theme state set up by prepareComponent is undone by restoreComponent after the
        // default list painting, so both calls must stay paired around super.paintComponent.
        SkinFrame sframe = SkinWindow.getSkinFrame(this);
        ThemeGraphics themeGraphics = skin.getThemeManager().prepareComponent(sframe,this,g,insets);
		
        // Paint component
		super.paintComponent(g);
		
        // Restore component properties
		skin.getThemeManager().restoreComponent(this,themeGraphics);
	}
	
	
	/**
	 * Cell renderer that keeps unselected cells as opaque as the list.
	 *
	 * @see javax.swing.DefaultListCellRenderer#getListCellRendererComponent(javax.swing.JList, java.lang.Object, int, boolean, boolean)
	 */
	private class InstanceListRenderer extends DefaultListCellRenderer {
	
		/**
		 * Unselected cells take the list's opacity, so a transparent list lets the themed
		 * background show through. Selected cells stay opaque so the selection background is
		 * painted.
		 */
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			JLabel label = (JLabel) super.getListCellRendererComponent(list,value,index,isSelected,cellHasFocus);
			if(!isSelected) label.setOpaque(list.isOpaque());
			else label.setOpaque(true);
			return label;
		}
	}
}
