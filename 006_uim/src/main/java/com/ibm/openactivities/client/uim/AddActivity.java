/*
 * Saves the current instant-messaging chat into an Activities server, either as a "chat" entry in
 * an existing activity picked from a dialog or in a new activity created with its own members. run
 * starts a background fetch of activities related to the chat members and public activities, then
 * addChat fetches all activities off the UI thread and opens the dialog through buildDialog on the
 * UI thread. saveChat then does the server work in a Job: it creates the activity and ACL if
 * asked, creates the chat node, and uploads embedded images. Finally a UIJob reports back as a
 * chat message, as status text or as an error box. The instance fields tie these jobs together:
 * the resolved chat window, the connection init job, the cached activity lists and the last known
 * enabled state, which a service listener keeps current.
 */
package com.ibm.openactivities.client.uim;

import com.ibm.collaboration.realtime.chat.actions.ChatWindowAction;
import com.ibm.collaboration.realtime.chat.logging.IChatTranscript;
import com.ibm.collaboration.realtime.chatwindow.ChatWindowHandler;
import com.ibm.collaboration.realtime.chatwindow.ChatWindowPartner;
import com.ibm.collaboration.realtime.contacts.search.DirectoryInfo;
import com.ibm.collaboration.realtime.people.Person;
import com.ibm.lconn.client.service.LCDelegate;
import com.ibm.lconn.client.service.helper.ServiceFeedUtil;
import com.ibm.openactivities.client.common.dialog.BaseDialog;
import com.ibm.openactivities.client.common.dialog.DisplayData;
import com.ibm.openactivities.client.common.dialog.DlgConst;
import com.ibm.openactivities.client.common.dialog.MembershipHelper;
import com.ibm.openactivities.client.common.events.AMObjectUIAdaptor;
import com.ibm.openactivities.client.common.preferences.ActivitiesPreferences;
import com.ibm.openactivities.client.common.service.OAService;
import com.ibm.openactivities.client.common.service.OAServiceManager;
import com.ibm.openactivities.client.common.util.DateHelper;
import com.ibm.openactivities.client.common.util.Utilities;
import com.ibm.openactivities.client.perftran.Tran;
import com.ibm.openactivities.client.uim.doc.ChatContentHandler;
import com.ibm.openactivities.client.uim.doc.ChatDocument;
import com.ibm.openactivities.client.uim.doc.ImageSection;
import com.ibm.openactivities.data.Activity;
import com.ibm.openactivities.data.ActivityNode;
import com.ibm.openactivities.data.Content;
import com.ibm.openactivities.data.FieldFileValue;
import com.ibm.openactivities.data.NodeCollection;
import com.ibm.openactivities.data.NodeRetrievalOptions;
import com.ibm.openactivities.data.NodeSummary;
import com.ibm.openactivities.data.Tag;
import com.ibm.openactivities.exception.OpenActivitiesException;

import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.jface.window.Window;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.progress.UIJob;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * One instance serves one chat window; it registers itself in registeredChats under the window's
 * conversation id as soon as getChatWindow first resolves the window.
 */
public class AddActivity extends ChatWindowAction {

	/**
	 * Earlier dialog result; when buildDialog runs with saveNow false and this is set, the keys in
	 * updateList are copied from it as the new dialog's defaults.
	 */
	protected DisplayData saved = null;
	/**
	 * Timing transaction started in addChat and finished in buildDialog just before the dialog
	 * opens, so addChat must run first.
	 */
	protected Tran createTime = null;
	/**
	 * Resolved lazily by getChatWindow; when null, the name, transcript and member lookups switch
	 * to their fallback paths.
	 */
	private ChatWindowHandler _chatWindow;
	protected boolean finalSave = false;
	protected boolean disableDefaultSave = false;

	/**
	 * Enabled state last computed by isEnabled or pushed by updateChatAction; the listener
	 * compares against it so it only acts on real transitions.
	 */
	private boolean lastEnabled;
	private AddActivityEventListener listener = null;

	// Get the list of all acts the chat user can put things into
	protected NodeCollection relatedActivities = null;
	/**
	 * Filled with publicActivities by the background job in getRelatedActivities; sendReport reads
	 * both and treats null as "no match".
	 */
	protected NodeCollection publicActivities = null;
	/**
	 * Server-connect job started by the constructor; the worker jobs join it before querying the
	 * service, and addChat clears it after its join so later runs do not wait.
	 */
	private Job initJob = null;
	private boolean doneInit = false;
	/**
	 * Shared across all instances: conversation id to the action for that chat, added in
	 * getChatWindow and removed in dispose.
	 */
	protected static Hashtable registeredChats = new Hashtable();

	/**
	 * Dialog keys whose earlier values are carried over into a reopened dialog by
	 * setDefaultValues.
	 */
	private static final String[] updateList = { DlgConst.NAMEK, DlgConst.TAGSK, DlgConst.READERSK, DlgConst.OWNERSK,
			DlgConst.SHAREWITHK, DlgConst.ACTTAGSK, DlgConst.DUEDATEK, DlgConst.PRIVATEK, DlgConst.DESCRIPTIONK,
			DlgConst.ACTIVITYK, DlgConst.NEWACTIVITYK };

