/*
 * List cell renderer whose getBackground always returns a fully transparent color (alpha zero),
 * whatever background was set.
 */
package com.telravia.vitex.client.desktop;

import java.awt.Color;

import javax.swing.DefaultListCellRenderer;

public class JListTransparentCells extends DefaultListCellRenderer
{
	private static final long serialVersionUID = 1L;
	
	private final Color transparent = new Color(0,0,0,0);
	
	@Override
	public Color getBackground()
	{
		return transparent;
	}
}
