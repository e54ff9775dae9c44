/*
 * Skinned Swing panel that shows loading progress: a status label, a percentage label, and a row
 * of element images painted over a skinned progress background. Each setter for the counters,
 * status text and active flag stores its value and calls refreshDisplay. refreshDisplay updates
 * the labels through Toolbox.invokeLater and asks the bar to repaint. paintChildren draws the
 * children and then the element row, whose length comes from queued plus a weighted estimate of
 * loaded, failed and skipped against total.
 */
package qnext.gui;

import com.zalrelix.skin.ComponentButton;
import com.zalrelix.skin.InstanceButton;
import com.zalrelix.skin.InstanceLabel;
import com.zalrelix.skin.Skin;
import com.zalrelix.utility.Toolbox;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

public class LoadingPanel extends JPanel
{
	public static final int STATE_NONE = 0;
	public static final int STATE_PARTIAL = 10;
	public static final int STATE_DONE = 20;

	private final static int WIDTH = 300;
	private final static int PADDING = 10;
	private final static int LINE_WIDTH = 2;

	private String statusText = "";
	private int total = 0;
	private int loaded = 0;
	private int failed = 0;
	private int skipped = 0;
	private boolean active = false;
	/**
	 * Added straight into the progress estimate; every 5 units of the estimate draw one element
	 * image.
	 */
	private int queued = 0;
	
	private ImageIcon elementIcon = null;

	private InstanceButton background = null;
	private InstanceLabel primaryLabel = null;
	private InstanceLabel percentLabel = null;

	private JPanel contentPanel = new JPanel();

	private ImageIcon backgroundIcon = null;

	private Skin skin = null;

	public LoadingPanel(Skin _skin)
	{
		skin = _skin;
		setLayout(new StatusLayout());
		
		Color backgroundColor = skin.resolveColor("Zone.Status.Background.Color", Color.BLUE);
		
		setBackground(backgroundColor);
		setOpaque(true);

		elementIcon = Skin.findImage("Image.Zone.Loading.Element");

		contentPanel.setOpaque(false);
		contentPanel.setLayout(new java.awt.BorderLayout());
		
		backgroundIcon = Skin.findImage("Zone.Background");

		// The bar and both labels are built only when the element image is found; otherwise
		// background, primaryLabel and percentLabel stay null.
		if (elementIcon != null)
		{
			background = skin.utility.createTemplateButton("Zone.Loading.Progress.Background");
			ComponentButton cBtn = (ComponentButton) background.getComponentTemplate();

			int totalLoadingBoxes = 20;
			// Sized to hold 20 elements plus the left and right edge clips: a 12-pixel element
			// with clips of 5 and 5 gives 12*20+5+5 = 250 pixels.
			int width = elementIcon.getIconWidth() * totalLoadingBoxes + cBtn.getEdgeClip()[0] + cBtn.getEdgeClip()[2];
			int height = cBtn.getBaseImage().getIconHeight();

			background.setPreferredSize(new Dimension(width, height));
			background.setOpaque(false);

			contentPanel.add(background, java.awt.BorderLayout.CENTER);

			JPanel topPanel = new JPanel(new java.awt.BorderLayout());
			topPanel.setOpaque(false);

			JPanel temp = new JPanel();
			// A 4-by-1 transparent spacer indents the label 4 pixels from the left.
			temp.setPreferredSize(new Dimension(4, 1));
			temp.setOpaque(false);

			primaryLabel = skin.utility.createTemplateLabel("Zone.Loading.Progress.Label");
			 
			topPanel.add(temp, java.awt.BorderLayout.WEST);
			topPanel.add(primaryLabel, java.awt.BorderLayout.CENTER);

			contentPanel.add(topPanel, java.awt.BorderLayout.NORTH);

			JPanel bottomPanel = new JPanel(new java.awt.BorderLayout());
			bottomPanel.setOpaque(false);

			JPanel temp2 = new JPanel();
			temp2.setPreferredSize(new Dimension(4, 1));
			temp2.setOpaque(false);

			percentLabel = skin.utility.createTemplateLabel("Zone.Loading.Progress.Label");

			bottomPanel.add(temp2, java.awt.BorderLayout.WEST);
			bottomPanel.add(percentLabel, java.awt.BorderLayout.CENTER);

			contentPanel.add(bottomPanel, java.awt.BorderLayout.SOUTH);
		}

		add(contentPanel);
	}

	/**
	 * Counters are cleared without calling refreshDisplay, so the labels keep their old text until
	 * the next setter runs.
	 */
	public void reset()
	{
		total = 0;
		loaded = 0;
		failed = 0;
		skipped = 0;
		active = false;
		queued = 0;
		statusText = "";
	}

	/**
	 * Makes the layout NOT optimized, so that underlying views get painted behind the panel.
	 */

	@Override
	public boolean isOptimizedDrawingEnabled()
	{
		return false;
	}

	/**
	 * Whether the percentage label is updated with the loading statistics.
	 */

