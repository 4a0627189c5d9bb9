/*
 * Builds the application's main panel and starts the desktop client. Guice creates the
 * constructor's panel in main, and that panel puts a Tuning tab and a Firmware tab over one shared
 * device tree model. A third About tab never stays selected: choosing it returns to the previous
 * tab and opens a modal dialog with the logo, contact text and a system information box. main does
 * all its work on the event dispatch thread: it sets the skin and the uncaught exception handler,
 * creates the frame and its icon, injects this panel and sizes the frame to the screen.
 */
package com.telravia.vitex.client.desktop;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.name.Named;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;

import javax.imageio.ImageIO;
import javax.inject.Inject;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;
import net.miginfocom.swing.MigLayout;

import org.pushingpixels.substance.api.SubstanceLookAndFeel;
import org.pushingpixels.substance.api.skin.OfficeBlack2007Skin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Main extends JPanel
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Passed to every LC.debug call in this class, so all its MigLayouts share one debug setting.
	 */
	private static final int debugFrequency = 0;
	
	@SuppressWarnings("hiding")
	private static final String VERSION = "1.0.2";
	
	private final Logger log = LoggerFactory.getLogger(Main.class);
	
	@Inject
	public Main
	(
			TuningPanel.Builder tuningPanelBuilder,
			FirmwarePanel.Builder firmwarePanelBuilder,
			@Named("nameLimit") String nameLimit,
			@Named("dataServer") URI dataServer
	)
	{
		super(new MigLayout(new LC().debug(debugFrequency)));
		
		// Both panel builders receive this same model, so they work against one tree whose root
		// node is labelled PC.
		DefaultMutableTreeNode deviceTreeRoot = new DefaultMutableTreeNode("PC");
		DefaultTreeModel deviceTreeModel = new DefaultTreeModel(deviceTreeRoot);
		
		final JTabbedPane tabbedPane = new JTabbedPane();
		add(tabbedPane, new CC().push().grow().wrap());
		
		final TuningPanel tuningPanel = tuningPanelBuilder.create(deviceTreeModel);
		tabbedPane.addTab("Tuning", tuningPanel);
		tabbedPane.addTab("Firmware", firmwarePanelBuilder.create(deviceTreeModel));

		ClassLoader cl = ClassLoader.getSystemClassLoader();
		
		JLabel logo;
		try
		{
			// The logo is read through the system class loader; an IOException is logged and an
			// empty label takes its place, so the about panel still builds.
			URL iconUrl = cl.getResource("logo.png");
			BufferedImage icon = ImageIO.read(iconUrl);
			logo = new JLabel(new ImageIcon(icon));
		}
		catch (IOException e)
		{
			log.error("", e);
			logo = new JLabel();
		}
		
		final JPanel aboutPanel = new JPanel(new MigLayout(new LC().debug(debugFrequency).insetsAll("0")));
		
		aboutPanel.add(logo, new CC().alignX("center").alignY("bottom").wrap());
		logo.setFocusable(false);
		
		// Rendered as HTML so the links can be activated; VERSION is inserted into the heading.
		JEditorPane version = new JEditorPane("text/html",
				"<html><b>Active VGA Manager, Version "+VERSION+"</b> (P/N: SC-000047-A)<br/>© 2011 Vendorco. All Rights Reserved.<br/>"+
						"For technical support, please contact us online at <a href=\"http://www.vendor.example\">www.vendor.example</a>,<br/>"+
						"by phone at <b>1-800-555-0100</b>, or email at <a href=\"mailto:support@vendor.example\">support@vendor.example</a>.<br/>"+
						"For international calls please use <b>(+1) 555-555-0199</b>.</html>"
		);
		version.setEditable(false);
		version.setOpaque(false);
		// Non-opaque with a zero-alpha background so the pane blends into the about panel.
		version.setBackground(new Color(0,0,0,0));
		version.addHyperlinkListener(new HyperlinkListener()
		{
			@Override
			public void hyperlinkUpdate(HyperlinkEvent e)
			{
				// Only activation counts; hover enter and exit events are ignored. Without Desktop
				// support a click does nothing, and a failed browse is only logged.
				if (e.getEventType() != HyperlinkEvent.EventType.ACTIVATED) return;
				if (Desktop.isDesktopSupported())
				{
					try
					{
						Desktop.getDesktop().browse(e.getURL().toURI());
					}
					catch (IOException | URISyntaxException browseFailure)
					{
						log.error("",browseFailure);
					}
				}
			}
		});
		version.setFocusable(false);
		aboutPanel.add(version, new CC().alignY("top").gapLeft("10lp").gapRight("10lp").wrap());
		
		JTextPane systemInfo = new JTextPane();
		systemInfo.setEditable(false);
		systemInfo.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.BLACK), BorderFactory.createEmptyBorder(2, 2, 2, 2)));
		// Each entry is a bold label followed by plain text, both appended at the current end, so
		// entries appear in the order written here.
		StyledDocument doc = systemInfo.getStyledDocument();
		SimpleAttributeSet bold = new SimpleAttributeSet();
		StyleConstants.setBold(bold, true);
		try
		{
			doc.insertString(doc.getLength(), "Product Version", bold);
			doc.insertString(doc.getLength(), ": "+VERSION+"\n", null);
			
			doc.insertString(doc.getLength(), "Java", bold);
			doc.insertString(doc.getLength(), ": "+System.getProperty("java.runtime.version")+";"+System.getProperty("java.vm.name")+" "+System.getProperty("java.vm.version")+"\n", null);
			
			doc.insertString(doc.getLength(), "System", bold);
			doc.insertString(doc.getLength(), ": "+System.getProperty("os.name")+" version "+System.getProperty("os.version")+" running on "+System.getProperty("os.arch")+
					";"+System.getProperty("file.encoding")+";"+System.getProperty("user.language")+"_"+System.getProperty("user.country")+"\n", null);
			
			doc.insertString(doc.getLength(), "User directory", bold);
			doc.insertString(doc.getLength(), ": "+System.getProperty("user.dir")+"\n", null);
			
			doc.insertString(doc.getLength(), "Server", bold);
			try
			{
				dataServer = new URI(dataServer.getScheme(), dataServer.getUserInfo(), InetAddress.getLocalHost().getCanonicalHostName(), dataServer.getPort(), dataServer.getPath(), dataServer.getQuery(), dataServer.getFragment());
			}
			catch (UnknownHostException e)
			{
				// Without a resolvable local host name the configured server URI is shown as it is.
			}
			catch (URISyntaxException e)
			{
				// Every part comes from an already valid URI, so a syntax error is treated as
				// impossible.
				throw new AssertionError(e);
			}
			
			doc.insertString(doc.getLength(), ": "+dataServer.toString(), null);
		}
		catch (BadLocationException e)
		{
			throw new AssertionError(e);
		}
		aboutPanel.add(systemInfo, new CC().pushX().growX().gapLeft("10lp").gapRight("10lp").wrap());
		
		// Empty placeholder; it only gives the About entry a tab position, index 2.
		final JPanel aboutTab = new JPanel(new MigLayout(new LC().debug(debugFrequency)));
		tabbedPane.addTab("About", aboutTab);
		
		tabbedPane.addChangeListener(new ChangeListener()
		{
			// Starts at the tab selected when the listener is added, index 0 (Tuning) because that
			// tab was added first.
			private int lastSelection = tabbedPane.getSelectedIndex();
			
			@SuppressWarnings("synthetic-access")
			@Override
			public void stateChanged(ChangeEvent e)
			{
				JTabbedPane source = (JTabbedPane)e.getSource();
				// Index 2 is the About tab, the third one added. Selecting it restores the
				// previous tab at once, which fires this listener again with the restored index,
				// and then opens the dialog instead of showing the tab.
				if (source.getSelectedIndex() == 2)
				{
					source.setSelectedIndex(lastSelection);
					
					final Frame parent = (Frame)SwingUtilities.getAncestorOfClass(Frame.class, source);
					// A new dialog is built on every open. Adding aboutPanel to it moves the one
					// shared panel out of any earlier dialog, since a component has only one
					// parent.
					final JDialog aboutDialog = new JDialog(parent, "About", Dialog.ModalityType.DOCUMENT_MODAL);
					aboutDialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
					aboutDialog.setResizable(false);
					aboutDialog.getContentPane().setLayout(new MigLayout(new LC().debug(debugFrequency).insets("0", "0", null, "0")));
					aboutDialog.getContentPane().add(aboutPanel, new CC().push().grow().wrap());
					final JButton closeButton = new JButton("Close");
					closeButton.addActionListener(new ActionListener()
					{
						@Override
						public void actionPerformed(ActionEvent e)
						{
							aboutDialog.dispose();
						}
					});
					aboutDialog.getContentPane().add(closeButton, new CC().alignX("center"));
					
					aboutDialog.pack();
					
					closeButton.requestFocusInWindow();
					
					// Get the default configuration of the default screen device (note: if we change to support multiple
					// monitors, then we may wish to have the configuration passed in).
					GraphicsConfiguration gc = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration();
					
					// Get the insets (margins used for scrollbars, task bars, etc) for this screen with the specified configuration.
					Insets insets = Toolkit.getDefaultToolkit().getScreenInsets(gc);
					
					// Get the bounds of this screen with the specified configuration.
					Rectangle bounds = gc.getBounds();
					
					// Calculate the position on the screen where the dialog must be placed to be centered
					int x = bounds.x + (bounds.width - (insets.left + insets.right) - aboutDialog.getWidth()) / 2;
					// E.g. a 1920x1080 screen at 0,0 with a 40-pixel bottom task bar and a 600x400
					// dialog gives x = (1920 - 0 - 600) / 2 = 660 and y = (1080 - 40 - 400) / 2 =
					// 320.
					int y = bounds.y + (bounds.height - (insets.top + insets.bottom) - aboutDialog.getHeight()) / 2;
					
					aboutDialog.setLocation(x,  y);
					
					// The dialog is modal, so this call returns only after it is closed;
					// lastSelection is then set below.
					aboutDialog.setVisible(true);
				}
				
				// Records the index after any restore, so the next About click returns to the tab
				// shown now.
				lastSelection = source.getSelectedIndex();
			}
		});
		
		// Called only after every tab and the tab listener are in place.
		tuningPanel.loadDeviceTreeIfAvailable();
	}
	
	/**
	 * Creates and shows the primary {@link JFrame} contents at approximately 1024x768 resolution.
	 * 
	 * @param args command-line arguments (unused)
	 */
	public static void main(final String[] args)
	{
		// Local logger, because this static method runs before any Main instance and its instance
		// logger exist.
		final Logger log = LoggerFactory.getLogger(Main.class);
		
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				
				// Set before any component is created, so the frame and every later window use
				// this skin.
				SubstanceLookAndFeel.setSkin(new OfficeBlack2007Skin());
				
				// Applies to every thread that has no handler of its own, not only the event
				// dispatch thread.
				Thread.setDefaultUncaughtExceptionHandler(new ErrorHandler());
			
				JFrame frame = new JFrame();
				
				frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
				frame.setTitle("Vendorco Active VGA Manager");
				
				ClassLoader cl = ClassLoader.getSystemClassLoader();
				
				try
				{
					URL iconUrl = cl.getResource("icon.png");
					BufferedImage icon = ImageIO.read(iconUrl);
					frame.setIconImage(icon);
				}
				catch (IOException e)
				{
					log.error("", e);
				}
				
				// The injector builds Main with its two panel builders and the named nameLimit and
				// dataServer values its constructor requires.
				Injector injector = Guice.createInjector(new GuiceModule());
				frame.getContentPane().add(injector.getInstance(Main.class));
			
				// Get the default configuration of the default screen device (note: if we change to support multiple
				// monitors, then we may wish to have the configuration passed in).
				GraphicsConfiguration gc = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration();
				
				// Get the insets (margins used for scrollbars, task bars, etc) for this screen with the specified configuration.
				Insets insets = Toolkit.getDefaultToolkit().getScreenInsets(gc);
			
				// The frame is 1024x768 less the screen insets; a 40-pixel bottom task bar gives
				// 1024x728.
				frame.setSize(new Dimension(1024 - (insets.left + insets.right), 768 - (insets.top + insets.bottom)));
				frame.setVisible(true);
			}
		});
	}
}
