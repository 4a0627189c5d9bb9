/*
 * Shows a device tree beside a properties editor and pushes the user's edits back to the devices
 * over the network. Selecting a node reloads its device on the network executor, then fills the
 * editor on the event thread. Each editor control (name field, mute checkboxes, sliders and EDID
 * buttons) changes the selected node's device in place and repaints the tree node. It then calls
 * saveDevice, which sends a clone of the device on the network executor, cancels any unstarted
 * save for the same URI and reports back on the event thread. A clone taken at selection time and
 * the dispatcher EDID from before the last successful EDID change are the state that Undo
 * restores.
 */
package com.telravia.vitex.client.desktop;

import com.google.common.base.Preconditions;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.google.inject.name.Named;
import com.telravia.vitex.client.Device;
import com.telravia.vitex.client.DeviceNode;
import com.telravia.vitex.client.Devices;
import com.telravia.vitex.client.Dispatcher;
import com.telravia.vitex.client.Dispatchers;
import com.telravia.vitex.client.Display;
import com.telravia.vitex.client.EntityNotFoundException;
import com.telravia.vitex.client.EntityTimeoutException;
import com.telravia.vitex.client.ForbiddenOperationException;
import com.telravia.vitex.client.Operations;
import com.telravia.vitex.client.Receiver;
import com.telravia.vitex.client.VideoProperties;
import com.telravia.vitex.client.VitexDevice;

import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.nio.channels.CompletionHandler;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.text.AbstractDocument;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;
import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The constructor receives the tree model through assisted injection (see Builder) and everything
 * else from the injector, then lays out the tree and editor panels.
 */
public class TuningPanel extends JPanel {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Used to save devices, to reload them by URI and to look up firmware version strings.
	 */
	private final Devices devices;
	/**
	 * Network calls run on this executor; every result is handed back to the Swing event thread
	 * with EventQueue.invokeLater before any component is touched.
	 */
	private final NetworkExecutor networkThread;

	private final JLabel deviceNameHeader = new JLabel("Device Name");
	private final JTextField deviceNameValue = new JTextField();
	
	private final JLabel muteAudioHeader = new JLabel("Mute Audio");
	private final JCheckBox muteAudioValue = new JCheckBox();
	
	private final JLabel muteVideoHeader = new JLabel("Disable Video");
	private final JCheckBox muteVideoValue = new JCheckBox();
	
	private final JLabel redSkewHeader = new JLabel("Red Skew");
	private final JSliderSpinner redSkewValue = new JSliderSpinner(0, 0, 100);
	
	private final JLabel greenSkewHeader = new JLabel("Green Skew");
	private final JSliderSpinner greenSkewValue = new JSliderSpinner(0, 0, 100);
	
	private final JLabel blueSkewHeader = new JLabel("Blue Skew");
	private final JSliderSpinner blueSkewValue = new JSliderSpinner(0, 0, 100);
	
	private final JLabel brightnessHeader = new JLabel("Gain");
	private final JSliderSpinner brightnessValue = new JSliderSpinner(0, 32, 100);
	
	private final JLabel sharpnessHeader = new JLabel("Sharpness");
	private final JSliderSpinner sharpnessValue = new JSliderSpinner(0, 0, 100);
	
	private final JLabel importEdidHeader = new JLabel("Import EDID Into");
	/**
	 * Assigned in the constructor, like resetEdidButton, refreshProperties and undoButton, because
	 * listeners are attached there.
	 */
	private final JButton importEdidButton;
	
	private final JLabel resetEdidHeader = new JLabel("Reset EDID To");
	private final JButton resetEdidButton;
	
	private final JLabel firmwareVersionHeader = new JLabel("Firmware Version:");
	private final JLabel firmwareVersionValue = new JLabel("N/A");
	
	private final JButton testPattern = new JButton("Test Pattern");
	
	private final JButton refreshProperties;
	private final JButton undoButton;
	
	/**
	 * Set only by updateProperties, so it points at the node whose properties were last loaded
	 * into the editor; handlers that need it return early while it is null.
	 */
	private DefaultMutableTreeNode selectedNode;
	/**
	 * Clone of the selected device taken when the node is selected, before any reload; Undo saves
	 * a clone of it back and Refresh reloads from it.
	 */
	private Device undoDevice;
	/**
	 * EDID the dispatcher had before the last successful import or reset; a new selection and each
	 * undo attempt clear it back to null.
	 */
	private URI undoEdid = null;
	
	/**
	 * Logical-pixel minimum width for the first header cells, so the label column lines up.
	 */
	private final String HEADER_WIDTH = "110lp";
	
	private static final int debugFrequency = 0;
	/**
	 * In MigLayout, hide mode 3 makes invisible components take no space and drops their gaps, so
	 * the rows hidden by updateProperties and hideProperties collapse instead of leaving holes.
	 */
	private static final int hideMode = 3;
	
	/**
	 * Latest save future per device URI; only saveDevice touches it, and that runs on the event
	 * thread, so the plain HashMap is not shared across threads.
	 */
	private final Map<URI, Future<?>> saveDeviceFuture = new HashMap<URI, Future<?>>();
	
	private final DeviceTree deviceTree;
	
	private final Logger log = LoggerFactory.getLogger(TuningPanel.class);
	
    /**
     * Commits the name when the field loses focus or when Enter fires its action event, so either
     * way of leaving the field saves.
     */
    private class DeviceNameListener implements FocusListener, ActionListener {
		@Override
		public void focusGained(FocusEvent e) {
			
		}

		@Override
		public void focusLost(FocusEvent e) {
			saveName();
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			saveName();
		}
    	
    }
    
