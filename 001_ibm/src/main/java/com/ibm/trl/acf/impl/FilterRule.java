package com.ibm.trl.acf.impl;

import java.util.List;

/**
 * A filter rule which consists of a name, a class name 
 * and a list of rules to be applied. 
 * 
 */
public class FilterRule {

	private String filterName;
	private String className;
	private boolean keepAsFragment;
	private boolean verboseOutput;
	/**
	 * Stored as given, not copied. Null when no filter-rule id matched the filter name.
	 */
	private List target;

	/**
	 * Constructor. 
	 * 
	 * @param filterName a filter name.
	 * @param className a class name which implements a filter specified by the 
	 * 					filter name.
	 * @param verboseOutput whether the filter produces verbose output.
	 * @param target a collection of targets.
	 */
	public FilterRule(String filterName, String className, boolean verboseOutput, List target) {
		this.filterName = filterName;
		this.className = className;
		this.verboseOutput = verboseOutput;
		this.target = target;
	}

	/**
	 * Return a filter name.
	 * 
	 * @return a filter name.
	 */
	public String getFilterName() {
		return filterName;
	}
	
	/**
	 * Return a class name which implements a filter specified by the filter name.
	 * @return a class name which implements a filter specified by the filter name.
	 */
	public String getClassName() {
		return className;
	}
	
	/**
	 * From the filter's verbose-output attribute. True only when it reads "true" in any case.
	 */
	public boolean isVerboseOutput() {
		return verboseOutput;
	}

	/**
	 * Return a boolean value that specifies keeping fragment node "&lt;/tag" as is.  
	 * Default is "false". 
	 * 
	 * @return a boolean value that specifies keeping fragment node "&lt;/tag" as is.
	 */
	public boolean isKeepAsFragment() {
		return keepAsFragment;
	}

	/**
	 * Return a collection of targets.
	 * @return a collection of targets.
	 */
	public List getTarget() {
		return target;
	}
}
