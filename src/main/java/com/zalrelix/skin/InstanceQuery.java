package com.zalrelix.skin;

import java.awt.Rectangle;
import java.awt.geom.Area;

import javax.swing.JComponent;

/**
 * Implemented by every realized skin widget. It links the Swing component to the frame component
 * and the component template it was built from.
 */
public interface InstanceQuery
{
	public JComponent getBaseComponent();
	public FrameComponent getFrameComponent();
	public ComponentTemplate getComponentTemplate();
	public ComponentBounds getComponentBounds();
	public void setInstanceBounds(SkinFrame frame);
	public void setExpressionBounds(Rectangle bounds);
	public void setRegionArea(Area area);
	public void resetState();
	public void close();
	public String getThemeWindowID();
	public void setThemeWindowID(String themeWindowID);
}
