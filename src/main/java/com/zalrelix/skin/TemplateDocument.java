package com.zalrelix.skin;

import java.awt.Toolkit;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;

/**
 * Document of the skinned text widgets. It is a styled document so JTextPane accepts it. It
 * refuses input past the maximum length (0 means no limit) and, when a text template is given,
 * any character the template does not list. The minimum length is checked by the widgets
 * (isDataValid), not here, so text can still be cleared.
 */
public class TemplateDocument extends DefaultStyledDocument {
	private int maxLength;
	private String textTemplate;

	public TemplateDocument(int maxLength, int minLength, String textTemplate) {
		this.maxLength = maxLength;
		this.textTemplate = (textTemplate != null && textTemplate.length() > 0) ? textTemplate : null;
	}

	public void insertString(int offset, String text, AttributeSet attributes) throws BadLocationException {
		if (text == null || text.length() == 0)
			return;
		// Single-line fields set this property, as they do on their plain documents.
		if (Boolean.TRUE.equals(getProperty("filterNewlines")))
			text = text.replace('\n', ' ');

		if (textTemplate != null) {
			for (int i = 0; i < text.length(); i++) {
				if (textTemplate.indexOf(text.charAt(i)) < 0) {
					Toolkit.getDefaultToolkit().beep();
					return;
				}
			}
		}

		// Text that would pass the limit is cut to the room left.
		if (maxLength > 0) {
			int room = maxLength - getLength();
			if (room <= 0) {
				Toolkit.getDefaultToolkit().beep();
				return;
			}
			if (text.length() > room)
				text = text.substring(0, room);
		}

		super.insertString(offset, text, attributes);
	}
}
