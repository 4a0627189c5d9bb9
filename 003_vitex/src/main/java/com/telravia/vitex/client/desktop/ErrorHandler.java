/*
 * Handles uncaught exceptions by logging them and then showing a SwingX error dialog on the event
 * thread. The summary is the root cause's message, and the details are the full stack trace. A
 * ConnectException root cause gets a prefix saying the server cannot be reached.
 */
package com.telravia.vitex.client.desktop;

import com.google.common.base.Throwables;
import com.google.inject.Singleton;

import java.awt.Component;
import java.awt.EventQueue;
import java.net.ConnectException;

import javax.swing.JDialog;

import org.jdesktop.swingx.JXErrorPane;
import org.jdesktop.swingx.error.ErrorInfo;
import org.jdesktop.swingx.error.ErrorLevel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class ErrorHandler
implements Thread.UncaughtExceptionHandler {

	/**
	 * Thread-local, so setParent counts only for the calling thread; the dialog reads it on the
	 * event thread, so the parent must be set from there or the dialog has none.
	 */
	private final ThreadLocal<Component> parent = new ThreadLocal<>();
	private final Logger log = LoggerFactory.getLogger(ErrorHandler.class);

	public void setParent(Component parent) {
		this.parent.set(parent);
	}

	public void uncaughtException(Thread thread, final Throwable t) {
		log.error("", t);
		Throwable rootCause = Throwables.getRootCause(t);
		final String errorMessage;
		if (rootCause instanceof ConnectException) {
			errorMessage = "Cannot connect to server: "+rootCause.getMessage();
		} else {
			errorMessage = rootCause.getMessage();
		}
		EventQueue.invokeLater(
				new Runnable() {

					public void run() {
						JXErrorPane errorPane = new JXErrorPane();
						errorPane.setErrorInfo(new ErrorInfo(
								"Error",
								errorMessage,
								"<html><pre>"+Throwables.getStackTraceAsString(t)+"</pre></html>",
								null,
								t,
								ErrorLevel.SEVERE,
								null));
						JDialog dialog = JXErrorPane.createDialog(
								parent.get(),
								errorPane);
						// Fixed 800 by 400 size, so the HTML stack trace in the details has room
						// to show.
						dialog.setSize(800, 400);
						dialog.setVisible(true);
					}
				});
	}

}
