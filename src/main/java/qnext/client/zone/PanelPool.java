package qnext.client.zone;

import com.zalrelix.skin.Skin;
import com.zalrelix.utility.Toolbox;

import java.awt.BorderLayout;

import javax.swing.JPanel;

/**
 * stack of pre-built transparent BorderLayout panels; slots 0 to freeCount-1 are filled, and
 * panels are taken from the top
 */
public class PanelPool
{
	// constants

	private static final int POOL_SIZE = 40;
	private static final int MIN_FREE = 20;

	// variables

	private JPanel[] panels;
	private int freeCount;

	// singleton

	private static PanelPool instance = new PanelPool();

	// interface

	public PanelPool()
	{
		// construct arrays of panels to use for zone tabs or popup zones
		this.panels = new JPanel[PanelPool.POOL_SIZE];
		this.freeCount = 0;
	}

	public static PanelPool getInstance()
	{
		return PanelPool.instance;
	}

	/**
	 * must run on the Swing event thread; only empty slots from freeCount upward are filled, so
	 * panels still in the pool are kept
	 */
	public void fillPool()
	{
		// make sure we've been called on a proper swing event thread
		Skin.validateThread();

		// allocate objects to fill the pool if it is missing
		synchronized (this.panels) {
			for (int i = this.freeCount; i < this.panels.length; i++) {
				this.panels[i] = new JPanel(new BorderLayout());
				this.panels[i].setOpaque(false);
			}

			// mark that the pool has been filled now
			this.freeCount = this.panels.length;
		}
	}

	// implementation

	private void refillIfLow()
	{
		// refill the pool if we're running low
		if (this.freeCount < PanelPool.MIN_FREE) {
			Runnable pooler = new Runnable() {
				public void run() {
					PanelPool.this.fillPool();
				}
			};

			// make sure this runnable gets run
			Toolbox.invokeLater(pooler);
		}
	}

	// interface

	public JPanel takePanel()
	{
		// lock access to our pool to safely fetch a free panel object
		synchronized (this.panels) {
			// if we have no free panels, return null
			if (this.freeCount == 0) {
				// an empty pool returns null and the caller has to build its own panel
				return null;
			}

			// find the next free component and return it
			this.freeCount--;
			JPanel panel = this.panels[this.freeCount];
			// the slot is cleared so the pool holds no reference to a panel it has given out
			this.panels[this.freeCount] = null;

			// call to refill the pool if we are running low
			this.refillIfLow();

			// return the panel that we took
			return panel;
		}
	}
}
