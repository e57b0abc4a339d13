/*
 * Background job that delays a type-ahead search until typing pauses, then fetches results and
 * opens the suggestions popup on the UI thread. Every job sleeps TYPE_AHEAD_DELAY milliseconds
 * while counted in the shared static _waitState; a job that wakes while others are still counted
 * exits, so only the last job of a burst searches. That job reads the drop-down's current text,
 * fetches data through the drop-down's adapter while holding the drop-down's lock, and schedules a
 * UIJob that builds the popup.
 */
package com.ibm.openactivities.client.common.search;

import com.ibm.openactivities.client.common.ActivityshelfPlugin;
import com.ibm.openactivities.client.common.service.Activator;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.progress.UIJob;

public class TypeAheadThread extends Job
{
    private Text _textField;
	private String _initialText;
	
	private static boolean _enabled = true;
	
	/**
	 * Shared by all instances: the number of jobs currently sleeping. Example: jobs at 0 ms and
	 * 200 ms raise it to 2; the first wakes at 500 ms, drops it to 1 and exits, and the second
	 * wakes at 700 ms, drops it to 0 and searches.
	 */
	private static AtomicInteger _waitState = new AtomicInteger();	

	private TypeAheadDropDown _dropDown = null;
	private String _searchTextDisplayType = null;

	/**
	 * Default delay in milliseconds, replaced by the static block when the resource bundle
	 * supplies typeahead.delay.
	 */
	private static long TYPE_AHEAD_DELAY = 500;


	public TypeAheadThread( Text textField, TypeAheadDropDown dropDown ) {
		super("OA TypeAhead Service"); //$NON-NLS-1$
		
		_dropDown = dropDown;
		_textField = textField;
		_initialText = _textField.getText();
        _searchTextDisplayType = (String) _textField.getData();
	}

	protected IStatus run(IProgressMonitor progressMonitor) {
		if ( !isEnabled() )
			return Status.OK_STATUS;
		
		// The text captured at construction only decides whether to run at all; the search itself
		// uses the drop-down's text when the delay ends.
		if ( _initialText.length() == 0 )
			return Status.OK_STATUS;
		

		// Counted before sleeping so that any job waking during this sleep sees this newer request
		// is pending.
		_waitState.incrementAndGet();
		try {
			Thread.sleep( TYPE_AHEAD_DELAY );
		} catch (InterruptedException e) {
			Logger logger = ActivityshelfPlugin.getLogger();
			if (logger.isLoggable(Level.SEVERE)) {
				logger.log(Level.SEVERE, "err.generic", e); //$NON-NLS-1$
			}
			_waitState.decrementAndGet();
			return Status.OK_STATUS;
		}
		
		_waitState.decrementAndGet();
		

		// a newer request is still waiting, let it do the search
		if ( _waitState.get() > 0 )
			return Status.OK_STATUS;
		
		
		if ( !isEnabled() )
			return Status.OK_STATUS;
		
		// Read after the delay so the search uses what is in the field now, not what it held when
		// the job was created.
		final String endingText = _dropDown.getTextToSearch();
				
		SearchRetrievalOptions opt = _dropDown.getSearchOptions();

		if ( !_dropDown.getAdapter().isEnabled( opt ) )
			return Status.OK_STATUS;
		
		if (endingText != null && !endingText.trim().equals("")) //$NON-NLS-1$
		{
			// Locking the drop-down keeps the option change and the stored results together for
			// this job.
			synchronized (_dropDown) {
				opt.setSearchResultType(_searchTextDisplayType);
                _dropDown.setSearchBrowseData( _dropDown.getAdapter().getSearchBrowseData(endingText, opt));
			
				// The popup is built in a UIJob because SWT widgets may only be touched on the UI
				// thread; any exception while building it is swallowed.
				UIJob updateUI = new UIJob("OA TypeAhead UI") { //$NON-NLS-1$
					public IStatus runInUIThread( IProgressMonitor monitor ) {
						try {
							if ( endingText != null ) {
				                _dropDown.makeNewPopUp(endingText, _textField );
							}
						}
						catch(Exception ignore) {
						}
	                    
	                    return Status.OK_STATUS;  
	                }  
	            };
	            
	            updateUI.schedule();
	            
	            return Status.OK_STATUS;
			}
			
		}
		return Status.OK_STATUS;
	}

	public static boolean isEnabled() {
		return _enabled;
	}


	static
	{
		String waitval = null;
		
		try {
		// A missing key or a value that is not a long lands in the catch, which logs it and keeps
		// the 500 ms default.
		waitval = Platform.getResourceBundle(Activator.getDefault().getBundle()).getString("typeahead.delay");
		
		if ( waitval != null )
			TYPE_AHEAD_DELAY = Long.parseLong( waitval );
		} catch(Exception e){
			final Logger logger = ActivityshelfPlugin.getLogger();
			logger.log(Level.SEVERE, "err.generic", e); //$NON-NLS-1$
		}
	}
}
