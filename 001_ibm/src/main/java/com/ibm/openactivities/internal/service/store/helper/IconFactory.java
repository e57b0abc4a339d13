package com.ibm.openactivities.internal.service.store.helper;

import com.ibm.openactivities.data.Content;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

public class IconFactory  {
	
	public static final int MAX_SIZE = 16;
	public static final String THUMB_PREFIX = "icon_";
	

	/**
	 * create the resized image to use as icon
	 * @param is input image stream
	 * @param fileName based on the original file name
	 * @param contentType mime type of the input image
	 * @return The Content for the new icon within com.ibm.openactivities.data package, or null for an unsupported type
	 * @throws IOException
	 */
	public static Content create(InputStream is, String fileName, String contentType) throws IOException {
		
		if(!isValidImageMimeType(contentType))
			return null; // not valid type to process

		Content content = new Content();

		Image image = ImageIO.read(is);
		if (image == null)
			return null; // no reader could decode the image
		Image toolkitImage = null;
		int width = image.getWidth(null);
		int height = image.getHeight(null);

		// Only resize the image if one or both of the dimensions is bigger than target size
		// In all cases, adjust size to maintain proportion as needed
		if (width <= IconFactory.MAX_SIZE && height <= IconFactory.MAX_SIZE) {
			toolkitImage = image;
		} else if (width > height) {
			toolkitImage = image.getScaledInstance(IconFactory.MAX_SIZE,
					Math.max(1, IconFactory.MAX_SIZE * height / width), Image.SCALE_SMOOTH);
		} else {
			toolkitImage = image.getScaledInstance(Math.max(1, IconFactory.MAX_SIZE * width
					/ height), IconFactory.MAX_SIZE, Image.SCALE_SMOOTH);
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
		
		fileName = IconFactory.THUMB_PREFIX + fileName;
		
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
	
	private static boolean isValidImageMimeType(String mimeType) {
		if (mimeType == null)
			return false;
		
		if (mimeType.startsWith("image/") && !mimeType.equals("image/tiff")) {
			return true;
		} else {
			return false;
		}
	}

}
