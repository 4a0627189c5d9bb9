/*
 * Tree cell renderer that returns a fully transparent color (alpha zero) as its background and
 * non-selected node background; the selection color is inherited unchanged.
 */
package com.telravia.vitex.client.desktop;

import java.awt.Color;

import javax.swing.tree.DefaultTreeCellRenderer;

public class JTreeTransparentCells extends DefaultTreeCellRenderer
{
	private static final long serialVersionUID = 1L;
	
	private final Color transparent = new Color(0,0,0,0);
	
	@Override
	public Color getBackgroundNonSelectionColor()
	{
		return transparent;
	}
	
	@Override
	public Color getBackground()
	{
		return transparent;
	}
}