	/**
	 * Applies the text field to the selected device's name and schedules a save; an empty name is
	 * rejected and the field is reverted.
	 */
	private void saveName() {
		if (selectedNode == null) {
			return;
		}
		// Captured so that the save callbacks and tree updates stay on this node even if the
		// selection moves before the save finishes.
		final DefaultMutableTreeNode nodeToUpdate = selectedNode;
		final DeviceNode deviceNode = (DeviceNode)nodeToUpdate.getUserObject();
		final Device device = deviceNode.getDevice();
		if (device == null) {
			return;
		}
		// Read before the name changes: if the device was already marked modified, a save is
		// treated as pending and no second one is started here.
		final boolean updateScheduled = device.isModified();
		if (!(device instanceof VitexDevice)) {
			return;							
		}

		@SuppressWarnings("checkstyle:VariableDeclarationUsageDistance")
		final VitexDevice vitexDevice = (VitexDevice)device;
		final String oldValue = vitexDevice.getName();
		// setName signals a rejected name with IllegalArgumentException; the old name is put back
		// in the field so the field and device still agree.
		try {
			vitexDevice.setName(deviceNameValue.getText());
		} catch (IllegalArgumentException e) {
			deviceNameValue.setText(oldValue);
			Dialogs.error(this, "The device name may not be empty");
			return;
		}
		// Setting the same name leaves the device unmodified, so focus loss without an edit causes
		// no tree repaint and no save.
		if (!device.isModified()) {			// Nothing to do
			return;
		}
		
		// We eagerly update the device tree and then save the device
		// over the network.
		
		final DefaultTreeModel treeModel = deviceTree.getModel();
		
		treeModel.nodeChanged(nodeToUpdate);
		
		switch (device.getType()) {
		case DISPATCHER:					// The receivers also show the same name
		case RECEIVER:
			// nodesChanged needs the index of every child to repaint, so this builds 0..n-1; for a
			// dispatcher with three children that is {0, 1, 2}.
			final int [] children = new int[nodeToUpdate.getChildCount()];
			for (int i = 0; i < children.length; i++) {
				children[i] = i;
			}
			treeModel.nodesChanged(nodeToUpdate, children);
			break;
		}
		
		// Undo becomes available only once a save has actually been started.
		if (!updateScheduled) {
			undoButton.setEnabled(true);
			
			saveDevice(device, new CompletionHandler<Void, Void>() {

				@Override
				public void completed(Void result, Void attachment) {
				}

				@Override
				public void failed(Throwable t, Void attachment) {
					if (t instanceof ForbiddenOperationException) {
						log.warn("", t);
					} else if (t instanceof EntityTimeoutException) {
						Dialogs.deviceTimeout(TuningPanel.this, vitexDevice.getName());
					} else if (t instanceof EntityNotFoundException) {
						Dialogs.deviceRemoved(TuningPanel.this);
					} else {
						log.error("", t);
						Dialogs.error(TuningPanel.this);
					}
				}
				
			});
		}
	}
	
	/**
	 * Sends a device to the server without blocking the event thread and calls the handler on the
	 * event thread with the outcome.
	 */
	private void saveDevice(final Device device, final CompletionHandler<Void,Void> handler) {
		assert EventQueue.isDispatchThread();
		
		// The network thread works on this clone, so edits made to the live device on the event
		// thread after this call do not mix into the request being sent.
		final Device copyOfDevice = device.clone();
				
		// Clearing the flag now means the next edit sees the device as unmodified and schedules
		// its own save with the newer values.
		device.setModified(false);
		final Future<?> future = saveDeviceFuture.get(copyOfDevice.getUri());
		if (future != null) {
			// cancel(false) never interrupts a save already in progress; it only stops a queued
			// one from starting, so the newer submission replaces it.
			future.cancel(false);
		}
		saveDeviceFuture.put(copyOfDevice.getUri(), networkThread.submit(new Runnable() {

			@Override
			public void run() {
				try {
					devices.save(copyOfDevice);
					EventQueue.invokeLater(new Runnable() {

						@Override
						public void run() {
							handler.completed(null, null);
						}});
				} catch (EntityNotFoundException|EntityTimeoutException|
						 ForbiddenOperationException|IOException|RuntimeException|Error e) {
					EventQueue.invokeLater(new Runnable() {

						@Override
						public void run() {
							handler.failed(e, null);
						}});					
				}
			}}));
	}
	
	/**
	 * One instance is attached to each slider; the slider's component name, set in the
	 * constructor, picks which video property to write.
	 */
	private class TuningChangeListener implements ChangeListener {
		@Override
		public void stateChanged(ChangeEvent e) {
			if (selectedNode == null) {
				return;
			}
			final DefaultMutableTreeNode nodeToUpdate = selectedNode;
			final DeviceNode deviceNode = (DeviceNode)nodeToUpdate.getUserObject();
			final Device device = deviceNode.getDevice();
			// Sliders are shown only for RECEIVER and HUB devices, which updateProperties treats
			// as VideoProperties, so any other device here is a programming error.
			if (!(device instanceof VideoProperties)) {
				throw new AssertionError("Unsupported device: " + device);
			}
			VideoProperties tunableDevice = (VideoProperties)device;
			final boolean updateScheduled = device.isModified();
			final JSliderSpinner source = (JSliderSpinner)e.getSource();
			// These case labels must match the setName strings given to the sliders in the
			// constructor, or the default branch throws.
			switch (source.getName()) {
			case "redSkew":
				tunableDevice.setRedSkew(source.getValue());
				break;
			case "greenSkew":
				tunableDevice.setGreenSkew(source.getValue());
				break;
			case "blueSkew":
				tunableDevice.setBlueSkew(source.getValue());
				break;
			case "brightness":
				tunableDevice.setBrightness(source.getValue());
				break;
			case "sharpness":
				tunableDevice.setSharpness(source.getValue());
				break;
			default:
				throw new AssertionError("Unsupported component: " + source.getName());
			}
			// If loading values into the sliders in updateProperties fires this listener, the
			// value equals the device's own, the device stays unmodified and nothing is saved.
			if (!device.isModified()) {			// Nothing to do
				return;
			}
			
			// We eagerly update the device tree and then save the device
			// over the network.			
			deviceTree.getModel().nodeChanged(nodeToUpdate);
			
			if (!updateScheduled) {
				undoButton.setEnabled(true);				
				
				saveDevice(device, new CompletionHandler<Void, Void>() {

					@Override
					public void completed(Void result, Void attachment) {
					}

					@Override
					public void failed(Throwable t, Void attachment) {
						if (t instanceof ForbiddenOperationException) {
							log.warn("", t);
						} else if (t instanceof EntityTimeoutException) {
							// The timeout dialog needs a name, which comes from the device itself
							// cast to VitexDevice.
							final VitexDevice vitexDevice = (VitexDevice)device;
							Dialogs.deviceTimeout(TuningPanel.this, vitexDevice.getName());
						} else if (t instanceof EntityNotFoundException) {
							Dialogs.deviceRemoved(TuningPanel.this);
						} else {
							log.error("", t);
							Dialogs.error(TuningPanel.this);
						}
					}
					
				});
			}
		}
	}

