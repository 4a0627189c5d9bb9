/*
 * Draws each tree cell whose node holds a DeviceNode as one shared, opaque label that shows the
 * parent port name, and the device name where there is one. Any other value goes to the wrapped
 * default renderer. The same label serves every cell, so each call sets its text, font and both
 * colors again.
 */
package com.telravia.vitex.client.desktop;

import com.google.common.base.Preconditions;
import com.telravia.vitex.client.Device;
import com.telravia.vitex.client.DeviceNode;
import com.telravia.vitex.client.VitexDevice;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellRenderer;

public class TuningTreeRenderer implements TreeCellRenderer {

	/**
	 * Renders unsupported cells and supplies the selected and unselected background colors.
	 */
	private final DefaultTreeCellRenderer delegate;
	private final JLabel label = new JLabel();
	private final Color originalForeground;
	
	public TuningTreeRenderer(DefaultTreeCellRenderer delegate) {
		Preconditions.checkNotNull(delegate, "delegate may not be null");
		this.delegate = delegate;
		// Opaque so that the background set for each cell is actually painted.
		label.setOpaque(true);
		originalForeground = label.getForeground();
	}

	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
		// Both checks must pass: a tree node, and a DeviceNode as its user object.
		boolean supportedValue = value instanceof DefaultMutableTreeNode;
		if (supportedValue) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
			supportedValue = node.getUserObject() instanceof DeviceNode;
		}

		if (! supportedValue) {
			return delegate.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
		}

		DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
		DeviceNode deviceNode = (DeviceNode) node.getUserObject();
		Device device = deviceNode.getDevice();

		if (device == null) {
			// A port with no device reads as the port name plus "empty", so port "A" shows "A:
			// empty" in plain style.
			label.setText(deviceNode.getParentPort().getName() + ": empty");
			label.setFont(label.getFont().deriveFont(Font.PLAIN));
		} else {
			// Derived from the label's current font, so only the style switches between bold and
			// plain.
			label.setFont(label.getFont().deriveFont(Font.BOLD));
			switch (device.getType()) {
			case DISPATCHER:
			case HUB:
			case RECEIVER:
				// The cast assumes that all three of these types are VitexDevice instances.
				VitexDevice vitexDevice = (VitexDevice) device;
				label.setText(deviceNode.getParentPort().getName() + ": " + vitexDevice.getName());
				break;
			case DISPLAY:
				// A display shows only its port name.
				label.setText(deviceNode.getParentPort().getName());
				break;
			default:
				throw new AssertionError("Unexpected device type: " + device.getType());
			}
		}

		// UI colors are copied into plain Color instances before use
		if (selected) {
			// The key may not exist in the current look and feel, so a null color is passed on
			// unchanged.
			Color color = UIManager.getColor("Tree:TreeCell[Enabled+Selected].textForeground");
			if (color != null) {
				color = new Color(color.getRGB());
			}
			label.setForeground(color);
			label.setBackground(delegate.getBackgroundSelectionColor());
		} else {
			Color color = UIManager.getColor("Tree.textForeground");
			if (color != null) {
				color = new Color(color.getRGB());
			}
			label.setForeground(color);
			label.setBackground(delegate.getBackgroundNonSelectionColor());
		}

		return label;
	}

}
