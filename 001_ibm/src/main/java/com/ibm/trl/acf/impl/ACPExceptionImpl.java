package com.ibm.trl.acf.impl;

import com.ibm.trl.acf.api.ActiveContentProcessorException;

import java.util.Iterator;
import java.util.Locale;

/**
 * A wrapper of an exception thrown from the lower level. 
 *
 */
class ACPExceptionImpl extends ActiveContentProcessorException {

	private static String msgKey = "exception.in.processing.active.content";
	
	/**
	 * Serial version UID.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor. 
	 * 
	 * @param cause the cause of this exception.
	 */
	public ACPExceptionImpl(Throwable cause) {
		// The cause must be non-null. Its message fills the default-locale text built from msgKey.
		super(Localizer.getDefaultMessage(msgKey, cause.getMessage()), cause);
	}
	
	@Override
	public Iterator getLocales() {
		return Localizer.getSupportedLocales();
	}
	
	public String getMessage(Locale locale) {
		// Built when asked, from the same key and cause message used at construction, so each
		// locale's text matches the default one.
		return Localizer.localize(locale, msgKey, getCause().getMessage());
	}
}
