/*
 * Swing document filter that caps a document at a fixed number of characters by cutting inserted
 * or replacing text to fit.
 */
package com.telravia.vitex.client.desktop;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

public class DocumentLengthFilter
extends DocumentFilter {

	private final int maximum;

	public DocumentLengthFilter(int maximum) {
		this.maximum = maximum;
	}

	@Override
	public void insertString(
			FilterBypass fb,
			int offset,
			String text,
			AttributeSet attr)
					throws BadLocationException {
		if (text == null) {
			return;
		}
		// Room left is the maximum minus the current length: with maximum 10, length 7 and "hello"
		// inserted, only "hel" goes in.
		int allowedLength = Math.min(
				this.maximum - fb.getDocument().getLength(),
				text.length());
		String truncatedText = text.substring(0, allowedLength);
		super.insertString(fb, offset, truncatedText, attr);
	}

	@Override
	public void replace(
			FilterBypass fb,
			int offset,
			int length,
			String text,
			AttributeSet attrs)
					throws BadLocationException {
		String newText;
		int newLength;
		// When there is no new text, or it is no longer than the removed span, the length cannot
		// grow, so it passes unchanged.
		if (text == null || length >= text.length()) {
			newLength	= length;
			newText		= text;
		} else {
			newLength	= length;
			// The removed span frees room, so the cap uses the length after removal: with maximum
			// 10 and length 8, replacing 2 characters with "abcdef" keeps "abcd".
			int newTextLength = Math.min(
					this.maximum - (fb.getDocument().getLength() - length),
					text.length());
			newText		= text.substring(0, newTextLength);
		}
		super.replace(fb, offset, newLength, newText, attrs);
	}
}
