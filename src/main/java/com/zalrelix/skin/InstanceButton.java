package com.zalrelix.skin;

import com.zalrelix.skin.theme.ThemeGraphics;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;

import javax.swing.FocusManager;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JTextPane;
import javax.swing.JToolTip;
import javax.swing.border.Border;
import javax.swing.plaf.BorderUIResource;

/**
 * This class is used for settng and querying attributes on a button used
 * as a Swing component with a Skin wrapper.
 * <p>
 *
 */
public class InstanceButton
	extends JButton
	implements InstanceQuery
 {

	 private final static int ICON_TEXT_GAP = 5;

	private final static int UNIT = 1;

	  // Minimum width for a button
	 private static int minimumButtonWidth = 0;

	 // Backing ComponentTemplate, FrameComponent, Skin,
	 // and InstanceButton instances
	 private ComponentButton componentTemplate = null;
	 private FrameButton component = null;
	 private Insets contentInsets = null;
	 private Skin skin = null;

	 // Preferred size set by calling setPreferredSize()
	 private Dimension preferredSize = null;

	 // Arbitrarily shaped region area
	 private Area regionArea = null;

	 // Clipping region area
	 private ComponentBounds componentBounds = new ComponentBounds();

	 // Current button states
	 private boolean hovered = false;
	 private boolean pressed = false;
	 private boolean defaultButton = false;

	  // The themeWindowID
	  private String themeWindowID = null;

	 // Component repainted together with this button
	 private JComponent repaintTarget = null;

	 /**
	  * Constructs an instance button with a wrapped source.
	  *
	  * @param frame The parent skin frame.
	  * @param componentTemplate The source of the component template.
	  * @param component The source of the frame component.
	  * @param contentInsets The clipping around the background content region.
	  */
	 public InstanceButton(SkinFrame frame, ComponentButton componentTemplate, FrameButton component,
		 Insets contentInsets)
	 {
		 Skin.validateThread();
		 
		this.componentTemplate = componentTemplate;
		this.component = component;
		this.contentInsets = contentInsets;
		this.defaultButton = component.getDefaultButton();

		// Without a frame the skin stays null here. The Skin-taking constructor assigns it only
		// after this constructor returns, so every setup step below runs with no skin.
		if (frame != null) {
		 this.skin = frame.getSkin();
		}
		
		// Do initial setup
		InstanceToolBox.applyTemplate(component, componentTemplate, this);

		// Rollover must be on for the hover states this class draws.
		setRolloverEnabled(true);

		// Set button text
		setText(component.getText());

		component.getMnemonic().apply(this);
		// Add icon graphic
		setIcon(component.getIconImage());

		// Adjust the bounds of the instance
		setInstanceBounds(frame);

		// Adjust default capable
		setDefaultCapable(componentTemplate.getDefaultEnabled());

		// Setup the skin adapter
		new SkinAdapter(this, component);

		// Create copy of this reference for anonymous inner classes
		final InstanceButton self = this;

		// Add mouse listeners to change states
		addMouseListener(
			  new MouseAdapter()
			  {
					public void mouseEntered(MouseEvent e)
					{
						 // The transition is started before hovered changes. A null result means
						 // no animation, and then the state change alone drives the look.
						 TransitionThread transitionThread = TransitionThread.startTransition(self, true);
						 hovered = true;
						 if (transitionThread != null) {
							transitionThread.startEnter();
						 }
						 // The linked component is repainted too, so it follows this button's
						 // hover state.
						 if (repaintTarget != null) {
							repaintTarget.repaint();
						 }
					}

					public void mouseExited(MouseEvent e)
					{
						 // With no transition to animate the exit, the repaint is requested
						 // directly so the hover look clears.
						 TransitionThread transitionThread = TransitionThread.startTransition(self, false);
						 hovered = false;
						 if (transitionThread != null) {
							transitionThread.startExit();
						 }
						 else
							repaint();

						 if (repaintTarget != null) {
							repaintTarget.repaint();
						 }
					}

					public void mousePressed(MouseEvent e)
					{
						// Pressing cancels any running hover transition so the pressed frame shows
						// at once.
						TransitionThread.stopTransition(self);
						pressed = true;
					}

					public void mouseReleased(MouseEvent e)
					{
						TransitionThread.stopTransition(self);
						pressed = false;
					}
			  });

		 // Adjust the default button
		 addFocusListener(
			new FocusListener()
			{
				 public void focusGained(FocusEvent e)
				 {
				 }

				 public void focusLost(FocusEvent e)
				 {
					// This needs both a root pane and a frame, so it never runs for buttons built
					// without a frame. If this button is the root pane's default only because it
					// had focus, the default is handed back to the content pane's buttons once
					// focus leaves to a non-button.
					if (null != InstanceButton.this.getRootPane() && null != frame) {
							// Reassign the default button when focus moves to a component that is not a button
							if (InstanceButton.this.getRootPane().getDefaultButton() == self &&
									InstanceButton.this.getDefault() == false &&
									!(e.getOppositeComponent() instanceof JButton))
							SkinWindow.applyDefaultButton(InstanceButton.this.getRootPane(), frame.getSkinContentPane().getComponents());
					}
				 }
			});
	}

	// Constructor with an explicit skin
	 public InstanceButton(Skin skin, ComponentButton componentButton, FrameButton frameButton, 
			Insets contentInsets)
	 {
		 // Call the frame constructor
		 this((SkinFrame) null, componentButton, frameButton, contentInsets);

		 // Set the skin
		 this.skin = skin;
	 }

	  /**
	   * Sets themeWindowID for this window.
	   * @param themeWindowID the themeWindowID
	   */
	  public void setThemeWindowID(String themeWindowID) {
		 this.themeWindowID = themeWindowID;
	  }

	  /**
	   * Returns the themeWindowID for this window.
	   * @return String The themeWindowID.
	   */
	  public String getThemeWindowID() {
		 return themeWindowID;
	  }

	/**
	 * Returns the fixed minimum button width
	 *
	 * @return int the minimum button width
	 */
	 public static int getMinimumButtonWidth()
	 {
		 return minimumButtonWidth;
	 }

	 /**
	 * Sets the fixed minimum button width
	 *
	 * @param width the minimum button width
	 */
	 public static void setMinimumButtonWidth(int width)
	 {
		 // Shared by every instance. It affects only the preferred width of buttons with text and
		 // no icon.
		 minimumButtonWidth = width;
	 }

	 /**
	 * Returns the component bounds
	 *
	 * @return The component bounds
	 */
	  public ComponentBounds getComponentBounds()
	 {
		 return componentBounds;
	 }

	/**
	 * Creates a tool tip widget
	 *
	 * @return JToolTip The widget.
	 */
	public JToolTip createToolTip()
	{
		// Create and finish the tool tip
		return InstanceToolBox.setToolTip(skin, InstanceToolBox.createToolTip(this));
	}

	  /**
	 * Sets a fully defined arbitrary shape area. This area will be used to
	 * determine an event hit.
	 *
	 * @param regionArea The area to use.
	 */
	public void setRegionArea(Area regionArea)
	 {
		 this.regionArea = regionArea;
	 }

	/**
	 * Determines is the specified x, y coordinate is part of the widget
	 *
	 * @param x The x coord of the given point
	 * @param y The y coord of the given point
	 * @return boolean True when x, y is inside the region area
	 */
	 public boolean contains(int x, int y)
	 {
		 // Check for null
		 if (regionArea == null) {
			// Without a region area, hits use the rectangular bounds. Otherwise the area is tested
			// in component coordinates.
			return super.contains(x, y);
		 }

		 // Use area
		 return regionArea.contains(x, y);
	 }

	 /**
	 * Determines is the specified point is part of the widget
	 *
	 * @param point The given point
	 * @return boolean True when the point is within the region area.
	 */
	 public boolean contains(Point point)
	 {
		 return contains(point.x, point.y);
	 }

	 /**
	 * Reset the hovered and pressed states.
	 */
	 public void resetState()
	 {
		 // Stop the transition thread
		 TransitionThread.stopTransition(this);

		 // Reset states
		 pressed = false;
		 hovered = false;
	 }

	 /**
	 * Sets the hovered and pressed states.
	 *
	 * @param hover The hover state
	 * @param press The pressed state
	 */
	public void setStates(boolean hover, boolean press)
	 {
		 this.hovered = hover;
		 this.pressed = press;
	 }

	/**
	 * Enables or disables the button based on the given parameter
	 *
	 * @param enable When true, the button is enabled
	 */
	public void setEnabled(boolean enable)
	 {
		 // Validate thread
		 Skin.validateThread();

		 // Disable button
		 if (enable != isEnabled()) {
				// State is reset only on a real change. A disabled button then keeps no hover or
				// press left over from before.
				super.setEnabled(enable);
				
				// Reset state
				resetState();
		 }
	 }

	/**
	 * Sets the hovered property of the button
	 *
	 * @param hover When true, the button is hovered
	 */
	 protected void setHovered(boolean hover) {
		 // Validate thread
		 Skin.validateThread();

		 this.hovered = hover;
	 }

	 protected boolean isHovered()
	 {
		 return hovered;
	 }

	 /**
	 * Sets the current border on the button
	 *
	 * @param border The border
	 */
	 public void setBorder(Border border) {
		 // Validate thread
		 Skin.validateThread();

		 // Compound borders installed by a UI delegate are dropped silently. Any other border,
		 // including null, is applied.
		 if (border instanceof BorderUIResource.CompoundBorderUIResource)
			return;

		 super.setBorder(border);
	 }
	 /**
	 * Sets the repaintTarget.
	 *
	 * @param target The target
	 */
	protected void setRepaintTarget(JComponent target) {
		this.repaintTarget = target;
	}

	/**
	* Cleans up all resources.
	*/
	public void close()
	{
	}

		/**
	 * Returns true if the button is defined as the default button.
	 */
	public boolean getDefault() {
		 // Both the default flag and default-capable must be set. Default-capable comes from the
		 // template in the constructor.
		 return defaultButton && isDefaultCapable();
	}

	/**
	 * Set button as the default button
	 *
	 * @param defaultValue the default state
	 */
	public void setDefault(boolean defaultValue) {
		 this.defaultButton = defaultValue;
	}

	  /**
	 * Adjusts the instance's bounds based on the given frame information
	 *
	 * @param frame the skin frame
	 */
   public void setInstanceBounds(SkinFrame frame)
	 {
		 InstanceToolBox.setInstanceBounds(frame, this);
	 }

	  /**
	 * Returns the preferred size of this component
	 * as a Dimension object
	 *
	 * @return Dimension object.
	 */
	 public Dimension getPreferredSize()
	 {
		 // Validate thread
		 Skin.validateThread();

		 // Check for null
		 if (skin == null) {
			return super.getPreferredSize();
		 }

		 // Calculate
		 return InstanceToolBox.getPreferredSize(skin, this, preferredSize);
	 }

	  /**
	 * Sets the preferred size property
	 *
	 * @param size the preferred size
	 */
	 public void setPreferredSize(Dimension size)
	 {
		 // Validate thread
		 Skin.validateThread();

		 // The size is only stored here, not passed to the superclass. getPreferredSize(Graphics)
		 // then returns this same object, and null brings back the computed size.
		 preferredSize = size;
	 }

	/**
	 * Returns the preferred instance size.
	 *
	 * @param graphics Graphics context to operate on
	 * @return Dimension Instance size
	 */
	 public Dimension getPreferredSize(Graphics graphics)
	 {
		 // Validate thread
		 Skin.validateThread();

		 // Get preferred size
		 if (preferredSize != null) {
			return preferredSize;
		 }

		 // Set graphics state to pick
		 Skin.prepareGraphics(graphics);

		 // Create result dimension
		 Dimension size = new Dimension(0, 0);

		 // Get margins
		 Insets margins = componentTemplate.getAttributes().getMargins();

		 // Add clip edges
		 int[] clip = componentTemplate.getEdgeClip();

		 // Initialize width and height
		 size.width = contentInsets.left + contentInsets.right +
			  (margins.right + margins.left);
		 // clip[0] and clip[2] are the left and right edge widths, the same ones the painter keeps
		 // intact.
		 size.width += clip[0] + clip[2];

		   // Get font metrics to pick
		 Rectangle2D text = new Rectangle(0, 0, 0, 0);
		 FontMetrics metrics = graphics.getFontMetrics(getFont());

		 boolean bText = false;
		 if (getText() != null && getText().length() > 0) {
			if (graphics != null) {
					text = metrics.getStringBounds(getText(), graphics);
					bText = true;
			}
		 }

		 // Build icon rectangle
		 Rectangle icon = new Rectangle(0, 0, 0, 0);
		 boolean bIcon = false;
		 if (getIcon() != null) {
			icon.width = getIcon().getIconWidth();
			// Only one frame of the icon strip counts. A strip 64 high with 4 frames is 16 high.
			icon.height = getIcon().getIconHeight() /
				 component.getIconImageCount();

			bIcon = true;
		 }

		 // Build default image
		 Rectangle imageRect = new Rectangle(0, 0, 0, 0);
		 boolean bDefaultImage = false;
		 if (componentTemplate.getDefaultImage() != null && defaultButton) {
			imageRect.width = componentTemplate.getDefaultImage().getIconWidth();
			imageRect.height = componentTemplate.getDefaultImage().getIconHeight() /
				 componentTemplate.getDefaultImageCount();
			bDefaultImage = true;
		 }

		 // Create inner width and height
		 int innerWidth =  (int) text.getWidth() + icon.width + imageRect.width;

		 // Add gap
		 if (bIcon && (bText || bDefaultImage))
			innerWidth += ICON_TEXT_GAP;

		 // Add text gap
		 if (bDefaultImage && bText)
			innerWidth += UNIT;

		 // Stretch width
		 if (componentTemplate.isStretched()) {
			// Only stretched templates grow with their content. Text 40 wide, an icon 16 wide and
			// a default image 10 wide, plus the 5-pixel icon gap and 1-pixel text gap, add 72.
			// Other templates take the base image width.
			size.width += innerWidth;
		 }
		 else {
			// Use the base image width only
			if (componentTemplate.getBaseImage() != null)
					size.width += componentTemplate.getBaseImage().getIconWidth();
		 }

		 // Add view and insets
		 size.height = contentInsets.top + contentInsets.bottom +
				(margins.top + margins.bottom);

		 // Height comes from one base frame plus insets and margins, never from the text. The
		 // minimum button width below applies only to buttons with text and no icon.
		 if (componentTemplate.getBaseImage() != null)
			size.height += componentTemplate.getBaseImage().getIconHeight() /
				 componentTemplate.getBaseImageCount();

		 // Check for text
		 if (bText && !bIcon) {
			// Adjust to minimum
			size.width = Math.max(size.width, getMinimumButtonWidth());
		 }

		 // Adjust bounds
		 return InstanceToolBox.adjustPreferredSize(this, size);
	}

	/**
	 * Sets the expression bounds.
	 *
	 * @param bounds The bounds
	 */
	public void setExpressionBounds(Rectangle bounds)
	{
	}

	/**
	 * Returns the base component.
	 *
	 * @return JComponent the base component.
	 */
	 public JComponent getBaseComponent()
	 {
		 // Validate thread
		 Skin.validateThread();

		 return this;
	 }

	/**
	 * Returns the template component
	 *
	 * @return The template component.
	 */
	public ComponentTemplate getComponentTemplate()
	 {
		 return componentTemplate;
	 }

	 public FrameComponent getFrameComponent()
	 {
		 return component;
	 }

	 // Checks if the default active state is relevant
	 private boolean isDefaultActive(SkinFrame frame)
	 {
		 // Check for root pane
		 if (getRootPane() == null)
			return false;

		 // Check enabled
		 if (!isEnabled())
			return false;

		 // Check to see if this is rendered on the label
		 if (!componentTemplate.getDefaultEnabled())
			return false;

		 // Check of frame is active
		 if (frame != null && frame.getWindow().isActive()) {
			// See if this button has the focus
			// or if it is the default with no focused component
			if (isFocusOwner())
					return true;
					
			// Check for default capable
			if (!getDefault())
				return false;

			// Check for no other focused components
			Component focused = FocusManager.getCurrentManager().getFocusOwner();

			 // Focus on another button or a text pane hides the default look. Enter is then
			 // handled by that component.
			 if (focused instanceof JButton) {
				 return false;
			 }
			 if (focused instanceof JTextPane) {
				 return false;
			 }

			 return true;
		 }

		 // In an inactive window the default look never shows.
		 return false;
	 }

	 // Overrides atomic paint in order to contain theme paint
	 protected void paintComponent(Graphics g)
	 {
		// Render the source
		SkinFrame source = SkinWindow.getSkinFrame(this);

		// Keep the painting inside the window's content area
		if (source != null)
			source.getSkinContentPane().clipToContent(this, g);

		// Render custom graphics
		ThemeGraphics graphics =
			 skin.getThemeManager().prepareComponent(source, this, g,
			contentInsets);

		// Paint component
		paintButton(g, source);

		// Finish off theme
		skin.getThemeManager().restoreComponent(this, graphics);
	 }

	// paint button.
	protected void paintButton(Graphics graphics, SkinFrame skinFrame)
	{

	   // Validate thread
	   Skin.validateThread();

	   // Check for transition
	   if (TransitionThread.paintTransition(this, graphics)) {
				// Look the other way
				return;
	   }

	   // Set graphics state to pick
	   Skin.prepareGraphics(graphics);

	   boolean enable = InstanceToolBox.isRolloverAllowed(this);
	   boolean hover = hovered;

	   // Look for combo box
	   if (repaintTarget instanceof InstanceComboBox) {
		   // Rollover on a linked combo box counts as hover, so this button lights up together
		   // with it.
		   hover = hovered || ((InstanceComboBox) repaintTarget).isRolloverActive();
	   }

	   // Check for disabled state
	   if (!enable)
		   hover = false;

	   // A press shows only while the button is interactive, the same rule applied to hover above.
	   boolean bPressed = pressed && enable;

	   // The checks below run in order and each later one wins. Disabled (3) overrides pressed
	   // (2), which overrides hovered (1), which overrides normal (0).
	   int state = 0;

	   // Get proper base image
	   if (hover)
		   state = 1;
	   if (bPressed)
		   state = 2;
	   if (!isEnabled())
		   state = 3;

	   int imageIndex = componentTemplate.getImageIndex(state);
	   int iconIndex = component.getIconImageIndex(state);
	   int defaultImageIndex = componentTemplate.getDefaultImageIndex(state);

	   // Get image
	   ImageIcon base = componentTemplate.getBaseImage();

	   // Get clip bounds
	   int width = base.getIconWidth();
	   int height = base.getIconHeight() /
		   componentTemplate.getBaseImageCount();

	   int sX = 0;
	   // The base image is a vertical strip of getBaseImageCount() equal frames. A 90-pixel strip
	   // with 3 frames has 30-pixel frames, so index 2 reads from source y 60.
	   int sY = height * imageIndex;

	   // Check for default active
	   boolean defaultActive = isDefaultActive(skinFrame);
	   // Slot 4 gives the frame for the default-button look. A negative index means the template
	   // has none, and only one pass is drawn. When the button is default-active, painting also
	   // makes it the root pane's default button, so a repaint can change which button Enter
	   // triggers.
	   int defaultIndex = componentTemplate.getImageIndex(4);

	   // Draw default behind
	   int imageCount = (defaultActive && defaultIndex >= 0) ? 2 : 1;

	   // Check default
	   if (defaultActive) {
		   // Check for difference
		   if (getRootPane().getDefaultButton() != this) {
			   // Post root
			   getRootPane().setDefaultButton(this);
		   }
	   }

	   // One pass per layer. Index 0 is the state frame and index 1 the default frame. The loop
	   // draws index 1 last, so the default frame lands on top of the state frame.
	   int[] widths = new int[imageCount];
	   int[] heights = new int[imageCount];
	   int[] srcXs = new int[imageCount];
	   int[] srcYs = new int[imageCount];

	   // Fill first
	   widths[0] = width;
	   heights[0] = height;
	   srcYs[0] = sY;
	   srcXs[0] = sX;

	   // Check for second
	   if (imageCount == 2) {
		   // Build default active
		   widths[1] = width;
		   heights[1] = height;
		   srcYs[1] = height * defaultIndex;
		   srcXs[1] = sX;
	   }

	   Rectangle bounds = getBounds();
	   // Only width and height are used from here on, reduced to the area inside the content
	   // insets.
	   bounds.width -= contentInsets.left + contentInsets.right;
	   bounds.height -= contentInsets.top + contentInsets.bottom;

	   // Adjust from edge clip
	   int[] clip = componentTemplate.getEdgeClip();
	   // Keeps room for both edge clips plus one pixel, so the stretched edges and middle never
	   // get a negative size. Left and right clips of 4 give a width of at least 9.
	   bounds.width = Math.max(bounds.width, clip[0] + clip[2] + UNIT);
	   bounds.height = Math.max(bounds.height, clip[1] + clip[3] + UNIT);

	   // Draw the background for the component
	   graphics.setColor(getBackground());
	   if (isOpaque()) {
		   graphics.fillRect(contentInsets.left, contentInsets.top, bounds.width,
			   bounds.height);
	   }

	   // Get left and top positions
	   int left = contentInsets.left;
	   int top = contentInsets.top;

	   // Draw default at enabled states
	   for (int i = 0; i < srcXs.length; i++) {
			 sX = srcXs[i];
			 sY = srcYs[i];
			 width = widths[i];
			 height = heights[i];

			 // Nine-slice drawing copies the corners at their clip size. Each edge is stretched
			 // from a one-pixel source strip, and the middle is scaled to fill the rest.
			 if (componentTemplate.isStretched()) {
				// Top left
				graphics.drawImage(base.getImage(),
					 left, top, left + clip[0], top + clip[1],
					 sX, sY, sX + clip[0], sY + clip[1], null);

				// Top right
				graphics.drawImage(base.getImage(),
					 left + bounds.width - clip[2], top,
					 left + bounds.width, top + clip[1],
					 sX + width - clip[2], sY, sX + width, sY + clip[1], null);

				// Bottom left
				graphics.drawImage(base.getImage(), left, top + bounds.height - clip[3],
					 left + clip[0], top + bounds.height,
					 sX, sY + height - clip[3], sX + clip[0], sY + height, null);

				// Bottom right
				graphics.drawImage(base.getImage(),
					 left + bounds.width - clip[2], top + bounds.height - clip[3],
					 left + bounds.width, top + bounds.height,
					 sX + width - clip[2], sY + height - clip[3],
					 sX + width, sY + height, null);

				// Draw top
				graphics.drawImage(base.getImage(),
					 left + clip[0], top, left + bounds.width - clip[2],
					 top + clip[1], sX + clip[0], sY, sX + clip[0] + UNIT, sY + clip[1],
					 null);

				// Draw bottom
				graphics.drawImage(base.getImage(), left + clip[0], top + bounds.height - clip[3],
					 left + bounds.width - clip[2], top + bounds.height,
					 sX + clip[0], sY + height - clip[3],
					 sX + clip[0] + UNIT, sY + height, null);

				 // Draw Left
				 graphics.drawImage(base.getImage(), left, top + clip[1],
					 left + clip[0], top + bounds.height - clip[3],
					 sX, sY + clip[1], sX + clip[0], sY + clip[1] + UNIT, null);

				// Draw right
				graphics.drawImage(base.getImage(),
					 left + bounds.width - clip[2], top + clip[1],
					 left + bounds.width, top + bounds.height - clip[3],
					 sX + width - clip[2], sY + clip[1],
					 sX + width, sY + clip[1] + UNIT, null);

				// Fill in the middle
				graphics.drawImage(base.getImage(),
					 left + clip[0], top + clip[1],
					 left + bounds.width - clip[2], top + bounds.height - clip[3],
					 sX + clip[0], sY + clip[1],
					 sX + width - clip[2], sY + height - clip[3], null);
			}
			else {
					// Draw stretched
					graphics.drawImage(base.getImage(), left, top, left + bounds.width,
						 top + bounds.height, sX, sY, sX + width, sY + height, null);
			}
		}

		// Get bounds of the text
		Rectangle2D text = new Rectangle(0, 0, 0, 0);
		FontMetrics metrics = graphics.getFontMetrics(getFont());

		// Build text bounds
		boolean bText = false;
		if (getText() != null && getText().length() > 0) {
		   // Build text bounds
		   text = metrics.getStringBounds(getText(),
			  graphics);
		   bText  = true;
		}

		// Build icon rectangle
		Rectangle icon = new Rectangle(0, 0, 0, 0);
		boolean bIcon = false;
		if (getIcon() != null) {
		   icon.width = getIcon().getIconWidth();
		   icon.height = getIcon().getIconHeight() /
			  component.getIconImageCount();
		   bIcon = true;
		}

		// Build default image
		Rectangle imageRect = new Rectangle(0, 0, 0, 0);
		boolean bDefaultImage = false;
		// The default image depends on the default flag alone, not on whether the default look is
		// active.
		if (componentTemplate.getDefaultImage() != null && defaultButton) {
		   imageRect.width = componentTemplate.getDefaultImage().getIconWidth();
		   imageRect.height = componentTemplate.getDefaultImage().getIconHeight() /
			  componentTemplate.getDefaultImageCount();
		   bDefaultImage = true;
		}

		// Get inner width
		width = (int) text.getWidth() + icon.width + imageRect.width;

		// Pad with insets
		if (bIcon && (bText || bDefaultImage))
		   width += ICON_TEXT_GAP;

		// Add text gap
		if (bDefaultImage && bText)
		   width += UNIT;

	   // Get top left coords
	   if (getHorizontalAlignment() == JButton.LEFT) {
		  Insets insets = componentTemplate.getAttributes().getMargins();
		  left = contentInsets.left + insets.left;
	   }
	   else
		  if (getHorizontalAlignment() == JButton.RIGHT) {
			 Insets insets = componentTemplate.getAttributes().getMargins();
			 left = (contentInsets.left + bounds.width - insets.right) -
				width;
		  }
		  else
			 // Default
			 left = ((bounds.width - width) / 2) + left;

	   // With center alignment, an area 100 wide and content 40 wide start the content 30 pixels
	   // in from the left content inset.
	   int x = left;
	   int y = top;

	   // Adjust from press offset
	   if (bPressed) {
		  // A pressed button shifts everything drawn after this point by the template's x and y
		  // offsets.
		  x += componentTemplate.getOffset(0);
		  y += componentTemplate.getOffset(1);
	   }

	   // Draw the default image
	   if (bDefaultImage) {
		  // Calculate clipping rect
		  imageRect = new Rectangle(0, 0, imageRect.width, imageRect.height);
		  ImageIcon defaultImage = componentTemplate.getDefaultImage();

		  // The default image is a vertical strip as well. Its frame is chosen by the state index.
		  int imageY = imageRect.height * defaultImageIndex;

		  // Center vertically
		  int imageHeight = imageRect.height;
		  int imageWidth = imageRect.width;
		  // The extra -1 sets the default image half a pixel higher than the icon. With an area 24
		  // high and an image 12 high, the offset is (24 - 12 - 1) / 2 = 5, where the icon would
		  // get 6.
		  int imageYOffset = (bounds.height - imageRect.height - 1) / 2;

		  graphics.drawImage(defaultImage.getImage(),
			   x, y + imageYOffset, x + imageWidth,
			   y + imageYOffset + imageHeight,
			   imageRect.x, imageY + imageRect.y,
			   imageRect.x + imageRect.width, imageY + imageRect.y + imageRect.height,
			   null);

		  // Increment top left X
		  x += imageRect.width + UNIT;
	   }

	   // Draw icon image
	   if (bIcon) {
		  ImageIcon image = (ImageIcon) getIcon();

		  // Calculate clipping rect
		  Rectangle iconRect = new Rectangle(0, 0, icon.width, icon.height);

		  // The icon frame is chosen from the strip by the frame component's index for the current
		  // state.
		  int imageY = iconRect.height * iconIndex;

		  // Center vertically
		  int imageHeight = iconRect.height;
		  int imageWidth = iconRect.width;
		  int imageYOffset = (bounds.height - iconRect.height) / 2;

		  graphics.drawImage(image.getImage(),
			   x, y + imageYOffset, x + imageWidth,
			   y + imageYOffset + imageHeight,
			   iconRect.x, imageY + iconRect.y,
			   iconRect.x + iconRect.width, imageY + iconRect.y + iconRect.height,
			   null);

		  // Increment top left X
		  x += ICON_TEXT_GAP + icon.width;
	   }

	   // Draw label text
	   if (bText) {
		  if (!isEnabled()) {
			 graphics.setColor(componentTemplate.getAttributes()
					.getDisabledColor());
		  }
		  else {
			 graphics.setColor(getForeground());
		  }

		  // Center vertically
		  int textY = y + (int) ((bounds.height + text.getHeight() - UNIT) / 2.0) ;
		  graphics.drawString(getText(), x, textY -
					metrics.getMaxDescent() + UNIT);

		  // Check for focus
		  if (hasFocus() && isEnabled() && !defaultActive) {
					// Save color
					Color saveColor = graphics.getColor();

					// Set focus border
					graphics.setColor(skin.getFocusColor());
					// The focus box starts 2 pixels left of the text and is 4 pixels wider,
					// leaving 2 pixels on each side. When a default image is shown, the box also
					// reaches back over that image and its one-pixel gap.
					width = (int) text.getWidth() + 4;

					// Check for default image pad
					int imageWidth = 0;
					if (bDefaultImage) {
						 imageWidth = UNIT +
								componentTemplate.getDefaultImage().getIconWidth();
					}

					graphics.drawRect(x - 2 - imageWidth, textY -
						 (int) text.getHeight(), width + imageWidth, (int) text.getHeight());

					// Reset color
					graphics.setColor(saveColor);
		  }


		  // Draw mouse-over underline
		  if (hover && isEnabled() && !bPressed)
			 graphics.drawLine(x, textY- 1, x + (int) text.getWidth(),
				textY- 1);

		  // Draw under-line
		  else {
					// The mnemonic underline is drawn only when the hover underline is not. The
					// two never appear together.
					String sText = getText();

					// Build mnemonic portion
					int mnemonic = Mnemonic.getMnemonicIndex(this, sText);
					// A negative index means no mnemonic. The width of the text before the
					// mnemonic character places the line under that one character.
					if (mnemonic >= 0 && mnemonic < sText.length()) {
						Rectangle2D left2 =
							metrics.getStringBounds(sText.substring(0, mnemonic), graphics);
			   
						Rectangle2D under =
							metrics.getStringBounds(sText.substring(mnemonic, mnemonic + 1), graphics);

						int lx = x + (int) left2.getWidth();
					
						// Draw the under line
						graphics.drawLine(lx, textY - 1, lx + (int) under.getWidth(), textY - 1);
					}
		  }
	  }
   }

}
