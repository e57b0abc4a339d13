/*
 * A chat-window action that collects the other participants' mail addresses and names and hands
 * them to FindRelatedLiveName, which shows them as a tool-item menu. The constructor creates the
 * live name and registers a connection listener with the Activities service from a background job.
 * When the connection drops or returns, the listener calls updateChatAction, which recomputes
 * lastEnabled and asks the chat window, on the UI thread, to refresh the action. isEnabled also
 * requires a finished or cancelled bootstrap, a non-group chat and, once it has been determined, a
 * match between the local chat identity and the Activities profile. After dispose clears liveName,
 * run shows no menu and isEnabled returns false.
 */
package com.ibm.openactivities.client.uim;

import com.ibm.collaboration.realtime.chat.actions.ChatWindowAction;
import com.ibm.collaboration.realtime.chatwindow.ChatWindowHandler;
import com.ibm.collaboration.realtime.chatwindow.ChatWindowPartner;
import com.ibm.collaboration.realtime.contacts.search.DirectoryInfo;
import com.ibm.collaboration.realtime.people.Person;
import com.ibm.lconn.client.service.LCDelegate;
import com.ibm.openactivities.client.common.events.AMObjectUIAdaptor;
import com.ibm.openactivities.client.common.service.OAServiceManager;
import com.ibm.openactivities.extension.chat.handler.FindRelatedLiveName;

import java.util.ArrayList;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.ui.progress.UIJob;

/**
 * Supports the Find Related icon and menu
 * in chat windows
 */
public class FindRelatedAction extends ChatWindowAction {

	private FindRelatedEventListener listener = null;

	/**
	 * Last enabled state computed; the listener compares against it so it only reacts to a change.
	 */
	private boolean lastEnabled = true;
	/**
	 * Null until the identity check has run, then "true" or "false", which is read back with
	 * Boolean.parseBoolean.
	 */
	private String isSynchronized = null;

	private FindRelatedLiveName liveName = null;

    
    public FindRelatedAction() {
        super();
    	liveName = new FindRelatedLiveName();

        listener = new FindRelatedEventListener();
        // Registration runs in a job so the constructor does not wait on the service.
        Job job = new Job("") { //$NON-NLS-1$
        	protected IStatus run(IProgressMonitor monitor) {
				OAServiceManager.getSafeOAService().addUIListener(listener);
        		return Status.OK_STATUS;
        	}
        }; 
        job.schedule();
    }

    @Override
    public void dispose() {
    	super.dispose();
        if (null != listener) {
            OAServiceManager.getOAService().removeUIListener(listener);
            // Nulled so that a second dispose does not remove the listener again.
            listener = null;
        }
        liveName = null;
    }

    public void run() {
    	/*
    	 * Retrieve a list of participants in the Chat
    	 */
    	ChatWindowHandler cwh = getChatWindowHandler();

    	if(null != cwh) {
    		Person[] persons = cwh.getParticipants();
    		ChatWindowPartner cwl = cwh.getLocalPartner();

    		ArrayList<String> mails = new ArrayList<String>();
    		ArrayList<String> names = new ArrayList<String>();

    		for(int i = 0; i < persons.length; i++) {
                // Skips the local user by comparing contact ids.
                if(!persons[i].getContactId().equals(cwl.getContactId())) {
    				setNames(persons[i], mails, names);
    			}
    		}

    		/*
    		 *  If there are no other people found, add the local person
    		 *  (the list of participants contains only yourself)
    		 */

    		if(names.size() == 0) {
    			setNames(cwl.getPerson(), mails, names);
    		}

    		/*
    		 * Return MenuItem list
    		 */
    		String[] m = new String[mails.size()];
    		// Sized from mails because setNames adds one entry to each list per call, so both
    		// lists have the same length and their indexes line up.
    		String[] n = new String[mails.size()];


    		for(int i = 0; i < mails.size(); i++) {
    			m[i] = mails.get(i);
    			n[i] = names.get(i);
    		}

    		if(null != liveName) liveName.displayToolItemMenu(m, n);
    	}
    }

    /**
     *  Is this a group Chat (vs.a 1:1 chat i.e. more than one participant)? 
     */
    private boolean isGroupChat() {
		ChatWindowHandler cwh = getChatWindowHandler();
		// With no handler the chat is treated as a group chat, which keeps the action disabled.
		if (cwh == null) return true;
    	Person[] persons = cwh.getParticipants();
    	if(null != persons ) {
			if(persons.length > 1 ) {
				return true;
			}
			
			return false;
    	}
    	return false;		
	}

