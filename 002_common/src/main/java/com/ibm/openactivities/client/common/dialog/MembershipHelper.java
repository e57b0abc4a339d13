/*
 * Reads and changes the access list of an activity through the service returned by
 * OAServiceManager.getOAService(). getDisplayData turns the activity's ACL entries into member,
 * owner and reader strings for a dialog. updateMembership and updateMembershipOnCallingThread read
 * the edited arrays back from DisplayData, add them to the ACL, and pass any members the service
 * did not add to checkMembersNotAdded. Member removal, the public-access lookup and the removal of
 * the public entry query or edit the ACL directly. Several of these calls run in Eclipse Jobs, so
 * their errors are logged there and never reach the caller.
 */
package com.ibm.openactivities.client.common.dialog;

import com.ibm.openactivities.client.common.ActivityshelfPlugin;
import com.ibm.openactivities.client.common.ObjectHandlerBase;
import com.ibm.openactivities.client.common.service.OAServiceManager;
import com.ibm.openactivities.client.common.util.Utilities;
import com.ibm.openactivities.constant.Role;
import com.ibm.openactivities.data.AclEntry;
import com.ibm.openactivities.data.Activity;
import com.ibm.openactivities.data.ActivityNode;
import com.ibm.openactivities.data.NodeSummary;
import com.ibm.openactivities.util.MailUtils;

import java.util.ArrayList;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.internet.AddressException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.progress.UIJob;

public class MembershipHelper {
	
	/**
	 * If the node has a parent, it is replaced by its activity, fetched by activity UUID, so the
	 * name shown is the activity's. If that lookup fails or returns null, the original node is
	 * kept. Returns null when the service gives no ACL entries, so callers must check before
	 * showing the dialog.
	 */
	public DisplayData getDisplayData(NodeSummary node) {
		NodeSummary nodeShort = null;
		if (node.getParentUuid() != null) {
			String activityUuid = node.getActivityUuid();
			
			try {
				nodeShort	=	OAServiceManager.getOAService().getActivity(activityUuid);
			} catch (Exception e) {
				Logger log = ActivityshelfPlugin.getLogger();
				if (log.isLoggable(Level.SEVERE)) {
					log.log(Level.SEVERE, "err.generic", e);
				}
			}
			if (nodeShort != null) {
				node = nodeShort;
			}
		}
		
		DisplayData dd = new DisplayData();
		dd.setValue(DlgConst.ACTIVITYK, node.getName());
		
		
		// The handler is created on first use and reused by later calls.
		if (_base == null) {
			_base = new ObjectHandlerBase();
		}
		
		// _initACLs is overwritten on every call, with null too, before the null check below.
		AclEntry [] aclEntries = OAServiceManager.getOAService().getACLEntries(node.getActivityUuid());
		_initACLs = aclEntries;
		if (aclEntries == null) return null;
		// SHAREWITHK, OWNERSK and READERSK are the same keys that updateMembership reads its
		// edited arrays from.
		dd.setValue(DlgConst.SHAREWITHK,	Utilities.parseString(_base.getMembershipString(aclEntries, Role.MEMBER)));
		dd.setValue(DlgConst.OWNERSK,		Utilities.parseString(_base.getMembershipString(aclEntries, Role.OWNER)));
		dd.setValue(DlgConst.READERSK,		Utilities.parseString(_base.getMembershipString(aclEntries, Role.READER)));
		return dd;
	}

	public void updateMembership(final NodeSummary node,  final DisplayData data) {
		if (data == null || node == null) return;
		// The work runs in a background job. Failures are logged, and the job reports an error
		// status. Callers get no result back.
		Job job = new Job("MembershipHelper:updateMembership") {
			protected IStatus run(IProgressMonitor monitor) {

				String allSpaces = null;
				String newOwners = null;
				String newReaders = null;
				String [] errors  = null;
				// A missing array leaves its string null, and that null is passed on to
				// getMemberUserIds as it is.
				String [] emails	=	(String [])data.getResult(DlgConst.SHAREWITHK);
				if (emails != null)
					allSpaces = Utilities.tagArrayToString(emails);

				String [] ownerEmails	=	(String [])data.getResult(DlgConst.OWNERSK);
				if (ownerEmails != null)
					newOwners	=	Utilities.tagArrayToString(ownerEmails);
				
				String [] readerEmails	=	(String [])data.getResult(DlgConst.READERSK);
				if (readerEmails != null)
					newReaders	=	Utilities.tagArrayToString(readerEmails);
				
				String uuid = node.getActivityUuid();
				try {
					
					// The activity is fetched first. If it is null, nothing is added and the job
					// still ends with OK_STATUS.
					Activity activity	=	OAServiceManager.getOAService().getActivity(uuid);
					if (activity != null) {
						// addToACL returns the entries it could not add, and they are stored in
						// the outer instance's field and shown to the user. updateActivity runs
						// only if addToACL returned without throwing.
						Vector _notAdded = OAServiceManager.getOAService().addToACL(uuid, Utilities.getMemberUserIds(allSpaces), Utilities.getMemberUserIds(newOwners), Utilities.getMemberUserIds(newReaders));
						OAServiceManager.getOAService().updateActivity(activity);
						MembershipHelper.this._notAdded = _notAdded;
						checkMembersNotAdded(_notAdded);

					}
	
				} catch (Exception e) {
					Logger log = ActivityshelfPlugin.getLogger();
					if (log.isLoggable(Level.SEVERE)) {
						log.log(Level.SEVERE, "err.generic", e);
					}
					return new Status(IStatus.ERROR, ActivityshelfPlugin.class.getName(), 0,
							ActivityshelfPlugin.getResourceString("str.ae.client.addmemberfailed"), e);
				}
				return Status.OK_STATUS;
			}
			
		};
		job.schedule();
	}
	