	/**
	 * Resets undo state on every selection change, then reloads the new device off the event
	 * thread before showing it.
	 */
	private class DeviceSelectionListener implements TreeSelectionListener {
		@Override
		public void valueChanged(TreeSelectionEvent e) {
			// Undo starts disabled for a new selection, with no EDID of an earlier selection to put
			// back; the first saved edit enables it again.
			undoButton.setEnabled(false);
			undoEdid = null;
			refreshProperties.setEnabled(true);
			// A null lead path means the selection was cleared, so the editor is hidden and there
			// is nothing to undo to.
			if (e.getNewLeadSelectionPath() == null) {
				hideProperties();
				undoDevice = null;
				return;
			}
			final DefaultMutableTreeNode nodeToUpdate = 
				(DefaultMutableTreeNode)e.getNewLeadSelectionPath().getLastPathComponent();
			
			final DeviceNode deviceNode = (DeviceNode)nodeToUpdate.getUserObject();
			final Device device = deviceNode.getDevice();
			
			// Nodes with no device attached show no properties.
			if (device == null) {
				hideProperties();
				undoDevice = null;
				return;
			}
			
			// The undo baseline is cloned from the device as it was before any edits made under
			// this selection.
			undoDevice = device.clone();
			
			networkThread.execute(new Runnable() {
				@Override
				public void run() {
					// allowCaching is true here so that a plain selection may use cached data;
					// Refresh passes false.
					reloadProperties(device, nodeToUpdate, true);
				}});
		}
	}
	
	/**
	 * Must run on the network executor; it starts a reload, then finishes on the event thread,
	 * where the node's device is swapped and the editor refreshed if the node is still selected.
	 */
	private void reloadProperties(final Device device, final DefaultMutableTreeNode nodeToUpdate, boolean allowCaching) {
		assert networkThread.isMember();
		
		final Future<Device> reloadOperation =  devices.waitForReloadByUri(device, allowCaching);
		
		// Future.get is called inside this event-thread task, so the event thread waits there if
		// the reload has not completed yet.
		EventQueue.invokeLater(new Runnable() {

			@Override
			public void run() {
				// The selection is read when this task runs, not when the reload began; the editor
				// is only refreshed or hidden if the same node is still selected.
				final DefaultMutableTreeNode newSelection = 
						(DefaultMutableTreeNode)deviceTree.getTree().getLastSelectedPathComponent();
				
				final Device newDevice;
				try {
					newDevice = reloadOperation.get();
				} catch (InterruptedException e) {
					throw new AssertionError(e);
				} catch (ExecutionException e) {
					final Throwable cause = e.getCause();
					if (cause instanceof EntityTimeoutException) {
						final VitexDevice vitexDevice;
						// A device that is not a VitexDevice has no name of its own, so the name
						// shown in the timeout dialog is taken from the parent node's device.
						if (device instanceof VitexDevice) {
							vitexDevice = (VitexDevice)device;
						} else {
							final DefaultMutableTreeNode parentNode = (DefaultMutableTreeNode)nodeToUpdate.getParent();
							vitexDevice = (VitexDevice)((DeviceNode)parentNode.getUserObject()).getDevice();
						}
						Dialogs.deviceTimeout(TuningPanel.this, vitexDevice.getName());
						if (newSelection == nodeToUpdate) {
							hideProperties();
						}
					} else if (cause instanceof EntityNotFoundException) {
						Dialogs.deviceRemoved(TuningPanel.this);
						if (newSelection == nodeToUpdate) {
							hideProperties();
						}
					} else if (cause instanceof IOException) {
						log.error("", e);
						Dialogs.error(TuningPanel.this);
						if (newSelection == nodeToUpdate) {
							hideProperties();
						}
					} else {
						// Causes other than timeout, not-found or I/O are treated as bugs and
						// rethrown.
						throw new AssertionError(cause);
					}
					return;
				}
				
				// The node's device is replaced only when the reload returned something different,
				// which avoids a needless tree repaint.
				if (!newDevice.equals(device)) {
					final DeviceNode deviceNode = (DeviceNode)nodeToUpdate.getUserObject();
					deviceNode.setDevice(newDevice);
					
					deviceTree.getModel().nodeChanged(nodeToUpdate);
				}
				if (newSelection == nodeToUpdate) {
					updateProperties(newSelection);
				}
			}});
	}

