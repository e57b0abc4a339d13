package com.ibm.lconn.client.service.data;

import java.util.List;

/**
 * The server's limits on uploaded files: the largest size in bytes (-1: no limit) and the file
 * extensions it refuses.
 */
public class FileSizeConfig {

	private final long fileSizeLimit;
	private final List<String> extensions;

	public FileSizeConfig(long fileSizeLimit, List<String> extensions) {
		this.fileSizeLimit = fileSizeLimit;
		this.extensions = extensions;
	}

	public long getFileSizeLimit() {
		return fileSizeLimit;
	}

	public List<String> getExtensions() {
		return extensions;
	}
}
