package com.telravia.vitex.client.desktop;

import com.google.common.base.Preconditions;
import com.telravia.vitex.client.Device;
import com.telravia.vitex.client.DeviceNode;
import com.telravia.vitex.rest.DeviceType;

import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellRenderer;

/**
 * This class makes {@link DeviceNode}s of non-display devices display as
 * checkboxes and all other nodes as ordinary labels, both based on
 * {@link TuningTreeRenderer}.
 */
public class FirmwareTreeRenderer implements TreeCellRenderer
{
	/**
	 * This renderer produces the base label for each cell.
	 */
	private final TuningTreeRenderer delegate;
	/**
	 * This is the checkbox for each renderer.
	 */
	private final JCheckBox checkbox = new JCheckBox();
	/**
	 * This is the last node to be rendered as a checkbox.
	 */
	private DeviceNode lastNode;
	
	/**
	 * Creates a cell renderer to display checkboxes or labels.
	 *
	 * @param newDelegate the renderer to use as the base.
	 *
	 */
	public FirmwareTreeRenderer(DefaultTreeCellRenderer newDelegate)
	{
		super();
		
		Preconditions.checkNotNull(newDelegate, "delegate may not be null");
		
		delegate = new TuningTreeRenderer(newDelegate);
		checkbox.setOpaque(false);
	}

	@Override
	public Component getTreeCellRendererComponent(JTree nonNullableTree,
												  Object value,
												  boolean selected,
												  boolean expanded,
												  boolean leaf,
												  int row,
												  boolean hasFocus)
	{
		// Only tree nodes wrapping a DeviceNode can become checkboxes; everything else uses the
		// delegate's component unchanged.
		boolean supportedValue = value instanceof DefaultMutableTreeNode;
		if(supportedValue)
		{
			DefaultMutableTreeNode node = (DefaultMutableTreeNode)value;
			
			supportedValue = node.getUserObject() instanceof DeviceNode;
		}
		Component component = delegate.getTreeCellRendererComponent(nonNullableTree,
																	value,
																	selected,
																	expanded,
																	leaf,
																	row,
																	hasFocus);
		if(!supportedValue)
		{
			// Clearing lastNode stops a later getLastNode call from returning a node this cell
			// does not show.
			lastNode = null;
			return component;
		}
		DefaultMutableTreeNode node = (DefaultMutableTreeNode)value;
		DeviceNode deviceNode = (DeviceNode)node.getUserObject();
		
		Device device = deviceNode.getDevice();
		
		// Display devices and nodes without a device keep the label, and lastNode keeps its
		// earlier value in this case.
		if(device == null || device.getType() == DeviceType.DISPLAY)
		{
			return component;
		}
		// The delegate's component is assumed to be a JLabel; its text, font and colours are
		// copied so the checkbox looks like a normal row.
		JLabel label = (JLabel)component;
		
		checkbox.setText(label.getText());
		checkbox.setFont(label.getFont());
		checkbox.setForeground(label.getForeground());
		checkbox.setBackground(label.getBackground());
		lastNode = deviceNode;
	
		// A disabled node also cannot take focus, so it cannot be toggled from the keyboard.
		checkbox.setFocusable(deviceNode.isEnabled());
		checkbox.setEnabled(deviceNode.isEnabled());
		checkbox.setSelected(deviceNode.isSelected());
		// The same checkbox instance is returned for every device row and reconfigured on each
		// call, so callers must not keep it between calls.
		return checkbox;
	}
	
	/**
	 * Returns the node that was last rendered as a checkbox.
	 *
	 * @return a device node or {@code null} if the last value to be
	 * rendered was not a device node.
	 */
	public DeviceNode getLastNode()
	{
		return lastNode;
	}
	
	/**
	 * Returns the check box used to render the device nodes.
	 *
	 * @return the checkbox.
	 */
	public JCheckBox getCheckBox()
	{
		return checkbox;
	}
}
