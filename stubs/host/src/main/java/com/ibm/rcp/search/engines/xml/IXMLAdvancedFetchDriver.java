/*
 * Stand-in for the host platform's API (mail client platform): a fetch driver that opens the stream
 * of its URL itself (for its own authentication).
 */
package com.ibm.rcp.search.engines.xml;

import java.io.InputStream;
import java.net.URL;

public interface IXMLAdvancedFetchDriver extends IXMLFetchDriver {

	InputStream getInputStream(URL url);
}