	/**
	 * Must run on the event thread; it points selectedNode at the given node and shows, hides and
	 * fills each editor row according to the device type.
	 */
	private void updateProperties(final DefaultMutableTreeNode node) {
		assert EventQueue.isDispatchThread();
		
		// A name still being typed belongs to the previously selected node; saving it before
		// selectedNode is reassigned sends it to that node rather than the new one.
		if (deviceNameValue.isFocusOwner()) {
			saveName();
		}
		selectedNode = node; 
		
		final DeviceNode deviceNode = (DeviceNode)node.getUserObject();
		final Device device = deviceNode.getDevice();
		
		if (device == null) {
			hideProperties();
			return;
		}
		
		undoButton.setVisible(true);
		refreshProperties.setVisible(true);
		
		// Mute checkboxes are shown only for receivers; they display the inverse of the audio and
		// video enabled flags.
		boolean audioVideoVisible;
		switch (device.getType()) {
		case DISPATCHER:
			audioVideoVisible = false;
			break;
		case RECEIVER:
			audioVideoVisible = true;
			final Receiver receiver = (Receiver)device;
			muteAudioValue.setSelected(!receiver.isAudioEnabled());
			muteVideoValue.setSelected(!receiver.isVideoEnabled());
			break;
		case HUB:
			audioVideoVisible = false;
			break;
		case DISPLAY:
			audioVideoVisible = false;
			break;
		default:
			throw new AssertionError("Unsupported type: " + device.getType());
		}
		muteAudioHeader.setVisible(audioVideoVisible);
		muteAudioValue.setVisible(audioVideoVisible);
		muteVideoHeader.setVisible(audioVideoVisible);
		muteVideoValue.setVisible(audioVideoVisible);
		
		// Color sliders and the test pattern apply to RECEIVER and HUB; other types hide them and
		// leave the sliders untouched.
		boolean colorEnabled;
		switch (device.getType()) {
		case DISPATCHER:
		case DISPLAY:
			colorEnabled = false;
			break;
		case RECEIVER:
		case HUB:
			final VideoProperties videoProperties = (VideoProperties)device;
			redSkewValue.setValue(videoProperties.getRedSkew());
			greenSkewValue.setValue(videoProperties.getGreenSkew());
			blueSkewValue.setValue(videoProperties.getBlueSkew());
			brightnessValue.setValue(videoProperties.getBrightness());
			sharpnessValue.setValue(videoProperties.getSharpness());
			colorEnabled = true;
			break;
		default:
			throw new AssertionError("Unsupported type: " + device.getType());
		}
		redSkewHeader.setVisible(colorEnabled);
		redSkewValue.setVisible(colorEnabled);
		greenSkewHeader.setVisible(colorEnabled);
		greenSkewValue.setVisible(colorEnabled);
		blueSkewHeader.setVisible(colorEnabled);
		blueSkewValue.setVisible(colorEnabled);
		brightnessHeader.setVisible(colorEnabled);
		brightnessValue.setVisible(colorEnabled);
		sharpnessHeader.setVisible(colorEnabled);
		sharpnessValue.setVisible(colorEnabled);
		testPattern.setVisible(colorEnabled);
		
		// Reset is enabled only when the dispatcher's EDID differs from its factory EDID; import
		// is enabled only when the display's EDID differs from that of the top-level dispatcher
		// above it.
		boolean isDispatcher;
		boolean isDisplay;
		switch (device.getType()) {
		case DISPATCHER:
			isDispatcher = true;
			isDisplay = false;
			deviceNameValue.setEnabled(true);
			final DeviceNode dispatcherWithPorts = getDispatcherWithPorts(node);
			final Dispatcher dispatcher = (Dispatcher)dispatcherWithPorts.getDevice();
			resetEdidButton.setEnabled(!dispatcher.getFactoryEdid().equals(dispatcher.getEdid()));
			break;
		case DISPLAY:
			isDispatcher = false;
			isDisplay = true;
			// Displays cannot be renamed, and the name row is hidden for them below.
			deviceNameValue.setEnabled(false);
			final Display display = (Display)device;
			final DeviceNode displayDispatcherWithPorts = getDispatcherWithPorts(node);
			final Dispatcher displayDispatcher = (Dispatcher)displayDispatcherWithPorts.getDevice();
			importEdidButton.setEnabled(!display.getEdid().equals(displayDispatcher.getEdid()));
			break;
		default:
			isDispatcher = false;
			isDisplay = false;
			deviceNameValue.setEnabled(true);
		}
		importEdidHeader.setVisible(isDisplay);
		importEdidButton.setVisible(isDisplay);
		
		deviceNameHeader.setVisible(!isDisplay);
		deviceNameValue.setVisible(!isDisplay);
		
		resetEdidHeader.setVisible(isDispatcher);
		resetEdidButton.setVisible(isDispatcher);
		
		// Only DISPATCHER, RECEIVER and HUB are named devices with firmware; a display keeps
		// whatever the label last held, but the label is hidden for displays.
		switch (device.getType()) {
		case DISPATCHER:
		case RECEIVER:
		case HUB:
			final VitexDevice vitexDevice = (VitexDevice)device;
			
			deviceNameValue.setText(vitexDevice.getName());			
			
			final String firmwareVersion;
			try {
				firmwareVersion = devices.getFirmwareVersion(vitexDevice.getFirmware());
			} catch (EntityNotFoundException e) {
				firmwareVersionValue.setText("Not available");
				break;
			} catch (IOException e) {
				log.error("", e);
				Dialogs.error(this);
				firmwareVersionValue.setText("Not available");
				break;
			}
			
			firmwareVersionValue.setText(firmwareVersion);
			break;
		}
		
		firmwareVersionHeader.setVisible(!isDisplay);
		firmwareVersionValue.setVisible(!isDisplay);
		
		// Visibility changes alter the MigLayout grid, so the panel is laid out again.
		this.revalidate();
	}
	
