package com.telravia.vitex.client.desktop;

import com.google.common.base.Preconditions;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;

import javax.swing.JPanel;

import org.imgscalr.Scalr;

/**
 * A {@link JPanel} that scales a {@link BufferedImage} to fit its area and renders the image there.
 */
public class ScalingPanel extends JPanel
{
	private final BufferedImage image;
	
	/**
	 * Cache key: the scaled image is rebuilt only when the panel size changes.
	 */
	private int lastWidth, lastHeight;
	private BufferedImage lastImage;
	
	/**
	 * Creates a new {@link ScalingPanel} to draw the given image.
	 * 
	 * @param image - {@link BufferedImage} to draw into the bounds of the panel
	 */
	public ScalingPanel(BufferedImage image)
	{
		// Null is rejected here, so paintComponent never has to check.
		Preconditions.checkNotNull(image, "image may not be null");
		
		this.image = image;
		
		setOpaque(false);
	}
	
	@Override
	protected void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		
		int width = getWidth(), height = getHeight();
		if (width != lastWidth || height != lastHeight)
		{
			// FIT_TO_WIDTH scales to the panel width with the aspect ratio kept, so the height can
			// overflow or fall short of the panel. A zero width or height on first paint is passed
			// straight to Scalr.
			lastImage = Scalr.resize(image, Scalr.Method.QUALITY, Scalr.Mode.FIT_TO_WIDTH, getWidth(), getHeight(), new BufferedImageOp[]{Scalr.OP_ANTIALIAS});
			lastWidth = width;
			lastHeight = height;
		}
		
		g.drawImage(lastImage, 0, 0, this);
	}
}
