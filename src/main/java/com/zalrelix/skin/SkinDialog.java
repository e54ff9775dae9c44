package com.zalrelix.skin;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JFrame;

/**
 * Skinned JDialog whose content pane is a SkinWindow. Every show or hide passes through the
 * registered SkinFrameListeners, and any one of them can veto it.
 */
public class SkinDialog extends JDialog implements SkinFrame
{
	private SkinAction action = new SkinAction(this);
	private JFrame ownerFrame = null;
	private SkinWindow skinContentPane = null;
	private Hashtable stateTable = new Hashtable();
	protected boolean modal = false;
	/**
	 * The list is synchronized, and each notify or check loop also locks it for its whole pass, so
	 * listeners cannot be added or removed partway through a pass.
	 */
	private final List frameListeners = Collections.synchronizedList(new ArrayList());
	private SkinFrame popupParent = null;
	private boolean ownsParentFrame = false;

	/**
	 * Constructor for SkinDialog - defers initialization until the <code>initializeSkin()</code> method is called.
	 **/

	public SkinDialog()
	{
		super();
	}

	public SkinDialog(SkinWindow skinWindow)
	{
		super();
		skinContentPane = skinWindow;
	}

	/**
	 * Constructs a <code>SkinDialog</code> with a parent <code>JFrame</code> component and option modality.
	 * 
	 * @param skin
	 *            Skin environment to create window in
	 * @param parentFrame
	 *            <code>JFrame</code> parent of this dialog
	 * @param filename
	 *            Skin template
	 * @param name
	 *            Window name
	 * @param isModal
	 *            Dialog modality
	 * @param clipSize
	 *            Requested clip size of window
	 **/

	private SkinDialog(Skin skin, ApplicationCallback parent, JFrame parentFrame, String filename, String name, boolean isModal, Dimension clipSize, boolean crashFlag)
			throws SkinException
	{
		super(parentFrame, isModal);
		this.initialize(skin, parent, filename, name, clipSize, crashFlag);
	}

	public SkinDialog(Skin skin, ApplicationCallback parent, JDialog parentDialog, String filename, String name, boolean isModal, Dimension clipSize)
			throws SkinException
	{
		super(parentDialog, isModal);
		this.initialize(skin, parent, filename, name, clipSize, false);
	}

	public SkinDialog(Skin skin, ApplicationCallback parent, JFrame parentFrame, String filename, String name, boolean isModal, Dimension clipSize)
			throws SkinException
	{
		this(skin, parent, parentFrame, filename, name, isModal, clipSize, false);
	}

	public SkinDialog(Skin skin, ApplicationCallback parent, JFrame parentFrame, String filename, boolean isModal, Dimension clipSize) throws SkinException
	{
		this(skin, parent, parentFrame, filename, null, isModal, clipSize, false);
	}

	public SkinDialog(Skin skin, ApplicationCallback parent, String filename, boolean isModal, Dimension clipSize) throws SkinException
	{
		// A fresh JFrame that nothing else holds becomes the parent, and crashFlag is true. Only
		// this path and initializeSkin pass true.
		this(skin, parent, new JFrame(), filename, null, isModal, clipSize, true);
		ownsParentFrame = true;
	}

	public void initializeSkin(Skin skin, ApplicationCallback parent, String filename, Dimension clipSize) throws SkinException
	{
		this.initialize(skin, parent, filename, null, clipSize, true);
	}

	private void initialize(Skin skin, ApplicationCallback parent, String filename, String name, Dimension clipSize, boolean crashFlag) throws SkinException
	{
		Skin.validateThread();
		// The modal field records crashFlag. The dialog's actual modality comes from the isModal
		// value given to the JDialog constructor.
		this.modal = crashFlag;
		// getFrame returns the skin's application frame, not the parentFrame given to the
		// constructor.
		ownerFrame = skin.getBridge().getApplicationFrame();
		skinContentPane = new SkinWindow(this, skin, parent, filename, name, clipSize);
		// The content pane must be set before applyInsetSize, which reads its size. Sizing happens
		// before skinContentPane.initialize() runs.
		this.setContentPane(skinContentPane);
		applyInsetSize();
		skinContentPane.initialize();

		this.getLayeredPane().setOpaque(false); // ensure we can see through pane!
		this.getRootPane().setOpaque(false); // ensure we can see through pane!
		SkinWindow.updateSizedWindow(skinContentPane.getSkinFrame(skinContentPane), false, false);
		SkinWindow.applyDefaultButton(this.getRootPane(), this.getContentPane().getComponents());

		autoSize(); // set to auto-size after having set to default size

		// centre horizontally, place in the upper third vertically
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		// For a 1920x1080 screen and a 400x300 dialog, x = (1920-400)/2 = 760 and y = (1080-300)/3
		// + 20 = 280.
		super.setLocation((screenSize.width - super.getSize().width) / 2, (screenSize.height - super.getSize().height) / 3 + 20);
		new GlobalKeyHandler(skinContentPane, true);
		// dispose unregisters the dialog from the theme manager again.
		skinContentPane.skin.getThemeManager().registerWindow(this);
	}