	public boolean validateEmailAddresses(String emails) {
		
		boolean isValid = true;
	
		try {
			String[] names = emails.split("@");
			if(names.length!=2){
				throw new AddressException(emails);
			}
			MailUtils.parseEmailList(emails);
		}
		catch (AddressException ex) {
			isValid = false;
		}
		return isValid;
	}
	
	/**
	 * Runs in a background job. A failure is logged under its own key, and the job still reports
	 * OK_STATUS.
	 */
	public void removeMembers(final String uid, final String[] idArray) {
		Job job = new Job("MembershipHelper:removeMembers") {
			protected IStatus run(IProgressMonitor monitor) {
				  try {
					  OAServiceManager.getOAService().removeACLEntries(uid, idArray);
				  }catch(Exception e){
					  Logger log = ActivityshelfPlugin.getLogger();
						if(log.isLoggable(Level.SEVERE)) {
							log.log(Level.SEVERE, "error.plugin.removemember",e);
						}
				  }
				return Status.OK_STATUS;
			}
		};
		job.schedule();
	}
	
	/**
	 * Unlike the String[] overload, this runs on the calling thread and lets service exceptions
	 * reach the caller. Member IDs are copied in entry order, and with no entries the service is
	 * not called at all.
	 */
	public void removeMembers(final String uid, final AclEntry[] aclEntries) {
		Vector<String> ids = new Vector<String>();
		for(int i=0; i<aclEntries.length; i++){
			ids.addElement(aclEntries[i].getMemberId());
		}
		
		String [] idarray = new String[ids.size()];
		for(int i=0; i<ids.size(); i++){
			idarray[i] 	= ids.elementAt(i);
		}
		if(idarray.length > 0){
			OAServiceManager.getOAService().removeACLEntries(uid, idarray);
		}
	}
	
	/**
	 * Holds role and identity fields plus a list of IDs. addToMembersArrayList appends in order,
	 * keeps duplicates and ignores a null array.
	 */
	public class MemberData{
		String role;

		String id;
		String type;
		String email;
		ArrayList _memberList = new ArrayList();


		public void addToMembersArrayList(String[] id){
			if(id==null){
				return;
			}
			for(int i=0; i<id.length; i++){
				_memberList.add(id[i]);
			}
		}

		public ArrayList getMemberList(){

			return _memberList;
		}
		
	}
	
	
	/**
	 * Image key for the warning dialog opened by checkMembersNotAdded.
	 */
	static final String ICON_ADD_MBR = "image.activity";

	protected ObjectHandlerBase _base;
	AclEntry [] _initACLs;
	private Vector _notAdded;
	
	/**
	 * Joins the names with ", ", so ["a", "b", "c"] gives "a, b, c". Null or empty input shows
	 * nothing.
	 */
	public static void checkMembersNotAdded(Vector _notAdded){
		String notAdded = null;
		if (_notAdded == null || _notAdded.size()==0){
			return ;
		}
		
		notAdded = (String)_notAdded.elementAt(0);
	
		
		for (int i =1 ; i < _notAdded.size() ; i ++) {
			notAdded = notAdded +", " +_notAdded.elementAt(i); 	
		}
		
			final String message = notAdded;
			// The dialog opens from a UIJob because Display.getCurrent() returns a display only on
			// the UI thread, and this method is also reached from the background job in
			// updateMembership.
			UIJob job = new UIJob("MembershipHelper:checkMembers:uijob") {
				public IStatus runInUIThread(IProgressMonitor monitor) {
					MessageDialog dialog	= new MessageDialog(Display.getCurrent().getActiveShell(), ActivityshelfPlugin.getResourceString("str.ae.client.addmemberfailed"),
							ActivityshelfPlugin.getImage(ICON_ADD_MBR), message,
							MessageDialog.WARNING, new String[]{"OK"}, 0);
					dialog.open();
					return Status.OK_STATUS;
			}};
			job.schedule();
	}
	
	
	/**
	 * Returns null if the service call fails. The error is logged, not thrown.
	 */
	public NodeSummary getNode(String uuid) {
		ActivityNode node = null;

		try {

			node	=	OAServiceManager.getOAService().getActivityNode(uuid);
		} catch (Exception e) {
			Logger log = ActivityshelfPlugin.getLogger();
			if (log.isLoggable(Level.SEVERE))
				log.log(Level.SEVERE, "err.generic", e);
		}	
		return node;
		
	}
	
