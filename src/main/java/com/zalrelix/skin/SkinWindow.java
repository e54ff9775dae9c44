package com.zalrelix.skin;

import com.zalrelix.utility.LockObject;
import com.zalrelix.utility.Toolbox;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.util.Enumeration;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;

/**
 * Frame container
 */
public final class SkinWindow extends JPanel {
	/**
	 * Paths with this prefix skip the namespace loaders and the template jar and are read from the
	 * skin itself.
	 */
	private static final String SKIN_PREFIX = "$SKIN/";
	private FrameTemplate template = null;
	protected Skin skin = null;
	/**
	 * Starts as the size passed to the constructor and grows by the border's edge clip in
	 * applyTemplate.
	 */
	private java.awt.Dimension borderSize = new java.awt.Dimension(0, 0);
	/**
	 * Holds the constructor size unchanged so setSizeable can subtract it again when it builds the
	 * min and max limits.
	 */
	private java.awt.Dimension originalSize = new java.awt.Dimension(0, 0);
	protected ApplicationCallback parent = null;
	private SkinFrame frame = null;
	private FrameTemplate titleTemplate = null;
	/**
	 * Maps a child panel to its ApplicationCallback; only children added with a non-null callback
	 * have an entry.
	 */
	private final java.util.Hashtable childCallbacks = new java.util.Hashtable();
	private int childCount = 0;
	public Object userReference = null;
	private boolean dynamicSizing = true;
	private java.awt.Dimension marginSize = new java.awt.Dimension(0, 0);
	/**
	 * Order is left, top, right, bottom, measured from the packed window in applyTemplate.
	 */
	private int[] clipMargins = new int[] { 0, 0, 0, 0 }; // Margin size for clipping the frame down to
														 // the skinned area.
	private java.awt.Dimension minSize = null;
	/**
	 * This and minSize stay null until setSizeable runs; fitFrameToBounds and setInstanceSize read
	 * them without checks.
	 */
	private java.awt.Dimension maxSize = null;
	private java.awt.Dimension extraSize = new java.awt.Dimension(0, 0);
	private java.awt.Container frameContainer = null;
	private InstancePanel titleContainer = null;
	private InstancePanel contentContainer = null;
	private java.util.ArrayList loaders = new java.util.ArrayList();
	private LockObject childLock = new LockObject();
	private LockObject loadLock = new LockObject();
	/**
	 * Carries the result out of the event-thread runnable in addChild, which cannot return a
	 * value.
	 */
	private boolean childAddSucceeded = true;

	/**
	 * Pairs a namespace name with the parser that serves paths starting with that name followed by
	 * a dot.
	 */
	private class ExtendLoader {
		private String name;
		private SkinParser parser;

		public ExtendLoader(String name, SkinParser parser) {
			this.name = name;
			this.parser = parser;
		}
	};