	/**
	 * Does nothing unless applyAutoSize reports a change. Then it resizes twice, and each pass
	 * adds the clip margins and refreshes the sized window.
	 */
	public void autoSize()
	{
		Skin.validateThread();
		if (skinContentPane.applyAutoSize())
		{
			applyInsetSize();
			SkinWindow.updateSizedWindow(skinContentPane.getSkinFrame(skinContentPane), true, false);
			// second pass, as the first resize may have changed the layout
			skinContentPane.applyAutoSize();
			applyInsetSize();
			SkinWindow.updateSizedWindow(skinContentPane.getSkinFrame(skinContentPane), true, false);
		}
	}
	
	/**
	 * Sets the dialog to the pane size plus its clip margins. Margins 0 and 2 are added to the
	 * width, 1 and 3 to the height. A 200x100 pane with margins {5,10,5,10} gives 210x120.
	 */
	private void applyInsetSize() {
		Dimension clipsize = skinContentPane.getSize();
		int[] insets = skinContentPane.getClipMargins();
		clipsize.width += insets[0] + insets[2];
		clipsize.height += insets[1] + insets[3];
		this.setSize(clipsize);
	}
	
	public void setPopupParent(SkinFrame frame)
	{
		popupParent = frame;
	}

	public SkinFrame getPopupParent()
	{
		return popupParent;
	}

	/**
	 * Returns the <code>stateTable</code> for this window.
	 **/

	public Hashtable getStateTable()
	{
		return stateTable;
	}

	/**
	 * Processes an action for this window.
	 * 
	 * @param windowQuery
	 *            Query for the window the action applies to
	 * @param actionString
	 *            Action string to execute
	 **/

	public void performAction(InstanceQuery windowQuery, String actionString)
	{
		this.performAction(windowQuery, actionString, null, false);
	}

	public void performAction(InstanceQuery windowQuery, String actionString, MouseEvent event)
	{
		this.performAction(windowQuery, actionString, event, false);
	}
	
	/**
	 * A null actionString does nothing. The event is stored on the shared SkinAction before
	 * parsing, so a call without an event clears the previous one.
	 */
	public void performAction(InstanceQuery windowQuery, String actionString, MouseEvent event, boolean animate)
	{
		if (actionString != null)
		{
			action.setMouseEvent(event);
			action.parseAction(windowQuery, actionString, animate);
		}
	}

	/**
	 * Sets the application callback interface of this window.
	 * 
	 * @param par
	 *            Application callback for this window
	 **/

	protected void setApplicationCallback(ApplicationCallback par)
	{
		skinContentPane.parent = par;
	}

	/**
	 * Returns the application callback interface of this window.
	 * 
	 * @return ApplicationCallback interface
	 **/

	protected ApplicationCallback getApplicationCallback()
	{
		return skinContentPane.parent;
	}

	/**
	 * Returns the skin container (pane) for this window.
	 * 
	 * @return Skin window container
	 **/

	public SkinWindow getSkinContentPane()
	{
		return skinContentPane;
	}

	/**
	 * Returns the skin environment this window is executing within.
	 * 
	 * @return Skin Skin environment
	 **/

	public Skin getSkin()
	{
		return skinContentPane.skin;
	}

	/**
	 * Returns the application frame of the skin environment.
	 * 
	 * @return JFrame Application frame
	 **/

	public JFrame getFrame()
	{
		return ownerFrame;
	}

