package com.zalrelix.skin;

import com.zalrelix.skin.theme.ThemeGraphics;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Area;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JToolTip;
import javax.swing.JTree;
import javax.swing.JViewport;
import javax.swing.plaf.basic.BasicTreeUI;
import javax.swing.tree.AbstractLayoutCache;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * Skinned tree, the base of the contact tree and the search tree. Besides the template's
 * selection colours and icons it lets the application paint row backgrounds (BackgroundPaint),
 * fix row sizes (NodeDimensionCalculator), stretch every row to the tree's width (constant width)
 * and keep nodes of given classes from toggling open or shut on a double click.
 */
public class InstanceTree extends JTree implements InstanceQuery {

	/**
	 * Paints behind a row before the row itself is painted. Returning true means the row is done
	 * and the tree paints nothing more for it.
	 */
	public interface BackgroundPaint {
		public boolean paintBackground(InstanceTree tree, Graphics g, Rectangle bounds, Insets insets, Rectangle cellBounds,
			TreePath path, int row, boolean isSelected, boolean expanded, boolean leaf);
	}

	/**
	 * Supplies the size of a row's node; null leaves it to the cell renderer.
	 */
	public interface NodeDimensionCalculator {
		public Rectangle getNodeDimensions(Object node, int row, int depth, boolean expanded, Rectangle size);
	}

	private ComponentTree template = null;
	private FrameTree component = null;
	private Insets insets = null;
	private Skin skin = null;
	private Dimension preferredSize = null;
	private Area regionArea = null;
	private ComponentBounds componentBounds = new ComponentBounds();
	private String themeWindowID = null;
	private Color selectionForeground = null;
	private Color selectionBackground = null;
	private BackgroundPaint painter = null;
	private NodeDimensionCalculator nodeCalculator = null;
	private boolean constantWidth = false;
	private ArrayList toggleDisabled = new ArrayList();

