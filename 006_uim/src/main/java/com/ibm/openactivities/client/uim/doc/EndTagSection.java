/*
 * Holds a closing img tag, written only when its image is written as a tag, so a keybrd image
 * loses it.
 */
package com.ibm.openactivities.client.uim.doc;

public class EndTagSection {

	private String _text = null;
	private ImageSection _image = null;
	
	public EndTagSection(ImageSection image, String data, int start, int end) {
		_text = data.substring(start, end);
		_image = image;
	}
	
	@Override
	public String toString() {
		if (_image != null && _image.isTag()) {
			return _text;
		}
		return "";
	}

}
