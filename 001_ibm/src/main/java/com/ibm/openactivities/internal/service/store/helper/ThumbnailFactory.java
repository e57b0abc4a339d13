package com.ibm.openactivities.internal.service.store.helper;

import com.ibm.openactivities.data.Content;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

/**
 * Factory to create thumbnail from image
 *
 */
public class ThumbnailFactory  {
	
	public static final int MAX_SIZE = 250;
	public static final String THUMB_PREFIX = "thumb_";
	
	/**
	 * create the resized image to use as thumbnail
	 * based on the original source image;
	 * a light blur filter is applied to the result.
	 * @param is input image stream
	 * @param fileName based on the original file name
	 * @return The Content for the new thumbnail within com.ibm.openactivities.data package, or null if the image is smaller than the thumbnail size
	 * @throws IOException
	 */
	public static Content create(InputStream is, String fileName) throws IOException {
		Content content = new Content();
		
		Image image = ImageIO.read(is);
		if (image == null)
			return null; // no reader could decode the image
		Image toolkitImage = null;
		int width = image.getWidth(null);
		int height = image.getHeight(null);

		// Only create a thumbnail if one or both of the dimensions reaches the target size
		// In all cases, adjust size to maintain proportion as needed
		if (width < ThumbnailFactory.MAX_SIZE && height < ThumbnailFactory.MAX_SIZE) return null;

		if (width > height) {
			toolkitImage = image.getScaledInstance(ThumbnailFactory.MAX_SIZE,
					Math.max(1, ThumbnailFactory.MAX_SIZE * height / width), Image.SCALE_SMOOTH);
		} else {
			toolkitImage = image.getScaledInstance(Math.max(1, ThumbnailFactory.MAX_SIZE * width
					/ height), ThumbnailFactory.MAX_SIZE, Image.SCALE_SMOOTH);
		}
		
		ImageIcon icon = new ImageIcon(toolkitImage);
		toolkitImage = icon.getImage();
		BufferedImage bufImage = new BufferedImage(toolkitImage.getWidth(null),
				toolkitImage.getHeight(null), BufferedImage.TYPE_INT_RGB);

		Graphics graphics = bufImage.createGraphics();
		graphics.setColor(Color.white);
		graphics.fillRect(0, 0, toolkitImage.getWidth(null), toolkitImage.getHeight(null));
		graphics.drawImage(toolkitImage, 0, 0, null);
		graphics.dispose();
		
		// Define a convolution kernel to blur the image
		float weight = 1.0f/100;
		float[] elements = { 0.0f, 1.0f*weight, 0.0f,
							 1.0f*weight, 1.0f-(weight*4), 1.0f*weight,
							 0.0f, 1.0f*weight,	0.0f };
		Kernel kernel = new Kernel(3, 3, elements);

		// Blur the image
		ConvolveOp cop = new ConvolveOp(kernel, ConvolveOp.EDGE_NO_OP, null);
		bufImage = cop.filter(bufImage, null);
		
		fileName = ThumbnailFactory.THUMB_PREFIX + fileName;
		
		if(!fileName.endsWith(".jpg"))
			fileName = fileName + ".jpg";
		
		content.setFileName(fileName);
		// save as jpg
		content.setMimeType("image/jpeg");

		// convert to inputstream
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ImageIO.write(bufImage, "jpg", baos);
		// set it into content
		content.setInputStream(new ByteArrayInputStream(baos.toByteArray()));
		// finally set the size
		content.setSize(content.getInputStream().available());

		return content;
	}

}
