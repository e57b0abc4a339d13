/*
 * Splits chat HTML at each tag whose name starts with IMG or img into text, image and image
 * end-tag sections, so callers can list the images, give them new file names and rebuild the HTML
 * through toString. All splitting happens in the constructor, which also records whether any image
 * needs uploading.
 */
package com.ibm.openactivities.client.uim.doc;

import com.ibm.openactivities.client.uim.Activator;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ChatDocument {

	private ArrayList elements = new ArrayList();
	private int imageCount = 0;
	protected boolean _needUpload = false;

	public ChatDocument(String data) {
		int start = 0, next, endTagEnd;
		ImageSection lastImage = null;

		// E.g. a<img src="x.gif">b yields the text a, an image section for the tag and the final
		// text b; a closing img tag is tied to the last image seen.
		while ((next = findTag(data, start, "IMG", "img")) >= 0) {
			elements.add(new TextSection(data, start, next));
			start = next;
			next = data.indexOf(">", start);
			if (next > 0) {
				if (data.charAt(start + 1) == '/') {
					endTagEnd = next + 1;
					elements.add(new EndTagSection(lastImage, data, start, endTagEnd));
					start = endTagEnd;
				} else {
					next += 1;
					imageCount += 1;
					lastImage = new ImageSection(data, start, next);
					elements.add(lastImage);
					start = next;
					if(lastImage.uploadImage()) {
						_needUpload = true;
					}
				}
			} else {
				// With no > after the tag, a warning shows up to 30 characters and everything from
				// the tag on stays text.
				Logger logger = Activator.getLogger();
				if (logger.isLoggable(Level.WARNING)) {
					logger
							.log(Level.WARNING, "warn.badhtml", new Object[] { data.substring(start, Math.min(start + 30, data.length())) });
				}
				// unterminated tag: keep the rest as plain text
				break;
			}
		}
		elements.add(new TextSection(data, start, data.length()));
	}
	
	/**
	 * Lists only images written as tags, the same objects as in elements, so updateFile on them
	 * changes what toString produces.
	 */
	public List getImageList() {
		ArrayList images = new ArrayList(imageCount);
		for (Object element : elements) {
			if (element instanceof ImageSection) {
				final ImageSection image = (ImageSection) element;
				if (image.isTag()) {
					images.add(image);
				}
			}
		}
		return images;
	}
	
	@Override
	public String toString() {
		StringBuffer buff = new StringBuffer();
		for (Object element : elements) {
			buff.append(element.toString());
		}
		String chatDoc = buff.toString().replaceAll(" &#9668;", "&nbsp;&#9668;");
		Logger logger = Activator.getLogger();
		if (logger.isLoggable(Level.FINEST)) {
			logger.finest("Chat Data\n" + chatDoc);
		}
		return chatDoc;
	}

	/** 
	 * @return the _needUpload
	 */
	public boolean needUpload() {
		return _needUpload;
	}

	/**
	 * Returns the index of the next < whose name, after an optional /, starts with either
	 * spelling, or -1.
	 */
	private int findTag(String data, int start, String upperTag, String lowerTag) {
		int len1;
		int tagStart;
		while ((tagStart = data.indexOf("<", start)) >= 0) {
			if (tagStart + 1 < data.length() && data.charAt(tagStart + 1) == '/') {
				len1 = 2;
			} else {
				len1 = 1;
			}
			if (data.startsWith(upperTag, tagStart + len1) ||
					data.startsWith(lowerTag, tagStart + len1)) {
				return tagStart;
			}
			start = tagStart + len1;
		}
		return -1;
	}

}
