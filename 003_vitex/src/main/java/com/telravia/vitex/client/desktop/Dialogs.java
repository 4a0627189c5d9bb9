/*
 * Static helpers that show modal message dialogs over a given parent, and each one asserts it runs
 * on the event thread. error with only a parent falls back to a generic internal-error text. The
 * two-argument error and warning reject a null or empty message before showing anything.
 */
package com.telravia.vitex.client.desktop;

import com.google.common.base.Preconditions;

import java.awt.Component;
import java.awt.EventQueue;

import javax.swing.JOptionPane;

class Dialogs {
	public static void deviceRemoved(
			Component parentComponent) {
		assert EventQueue.isDispatchThread();
		JOptionPane.showMessageDialog(
				parentComponent,
				"The device tree is out-of-date. Please refresh it at your earliest convenience.");
	}

	/**
	 * The device name is put in double quotes ahead of a fixed three-step help text.
	 */
	public static void deviceTimeout(
			Component parentComponent,
			String deviceName) {
		assert EventQueue.isDispatchThread();
		JOptionPane.showMessageDialog(
				parentComponent,
				"There was a problem communicating with \"" + deviceName + "\".\n"
				+ "To resolve the issue, try the following:\n"
				+ "\n"
				+ "1. Check that the device is powered on.\n"
				+ "2. Verify the connections.\n"
				+ "3. Refresh the device tree.");
	}

	public static void error(Component parentComponent){
		error(parentComponent, "An internal error has occurred");
	}
	/**
	 * Shown with the title Error and the error icon; with a null parent, JOptionPane uses its
	 * default frame.
	 */
	public static void error(Component parentComponent, String message) {
		assert EventQueue.isDispatchThread();
		Preconditions.checkNotNull(message, "message may not be null");
		Preconditions.checkArgument(!message.isEmpty(), "message may not be an empty string");
		JOptionPane.showMessageDialog(
				parentComponent,
				message,
				"Error",
				JOptionPane.ERROR_MESSAGE);
	}

	public static void warning(Component parentComponent, String message) {
		assert EventQueue.isDispatchThread();
		Preconditions.checkNotNull(message, "message may not be null");
		Preconditions.checkArgument(!message.isEmpty(), "message may not be an empty string");
		JOptionPane.showMessageDialog(
				parentComponent,
				message,
				"Warning",
				JOptionPane.WARNING_MESSAGE);
	}
}
