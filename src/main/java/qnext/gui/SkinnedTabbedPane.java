/*
 * A JTabbedPane whose tab headers are sized to zero and whose content border is not painted, so
 * only the selected component shows. The inner TabbedUI zeroes every tab rectangle and allows the
 * content insets to be set, and updateUI keeps that UI from being replaced. Removal, title and
 * selection changes increment notifyDepth around the superclass call and notify the
 * TabChangeListener only at depth 1, so nested calls made by the superclass produce a single
 * notification. An optional minimum size raises both the preferred size and the bounds.
 */
package qnext.gui;

import com.zalrelix.skin.Skin;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.LayoutManager;

import javax.swing.Icon;
import javax.swing.JTabbedPane;
import javax.swing.plaf.basic.BasicTabbedPaneUI;

/**
 * Basic tabbed panel functionality and service.
 */

public class SkinnedTabbedPane extends JTabbedPane
{
	
	// /////////////////////////////////////////////////////////////////////
	// INNER CLASS TabbedUI
	// /////////////////////////////////////////////////////////////////////

	class TabbedUI extends BasicTabbedPaneUI
	{
		@Override
		protected void paintContentBorder(Graphics g, int tabPlacement, int selectedIndex)
		{
			// the content border is not painted
		}

		public void setContentBorderInsets(java.awt.Insets insets)
		{
			// Replaces the inherited content insets; they take effect on the next layout.
			contentBorderInsets = insets;
		}

		@Override
		protected LayoutManager createLayoutManager()
		{
			return new TabLayout();
		}

		/*
		 * Layout that collapses every tab rectangle to zero size, so no tab headers are shown.
		 */

		public class TabLayout extends BasicTabbedPaneUI.TabbedPaneLayout
		{
			public TabLayout()
			{
				super();
			}

			@Override
			protected void calculateTabRects(int tabPlacement, int tabCount)
			{
				for (int i = 0; i < tabCount; i++)
				{
					// The header area therefore gets no size, whatever the tab titles or icons
					// are.
					rects[i].x = 0;
					rects[i].y = 0;
					rects[i].width = 0;
					rects[i].height = 0;
				}
			}
		}

	}// end TabbedUI
	
	// /////////////////////////////////////////////////////////////////////
	// INSTANCE MEMBERS
	// /////////////////////////////////////////////////////////////////////

	private TabChangeListener changeListener = null;
	/**
	 * Counts state-changing calls in progress. remove(Component) calls removeTabAt inside
	 * JTabbedPane, which runs at depth 2 and stays silent, so the outer call notifies once.
	 */
	private int notifyDepth = 0;
	private Dimension minSize = null;

	// /////////////////////////////////////////////////////////////////////
	// INTERFACE TabChangeListener
	// /////////////////////////////////////////////////////////////////////

	public interface TabChangeListener
	{
		// called when the tabs or the selected tab change
		void onTabsChanged();
	}
	
	// /////////////////////////////////////////////////////////////////////
	// CONSTRUCTION
	// /////////////////////////////////////////////////////////////////////

	public SkinnedTabbedPane()
	{
		TabbedUI ui = new TabbedUI();
		ui.installUI(this);
		setUI(ui);
		// Keeps the pane out of keyboard focus traversal.
		setFocusable(false);
	}

	public void setMinimumSize(int w, int h)
	{
		minSize = new Dimension(w, h);
	}

	public Dimension getPreferredSize()
	{
		Dimension size = super.getPreferredSize();
		if (minSize == null)
			return size;
		// With a minimum of 200x100 and a natural size of 150x300, the result is 200x300.
		return new Dimension(Math.max(size.width, minSize.width), Math.max(size.height,
				minSize.height));
	}

	public void updateUI()
	{
		// JTabbedPane's constructor calls updateUI before TabbedUI exists, so the default UI is
		// installed then. Later look-and-feel updates are ignored, keeping TabbedUI.
		if (!(getUI() instanceof TabbedUI))
		{
			super.updateUI();
		}
	}

