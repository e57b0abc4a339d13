/*
 * Declares parsing an Atom document from a String, URI, URL or InputStream, passing events to an
 * IHandler. Each overload may throw FeedException or IOException.
 */
package com.ibm.openactivities.atom.parser;

import com.ibm.openactivities.atom.common.Constants;
import com.ibm.openactivities.atom.exception.FeedException;
import com.ibm.openactivities.atom.parser.impl.Parser;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;

public interface IParser extends Constants {
	/**
	 * A single Parser, created when this interface is initialized and shared by every caller of
	 * INSTANCE.
	 */
	public final static IParser INSTANCE = new Parser();
	
	public void parse(String url, IHandler handler) throws FeedException, IOException;
	public void parse(URI url, IHandler handler ) throws FeedException, IOException;
	public void parse(URL url, IHandler handler ) throws FeedException, IOException;
    /**
     * An InputStream carries no location of its own, so this overload takes the base URL as a
     * separate argument.
     */
    public void parse(InputStream stream, IHandler handler, URL baseUrl ) throws FeedException, IOException;
}
