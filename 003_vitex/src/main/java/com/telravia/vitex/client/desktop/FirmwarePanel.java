package com.telravia.vitex.client.desktop;

import com.google.common.base.Preconditions;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.telravia.vitex.client.Device;
import com.telravia.vitex.client.DeviceNode;
import com.telravia.vitex.client.Devices;
import com.telravia.vitex.client.EntityNotFoundException;
import com.telravia.vitex.client.InvalidFirmwareException;
import com.telravia.vitex.client.Operation;
import com.telravia.vitex.client.Operations;
import com.telravia.vitex.client.VitexDevice;
import com.telravia.vitex.rest.OperationEntity;
import com.sun.jersey.api.client.ClientResponse;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.FileDialog;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.nio.channels.CompletionHandler;
import java.nio.file.NoSuchFileException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledExecutorService;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;
import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class displays the firmware updater GUI, which lets the user select a
 * firmware file and the devices to update with it. It listens to the device
 * tree model to attach {@link PropertyChangeListener}s to the device nodes,
 * and reacts to their selection changes by enabling or disabling the update
 * controls.
 */
public class FirmwarePanel extends JPanel implements TreeModelListener,
        PropertyChangeListener {
  private static final long serialVersionUID = 1L;
  /**
   * This is the tree of devices to display.
   */
  private final JTree tree;
  /**
   * This is the model behind the {@link #tree}.
   */
  private final DefaultTreeModel deviceModel;
  /**
   * This shows the path to the selected firmware file.
   */
  private final JTextField pathValue = new JTextField(new PlainDocument(), null,
          0);
  /**
   * This is the original foreground color of the {@link #pathValue} field.
   */
  private final Color originalPathForeground = pathValue.getForeground();
  /**
   * This is the progress bar for the current operation.
   */
  private final JProgressBar progressBar = new JProgressBar(0, 100);
  /**
   * This button starts the firmware update.
   */
  private final JButton startButton = new JButton("Start");
  /**
   * This panel holds the status and log information.
   */
  private final JPanel statusPanel = new JPanel(new MigLayout(new LC().
          debug(debugFrequency)));
  /**
   * This text pane shows the status and log information.
   */
  private final JTextPane logPane = new JTextPane();
  /**
   * This variable holds the length of the first prompt shown by
   * {@link #logPane}. We never want to erase it, so we need to know how long
   * it is.
   */
  private final int lengthOfLogPrefix;

  /**
   * This variable is set true when a file is selected. It is used to decide
   * the {@link #startButton} enabled state.
   */
  private boolean fileSelected;
  /**
   * This is used to set the firmware on devices.
   */
  private final Devices devices;
  /**
   * This is used to track the firmware update operations.
   */
  private final Operations operations;

  /**
   * This thread executes network updates.
   */
  private final ScheduledExecutorService networkThread;
  /**
   * This is the font size of the log.
   */
  private static final int LOG_FONT_SIZE = 14;
  /**
   * This is the MigLayout debug repaint frequency; 0 disables debugging.
   */
  private static final int debugFrequency = 0;

  /**
   * This is the logging delegate.
   */
  private final Logger log = LoggerFactory.getLogger(FirmwarePanel.class);

  /**
   * This assisted-inject factory is used to create this GUI panel.
   */
  public interface Builder {
    /**
     * Creates the panel.
     *
     * @param treeModel the tree
     *                  model to display.
     *
     * @return a firmware updater panel to display the {@link JTree} in
     * {@code treeModel}
     */
    FirmwarePanel create(DefaultTreeModel treeModel);
  }

  /**
   * Creates the firmware updater GUI given a device tree model to display
   * and update.
   *
   * @param treeModel the {@code JTree} model
   *                  to hook up to this new GUI panel.
   * @param newDevices used to set the firmware on the devices in {@code
   *                    treeModel}
   *
   * @param newOperations used to track the progress of the updates of the
   *                      devices in {@code treeModel}
   *
   * @param networkThread the thread used to perform network operations
   *                      without hanging the GUI.
   */
  @Inject
  public FirmwarePanel(@Assisted DefaultTreeModel treeModel, Devices newDevices,
                       Operations newOperations, NetworkExecutor networkThread) {
    super(new MigLayout(new LC().debug(debugFrequency)));

    devices = newDevices;
    operations = newOperations;
    tree = new JTree(treeModel);
    this.networkThread = networkThread;
    tree.getSelectionModel().setSelectionMode(TreeSelectionModel.
            SINGLE_TREE_SELECTION);
    tree.setOpaque(false);//Make the tree transparent.

    //Make the tree display as desired.
    FirmwareTreeRenderer cellRenderer = new FirmwareTreeRenderer(
            new JTreeTransparentCells());
    tree.setCellRenderer(cellRenderer);
    tree.setCellEditor(new FirmwareTreeEditor(tree,
            new JTreeTransparentCells()));
    tree.setEditable(true);
    tree.setVisibleRowCount(10);
    tree.setRootVisible(false);
    tree.setShowsRootHandles(true);
    //Save this model to watch for structure changes for updating the
    //listeners and enabled state of the device nodes.
    deviceModel = (DefaultTreeModel) tree.getModel();
    // The listener is registered on the event dispatch thread so that structure-change callbacks
    // only start arriving after construction has finished and on the thread that owns the Swing
    // components.
    EventQueue.invokeLater(new Runnable() {
      @Override
      public void run() {
        treeModel.addTreeModelListener(FirmwarePanel.this);
      }
    });

    JScrollPane devicePane = new JScrollPane(tree);
    devicePane.setBorder(BorderFactory.createEmptyBorder());
    JPanel devicePanel = new JPanel(new MigLayout(new LC().debug(
            debugFrequency)));
    // The device list takes all spare horizontal space while the properties column keeps its fixed
    // width of 500 logical pixels.
    add(devicePanel, new CC().pushX().grow().spanY());
    devicePanel.setBorder(BorderFactory.createTitledBorder("Devices"));
    devicePanel.add(devicePane, new CC().push().grow().wrap());

    JPanel propertiesPanel = new JPanel(new MigLayout(new LC().debug(
            debugFrequency).hideMode(3)));
    // Hide mode 3 lets invisible children take no space at all in the properties column.
    add(propertiesPanel, new CC().width("500lp").pushY().growY().spanY());
    JPanel filePanel = new JPanel(new MigLayout(new LC().debug(
            debugFrequency)));
    propertiesPanel.add(filePanel, new CC().pushX().growX().wrap());
    filePanel.setBorder(BorderFactory.createTitledBorder("File"));

    filePanel.add(pathValue, new CC().pushX().growX());
    pathValue.setEditable(false);
    pathValue.setText("Please select a file");//Prompt the user to select one.
    pathValue.setForeground(SystemColor.textInactiveText);
    JButton browseButton = new JButton("Browse...");
    filePanel.add(browseButton, new CC().wrap());
    SelectFile browseFile = new SelectFile();
    browseButton.addActionListener(browseFile);
    progressBar.setEnabled(false);
    filePanel.add(progressBar, new CC().growX());
    startButton.setEnabled(false);
    startButton.addActionListener(new StartUpdate());
    filePanel.add(startButton, new CC().growX().wrap());
    propertiesPanel.add(statusPanel, new CC().push().grow().spanY());
    statusPanel.setBorder(BorderFactory.createTitledBorder("Log"));
    logPane.setOpaque(false);
    logPane.setFocusable(false);
    EmptyBorder emptyBorder = new EmptyBorder(0, 0, 0, 0);
    logPane.setBorder(emptyBorder);
    // A fully transparent colour, with the pane not opaque, lets the panel background show through
    // the log.
    logPane.setBackground(new Color(0, 0, 0, 0));
    JScrollPane scrollPane = new JScrollPane(logPane);
    //Tell the user what to do.
    try {
      StyledDocument doc = logPane.getStyledDocument();
      SimpleAttributeSet attrs = new SimpleAttributeSet();
      StyleConstants.setFontSize(attrs, LOG_FONT_SIZE);
      // This prompt is written before lengthOfLogPrefix is read, so the saved length covers
      // exactly this text and its two line breaks.
      doc.insertString(0, "Please select a file and the device you wish to " +
              "update\n\n", attrs);
      //Remember the length of the prompt so that it is never erased.
      lengthOfLogPrefix = doc.getLength();
    } catch (BadLocationException e) {
      // Inserting at offset 0 of an empty document cannot be out of range, so this branch is not
      // expected to run.
      throw new AssertionError(e);
    }
    //Don't put a border around the inner scroll pane either.
    scrollPane.setBorder(emptyBorder);
    statusPanel.add(scrollPane, new CC().push().grow());
  }

  @Override
  public void propertyChange(PropertyChangeEvent e) {
    /**
     * This list is set to an empty list if no device is selected, and to a
     * list of length 1 if a device is selected.
     */
    List<DefaultMutableTreeNode> selected = new ArrayList<>();
    // Node property events other than "selected" fall through here without logging or changing any
    // button state.
    if (!e.getPropertyName().equals("selected")) { //Only selection changes
      //are handled here.
      return;
    }
    Document logDocument = logPane.getDocument();
    int logLength = logDocument.getLength();
    // The source is expected to be the tree node passed to putPropertyChangeListener, whose user
    // object is a DeviceNode holding a VitexDevice; any other shape fails with a
    // ClassCastException.
    DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) e.getSource();
    DeviceNode deviceNode = (DeviceNode) treeNode.getUserObject();
    Device device = deviceNode.getDevice();
    VitexDevice vitexDevice = (VitexDevice) device;
    try {
      SimpleAttributeSet attrs = new SimpleAttributeSet();
      StyleConstants.setFontSize(attrs, LOG_FONT_SIZE);
      if (deviceNode.isSelected()) {
        logDocument.insertString(logLength, vitexDevice.getName() +
                " selected\n", attrs);
        selected.add(treeNode);
      } else {
        logDocument.insertString(logLength, vitexDevice.getName() +
                " deselected\n", attrs);
      }
    } catch (BadLocationException badLocationException) {
      log.error("", badLocationException);
    }
    //Update the enabled state of the tree so that all devices but the
    //selected one are disabled while a device is selected.
    DefaultMutableTreeNode rootNode = (DefaultMutableTreeNode) deviceModel.
            getRoot();
    // With nothing selected every device is enabled again; with one selected, all others are
    // disabled and the selected node is left as it is, giving single-device selection.
    updateEnabledRecursively(rootNode, selected.isEmpty(), selected);
    List<VitexDevice> selectedDevices = getSelectedDevices(rootNode);

    //Enable startButton and progressBar iff there is a file and at least one
    //device selected.
    boolean updateAllowed = !selectedDevices.isEmpty() && fileSelected;
    startButton.setEnabled(updateAllowed);
    progressBar.setEnabled(updateAllowed);
  }

  @Override
  public void treeNodesChanged(TreeModelEvent e) {
    //Do nothing.
  }

  @Override
  public void treeNodesInserted(TreeModelEvent e) {
    //Do nothing.
  }

  @Override
  public void treeNodesRemoved(TreeModelEvent e) {
    //Do nothing.
  }

  @Override
  public void treeStructureChanged(TreeModelEvent e) {
    Object[] path = e.getPath();
    // A null path is treated as "no devices", so updating is blocked until a new structure
    // arrives.
    if (path == null) { //No devices so no updates are possible, either!
      startButton.setEnabled(false);
      progressBar.setEnabled(false);
      return;
    }
    //Add property change listeners to the devices of the changed sub-tree.
    addPropertyChangeListeners((DefaultMutableTreeNode) new TreePath(path).
            getLastPathComponent());
    // A path of length 1 means the whole tree under the root was replaced, so earlier log lines
    // refer to devices that may no longer exist.
    if (path.length == 1) {//Root changed
      //The device list was replaced, so erase the old log.
      StyledDocument doc = logPane.getStyledDocument();
      try {
        int docLength = doc.getLength();
        // The prompt written by the constructor is kept; only text after lengthOfLogPrefix is
        // removed, e.g. a prompt of length 58 in a document of length 120 removes 62 characters
        // from offset 58.
        if (docLength > lengthOfLogPrefix) {
          //Keep the initial prompt, but delete the rest!
          doc.remove(lengthOfLogPrefix, docLength - lengthOfLogPrefix);
        }
      } catch (BadLocationException badLocationException) {
        throw new AssertionError(badLocationException);
      }
      startButton.setEnabled(false);
      progressBar.setEnabled(false);
    }
  }

  /**
   * This class opens the file selection dialog after the "Browse" button is
   * pressed.
   */
  private class SelectFile implements ActionListener {
    @Override
    public void actionPerformed(ActionEvent e) {
      JComponent source = (JComponent) e.getSource();

      // The cast assumes the Browse button sits inside a JFrame; any other window ancestor fails
      // here.
      FileDialog dialog = new FileDialog((JFrame) SwingUtilities.
              getWindowAncestor(source), "Select File", FileDialog.LOAD);
      dialog.setVisible(true);
      // The choice outlives the native dialog, which is released here.
      dialog.dispose();
      // getFiles returns an empty array when the dialog is cancelled, so the previous file and
      // button state are kept. If several files come back, the last one wins.
      for (File file : dialog.getFiles()) {
        pathValue.setText(file.getAbsolutePath());
        pathValue.setForeground(originalPathForeground);
        fileSelected = true;
        DefaultMutableTreeNode rootNode = (DefaultMutableTreeNode) deviceModel.
                getRoot();
        // The file is still remembered when there is no tree or no selection; the buttons are
        // enabled later by propertyChange once a device is selected.
        if (rootNode == null) {
          return;
        }
        List<VitexDevice> selectedDevices = getSelectedDevices(rootNode);
        if (selectedDevices.isEmpty()) {
          return;
        }
        startButton.setEnabled(true);
        progressBar.setEnabled(true);
      }
    }
  }

  /**
   * Fetches and returns all the selected device nodes recursively.
   *
   * @param root the root to begin the search from.
   *
   * @return a list of selected nodes, which may be empty.
   */
  private List<DefaultMutableTreeNode> getSelectedNodes(
          DefaultMutableTreeNode root) {
    List<DefaultMutableTreeNode> result = new ArrayList<>();
    int size = root.getChildCount();
    for (int i = 0; i < size; i++) {
      DefaultMutableTreeNode child =
              (DefaultMutableTreeNode) root.getChildAt(i);
      // Children are collected before the node itself, so the result is in post-order.
      result.addAll(getSelectedNodes(child));
    }
    //Skip the root node because it does not hold a DeviceNode.
    if (root.getParent() != null) {
      DeviceNode node = (DeviceNode) root.getUserObject();
      if (node.isSelected()) {
        result.add(root);
      }
    }
    return result;
  }

  /**
   * Fetches and returns all the selected devices recursively.
   *
   * @param root the root to begin the search from.
   *
   * @return a list of selected devices, which may be empty.
   */
  private List<VitexDevice> getSelectedDevices(
          DefaultMutableTreeNode root) {
    List<VitexDevice> result = new ArrayList<>();
    for (DefaultMutableTreeNode node : getSelectedNodes(root)) {
      //Guaranteed to work, see the implementation of getSelectedNodes.
      DeviceNode deviceNode = (DeviceNode) node.getUserObject();
      result.add((VitexDevice) deviceNode.getDevice());
    }
    return result;
  }

  /**
   * Sets the enabled state of all nodes in the tree rooted at {@code root},
   * except the root itself and the {@code exceptions}.
   *
   * @param root the {@code DefaultMutableTreeNode} to begin the tree search
   *             with.
   *
   * @param enabled true to enable the nodes, or false to disable them.
   *
   * @param exceptions the nodes that should not have their enabled state
   *                   changed.
   */
  private void updateEnabledRecursively(DefaultMutableTreeNode root,
                                        boolean enabled,
                                        Collection<DefaultMutableTreeNode>
                                                exceptions) {
    int size = root.getChildCount();
    for (int i = 0; i < size; i++) {
      DefaultMutableTreeNode child =
              (DefaultMutableTreeNode) root.getChildAt(i);
      updateEnabledRecursively(child, enabled, exceptions);
    }
    //Skip the root node because it does not hold a DeviceNode.
    if (root.getParent() != null && !exceptions.contains(root)) {
      DeviceNode node = (DeviceNode) root.getUserObject();
      node.setEnabled(enabled);
      // nodeChanged makes the tree repaint the node so the checkbox shows its new enabled state.
      deviceModel.nodeChanged(root);
    }
  }

  /**
   * This method adds this panel as {@link PropertyChangeListener} to the
   * device nodes of the sub-tree recursively.
   *
   * @param root the root of the sub-tree to add the listeners to.
   */
  private void addPropertyChangeListeners(DefaultMutableTreeNode root) {
    int size = root.getChildCount();
    for (int i = 0; i < size; i++) {
      DefaultMutableTreeNode child =
              (DefaultMutableTreeNode) root.getChildAt(i);
      addPropertyChangeListeners(child);
    }
    //Skip the root node because it does not hold a DeviceNode.
    if (root.getParent() != null) {
      DeviceNode node = (DeviceNode) root.getUserObject();
      // Passing the tree node lets property events name it as their source, which propertyChange
      // relies on.
      node.putPropertyChangeListener(this, root);
    }
  }

  /**
   * This class updates firmware on a list of devices asynchronously. It sets
   * the firmware on the first device; when that operation completes, the next
   * device is updated by a new instance.
   */
  private class UpdateDevices extends SwingWorker<Void, Void> {
    /**
     * This is the list of devices to set the firmware on.
     */
    private final List<VitexDevice> devicesToUpdate;

    /**
     * Creates an updater given a list of devices to update.
     *
     * @param newDevicesToUpdate the list of devices.
     */
    public UpdateDevices(List<VitexDevice> newDevicesToUpdate) {
      Preconditions.checkNotNull(newDevicesToUpdate,
              "devicesToUpdate may not be null");
      // The list is copied, so removals made by the completion handler do not affect the caller's
      // list.
      devicesToUpdate = new ArrayList<>(newDevicesToUpdate);
    }

    @Override
    protected Void doInBackground() throws Exception {
      // Only the head of the list is sent here; the rest is handled by the chain started in
      // DeviceUpdated.completed.
      VitexDevice deviceToUpdate = devicesToUpdate.get(0);

      //Set the firmware, then track the operation to update the progress
      //onscreen.
      Operation operation = devices.setFirmware(deviceToUpdate.getFirmware(),
              Paths.get(pathValue.getText()));
      // The live list is passed as the attachment, so the handler's remove(0) advances this same
      // list.
      operations.trackOperation(operation, progressBar, devicesToUpdate,
              new DeviceUpdated());

      return null;
    }

    @Override
    protected void done() {
      try {
        get();
      } catch (InterruptedException | ExecutionException e) {
        // For an InterruptedException getCause is usually null, so it falls through to the generic
        // error branch.
        Throwable cause = e.getCause();
        if (cause instanceof EntityNotFoundException) {
          updateDone();
          Dialogs.deviceRemoved(FirmwarePanel.this);
          return;
        }
        if (cause instanceof InvalidFirmwareException) {
          updateDone();
          Dialogs.error(FirmwarePanel.this, pathValue.getText() + " is not a valid firmware " +
                  "file");
          return;
        }
        //This can occur if the file is deleted while being used.
        if (cause instanceof NoSuchFileException) {
          updateDone();
          Dialogs.error(FirmwarePanel.this, "File not found: " +
                  pathValue.getText());
          return;
        }
        if (cause instanceof IOException) {
          updateDone();
          // This dialog is anchored to the path field, not the panel.
          Dialogs.error(pathValue, "An error has occurred while " +
                  "reading " + pathValue.getText());
          return;
        }
        //Unexpected failure.
        log.error("", e);
        updateDone();
        Dialogs.error(FirmwarePanel.this);
      } catch (RuntimeException | Error e) {
        log.error("", e);

        throw e;
      }
    }
  }

  /**
   * This handler is called after the firmware of one device has been set, to
   * update the GUI and to set the firmware on the next in the list if there
   * is one.
   */
  private class DeviceUpdated implements CompletionHandler<ClientResponse,
          List<VitexDevice>> {
    @Override
    public void completed(ClientResponse response,
                          List<VitexDevice> devicesToUpdate) {
      assert EventQueue.isDispatchThread();
      try {
        //Take the first device and print a message about it to the log.
        VitexDevice deviceToUpdate = devicesToUpdate.remove(0);
        Document doc = logPane.getStyledDocument();

        SimpleAttributeSet attrs = new SimpleAttributeSet();
        StyleConstants.setFontSize(attrs, LOG_FONT_SIZE);
        //This variable indicates if we should stop updating other devices.
        //This is not the same as displaying an individual device as failing
        //to update.
        boolean fatalError;
        String message;
        // NOT_FOUND, GONE and server errors skip only this device; BAD_REQUEST stops the whole
        // chain because the same file would fail on every device.
        switch (response.getClientResponseStatus()) {
          case OK: {
            message = deviceToUpdate.getName() + " updated " +
                    "successfully.\n";
            StyleConstants.setForeground(attrs, Color.GREEN.darker().darker());
            fatalError = false;
            break;
          }
          case GONE: {
            message = "Skipping " + deviceToUpdate.getName() + " because it " +
                    "has been removed.\n";
            StyleConstants.setForeground(attrs, Color.RED);
            fatalError = false;
            break;
          }
          //A device that is not responding should not halt the operation.
          case NOT_FOUND: {
            message = "Skipping " + deviceToUpdate.getName() + " because it " +
                    "is not responding.\n";
            StyleConstants.setForeground(attrs, Color.RED);
            fatalError = false;
            break;
          }
          case BAD_REQUEST: {
            message = "Halting operation because the firmware is " +
                    "invalid.\n";
            StyleConstants.setForeground(attrs, Color.RED);
            fatalError = true;
            break;
          }
          case INTERNAL_SERVER_ERROR: {
            StringBuilder builder = new StringBuilder();
            builder.append("Skipping ").append(deviceToUpdate.getName()).
                    append(" due to a server error");
            StyleConstants.setForeground(attrs, Color.RED);

            fatalError = false;
            //The server error should come with an operation entity.
            String cause = response.getEntity(OperationEntity.GetOperation.class).
                    getMessage();

            if (cause != null) {
              builder.append(": ").append(cause);
            }
            builder.append(".\n");
            message = builder.toString();
            //Ensure that further requests will get the entity, too.
            try {
              response.getEntityInputStream().reset();
            } catch (IOException e) {
              //The entity stream is expected to be resettable; the outer catch restores the
              //controls and shows the error.
              throw new AssertionError(e);
            }
            break;
          }
          default: {
            //This should not occur.
            updateDone();
            // An unhandled status stops the chain after restoring the controls.
            throw new AssertionError(response);
          }
        }
        // The controls are restored before the log line and before the next device starts, so the
        // bar is back at 0 for each device.
        updateDone();
        try {
          doc.insertString(doc.getLength(), message, attrs);
        } catch (BadLocationException e) {
          log.error("", e);
        }

        //After printing a message, check if we have more devices to update,
        //and if we do, then update them.
        if (!fatalError) {
          if (!devicesToUpdate.isEmpty()) {
            // A new worker is started on the network executor for the rest of the list, so only
            // one device is updated at a time.
            networkThread.execute(new UpdateDevices(devicesToUpdate));
          }
        }
      } catch (RuntimeException | Error e) {
        log.error("", e);
        updateDone();
        Dialogs.error(FirmwarePanel.this);
        throw e;
      }
    }

    @Override
    public void failed(Throwable t, List<VitexDevice> devicesToUpdate) {
      // Any failure to complete halts the chain; the finished device is dropped but the remaining
      // devices are not retried.
      assert EventQueue.isDispatchThread();

      log.error("", t);
      updateDone();
      Document doc = logPane.getStyledDocument();
      try {
        SimpleAttributeSet attrs = new SimpleAttributeSet();
        StyleConstants.setForeground(attrs, Color.RED);
        devicesToUpdate.remove(0);
        doc.insertString(doc.getLength(), "Halting operation due to an " +
                "internal error\n", attrs);
      } catch (BadLocationException e) {
        log.error("", e);
      }
    }
  }

  /**
   * This class starts the update of the selected devices if "Start" is
   * pressed.
   */
  private class StartUpdate implements ActionListener {
    @Override
    public void actionPerformed(ActionEvent e) {
      DefaultMutableTreeNode rootNode = (DefaultMutableTreeNode) deviceModel.
              getRoot();
      // The copy gives UpdateDevices its own list, apart from the one built by the tree search.
      List<VitexDevice> selectedDevices =
              new ArrayList<>(getSelectedDevices(rootNode));
      if (!selectedDevices.isEmpty()) {
        //Set the firmware and disable the GUI.
        networkThread.execute(new UpdateDevices(selectedDevices));
        startButton.setEnabled(false);
        // An empty exception list disables every device, including the selected one, until
        // updateDone re-enables the selected one.
        updateEnabledRecursively(rootNode, false, Collections.emptyList());

        //Tell the user that the update has started.
        SimpleAttributeSet attrs = new SimpleAttributeSet();
        StyleConstants.setFontSize(attrs, LOG_FONT_SIZE);
        StyledDocument doc = logPane.getStyledDocument();
        try {
          doc.insertString(doc.getLength(), "Updating, please wait...\n",
                  attrs);
        } catch (BadLocationException badLocationException) {
          throw new AssertionError(badLocationException);
        }
      }
    }
  }

  /**
   * This method resets the progress bar, re-enables the start button and
   * re-enables the selected device node after an update finishes or fails.
   */
  private void updateDone() {
    assert EventQueue.isDispatchThread();

    progressBar.setValue(0);
    progressBar.setIndeterminate(false);
    DefaultMutableTreeNode rootNode = (DefaultMutableTreeNode) deviceModel.
            getRoot();
    List<DefaultMutableTreeNode> selectedNodes =
            new ArrayList<>(getSelectedNodes(rootNode));
    // Exactly one selected node is assumed; with none, get(0) below throws
    // IndexOutOfBoundsException when assertions are off.
    assert selectedNodes.size() == 1 : selectedNodes;
    // The progress bar's enabled state is left as it is; only its value and indeterminate mode are
    // reset.
    startButton.setEnabled(true);
    DefaultMutableTreeNode selectedNode = selectedNodes.get(0);
    DeviceNode deviceNode = (DeviceNode) selectedNode.getUserObject();
    deviceNode.setEnabled(true);
    deviceModel.nodeChanged(selectedNode);
  }
}