	public InstanceTree(SkinFrame frame, ComponentTree template, FrameTree component, Insets insets) {
		super((TreeModel)null);
		Skin.validateThread();
		this.template = template;
		this.component = component;
		this.insets = insets;
		if (frame != null)
			skin = frame.getSkin();

		InstanceToolBox.applyTemplate(component, template, this);
		setSelectionForeground(template.getSelectForeground());
		setSelectionBackground(template.getSelectBackground());
		applyTemplateImages();
		setInstanceBounds(frame);
		new SkinAdapter(this, component);

		// Rows that span the width are measured again whenever the width changes.
		addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				if (constantWidth)
					updateSize();
			}
		});
	}

	/**
	 * Installs the tree UI that carries the painter, calculator and toggle hooks; a look and feel
	 * change installs it again.
	 */
	public void updateUI() {
		setUI(new InstanceTreeUI());
		if (template != null)
			applyTemplateImages();
	}

	private void applyTemplateImages() {
		InstanceTreeUI ui = (InstanceTreeUI)getUI();
		if (template.getExpand() != null)
			ui.setExpandedIcon(template.getExpand());
		if (template.getCollapse() != null)
			ui.setCollapsedIcon(template.getCollapse());
		updateRenderer();
	}

	/**
	 * Gives the default cell renderer the template's folder icons and the tree's colours.
	 */
	private void updateRenderer() {
		TreeCellRenderer renderer = getCellRenderer();
		if (!(renderer instanceof DefaultTreeCellRenderer))
			return;
		DefaultTreeCellRenderer r = (DefaultTreeCellRenderer)renderer;
		if (template != null && template.getFolderOpen() != null)
			r.setOpenIcon(template.getFolderOpen());
		if (template != null && template.getFolderClosed() != null)
			r.setClosedIcon(template.getFolderClosed());
		r.setTextSelectionColor(selectionForeground);
		r.setBackgroundSelectionColor(selectionBackground);
		r.setTextNonSelectionColor(getForeground());
		r.setBackgroundNonSelectionColor(getBackground());
	}

	public Color getSelectionForeground() {
		return selectionForeground;
	}

	public void setSelectionForeground(Color color) {
		selectionForeground = color;
		updateRenderer();
		repaint();
	}

	public Color getSelectionBackground() {
		return selectionBackground;
	}

	public void setSelectionBackground(Color color) {
		selectionBackground = color;
		updateRenderer();
		repaint();
	}

	public void setPainter(BackgroundPaint painter) {
		this.painter = painter;
		repaint();
	}

	public void setNodeCalculator(NodeDimensionCalculator nodeCalculator) {
		this.nodeCalculator = nodeCalculator;
		updateSize();
	}

	/**
	 * With constant width every row reaches the right edge of the tree.
	 */
	public void setConstantWidth(boolean constantWidth) {
		this.constantWidth = constantWidth;
		updateSize();
	}

	/**
	 * Nodes whose user object (or the node itself) is of this class no longer expand or collapse
	 * on a double click.
	 */
	public void disableToggleByClass(Class c) {
		if (!toggleDisabled.contains(c))
			toggleDisabled.add(c);
	}

	private boolean isToggleDisabled(Object node) {
		Object value = (node instanceof DefaultMutableTreeNode) ? ((DefaultMutableTreeNode)node).getUserObject() : node;
		for (int i = 0; i < toggleDisabled.size(); i++) {
			Class c = (Class)toggleDisabled.get(i);
			if (c.isInstance(value) || c.isInstance(node))
				return true;
		}
		return false;
	}

	/**
	 * Measures every row again, for example after the renderer's sizes changed.
	 */
	public void updateSize() {
		if (getUI() instanceof InstanceTreeUI)
			((InstanceTreeUI)getUI()).refreshSizes();
	}

	public void setThemeWindowID(String themeWindowID) {
		this.themeWindowID = themeWindowID;
	}

	public String getThemeWindowID() {
		return themeWindowID;
	}

	public ComponentBounds getComponentBounds() {
		return componentBounds;
	}

	public JToolTip createToolTip() {
		return InstanceToolBox.setToolTip(skin, InstanceToolBox.createToolTip(this));
	}

	public void setRegionArea(Area regionArea) {
		this.regionArea = regionArea;
	}

	public boolean contains(int x, int y) {
		if (regionArea == null)
			return super.contains(x, y);
		return regionArea.contains(x, y);
	}

	public boolean contains(Point p) {
		return contains(p.x, p.y);
	}

	public void resetState() {
	}

	public void setInstanceBounds(SkinFrame frame) {
		InstanceToolBox.setInstanceBounds(frame, this);
	}

	public Dimension getPreferredSize() {
		Skin.validateThread();
		if (skin == null)
			return super.getPreferredSize();
		return InstanceToolBox.getPreferredSize(skin, this, preferredSize);
	}

	public void setPreferredSize(Dimension preferredSize) {
		this.preferredSize = preferredSize;
	}

	/**
	 * In a scroll pane the tree takes the size of its rows; elsewhere 90 wide and one text line
	 * high, plus insets and margins.
	 */
	public Dimension getPreferredSize(Graphics g) {
		if (getParent() instanceof JViewport)
			return super.getPreferredSize();
		if (preferredSize != null)
			return preferredSize;
		Skin.prepareGraphics(g);
		Insets margins = template.getAttributes().getMargins();
		FontMetrics metrics = g.getFontMetrics(getFont());
		Dimension size = new Dimension(90, metrics.getHeight() + insets.top + insets.bottom + margins.top + margins.bottom);
		return InstanceToolBox.adjustPreferredSize(this, size);
	}

	public void setExpressionBounds(Rectangle bounds) {
	}

	public void close() {
	}

	public JComponent getBaseComponent() {
		return this;
	}

	public ComponentTemplate getComponentTemplate() {
		return template;
	}

	public FrameComponent getFrameComponent() {
		return component;
	}

	protected void paintComponent(Graphics g) {
		Skin.validateThread();
		BackgroundImage.paintComponent(component.getBackgroundImageSettings(), this, g, insets, true);
		SkinFrame frame = SkinWindow.getSkinFrame(this);
		ThemeGraphics themeGraphics = skin.getThemeManager().prepareComponent(frame, this, g, insets);
		super.paintComponent(g);
		skin.getThemeManager().restoreComponent(this, themeGraphics);
	}

	/**
	 * Tree UI with the InstanceTree hooks.
	 */
	private class InstanceTreeUI extends BasicTreeUI {

		void refreshSizes() {
			if (treeState != null)
				treeState.invalidateSizes();
			updateSize();
		}

		protected AbstractLayoutCache.NodeDimensions createNodeDimensions() {
			return new NodeDimensionsHandler() {
				public Rectangle getNodeDimensions(Object value, int row, int depth, boolean expanded, Rectangle size) {
					Rectangle r = null;
					if (nodeCalculator != null) {
						r = nodeCalculator.getNodeDimensions(value, row, depth, expanded, size);
						if (r != null)
							r.x = getRowX(row, depth);
					}
					if (r == null)
						r = super.getNodeDimensions(value, row, depth, expanded, size);
					if (constantWidth && r != null) {
						int available = InstanceTree.this.getWidth() - InstanceTree.this.getInsets().right - r.x;
						if (available > 0)
							r.width = available;
					}
					return r;
				}
			};
		}

		protected void paintRow(Graphics g, Rectangle clipBounds, Insets insets, Rectangle bounds, TreePath path, int row,
			boolean isExpanded, boolean hasBeenExpanded, boolean isLeaf) {
			if (painter != null && painter.paintBackground(InstanceTree.this, g, clipBounds, insets, bounds, path, row,
				InstanceTree.this.isRowSelected(row), isExpanded, isLeaf))
				return;
			super.paintRow(g, clipBounds, insets, bounds, path, row, isExpanded, hasBeenExpanded, isLeaf);
		}

		protected boolean isToggleEvent(MouseEvent event) {
			if (!super.isToggleEvent(event))
				return false;
			TreePath path = InstanceTree.this.getPathForLocation(event.getX(), event.getY());
			return path == null || !isToggleDisabled(path.getLastPathComponent());
		}
	}
}