	public boolean isActive()
	{
		return active;
	}

	public void setActive(boolean active)
	{
		this.active = active;
		refreshDisplay();
	}

	/**
	 * A base progress value, added to the estimate computed from the resource counts.
	 */

	public int getQueued()
	{
		return queued;
	}

	public void setQueued(int queued)
	{
		this.queued = queued;
		refreshDisplay();
	}

	/**
	 * The total number of resources.
	 */

	public int getTotal()
	{
		return total;
	}

	public void setTotal(int total)
	{
		this.total = total;
		refreshDisplay();
	}

	public int getLoaded()
	{
		return loaded;
	}

	/**
	 * The total number of resources loaded.
	 */

	public void setLoaded(int loaded)
	{
		this.loaded = loaded;
		refreshDisplay();
	}

	public int getFailed()
	{
		return failed;
	}

	/**
	 * The total number of resources failed to load.
	 */

	public void setFailed(int failed)
	{
		this.failed = failed;
		refreshDisplay();
	}

	public int getSkipped()
	{
		return skipped;
	}

	/**
	 * The total number of resources skipped.
	 */

	public void setSkipped(int skipped)
	{
		this.skipped = skipped;
		refreshDisplay();
	}

	/**
	 * The status text that describes the loaded status.
	 */

	public void setStatusText(String statusText)
	{
		// Null is stored as "", so the label is never given null text.
		if (statusText == null)
			statusText = "";
		this.statusText = statusText;
		refreshDisplay();
	}

	private void refreshDisplay()
	{
		// The task reads the fields when it runs, so several quick setter calls all show the
		// latest values.
		Toolbox.invokeLater(new Runnable()
		{
			public void run()
			{
				primaryLabel.setText(statusText);
				if (active)
				{
					// Integer division truncates: 3 loaded of 8 gives 300/8 = 37 percent.
					int percentLoaded = (loaded * 100) / total;
					int percentFailed = (failed * 100) / total;
					int percentSkipped = (skipped * 100) / total;

					// The string table entry's %1, %2 and %3 placeholders are replaced by the
					// loaded, failed and skipped percentages.
					String prettyString = skin.findStringTableEntry("status.loading");
					prettyString = Toolbox.replaceAll(prettyString, "%1", "" + percentLoaded);
					prettyString = Toolbox.replaceAll(prettyString, "%2", "" + percentFailed);
					prettyString = Toolbox.replaceAll(prettyString, "%3", "" + percentSkipped);

					/* Show the percentLoaded, percentFailed, percentSkipped to the user! */
					percentLabel.setText(prettyString);
				}

				// Asks for a repaint of the bar's area so that the element row drawn by
				// paintProgress reflects the new counts.
				background.repaint();
			}
		});
	}

	protected void paintComponent(Graphics g)
	{
		super.paintComponent(g);
        if(backgroundIcon!=null)
        {
        	// Uses the panel's own width and height, so the background image is scaled to fill the
        	// whole panel.
        	Rectangle clipBounds = getBounds();
        	 
			g.drawImage
            (
            	backgroundIcon.getImage(),
           		0, 0, clipBounds.width, clipBounds.height,
            	0,0,backgroundIcon.getIconWidth(), backgroundIcon.getIconHeight(),
            	null
            );
        }
	}

	protected void paintChildren(Graphics g)
	{
		super.paintChildren(g);
		// Drawn after the children so that the elements appear on top of the background button.
		paintProgress(g);
	}

	private void paintProgress(Graphics g)
	{
		Skin.validateThread();
		
		Rectangle bounds = background.getBounds();
		// The background's bounds are relative to contentPanel, so its offset is added to get this
		// panel's coordinates.
		bounds.x+=contentPanel.getX();
		bounds.y+=contentPanel.getY();
		
		ComponentButton cBtn = (ComponentButton) background.getComponentTemplate();

		int totalLoadedEstimate = queued;

		if (total > 0)
		{
			// Every count is scaled by 0.8: with total 10, 10 loaded add 8, 10 failed add 40 and
			// 10 skipped add 32.
			double weight = .80;

			// LoadedWeight, FailedWeight, SkippedWeight
			totalLoadedEstimate += (int) ((loaded * 10.0 / total) * weight
					+ (failed * 50.0 / total) * weight
					+ (skipped * 40.0 / total) * weight);
		}

		// An estimate of 88, such as queued 80 plus 8 for all loaded, draws 88/5 = 17 elements; an
		// estimate of 100 fills all 20 boxes.
		int drawElements = totalLoadedEstimate / 5;

		// Elements start just past the left edge clip and sit on the background's top edge, each
		// placed one icon width to the right of the last.
		int i = bounds.x + cBtn.getEdgeClip()[0];
		int j = bounds.y;

		for (int index = 0; index < drawElements; index++)
		{
			g.drawImage(elementIcon.getImage(), i + index * elementIcon.getIconWidth(), j, null);
		}

	}
}
