/*
 * Stand-in for the host platform's API (mail client platform): the content registry service
 * (id com.ibm.content.operations.common.data.DataAsMIMEStream) that gives a content, such as a mail,
 * as a MIME stream.
 */
package com.ibm.content.operations.common.api;

import com.ibm.content.operations.registry.api.Context;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

public interface DataAsMIMEStream {

	InputStream getDataInputStream(URI uri, Context context) throws IOException;
}
