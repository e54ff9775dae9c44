package com.zalrelix.skin;

import com.zalrelix.utility.Toolbox;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JComponent;
import javax.swing.JTextArea;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

/**
 * A Swing operation handed from a worker thread to the event thread: an operation code, its
 * target and value. go() runs it there, waiting for it when asked to.
 * <p>
 * Operations: 0 setVisible(Boolean) of a component; 2 setEnabled(Boolean) of a component;
 * 4 and 6 setText(String) of a text field; 5 show (Boolean.TRUE) or hide (Boolean.FALSE) a Wizard;
 * 8 append(String) to a text area or text component; 9 repaint; 12 requestFocusInWindow;
 * 15 revalidate (layout again).
 */
public class SWOP implements Runnable {
	private static final int SET_VISIBLE = 0;
	private static final int SET_ENABLED = 2;
	private static final int SET_PASSWORD = 4;
	private static final int SET_WIZARD_VISIBLE = 5;
	private static final int SET_TEXT = 6;
	private static final int APPEND_TEXT = 8;
	private static final int REPAINT = 9;
	private static final int REQUEST_FOCUS = 12;
	private static final int VALIDATE = 15;

	private int operation;
	private Object target;
	private Object value;
	private boolean wait;

	public SWOP(int operation, Object target, Object value) {
		this(operation, target, value, false);
	}

	/**
	 * With wait, go() returns only once the operation has run.
	 */
	public SWOP(int operation, Object target, Object value, boolean wait) {
		this.operation = operation;
		this.target = target;
		this.value = value;
		this.wait = wait;
	}

	public void go() {
		if (wait)
			Toolbox.invokeAndWait(this);
		else
			Toolbox.invokeLater(this);
	}

	/**
	 * Runs the operations in order in one pass of the event thread.
	 */
	public static void go(final SWOP[] operations, boolean wait) {
		Runnable task = new Runnable() {
			public void run() {
				for (int i = 0; i < operations.length; i++)
					operations[i].run();
			}
		};
		if (wait)
			Toolbox.invokeAndWait(task);
		else
			Toolbox.invokeLater(task);
	}

	public void run() {
		switch (operation) {
		case SET_VISIBLE:
			((Component)target).setVisible(((Boolean)value).booleanValue());
			break;
		case SET_ENABLED:
			((Component)target).setEnabled(((Boolean)value).booleanValue());
			break;
		case SET_PASSWORD:
		case SET_TEXT:
			((JTextComponent)target).setText((String)value);
			break;
		case SET_WIZARD_VISIBLE:
			// Showing again lets a wizard rebuild its page from values loaded meanwhile; a wizard
			// already shown is not shown twice.
			if (((Boolean)value).booleanValue())
				((Wizard)target).show();
			else
				((Wizard)target).hide();
			break;
		case APPEND_TEXT:
			append((JTextComponent)target, (String)value);
			break;
		case REPAINT:
			((Component)target).repaint();
			break;
		case REQUEST_FOCUS:
			((Component)target).requestFocusInWindow();
			break;
		case VALIDATE:
			if (target instanceof JComponent)
				((JComponent)target).revalidate();
			else
				((Container)target).validate();
			break;
		default:
			throw new IllegalArgumentException("Unknown SWOP operation " + operation);
		}
	}

	private static void append(JTextComponent text, String s) {
		if (text instanceof JTextArea) {
			((JTextArea)text).append(s);
			return;
		}
		Document document = text.getDocument();
		try {
			document.insertString(document.getLength(), s, null);
		} catch (BadLocationException e) {
			e.printStackTrace();
		}
	}
}