	/**
	 * Walks up from node and returns the DeviceNode of its ancestor that sits directly under the
	 * root, or node itself when node is a direct child of the root. For root→A→B→C and node C: the
	 * loop moves to B then A, stops when the parent is the root and returns A. The node must have
	 * a parent.
	 */
	private DeviceNode getDispatcherWithPorts(DefaultMutableTreeNode node) {
		TreeNode dispatcherNode = node;
		TreeNode rootNode = node.getParent();
		if (rootNode.getParent() == null) {
			dispatcherNode = node;
		} else {
			while (rootNode.getParent() != null) {
				dispatcherNode = rootNode;
				rootNode = rootNode.getParent();
			}
		}
		
		@SuppressWarnings("checkstyle:VariableDeclarationUsageDistance")
		final DefaultMutableTreeNode dispatcherWithPorts = (DefaultMutableTreeNode)dispatcherNode;
		return (DeviceNode)dispatcherWithPorts.getUserObject();
	}

	/**
	 * Hides every editor row together with the Refresh and Undo buttons; selectedNode is left as
	 * it is.
	 */
	private void hideProperties() {
		deviceNameHeader.setVisible(false);
		deviceNameValue.setVisible(false);
		
		muteAudioHeader.setVisible(false);
		muteAudioValue.setVisible(false);
		muteVideoHeader.setVisible(false);
		muteVideoValue.setVisible(false);
		
		redSkewHeader.setVisible(false);
		redSkewValue.setVisible(false);
		greenSkewHeader.setVisible(false);
		greenSkewValue.setVisible(false);
		blueSkewHeader.setVisible(false);
		blueSkewValue.setVisible(false);
		brightnessHeader.setVisible(false);
		brightnessValue.setVisible(false);
		sharpnessHeader.setVisible(false);
		sharpnessValue.setVisible(false);
		
		testPattern.setVisible(false);
		
		importEdidHeader.setVisible(false);
		importEdidButton.setVisible(false);
		
		resetEdidHeader.setVisible(false);
		resetEdidButton.setVisible(false);
		
		firmwareVersionHeader.setVisible(false);
		firmwareVersionValue.setVisible(false);
		
		refreshProperties.setVisible(false);
		
		undoButton.setVisible(false);
		
		this.revalidate();
	}
	
	/**
	 * Copies the selected display's EDID into the top-level dispatcher above it.
	 */
	private class ImportEdid implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			if (selectedNode == null) {
				return;
			}
			final DefaultMutableTreeNode nodeToUpdate = selectedNode;
			final DeviceNode displayWithPorts = (DeviceNode)nodeToUpdate.getUserObject();
			final Display display = (Display)displayWithPorts.getDevice();
			
			final DeviceNode dispatcherWithPorts = getDispatcherWithPorts(nodeToUpdate);
			final Dispatcher dispatcher = (Dispatcher)dispatcherWithPorts.getDevice();
			
