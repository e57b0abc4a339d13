package com.ibm.openactivities.client.common.util;

import com.ibm.openactivities.client.common.ActivityshelfPlugin;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * JobStatus is a subclass of <code>Status</code>.
 * The instance of this class is always OK status.
 */
public class JobStatus extends Status {
	protected Object _data = null;

	/**
	 * Constructor
	 */
	public JobStatus(Object data) {
		// The severity is always OK, the code is -1 and the message is fixed. Only _data varies
		// between jobs.
		super(IStatus.OK, ActivityshelfPlugin.getDefault().getBundle().getSymbolicName(), -1, "Job completed successfully", null);	

		_data = data;
	}
	
	public Object getData() {
		return _data;
	}
	
	public void setData(Object data) {
		_data = data;
	}
}
