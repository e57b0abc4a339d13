/*
 * Single callback that receives an Exception and answers with a boolean; BaseHandler's default
 * answers true.
 */
package com.ibm.openactivities.atom.parser;

public interface IErrorHandler {
	public boolean error(Exception  e);
}
