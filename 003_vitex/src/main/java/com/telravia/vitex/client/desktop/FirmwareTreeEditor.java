package com.telravia.vitex.client.desktop;

import com.google.common.base.Preconditions;
import com.telravia.vitex.client.DeviceNode;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellEditor;
import javax.swing.tree.TreePath;

/**
 * This class lets the user tick the checkboxes that {@link FirmwareTreeRenderer}
 * shows for the {@link DeviceNode}s of non-display devices, with the mouse or
 * the space bar, and hands the new state to {@link DeviceNode#setSelected}.
 */
public class FirmwareTreeEditor extends AbstractCellEditor implements TreeCellEditor
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * This is the tree whose cells are edited.
	 */
	private final JTree tree;
	/**
	 * This renderer produces the checkbox being edited. It is not the tree's
	 * own renderer, so painting the other rows leaves the checkbox alone.
	 */
	private final FirmwareTreeRenderer renderer;
	/**
	 * This listener ends the edit as soon as the checkbox is toggled.
	 */
	private final StopEditingOnAction stopEditing = new StopEditingOnAction(this);
	/**
	 * This is the node being edited.
	 */
	private DeviceNode editedNode;
	
	/**
	 * Creates a cell editor for the checkboxes of {@code newTree}.
	 *
	 * @param newTree the tree to edit.
	 * @param newDelegate the renderer to use as the base.
	 */
	public FirmwareTreeEditor(JTree newTree, DefaultTreeCellRenderer newDelegate)
	{
		super();
		
		Preconditions.checkNotNull(newTree, "tree may not be null");
		
		tree = newTree;
		renderer = new FirmwareTreeRenderer(newDelegate);
		// The space bar becomes a click on the selected row, which starts an edit below.
		tree.addKeyListener(new SpacebarListener());
	}
	
	@Override
	public boolean isCellEditable(EventObject e)
	{
		// Only clicks, real or made by SpacebarListener, on a row shown as an
		// enabled checkbox start an edit.
		if (!(e instanceof MouseEvent)) return false;
		
		MouseEvent mouseEvent = (MouseEvent)e;
		TreePath path = tree.getPathForLocation(mouseEvent.getX(), mouseEvent.getY());
		if (path == null) return false;
		
		Component component = renderer.getTreeCellRendererComponent(tree,
																	path.getLastPathComponent(),
																	true,
																	tree.isExpanded(path),
																	tree.getModel().isLeaf(path.getLastPathComponent()),
																	tree.getRowForPath(path),
																	true);
		return component == renderer.getCheckBox() && component.isEnabled();
	}
	
	@Override
	public Component getTreeCellEditorComponent(JTree nonNullableTree,
												Object value,
												boolean isSelected,
												boolean expanded,
												boolean leaf,
												int row)
	{
		Component component = renderer.getTreeCellRendererComponent(nonNullableTree,
																	value,
																	isSelected,
																	expanded,
																	leaf,
																	row,
																	true);
		editedNode = renderer.getLastNode();
		
		JCheckBox checkbox = renderer.getCheckBox();
		// StopEditingOnAction removes itself only when it fires, so an edit that was cancelled
		// instead would leave it behind; it is removed first to keep a single copy.
		checkbox.removeActionListener(stopEditing);
		checkbox.addActionListener(stopEditing);
		return component;
	}
	
	/**
	 * Returns the edited node, which the tree model stores back into its tree
	 * node, so the tree node keeps its {@link DeviceNode}.
	 */
	@Override
	public Object getCellEditorValue()
	{
		return editedNode;
	}
	
	@Override
	public boolean stopCellEditing()
	{
		editedNode.setSelected(renderer.getCheckBox().isSelected());
		return super.stopCellEditing();
	}
}
