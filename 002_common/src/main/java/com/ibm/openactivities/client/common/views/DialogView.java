package com.ibm.openactivities.client.common.views;

import com.ibm.openactivities.client.common.ActivityshelfPlugin;
import com.ibm.openactivities.client.common.ObjectHandlerDelegate;
import com.ibm.openactivities.client.common.dialog.DlgConst;
import com.ibm.openactivities.client.common.preferences.ActivitiesPreferences;
import com.ibm.openactivities.client.common.service.OAServiceManager;
import com.ibm.openactivities.client.common.ui.IConnectionChangeEvent;
import com.ibm.openactivities.client.common.ui.IConnectionChangeListener;
import com.ibm.openactivities.client.common.util.ConfirmationHelper;
import com.ibm.openactivities.client.common.util.JobStatus;
import com.ibm.openactivities.data.NodeSummary;
import com.ibm.rcp.jface.launcher.SwitcherParam;
import com.ibm.rcp.jface.launcher.SwitcherResult;
import com.ibm.rcp.jface.launcher.SwitcherService;

import java.util.logging.Level;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.ISaveablePart2;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;
import org.eclipse.ui.progress.UIJob;

/**
 * A base class to use for any VIEW in Activities Client.
 *
 */
public class DialogView extends ViewPart implements ISaveablePart2, IConnectionChangeListener {

	/**
	 * Parent composite
	 */
	private Composite _composite;

	/**
	 * Confirmation helper
	 */
	private ConfirmationHelper _confirmHelper;
	/**
	 * Confirmation flag (cancel input dialogs)
	 */
	private boolean _needsConfirmation = true;
	/**
	 * A helper to process Dialog
	 */
	private DialogViewHelper _helper;
	/**
	 * Keeps track of cancel being pressed twice
	 */
	private boolean _cancelAlreadyPressed = false;
	/**
	 * If an error during the validation od Name field is detected
	 */
	public boolean _validationError = false;

	/**
	 * Current Id
	 */
	private String _currentId;
	/**
	 * Previous Id before wiping out current
	 */
	private String _previousId;
	/**
	 * Current secondary Id
	 */
	private String _currentSecondaryId;
	/**
	 * Previous secondary Id
	 */
	private String _previousSecondaryId;

	/**
	 * Memento key of the node summary
	 */
	public static final String NODESUMMMARY = "ActivitiesNode";
	/**
	 * Memento key of the node summary ID
	 */
	public static final String NODESUMMARY_ID = "ActivitiesNodeID";
	/**
	 * Memento
	 */
	private IMemento _memento;

	/**
	 * Constructor
	 */
	public DialogView() {
		super();
	}

	/**
	 * Create the part control.
	 * 
	 * @param parent the parent composite
	 */
	@Override
	public void createPartControl( Composite parent ) {
		_composite = parent;
		if ( _memento != null ) {
			new Job( "DialogView.restoreState" ) { //$NON-NLS-1$
				@Override
				protected IStatus run( IProgressMonitor monitor ) {
					restoreState();
					return Status.OK_STATUS;
				}
			}.schedule();
		}
		// The listener registered here is removed in dispose.
		ActivitiesPreferences.getDefault().addConnectionChangeListener( this );
	}

	/**
	 * Set focus for the view.
	 */
	@Override
	public void setFocus() {
		// Only valid after createPartControl has stored the parent.
		_composite.setFocus();
	}

	/**
	 * Get parent Composite
	 * @return the composite
	 */
	public Composite getParentComposite() {
		return _composite;
	}
	/**
	 * Set confirmation helper
	 * @param confirmHelper the helper
	 */
	public void setConfirmHelper( ConfirmationHelper confirmHelper ) {
		_confirmHelper = confirmHelper;
	}

	/**
	 * Set Global Objects helper
	 * @param helper the helpers
	 */
	public void setHelper( DialogViewHelper helper ) {
		_helper = helper;
	}
	
	/*
	 * Set when a close has been cancelled (e.g. a failed save after validation)
	 * so that the next prompt cancels the close without asking the user again.
	 */
	private boolean saveStateCancel = false;