			setEdid(dispatcher, display.getEdid(), new CompletionHandler<Void, Void>() {

				@Override
				public void completed(Void result, Void attachment) {
					undoButton.setEnabled(true);	
					Dialogs.warning(TuningPanel.this, "You might need to reboot for changes to take effect.");
				}

				@Override
				public void failed(Throwable t, Void attachment) {
					// setEdid disabled both EDID buttons before saving; import is turned back on
					// when the save fails.
					importEdidButton.setEnabled(true);
				}
				
			});			
		}
		
	}
	
	/**
	 * Puts the selected dispatcher's factory EDID back.
	 */
	private class ResetEdid implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			if (selectedNode == null) {
				return;
			}
			final DefaultMutableTreeNode nodeToUpdate = selectedNode;
			final DeviceNode dispatcherWithPorts = (DeviceNode)nodeToUpdate.getUserObject();
			final Dispatcher dispatcher = (Dispatcher)dispatcherWithPorts.getDevice();
			
			setEdid(dispatcher, dispatcher.getFactoryEdid(), new CompletionHandler<Void, Void>() {

				@Override
				public void completed(Void result, Void attachment) {
					undoButton.setEnabled(true);
					Dialogs.warning(TuningPanel.this, "You might need to reboot for changes to take effect.");
				}

				@Override
				public void failed(Throwable t, Void attachment) {
					resetEdidButton.setEnabled(true); 
				}
				
			});
		}		
	}
	
	/**
	 * Sets the dispatcher's EDID and saves it. The handler is called only when a save is actually
	 * started, meaning the EDID changed and no save was already pending; otherwise this returns
	 * silently and leaves the buttons as they were.
	 */
	private void setEdid(final Dispatcher dispatcher, final URI newEdid, final CompletionHandler<Void,Void> handler) {
		Preconditions.checkNotNull(dispatcher, "dispatcher not be null");
		Preconditions.checkNotNull(newEdid, "newEdid may not be null");
		Preconditions.checkNotNull(handler, "handler may not be null");
		
		final boolean updateScheduled = dispatcher.isModified();
		final URI originalEdid = dispatcher.getEdid();
		dispatcher.setEdid(newEdid);
		if (!dispatcher.isModified()) {			// Nothing to do
			return;
		}
		
		if (!updateScheduled) {
			// Both EDID buttons stay disabled while the save runs, so a second click cannot start
			// a competing change.
			resetEdidButton.setEnabled(false);						
			importEdidButton.setEnabled(false);
			
			saveDevice(dispatcher, new CompletionHandler<Void, Void>() {

				@Override
				public void completed(Void result, Void attachment) {
					try {
						// The EDID from before this change becomes the undo target only once the
						// save has succeeded; finally makes sure the caller's handler still runs.
						TuningPanel.this.undoEdid = originalEdid;
					} finally {
						handler.completed(result, attachment);
					}
				}

				@Override
				public void failed(Throwable t, Void attachment) {
					try {
						// The EDID is rolled back locally, but the modified flag is put back to
						// what it was just before, so the rollback does not count as a new edit.
						final boolean modified = dispatcher.isModified();
						dispatcher.setEdid(originalEdid);
						dispatcher.setModified(modified);
	
						if (t instanceof ForbiddenOperationException) {
							log.warn("", t);
							Dialogs.warning(TuningPanel.this, t.getMessage());
						} else if (t instanceof EntityTimeoutException) {
							Dialogs.deviceTimeout(TuningPanel.this, dispatcher.getName());
						} else if (t instanceof EntityNotFoundException) {
							Dialogs.deviceRemoved(TuningPanel.this);
						}
					} finally {
						handler.failed(t, attachment);
					}
				}
				
			});
		}
	}
	
	/**
	 * The checkbox means "mute", so a checked box sets audio enabled to false.
	 */
	private class AudioEnabled implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			if (selectedNode == null) {
				return;
			}
			final DefaultMutableTreeNode nodeToUpdate = selectedNode;
			final JCheckBox audioEnabled = (JCheckBox)e.getSource();
			final DeviceNode deviceWithPorts = (DeviceNode)nodeToUpdate.getUserObject();
			final Receiver receiver = (Receiver)deviceWithPorts.getDevice();
			
			final boolean updateScheduled = receiver.isModified();
			
			// Setting the flag to its current value leaves the receiver unmodified and the next
			// check returns early.
			receiver.setAudioEnabled(!audioEnabled.isSelected());
			if (!receiver.isModified()) {			// Nothing to do
				return;
			}
			
			// We eagerly update the device tree and then save the device
			// over the network.			
			deviceTree.getModel().nodeChanged(nodeToUpdate);			
			
			if (!updateScheduled) {
				undoButton.setEnabled(true);
				
				saveDevice(receiver, new CompletionHandler<Void, Void>() {

					@Override
					public void completed(Void result, Void attachment) {
					}

					@Override
					public void failed(Throwable t, Void attachment) {
						if (t instanceof ForbiddenOperationException) {
							log.warn("", t);
							Dialogs.warning(TuningPanel.this, t.getMessage());
						} else if (t instanceof EntityTimeoutException) {
							Dialogs.deviceTimeout(TuningPanel.this, receiver.getName());
						} else if (t instanceof EntityNotFoundException) {
							Dialogs.deviceRemoved(TuningPanel.this);
						} else {
							log.error("", t);
							Dialogs.error(TuningPanel.this);
						}
					}
					
				});
			}			
		}
	}
	
	/**
	 * Same as AudioEnabled but for video: a checked "Disable Video" box turns video off.
	 */
	private class VideoEnabled implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			if (selectedNode == null) {
				return;
			}
			final DefaultMutableTreeNode nodeToUpdate = selectedNode;
			final JCheckBox videoEnabled = (JCheckBox)e.getSource();
			final DeviceNode deviceWithPorts = (DeviceNode)nodeToUpdate.getUserObject();
			final Receiver receiver = (Receiver)deviceWithPorts.getDevice();
			
			final boolean updateScheduled = receiver.isModified();
			
			receiver.setVideoEnabled(!videoEnabled.isSelected());
			if (!receiver.isModified()) {			// Nothing to do
				return;
			}
			
			// We eagerly update the device tree and then save the device
			// over the network.			
			deviceTree.getModel().nodeChanged(nodeToUpdate);			
			
			if (!updateScheduled) {
				undoButton.setEnabled(true);
				
				saveDevice(receiver, new CompletionHandler<Void, Void>() {

					@Override
					public void completed(Void result, Void attachment) {
					}

					@Override
					public void failed(Throwable t, Void attachment) {
						if (t instanceof ForbiddenOperationException) {
							log.warn("", t);
							Dialogs.warning(TuningPanel.this, t.getMessage());
						} else if (t instanceof EntityTimeoutException) {
							Dialogs.deviceTimeout(TuningPanel.this, receiver.getName());
						} else if (t instanceof EntityNotFoundException) {
							Dialogs.deviceRemoved(TuningPanel.this);
						} else {
							log.error("", t);
							Dialogs.error(TuningPanel.this);
						}
					}
					
				});
			}			
		}
	}
	
	/**
	 * Reloads the selected device while bypassing the cache. The button is visible only after
	 * updateProperties has set selectedNode, so the node is not null here.
	 */
	private class RefreshProperties implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			final DefaultMutableTreeNode nodeToUpdate = selectedNode;
			
			final DeviceNode deviceNode = (DeviceNode)nodeToUpdate.getUserObject();
			final Device device = deviceNode.getDevice();
			assert device != null;
			
			// Disabled until the reload task ends; the finally block re-enables it on the event
			// thread even if the reload throws.
			refreshProperties.setEnabled(false);
			// Read here, on the event thread, which is the one that changes it.
			final Device snapshot = undoDevice;
			
			networkThread.execute(new Runnable() {
				@Override
				public void run() {
					try {
						// The undo baseline, not the live device, is given to reloadProperties,
						// which compares it with the reloaded device to decide whether to replace
						// the node's device.
						reloadProperties(snapshot, nodeToUpdate, false);
					} finally {
						EventQueue.invokeLater(new Runnable() {

							@Override
							public void run() {
								refreshProperties.setEnabled(true);
							}});
					}
				}});
		}
	}
	
	/**
	 * Restores the state from selection time, putting back the dispatcher's earlier EDID first
	 * when one was recorded and differs from the current one.
	 */
	private class UndoChanges implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			if (selectedNode == null) {
				return;
			}
			final DefaultMutableTreeNode nodeToUpdate = selectedNode;
			// Cloned so the baseline itself is never handed to the tree or the save, and Undo can
			// be applied again from the same state.
			final Device device = undoDevice.clone();
			
			final DeviceNode dispatcherWithPorts = getDispatcherWithPorts(nodeToUpdate);
			final Dispatcher dispatcher = (Dispatcher)dispatcherWithPorts.getDevice();
			
			// The recorded EDID belongs to the top-level dispatcher, so undoing an import made
			// from a display node targets that dispatcher.
			if (undoEdid != null && !dispatcher.getEdid().equals(undoEdid)) {
				setEdid(dispatcher, undoEdid, new CompletionHandler<Void, Void>() {

					@Override
					public void completed(Void result, Void attachment) {
						// Device properties are restored only after the EDID save succeeds; on
						// failure the recorded EDID is dropped and the device is left as it is.
						undoEdid = null;
						undoDevice(nodeToUpdate, device);
						Dialogs.warning(TuningPanel.this, "You might need to reboot for changes to take effect.");
					}

					@Override
					public void failed(Throwable t, Void attachment) { 
						undoEdid = null;
					}
					
				});
			} else {
				undoDevice(nodeToUpdate, device);
			}
		}		
	}
	
	/**
	 * Swaps the node's device for newDevice and saves it; on success it repaints the node and
	 * reloads the editor if the node is still selected.
	 */
	private void undoDevice(final DefaultMutableTreeNode nodeToUpdate, final Device newDevice) {
		assert nodeToUpdate != null;
		assert newDevice != null;
		
		final DeviceNode deviceNode = (DeviceNode) nodeToUpdate.getUserObject();
		deviceNode.setDevice(newDevice);
		
		// Undo stays disabled until a later edit enables it again.
		undoButton.setEnabled(false);
		
		saveDevice(newDevice, new CompletionHandler<Void, Void>() {

			@Override
			public void completed(Void result, Void attachment) {
				final DefaultMutableTreeNode newSelection = 
						(DefaultMutableTreeNode)deviceTree.getTree().getLastSelectedPathComponent();
				
				deviceTree.getModel().nodeChanged(nodeToUpdate);
				if (newSelection == nodeToUpdate) {
					updateProperties(newSelection);
				}
			}

			@Override
			public void failed(Throwable t, Void attachment) {
				if (t instanceof ForbiddenOperationException) {
					log.warn("", t);
				} else if (t instanceof EntityTimeoutException) {
					final VitexDevice vitexDevice;
					// A device that is not a VitexDevice has no name, so the parent node's device
					// supplies the name for the timeout dialog.
					if (newDevice instanceof VitexDevice) {
						vitexDevice = (VitexDevice)newDevice;
					} else {
						final DefaultMutableTreeNode parentNode = (DefaultMutableTreeNode)nodeToUpdate.getParent();
						vitexDevice = (VitexDevice)((DeviceNode)parentNode.getUserObject()).getDevice();
					}
					Dialogs.deviceTimeout(TuningPanel.this, vitexDevice.getName());					
				} else if (t instanceof EntityNotFoundException) {
					Dialogs.deviceRemoved(TuningPanel.this);
				} else {
					log.warn("", t);
				}
			}
			
		});
	}
    	
	/**
	 * Assisted injection supplies only the tree model (see Builder); the remaining parameters come
	 * from the injector.
	 */
	@Inject
	public TuningPanel(
		@Assisted DefaultTreeModel deviceTreeModel, 
		Dispatchers dispatchers, 
		Devices devices,
		Operations operations, 
		NetworkExecutor networkThread,
		@Named("nameLimit") String nameLimit,
		DeviceTree.Builder deviceTreeBuilder
	){
		super(new MigLayout(new LC().debug(debugFrequency).hideMode(hideMode)));
		
		this.devices = devices;
		// The tree is built with this panel, presumably as its parent for dialogs; the selection
		// listener is the entry point for all property loading.
		deviceTree = deviceTreeBuilder.create(deviceTreeModel, this);
		deviceTree.getTree().addTreeSelectionListener(new DeviceSelectionListener());
		
		this.networkThread = networkThread;
		
		/*
		 * DeviceTree
		 */
		
		final JScrollPane devicePane = new JScrollPane(deviceTree.getTree());
		devicePane.setBorder(BorderFactory.createEmptyBorder());
		
		final JPanel devicePanel = new JPanel(new MigLayout(new LC().debug(debugFrequency).hideMode(hideMode)));
		devicePanel.setBorder(BorderFactory.createTitledBorder("Devices"));
		devicePanel.add(devicePane, new CC().push().grow().spanX().wrap());
		
		JLabel lastUpdatedHeader = new JLabel("Last updated:");
		lastUpdatedHeader.setFont(lastUpdatedHeader.getFont().deriveFont(Font.BOLD));
		devicePanel.add(lastUpdatedHeader, new CC().sizeGroupY("lastUpdated").split().alignY("bottom"));
		devicePanel.add(deviceTree.getLastUpdated(), new CC().sizeGroupY("lastUpdated").alignX("left").alignY("bottom").skip());
		
		final JProgressBar progressBar = deviceTree.getProgressBar();
		devicePanel.add(progressBar, new CC().grow());
		progressBar.setVisible(false);
		
		devicePanel.add(deviceTree.getButton(), new CC().sizeGroupY("lastUpdated").alignY("bottom").wrap());
		
		add(devicePanel, new CC().push().grow().spanY());
		
		/*
		 * DeviceProperties
		 */
		
		final JPanel tuningProperties = new JPanel(new MigLayout(new LC().debug(debugFrequency).hideMode(hideMode)));
		tuningProperties.setBorder(BorderFactory.createTitledBorder("Properties"));
		
		tuningProperties.add(deviceNameHeader, new CC().minWidth(HEADER_WIDTH));
		((AbstractDocument)deviceNameValue.getDocument()).setDocumentFilter(new DocumentLengthFilter(20));
		final DeviceNameListener deviceNameListener = new DeviceNameListener();
		deviceNameValue.addFocusListener(deviceNameListener);
		deviceNameValue.addActionListener(deviceNameListener);
		tuningProperties.add(deviceNameValue, new CC().width(nameLimit).pushX().growX().wrap());
		
		add(tuningProperties, new CC().width("500lp").pushY().growY().spanY());
		
		tuningProperties.add(muteAudioHeader);
		tuningProperties.add(muteAudioValue, new CC().wrap());
		muteAudioValue.addActionListener(new AudioEnabled());
		
		tuningProperties.add(muteVideoHeader);
		tuningProperties.add(muteVideoValue, new CC().wrap());
		muteVideoValue.addActionListener(new VideoEnabled());
		
		tuningProperties.add(redSkewHeader);
		redSkewValue.setTickSpacing(10, 2);
		redSkewValue.addChangeListener(new TuningChangeListener());
		tuningProperties.add(redSkewValue, new CC().pushX().grow().wrap());
		// This name is the key TuningChangeListener switches on; it must match a case there.
		redSkewValue.setName("redSkew");
		
		tuningProperties.add(greenSkewHeader);
		greenSkewValue.setTickSpacing(10, 2);
		greenSkewValue.addChangeListener(new TuningChangeListener());
		tuningProperties.add(greenSkewValue, new CC().pushX().grow().wrap());
		greenSkewValue.setName("greenSkew");
		
		tuningProperties.add(blueSkewHeader);
		blueSkewValue.setTickSpacing(10, 2);
		blueSkewValue.addChangeListener(new TuningChangeListener());
		tuningProperties.add(blueSkewValue, new CC().pushX().grow().wrap());
		blueSkewValue.setName("blueSkew");
		
		tuningProperties.add(brightnessHeader);
		brightnessValue.setTickSpacing(10, 2);
		brightnessValue.addChangeListener(new TuningChangeListener());
		tuningProperties.add(brightnessValue, new CC().pushX().grow().wrap());
		brightnessValue.setName("brightness");
		
		tuningProperties.add(sharpnessHeader);
		sharpnessValue.setTickSpacing(10, 2);
		sharpnessValue.addChangeListener(new TuningChangeListener());
		tuningProperties.add(sharpnessValue, new CC().pushX().grow().wrap());
		sharpnessValue.setName("sharpness");
		
		tuningProperties.add(importEdidHeader, new CC().minWidth(HEADER_WIDTH));
		importEdidButton = new JButton("Dispatcher");
		tuningProperties.add(importEdidButton, new CC().pushX().alignX("left").wrap());
		importEdidButton.addActionListener(new ImportEdid());
		
		tuningProperties.add(resetEdidHeader, new CC());
		resetEdidButton = new JButton("Factory Defaults");
		tuningProperties.add(resetEdidButton, new CC().wrap());
		resetEdidButton.addActionListener(new ResetEdid());
		
		tuningProperties.add(firmwareVersionHeader);
		tuningProperties.add(firmwareVersionValue, new CC().wrap());
		
		testPattern.setVisible(false);
		testPattern.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Both images are read from the system class loader's resources; an I/O failure
				// logs and shows an error dialog next to the button instead of opening a window.
				final ClassLoader cl = ClassLoader.getSystemClassLoader();
				final BufferedImage image;
				final BufferedImage icon;
				try {
					URL imageUrl = cl.getResource("SkewPattern.png");
					image = ImageIO.read(imageUrl);					
					URL iconUrl = cl.getResource("icon.png");
					icon = ImageIO.read(iconUrl);
				} catch (IOException ioException) {
					log.error("", ioException);
					Dialogs.error((Component)e.getSource());
					return;
				}
				final JFrame frame = new JFrame("Test Pattern");
				frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
				frame.setIconImage(icon);
				frame.getContentPane().setBackground(Color.BLACK);
				frame.getContentPane().add(new ScalingPanel(image));
				// The size is set from the image before maximizing, so the frame has that size
				// once it leaves the maximized state.
				frame.setSize(image.getWidth(), image.getHeight());
				frame.setExtendedState(JFrame.MAXIMIZED_BOTH);
				frame.setVisible(true);
			}
			
		});			
		tuningProperties.add(testPattern, new CC().wrap());
		
		refreshProperties = new JButton("Refresh");
		// Alt+E triggers Refresh from the keyboard.
		refreshProperties.setMnemonic(KeyEvent.VK_E);                              
		tuningProperties.add(refreshProperties, new CC().push().spanX().alignX("right").alignY("bottom").split());
		refreshProperties.addActionListener(new RefreshProperties());
		
		undoButton = new JButton("Undo");
		tuningProperties.add(undoButton, new CC().alignX("right").alignY("bottom").wrap());
		undoButton.addActionListener(new UndoChanges());
		
		// The editor starts hidden until a device is selected.
		hideProperties();
	}
	
	/**
	 * Delegates to the tree, which loads from its cache only when one exists.
	 */
	public void loadDeviceTreeIfAvailable() {
		deviceTree.loadFromCacheIfAvailable();
	}
	
	/**
	 * Assisted-inject factory: callers supply the tree model and the injector fills in the other
	 * constructor parameters.
	 */
	public interface Builder {
		TuningPanel create(DefaultTreeModel deviceTreeModel);
	}
}