	protected void setNames(Person person, ArrayList<String> mails, ArrayList<String> names) {
    	/*
    	 * Retrieve the person's mail address and name
    	 */
    	DirectoryInfo pd = person.getDirectoryInfo();

		// Without directory info, the contact id stands in for the mail address and the display
		// name for the name.
		if(null != pd) {
			if(pd.hasKey("MailAddress")) {
				mails.add(pd.get("MailAddress"));
			} else {
				mails.add(person.getContactId());
			}

			if(pd.hasKey("Name")) {
				names.add(pd.get("Name"));
			} else {
				names.add(person.getDisplayName());
			}
		} else {
			mails.add(person.getContactId());			
			names.add(person.getDisplayName());
		}
	}
    
    public boolean isEnabled(){
    	
    	if (!LCDelegate.bootStrapSucceededorCancelled()) return false;

    	// Determine once whether the local chat identity matches the Activities profile
    	
    	if (isSynchronized == null && OAServiceManager.isServiceInitialized() == false && OAServiceManager.isOfflineServiceInitialized() == false) {
    		
			// Needs a membership profile; until one exists isSynchronized stays null and the check
			// is tried again on the next call.
			if (OAServiceManager.getOAService().getMembershipProfile() != null) {
				
				ChatWindowHandler cwh = getChatWindowHandler();
				if (null != cwh) {
					ChatWindowPartner cwp = cwh.getLocalPartner();
					String sipId = cwp.getContactId();
					String profileExId = OAServiceManager.getOAService().getMembershipProfile().getExId();
					
					// When the server displays email the ids are not compared and the user counts
					// as synchronized; otherwise the ids are compared trimmed and
					// case-insensitively, so "User1 " matches "user1".
					if (OAServiceManager.getOAService().getServerDisplayEmail() == false) {
						if ( sipId.trim().equalsIgnoreCase(profileExId.trim()) )
							isSynchronized = "true";
						else 
							isSynchronized = "false";
					}
					else isSynchronized = "true";
				}
			}
    	}
		
		if (liveName == null)
			return false;
		
    	if (isSynchronized != null) {  		
    		// Example: the live name is enabled, the chat is one-to-one and isSynchronized is
    		// "false", so the result is true && true && false = false.
    		lastEnabled = liveName.getEnabledState() && !isGroupChat() && Boolean.parseBoolean(isSynchronized);
    	}
    	else lastEnabled = liveName.getEnabledState() && !isGroupChat() ;
		return lastEnabled;
    }
    
    /**
     * Disable the Chat Action if the connection has been lost. If the connection is restored, enable the
     * Chat Action. 
     * 
     * If the Chat Handler is for a GroupChat, then disable this action. 
     * 
     * @param enabled whether the connection is available
     */
    protected void updateChatAction(boolean enabled) {
       
    	if (liveName == null)
    		return;
    	
    	// The connection flag is combined with the live name state and the group-chat check, so a
    	// restored connection does not enable the action in a group chat.
    	boolean enabledState = liveName.getEnabledState() && !isGroupChat();
    	
    	lastEnabled = enabledState && enabled;
        setEnabled(lastEnabled);
        
        // The chat handler is updated from a UIJob because that refresh has to run on the UI
        // thread.
        Job job = new UIJob("Update Window") {
			@Override
			public IStatus runInUIThread(IProgressMonitor monitor) {
				ChatWindowHandler cwh = getChatWindowHandler();
				if (cwh != null){
					cwh.updateChatAction("com.ibm.openactivities.client.chatActionFindRelated", "enabled");
				}
				return Status.OK_STATUS;
			}
        };
        // Marked as a system job so it is kept out of the user's progress view.
        job.setUser(false);
        job.setSystem(true);
		job.schedule();
    }
    
    /**
     * Event listener for the FindRelated Action 
     * 
     */
    private class FindRelatedEventListener extends AMObjectUIAdaptor {

        public void connectionDropped(Throwable t) {
 
        	if (lastEnabled == true)
        		updateChatAction(false);
        }
        
        public void connectionReconnected() {

        	if (lastEnabled != true)
        		updateChatAction(true);
        }
    }
}
