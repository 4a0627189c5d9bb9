/*
 * Starts the DeviceStandIn network and the data server webapp once. It builds Main from
 * GuiceModule with only the data server URI overridden, shows it in a JFrame and refreshes the
 * network. Each test then drives the Swing components on the event thread and checks the result by
 * reloading devices through the client's Devices. All tests share one window, server and stored
 * network, so several put values back (sharpness 20, the name Lobby) that other tests read. The
 * helpers find components by type and text, run code on the EDT, and poll with until and idle.
 */
package com.telravia.vitex.client.desktop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.name.Names;
import com.google.inject.util.Modules;
import com.telravia.vitex.client.Device;
import com.telravia.vitex.client.DeviceNode;
import com.telravia.vitex.client.Devices;
import com.telravia.vitex.client.Dispatcher;
import com.telravia.vitex.client.Display;
import com.telravia.vitex.client.Receiver;
import com.telravia.vitex.client.VideoProperties;
import com.telravia.vitex.server.DataServerTest;
import com.telravia.vitex.standin.DeviceStandIn;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

import org.eclipse.jetty.server.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The desktop client's jobs on screen: Main as its Guice wiring builds it, in a window, driven
 * through its own components, against the data server webapp and the device stand-in. Needs a
 * display (CI runs under xvfb-run).
 */
public class ClientJobsTest {
	/**
	 * Holds the server's home directory and the firmware files; it is removed after the class.
	 */
	@ClassRule
	public static final TemporaryFolder folder = new TemporaryFolder();

	/** The stand-in's network as the Tuning tree shows it, every row expanded. */
	private static final List<String> NETWORK = Arrays.asList("COM1: Front desk", "Port 1: Hall hub",
			"Port 1: Meeting room", "Port 1", "Port 2: empty", "Port 2: Lobby", "Port 1");
	/**
	 * The message box that follows every EDID change.
	 */
	private static final String REBOOT = "You might need to reboot for changes to take effect.";

	private static DeviceStandIn standIn;
	private static Server server;
	private static Injector injector;
	private static JFrame frame;
	private static JTabbedPane tabs;
	private static TuningPanel tuning;
	private static JTree tree;
	/**
	 * Set by a listener on the event thread and read by the test thread.
	 */
	private static volatile boolean progressShown;

	@BeforeClass
	public static void start() throws Exception {
		// The AWT file dialog, whose lists a test can reach, instead of the GTK one.
		System.setProperty("sun.awt.disableGtkFileDialogs", "true");
		standIn = new DeviceStandIn(0, DeviceStandIn.defaultNetwork()).start();
		server = DataServerTest.startWebapp(folder.newFolder().toPath(), standIn);
		// The URI uses the port the server's first connector actually opened.
		final URI base = URI.create("http://localhost:" + server.getConnectors()[0].getLocalPort() + "/");
		// Only the dataServer URI binding is replaced, so everything else is wired as in the
		// client itself.
		injector = Guice.createInjector(Modules.override(new GuiceModule()).with(
				binder -> binder.bind(URI.class).annotatedWith(Names.named("dataServer")).toInstance(base)));
		// As Main.main builds the window.
		frame = edt(() -> {
			final JFrame result = new JFrame("Vendorco Active VGA Manager");
			result.getContentPane().add(injector.getInstance(Main.class));
			result.setSize(1024, 768);
			result.setVisible(true);
			return result;
		});
		// Components are found by type in depth-first order, so the first tabbed pane and first
		// tree are taken to be the Tuning ones.
		tabs = all(frame, JTabbedPane.class).get(0);
		tuning = (TuningPanel) tabs.getComponentAt(0);
		tree = all(tuning, JTree.class).get(0);
		// Records any showing of the progress bar; the first test checks it after the setup
		// refresh.
		all(tuning, JProgressBar.class).get(0).addComponentListener(new ComponentAdapter() {
			@Override
			public void componentShown(ComponentEvent e) {
				progressShown = true;
			}
		});
		// The database is new, so the network comes with the first Refresh: the tree's, which comes
		// before the one of the properties once the first load is done.
		until(() -> buttons(tuning, "Refresh").size() == 2 && buttons(tuning, "Refresh").get(0).isEnabled());
		edt(() -> buttons(tuning, "Refresh").get(0).doClick());
		// The label after "Last updated:" changes from "Never" once the refresh has stored the
		// network.
		until(() -> !"Never".equals(label(tuning, "Last updated:").getText()));
		// Waiting for idle before expanding ensures every loaded row is present.
		idle();
		edt(() -> expand(tree));
	}