	/**
	 * Construct a frame from a skin template
	 * @param frame	Window or dialog
	 * @param skin	    Skin to apply to window
	 * @param parent    Callback to applciation
	 * @param templateID   Name of window in skin file
	 * @param title The title to set the window to, null to use template default.
	 */
	public SkinWindow(SkinFrame frame, Skin skin, ApplicationCallback parent, String templateID, String title, java.awt.Dimension size) throws SkinException {
		super();
		Skin.validateThread();

		// Initialize
		this.skin = skin;
		this.parent = parent;
		this.frame = frame;

		// The size is copied into both fields. borderSize later gains the border clip while
		// originalSize stays as given, so setSizeable cancels the passed size out of the limits.
		if (size != null) {
			borderSize.width = size.width;
			borderSize.height = size.height;
			originalSize.width = size.width;
			originalSize.height = size.height;
		}

		// Validate skin
		if (skin == null) {
			throw new SkinException("No skin active: skin==null");
		}

		// Find template
		template = skin.loadFrameTemplate(templateID);

		if (template == null) {
			throw new SkinException("Template for '" + templateID + "' not found");
		}

		// Instance template if necessary
		if (!template.getSingleton()) {
			// Non-singleton templates are copied so per-window changes, such as setSkinRegion in
			// applyTemplate, stay with this window.
			template = template.copy();
		}

		// If the frame is using an undecorated template, set it as such.
		if (!template.getDecorated()) {
			// Undecorated must be set before applyTemplate packs the window, because AWT refuses
			// the change once the window is displayable.
			if (frame instanceof SkinDialog) {
				((SkinDialog)frame).setUndecorated(true);
			} else if (frame instanceof SkinApplication) {
				((SkinApplication)frame).setUndecorated(true);
			}
		}

		// Apply template with embedded components in privileged mode
		final Exception[] applyFailure = new Exception[1];
		java.security.AccessController.doPrivileged(new java.security.PrivilegedAction() {
			public Object run() {
				// Failures are printed and rethrown below, before the listeners are attached.
				try {
					applyTemplate(title);
				} catch (Exception e) {
					e.printStackTrace();
					applyFailure[0] = e;
				}
				return null;
			}
		});
		if (applyFailure[0] instanceof SkinException) {
			throw (SkinException)applyFailure[0];
		}
		if (applyFailure[0] != null) {
			throw new SkinException(applyFailure[0].toString());
		}

		// Add a window resize listener
		frame.getWindow().addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				// Verify that the bounds properly fit the minimum and maximum size constraints for the window
				fitFrameToBounds();
			}
		});

		// Add window focus listener in order to handle pop-ups
		frame.getWindow().addWindowFocusListener(new WindowFocusListener() {
		    public void windowGainedFocus(WindowEvent event) {
		    	skin.performStateAction(frame, "window.focus.gain");
		    	repaintButtons(getComponents());
		    }
		    public void windowLostFocus(WindowEvent event) {
		    	skin.performStateAction(frame, "window.focus.lose");

		    	// A null opposite window or another skinned window counts as focus staying in the
		    	// application. When focus goes to any other window, popups are left alone.
		    	boolean probablyStillActive = event.getOppositeWindow() == null || event.getOppositeWindow() instanceof SkinFrame;
		    	if (probablyStillActive) {
		        	closeAllPopups();

		        	// Hide a popup window, and its popup parents, when it loses focus.
		    		if (template != null && template.getPopup()) {
			    		SkinFrame newWindow = null;
				    	if (event.getOppositeWindow() instanceof SkinFrame) {
				    		newWindow = (SkinFrame)event.getOppositeWindow();

				    		// The frame has changed focus to one of its popup's children so keep the popup open
				    		if (newWindow.getPopupParent() == frame) {
				    			// Returning here also skips the button repaint at the end.
				    			return;
				    		}
				    	}

	    		    	frame.getWindow().setVisible(false);

	    		    	// Hide each popup parent in turn, stopping at the window that took focus
	    		    	// so it stays visible. With a null opposite window the whole chain is
	    		    	// hidden.
	    		    	SkinFrame currentPopupParent = frame.getPopupParent();
	    		    	while (currentPopupParent != null && currentPopupParent != newWindow) {
	    		    		currentPopupParent.getWindow().setVisible(false);
	    		    		currentPopupParent = currentPopupParent.getPopupParent();
	    		    	}
		    		}
		    	}
		    	repaintButtons(getComponents());
		    }
		});
	}

	/**
	 * Construct a frame from a skin template
	 * @param frame	Window or dialog
	 * @param skin	    Skin to apply to window
	 * @param parent    Callback to applciation
	 * @param templateID   Name of window in skin file
	 */
	public SkinWindow(SkinFrame frame, Skin skin, ApplicationCallback parent, String templateID, java.awt.Dimension size) throws SkinException {
		this(frame, skin, parent, templateID, null, size);
	}

	/**
	 * Clamp the frame bounds to the minimum and maximum frame sizes.
	 */
	private void fitFrameToBounds() {
		if (frame != null) {
			// Needs setSizeable to have run first, since minSize, maxSize and frameContainer are
			// used unchecked. Minimum is applied before maximum, so when min exceeds max the
			// maximum wins: min 200 and max 150 give 150.
			Rectangle originalBounds = frame.getWindow().getBounds();
			Rectangle fittedBounds = new Rectangle(originalBounds);
			fittedBounds.width = Math.max(fittedBounds.width, minSize.width);
			fittedBounds.height = Math.max(fittedBounds.height, minSize.height);
			fittedBounds.width = Math.min(fittedBounds.width, maxSize.width);
			fittedBounds.height = Math.min(fittedBounds.height, maxSize.height);
			// Bounds are set only when clamping changed something, so a follow-up resize event
			// ends here instead of setting them again.
			if (!originalBounds.equals(fittedBounds)) {
				// Use the top level frame container to set the bounds
				frameContainer.setBounds(fittedBounds);
			}
			SkinWindow.updateSizedWindow(frame, true, false);

			// The window may have been obscured by the resize so paint the frame.
		    paintImmediately(originalBounds);
		}
	}

	/**
	 * Evaluate and calculate the size of a frame.
	 * @param size
	 */
	private int evaluateSize(String size, int defaultSize) {
		// A null expression returns the default without parsing.
		if (size == null) {
			return defaultSize;
		}
		ComponentBoundsValue value = new ComponentBoundsValue();
		value.parse(size);
		return value.evaluate(null, frame, null, false);
	}

	/**
	 * Apply the template's auto-size width and height, if any.
	 */
	protected boolean applyAutoSize() {
		Skin.validateThread();

		// -1 marks an axis with no auto-size, and any result of zero or less counts as unset. Each
		// axis is independent: a width evaluating to 200 with no height gives setSize(200, current
		// height).
		int width = evaluateSize(template.getAutoSizeWidth(), -1);
		int height = evaluateSize(template.getAutoSizeHeight(), -1);

		if (width > 0 || height > 0) {
			Dimension size = this.getSize();
			setSize(width > 0 ? width : size.width, height > 0 ? height : size.height);
		}

		return width > 0 || height > 0;
	}

	/**
	 * Get the default size specified by the template.
	 * @return
	 */
	public java.awt.Dimension getDefaultFrameSize() {
		// Example: component width 300, border size 10, margins 8 give a default width of 318.
		return new java.awt.Dimension(template.getComponentWidth() + borderSize.width + marginSize.width, template.getComponentHeight() + borderSize.height + marginSize.height);
	}

	/**
	 * Get the minimum window size based on the template.
	 * @return
	 */
	public java.awt.Dimension getMinFrameSize() {
		// Returns the live object, so changing it changes the limits fitFrameToBounds enforces.
		// Null until setSizeable runs.
		return minSize;
	}

	/**
	 * Get the maximum window size for the window based on the template.
	 * @return
	 */
	public java.awt.Dimension getMaxFrameSize() {
		return maxSize;
	}

	/**
	 * Get the clip margins between the skinned area and the containing window.
	 */
	protected int[] getClipMargins() {
		return clipMargins;
	}

	/**
	 * Get the additional offset size to be added to the frame container to account for the border.
	 *
	 */
	protected java.awt.Dimension getExtraSize() {
		return extraSize;
	}

	/**
	 * Allow instance specific window sizing
	 * @param control
	 * @param size
	 * @param horizontal
	 */
	public void setInstanceSize(String control, String size, boolean horizontal) {
		Skin.validateThread();

		try {
			// A non-numeric size, or a call before setSizeable has set the limits, ends in the
			// catch below. An unknown control word changes nothing.
			int sizeValue = Integer.parseInt(size);
			if (control.equalsIgnoreCase("minimum")) {
				if (horizontal) {
					// Replaces that axis of the limit, adding extraSize.
					minSize.width = sizeValue + getExtraSize().width;
				} else {
					minSize.height = sizeValue + getExtraSize().height;
				}
			} else if (control.equalsIgnoreCase("maximum")) {
				if (horizontal) {
					maxSize.width = sizeValue + getExtraSize().width;
				} else {
					maxSize.height = sizeValue + getExtraSize().height;
				}
			} else if (control.equalsIgnoreCase("set") || control.equalsIgnoreCase("grow")) {
				// "set" replaces the dimension, and "grow" adds to it, so a negative value shrinks
				// it. A width of 300 grown by 50 becomes 350.
				boolean absolute = control.equalsIgnoreCase("set");

				Rectangle bounds = frameContainer.getBounds();
				if (horizontal) {
					bounds.width = absolute ? sizeValue : bounds.width + sizeValue;
				} else {
					bounds.height = absolute ? sizeValue : bounds.height + sizeValue;
				}
				frameContainer.setBounds(bounds);

				// Now call to have the window resized to the new size
				updateSizedWindow(getSkinFrame(this), true, false);
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Set the container that holds the title for the window.
	 * @param titleContainer
	 */
	protected void setTitleContainer(InstancePanel titleContainer) {
		this.titleContainer = titleContainer;
	}

	/**
	 * Get the container that holds the title for the window.
	 * @return
	 */
	public java.awt.Container getTitleContainer() {
		return this.titleContainer;
	}

	/**
	 * Set the container that holds all the content of the window.
	 * @param contentContainer
	 */
	protected void setContentContainer(InstancePanel contentContainer) {
		this.contentContainer = contentContainer;
	}

	/**
	 * Get the container that holds all the content of the window.
	 * @return
	 */
	public java.awt.Container getContentContainer() {
		return this.contentContainer;
	}

	/**
	 * Getter for property dynamicSizing.
	 * @return Value of property dynamicSizing.
	 */
	public boolean getDynamicSizing() {
		return this.dynamicSizing;
	}

	/**
	 * Setter for property dynamicSizing.
	 * @param dynamicSizing New value of property dynamicSizing.
	 */
	public void setDynamicSizing(boolean dynamicSizing) {
		this.dynamicSizing = dynamicSizing;
	}
	/**
	 * Apply an alternate border to this window.
	 * @param border Border to apply
	 */
	public void setFrameBorder(FrameBorder border) {
		Skin.validateThread();
		if (border != null) {
			this.setBorder(new SkinBorder(border));
		}
	}

	/**
	 * Add this namespace to the loaders.
	 */
	public void addLoader(String namespace, SkinParser parser) {
		try {
			// Same lock as loadBytes, so the loader list cannot change during a lookup.
			loadLock.waitForLock();

			loaders.add(new ExtendLoader(namespace, parser));
		} finally {
			loadLock.releaseLock();
		}
	}

	/**
	 * Load the specified asset from the loaders when necessary.
	 */
	public byte[] loadBytes(String path) {
		try {
			loadLock.waitForLock();

			byte[] content = null;
			// Lookup order: namespace loaders in the order they were added, then the template's
			// jar, then the skin. The first non-null result wins.
			if (path.startsWith(SKIN_PREFIX)) {
				path = path.substring(SKIN_PREFIX.length());
			} else {
				for (int i = 0; i < loaders.size(); i++) {
					ExtendLoader loader = (ExtendLoader)loaders.get(i);
					// The namespace and its dot are stripped before asking the loader: for loader
					// "chat", "chat.icons/a.png" is requested as "icons/a.png".
					if (path.startsWith(loader.name + ".")) {
						content = loader.parser.loadInstanceBytes(path.substring(loader.name.length() + 1));
						if (content != null) {
							return content;
						}
					}
				}

				if (template != null) {
					content = SkinParser.loadBytes(template.skinId, template.location, path);
				}
				if (content != null) {
					return content;
				}
			}
			// Reached for prefixed paths, and when no loader or the template produced content.
			return SkinParser.loadBytes(skin.getJarFile(), null, skin.buildResourcePath(path));
		} finally {
			loadLock.releaseLock();
		}
	}

	/**
	 * Disable optimized drawing so that all contained components will be
	 * painted all the time. 
	 */
	public boolean isOptimizedDrawingEnabled() {
		// Returning false tells Swing that children may overlap, so every child is painted instead
		// of relying on the topmost one.
		return false;
	}

	/**
	 * Clip graphics area to include only the content area
	 */
	protected void clipToContent(InstanceQuery to, java.awt.Graphics g) {
		Skin.validateThread();

		java.awt.Insets insets = getInsets();

		if (frame == null) {
			return;
		}

		int width = frame.getWindow().getSize().width;
		int height = frame.getWindow().getSize().height;

		// Window size less this panel's insets, widened by borderSize, then converted into the
		// target component's coordinates for the clip.
		java.awt.Rectangle rect = new java.awt.Rectangle(
			insets.left, insets.top,
			width - (insets.left + insets.right),
			height - (insets.top + insets.bottom));

		if (borderSize != null) {
			rect.width += borderSize.width;
			rect.height += borderSize.height;
		}

		rect = javax.swing.SwingUtilities.convertRectangle(this, rect, to.getBaseComponent());
		g.clipRect(rect.x, rect.y, rect.width, rect.height);
	}

	/**
	 * Set the title of the window
	 */
	public void setTitle(String title) {
		Skin.validateThread();

		// Set all text components that have DIALOG_TITLE in their names to this value
		if (titleContainer != null) {
			// Only direct children of the title container are searched; nested labels are not.
			Component[] comps = titleContainer.getComponents();
			for (int i=0; i<comps.length; i++) {
				if (comps[i] instanceof InstanceQuery) {
					InstanceQuery iq = (InstanceQuery)comps[i];
					if (iq instanceof InstanceLabel) {
						InstanceLabel label = (InstanceLabel)iq;
						String s = label.getFrameComponent().getText();
						String newText = Toolbox.replaceAll(s, "DIALOG_TITLE", title);
						if (!newText.equals(s)) {
							label.setText(newText);
						}
					}
				}
			}
		}

		// Set the title available through the API
		frame.setTitle(title);
	}

	/**
	 * Spew contents
	 */
	public void output() {
		if (template != null) {
			template.output();
		}
	}

	/**
	 * Throw error if component missing
	 */
	private void throwIfMissing(Object c, String id) throws SkinException {
		if (c == null) {
			throw new SkinException("Component not found: " + id);
		}
	}

	/**
	 * Get an object embedded in the top-level view
	 */
	public FrameComponent findTemplateComponent(String id, boolean verify) throws SkinException {
		FrameComponent fc = template.findById(id);
		if (verify) {
			throwIfMissing(fc, id);
		}
		return fc;
	}

	/**
	 * Get an object embedded in the top-level view
	 */
	public FrameComponent findTemplateComponent(String id) {
		// Never throws; a missing component gives null.
		try {
			return findTemplateComponent(id, false);
		} catch (SkinException se) {
		}
		return null;
	}

	/**
	 * Locate a component on a window
	 */
	private InstanceQuery findComponentById(java.awt.Component[] comp, String id, boolean verify)
		throws SkinException {
		Skin.validateThread();
		for (int i=0; i<comp.length; i++) {
			if (comp[i] instanceof InstanceQuery) {
				InstanceQuery iq = (InstanceQuery)comp[i];
				// A scroll pane is matched by the ID of its view when that view is an
				// InstanceQuery.
				if (iq instanceof InstanceScrollPane) {
					InstanceScrollPane isp = (InstanceScrollPane)iq;
					if ((isp.getViewport().getView() != null) && (isp.getViewport().getView() instanceof InstanceQuery)) {
						iq = (InstanceQuery)isp.getViewport().getView();
					}
				}
				String testID = iq.getFrameComponent().getID();
				if ((testID != null) && testID.equals(id)) {
					return iq;
				}
			}
			if (comp[i] instanceof java.awt.Container) {
				java.awt.Container container = (java.awt.Container)comp[i];
				// Depth-first, and the first match wins. Nested searches never verify, so only the
				// outermost call throws for a missing ID.
				InstanceQuery iq = findComponentById(container.getComponents(), id, false);
				if (iq != null) {
					return iq;
				}
			}
		}
		if (verify) {
			throwIfMissing(null, id);
		}
		return null;
	}

	/**
	 * Locate a component on a window
	 */
	protected InstanceQuery findComponentByIdQuiet(java.awt.Component[] comp, String id) {
		try {
			return findComponentById(comp, id, false);
		} catch (SkinException se) {
			return null;
		}
	}

	/**
	 * Locate a component on a window
	 */
	public InstanceQuery findComponent(String id, Class c, boolean verify)
		throws SkinException {
		InstanceQuery iq = findComponent(id, verify);
		if (iq != null) {
			// Exact class match only; a subclass instance with the right ID is not returned.
			if (iq.getClass() == c) {
				return iq;
			}
		}
		// Also reached when the ID exists but the class differs, and that case is reported as not
		// found.
		if (verify) {
			throwIfMissing(null, id);
		}
		return null;
	}

	/**
	 * Locate a component on a window
	 */
	public InstanceQuery findComponent(String id, Class c) {
		try {
			return findComponent(id, c, false);
		} catch (SkinException se) {
			return null;
		}
	}

	/**
	 * Locate a component on a window
	 */
	public InstanceQuery findComponent(String id, boolean verify)
		throws SkinException {
		return findComponentById(getComponents(), id, verify);
	}

	/**
	 * Locate a component on a window
	 */
	public InstanceQuery findComponent(String id) {
		try {
			return findComponentById(getComponents(), id, false);
		} catch (SkinException se) {
			return null;
		}
	}

	/**
	 * Locate a component on a window by tag
	 */
	private InstanceQuery findComponentByTag(java.awt.Component[] comp, String tag) {
		Skin.validateThread();
		for (int i=0; i<comp.length; i++) {
			if (comp[i] instanceof InstanceQuery) {
				InstanceQuery iq = (InstanceQuery)comp[i];
				if (iq instanceof InstanceScrollPane) {
					InstanceScrollPane isp = (InstanceScrollPane)iq;
					if ((isp.getViewport().getView() != null) && (isp.getViewport().getView() instanceof InstanceQuery)) {
						iq = (InstanceQuery)isp.getViewport().getView();
					}
				}
				String testTag = iq.getFrameComponent().getTag();
				if ((testTag != null) && testTag.equals(tag)) {
					return iq;
				}
			}
			if (comp[i] instanceof java.awt.Container) {
				java.awt.Container container = (java.awt.Container)comp[i];
				InstanceQuery iq = findComponentByTag(container.getComponents(), tag);
				if (iq != null) {
					return iq;
				}
			}
		}
		return null;
	}

	/**
	 * Locate a component on a window by tag
	 */
	public InstanceQuery findTaggedComponent(String tag) {
		return findComponentByTag(getComponents(), tag);
	}

	/**
	 * Get the SkinFrame instance associated with this component.
	 */
	public static SkinFrame getSkinFrame(java.awt.Component component) {
		Skin.validateThread();
		// The search starts at the parent, so the component itself is never returned even if it is
		// a SkinFrame.
		java.awt.Container parent = component.getParent();
		while (parent != null) {
			if (parent instanceof SkinFrame) {
				return ((SkinFrame)parent);
			} else {
				parent = parent.getParent();
			}
		}
		return null; 
	}

	/**
	 * Dispose all skin decorated components
	 */
	protected void releaseComponents(java.awt.Component[] comp, boolean recursive) {
		Skin.validateThread();
		for (int i=0; i<comp.length; i++) {
			if (comp[i] instanceof InstanceQuery) {
				InstanceQuery iq = (InstanceQuery)comp[i];
				// The flag only controls close(). Children are always walked and their triggers
				// always removed.
				if (recursive) {
					iq.close();
				}
				skin.removeInstanceTriggers(iq);
			}
			if (comp[i] instanceof java.awt.Container) {
				java.awt.Container container = (java.awt.Container)comp[i];
				releaseComponents(container.getComponents(), recursive);
			}
		}
	}

	/**
	 * Release any resources associated with this window
	 */
	public void dispose() {
		// dispose nulls skin and frame below, so a second call returns here.
		if ((skin == null) || (frame == null)) {
			return;
		}

		// Fired before components are released, while their triggers are still registered.
		skin.performStateAction(frame, "window.close");
		this.releaseComponents(this.getComponents(), true);
		skin.removeDetachedTriggers();

		// Unregister any window in the bridge that was registered
		if (frame instanceof SkinDialog) {
			skin.getBridge().unregisterWindow((SkinDialog)frame, this);
		} else if (frame instanceof SkinApplication) {
			skin.getBridge().unregisterWindow(frame.getFrame(), this);
		}

		// Clear these references
		if (childCallbacks != null) {
			childCallbacks.clear();
		}
		parent = null;
		template = null;
		skin = null;
		frame = null;
		titleTemplate = null;
		userReference = null;
	}

	/**
	 * Reset all visual components
	 */
	protected void resetComponents(java.awt.Component[] comp) {
		Skin.validateThread();
		for (int i=0; i<comp.length; i++) {
			if (comp[i] instanceof InstanceQuery) {
				InstanceQuery iq = (InstanceQuery)comp[i];
				iq.resetState();
			}
			if (comp[i] instanceof java.awt.Container) {
				java.awt.Container container = (java.awt.Container)comp[i];
				resetComponents(container.getComponents());
			}
		}
	}

	/**
	 * Reset all visual components to original state
	 */
	public void resetState() {
		resetComponents(getComponents());
	}

	/**
	 * Find the first focusable component
	 */
	protected java.awt.Component findFocusableComponent(java.awt.Component[] comp) {
		Skin.validateThread();
		// See if any components are focusable on this level
		for (int i=0; i<comp.length; i++) {
			if (comp[i].isFocusable()) {
				return comp[i];
			}
		}

		// Now look at sub-levels
		for (int i=0; i<comp.length; i++) {
			if (!(comp[i] instanceof java.awt.Container)) {
				continue;
			}
			java.awt.Container container = (java.awt.Container)comp[i];
			java.awt.Component test = findFocusableComponent(container.getComponents());
			if (test != null) {
				return test;
			}
		}

		// Nothing focusable found
		return null;
	}

	/**
	 * If any components are configured to have default actions, apply those actions here
	 */
	protected static boolean applyDefaultButton(JRootPane root, Component comp[]) {
		Skin.validateThread();
		// The first default button in depth-first order is used and the search stops.
		for (int i=0; i<comp.length; i++) {
			if (comp[i] instanceof InstanceQuery) {
				InstanceQuery iq = (InstanceQuery)comp[i];
				if (iq instanceof InstanceButton) {
					InstanceButton ib = (InstanceButton)iq;
					if (ib.getDefault()) {
						root.setDefaultButton((JButton)iq.getBaseComponent());
						return true;
					}
				}
			}
			if (comp[i] instanceof java.awt.Container) {
				if (applyDefaultButton(root, ((java.awt.Container)comp[i]).getComponents())) {
					return true;
				}
			}                
		}
		return false;
	}

	/**
	 * Bind callbacks from windows and state triggers
	 */
	protected void bindComponents(java.awt.Component[] comp) throws SkinException {
		Skin.validateThread();
		for (int i=0; i<comp.length; i++) {
			if (comp[i] instanceof InstanceQuery) {
				InstanceQuery iq = (InstanceQuery)comp[i];
				iq.getFrameComponent().realizeStateActions(skin, iq);
			}
			if (comp[i] instanceof java.awt.Container) {
				java.awt.Container container = (java.awt.Container)comp[i];
				bindComponents(container.getComponents());
			}
		}
	}

	/**
	 * Initialize window components
	 */
	protected void initialize() throws SkinException {
		Skin.validateThread();
		template.realize(frame, titleTemplate, clipMargins, this);
		if (template.getTitleText() != null) {
			setTitle(template.getTitleText());
		}
		bindComponents(getComponents());
		skin.synchronizeFrameState(frame);
		skin.performStateAction(frame, "window.initialize");
	}

	/**
	 * Get callbacks for all children
	 */
	public ApplicationCallback[] getChildCallbacks() {		
		// The length can be below getChildCount, since children without a callback have no entry.
		// Order follows the Hashtable, not insertion.
		ApplicationCallback[] back = new ApplicationCallback[childCallbacks.size()];
		int index = 0;
		synchronized (childCallbacks) {
			Enumeration e = childCallbacks.elements();
			while (e.hasMoreElements()) {
				back[index++] = (ApplicationCallback)e.nextElement();
			}
		}
		return back;
	}

	/**
	 * Locate callback for a window component
	 */
	public ApplicationCallback findInstanceCallback(InstanceQuery iq) {
		if (iq != null) {
			synchronized (childCallbacks) {
				// Returns the first child panel found that contains the component. Among nested
				// panels, Hashtable order decides.
				Enumeration e = childCallbacks.keys();
				while (e.hasMoreElements()) {
					JPanel panel = (JPanel)e.nextElement();
					if (panel.isAncestorOf(iq.getBaseComponent())) {
						return (ApplicationCallback)childCallbacks.get(panel);
					}
				}
			}
		}
		return null;
	}

	/**
	 * Get the number of active child windows
	 */
	public int getChildCount() {
		return childCount;
	}

	/**
	 * Remove the child window
	 */
	public boolean removeChild(JPanel childPanel, boolean realPanel, boolean preDisposed) {
		Skin.validateThread();

		try {
			// Shared with addChild, so a child is never realized and removed at the same time.
			childLock.waitForLock();

			// Remove resources for children
			releaseComponents(childPanel.getComponents(), true);

			// Remove panel if not previously disposed
			if (!preDisposed) {
				// A real panel is detached from its parent; otherwise the panel stays and is only
				// emptied.
				if (realPanel) {
					childPanel.getParent().remove(childPanel);
				} else {
					childPanel.removeAll();
				}
			}

			// Remove callback
			childCallbacks.remove((Object)childPanel);
			childCount--;

			// We probably just disposed some items
			skin.removeDetachedTriggers();
			return true;
		} catch (Exception e) {
			// Steps already done before the failure, such as detaching the panel, are not undone.
			return false;
		} finally {
			childLock.releaseLock();
		}
	}

	/**
	 * Append another child window
	 */
	public boolean addChild(final String templateID, final ApplicationCallback app, final JPanel panel, final int index) throws SkinException {
		// Blocks until the runnable has run on the event thread. Failures are printed and returned
		// as false rather than thrown.
		Toolbox.invokeAndWait(new Runnable() {
			public void run() {
				try {
					childLock.waitForLock();

					childAddSucceeded = true;

					FrameTemplate child = null;
					child = skin.loadFrameTemplate(templateID);
					if (child != null) {
						// Each index gets its own clone of the template.
						child = child.cloneIndexed(index);
					}
					if (child == null) {
						throw new SkinException("Template for '" + templateID + "' not found");
					}

					// Realize all components
					panel.setLayout(null);
					// The panel has a null layout, so realized components keep the positions the
					// template gives them.
					child.realize(frame, null, null, panel);
					bindComponents(panel.getComponents());

					// Resize the window contents
					updateSizedWindow(getSkinFrame(SkinWindow.this), false, false);

					// Setting needed state
					skin.synchronizeFrameState(frame);

					// Add any callback
					if (app != null) {
						childCallbacks.put(panel, app);
					}

					childCount++;
				} catch (Throwable t) {
					t.printStackTrace();
					childAddSucceeded = false;
				} finally {
					childLock.releaseLock();
				}
			}
		});
		return childAddSucceeded;
	}

	/**
	 * Recurse through container hierarchy resizing all nested content
	 */
	private void updateComponentBounds(java.awt.Component[] comp) {
		for (int i=0; i<comp.length; i++) {
			if (comp[i] instanceof InstanceQuery) {
				InstanceQuery iq = (InstanceQuery)comp[i];
				// Skin-bounded components are placed from the template. Others are invalidated so
				// the next validate lays them out.
				if (iq.getFrameComponent().isSkinBounded()) {
					iq.setInstanceBounds(frame);
				} else {
					// Fix control gravity issues
					iq.getBaseComponent().invalidate();
				}
			}
			if (comp[i] instanceof java.awt.Container) {
				java.awt.Container container = (java.awt.Container)comp[i];
				// Validated before the recursion so children size against the current parent, and
				// again after so the parent lays out the resized children.
				if (container.getLayout() != null) {
					container.validate();
				}
				updateComponentBounds(((java.awt.Container)comp[i]).getComponents());
				if (container.getLayout() != null) {
					container.validate();
				}
			}
		}
	}

	/**
	 * Recurse through container hierarchy resizing all nested content
	 */
	public void resizeComponents(java.awt.Container comp, boolean doValidate) {
		Skin.validateThread();
		if (doValidate) {
			comp.validate();
		}
		updateComponentBounds(comp.getComponents());
	}

	/**
	 * Recurse through container hierarchy resizing all nested content
	 */
	public void resizeComponents(java.awt.Container comp) {
		resizeComponents(comp, true);
	}

	/**
	 * Recurse through container hierarchy resizing all nested content
	 */
	public void resizeComponents() {
		Skin.validateThread();

		// Handle the special case where the frame is null and thus 
		// cannot be used to update sizing
		if (frame == null) {
			return;
		}

		// All parent sizes
		java.awt.Container parent = this;
		// Every ancestor up to the frame is set to the full window size, starting with this panel.
		while ((parent != null) && (parent != frame)) {
			parent.setSize(frame.getWindow().getSize());
			parent.invalidate();
			parent = parent.getParent();
		}

		// Perform children
		resizeComponents(this, false);
	}

	/**
	 * Repaint all window buttons (for enabled state)
	 */
	private void repaintButtons(java.awt.Component[] comp) {
		Skin.validateThread();
		// Only dialogs repaint their buttons on focus change.
		if (frame instanceof SkinDialog) {
			for (int i=0; i<comp.length; i++) {
				if (comp[i] instanceof InstanceButton) {
					comp[i].repaint();
				}
				if (comp[i] instanceof java.awt.Container) {
					java.awt.Container container = (java.awt.Container)comp[i];
					repaintButtons(container.getComponents());
				}
			}                
		}
	}

	/**
	 * Close any open pop-up lists
	 */
	public boolean closeAllPopups() {
		return hidePopups(getComponents());
	}

	/**
	 * Walk through components and determine which ones need to have their popups closed.
	 */
	private boolean hidePopups(java.awt.Component[] comp) {
		Skin.validateThread();
		boolean hasPopups = false;

		for (int i=0; i<comp.length; i++) {
			if ((comp[i] instanceof InstanceComboBox) && ((InstanceComboBox)comp[i]).isPopupVisible()) {
				((InstanceComboBox)comp[i]).hidePopup();
				hasPopups = true;
			}
			if ((comp[i] instanceof InstanceTree) && ((InstanceTree)comp[i]).isEditing()) {
				((InstanceTree)comp[i]).stopEditing();
				hasPopups = true;
			}
			if (comp[i] instanceof java.awt.Container) {
				java.awt.Container container = (java.awt.Container)comp[i];
				hasPopups |= hidePopups(container.getComponents());
			}
		}

		return hasPopups;
	}

	private void packWindow(Window window) {
		window.pack();
	}

	/**
	 * Construct a frame from a skin template
	 */
	private void applyTemplate(String title) throws Exception {
		Skin.validateThread();

		// Set any skin parameters
		// Window attributes
		String borderTemplate = template.getBorder();
		Color background = template.getBackground();
		SkinRegion skinRegion = template.getSkinRegion();

		// If no title was provided, use one specified in the template.
		if (title == null) {
			title = template.getTitle();
		}

		if (title != null) {
			// title names a title template. If it is not found, "Default.Title" is used, and if
			// that is missing too, construction fails.
			titleTemplate = skin.loadFrameTemplate(title);
			if (titleTemplate == null) {
				titleTemplate = skin.loadFrameTemplate("Default.Title");
				if (titleTemplate == null) {
					throw new SkinException("Template for '" + template.getTitle() + "' not found");
				}
			}
			// The title template's region is used only when the window template has none.
			if (skinRegion == null) {
				template.setSkinRegion(titleTemplate.getSkinRegion());
			}
			// The title template's border and background replace the window template's.
			borderTemplate = titleTemplate.getBorder();
			background = titleTemplate.getBackground();
			int[] margins = titleTemplate.getMargins();
			// Margins are left, top, right, bottom: {4, 20, 4, 4} gives a margin size of 8 by 24.
			marginSize.width = margins[0] + margins[2];
			marginSize.height = margins[1] + margins[3];
		}

		FrameBorder border = skin.findBorder( borderTemplate );
		if (border != null) {
			int[] clip = border.getEdgeClip();
			// Added on top of the constructor size already held in borderSize.
			borderSize.width += clip[0] + clip[2];
			borderSize.height += clip[1] + clip[3];
		}

		Rectangle frameBounds = null;
		Rectangle contentBounds = null;

		if (frame instanceof SkinDialog) {
			SkinDialog dialog = (SkinDialog)frame;
			dialog.setResizable(template.getSizeable());
			// Packed first so the window decorations exist and can be measured below.
			packWindow(dialog);

			// Notice the differences between the window size and the content size and correct the window.
			frameBounds = dialog.getBounds();
			contentBounds = SwingUtilities.convertRectangle(dialog.getContentPane(), dialog.getContentPane().getBounds(), dialog);
		} else if (frame instanceof SkinApplication) {
			JFrame actualFrame = frame.getFrame();
			actualFrame.setResizable(template.getSizeable());
			packWindow(actualFrame);

			// Notice the differences between the window size and the content size and correct the window.
			frameBounds = actualFrame.getBounds();
			contentBounds = SwingUtilities.convertRectangle(actualFrame.getContentPane(), actualFrame.getContentPane().getBounds(), actualFrame);
		}

		if (contentBounds != null && frameBounds != null) {
			// Example: a 400x300 window with content at (8,30) sized 384x262 gives margins 8, 30,
			// 8, 8.
			clipMargins[0] = contentBounds.x;  // left margin
			clipMargins[1] = contentBounds.y; // top margin
			clipMargins[2] = frameBounds.width - (contentBounds.x + contentBounds.width);  // right margin
			clipMargins[3] = frameBounds.height - (contentBounds.y + contentBounds.height); // bottom margin
		}

		// Adjust size with border
		java.awt.Dimension frameSize = new java.awt.Dimension(template.getComponentWidth() + borderSize.width + marginSize.width, template.getComponentHeight() + borderSize.height + marginSize.height);
		// Same sum as getDefaultFrameSize.
		this.setSize(frameSize);

		// Set all attributes
		setFrameBorder(border);
		setBackground(background);
		setOpaque(true);
		setLayout(null);
		setDynamicSizing(template.getDynamicSizing());
		if (frame instanceof SkinDialog) {
			SkinDialog dialog = (SkinDialog)frame;

			// Adjust actual frame size
			packWindow(dialog);
			// Only dialogs are resized to frameSize; an application frame keeps its packed size.
			dialog.setSize(frameSize);

			// Register
			skin.getBridge().registerWindow(dialog, this);
			
			// Make sure that we override any ImageIcon properties
			// that might have been passed in.
			((SkinDialog)frame).setBackground(background);
		} else if (frame instanceof SkinApplication) {
			// The application frame is packed again but not given frameSize.
			JFrame actualFrame = frame.getFrame();

			// Adjust actual frame size
			packWindow(actualFrame);

			// Register
			skin.getBridge().registerWindow(actualFrame, this);
			
			// Make sure that we override any ImageIcon properties
			// that might have been passed in.
			((SkinApplication)frame).setBackground(background);
		}
		// Must follow the clip margin measurement, because setSizeable adds those margins to the
		// limits.
		setSizeable(template.getSizeable(), template.getMinWidth(), template.getMinHeight(), template.getMaxWidth(), template.getMaxHeight());

		// Set any region trimming
		applyRegion(getSize().width, getSize().height);
	}

	/*
	 * Explicitly set the sizeable and minimum, maximum sizes of a window.
	 */
	public void setSizeable(boolean sizeable, int minWidth, int minHeight, int maxWidth, int maxHeight) {
		Dimension maxSize = new Dimension(maxWidth, maxHeight);

		// Calcualte the minimum size of the frame by adding the minimum size and current difference between the frame size and the content size.
		Dimension minSize = new Dimension(minWidth, minHeight);

		Dimension originalDifference = new java.awt.Dimension(borderSize.width + marginSize.width - originalSize.width, borderSize.height + marginSize.height - originalSize.height); 

		// Border plus margin minus the constructor size. With size 50, clip 10 and margin 8,
		// borderSize is 60, so the offset is 18 and a minWidth of 200 becomes 218 before clip
		// margins.
		minSize.width += borderSize.width + marginSize.width - originalSize.width;
		maxSize.width += borderSize.width + marginSize.width - originalSize.width;

		minSize.height += borderSize.height + marginSize.height - originalSize.height;
		maxSize.height += borderSize.height + marginSize.height - originalSize.height;

		// Add in the margins from the skin definition.
		int widthMargins = clipMargins[0]+clipMargins[2];
		int heightMargins = clipMargins[1]+clipMargins[3];

		// Window decoration margins are added so the limits apply to the outer window.
		minSize.width += widthMargins;
		maxSize.width += widthMargins;

		minSize.height += heightMargins;
		maxSize.height += heightMargins;

		originalDifference.width += widthMargins;
		originalDifference.height += heightMargins;

		this.minSize = minSize;
		this.maxSize = maxSize;

		if (frame instanceof SkinDialog) {
	    	// fitFrameToBounds and setInstanceSize set bounds through this container.
	    	frameContainer = (SkinDialog)frame;
		} else {
	    	frameContainer = frame.getFrame();
		}

		// Set the frame's sizable state.
		if (frame instanceof SkinDialog) {
			((SkinDialog)frame).setResizable(sizeable);
		} else if (frame instanceof SkinApplication) {
			frame.getFrame().setResizable(sizeable);
		}
	}

	/**
	 * Paints this component.
	 */
	protected void paintComponent(java.awt.Graphics g) {
		Skin.validateThread();
		javax.swing.ImageIcon background = null;

		// The title template's background image takes precedence over the window template's.
		FrameTemplate effectiveTemplate = titleTemplate != null ? titleTemplate : template;

		if (effectiveTemplate != null) {
			background = effectiveTemplate.getBackgroundImage();
			if (background != null) {
				// Paint image
				Rectangle bounds = getBounds();
				// Untiled images are stretched to the full bounds. Tiled images repeat from 0,0,
				// and the last row and column overflow the bounds.
				if (!effectiveTemplate.getBackgroundImageTiled()) {
					g.drawImage( background.getImage(), 0, 0, bounds.width, bounds.height, 0, 0,
									background.getIconWidth(), background.getIconHeight(), null);
				} else {
					// Tile
					int y = 0;
					while (y < bounds.height) {
						int x = 0;
						while (x < bounds.width) {
							g.drawImage( background.getImage(), x, y, x+background.getIconWidth(), y+background.getIconHeight(), 0, 0, background.getIconWidth(), background.getIconHeight(), null);
							x += background.getIconWidth();
						}
						y += background.getIconHeight();
					}
				}
			}
		}

		// The default fill runs only when no image was drawn.
		if (background == null) {
			super.paintComponent(g);
		}
	}

	/**
	 * Update the window region
	 */
	private void applyRegion(int width, int height) {
		if (template != null) {
			SkinRegion skinRegion = template.getSkinRegion();
			// An absent or empty region leaves the current window region unchanged.
			if ((skinRegion != null) && !skinRegion.isEmpty()) {
				skin.getBridge().setWindowRegion(this, skinRegion.calculate(width, height));
			}
		}
	}

	/**
	 * Update the window region
	 */
	public void updateRegion() {
		Skin.validateThread();
		if (frame != null) {
			java.awt.Window window = frame.getWindow();
			applyRegion(window.getSize().width, window.getSize().height);
		}
	}

	/**
	 * Update a sized window display after some sort of change.
	 * @param skinFrame
	 */
	public static void updateSizedWindow(SkinFrame skinFrame, boolean resetRegion, boolean forceRepaint) {
		Skin.validateThread();
		if (skinFrame != null) {
			// Windows without a skinned content pane are left untouched.
			if (skinFrame.getSkinContentPane() == null) {
				return;
			}

			// Resize contained components
			skinFrame.getSkinContentPane().resizeComponents();

			// Update region if needed
			if (resetRegion) {
				skinFrame.getSkinContentPane().updateRegion();
			}
			if (forceRepaint) {
				skinFrame.getWindow().repaint();
			}
		}
	}
}