	/**
	 * Save before the view is closed
	 * @see org.eclipse.ui.ISaveablePart2#promptToSaveOnClose()
	 */
	@Override
	public int promptToSaveOnClose() {
		//if read-only then nothing to save
		if( _helper.isReadOnly() ) {
			return ISaveablePart2.NO;
		}

		//cancel already pressed and the escape key is still in effect
		if( _cancelAlreadyPressed && _helper.getEscapeKeyPressed() ) {
			_helper.setEscapeKeyPressed( false );
			_cancelAlreadyPressed = false;
			return ISaveablePart2.CANCEL;
		}

		//cancel already pressed and saveState has been called
		if( _cancelAlreadyPressed && saveStateCalled ) {
			saveStateCancel = true;
			_cancelAlreadyPressed = false;
			saveStateCalled = false;
			return ISaveablePart2.CANCEL;
		}

		//a validation error during 'Save' has just been detected -> cancel view close
		if( _validationError ) {
			// saveStateCancel makes the next prompt in the same close sequence also cancel,
			// without showing the dialog.
			saveStateCancel = true;
			_validationError = false;
			return ISaveablePart2.CANCEL;
		}

		//second iteration after the previous one was cancelled
		if( saveStateCancel ) {
			//reset flag
			saveStateCancel = false;
			return ISaveablePart2.CANCEL;
		}
		
		//no confirmation needed and nothing modified: close without asking
		if( ( _needsConfirmation == false ) && isDirty() == false ) {
			_needsConfirmation = true;
			_cancelAlreadyPressed = false;
			return ISaveablePart2.NO;
		}

		// Only reached when none of the flags above has already decided the outcome.
		int rc = _confirmHelper.saveChangesConfirmation();
		if( rc == SWT.YES ) {
			_confirmHelper.setModified( false );
			_needsConfirmation = false;
			// _validationError is a public field and is read right after this save. If it is set
			// by then, the view is marked modified again and the close is cancelled.
			_helper.saveActivityData();
			//the validation code has detected an error during the name field validation
			//do not do saveState next time around
			if( !_validationError ) {
				_validationError = false;
				return ISaveablePart2.NO;
			}
			else {
				_confirmHelper.setModified( true );
				_needsConfirmation = true;
				return ISaveablePart2.CANCEL;
			}
		}
		else if( rc == SWT.NO ) {
			_confirmHelper.setModified( false );
			return ISaveablePart2.NO;
		}

		//Cancel was pressed in the Common Save Dialog
		//and Escape key was pressed to open up the Save Dialog or
		//the second pass thru saveState
		if( _helper.getEscapeKeyPressed() || saveStateCalled ) {
			// Remembers this Cancel so the next prompt, triggered by the escape key or by
			// saveState, cancels straight away instead of asking again.
			_cancelAlreadyPressed = true;	
		}
		_validationError = false;
		return ISaveablePart2.CANCEL;
	}

	/**
	 * Dummy save
	 * @see org.eclipse.ui.ISaveablePart#doSave(org.eclipse.core.runtime.IProgressMonitor)
	 */
	@Override
	public void doSave( IProgressMonitor monitor ) {
	}

	/**
	 * Dummy save as
	 * @see org.eclipse.ui.ISaveablePart#doSaveAs()
	 */
	@Override
	public void doSaveAs() {
	}

	/**
	 * Get dirty flag
	 * @see org.eclipse.ui.ISaveablePart#isDirty()
	 */
	@Override
	public boolean isDirty() {
		// Without a confirmation helper the view is never reported dirty.
		if( _confirmHelper != null ) {
			return _confirmHelper.getModified();
		}
		else {
			return false;
		}
	}

	/**
	 * Dummy saveAs flag
	 * @see org.eclipse.ui.ISaveablePart#isSaveAsAllowed()
	 */
	@Override
	public boolean isSaveAsAllowed() {
		return false;
	}

	/**
	 * Save on close flag
	 * @see org.eclipse.ui.ISaveablePart#isSaveOnCloseNeeded()
	 */

	@Override
	public boolean isSaveOnCloseNeeded() {
		return true;
	}

	/**
	 * Turn dialog confirmation flag on or off
	 * @param needsConfirmation flag indicating if confirmation dialog should be obtained from user before the dialog closes
	 */
	public void setNeedsConfirmDialog( boolean needsConfirmation ) {
		_needsConfirmation = needsConfirmation;
	}

	/**
	 * Set icon for the launcher 
	 * This icon will temporarily replace an icon on the launcher which represents a perspective
	 * @param image the icon; nothing is done if null
	 */
	public void setTitleImage( Image image ) {
		if( image == null ) {
			return;
		}
		SwitcherService switcherService = ActivityshelfPlugin.getDefault().getSwitcherService();
		// Without a switcher service nothing is changed.
		if( switcherService != null ) {
			switcherService.setIcon( getViewSite().getWorkbenchWindow(), getViewSite().getPage().getPerspective(), image );
		}
	}

