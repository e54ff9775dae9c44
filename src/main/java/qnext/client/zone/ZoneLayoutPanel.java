/*
 * A plain JPanel reporting false from isOptimizedDrawingEnabled, so overlapping children paint
 * correctly.
 */
package qnext.client.zone;

import javax.swing.JPanel;

public class ZoneLayoutPanel extends JPanel
{
	public ZoneLayoutPanel()
	{
		super();
	}

	@Override
	public boolean isOptimizedDrawingEnabled()
	{
		return false;
	}
}
