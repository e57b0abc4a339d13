package com.ibm.trl.acf.impl;

import com.ibm.trl.acf.api.ActiveContentDetectedException;

/**
 * Thrown by a filter in validation mode at the first active content it finds; it carries that
 * fragment.
 */
public class ACDetectedExceptionImpl extends ActiveContentDetectedException {

	private static final long serialVersionUID = 1L;

	/**
	 * @param detectedActiveContentFragment the start tag of the element that holds the active
	 *            content.
	 */
	public ACDetectedExceptionImpl(String detectedActiveContentFragment) {
		super(Localizer.getDefaultMessage("active.content.detected", detectedActiveContentFragment),
				detectedActiveContentFragment);
	}
}
