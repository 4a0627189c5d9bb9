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
			// Scales to the panel width, or to its height where the panel is relatively wider than the
			// image, with the aspect ratio kept, so the image fits the panel. A zero width or height
			// on first paint is passed straight to Scalr.
			Scalr.Mode mode = (long)width * image.getHeight() > (long)height * image.getWidth() ? Scalr.Mode.FIT_TO_HEIGHT : Scalr.Mode.FIT_TO_WIDTH;
			lastImage = Scalr.resize(image, Scalr.Method.QUALITY, mode, getWidth(), getHeight(), new BufferedImageOp[]{Scalr.OP_ANTIALIAS});
			lastWidth = width;
			lastHeight = height;
		}
		
		g.drawImage(lastImage, 0, 0, this);
	}
}