	public void setBounds(int x, int y, int w, int h)
	{
		if (minSize != null)
		{
			// The same floor as getPreferredSize, applied to the actual bounds a layout assigns.
			w = Math.max(w, minSize.width);
			h = Math.max(h, minSize.height);
		}
		super.setBounds(x, y, w, h);
	}

	// /////////////////////////////////////////////////////////////////////
	// METHODS
	// /////////////////////////////////////////////////////////////////////

	/**
	 * Register a change Listener for this object.
	 */

	public void setChangeListener(TabChangeListener listener)
	{
		changeListener = listener;
	}

	/**
	 * capture any methods that change state and signal the appropriate listener.
	 */

	public void remove(Component comp)
	{
		notifyDepth++;
		super.remove(comp);
		if (changeListener != null && notifyDepth == 1)
			changeListener.onTabsChanged();
		notifyDepth--;
	}

	public void remove(int index)
	{
		notifyDepth++;
		super.remove(index);
		if (changeListener != null && notifyDepth == 1)
			changeListener.onTabsChanged();
		notifyDepth--;
	}

	public void removeAll()
	{
		notifyDepth++;
		super.removeAll();
		if (changeListener != null && notifyDepth == 1)
			changeListener.onTabsChanged();
		notifyDepth--;
	}

	public void removeTabAt(int index)
	{
		notifyDepth++;
		super.removeTabAt(index);
		if (changeListener != null && notifyDepth == 1)
			changeListener.onTabsChanged();
		notifyDepth--;
	}

	/**
	 * Fires unconditionally, regardless of notifyDepth.
	 */
	public void notifyListener()
	{
		if (changeListener != null)
			changeListener.onTabsChanged();
	}

	public void setTitleAt(int index, String title)
	{
		notifyDepth++;
		super.setTitleAt(index, title);
		if (changeListener != null && notifyDepth == 1)
			changeListener.onTabsChanged();
		notifyDepth--;
	}

	public void setSelectedComponent(Component comp)
	{
		notifyDepth++;
		super.setSelectedComponent(comp);
		if (changeListener != null && notifyDepth == 1)
			changeListener.onTabsChanged();
		notifyDepth--;
	}

	public void setSelectedIndex(int index)
	{
		/**
		 * Indexes out of range wrap around to the other end.
		 */
		if (index < 0)
			index = getTabCount() - 1;
		// Wraps around: with 3 tabs, -1 becomes 2 and 3 becomes 0. With no tabs the index becomes
		// 0 here, and the check below returns before the superclass sees it.
		if (index >= getTabCount())
			index = 0;
		
		if(getTabCount()==0)
		{	
			return;
		}	
		
		notifyDepth++;
		super.setSelectedIndex(index);
		if (changeListener != null && notifyDepth == 1)
			changeListener.onTabsChanged();
		notifyDepth--;
	}

	public void addTab(String title, Icon icon, Component component,
			String tip)
	{
		// JTabbedPane's addTab methods insert through insertTab, which is overridden below, so
		// each added tab is also selected and the listener hears of it once.
		super.addTab(title, icon, component, tip);
	}

	public void addTab(String title, Icon icon, Component component)
	{
		super.addTab(title, icon, component);
	}

	public void addTab(String title, Component component)
	{
		super.addTab(title, component);
	}

	public void insertTab(String title, Icon icon, Component component,
			String tip, int index)
	{
		super.insertTab(title, icon, component, tip, index);
		// Selecting the new tab is the one step here that notifies the listener.
		setSelectedComponent(component);
	}
	
	public void setContentInsets(Insets insets)
	{
		// The cast relies on the UI still being TabbedUI, which updateUI preserves.
		TabbedUI tabUI = ((TabbedUI) getUI());
		tabUI.setContentBorderInsets(insets);
	}

	// /////////////////////////////////////////////////////////////////////
	// PAINTING
	// /////////////////////////////////////////////////////////////////////

	protected void paintBorder(java.awt.Graphics g)
	{}

	protected void paintComponent(java.awt.Graphics g)
	{
		Skin.validateThread();

		super.paintComponent(g);
	}
}
