/*
 * Passes an input stream through while copying every chunk returned by the bulk read into a
 * temporary file, which is recreated empty and deleted when the JVM exits.
 */
package com.ibm.openactivities.client.common.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class TFilterInputStream extends FilterInputStream {
	private FileOutputStream fileWriter;
	
	public TFilterInputStream(InputStream in, String tempFileName) {
		super(in);
		File f = new File(tempFileName);
		if (f.exists()) f.delete();
		f.deleteOnExit();
		try {
			// If the file cannot be opened the error is printed and fileWriter stays null, so
			// reads pass through without copying.
			fileWriter = new FileOutputStream(f);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	public  int read(byte[] a, int offset, int length) throws IOException {
		 int c = super.read(a, offset, length);
		 if (c != -1 && fileWriter != null) {
			 fileWriter.write(a, offset, c);
		 } 
		return c;
	}
	
	public void close() throws IOException {
		super.close();
		if (fileWriter != null) {
			fileWriter.flush();
			fileWriter.close();
		}
	}

}
