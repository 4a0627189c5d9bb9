/*
 * Shows the device hierarchy as a Swing tree with a refresh button, a progress bar and a
 * last-updated label. Pressing the button clears the tree and asks the server, on the network
 * executor, to reload the root ports. The tracked operation reports to CacheRefreshed on the event
 * thread, which on success submits a task that rebuilds the tree from the device cache and stamps
 * the time. loadFromCacheIfAvailable runs only the rebuild, and each path ends in
 * afterUpdatingDevices.
 */
package com.telravia.vitex.client.desktop;

import com.google.common.base.Preconditions;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.telravia.vitex.client.Device;
import com.telravia.vitex.client.DeviceNode;
import com.telravia.vitex.client.Devices;
import com.telravia.vitex.client.EntityNotFoundException;
import com.telravia.vitex.client.Operation;
import com.telravia.vitex.client.Operations;
import com.telravia.vitex.client.Port;
import com.telravia.vitex.rest.OperationEntity;
import com.sun.jersey.api.client.ClientResponse;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.net.URI;
import java.nio.channels.CompletionHandler;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JTree;
import javax.swing.SwingWorker;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeSelectionModel;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DeviceTree
		implements ActionListener {
	private final JButton refreshButton = new JButton("Refresh");
	private final JProgressBar progressBar = new JProgressBar(0, 100);
	private final JLabel lastUpdated = new JLabel("Never");
	private final DateTimeFormatter dateFormat = DateTimeFormat.mediumTime();

	private final DefaultTreeModel treeModel;
	private final JTree tree;

	private final Component parentComponent;
	private final NetworkExecutor networkThread;
	private final Devices devices;
	private final Operations operations;
	private final Logger log = LoggerFactory.getLogger(DeviceTree.class);

	/**
	 * Built through Builder: the model and parent are given per call and the rest is injected.
	 * Only the model is checked for null.
	 */
	@Inject
	public DeviceTree(
			@Assisted
			final DefaultTreeModel treeModel,
			@Assisted
			final Component parentComponent,
			final NetworkExecutor networkThread,
			final Devices devices,
			final Operations operations) {
		Preconditions.checkNotNull(treeModel, "treeModel may not be null");
		this.treeModel = treeModel;
		this.parentComponent = parentComponent;
		this.networkThread = networkThread;
		this.devices = devices;
		this.operations = operations;
		refreshButton.setMnemonic(KeyEvent.VK_R);
		refreshButton.addActionListener(this);
		tree = new JTree(treeModel);
		tree.getSelectionModel().setSelectionMode(
				TreeSelectionModel.SINGLE_TREE_SELECTION);
		tree.setOpaque(false);
		tree.setCellRenderer(new TuningTreeRenderer(new JTreeTransparentCells()));
		tree.setVisibleRowCount(10);
		// The real root is a synthetic "PC" node, so it is hidden and the root ports show handles
		// instead.
		tree.setRootVisible(false);
		tree.setShowsRootHandles(true);
	}

	public JProgressBar getProgressBar() {
		return progressBar;
	}

	public JButton getButton() {
		return refreshButton;
	}

	public JLabel getLastUpdated() {
		return lastUpdated;
	}

	public JTree getTree() {
		return tree;
	}

	public DefaultTreeModel getModel() {
		return treeModel;
	}

	/**
	 * Runs on the event thread before any load; the tree stays empty until the background task
	 * sets a new root.
	 */
	private void beforeUpdatingDevices() {
		assert EventQueue.isDispatchThread();
		refreshButton.setEnabled(false);
		refreshButton.setText("Refreshing");
		treeModel.setRoot(null);
	}

	/**
	 * Undoes beforeUpdatingDevices; after a successful refresh it runs twice, once from
	 * CacheRefreshed and once from the rebuild task.
	 */
	private void afterUpdatingDevices() {
		assert EventQueue.isDispatchThread();
		progressBar.setVisible(false);
		refreshButton.setEnabled(true);
		refreshButton.setText("Refresh");
	}

	private class LoadFromCache
	extends SwingWorker<List<DefaultMutableTreeNode>, Void> {

		@Override
		protected List<DefaultMutableTreeNode> doInBackground()
				throws Exception {
			assert networkThread.isMember();
			final List<DefaultMutableTreeNode> newRoots = new ArrayList<>();
			for (final URI uri : devices.getRootPorts()) {
				DefaultMutableTreeNode treeNode = createNodes(uri);
				if (null == treeNode) {
					continue;
				}
				newRoots.add(treeNode);
			}
			log.debug("loadTree.afterPorts()");
			return newRoots;
		}

		/**
		 * Recursive: a port whose lookup fails gives null and the caller skips it, a port without
		 * a child device becomes a leaf, and otherwise each child port is walked the same way. For
		 * example, a root port holding a device with two child ports, one empty, gives a node with
		 * two children, one of them a leaf.
		 */
		private DefaultMutableTreeNode createNodes(URI parentPort) throws IOException {
			log.debug("createNodes(" + parentPort + ")");
			Preconditions.checkNotNull(parentPort, "parentPort may not be null");
			Device device;
			final DeviceNode deviceNode;
			try {
				Port port = devices.getPortByUri(parentPort);
				if (null == port.getChildDevice()) {
					device = null;
				} else {
					device = devices.getByUri(port.getChildDevice());
				}
				deviceNode = new DeviceNode(port, device);
			} catch (EntityNotFoundException e) {
				// the port was not found, so it is skipped
				return null;
			}
			DefaultMutableTreeNode result = new DefaultMutableTreeNode(deviceNode);
			if (null != device) {
				for (URI childPort : device.childrenPorts().values()) {
					DefaultMutableTreeNode childNode = createNodes(childPort);
					if (null == childNode) {
						continue;
					}
					result.add(childNode);
				}
			}
			log.debug("createNodes.end(" + parentPort + ")");
			return result;
		}

		@Override
		protected void done() {
			try {
				List<DefaultMutableTreeNode> newRoots;
				try {
					newRoots = get();
				} catch (InterruptedException|ExecutionException e) {
					// A failed load returns before a new root is set, so the tree stays empty; the
					// finally block still restores the controls.
					if (e.getCause() instanceof IOException) {
						log.warn("", e.getCause());
					} else {
						log.error("", e);
					}
					return;
				} catch (RuntimeException|Error e) {
					log.error("", e);
					throw e;
				}
				DefaultMutableTreeNode newRoot = new DefaultMutableTreeNode("PC");
				for (DefaultMutableTreeNode root : newRoots) {
					newRoot.add(root);
				}
				treeModel.setRoot(newRoot);
				treeModel.nodeStructureChanged(newRoot);
			} finally {
				afterUpdatingDevices();
			}
		}
	}

	public void loadFromCacheIfAvailable() {
		assert EventQueue.isDispatchThread();
		beforeUpdatingDevices();
		this.networkThread.submit(new LoadFromCache());
	}

	public void actionPerformed(ActionEvent e) {
		this.refreshCache();
	}

	/**
	 * Starts a server-side reload and gives the operation to the tracker, which drives the
	 * progress bar and later calls CacheRefreshed.
	 */
	private final class RefreshCache
	extends SwingWorker<Void, Void> {
		@Override
		protected Void doInBackground()
				throws Exception {
			Operation operation = devices.reloadRootPorts();
			operations.trackOperation(
					operation,
					progressBar,
					operation,
					new CacheRefreshed());
			return null;
		}

		/**
		 * On success CacheRefreshed finishes the update, so the controls are restored here only
		 * when starting the reload fails.
		 */
		@Override
		protected void done() {
			try {
				get();
			} catch (InterruptedException|ExecutionException e) {
				if (e.getCause() instanceof IOException) {
					Dialogs.error(parentComponent);
				} else {
					log.error("", e);
				}
				afterUpdatingDevices();
			} catch (RuntimeException|Error e) {
				log.error("", e);
				afterUpdatingDevices();
				throw e;
			}
		}
	}

	private class CacheRefreshed
	implements CompletionHandler<ClientResponse, Operation> {

		/**
		 * Only status OK rebuilds the tree; a server error shows the message from the body, and
		 * any other status is an assertion failure.
		 */
		public void completed(ClientResponse result, Operation operation) {
			assert EventQueue.isDispatchThread();
			try{
				ClientResponse response = operation.getResponse();
				switch(response.getClientResponseStatus()){
				case OK:
					networkThread.submit(new AfterSuccessfulRefreshCache());
					break;
				case INTERNAL_SERVER_ERROR:
					String message = response.getEntity(OperationEntity.GetOperation.class).getMessage();
					try {
						// getEntity consumed the body, so the stream is rewound; if that fails,
						// the generic error is shown and an AssertionError is raised.
						response.getEntityInputStream().reset();
					} catch (IOException e) {
						Dialogs.error(parentComponent);
						throw new AssertionError(e);
					}
					Dialogs.error(parentComponent, message);
					break;
				default:
					throw new AssertionError(response);
				}
			}catch(RuntimeException |Error e){
				log.error("", e);
				throw e;
			}finally{
				afterUpdatingDevices();
			}
		}

		public void failed(Throwable t, Operation operation) {
			assert EventQueue.isDispatchThread();
			Dialogs.error(parentComponent);
			afterUpdatingDevices();
		}
	}

	private final class AfterSuccessfulRefreshCache
	extends LoadFromCache {
		@Override
		protected void done() {
			super.done();
			// get() returns the result super.done already used; on failure lastUpdated keeps its
			// old text.
			try {
				get();
			} catch (InterruptedException|ExecutionException e) {
				if (e.getCause() instanceof IOException) {
					Dialogs.error(parentComponent);
				}
				return;
			}
			log.debug("trackOperation.completed.ok.postLoadTree");
			lastUpdated.setText(dateFormat.print(DateTime.now()));
		}
	}

	public void refreshCache() {
		assert EventQueue.isDispatchThread();
		beforeUpdatingDevices();
		this.networkThread.execute(
				new RefreshCache());
	}

	/**
	 * Assisted-inject factory: callers give the model and the parent component.
	 */
	public interface Builder {
		DeviceTree create(DefaultTreeModel treeModel, Component parentComponent);
	}
}
