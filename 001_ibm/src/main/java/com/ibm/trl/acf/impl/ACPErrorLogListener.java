package com.ibm.trl.acf.impl;

import com.ibm.dharma.sgml.ErrorLogListener;

import java.util.logging.Logger;

/**
 * An adapter which forwards SGML parser error logs to the shared logger of
 * active content filter.
 * 
 */
class ACPErrorLogListener implements ErrorLogListener {

	private Logger _logger;

	/**
	 * Constructor.
	 * 
	 * @param logger the shared logger.
	 */
	public ACPErrorLogListener(Logger logger) {
		_logger = logger;
	}

	@Override
	public void errorLog(int type, String msg) {
		// Every parser message goes to FINEST. The type argument is ignored, so errors and
		// warnings look the same in the log.
		_logger.finest(msg);
	}

}