	/**
	 * Set the text of the launcher button which represents the perspective.
	 * @param title A title for the perspective
	 */
	public void setTitle( String title ) {
		if( title == null ) {
			return;
		}
		SwitcherService switcherService = ActivityshelfPlugin.getDefault().getSwitcherService();
		if( switcherService != null ) {
			switcherService.setText( getViewSite().getWorkbenchWindow(), getViewSite().getPage().getPerspective(), title );
		}
	}

	/**
	 * Set view Id used for the switcher; the previous one is kept.
	 * @param id the id
	 */
	public void setId( String id ) {
		// Keeps the old id so isViewIdChanged can compare against it.
		_previousId = _currentId;
		_currentId = id;
	}

	/**
	 * Set secondary view Id used for the switcher; the previous one is kept.
	 * @param secondaryId the secondary id
	 */
	public void setSecondaryId( String secondaryId ) {
		_previousSecondaryId = _currentSecondaryId;
		_currentSecondaryId = secondaryId;
	}

	/**
	 * Check if we have reopned the same instance which is currently open at the movement.
	 * @return true if the id or secondary id has changed
	 */
	public boolean isViewIdChanged() {
		boolean rc = false;
		// == treats two nulls, or the same instance, as unchanged.
		if( _currentId == _previousId && _currentSecondaryId == _previousSecondaryId ) {
			rc = true;
		}
		else if( _currentId != null && _previousId != null && _currentId.equals( _previousId )
				&& _currentSecondaryId != null && _previousSecondaryId != null && _currentSecondaryId.equals( _previousSecondaryId ) ) {
			rc = true;
		}
		// The checks above detect "same", so the result is inverted to report a change.
		return !rc;
	}

	/**
	 * Save state flag 
	 */
	private boolean saveStateCalled = false;
	
	/**
	 * This method makes sure that we show up the confirmation dialog just once.
	 * For an editable view only a flag is set; a read-only view stores its node in the memento.
	 * @see org.eclipse.ui.part.ViewPart#saveState(org.eclipse.ui.IMemento)
	 */
	@Override
	public void saveState( IMemento memento) {
		IMemento oldMemento = _memento;
		_memento = memento;
		
		// A view restored from init whose node was not reopened (no helper yet, e.g. no
		// connection at start) keeps the node from init for the next start.
		if( _helper == null || _composite == null ) {
			if( oldMemento != null && memento != null && oldMemento != memento ) {
				memento.putMemento( oldMemento );
			}
			return;
		}

		if( !_helper.isReadOnly() ) { //only if not read-only
			// For editable views saveState only records that it ran, and promptToSaveOnClose reads
			// this flag. Only read-only views write their node into the memento.
			saveStateCalled = true;
			return;
		}
		
		//ask the helper for the NodeSummary
		NodeSummary nodeSummary = _helper.getNode();
		saveNodeToMomento (nodeSummary);
	}
	
	/**
	 * Save node summmary to momento
	 */
	public void saveNodeToMomento ( NodeSummary nodeSummary ) {
		IMemento nodeMemento = null;
		String nodeID =  nodeSummary.getUuid();
		
		if ( nodeID != null ) {
			nodeMemento = _memento.createChild( NODESUMMMARY );
			// The uuid is stored as the child's ID, which restoreState reads back with getID(). A
			// node without a uuid writes nothing.
			nodeMemento.createChild( NODESUMMARY_ID, nodeID );
		}
	}

	/**
	 * @see org.eclipse.ui.part.ViewPart#init(org.eclipse.ui.IViewSite,
	 *      org.eclipse.ui.IMemento)
	 */
	@Override
	public void init( IViewSite site, IMemento memento ) throws PartInitException {
		init( site );
		if ( memento != null ) {
			// Kept so createPartControl can restore the saved node once the part is built.
			_memento = memento;
		}
		else {
			_memento = null;
		}
	}
	
	/**
	 * Restore stata of the ID
	 */
	public void restoreState() {
		// Polls up to 20 times with a one second sleep each while disconnected. That is about 20
		// seconds at most before the failure message is shown.
		int tryConnectCounter = 20;
		//wait for the OAServiceManager to get the connection
		for ( int i = 0; i < tryConnectCounter; i++ ) {
			if ( OAServiceManager.isConnected() == false) {
				try {
					Thread.sleep( 1000 );
				} catch (InterruptedException e) {
				}
			}
		}

		if ( OAServiceManager.isConnected() == false) {
			// On failure the user is told and the saved node is not reopened.
			new UIJob( "" ) { //$NON-NLS-1$
				@Override
				public IStatus runInUIThread( IProgressMonitor monitor ) {
					MessageDialog.openInformation(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), 
							ActivityshelfPlugin.getResourceString("str.ae.client.shelf.title"), 
							ActivitiesPreferences.getDefault().getConnectFailureMessage());
					return Status.OK_STATUS;
				}
			}.schedule();
			return;
		}
		if( _memento == null ) {
			return;
		}
		IMemento nodeSummaryMomento = _memento.getChild( DialogView.NODESUMMMARY );
		if ( nodeSummaryMomento == null ) {
			return;
		}
		