	@AfterClass
	public static void stop() throws Exception {
		edt(frame::dispose);
		server.stop();
		standIn.close();
	}

	@Test
	public void treeShowsTheNetworkAfterRefreshAndAtStart() throws Exception {
		assertTrue(progressShown);
		assertEquals(NETWORK, rows(tree));
		// A client started now shows the stored network at once.
		final JTree restarted = edt(() -> all(injector.getInstance(Main.class), JTree.class).get(0));
		// A fresh Main loads asynchronously, so its rows are polled for.
		until(() -> NETWORK.equals(rows(restarted)));
	}

	@Test
	public void selectingShowsPropertiesAndRefreshReloadsThem() throws Exception {
		// Row indices follow NETWORK: 0 Front desk, 1 Hall hub, 2 Meeting room, 3 that receiver's
		// display, 5 Lobby.
		select(0);
		// The versions and values come from DeviceStandIn.defaultNetwork.
		assertEquals("1.2.7", label(tuning, "Firmware Version:").getText());
		assertTrue(buttons(tuning, "Factory Defaults").get(0).isVisible());
		select(1);
		assertEquals("1.0.3", label(tuning, "Firmware Version:").getText());
		assertEquals(40, slider("redSkew").getValue());
		select(3);
		assertTrue(buttons(tuning, "Dispatcher").get(0).isVisible());
		assertFalse(nameField().isVisible());
		select(2);
		assertEquals("Meeting room", nameField().getText());
		assertEquals(20, slider("sharpness").getValue());
		// Another client changes the receiver; Refresh reads it again.
		final Devices devices = injector.getInstance(Devices.class);
		final Receiver other = (Receiver) devices.getByUri(device(2).getUri());
		other.setSharpness(21);
		devices.save(other);
		// Index 1 is the properties' Refresh; index 0 is the tree's.
		edt(() -> buttons(tuning, "Refresh").get(1).doClick());
		idle();
		assertEquals(21, slider("sharpness").getValue());
		// Put back, since other tests expect sharpness 20.
		other.setSharpness(20);
		devices.save(other);
	}

	@Test
	public void renameAndEmptyName() throws Exception {
		select(5);
		type("Reception");
		assertEquals("Port 2: Reception", rows(tree).get(5));
		assertEquals("Reception", ((Receiver) reload(5)).getName());
		// invokeLater, not edt, because the error box is modal and waiting for the event would not
		// return until it closes.
		EventQueue.invokeLater(() -> {
			nameField().setText(null);
			nameField().postActionEvent();
		});
		assertEquals("The device name may not be empty", dialog());
		// After the refused name the field shows the stored name again.
		until(() -> "Reception".equals(nameField().getText()));
		type("Lobby");
		assertEquals("Lobby", ((Receiver) reload(5)).getName());
	}

	@Test
	public void tuningReachesTheDeviceAndUndoPutsItBack() throws Exception {
		for (final int row : new int[] {1, 2}) {
			select(row);
			// A copy taken before the edits, compared with the reloaded device after Undo.
			final Device before = device(row).clone();
			final String[] names = {"redSkew", "greenSkew", "blueSkew", "brightness", "sharpness"};
			edt(() -> {
				for (int i = 0; i < names.length; i++) {
					// Sets 10 to 14 in the order of names.
					slider(names[i]).setValue(10 + i);
				}
				if (row == 2) {
					// Toggles the receiver's audio and video boxes; the check below expects both
					// off, so both must start on.
					all(tuning, JCheckBox.class).forEach(JCheckBox::doClick);
				}
			});
			idle();
			final VideoProperties changed = (VideoProperties) reload(row);
			assertArrayEquals(new int[] {10, 11, 12, 13, 14}, new int[] {changed.getRedSkew(),
					changed.getGreenSkew(), changed.getBlueSkew(), changed.getBrightness(), changed.getSharpness()});
			if (row == 2) {
				assertFalse(((Receiver) changed).isAudioEnabled() || ((Receiver) changed).isVideoEnabled());
			}
			edt(() -> buttons(tuning, "Undo").get(0).doClick());
			idle();
			// Undo must restore every field, compared through equals on the device reloaded from
			// hardware.
			assertEquals(before, reload(row));
			assertEquals(((VideoProperties) before).getRedSkew(), slider("redSkew").getValue());
		}
	}

