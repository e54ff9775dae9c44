package com.zalrelix.skin;

import java.awt.AlphaComposite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.Hashtable;

/**
 * Runs the hover transition of one button. While it runs, the button is painted as a blend of
 * its normal and rollover looks; the thread moves the blend one step per delay and repaints.
 */
public class TransitionThread extends Thread {
	// Running transitions by button
	private static final Hashtable transitions = new Hashtable();

	private final InstanceButton button;
	private final Transition transition;
	// 0 is the normal look, 1 the rollover look
	private volatile float progress;
	private volatile int direction = 0;
	private volatile boolean stopped = false;
	// Set while paintTransition paints the two looks, so the button's own paint call comes through
	private boolean painting = false;

	private TransitionThread(InstanceButton button, Transition transition, float progress) {
		super("Button Transition");
		setDaemon(true);
		this.button = button;
		this.transition = transition;
		this.progress = progress;
	}

	/**
	 * Returns the transition for the button, creating it when the button's frame component has a
	 * Transition. Null means the button has no transition. Called before the hover state changes;
	 * the caller then calls startEnter or startExit.
	 */
	public static TransitionThread startTransition(InstanceButton button, boolean enter) {
		FrameComponent component = button.getFrameComponent();
		if (!(component instanceof FrameButton) || ((FrameButton)component).getTransition() == null)
			return null;
		synchronized (transitions) {
			TransitionThread thread = (TransitionThread)transitions.get(button);
			if (thread == null) {
				thread = new TransitionThread(button, ((FrameButton)component).getTransition(), enter ? 0f : 1f);
				transitions.put(button, thread);
				thread.start();
			}
			return thread;
		}
	}

	/**
	 * Ends any transition of the button at once.
	 */
	public static void stopTransition(InstanceButton button) {
		TransitionThread thread;
		synchronized (transitions) {
			thread = (TransitionThread)transitions.remove(button);
		}
		if (thread != null) {
			thread.stopped = true;
			thread.interrupt();
			button.repaint();
		}
	}

	/**
	 * Paints the button's blended look while a transition runs. Returns false when none runs, and
	 * the button paints itself as usual.
	 */
	public static boolean paintTransition(InstanceButton button, Graphics g) {
		TransitionThread thread = (TransitionThread)transitions.get(button);
		if (thread == null || thread.painting)
			return false;

		SkinFrame frame = SkinWindow.getSkinFrame(button);
		boolean hovered = button.isHovered();
		float p = thread.progress;
		thread.painting = true;
		try {
			paintLook(button, g, frame, false, 1f - p);
			paintLook(button, g, frame, true, p);
		} finally {
			button.setHovered(hovered);
			thread.painting = false;
		}
		return true;
	}

	private static void paintLook(InstanceButton button, Graphics g, SkinFrame frame, boolean hover, float alpha) {
		if (alpha <= 0f)
			return;
		Graphics2D g2 = (Graphics2D)g.create();
		try {
			g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, Math.min(1f, alpha)));
			button.setHovered(hover);
			button.paintButton(g2, frame);
		} finally {
			g2.dispose();
		}
	}

	public void startEnter() {
		direction = 1;
	}

	public void startExit() {
		direction = -1;
	}

	public void run() {
		float step = 1f / transition.getFrames();
		try {
			while (!stopped) {
				Thread.sleep(transition.getDelay());
				if (direction == 0)
					continue;
				float next = Math.max(0f, Math.min(1f, progress + direction * step));
				progress = next;
				button.repaint();
				if ((direction > 0 && next >= 1f) || (direction < 0 && next <= 0f))
					break;
			}
		} catch (InterruptedException e) {
			// Stopped
		}
		synchronized (transitions) {
			if (transitions.get(button) == this)
				transitions.remove(button);
		}
		button.repaint();
	}
}