	/**
	 * Resolves the window, registers the connection listener in a background job and, if the
	 * bootstrap is already done, starts the server connection.
	 */
	public AddActivity() {
		super();
		_chatWindow = getChatWindow();	// Also registers us.

		listener = new AddActivityEventListener();

		// Runs in a Job so the constructor does not wait for the service; if adding the listener
		// fails the error is logged and the action simply gets no connection events.
		Job setupJob = new Job("") {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				// We need to listen on the OA Service for certain events
				try {
					OAServiceManager.getSafeOAService().addUIListener(listener);
				} catch (Exception e) {
					Logger logger = Activator.getLogger();
					if (logger.isLoggable(Level.SEVERE)){
						logger.log(Level.SEVERE, "err.no.service", e); //$NON-NLS-1$
					}
				}
				return Status.OK_STATUS;
			}
		};
		setupJob.schedule();
		// doneInit is still false here in a new instance; if the bootstrap has not finished,
		// initJob stays null and the later jobs skip the join.
		if (!doneInit) {
			if (LCDelegate.bootStrapSucceededorCancelled()) {
				initJob = Utilities.connectServerIfNotInitialized();
				doneInit = true;
			} else {
				doneInit = false;
			}
		}
	}

	/**
	 * Unregisters the conversation before the superclass cleanup, then detaches the listener and
	 * drops it so a second call does nothing more.
	 */
	@Override
	public void dispose() {
		if (_chatWindow != null) {
			registeredChats.remove(_chatWindow.getConversationId());
		}

		super.dispose();

		if (listener != null) {
			OAServiceManager.getOAService().removeUIListener(listener);
			listener = null;
		}
	}

	/**
	 * Must run on the UI thread because it uses Display.getCurrent(). Returns false when the user
	 * cancels or any step throws, and true after a confirmed dialog, saving first when saveNow is
	 * set.
	 */
	private boolean buildDialog(NodeCollection activities,
			final boolean saveNow, final List chatMembers,
			final IChatTranscript cachedTranscript) {

		_chatWindow = getChatWindow();
		Shell shell = null;
		try {
			shell = Display.getCurrent().getActiveShell();
			DisplayData dData = new DisplayData();
			BaseDialog.NodeSelector nodes = new BaseDialog.NodeSelector(activities);

			// Fresh defaults: the entry name comes from the participants and the share list holds
			// their ids, for example "a@x, b@x".
			if (saveNow || saved == null) {
				dData.setDefaultValue(DlgConst.NAMEK, getChatName(chatMembers, cachedTranscript));
				dData.setDefaultValue(DlgConst.SHAREWITHK, getChatList());
			} else {
				// Restores the earlier answers and reselects the activity chosen before by
				// matching activity uuids; the first match wins, and no match leaves the
				// selector's default index.
				setDefaultValues(dData, saved, updateList);
				Object nobj = saved.getResult(DlgConst.NEWACTNODEK);
				if (nobj != null && nobj instanceof NodeSummary) {
					NodeSummary selNode = (NodeSummary)nobj;
					String selUUID = selNode.getActivityUuid();
					NodeSummary activityNodes[] = activities.getNodes();
					if (selUUID != null) {
						for (int i = 0; i < activityNodes.length; i++) {
							if (selUUID.equals(activityNodes[i].getActivityUuid())) {
								nodes.setIndex(i);
								break;
							}
						}
					}
				}
			}

			// The picker goes in as a NodeSelector and comes back from the dialog as an Integer
			// index under the same key.
			dData.setDefaultValue("ACTIVITYPICK", nodes); //$NON-NLS-1$

			ChatDialog dlg = new ChatDialog(shell, dData);
			dlg.setOrientation(Window.getDefaultOrientation());
			dlg.setIcon(Activator.getImage("activityicon")); //$NON-NLS-1$

			// Closes the timing started in addChat, so the measured span ends when the dialog
			// appears.
			createTime.finish("Done"); //$NON-NLS-1$
			// Produce the dialog
			DisplayData result = dlg.start();
			if (result.getReturnCode() != Window.OK) {
				return false;
			}

			// We returned from the dialog so there should be a selection of all or a single one
			Object obj = result.getResult("ACTIVITYPICK"); //$NON-NLS-1$
			// Turns the chosen index back into its NodeSummary; an index outside 0..length-1, such
			// as -1, leaves NEWACTNODEK unset.
			if (obj != null && obj instanceof Integer) {
				Integer iobj = (Integer) obj;
				int idx = iobj.intValue();
				NodeSummary nodeList[] = activities.getNodes();
				if (idx >= 0 && idx < nodeList.length) {
					// store the activity node in the results
					result.setValue(DlgConst.NEWACTNODEK,
							activities.getNodes()[idx]);
				}
			}

			// Passes null members, so the transcript comes from the live window or the cached
			// transcript.
			if (saveNow) {
				this.saveChat(result, null, cachedTranscript);
			}

		} catch (Exception e) {
			// Any failure, including building the dialog, shows one generic error box and is
			// logged; the caller then sees false.
			MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
			box.setText(Messages.str_ae_client_im_opendialog_title);
			box.setMessage(Messages.str_ae_client_im_opendialog_message);
			box.open();
			Logger logger = Activator.getLogger();
			if (logger.isLoggable(Level.SEVERE)){
				logger.log(Level.SEVERE, "err.createactivity", e); //$NON-NLS-1$
			}
			return false;
		}

		return true;
	}

	/**
	 * Copies each listed key's old result as a default; null results are skipped so the dialog
	 * keeps its own default for that key.
	 */
	private void setDefaultValues(DisplayData newDD, DisplayData oldDD,
			String[] list) {
		for (int i = 0; i < list.length; i++) {
			Object obj = oldDD.getResult(list[i]);
			if (obj != null) {
				newDD.setDefaultValue(list[i], obj);
			}
		}
	}

	/**
	 * Checks the save policy and the connection on the calling thread, where the message boxes
	 * need the UI thread, then does all server calls in a Job and hands the outcome to a UIJob.
	 */
	private void saveChat(final DisplayData result,
			final List chatMembers, final IChatTranscript cachedTranscript) {

		if (!isVisible()) {
			errorMessage(Messages.str_cannot_save_title, Messages.str_cannot_save);
			return;
		}
		if (!isEnabled()) {
			errorMessage(Messages.str_disconnected_activities_title, Messages.str_disconnected_activities);
			return;
		}
		// Get the activty, name, tags private and description
		Job sochatJob = new Job("SOService.createSO") { //$NON-NLS-1$
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				String actName = null;
				try {
					OAService service = OAServiceManager.getSafeOAService();
					ActivityNode node = new ActivityNode();

					// Just grab the name and tags
					String name = (String) result.getResult(DlgConst.NAMEK);
					node.setName(name);
					Object atags = result.getResult(DlgConst.TAGSK);
					if (atags != null && atags instanceof String) {
						// Tags are split on spaces, tabs and commas, so "a, b\tc" gives the three
						// tags a, b and c; empty tokens never appear.
						StringTokenizer st = new StringTokenizer(
								(String) atags, " \t,"); //$NON-NLS-1$
						List list = new ArrayList();
						while (st.hasMoreTokens()) {
							list.add(new Tag(st.nextToken()));
						}
						node.setTags(list);
					}

					// Defaults to false when the dialog gave no Boolean; the value also drives
					// privacy of a new activity and suppresses the chat report.
					boolean isPrivate = false;
					Object priv = result.getResult(DlgConst.PRIVATEK);
					if (priv != null && priv instanceof Boolean) {
						isPrivate = ((Boolean) priv).booleanValue();
						node.setPrivate(isPrivate);
					}
					// Now set the description to the transcript
					node.setDescriptionMimeType("text/html"); //$NON-NLS-1$
					node.setType("chat"); //$NON-NLS-1$

					Tran chattran = new Tran("TransformChat");	//$NON-NLS-1$
					Object description = getChatTranscript(chatMembers,
							cachedTranscript);
					chattran.finish("Done"); //$NON-NLS-1$
					Logger logger = Activator.getLogger();
					if (logger.isLoggable(Level.FINE)){
						logger.fine("Chat: " + description.toString()); //$NON-NLS-1$
					}

					// A plain string transcript (a message or the fallback text) gets its newlines
					// turned into <br> and is wrapped in an HTML page; a ChatDocument passes
					// through unchanged.
					if (description instanceof String) {
						String str_description = (String) description;
						str_description = str_description.replace("\n", "<br>"); //$NON-NLS-1$ //$NON-NLS-2$
						StringBuffer sBuf = new StringBuffer();
						sBuf.append("<HTML><HEAD></HEAD><BODY>"); //$NON-NLS-1$
						sBuf.append(str_description);
						sBuf.append("</BODY></HTML>"); //$NON-NLS-1$
						description = sBuf.toString();
					}

					String actUUID = null;
					boolean status = true;
					// See if we are creating a new activity or using a selected one
					Object activityPicker = result.getResult(DlgConst.NEWACTIVITYK);
					boolean newActivity = false;
					if (activityPicker != null && activityPicker instanceof Boolean) {
						newActivity = ((Boolean) activityPicker).booleanValue();
					}

					if (newActivity) {
						// Grab the rest of the details for the new activity
						actName = (String) result.getResult(DlgConst.ACTIVITYK);
						Activity activity = new Activity();
						activity.setName(actName);

						Object desc = result.getResult(DlgConst.DESCRIPTIONK);
						// An empty description is left off rather than stored as blank, and a
						// non-empty one is marked text/plain.
						if (desc != null && desc instanceof String
								&& ((String) desc).length() > 0) {
							activity.setDescription((String) desc);
							activity.setDescriptionMimeType("text/plain"); //$NON-NLS-1$
						}
						// The new activity copies the privacy just set on the chat node.
						activity.setPrivate(node.isPrivate());

						Object acttags = result.getResult(DlgConst.ACTTAGSK);
						if (acttags != null && acttags instanceof String) {
							StringTokenizer st = new StringTokenizer(
									(String) acttags, " \t,"); //$NON-NLS-1$
							List list = new ArrayList();
							while (st.hasMoreTokens()) {
								list.add(new Tag(st.nextToken()));
							}
							activity.setTags(list);
						}

						String strdueDate = null;
						Object dueDate = result.getResult(DlgConst.DUEDATEK);
						// Parsed with DateHelper.dateFormatShort; text that does not parse leaves
						// the activity without a due date instead of failing the save.
						if (dueDate != null && dueDate instanceof String) {
							strdueDate = (String) dueDate;
							try {
								java.util.Date date = DateHelper.dateFormatShort
										.parse(strdueDate);
								if (date != null) {
									activity.setDueDate(date);
								}
							} catch (java.text.ParseException pe) {
								// We can totally avoid trying to get a date if it doesn't parse
							}
						}
						Tran createActivitytran = new Tran("CreateActivity");	//$NON-NLS-1$
						try {
							// A null or empty uuid, or an OpenActivitiesException, marks the save
							// as failed; other exceptions fall to the outer catch.
							actUUID = createActivity(result, actName, service,
									logger, activity, createActivitytran);
							if (actUUID == null || actUUID.length() == 0) {
								status = false;
							}

						} catch (OpenActivitiesException e1) {
							Activator.getLogger().log(Level.SEVERE, "err.cannotcreate.error", e1); //$NON-NLS-1$
							createActivitytran.finish("Error"); //$NON-NLS-1$
							status = false;
						}
					} else {
						// For an existing activity its uuid and name become the target; a null
						// uuid marks failure but the report step still runs.
						NodeSummary selectedNode = (NodeSummary) result.getResult("ACTIVITYPICK"); //$NON-NLS-1$
						actUUID = selectedNode.getActivityUuid();
						actName = selectedNode.getName();
						if (actUUID == null) {
							if (logger.isLoggable(Level.SEVERE)){
								logger.severe("err.badactivityuid.error"); //$NON-NLS-1$
							}
							status = false;
						}
					}

					// Now start the creation

					if (actUUID != null) {
						Object[] objs = new Object[1];
						objs[0] = actName;
						if (logger.isLoggable(Level.INFO)) {
							logger.log(Level.INFO, "info.addchat.info", objs); //$NON-NLS-1$
						}

						Tran createNodetran = new Tran("CreateNode");	//$NON-NLS-1$
						try {
							if (status) {
								status = createChatNode(service, node, description, actUUID, createNodetran);
							}
						} catch (Exception e1) {
							createNodetran.finish("Error"); //$NON-NLS-1$
							if (logger.isLoggable(Level.SEVERE)){
								logger.log(Level.SEVERE, "err.cannotcreate.error", e1); //$NON-NLS-1$
							}
							status = false;
						}
					}

					// See if we report
					String plainReport = null;
					String richReport = null;
					boolean sendReport = sendReport(isPrivate, status, newActivity, actUUID, result);
					String server = ActivitiesPreferences.getDefault().getServerWithContextRootUrl();
					String href = server + "/service/html/activityview?activityUuid=" + actUUID; //$NON-NLS-1$
					if (newActivity) {
						plainReport = NLS.bind(Messages.str_oa_chat_reportplainnew, actName);
						richReport = NLS.bind(Messages.str_oa_chat_reportrichnew, actName, href);
						// Adds a title attribute holding the link before the last "\">" in the
						// message: from <a href="X">name</a> the cut after the quote gives <a
						// href="X" title="X">name</a>.
						int idx = richReport.lastIndexOf("\">"); //$NON-NLS-1$
						if (idx > -1) {
							richReport = richReport.substring(0, idx + 1) + " title=\"" + href + "\"" + richReport.substring(idx + 1, richReport.length()); //$NON-NLS-1$ //$NON-NLS-2$
						}
					} else {
						plainReport = NLS.bind(Messages.str_oa_chat_reportplaincurrent, actName);
						richReport = NLS.bind(Messages.str_oa_chat_reportrichcurrent, actName, href);
						int idx = richReport.lastIndexOf("\">"); //$NON-NLS-1$
						if (idx > -1) {
							richReport = richReport.substring(0, idx + 1) + " title=\"" + href + "\"" + richReport.substring(idx + 1, richReport.length()); //$NON-NLS-1$ //$NON-NLS-2$
						}
					}

					// Copies into finals so the UIJob below can capture them.
					final boolean finalStatus = status;
					final String finalrich = richReport;
					final String finalPlain = plainReport;
					final String finalName = actName;

					// Dialogs and chat-window calls go through a UIJob because this code runs in a
					// worker Job.
					UIJob finishJob = new UIJob("Finish Dialog") { //$NON-NLS-1$
						public IStatus runInUIThread(IProgressMonitor fmonitor) {
							if (finalStatus == false) {
								errorMessage(Messages.str_ae_client_im_createerror_title,
										NLS.bind(Messages.str_ae_client_im_createerror_message, finalName));
							} else {
								// On success the plain and rich texts are sent into the chat only
								// when sendReport allowed it; otherwise the plain text becomes the
								// window's status line. Errors from the window are logged only.
								if (sendReport) {
									try {
										_chatWindow.sendText(finalPlain,
												finalrich);
									} catch (Throwable t) {
										Logger logger = Activator.getLogger();
										if (logger.isLoggable(Level.SEVERE)){
											logger.log(Level.SEVERE, "err.contactimwindow", t); //$NON-NLS-1$
										}
									}
								} else if (_chatWindow != null) {
									try {
										_chatWindow.setStatusText(finalPlain);
									} catch (Throwable t) {
										Logger logger = Activator.getLogger();
										if (logger.isLoggable(Level.SEVERE)){
											logger.log(Level.SEVERE, "err.contactimwindow", t); //$NON-NLS-1$
										}
									}
								}
							}
							return Status.OK_STATUS;
						}
					};

					finishJob.schedule();

				} catch (Throwable e) {
					Logger logger = Activator.getLogger();
					logger.log(Level.SEVERE, "err.createactivity", e); //$NON-NLS-1$

					// Falls back to an empty name when the failure came before actName was
					// assigned.
					final String errorName = (actName == null) ? "" : actName; //$NON-NLS-1$

					UIJob finishJob = new UIJob("Finish Dialog") { //$NON-NLS-1$
						public IStatus runInUIThread(IProgressMonitor fmonitor) {
							errorMessage(Messages.str_ae_client_im_createerror_title,
									NLS.bind(Messages.str_ae_client_im_createerror_message, errorName));
							return Status.OK_STATUS;
						}
					};

					finishJob.schedule();
				}

				return Status.OK_STATUS;
			}
		};

		sochatJob.schedule();
	}

	/**
	 * Determines if the nodes been attached to the selected activity have been
	 * tagged with the same members as the chat, and if so asserts that a
	 * reflection to that effect can be emitted into the chat.
	 */
	protected boolean sendReport(boolean saveIntent, boolean status,
			boolean newActivity, String actuuid, DisplayData result) {
		// True only for a non-private, successful save in an existing window with no participant
		// at status 0. A new activity also needs each member id to appear in the combined share,
		// owner and reader text; an existing one needs its uuid in the related or public list.
		if (saveIntent == false && status && _chatWindow != null) {
			// make sure all chat people are online and, if we're creating a new activity,
			// that the permissions match what we added
			Person[] persons = _chatWindow.getParticipants();
			for ( int i=0; i<persons.length; i++ ) if ( persons[i].getStatus() == 0 ) return false;

			if (newActivity) {
				// compare acl permissions with the list below
				List participants = getChatMemberList();
				String sharedWith = ""; //$NON-NLS-1$
				Object nobj = result.getResult(DlgConst.SHAREWITHK);
				if(nobj instanceof String){
					sharedWith += nobj.toString();
				}
				nobj = result.getResult(DlgConst.OWNERSK);
				if(nobj instanceof String){
					sharedWith += nobj.toString();
				}
				nobj = result.getResult(DlgConst.READERSK);
				if(nobj instanceof String){
					sharedWith += nobj.toString();
				}

				// check if all chat members are in the list (note this doesn't check if there are extra emails in the list -- probably fine)
				for ( int i=0; i<participants.size(); i++ ) if ( sharedWith.indexOf( (String)participants.get(i) ) < 0 ) return false;
			} else {
				// has to be related to the list of related acts
				if (relatedActivities != null) {
					NodeSummary nodes[] = relatedActivities.getNodes();
					for (int i = 0; i < nodes.length; i++) {
						if (actuuid.equals(nodes[i].getActivityUuid())) {
							return true;
						}
					}
				}
				// or the list of public acts
				if (publicActivities != null) {
					NodeSummary nodes[] = publicActivities.getNodes();
					for (int i = 0; i < nodes.length; i++) {
						if (actuuid.equals(nodes[i].getActivityUuid())) {
							return true;
						}
					}
				}
				// no permission to the act node -- failed
				return false;
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Asynchronously update the cached related and public activities for the
	 * chat dialog to pick up.
	 */
	private void getRelatedActivities() {
		// Get the list of chat members in record or window
		if (getChatWindow() == null) {
			return;
		}
		// The member ids are read now on the calling thread, before the Job runs.
		final List related = getChatMemberList();

		Job relatedJob = new Job("GetRelated") { //$NON-NLS-1$
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				try {
					// The join is needed so the queries run after the connection attempt;
					// interruption is ignored and the queries run anyway.
					if (initJob != null) {
						try {
							initJob.join();
						} catch (InterruptedException ie) {
							// ignore
						}
					}
					// at this point, either the service
					// has been activated, or it never will be

					// now for the communities that this guy has
					// membership we need to go to the Activities server
					// and get all the activities as well pick up the
					// public activities if they exist

					String[] members = new String[related.size()];
					for (int mc = 0; mc < members.length; mc++) {
						members[mc] = (String) related.get(mc);
					}
					// The first query is filtered by the chat members' ids with public activities
					// left out, and the second returns only public activities; Integer.MAX_VALUE
					// keeps both uncapped.
					NodeRetrievalOptions opts = new NodeRetrievalOptions();
					opts.setMaxResults(Integer.MAX_VALUE);
					opts.setIncludePublicActivities(NodeRetrievalOptions.IncludeFlag.NO);
					opts.setMemberIds(members);
					relatedActivities = OAServiceManager.getSafeOAService().getActivities(opts);
					opts = new NodeRetrievalOptions();
					opts.setMaxResults(Integer.MAX_VALUE);
					opts.setIncludePublicActivities(NodeRetrievalOptions.IncludeFlag.ONLY);
					publicActivities = OAServiceManager.getSafeOAService().getActivities(opts);
				} catch (Throwable t) {
					Logger logger = Activator.getLogger();
					if (logger.isLoggable(Level.SEVERE)){
						logger.log(Level.SEVERE, "err.findrelated.load", t); //$NON-NLS-1$
					}
				}

				return Status.OK_STATUS;
			} // End protected IStatus run(Iprogrmonitor)
		}; // End Job RelatedJob()

		relatedJob.schedule();
	} // End private void getReleatedActivities()

	/**
	 * Needs a resolved window. Each id is the directory mail address when present, otherwise the
	 * contact id; entries equal to the local contact id, ignoring case, are left out, so the local
	 * user never appears.
	 */
	protected List getChatMemberList() {
		ChatWindowPartner cwp = _chatWindow.getLocalPartner();
		String me = ""; //$NON-NLS-1$
		if (cwp != null) {
			me = cwp.getContactId();
		}

		Person[] persons = _chatWindow.getParticipants();
		List people = new ArrayList();
		if (persons != null) {
			for (int i = 0; i < persons.length; i++) {
				String id = null;

				DirectoryInfo dInfo = persons[i].getDirectoryInfo();
				if (dInfo != null && dInfo.hasKey("MailAddress")) { //$NON-NLS-1$
					id = (String) dInfo.get("MailAddress"); //$NON-NLS-1$
				} else {
					id = persons[i].getContactId();
				}

				if (!me.equalsIgnoreCase(id)) {
					people.add(id);
				}
			}
		}

		return people;
	}

	/**
	 * Takes the first source that exists: the live window, then the cached transcript, then the
	 * fallback list. The first two give a ChatDocument and the list gives an HTML string; with
	 * none of them a plain message string comes back.
	 */
	private Object getChatTranscript(final List fallbackList, final IChatTranscript cachedTranscript) {
		String xmlContent = ""; //$NON-NLS-1$
		Object transcript = null;
		if (_chatWindow != null) {
			String chatContent = _chatWindow.getChatTranscriptContents(true);
			if (chatContent == null) {
				Logger logger = Activator.getLogger();
				if (logger.isLoggable(Level.SEVERE)){
					logger.log(Level.SEVERE, "err.nochatcontent"); //$NON-NLS-1$
				}
				transcript = Messages.str_nochatcontent;
			} else {
				transcript = new ChatDocument(transformChat(chatContent));
			}

			// The transformed document is turned into a string, cleaned of stray references and
			// parsed again, so the returned ChatDocument reflects the cleaned text; a missing
			// transcript is wrapped the same way.
			xmlContent = removeErroneousString(transcript.toString());
			transcript = new ChatDocument(xmlContent);

		} else if (cachedTranscript != null) {
			xmlContent = cachedTranscript.getContents();
			if (xmlContent == null) {
				Logger logger = Activator.getLogger();
				if (logger.isLoggable(Level.SEVERE)){
					logger.log(Level.SEVERE, "err.nochatcontent"); //$NON-NLS-1$
				}
				transcript = Messages.str_nochatcontent;
			} else {
				transcript = new ChatDocument(transformChat(xmlContent));
			}

			xmlContent = removeErroneousString(transcript.toString());
			transcript = new ChatDocument(xmlContent);
		} else if (fallbackList != null) {
			StringBuffer sBuf = new StringBuffer();
			boolean hasDate = true;
			sBuf.append("<HTML><HEAD></HEAD><BODY>"); //$NON-NLS-1$
			for (ListIterator list = fallbackList.listIterator(); list.hasNext();) {
				Object obj = list.next();
				if (obj != null && obj instanceof Object[]) {
					Object[] in = (Object[]) obj;
					// Element 0 of the first entry is written once as a header line; every entry
					// then adds elements 1 and 2 separated by a space.
					if (hasDate) {
						sBuf.append(in[0].toString() + "<br>"); //$NON-NLS-1$
						hasDate = false;
					}
					sBuf.append(in[1].toString());
					sBuf.append(' ');
					sBuf.append(in[2].toString());
					sBuf.append("<br>"); //$NON-NLS-1$
				}
			}
			sBuf.append("</BODY></HTML>"); //$NON-NLS-1$
			transcript = removeErroneousString(sBuf.toString());
		} else {
			return Messages.str_ae_client_im_cannotgetchat;
		}

		return transcript;
	}

	/*
	 * This routine strips leftover character references (#160; inside system
	 * spans and #9668;) from the transcript.
	 */
	public String removeErroneousString(String input) {
		String output = input.replaceAll(
				"<span class=\"system\">#160;</span>", //$NON-NLS-1$
				"<span class=\"system\"></span>"); //$NON-NLS-1$
		return output.replaceAll("#9668;" //$NON-NLS-1$
		, "");	 //$NON-NLS-1$
	}

	/*
	 * This method returns an appropriate name for the chat instance based on the partner list
	 */
	private String getChatName(final List fallbackList, final IChatTranscript cachedTranscript) {
		// look up the chat and get a list of participants.
		String name1 = null;
		String name2 = null;
		// Without a window the names are the first two different values of element 1 in the
		// fallback list, so [A, A, B] gives A and B; with no list either the default name is used.
		if (_chatWindow == null) {
			if (fallbackList != null) {
				for (Iterator iter = fallbackList.iterator(); iter.hasNext();) {
					Object obj = iter.next();
					if (obj != null && obj instanceof Object[]) {
						Object[] in = (Object[]) obj;
						String person = in[1].toString();
						if (person != null) {
							if (name1 == null) {
								name1 = person;
							} else if (!name1.equals(person)) {
								name2 = person;
								break;
							}
						}
					}
				}

			} else {
				return Messages.str_ae_client_im_defaultchatname;
			}
		} else {
			// With a window the pair is the local user and the first partner, by display name.
			name1 = _chatWindow.getLocalPartner().getPerson().getDisplayName();
			name2 = _chatWindow.getFirstPartner().getPerson().getDisplayName();

			// special case -- if this is a broadcast chat, then use the
			// name and
			// end it
			String broadcast = ActivityChatInfo.getInfo(_chatWindow,
					"BChatTopic"); //$NON-NLS-1$
			// A broadcast topic overrides the pair; an empty topic is replaced by the local user's
			// name.
			if (broadcast != null) {
				if (broadcast.length() == 0) {
					broadcast = name1;
				}
				return NLS.bind(Messages.str_chat_broadcast_name, broadcast);

			}
		}

		// Ok, just do the first two names
		String namevalue = null;
		// Only one distinct name picks the one-name format, for example when every fallback entry
		// came from the same person.
		if (name2 == null) {
			namevalue = NLS.bind(Messages.str_ae_client_im_chatnodename_one,
					name1);
		} else {
			namevalue = NLS.bind(Messages.str_ae_client_im_chatnodename_two,
					name1, name2);
		}

		return namevalue;
	}

	/**
	 * @return the string list of chat participants
	 */
	private String getChatList() {
		// Returns an empty string without a window; otherwise it joins the non-local ids with ",
		// ", using the same id rule as getChatMemberList.
		if (_chatWindow == null) {
			return ""; //$NON-NLS-1$
		}
		ChatWindowPartner cwp = _chatWindow.getLocalPartner();
		String me = ""; //$NON-NLS-1$
		if (cwp != null) {
			me = cwp.getContactId();
		}

		Person[] persons = _chatWindow.getParticipants();
		boolean first = true;
		StringBuffer sbuf = new StringBuffer();
		if (persons != null) {
			for (int i = 0; i < persons.length; i++) {
				String id = null;
				String name = null;
				try {
					name = persons[i].getDisplayName();
					DirectoryInfo dInfo = persons[i].getDirectoryInfo();
					if (dInfo != null && dInfo.hasKey("MailAddress")) { //$NON-NLS-1$
						id = (String) dInfo.get("MailAddress"); //$NON-NLS-1$
					} else {
						id = persons[i].getContactId();
					}
				} catch (Exception e) {
					// A lookup failure is logged with the display name read so far, and the loop
					// continues with whatever id was set.
					Logger logger = Activator.getLogger();
					if (logger.isLoggable(Level.SEVERE)){
						LogRecord rec = new LogRecord(Level.SEVERE, "err.lookupname"); //$NON-NLS-1$
						rec.setThrown(e);
						Object[] parms = new Object[1];
						parms[0] = name;
						rec.setParameters(parms);
						logger.log(rec);
					}
				}

				if (!me.equalsIgnoreCase(id)) {
					if (!first) {
						sbuf.append(", "); //$NON-NLS-1$
					} else {
						first = false;
					}
					sbuf.append(id);
				}
			}
		}

		return sbuf.toString();
	}

	/**
	 * Display the drop down menu
	 */
	protected void displayToolItemMenu() {
		// Opens the action's drop-down menu on the active shell; must run on the UI thread.
		IMenuCreator mCreator = getMenuCreator();
		Menu menu = mCreator.getMenu(Display.getCurrent().getActiveShell());
		menu.setVisible(true);
	}

	/**
	 * Entry point: resolve the window, start the related-activity fetch, and open the dialog in
	 * save-immediately mode.
	 */
	public void run() {
		_chatWindow = getChatWindow();
		getRelatedActivities();
		addChat(true);
	}

	private void errorMessage(String title, String message) {
		// A temporary shell parents the modal box and is disposed once the box closes.
		Shell dummyShell = new Shell(Display.getCurrent());
		MessageBox box = new MessageBox(dummyShell, SWT.ICON_ERROR | SWT.OK);
		box.setText(title);
		box.setMessage(message);
		box.open();
		dummyShell.dispose();
	}

	/**
	 * Must start on the UI thread: it shows errors directly and creates the placeholder shell that
	 * the later UIJob disposes.
	 */
	protected void addChat(final boolean saveNow) {

		if (!isVisible()) {
			errorMessage(Messages.str_cannot_save_title, Messages.str_cannot_save);
			return;
		}
		if (!isEnabled()) {
			errorMessage(Messages.str_disconnected_activities_title, Messages.str_disconnected_activities);
			return;
		}
		createTime = new Tran("CreateAddChatDialog"); //$NON-NLS-1$
		// Make sure the chat window is looked up and registered
		getChatWindow();
		final Shell _shell = new Shell(Display.getCurrent());

		Job getNodesJob = new Job("Build Dialog") { //$NON-NLS-1$
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				// Waits for the connection attempt, then clears initJob so later calls go straight
				// to the query.
				if (initJob != null) {
					try {
						initJob.join();
					} catch (InterruptedException ie) {
						// ignore join
					}
					initJob = null;
				}

				// A null collection is taken as "no server connection".
				final NodeCollection nc = OAServiceManager.getSafeOAService().getActivities();
				if (nc == null) {
					// Tell the user that we have no connection
					UIJob showJob = new UIJob("Show Error") { //$NON-NLS-1$
						public IStatus runInUIThread(IProgressMonitor uimonitor) {
							MessageBox box = new MessageBox(_shell, SWT.ICON_ERROR | SWT.OK);
							box.setText(Messages.str_ae_client_im_getactivityerror_title);
							box.setMessage(Messages.str_ae_im_no_server);
							box.open();
							_shell.dispose();
							return Status.OK_STATUS;
						}
					};
					showJob.schedule();
				} else {
					UIJob showJob = new UIJob("BuildDialog") { //$NON-NLS-1$
						public IStatus runInUIThread(IProgressMonitor uimonitor) {
							// The placeholder shell is disposed in both branches before anything
							// else uses the UI.
							_shell.dispose();
							buildDialog(nc, saveNow, null, null);
							return Status.OK_STATUS;
						}
					};
					showJob.schedule();
				}
				return Status.OK_STATUS;
			} // End protected IStatus run(IProgressMonitor)
		};// End Job("Build Dialog")
		getNodesJob.schedule();
	}

	protected ChatWindowHandler getChatWindow() {
		// The lookup and registration happen only while no window is cached; a null handler leaves
		// it null, so the lookup is tried again on the next call.
		if (_chatWindow == null) {
			_chatWindow = getChatWindowHandler();
			if (_chatWindow != null) {
				registeredChats.put(_chatWindow.getConversationId(), this);
			}
		}
		return _chatWindow;
	}

	/**
	 * Parses the transcript with ChatContentHandler and post-processes the result. Every '&' is
	 * removed before parsing, so "a &amp; b" becomes "a amp; b". Any parser failure returns the
	 * input unchanged, ampersands included.
	 */
	private String transformChat(String xmlContent) {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		try {
			// Do not resolve external entities or DTDs from the transcript
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false); //$NON-NLS-1$
		} catch (Exception fe) {
			// parser does not support these features; keep its defaults
		}
		ChatContentHandler saxHandler = new ChatContentHandler();
		try {
			SAXParser saxParser = factory.newSAXParser();
			StringReader reader = new StringReader(xmlContent.replaceAll(
					"&", "")); //$NON-NLS-1$ //$NON-NLS-2$

			saxParser.parse(new InputSource(reader), saxHandler);
			reader.close();
		} catch (ParserConfigurationException pce) {
			Logger logger = Activator.getLogger();
			if (logger.isLoggable(Level.SEVERE)){
				logger.log(Level.SEVERE, "err.nosaxparser", pce); //$NON-NLS-1$
			}
			return xmlContent;
		} catch (SAXException se) {
			Logger logger = Activator.getLogger();
			if (logger.isLoggable(Level.SEVERE)){
				logger.log(Level.SEVERE, "err.saxerror", se); //$NON-NLS-1$
			}
			return xmlContent;
		} catch (IOException ie) {
			Logger logger = Activator.getLogger();
			if (logger.isLoggable(Level.SEVERE)){
				logger.log(Level.SEVERE, "err.chatdata", ie); //$NON-NLS-1$
			}
			return xmlContent;
		}
		// The alignment cleanup runs before the status-message wrapping, so the wrapping sees the
		// simplified markup.
		return rectifyStatusMessages(rectifyStyleSheetAlignment(saxHandler
				.getDocument()));
	}

	public boolean isVisible() {

		ChatWindowHandler chatWindow = getChatWindow();
		boolean retValue = true;
		Logger logger = Activator.getLogger();
		// With no window, or a window with no community id, saving is allowed; otherwise the
		// community's save policy decides.
		if (chatWindow == null) {
			if (logger.isLoggable(Level.FINE)){
				logger.fine("No chat window, use default community."); //$NON-NLS-1$
			}
		} else {
			String communityId = chatWindow.getCommunityId();

			if (communityId == null) {
				return true;
			}

			retValue = STPolicy.canSaveChat(communityId);
			if (logger.isLoggable(Level.FINE)){
				logger.log(Level.FINE, "Chat window can save is: " + retValue); //$NON-NLS-1$
			}

		}

		return retValue;
	}

	/**
	 * Recomputes the state each time and stores it, so the listener's transition checks work from
	 * the latest value.
	 */
	public boolean isEnabled() {
		lastEnabled = getEnabledState();
		return lastEnabled;
	}

	private boolean getEnabledState() {
		// Disabled until the bootstrap has finished or been cancelled; after that it follows
		// whether the Activities service is available.
		if( !LCDelegate.bootStrapSucceededorCancelled() ) return false;

		boolean enabled = true;
		// check to see if the service is available
		if (!ServiceFeedUtil.isActivitiesServiceAvailable()) {
			enabled = false;
		}

		return enabled;
	}

	/**
	 * Stores the state, updates this action, then tells the window handler by action id in a
	 * system UIJob so the chat window refreshes its button.
	 */
	protected void updateChatAction(boolean enabled) {
		lastEnabled = enabled;
		// Update the action, then the chat window handler
		this.setEnabled(enabled);

		UIJob job = new UIJob("Update Window") { //$NON-NLS-1$
			public IStatus runInUIThread(IProgressMonitor monitor) {
				ChatWindowHandler chatWindowHandler = getChatWindowHandler();

				if (chatWindowHandler != null) {
					chatWindowHandler.updateChatAction(
							"com.ibm.openactivities.client.chatAction.AddActivity", //$NON-NLS-1$
							"enabled"); //$NON-NLS-1$
				}

				return Status.OK_STATUS;
			}
		};

		job.setUser(false);
		job.setSystem(true);
		job.schedule();

	}

	/**
	 * Disables the action when the connection drops and enables it again on reconnect, but only
	 * when that changes lastEnabled.
	 */
	private class AddActivityEventListener extends AMObjectUIAdaptor {
		public AddActivityEventListener() {
			super();
		}

		@Override
		public void connectionDropped(Throwable cause) {
			if (lastEnabled) {
				updateChatAction(false);
			}
		}

		@Override
		public void connectionReconnected() {
			if (!lastEnabled) {
				updateChatAction(true);
			}
		}

	}

	/**
	 * Puts <td> before each "<span class=\"system\">::" and </td> before the next "</span>". For
	 * example x<span class="system">::hi</span> becomes x<td><span
	 * class="system">::hi</td></span>. The search resumes from the inserted close tag and len is
	 * refreshed after each insertion.
	 */
	public String rectifyStatusMessages(String xmlContent) {
		String sys = "<span class=\"system\">::"; //$NON-NLS-1$
		StringBuilder sBuf = new StringBuilder(xmlContent);
		int idx = 0;
		int len = xmlContent.length();
		boolean done = false;
		while (idx < len && !done) {
			int nidx = sBuf.indexOf(sys, idx);
			if (nidx > 0) {
				sBuf.insert(nidx, "<td>"); //$NON-NLS-1$
				nidx = sBuf.indexOf("</span>", nidx); //$NON-NLS-1$
				sBuf.insert(nidx, "</td>"); //$NON-NLS-1$
				idx = nidx;
				len = sBuf.length();
			} else {
				done = true;
			}
		}
		return sBuf.toString();
	}

	public String rectifyStyleSheetAlignment(String xmlContent) {

		// Each right-alignment declaration becomes a single space, so the saved transcript falls
		// back to the default alignment.
		return xmlContent.replaceAll("text-align:right;", " "); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Returns null when the server gives no uuid; otherwise adds the share, owner and reader lists
	 * to the ACL when any of them is a string, and returns the uuid.
	 */
	private String createActivity(DisplayData result, String actName, OAService service, Logger logger, Activity activity, Tran createActivitytran) throws Exception {
		if (logger.isLoggable(Level.INFO)){
			Object[] objs = new Object[1];
			objs[0] = actName;
			logger.log(Level.INFO, "info.createactivity.info", objs); //$NON-NLS-1$
		}
		String actUUID = service.createActivity(activity);
		createActivitytran.finish("Create"); //$NON-NLS-1$
		if (actUUID != null && actUUID.length() != 0) {

			Object shareWith = result.getResult(DlgConst.SHAREWITHK);
			Object owners = result.getResult(DlgConst.OWNERSK);
			Object readers = result.getResult(DlgConst.READERSK);
			String sh = null; String ow = null; String rd = null;

			if (shareWith != null && shareWith instanceof String) {
				sh = (String) shareWith;
			}
			if (owners != null && owners instanceof String) {
				ow = (String) owners;
			}
			if (readers != null && readers instanceof String) {
				rd = (String) readers;
			}
			if (sh != null || ow != null || rd != null) {

				// The result of addToACL goes to MembershipHelper.checkMembersNotAdded; an
				// exception from these calls reaches saveChat's catch and marks the save as
				// failed.
				MembershipHelper.checkMembersNotAdded(service.addToACL(actUUID,
						Utilities.getMemberUserIds(sh),
						Utilities.getMemberUserIds(ow),
						Utilities.getMemberUserIds(rd)));
			}
		} else {
			return null;
		}
		return actUUID;
	}


	/**
	 * When the document has images to upload, the node is first created with an empty HTML body.
	 * Each image is then uploaded as a child entry and its reference rewritten to the server path,
	 * and the node is updated with the rewritten document. A failed step returns false and leaves
	 * the entries already created in place.
	 */
	private boolean createChatNode(OAService service, ActivityNode node, Object description,
			String actUUID, Tran createNodetran) throws Exception {
		boolean imageNeeded = false;

		if (description instanceof ChatDocument
				&& ((ChatDocument) description).needUpload()) {
			node.setDescription("<HTML><BODY></BODY></HTML>"); //$NON-NLS-1$
			imageNeeded = true;
		} else {
			node.setDescription(description.toString());
			imageNeeded = false;
		}

		String actNodeUUID = service.createActivityNode(actUUID, node, true);
		if (actNodeUUID == null || actNodeUUID.length() == 0) {
			createNodetran.finish("Error"); //$NON-NLS-1$
			return false;
		}

		if (imageNeeded) {
			// Now to handle each image
			Iterator imageEnum = ((ChatDocument) description).getImageList()
					.iterator();
			String imageName = Messages.str_image_name;
			String desc = NLS.bind(Messages.str_image_desc, node.getName());
			while (imageEnum.hasNext()) {
				ImageSection image = (ImageSection) imageEnum.next();
				String path = image.getFileName();

				// If the file replacement is local, this section will deal with it
				Content content = null;
				if (path.startsWith("file://")) { //$NON-NLS-1$
					content = Utilities.contentFromFileWithLink(path
							.substring(7));
				} else {
					// If the URI still has a space, it won't work.
					path = path.replace(" ", "%20"); //$NON-NLS-1$ //$NON-NLS-2$
					URI uri = new URI(path);
					content = Utilities.contentFromURI(uri);
				}
				
				List newContentList = new ArrayList();
				newContentList.add(content);
								
				// Each image becomes a child entry of the chat node, with the chat node's privacy.
				String uuid = service.createActivityNode(imageName, desc,
						"activities/entry", actNodeUUID, actUUID, //$NON-NLS-1$
						newContentList, false, node.isPrivate());

				// Once the image has been uploaded, we need to link together
				if (uuid == null || uuid.length() == 0) {
					return false;
				}

				// Get the link
				ActivityNode newNode = service.getActivityNode(uuid);
				if (newNode == null) {
					return false;
				}
				String contentUri = newNode.getContentUri();
				if (contentUri == null) {
					Activator.getLogger().severe("Null Content UID"); //$NON-NLS-1$
					FieldFileValue file = (FieldFileValue) newNode.getFields().get(0);
					String lnk = file.getContentUri();
					if (lnk != null) {
						image.updateFile(lnk);
					} else {
						image.updateFile("/"); //$NON-NLS-1$
					}
				} else {
					URL url = new URL(contentUri);
					image.updateFile(url.getPath());
				}
			}
			// Need to update the original node
			ActivityNode newNode = service.getActivityNode(actNodeUUID);
			if (newNode == null)
				return false;
			newNode.setDescription(description.toString());
			service.updateActivityNode(newNode);

		}
		createNodetran.finish("Done"); //$NON-NLS-1$
		return true;
	}

}