	@Test
	public void importEdidThenResetToFactory() throws Exception {
		select(3);
		final URI displayEdid = ((Display) device(3)).getEdid();
		// The Dispatcher button on the display copies its EDID to the dispatcher; the modal reboot
		// notice is closed by dialog().
		EventQueue.invokeLater(buttons(tuning, "Dispatcher").get(0)::doClick);
		assertEquals(REBOOT, dialog());
		idle();
		assertEquals(displayEdid, ((Dispatcher) reload(0)).getEdid());
		select(0);
		EventQueue.invokeLater(buttons(tuning, "Factory Defaults").get(0)::doClick);
		assertEquals(REBOOT, dialog());
		idle();
		final Dispatcher reset = (Dispatcher) reload(0);
		// After Factory Defaults the dispatcher's EDID link equals its factory link.
		assertEquals(reset.getFactoryEdid(), reset.getEdid());
		// Undo brings the imported EDID back.
		EventQueue.invokeLater(buttons(tuning, "Undo").get(0)::doClick);
		assertEquals(REBOOT, dialog());
		idle();
		assertEquals(displayEdid, ((Dispatcher) reload(0)).getEdid());
		// Undo of another selection puts back only its own device.
		EventQueue.invokeLater(buttons(tuning, "Factory Defaults").get(0)::doClick);
		assertEquals(REBOOT, dialog());
		select(1);
		final int redSkew = slider("redSkew").getValue();
		edt(() -> slider("redSkew").setValue(redSkew + 1));
		idle();
		edt(() -> buttons(tuning, "Undo").get(0).doClick());
		idle();
		// Undo with the hub selected restores only the hub, and the dispatcher keeps its factory
		// EDID.
		assertEquals(redSkew, ((VideoProperties) reload(1)).getRedSkew());
		assertEquals(reset.getFactoryEdid(), ((Dispatcher) reload(0)).getEdid());
	}

	@Test
	public void failedSavesShowAnError() throws Exception {
		select(5);
		// The property is restored in finally, so a failed assertion cannot leave later tests
		// without a serial port.
		final String ports = System.getProperty("jperipheral.ports");
		// The server's serial port leads nowhere, so each save fails with a server error.
		System.setProperty("jperipheral.ports", "");
		try {
			// Four edits: the name, a slider and both check boxes; each must show the generic
			// error.
			for (final Runnable edit : Arrays.<Runnable>asList(() -> {
				nameField().setText("Nowhere");
				nameField().postActionEvent();
			}, () -> slider("redSkew").setValue(1), all(tuning, JCheckBox.class).get(0)::doClick,
					all(tuning, JCheckBox.class).get(1)::doClick)) {
				EventQueue.invokeLater(edit);
				assertEquals("An internal error has occurred", dialog());
			}
		} finally {
			System.setProperty("jperipheral.ports", ports);
		}
		// Reselecting reloads the properties, and the name is unchanged since no save succeeded.
		select(5);
		assertEquals("Lobby", nameField().getText());
	}

	@Test
	public void testPatternOpensItsWindow() throws Exception {
		select(1);
		edt(() -> buttons(tuning, "Test Pattern").get(0).doClick());
		edt(window(w -> w instanceof Frame && "Test Pattern".equals(((Frame) w).getTitle()))::dispose);
	}