	/**
	 * Same steps as the job in updateMembership, but the caller blocks until they finish. Errors
	 * are logged under a separate key and nothing is returned, so the caller cannot tell success
	 * from failure.
	 */
	public void updateMembershipOnCallingThread(final NodeSummary node,  final DisplayData data) {
		if (data == null || node == null) return;
		String allSpaces = null;
		String newOwners = null;
		String newReaders = null;
		String [] errors  = null;
		String [] emails	=	(String [])data.getResult(DlgConst.SHAREWITHK);
		if (emails != null)
			allSpaces = Utilities.tagArrayToString(emails);

		String [] ownerEmails	=	(String [])data.getResult(DlgConst.OWNERSK);
		if (ownerEmails != null)
			newOwners	=	Utilities.tagArrayToString(ownerEmails);
		
		String [] readerEmails	=	(String [])data.getResult(DlgConst.READERSK);
		if (readerEmails != null)
			newReaders	=	Utilities.tagArrayToString(readerEmails);
		
		String uuid = node.getActivityUuid();
		try {
			
			Activity activity	=	OAServiceManager.getOAService().getActivity(uuid);
			if (activity != null) {
				Vector _notAdded = OAServiceManager.getOAService().addToACL(uuid, Utilities.getMemberUserIds(allSpaces), Utilities.getMemberUserIds(newOwners), Utilities.getMemberUserIds(newReaders));
				OAServiceManager.getOAService().updateActivity(activity);
				this._notAdded = _notAdded;
				checkMembersNotAdded(_notAdded);

			}

		} catch (Exception e) {
			Logger log = ActivityshelfPlugin.getLogger();
			if (log.isLoggable(Level.SEVERE)) {
				
				log.log(Level.SEVERE, "error.plugin.updatemember", e);

			}
		}
	}
	
	 /**
	  * Scans for an entry whose display name is "public", ignoring case. Role "member" gives the
	  * author setting and "reader" gives the reader setting; any other role keeps the scan going.
	  * No match, or no entries, gives the default setting. Entries are looked up by the node's own
	  * UUID.
	  */
	 public static String getPublicAccessSetting(NodeSummary node) {
			String uuid = node.getUuid();
		   	AclEntry [] aclEntries = OAServiceManager.getOAService().getACLEntries(uuid);
		   	String memberId = "";
		   	String role = "";
		if (aclEntries != null) {
			  
			   	for (int i = 0; i < aclEntries.length; i++) {
			   		memberId = aclEntries[i].getMemberProfile().getDisplayName(); 
			   		if (memberId != null && memberId.equalsIgnoreCase("public") ) {
			   			role = aclEntries[i].getRole();
			   			if (role != null && role.equals("member")){
			   				return DlgConst.PUBLIC_AUTHOR_SETTING;	
			   			}
			   			else if (role != null && role.equals("reader")) {
			   				return DlgConst.PUBLIC_READER_SETTING;
			   			}
			   			else {
			   				continue;
			   			} 			   			
			   		} 				   		
			   	}			
			}	   	
			return DlgConst.PUBLIC_DEFAULT_SETTING;
		
		}
	 
	    /**
	     * Removes only the first entry whose display name is "public". The entries are looked up
	     * by the node's own UUID, but the removal uses the node's activity UUID.
	     */
	    public static void removePublicAccessSetting(NodeSummary node) {
		   	AclEntry [] aclEntries = OAServiceManager.getOAService().getACLEntries(node.getUuid());
		   	if (aclEntries == null) {
		   		return;		   		
		   	}
		   	String email = "";
		   	String memberId = "";
		   	String uuid = "";
		   	String [] userId = new String[1];
		   	for (int i = 0; i < aclEntries.length; i++) {
		   		email = aclEntries[i].getMemberProfile().getDisplayName(); 
		   		if (email != null && email.equalsIgnoreCase("public")) {
		   			uuid = node.getActivityUuid();
		   			userId[0] = aclEntries[i].getMemberId();
		   			break;
		   		} 				   		
		   	}
		   	// nothing to remove when no public entry was found
		   	if (uuid == null || userId[0] == null)
		   		return;
		   	

			try {

				OAServiceManager.getOAService().removeACLEntries(uuid, userId);
			} catch (Exception e) {
				Logger log = ActivityshelfPlugin.getLogger();
				if (log.isLoggable(Level.SEVERE)) {

					log.log(Level.SEVERE, "error.plugin.removemember", e);
				}
			}
			
		}


}