		IMemento idMomento = nodeSummaryMomento.getChild( NODESUMMARY_ID );
		if ( idMomento == null )
			return;
			
		String nodeKey = idMomento.getID ();
		if ( nodeKey == null ) {
			return;
		}
		openNodeSummary( nodeKey );
	}

	/**
	 * Get node summary from the server and open it up in the editor
	 * @param uuid the activity id
	 */
	private void openNodeSummary( final String uuid ) {
		// The server lookup runs in a background job. A failure is logged and the job ends with
		// CANCEL_STATUS, and a null summary opens nothing.
		new Job( "DialogView.getNodeSummary" ) {
			@Override
			protected IStatus run( IProgressMonitor monitor ) {
				NodeSummary nodeSummary = null;
				try {
					nodeSummary = OAServiceManager.getOAService().getNodeSummaryByUuid( uuid );
				} catch ( Exception e ) {
					ActivityshelfPlugin.getLogger().log( Level.WARNING, "DialogView.getNodeSummary: " + e.getMessage() ); //$NON-NLS-1$
					return Status.CANCEL_STATUS;
				}
				if ( nodeSummary != null ) {
					ObjectHandlerDelegate.openObject( nodeSummary );
				}
				return Status.OK_STATUS;
			}
		}.schedule();
	}
	
	@Override
	public void dispose() {
		ActivitiesPreferences.getDefault().removeConnectionChangeListener( this );
		// _helper must have been set with setHelper before dispose, promptToSaveOnClose or
		// connectionChange are called.
		_helper.removeDisplayListener();
		super.dispose();
	}
	
	/**
	 * connectionChange
	 * @see com.ibm.openactivities.client.common.ui.IConnectionChangeListener
	 */
	@Override
	public void connectionChange( IConnectionChangeEvent event, boolean cancelable ) {
		int saveMode = SWT.NULL;
		int oldState = event.getDetails();
		//read-only views are closed without asking
		if ( _helper.isReadOnly() == false ) {
			UIJob job = new UIJob( "" ) { //$NON-NLS-1$
				@Override
				public IStatus runInUIThread( IProgressMonitor monitor ) {
					SwitcherResult switcherResult = bringViewToTop();
					Shell activeShell = null;
					if ( switcherResult != null ) {
						IWorkbenchWindow wbWindow = switcherResult.getWindow();
						activeShell = wbWindow.getShell();
					}
					if ( activeShell == null ) {
						activeShell = getShell();
						if ( activeShell == null ) {
							// this will put messagebox in the center of screen - don't know which monitor though
							activeShell = new Shell();  
						}
					}
					int mode = SWT.ICON_QUESTION | SWT.YES | SWT.NO;
					// A Cancel button is offered only when the caller allows the change to be
					// cancelled.
					if ( cancelable ) {
						mode |= SWT.CANCEL;
					}
					MessageBox noActivitiesOutstandingDialog = new MessageBox( activeShell, mode );
					noActivitiesOutstandingDialog.setMessage( ActivityshelfPlugin.getResourceString("str.ae.client.dialog.escape.msg" ) ); //$NON-NLS-1$
					noActivitiesOutstandingDialog.setText( ActivityshelfPlugin.getResourceString("str.ae.client.dialog.escape.title" ) ); //$NON-NLS-1$
					int dialogRC = noActivitiesOutstandingDialog.open();
					return new JobStatus( new Integer( dialogRC ) );
				}
			};
			job.schedule();
			try {
				// Blocks until the UI job has shown the dialog and returned, so saveMode below
				// reflects the user's answer.
				job.join();
			}
			catch ( InterruptedException ie ) {
				ActivityshelfPlugin.getLogger().log( Level.SEVERE, "err.generic", ie ); //$NON-NLS-1$
			}

			// The dialog's button code comes back wrapped as an Integer in a JobStatus. Any other
			// result leaves saveMode unchanged.
			IStatus iStatus = job.getResult();
			if ( iStatus instanceof JobStatus ) {
				JobStatus jobStatus = (JobStatus)iStatus;
				if ( jobStatus.getData() instanceof Integer ) {
					saveMode = ((Integer)(jobStatus.getData())).intValue();
				}
			}
		}
		
		// this is our save indicator. If saveMode is 0 we cancel and don't close view
		if ( saveMode == SWT.YES && _helper.isReadOnly() == false ) {  
			// The save must finish before the close job below runs, so the synchronous variant is
			// used here.
			_helper.saveActivityDataSynchronously();
		}			

		// Read-only views always close. Editable views close only on Yes or No. Cancel, or a
		// missing or unexpected job result, leaves saveMode at SWT.NULL and the view stays open.
		if ( _helper.isReadOnly() || saveMode == SWT.YES || saveMode == SWT.NO ) {
			UIJob closeIt = new UIJob( "" ) { //$NON-NLS-1$
				@Override
				public IStatus runInUIThread( IProgressMonitor monitor ) {
					// Turns confirmation off so that promptToSaveOnClose, reached through
					// closePerspective, returns NO without asking again when nothing is dirty.
					setNeedsConfirmDialog( false );
					bringViewToTop();
					getViewSite().getPage().closePerspective( getViewSite().getPage().getPerspective(), false, true );
					return Status.OK_STATUS;
				}
			};
			closeIt.schedule();
			// Adds bit 4 to the event's existing detail bits once a close has been scheduled, so
			// callers reading the event can see this view is going away.
			event.setDetails( oldState | 4 );
		}

	}

	/**
	 * Bring the view to the top using the switcher service.
	 * @return the switcher result or null
	 */
	private SwitcherResult bringViewToTop() {
		// find user perspective
		IWorkbenchWindow wbWindow = null;
		String viewMode = ObjectHandlerDelegate.getViewMode();
	    // A floating view may live in the window its switcher result points to. Otherwise fall
	    // back to the view site's window, then to the active window.
	    if ( viewMode != null && viewMode.equals( DlgConst.FLOATING_VIEW ) ) {
			SwitcherResult switcherResult = _helper.getSwitcherResult();
			if ( switcherResult != null ) {
				wbWindow = switcherResult.getWindow();
			}
		}	    
		if ( wbWindow == null ) {
			wbWindow = getViewSite().getWorkbenchWindow();
		}
		if ( wbWindow == null ) {
			wbWindow = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		}
		SwitcherResult switcherResult = null;
		if ( wbWindow != null ) {			
			//bring existing one to top
			SwitcherParam param = null;
			// Floating and tab views build the switcher parameter from the current ids. Grouped
			// views prefer the helper's parameter when there is one.
			if ( viewMode != null && viewMode.equals( DlgConst.FLOATING_VIEW ) ) {
				param = new SwitcherParam( wbWindow );
				param.setViewId( _currentId );
				param.setSecondaryId( _currentSecondaryId );
				param.setMode( 1 );	
			}
			else if ( viewMode != null && viewMode.equals( DlgConst.GROUPED_VIEW ) ) {
				param = _helper.getSwitchParam();
				if ( param == null ) {
					param = new SwitcherParam( wbWindow );
					param.setViewId( _currentId );
					param.setSecondaryId( _currentSecondaryId );
					param.setMode( 2 );	
				}
			}
			else if ( viewMode != null && viewMode.equals( DlgConst.TAB_VIEW ) ) {
				param = new SwitcherParam( wbWindow );
				param.setViewId( _currentId );
				param.setSecondaryId( _currentSecondaryId );
				param.setMode( 1 );	
			}
			// Any failure while showing or focusing is logged, not thrown, so callers must handle
			// a null result.
			try {
				switcherResult = ActivityshelfPlugin.getDefault().getSwitcherService().show( param );
				Shell activeShell = switcherResult.getWindow().getShell();
				activeShell.forceFocus();
			} catch ( Exception e ) {
				ActivityshelfPlugin.getLogger().log( Level.SEVERE, "err.generic", e ); //$NON-NLS-1$
			}
		}
		return switcherResult;
	}
	/**
	 * Get Shell
	 * @return the shell
	 */
	private Shell getShell() {
		IWorkbenchWindow wbWindow = null;
		// Prefers the window from the helper's switcher result and falls back to the part site's
		// shell.
		SwitcherResult switchRes = _helper.getSwitcherResult();
		if ( switchRes != null ) {
			wbWindow = switchRes.getWindow();
		}
		if ( wbWindow != null ) {
			return wbWindow.getShell();
		}
		return getSite().getShell();
	}
}
