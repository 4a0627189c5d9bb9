/*
 * Ends a cell edit when a button fires: on its first action it detaches itself from that button
 * and asks the editor to stop editing, so later clicks do nothing.
 */
package com.telravia.vitex.client.desktop;

import com.google.common.base.Preconditions;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.CellEditor;

class StopEditingOnAction implements ActionListener
{
	private final CellEditor editor;
	
	public StopEditingOnAction(CellEditor editor)
	{
		Preconditions.checkNotNull(editor, "editor may not be null");
		
		this.editor = editor;
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		AbstractButton source = (AbstractButton)e.getSource();
		source.removeActionListener(this);
		editor.stopCellEditing();
	}
}
