package com.ibm.openactivities.internal.service.core;

import com.ibm.openactivities.ExecutionContext;
import com.ibm.openactivities.data.EventCollection;
import com.ibm.openactivities.data.EventLogEntry;
import com.ibm.openactivities.data.NodeRetrievalOptions;
import com.ibm.openactivities.exception.OpenActivitiesException;
import com.ibm.openactivities.util.LogUtil;

import java.util.BitSet;
import java.util.Date;

public class EventLogEntryCatalogBo extends BaseBo {
	
	/**
     * This method is to construct a Catalog object with BitSet.
     */
	protected EventLogEntryCatalogBo(ExecutionContext executionContext, BitSet flags)
            throws OpenActivitiesException {
        this(executionContext);
        this.open(flags);
    }
	
	/**
     * This method is to construct a Catalog object without BitSet.
     */    
	public EventLogEntryCatalogBo(ExecutionContext executionContext) throws OpenActivitiesException {
        super(executionContext);
    }
	
	/**
	 * This method is to open a Catalog object without BitSet.
	 */
	public void open() throws OpenActivitiesException {
        open(null);
	}
	
	/**
	 * This method is to open a Catalog object with BitSet.
	 */
	@Override
	public void open(BitSet flags) throws OpenActivitiesException {
		super.open(flags);
	}
    
    /**
     * This method is to get activities log entries with specific options.
     * 
     * @param filterConfig
     * @return The translated log entries and their total count.
     * @throws OpenActivitiesException
     */
    public EventCollection getEventLog(NodeRetrievalOptions filterConfig)
        	throws OpenActivitiesException {
    	// Passes null for both dates and leaves the rest to the DAO.
    	return getEventLog(null, null, filterConfig);
    }
    
    /**
     * This method is to get activities log entries with a specific range of date.
     * 
     * @param since
     * @param until
     * @param filterConfig
     * @return The translated log entries and their total count.
     * @throws OpenActivitiesException
     */
    public EventCollection getEventLog(Date since, Date until, NodeRetrievalOptions filterConfig)
        	throws OpenActivitiesException{    	
        EventLogEntry[] logs = getDaoFactory().getNodeSummaryDao().getActivitiesLogEntries(since, until, filterConfig);
        
        logs = translateEntries(logs);
        
        // The total comes from a separate count query, not from the length of the returned array.
        int eventCount = getDaoFactory().getNodeSummaryDao().getActivitiesLogEntriesTotal(since, until, filterConfig);
        
        EventCollection evc = new EventCollection();
        evc.setEvents(logs);
        evc.setTotal(eventCount);
        return evc;
    }

    /**
     * Titles are rewritten in place and the same array is returned; null or empty input comes back
     * unchanged. Running it twice on one array would translate titles that are already translated.
     */
    private EventLogEntry[] translateEntries(EventLogEntry[] entries) {
    	if(entries == null || entries.length == 0) {
    		return entries;
    	}
    	
    	for(int i = 0 ; i < entries.length ; i++) {
    		String safeName = getSafeName(entries[i]);
    		String objectTitle = entries[i].getObjectTitle();
    		String objectMessage1 = entries[i].getObjectMessage1();
    		String objectMessage2 = entries[i].getObjectMessage2();
    		
			String translation = objectTitle;
			int eventType = entries[i].getType();
    		
			// The type range decides which values fill the message: the creator name and title;
			// name, first message and title; or name, both messages and title. Any type not listed
			// falls back to the type label followed by the title.
			if(   (eventType >= 0     && eventType <= 3)
			   || (eventType >= 16    && eventType <= 17)) {
				
				// The creator name may be null when the entry has no stamp or profile; it is
				// passed on as is.
				translation = LogUtil.getString(getLogResource(eventType), safeName, objectTitle);
			} else if(  (eventType  >= 4   && eventType <= 13)  
					  || (eventType >= 18  && eventType <= 19)
					  || (eventType >= 23  && eventType <= 27)
					  || eventType == 29) {
				translation = LogUtil.getString(getLogResource(eventType), safeName, objectMessage1, objectTitle);
			} else if((eventType  >= 14  && eventType <= 15)  
					  || (eventType >= 20  && eventType <= 22)) {
								
				translation = LogUtil.getString(getLogResource(eventType), safeName, objectMessage1, objectMessage2, objectTitle);
			} else if((eventType == 28 || eventType == 30)) {
								
				// For types 28 and 30 the first message picks the key suffix. A null message gives
				// a key ending in ".null".
				translation = LogUtil.getString(getLogResource(eventType) + "." + objectMessage1, safeName, objectTitle);
			} else {
				translation = entries[i].getTypeLabel() + ": " +  objectTitle;
			}
	    	
	    	entries[i].setObjectTitle(translation);
    	}
    	
    	return entries;
    }
    
    private String getLogResource(int eventType) {
    	// For example, type 5 gives "label.logentry.event.5".
    	return "label.logentry.event." + eventType;
    }
    
    /**
     * Returns the creator's display name, or null when either level is missing.
     */
    private String getSafeName(EventLogEntry logEntry){
    	
    	// The creator stamp or its member profile may be missing, so each
    	// level is checked before reading the display name.
    	if(logEntry.getCreated() == null){
    		return null;
    	}
    	
    	if(logEntry.getCreated().getMemberProfile() == null){
    		return null;
    	}
    	
    	return logEntry.getCreated().getMemberProfile().getDisplayName();
    	
    }
}
