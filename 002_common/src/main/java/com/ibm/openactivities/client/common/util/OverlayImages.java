/*
 * Composes two SWT images side by side into one descriptor: the canvas is the sum of their widths
 * and the larger of their heights, with the base drawn at the top left and the overlay aligned to
 * the bottom right.
 */
package com.ibm.openactivities.client.common.util;

import org.eclipse.jface.resource.CompositeImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;

public class OverlayImages extends CompositeImageDescriptor {

	private Image baseImage;
	private ImageData overlayImageData;
	private Point size;

	public OverlayImages(Image baseImage, Image overlayImage) {
		this.baseImage = baseImage;
		overlayImageData = overlayImage.getImageData();
		int width = baseImage.getBounds().width + overlayImage.getBounds().width;
		int height = baseImage.getBounds().height > overlayImage.getBounds().height ?
					 baseImage.getBounds().height : overlayImage.getBounds().height;
		size = new Point(width, height);
	}

	/**
	 * Each call creates a new Image, which the caller must dispose.
	 */
	public Image getImage() {
		return createImage();
	}

	@Override
	protected Point getSize() {
		return size;
	}

	@SuppressWarnings("static-access")
	protected void drawCompositeImage(int width, int height) {
		drawImage(baseImage.getImageData(), 0, 0);
		// E.g. a 16x16 base and an 8x10 overlay give a 24x16 canvas, with the overlay drawn at
		// (16, 6).
		drawImage(overlayImageData,
				  size.x - overlayImageData.width,
				  size.y - overlayImageData.height);
	}

}