	/**
	 * Listeners are cleared first, so none is consulted or notified during teardown. The null
	 * checks allow disposing a dialog built by the no-argument constructor that was never
	 * initialized.
	 */
	public void dispose()
	{
		Skin.validateThread();
		this.clearListeners();
		if (skinContentPane != null)
		{
			if (skinContentPane.skin != null)
			{
				skinContentPane.skin.getThemeManager().unregisterWindow(this);
			}
			skinContentPane.dispose();
		}
		super.dispose();
		if (ownsParentFrame && getOwner() != null)
		{
			// Disposing the owner disposes this dialog again; the flag keeps that call from
			// coming back here.
			ownsParentFrame = false;
			getOwner().dispose();
			ownsParentFrame = true;
		}
	}

	public Window getWindow()
	{
		return this;
	}

	public void setTitle(String string)
	{
		Skin.validateThread();
		super.setTitle(string);

	}

	/**
	 * There is no separate absolute title. This is the same as setTitle.
	 */
	public void setTitleAbsolute(String string)
	{
		this.setTitle(string);
	}

	/**
	 * Only WINDOW_CLOSE has an effect. It hides through setVisible, so listeners can still veto
	 * it. Minimize, maximize, normal and unknown values are ignored.
	 */
	public void setWindowState(int state)
	{
		Skin.validateThread();
		switch (state)
		{
		case SkinFrame.WINDOW_CLOSE:
			this.setVisible(false);
			break;

		case SkinFrame.WINDOW_MINIMIZE:
		case SkinFrame.WINDOW_MAXIMIZE:
		case SkinFrame.WINDOW_NORMAL:
			break;
		}
	}

	/**
	 * Always reports WINDOW_NORMAL, whatever was passed to setWindowState.
	 */
	public int getWindowState()
	{
		return SkinFrame.WINDOW_NORMAL;
	}

	private void showDialog()
	{
		super.setVisible(true);
	}

	public void setVisible(boolean flag)
	{
		Skin.validateThread();
		if (flag)
		{

			showChecked();
		}
		else
		{
			hideChecked();
		}
	}

	/**
	 * The sized window is refreshed before showing. An exception from showing is printed and
	 * swallowed, and listeners are still told the dialog was shown. For a modal dialog,
	 * super.setVisible(true) blocks until the dialog is hidden, so notifyShown runs only after
	 * that.
	 */
	protected void showChecked()
	{
		if (canShow())
		{
			SkinWindow.updateSizedWindow(skinContentPane.getSkinFrame(skinContentPane), false, false);
			AccessController.doPrivileged(new PrivilegedAction()
			{
				public Object run()
				{
					try
					{
						showDialog();
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					return null;
				}
			});
			notifyShown();
		}
	}

	protected void hideChecked()
	{
		if (canHide())
		{
			super.setVisible(false);
			notifyHidden();
		}
	}

	/**
	 * The first listener that returns false vetoes the hide, and later listeners are not asked.
	 * With no listeners the hide is allowed.
	 */
	private boolean canHide()
	{
		synchronized (frameListeners)
		{
			for (int c = 0; c < frameListeners.size(); c++)
			{
				if (!((SkinFrameListener) frameListeners.get(c)).windowHide()) { return false; }
			}
			return true;
		}
	}

	private void notifyHidden()
	{
		synchronized (frameListeners)
		{
			for (int c = 0; c < frameListeners.size(); c++)
			{
				((SkinFrameListener) frameListeners.get(c)).windowHidden();
			}
		}
	}

	private boolean canShow()
	{
		synchronized (frameListeners)
		{
			for (int c = 0; c < frameListeners.size(); c++)
			{
				if (!((SkinFrameListener) frameListeners.get(c)).windowShow()) { return false; }
			}
			return true;
		}
	}

	private void notifyShown()
	{
		synchronized (frameListeners)
		{
			for (int c = 0; c < frameListeners.size(); c++)
			{
				((SkinFrameListener) frameListeners.get(c)).windowShown();
			}
		}
	}

	private void clearListeners()
	{
		frameListeners.clear();
	}

	/**
	 * A listener already present is not added twice, so it is notified once per event.
	 */
	public void addSkinFrameListener(SkinFrameListener listener)
	{
		if (!frameListeners.contains(listener))
		{
			frameListeners.add(listener);
		}
	}

	public void removeSkinFrameListener(SkinFrameListener listener)
	{
		if (frameListeners.contains(listener))
		{
			frameListeners.remove(listener);
		}
	}
}