	@Test
	public void firmwareUpdateAndInvalidImage() throws Exception {
		// Tab 1 holds the firmware panel.
		edt(() -> tabs.setSelectedIndex(1));
		final FirmwarePanel panel = (FirmwarePanel) tabs.getComponentAt(1);
		final JTree devices = all(panel, JTree.class).get(0);
		final JTextPane log = all(panel, JTextPane.class).get(0);
		final JProgressBar progress = all(panel, JProgressBar.class).get(0);
		// An array so the listeners can set it; either a value above 0 or a switch of
		// indeterminate counts as progress.
		final boolean[] progressed = new boolean[1];
		progress.addChangeListener(e -> progressed[0] |= progress.getValue() > 0);
		progress.addPropertyChangeListener("indeterminate", e -> progressed[0] = true);
		edt(() -> {
			expand(devices);
			// Mouse events select row 1, the Hall hub, as a user's click does.
			click(devices, 1);
		});
		assertTrue(log.getText().contains("Hall hub selected"));
		// Big enough for the bar to show a poll before the end.
		final byte[] image = new byte[1000000];
		// Seed 1 keeps the image bytes the same on every run.
		new Random(1).nextBytes(image);
		final File good = folder.newFile("good.bin");
		Files.write(good.toPath(), image);
		browse(panel, good);
		edt(() -> buttons(panel, "Start").get(0).doClick());
		until(() -> log.getText().contains("Hall hub updated successfully."));
		assertTrue(progressed[0]);
		// The device received exactly the uploaded bytes.
		assertArrayEquals(image, standIn.getFirmware("1"));
		// An empty image must be refused as invalid.
		browse(panel, folder.newFile("empty.bin"));
		edt(() -> buttons(panel, "Start").get(0).doClick());
		until(() -> log.getText().contains("Halting operation because the firmware is invalid."));
		idle();
		// Reselects the hub and returns to the Tuning tab, which other tests expect.
		edt(() -> {
			click(devices, 1);
			tabs.setSelectedIndex(0);
		});
	}

	@Test
	public void aboutTabOpensTheAboutDialog() throws Exception {
		edt(() -> tabs.setSelectedIndex(0));
		// invokeLater because tab 2 opens a modal About dialog; the pane then stays on tab 0.
		EventQueue.invokeLater(() -> tabs.setSelectedIndex(2));
		final JDialog about = (JDialog) window(w -> w instanceof JDialog && "About".equals(((Dialog) w).getTitle()));
		assertEquals(0, tabs.getSelectedIndex());
		edt(() -> buttons(about, "Close").get(0).doClick());
		assertFalse(about.isShowing());
	}

	/** Selects a row of the Tuning tree anew, as a click does, and waits for its properties. */
	private static void select(int row) throws Exception {
		// Clearing first makes selecting the same row again still fire a selection change.
		edt(() -> {
			tree.clearSelection();
			tree.setSelectionRow(row);
		});
		idle();
	}

	private static Device device(int row) throws Exception {
		return edt(() -> ((DeviceNode) ((DefaultMutableTreeNode) tree.getPathForRow(row).getLastPathComponent())
				.getUserObject()).getDevice());
	}

	/** The device of a row as the server reads it from the stand-in now. */
	private static Device reload(int row) throws Exception {
		// The returned future's get blocks until the server has read the device again.
		return injector.getInstance(Devices.class).waitForReloadByUri(device(row), false).get();
	}

	/** Types a name and presses Enter. */
	private static void type(String name) throws Exception {
		edt(() -> {
			nameField().setText(name);
			nameField().postActionEvent();
		});
		idle();
	}

	/** Picks a file in the dialog that Browse opens. */
	private static void browse(FirmwarePanel panel, File file) throws Exception {
		// invokeLater because the file dialog is modal.
		EventQueue.invokeLater(buttons(panel, "Browse...").get(0)::doClick);
		final FileDialog dialog = (FileDialog) window(w -> w instanceof FileDialog);
		edt(() -> {
			dialog.setDirectory(file.getParent());
			// The dialog's second AWT list is taken as its file list; the action event then
			// confirms the file as a double-click would.
			final java.awt.List files = all(dialog, java.awt.List.class).get(1);
			files.select(Arrays.asList(files.getItems()).indexOf(file.getName()));
			files.dispatchEvent(new ActionEvent(files, ActionEvent.ACTION_PERFORMED, file.getName()));
		});
		// The panel shows the canonical path once the choice is taken.
		until(() -> file.getCanonicalPath().equals(all(panel, JTextField.class).get(0).getText()));
	}

	/** Closes the message box that is showing. */
	private static String dialog() throws Exception {
		// Waits for a showing window that holds a JOptionPane; setting its value closes it.
		final JOptionPane pane = all(window(w -> !all(w, JOptionPane.class).isEmpty()), JOptionPane.class).get(0);
		edt(() -> pane.setValue(JOptionPane.OK_OPTION));
		return String.valueOf(pane.getMessage());
	}

	private static Window window(Predicate<Window> match) throws Exception {
		// until keeps polling while no showing window matches, since the lookup gives null.
		return until(() -> Arrays.stream(Window.getWindows()).filter(w -> w.isShowing() && match.test(w))
				.findFirst().orElse(null));
	}

