/*
 * Builds the Firmware panel through Guice over a tree model with two dispatcher nodes, then drives
 * its JTree with synthetic mouse and key events and checks each node's selected and enabled flags.
 * All Swing work runs inside invokeAndWait on the event dispatch thread, so the assertions that
 * follow see the finished state.
 */
package com.telravia.vitex.client.desktop;

import static org.junit.Assert.assertEquals;

import com.google.inject.Guice;
import com.telravia.vitex.client.Dispatcher;
import com.telravia.vitex.client.DeviceNode;
import com.telravia.vitex.client.Port;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.net.URI;
import java.util.Collections;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

import org.junit.Test;

/**
 * The Firmware tab's selection job: a click on a device's checkbox goes through the tree's
 * editor to the device node, and the panel disables the other devices.
 */
public class FirmwarePanelTest
{
	private final DefaultMutableTreeNode root = new DefaultMutableTreeNode("PC");
	private final DefaultTreeModel model = new DefaultTreeModel(root);
	/**
	 * Two dispatchers on port indexes 0 and 1; only the nodes' identity and flags are checked.
	 */
	private final DeviceNode first = deviceNode("Port 1", 0);
	private final DeviceNode second = deviceNode("Port 2", 1);
	private FirmwarePanel panel;
	private JTree tree;
	
	@Test
	public void tickingADeviceSelectsItAndDisablesTheOthers() throws Exception
	{
		// The panel is built on the event dispatch thread, as Swing components must be.
		EventQueue.invokeAndWait(() -> panel = Guice.createInjector(new GuiceModule()).getInstance(FirmwarePanel.Builder.class).create(model));
		EventQueue.invokeAndWait(() -> {
			root.add(new DefaultMutableTreeNode(first));
			root.add(new DefaultMutableTreeNode(second));
			// As the device tree does once it has loaded, so the panel listens to the nodes.
			model.nodeStructureChanged(root);
			tree = find(panel, JTree.class);
			// Row 0 holds the first device's checkbox; the press and release reach the tree's
			// editor, which passes the new state to the node.
			click(0);
		});
		assertState(true, true, false, true);
		
		// Unticking enables every device again.
		EventQueue.invokeAndWait(() -> click(0));
		assertState(false, true, false, false);
		// The editor hands back the same DeviceNode, so the tree node still holds the original
		// object after the edit.
		assertEquals(first, ((DefaultMutableTreeNode)root.getChildAt(0)).getUserObject());
		
		// The space bar with no row selected presses nothing.
		EventQueue.invokeAndWait(() -> {
			tree.clearSelection();
			// Calls every key listener on the tree directly, which includes the editor's space bar
			// listener, without needing keyboard focus.
			for (KeyListener listener : tree.getKeyListeners())
			{
				listener.keyPressed(new KeyEvent(tree, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_SPACE, ' '));
				listener.keyReleased(new KeyEvent(tree, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_SPACE, ' '));
			}
		});
		assertState(false, true, false, false);
	}
	
	private void assertState(boolean firstSelected, boolean firstEnabled, boolean secondSelected, boolean secondDisabled)
	{
		assertEquals(firstSelected, first.isSelected());
		assertEquals(firstEnabled, first.isEnabled());
		assertEquals(secondSelected, second.isSelected());
		assertEquals(secondDisabled, !second.isEnabled());
	}
	
	private void click(int row)
	{
		Rectangle bounds = tree.getRowBounds(row);
		// The centre of the row's bounds is used so that getPathForLocation resolves to that row.
		int x = bounds.x + bounds.width / 2, y = bounds.y + bounds.height / 2;
		tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
		tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_RELEASED, 0, 0, x, y, 1, false, MouseEvent.BUTTON1));
	}
	
	private static DeviceNode deviceNode(String portName, int index)
	{
		URI port = URI.create("http://localhost/ports/" + index);
		Dispatcher dispatcher = new Dispatcher(URI.create("http://localhost/firmware/" + index), "Dispatcher " + index,
			null, URI.create("http://localhost/edid/" + index), port, Collections.emptyMap());
		return new DeviceNode(new Port(portName, index, null, null), dispatcher);
	}
	
	private static <T> T find(Container container, Class<T> type)
	{
		for (Component child : container.getComponents())
		{
			if (type.isInstance(child)) return type.cast(child);
			// Depth-first search that returns the first match in component order, or null when the
			// container holds none.
			T found = child instanceof Container ? find((Container)child, type) : null;
			if (found != null) return found;
		}
		return null;
	}
}
