package com.telravia.vitex.client.desktop;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * Turns the space bar into a left mouse press and release on the selected tree node, if any, or at
 * the source's location for other components.
 */
class SpacebarListener extends KeyAdapter
{
	private boolean pressed;
	
	@Override
	public void keyPressed(KeyEvent e)
	{
		if (e.getKeyCode() == KeyEvent.VK_SPACE)
		{
			// Key auto-repeat sends repeated presses; the flag sends only one MOUSE_PRESSED until
			// release.
			if (pressed) return;
			
			pressed = true;
			
			JComponent source = (JComponent)e.getSource();
			
			Point point = getMousePosition(source);
			if (point == null) return;
			
			source.dispatchEvent(new MouseEvent(source, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), MouseEvent.BUTTON1_DOWN_MASK, point.x, point.y, 1, false, MouseEvent.BUTTON1));
		}
	}
	
	@Override
	public void keyReleased(KeyEvent e)
	{
		if (e.getKeyCode() == KeyEvent.VK_SPACE)
		{
			if (!pressed) return;
			
			pressed = false;
			
			JComponent source = (JComponent)e.getSource();
			
			Point point = getMousePosition(source);
			if (point == null) return;
			
			source.dispatchEvent(new MouseEvent(source, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), MouseEvent.BUTTON1_DOWN_MASK, point.x, point.y, 1, false, MouseEvent.BUTTON1));
		}
	}
	
	private Point getMousePosition(JComponent source)
	{
		// Place mouse cursor over the center of the selected item
		if (source instanceof JTree)
		{
			JTree tree = (JTree)source;
			// Without a selection there is nothing to press; the nodes are DefaultMutableTreeNodes.
			if (tree.getSelectionPath() == null) return null;
			DefaultMutableTreeNode node = (DefaultMutableTreeNode)tree.getSelectionPath().getLastPathComponent();
			Rectangle bounds = tree.getPathBounds(new TreePath(node.getPath()));
			return new Point(bounds.x+bounds.width/2, bounds.y+bounds.height/2);
		}
		
		// The source's location in its own coordinates.
		return new Point(0, 0);
	}
}
