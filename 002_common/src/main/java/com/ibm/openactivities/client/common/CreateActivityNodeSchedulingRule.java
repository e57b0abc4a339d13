package com.ibm.openactivities.client.common;

import org.eclipse.core.runtime.jobs.ISchedulingRule;

/**
 * Scheduling rule shared by the node creation jobs, so that they run one after another and a
 * drop cannot create the same target (such as a new activity) twice.
 */
public class CreateActivityNodeSchedulingRule implements ISchedulingRule
{
	public boolean contains(ISchedulingRule rule)
	{
		return rule == this;
	}

	public boolean isConflicting(ISchedulingRule rule)
	{
		return rule == this;
	}
}