	private static void click(JTree target, int row) {
		final Rectangle bounds = target.getRowBounds(row);
		// Clicks the centre of the row.
		final int x = bounds.x + bounds.width / 2, y = bounds.y + bounds.height / 2;
		target.dispatchEvent(new MouseEvent(target, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK, x, y, 1,
				false, MouseEvent.BUTTON1));
		target.dispatchEvent(new MouseEvent(target, MouseEvent.MOUSE_RELEASED, 0, 0, x, y, 1, false, MouseEvent.BUTTON1));
	}

	private static void expand(JTree target) {
		// getRowCount grows as rows expand, so the loop also reaches the new children.
		for (int i = 0; i < target.getRowCount(); i++) {
			target.expandRow(i);
		}
	}

	/** Expands every row and gives the text that each one shows. */
	private static List<String> rows(JTree target) throws Exception {
		return edt(() -> {
			expand(target);
			final List<String> result = new ArrayList<>();
			for (int i = 0; i < target.getRowCount(); i++) {
				// Renders each row as the tree would, unselected and expanded, and takes the
				// label's text.
				result.add(((JLabel) target.getCellRenderer().getTreeCellRendererComponent(target,
						target.getPathForRow(i).getLastPathComponent(), false, true, false, i, false)).getText());
			}
			return result;
		});
	}

	private static JTextField nameField() {
		// Comparing the exact class skips JTextField subclasses, so the first plain text field is
		// the name.
		return all(tuning, JTextField.class).stream().filter(f -> f.getClass() == JTextField.class).findFirst().get();
	}

	/**
	 * Sliders are told apart by component name.
	 */
	private static JSliderSpinner slider(String name) {
		return all(tuning, JSliderSpinner.class).stream().filter(s -> name.equals(s.getName())).findFirst().get();
	}

	/** The label after a header. */
	private static JLabel label(Container container, String header) {
		// Labels come in depth-first order, so a value follows its header; a missing header fails
		// with AssertionError.
		final List<JLabel> labels = all(container, JLabel.class);
		for (int i = 0; i < labels.size(); i++) {
			if (header.equals(labels.get(i).getText())) {
				return labels.get(i + 1);
			}
		}
		throw new AssertionError(header);
	}

	private static List<JButton> buttons(Container container, String text) {
		final List<JButton> result = all(container, JButton.class);
		result.removeIf(b -> !text.equals(b.getText()));
		return result;
	}

	/**
	 * Pre-order search that includes the component itself.
	 */
	private static <T> List<T> all(Component component, Class<T> type) {
		final List<T> result = new ArrayList<>();
		if (type.isInstance(component)) {
			result.add(type.cast(component));
		}
		if (component instanceof Container) {
			for (Component child : ((Container) component).getComponents()) {
				result.addAll(all(child, type));
			}
		}
		return result;
	}

	/** Waits until the network thread and the event queue have nothing left to do. */
	private static void idle() throws Exception {
		final NetworkExecutor network = injector.getInstance(NetworkExecutor.class);
		final int[] quiet = {0};
		until(() -> {
			// An empty EDT task lets events queued so far run first.
			edt(() -> null);
			quiet[0] = network.getActiveCount() == 0 && network.getQueue().isEmpty() ? quiet[0] + 1 : 0;
			// Three quiet polls in a row, at least 100 ms apart, since one task can queue another
			// between checks.
			return quiet[0] == 3;
		});
	}

	/** Polls until the condition gives something other than null or false. */
	private static <T> T until(Callable<T> condition) throws Exception {
		// Gives up after 20 seconds, polling every 50 ms.
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			final T result = condition.call();
			if (result != null && !Boolean.FALSE.equals(result)) {
				return result;
			}
		}
		// fail throws, so the return is never reached.
		fail("timed out");
		return null;
	}

	private static <T> T edt(Callable<T> task) throws Exception {
		final FutureTask<T> future = new FutureTask<>(task);
		// get rethrows a failure of the task as an ExecutionException.
		EventQueue.invokeAndWait(future);
		return future.get();
	}

	private static void edt(Runnable task) throws Exception {
		// Must not be called on the event thread, where invokeAndWait throws an Error.
		EventQueue.invokeAndWait(task);
	}
}
