package com.ibm.openactivities.client.common.util;

import com.ibm.content.operations.eclipse.api.OpenAction;
import com.ibm.content.operations.registry.api.COR;
import com.ibm.openactivities.client.common.ActivityshelfPlugin;
import com.ibm.openactivities.client.common.ObjectHandlerDelegate;
import com.ibm.openactivities.client.common.preferences.ActivitiesPreferences;
import com.ibm.openactivities.client.common.service.OAService;
import com.ibm.openactivities.client.common.service.OAServiceImplementation;
import com.ibm.openactivities.client.common.service.OAServiceManager;
import com.ibm.openactivities.data.AclEntry;
import com.ibm.openactivities.data.Content;
import com.ibm.openactivities.data.MemberProfile;
import com.ibm.openactivities.data.MemberStamp;
import com.ibm.openactivities.data.NodeCollection;
import com.ibm.openactivities.data.NodeSummary;
import com.ibm.openactivities.data.helper.PermissionHelper;
import com.ibm.openactivities.internal.config.OpenActivitiesConfig;
import com.ibm.rcp.managedsettings.ManagedSettingsScope;
import com.ibm.rcp.offline.api.manager.IOfflineManagerFactory;
import com.ibm.rcp.rte.RichTextEditor;
import com.ibm.rcp.ui.browser.launcher.BrowserLauncher;
import com.ibm.rcp.ui.shelf.IShelfViewReference;
import com.ibm.rcp.ui.shelf.IWorkbenchWindowWithShelfPages;
import com.ibm.rcp.ui.shelf.ShelfPage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdapterManager;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.IPartService;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.progress.UIJob;
import org.xml.sax.SAXException;

/**
 * A collection of helper methods used by other classes
 */
public class Utilities implements IPropertyChangeListener{
	
	private static Utilities _instance;

	private static Map<String, String> mimemap;
	
	public static String MEMBERROLE = "member";	 //$NON-NLS-1$
	public static String OWNERROLE = "owner"; //$NON-NLS-1$
	public static String READERROLE = "reader"; //$NON-NLS-1$
	public static String AUTHORROLE = "author"; //$NON-NLS-1$
	
	/**
	 * The trailing "/" lets callers append a relative link directly.
	 */
	public static final String TEMP_LOCATION = ActivityshelfPlugin.getDefault().getTempDirectory() + "/"; //$NON-NLS-1$
	
	public static HashMap<String, String> memberUserIdMap = new HashMap<String, String>();
	
	private static String browserSetting="";
	
	static {
		
		ManagedSettingsScope mss = new ManagedSettingsScope();
		// The browser choice is read once, when the class loads, with "external" as default. Later
		// changes to the managed setting are not seen.
		browserSetting = mss.getNode("com.ibm.lconn.client.base").get("connections.browser.preferences", "external");  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
	
	/**
	 * Returns the shared instance, creating it on first use.
	 */
	public static Utilities getDefault() {
		// Each construction registers another preference listener, so the shared instance should
		// be used rather than new instances.
		if (_instance == null) {
			_instance = new Utilities();
		}
		return _instance;
	}
	
	/**
	 * Utility class constructor
	 * Adds this as a property change listener.
	 */
	public Utilities() {
		ActivityshelfPlugin.getDefault().getPreferenceStore().addPropertyChangeListener(this);
	}
	
	/**
	 * Formats the specified date into a string, using the specified style
	 * 
	 * @param date
	 * @param style
	 * @return A String representing the formatted date
	 */
	public static String formatDate(Date date, int style) {
		if (date == null) {
			return null;
		}
		DateFormat df = DateFormat.getDateInstance(style);
		return df.format(date);
	}

	/**
	 * Provides the mime (or content) type for the specified file.
	 * @param f
	 * @return Mime type of the given file or application/octet-stream if the type cannot be determined.
	 */
	public static String getMimeType(File f) {
		// The mime map is loaded once, on first use.
		if (mimemap == null) {
			loadMimeMap();
		}

		String filename = f.getName();
		String extension = getFileExtension(filename);
		if (extension == null) {
			return "application/octet-stream";	 //$NON-NLS-1$
		}
		
		String mimetype = mimemap.get(extension);
		if (mimetype == null) {
			return "application/octet-stream"; //$NON-NLS-1$
		} else {
			return mimetype;
		}
	}
	
	/*
	 * Loads in the list of mime types from a file.
	 */
	private static void loadMimeMap() {
		SAXParserFactory spf = SAXParserFactory.newInstance();
		spf.setValidating(false);
		spf.setNamespaceAware(true);
		MimeMapHandler mimemaphandler = new MimeMapHandler();
		try {
			SAXParser sp = spf.newSAXParser();
			// mimemap.xml is read from the root of the plugin bundle.
			String url = ActivityshelfPlugin.getDefault().getBundle().getEntry("/").toExternalForm() + "mimemap/mimemap.xml";//$NON-NLS-1$ //$NON-NLS-2$
			sp.parse(url, mimemaphandler);
		} catch (SAXException se) {
			ActivityshelfPlugin.getLogger().log(Level.SEVERE, "err.generic", se); //$NON-NLS-1$
		} catch (IOException ie) {
			ActivityshelfPlugin.getLogger().log(Level.SEVERE, "err.generic", ie); //$NON-NLS-1$
		} catch (ParserConfigurationException pe) {
			ActivityshelfPlugin.getLogger().log(Level.SEVERE, "err.generic", pe); //$NON-NLS-1$
		}
		// The map is assigned even when parsing failed, so a failed load is not retried.
		mimemap = mimemaphandler.getMimeMap();
	}
	
	/**
	 * Gets the lower case extension from a string filename component.		
	 * 
	 * @see java.io.File
	 * @param filename
	 * @return File extension without the dot.
	 */
	public static String getFileExtension(String filename) {
		// Everything after the last dot is returned in lower case. For example, "Report.PDF" gives
		// "pdf". With no dot, lastIndexOf is -1 and the whole name is returned in lower case.
		return filename.substring(filename.lastIndexOf(".")+1).toLowerCase();
	}
	public static String getFilename(String path) {
		if (path == null) return null;
		// Backslashes are made slashes first so Windows and Unix paths split alike. For example,
		// "C:\docs\a.txt" gives "a.txt".
		path = path.replace('\\', '/');
		StringTokenizer st = new StringTokenizer(path, "/"); //$NON-NLS-1$
		String filename = ""; //$NON-NLS-1$
		// Empty tokens are never produced, so "dir/" gives "dir". An empty or all-slash path gives
		// "".
		while (st.hasMoreTokens()) {
			filename = st.nextToken();
		}
		return filename;
	}
	
	/**
	 * Parse an array of Strings containing tag names and create a single String of tag names separated by a comma.
	 * @param tags
	 * @return A String containing comma separated tag names. Returns null if input array is empty or has no elements.
	 */
	public static String tagArrayToString(String[] tags) {
		if (tags == null || tags.length == 0) return null;
		String tagString = ""; //$NON-NLS-1$
		// Tags are joined with ", ". For example, {"x","y"} gives "x, y".
		for (int i = 0; i < tags.length; i++) {
			if (tagString.length() == 0) {
				tagString = tags[i].toString();
			} else {
				tagString += ", " + tags[i].toString(); //$NON-NLS-1$ 
			}
		}
		return tagString;
	}
	
	/**
	 * Combines and returns two arrays and eliminates duplicates.
	 * @param first
	 * @param second
	 * @return A new String array with duplicates removed but in sorted order.
	 */
	public static String[] combineArraysNoDups(String[] first, String[] second) {
		// A TreeSet removes duplicates and sorts by natural, case-sensitive order. For example,
		// {"b","a"} and {"a","c"} give {"a","b","c"}.
		Set<String> name_set = new java.util.TreeSet<String>();
		if (first != null) {
			name_set.addAll(Arrays.asList(first));
		}
		if (second != null) {
			name_set.addAll(Arrays.asList(second));
		}
		
		return name_set.toArray(new String[0]);
	}
	
	/**
	 * Convenience method to parse a comma separated string into an ArrayList
	 * @param list
	 * @param delimiter Not used; the list is always split on commas
	 * @return An ArrayList containing the parsed elements
	 */
	public static ArrayList<String>stringToArrayList(String list,String delimiter) {
		if (list == null || list.equals("")) return null; //$NON-NLS-1$
		// The delimiter argument is ignored, and an empty string gives null rather than an empty
		// list.
		String[] array = parseString(list);
		return new ArrayList<String>(Arrays.asList(array));
	}
	
	/**
	 * Convenience method that converts an ArrayList<String> to String[]
	 * @param list The ArrayList to convert
	 * @return An array of Strings or null if the source list is empty
	 */
	public static String[] arrayListToStringArray(List<String> list) {
		// An empty list gives null, not an empty array.
		if (list.size() < 1) return null;
		return list.toArray(new String[0]);
	}   
	
	/**
	 * Find all parent nodes from the selected nodes in a trees structured selection
	 * In other words, finds the objects in the selection with no parents.
	 * @param selection
	 * @return An array of NodeSummary objects, with each object having no parent.
	 */
	public static NodeSummary[] selectedParentNodes(Object selection) {
		if (selection == null) {
			return null;
		}
		
		// Only a StructuredSelection is handled. Any other non-null object gives null, not an
		// empty array.
		if (selection instanceof StructuredSelection) {
			Iterator iterator = ((StructuredSelection)selection).iterator();
			OAService oaService = OAServiceManager.getOAService();
			
			// Create a vector (to hold descendants of selected nodes) with all selected nodes in it and perform sequential comparisons
			// Construct a hash table at the same time; it help us keep track of the node "uuid"s and their link objects.
			Vector<String> checkedItems = new Vector<String>();
			HashMap<String, NodeSummary> linksMap = new HashMap<String, NodeSummary>();
		
			while(iterator.hasNext()) {
				Object obj = iterator.next();
				if (obj instanceof NodeSummary) {
					NodeSummary summary = (NodeSummary) obj;
					String uuid = summary.getUuid();
					// Nodes are de-duplicated by UUID and keep their selection order. Objects that
					// are not NodeSummary are ignored.
					if (!checkedItems.contains(uuid)) {
						checkedItems.add(uuid);
						linksMap.put(uuid, summary);
					}
				}
			}

			// Any selected node that is a descendant of another selected node is dropped. For
			// example, selecting an activity and one of its entries leaves only the activity. Each
			// remaining node costs one getDescendents call to the service.
			for (int i=0; i<checkedItems.size(); i++) {
			NodeCollection descendantCol = oaService.getDescendents(checkedItems.get(i));
				if (descendantCol != null) {
					NodeSummary[] descendants = descendantCol.getNodes();
					if (descendants != null) {
						for (int j=0; j<descendants.length; j++) {
							String descUuid = descendants[j].getUuid();
							if (checkedItems.contains(descUuid)) {
								if (checkedItems.indexOf(descUuid) < i) i--;
								checkedItems.remove(descUuid);
								linksMap.remove(descUuid);
							}
						}
					}
				}
			}
			
			// The result follows the order of the surviving UUIDs. Each UUID is mapped back to the
			// NodeSummary it came from.
			NodeSummary[] summaries = new NodeSummary[checkedItems.size()];
			for (int i=0; i<summaries.length; i++) {
				summaries[i] = linksMap.get(checkedItems.get(i));
			}
			return summaries;
		}
		return null;
	}
	
	/**
	 * Determines if the NodeSummary has been updated today.
	 * @param summary
	 * @return true if the NodeSummary has been updated today
	 */
	public static boolean isUpdatedToday(NodeSummary summary) {
		MemberStamp lastUpdated = summary.getLastModified();
		if (lastUpdated != null ) {
			// Compare only the date part: format and parse both dates with the shared date format
			// to drop the time of day.
			Date day = lastUpdated.getDate();
			try {
				Date today = DateHelper.dateFormatMed.parse(DateHelper.dateFormatMed.format(Calendar.getInstance().getTime()));
				Date updateDay = DateHelper.dateFormatMed.parse(DateHelper.dateFormatMed.format(day));
				if (updateDay.equals(today)) {
					return true;
				}
			} catch (ParseException pe) {
				Logger log = ActivityshelfPlugin.getLogger();
				if(log.isLoggable(Level.SEVERE)) {
					log.log(Level.SEVERE, "err.generic", pe); //$NON-NLS-1$
				}
			}
		}
		return false;
	}
	
	/**
	 * Determines if a NodeSummary object can be opened.
	 * @param summary
	 * @return true if the NodeSummary can be opened
	 */
	public static boolean canOpen(NodeSummary summary) {
		if (summary == null || 
				summary.isPlaceholder() || 
				!ObjectHandlerDelegate.isSupported(summary)) {
			return false;
		}
		return true;
	}
	
	/**
	 * Determines if a NodeSummary node can be deleted.
	 * @param summary
	 * @return true if the node CAN be deleted
	 */
	public static boolean canDelete(NodeSummary summary) {
		if (summary == null) {
			return false;
		}
		
		//If it's a placeholder for a r2 file
		if ("activities/r2content".equalsIgnoreCase(summary.getType()))  //$NON-NLS-1$
			return false;
		
		String memberId = null;
		String userId = null;
		String exid = null;
		
		// Member id and email come from the profile when present, with the service values as
		// fallback. The external id comes only from the profile.
		MemberProfile profile = OAServiceManager.getOAService().getMembershipProfile();
		if (profile != null) {
			memberId = profile.getMemberId();
			userId = profile.getEmail();
			exid = profile.getExId();
		}
		if (memberId == null) {
			memberId = OAServiceManager.getOAService().getMemberId();
		}
		if (userId == null) {
			userId = OAServiceManager.getOAService().getUserIdentifier();
		}
		
		boolean canDelete = false;
		// Without any member id nothing is allowed. A failure inside PermissionHelper is logged
		// and also means no permission.
		if (memberId != null) {
			try {
				PermissionHelper perm = new PermissionHelper(memberId, userId, exid, summary);
				canDelete = perm.canDelete();
			} catch (Exception e) {
				Logger log = ActivityshelfPlugin.getLogger();
				if(log.isLoggable(Level.SEVERE)) {
					log.log(Level.SEVERE, "err.generic", e); //$NON-NLS-1$
				}
			}
		}
		return canDelete;
		
	}
	
	/**
	 * Determines if a NodeSummary object can be edited
	 * @param summary
	 * @return true if the summary object can be edited.
	 */
	public static boolean canEdit(NodeSummary summary) {
		if (summary == null) {
			return false;
		}
		
		//If it's a placeholder for a r2 file
		if ("activities/r2content".equalsIgnoreCase(summary.getType()))  //$NON-NLS-1$
			return false;
		
		if (summary.isDeleted()) return false;
		
		if (!ObjectHandlerDelegate.isEditable(summary)) {
			return false;
		}
		
		String memberId = null;
		String userId = null;
		String exid = null;
		
		MemberProfile profile = OAServiceManager.getOAService().getMembershipProfile();
		if (profile != null) {
			memberId = profile.getMemberId();
			userId = profile.getEmail();
			exid = profile.getExId();
		}
		if (memberId == null) {
			memberId = OAServiceManager.getOAService().getMemberId();
		}
		if (userId == null) {
			userId = OAServiceManager.getOAService().getUserIdentifier();
		}
		
		boolean canEdit = false;
		if (memberId != null) {
			try {
				PermissionHelper perm = new PermissionHelper(memberId, userId, exid, summary);
				canEdit = perm.canEdit();
			} catch (Exception e) {
				Logger log = ActivityshelfPlugin.getLogger();
				if(log.isLoggable(Level.SEVERE)) {
					log.log(Level.SEVERE, "err.generic", e); //$NON-NLS-1$
				}
			}
		}
		return canEdit;
	}
	
	/**
	 * Determines if a summary can be shared
	 * @param summary
	 * @return true if the summary object can be shared.
	 */
	public static boolean canAddPermission(NodeSummary summary) {
		if (summary == null) {
			return false;
		}
		
		if (summary.isDeleted()) return false;
		
		String memberId = null;
		String userId = null;
		String exId = null;
		
		MemberProfile profile = OAServiceManager.getOAService().getMembershipProfile();
		if (profile != null) {
			memberId = profile.getMemberId();
			userId = profile.getEmail();
			exId = profile.getExId();
		}
		if (memberId == null) {
			memberId = OAServiceManager.getOAService().getMemberId();
		}
		if (userId == null) {
			userId = OAServiceManager.getOAService().getUserIdentifier();
		}
		
		boolean canShare = false;
		if (memberId != null) {
			try {
				PermissionHelper perm = new PermissionHelper(memberId, userId, exId, summary);
				canShare = perm.canAddPermission(0);
			} catch (Exception e) {
				Logger log = ActivityshelfPlugin.getLogger();
				if(log.isLoggable(Level.SEVERE)) {
					log.log(Level.SEVERE, "err.generic", e); //$NON-NLS-1$
				}
			}
		}
		return canShare;
	}
	
	/**
	 * Determines if a summary can be tagged
	 * @param summary
	 * @return true if the summary object can be tagged.
	 */
	public static boolean canTag(NodeSummary summary) {
		if (summary == null) {
			return false;
		}
		
		//If it's a placeholder for a r2 file
		if ("activities/r2content".equalsIgnoreCase(summary.getType()))  //$NON-NLS-1$
			return false;
		
		if (summary.isDeleted()) return false;
		
		// An owner can always tag the summary.
		if (isOwner(summary)) {
			return true;
		}
		
		String memberId = null;
		String userId = null;
		String exid = null;
		
		MemberProfile profile = OAServiceManager.getOAService().getMembershipProfile();
		if (profile != null) {
			memberId = profile.getMemberId();
			userId = profile.getEmail();
			exid = profile.getExId();
		}
		if (memberId == null) {
			memberId = OAServiceManager.getOAService().getMemberId();
		}
		if (userId == null) {
			userId = OAServiceManager.getOAService().getUserIdentifier();
		}
		
		boolean canTag = false;
		if (memberId != null) {
			try {
				PermissionHelper  perm = new PermissionHelper(memberId, userId, exid, summary);
				canTag = perm.canTag();
			} catch (Exception e) {
				Logger log = ActivityshelfPlugin.getLogger();
				if(log.isLoggable(Level.SEVERE)) {
					log.log(Level.SEVERE, "err.generic", e); //$NON-NLS-1$
				}
			}
		}
		return canTag;
	}

	/**
	 * Determines if the currently logged in member is the owner of the summary.
	 * @param summary
	 * @return true if the member is the owner
	 */
	public static boolean isOwner(NodeSummary summary) {
		if (summary == null) {
			return false;
		}
		
		String memberId = null;
		String userId = null;
		String exid = null;
		
		MemberProfile profile = OAServiceManager.getOAService().getMembershipProfile();
		if (profile != null) {
			memberId = profile.getMemberId();
			userId = profile.getEmail();
			exid = profile.getExId();
		}
		if (memberId == null) {
			memberId = OAServiceManager.getOAService().getMemberId();
		}
		if (userId == null) {
			userId = OAServiceManager.getOAService().getUserIdentifier();
		}
		
		boolean isOwner = false;
		if (memberId != null) {
			try {
				PermissionHelper perm = new PermissionHelper(memberId, userId, exid, summary);
				isOwner = perm.isOwner();
			} catch (Exception e) {
				Logger log = ActivityshelfPlugin.getLogger();
				if(log.isLoggable(Level.SEVERE)) {
					log.log(Level.SEVERE, "err.generic", e); //$NON-NLS-1$
				}
			}
		}
		return isOwner;
	}
	
	/**
	 * Parse the comma separated string. 
	 * Whitespace around each comma and at both ends of the list is removed.
	 * 
	 * @param list The list of comma separated strings.
	 * @return Array of Strings, or null if list was null.
	 */
	public static String[] parseString(String list) {
		if (list == null) return null;
		// Trimming first removes whitespace at both ends, and split removes it around commas and
		// drops trailing empty entries. For example, " a , b,c, " gives {"a","b","c"}, and ""
		// gives {""}.
		String stringArray[] = list.trim().split("\\s*,\\s*");
		return stringArray;
	}
	
	/**
	 * Get the description of the given summary.  Handles activity and comment objects.
	 * @param summary - summary data
	 * @return String containing the html with styling information
	 */
	public static String getMessage(NodeSummary summary){
		String description = ""; //$NON-NLS-1$
		String descriptionUri = summary.getDescriptionUri();
		boolean isPlainText = "text/plain".equalsIgnoreCase(summary.getDescriptionMimeType()); //$NON-NLS-1$
		if(descriptionUri != null){
			Content c = null;
			try {
				// TODO Can we use the configured client encoding instead of a fixed one?
				c = OAServiceManager.getOAService().getContentByUuid(descriptionUri);
				if (c == null || c.getInputStream() == null) {
					return "";
				}
				// The description content is always decoded as UTF-8. Missing content returns ""
				// at once and skips the HTML wrapping below.
				InputStreamReader inR = new InputStreamReader(c.getInputStream(), "UTF-8"); //$NON-NLS-1$ 
				StringBuffer r = new StringBuffer();
				char[] chars = new char[1024];
				int read;
				while((read = inR.read(chars)) != -1){ //read file into buffer
					r.append(chars, 0, read);
				}
				// Plain text is turned into HTML and given a trailing line break. HTML content is
				// used unchanged.
				if(isPlainText)
					description = Utilities.plainTextToHtml(r.toString()) + "<br>"; 
				else
					description = r.toString();
			} catch (Exception e) {
				ActivityshelfPlugin.getLogger().log(Level.SEVERE, "err.generic", e); //$NON-NLS-1$
			} finally {
				if (c != null) {
					c.dispose();
				}
			}
		} else {
			description = summary.getDescription();
			if(isPlainText){
				description = Utilities.plainTextToHtml(description);
			}
		}
		
		
		// Only these entry types are wrapped in an HTML page. Other types, such as activities,
		// return the bare description.
		if(summary.getType().equals("activities/comment") || summary.getType().equals("activities/task") || summary.getType().equals("activities/email")
				|| summary.getType().equals("activities/chat") || summary.getType().equals("activities/weblink")|| summary.getType().equals("activities/entry") ) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
			String orientation;
			// The text direction of the page follows the default window orientation, not the
			// widget showing it.
			int sysOrientation = Window.getDefaultOrientation();
			if (sysOrientation == SWT.RIGHT_TO_LEFT)
				orientation = "rtl"; //$NON-NLS-1$
			else
				orientation = "ltr"; //$NON-NLS-1$
			
			if(description == null)
				description = ""; //$NON-NLS-1$
			
			//if the description is already wrapped within a body tag, remove it
			//so that we do not have nested <body> tags
			
			String descriptionLC = description.toLowerCase();
			
			// The search runs on a lower-case copy so "<BODY>" is found too. The cut is applied to
			// the original text to keep its case.
			int bodyStartTagIndex = descriptionLC.indexOf("<body>"); //$NON-NLS-1$
			if(bodyStartTagIndex >=0){
				int startIndex = bodyStartTagIndex + "<body>".length(); //$NON-NLS-1$
				int endIndex = descriptionLC.indexOf("</body>", startIndex);//$NON-NLS-1$
				// The inner text is taken only when a closing tag follows the opening one.
				// Otherwise the description is wrapped as it stands.
				if(endIndex >= startIndex)
					description = description.substring(startIndex, endIndex);
			}
			
			//Set the description to html
			description = "<HTML dir=\"" + orientation + "\">" + "<BODY style='Font: sans-serif; Font-size:10pt; align:left; overflow:auto;'>" + description + "</BODY>"  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			+ "</HTML>";  //$NON-NLS-1$
		}
		return description;
	}
	
	/**
	 * Returns system orientation
	 * @param widget whose orientation is required
	 * @return system orientation
	 */
	public static int getOrientationStyle(Widget w) {
		return Window.getDefaultOrientation();
	}
	
	/**
	 * Adds a listener to all widgets under the given composite
	 * @param c - composite
	 * @param eventType - type of event
	 * @param listener - listener to be added
	 */
	public static void traverseAndAddListener(Composite c, int eventType, Listener listener){
		// The composite gets the listener itself, then every descendant, recursing through nested
		// composites.
		c.addListener(eventType,listener);
		Control[] children = c.getChildren();
		for(int j=0;j<children.length;j++){
			if(children[j] instanceof Composite){
				traverseAndAddListener((Composite)children[j],eventType,listener);
			} else {
				children[j].addListener(eventType,listener);
			}
		}
	}
	
	/**
	 * Generates a random number
	 * @return random string
	 */
	public static String getRandomString(){
		// generate a random number
		Random generator = new Random( );
		long number      = Math.abs(generator.nextLong( ));
		return Long.toString(number, 10);
	}
	
	/**
	 * Is logged user the NodeSummary creator
	 * @return true if logged on user is the creator of NodeSummary
	 */
	public static boolean isCreator(NodeSummary ns) {
		if (ns == null) {
			return false;
		}
		
		String memberId = OAServiceManager.getOAService().getMemberId();
		if (memberId == null) {
			return false;
		}
		MemberStamp created = ns.getCreated();
		String oid = created.getMemberProfile().getMemberId();
		if (oid == null) {
			return false;
		}
		
		boolean b = false;
		// Only the service's member id is compared with the creator's id, ignoring case.
		if (memberId.equalsIgnoreCase(oid)) {
			b = true;
		}
		return b;
	}
	
	
	/**
	 * Reads the content of the URL and returns it as a String "AS IS".  No translation.
	 * @param url
	 * @param charSet
	 * @return Content of URL as String.
	 * @throws IOException
	 */
	public static String getTextContentFromUrl(URL url, String charSet) throws IOException {
		String result = ""; //$NON-NLS-1$
		InputStream in = null;
		InputStreamReader reader = null;		
		
		in = url.openStream();
		try {
			reader = new InputStreamReader(in, charSet);
			StringBuffer r = new StringBuffer();
			char[] chars = new char[1024];
			int read;
			while((read = reader.read(chars)) != -1) {//read file into buffer
				r.append(chars, 0, read);
			}
			result = r.toString();
		} finally {
			if (reader != null) {
				reader.close();
			}
			in.close();
		}
		return result;
	}
	/**
	 * Determines if a connection to a server is already live.
	 * @return True if a connection to a server is live. Displays an error dialog and returns false if the server is no longer live.
	 */
	public static boolean isServerConnectionLive() {
		if (OAServiceManager.isConnected()) {
			return true;
		} 
		
		// Display.getCurrent() is only non-null on the UI thread, so this must be called from
		// there.
		MessageDialog.openError(Display.getCurrent().getActiveShell(), ActivityshelfPlugin.getResourceString("str.ae.client.disconnected.service"), //$NON-NLS-1$
			ActivityshelfPlugin.getResourceString("str.ae.client.please.reconnect.to.server")); //$NON-NLS-1$
		return false;
	}
	
	/**
	 * Create a clips Content object from a given file path.
	 * @param path Absolute file path.
	 * @return Content representing the file. Returns null if any error occurred.
	 */
	public static Content contentFromFile(String path) {
		return doContent(path,false);
	}
	
	/**
	 * 
	 * Create a clips Content object from a given file path.
	 * @param path Absolute file path; '$' in the file name is replaced with 'D'.
	 * @return Content representing the file. Returns null if any error occurred.
	 */
	public static Content contentFromFileWithLink(String path) {
		return doContent(path,true);
	}
	
	/**
	 * Actually build the content object sent by its above callers.
	 * @param path
	 * @return
	 */
	private static Content doContent(String path, boolean modify) {
		Content content = new Content();
		try {
			
			File f = new File(path);
			
			String name;
			
			
			if (modify) {
				// replace '$' characters in the file name
				name = f.getName().replace('$', 'D');
			} else {
				name = f.getName(); 
			}
			
			content.setFileName(name);
			
			// The stream is left open in the returned Content for the caller to read.
			FileInputStream fis = new FileInputStream(f);
			content.setInputStream(fis);
			content.setMimeType(getMimeType(f));
			try {
				// On a freshly opened FileInputStream, available() is the file length. A failure
				// here leaves the size unset but still returns the content.
				content.setSize(fis.available());
			} catch (IOException ioe) {
				//just catch the exception. This is not a fatal error.
			}
		} catch (FileNotFoundException fnfe) {
			Logger log = ActivityshelfPlugin.getLogger();
			if (log.isLoggable(Level.SEVERE)) {
				LogRecord lr = new LogRecord(Level.SEVERE, "err.contentFileError"); //$NON-NLS-1$
				lr.setThrown(fnfe);
				lr.setParameters(new Object[] {path});
				log.log(lr);
			}
			return null;
		}
		return content;
	}
	/**
	 * Create a clips Content object from a given file path.
	 * @param URI
	 * @return Content representing the file. Returns null if any error occurred.
	 */
	public static Content contentFromURI(URI uri) {
		Content content = new Content();
		try {
			// File(URI) accepts only file: URIs. Unlike doContent, no mime type is set here.
			File f = new File(uri);
			String name = f.getName();
			content.setFileName(name);
			FileInputStream fis = new FileInputStream(f);
			content.setInputStream(fis);
			try {
				content.setSize(fis.available());
			} catch (IOException ioe) {
				//just catch the exception. This is not a fatal error.
			}
		} catch (FileNotFoundException fnfe) {
			Logger log = ActivityshelfPlugin.getLogger();
			if (log.isLoggable(Level.SEVERE)) {
				LogRecord lr = new LogRecord(Level.SEVERE, "err.contentFileError"); //$NON-NLS-1$
				lr.setThrown(fnfe);
				lr.setParameters(new Object[] {uri.toString()});
				log.log(lr);
			}
			return null;
		}
		return content;
	}
	
	/**
	 * Gets the Display Name for the logged in user. 
	 * @return Display Name
	 */
	public static String getDisplayName() {
		String displayName = null;
		OAService ser = OAServiceManager.getOAService();
		if(ser != null) {
			MemberProfile profile = ser.getMembershipProfile();
			if(profile != null) {
				displayName = profile.getDisplayName();
			}		
		}
		return displayName;
	}
	
	/**
	 * Gets the Role for the particular node. 
	 * @param summary
	 * @return Role "owner", "author" or "reader"
	 */
	public static String getRole(NodeSummary summary) {
		if (summary == null) {
			return null;
		}
		

		String memberId = null;
		String userId = null;
		String exid = null;
		
		MemberProfile profile = OAServiceManager.getOAService().getMembershipProfile();
		if (profile != null) {
			memberId = profile.getMemberId();
			userId = profile.getEmail();
			exid = profile.getExId();
		}
		if (memberId == null) {
			memberId = OAServiceManager.getOAService().getMemberId();
		}
		if (userId == null) {
			userId = OAServiceManager.getOAService().getUserIdentifier();
		}
		
		PermissionHelper permissions = new PermissionHelper(memberId, userId, exid, summary);	
		if (permissions == null) {
			return null;
		}
		// Owner is checked first. A user who may add permissions is an author. Every other user is
		// reported as reader, whatever canView returns.
		if (permissions.isOwner()) {
			return Utilities.OWNERROLE;
		} else if(permissions.canAddPermission(0)){
			return Utilities.AUTHORROLE; 
		} else if (permissions.canView()) {
			return Utilities.READERROLE;
		} else {
			return Utilities.READERROLE;
		}
	}

	/**
	 * Convenience method to update the status line at the bottom of the current view.
	 * The update is done in a UI job.
	 * @param action Either setMessage, beginTask, worked, or done.
	 * @param message If the action is setMessage, this string contains the message to display.
	 * If the action is beginTask, it contains a task name to display.
	 * @param percentCompleted If the action is worked, this will indicate the amount to update.
	 * Total is 100.
	 */
	public static void updateStatusLine(final String action, final String message, final int percentCompleted) {
		if(action == null) {
			return;
		}
		// The update runs in a UI job, so callers on any thread may use it. It is skipped when the
		// active part is not a view.
		new UIJob("Updating status line") { //$NON-NLS-1$
			public IStatus runInUIThread(IProgressMonitor monitor) {
				IWorkbench workbench  = ActivityshelfPlugin.getDefault().getWorkbench();
                IPartService partService =  workbench.getActiveWorkbenchWindow().getPartService(); 	
          		IWorkbenchPart part = partService.getActivePart();
        		IStatusLineManager statusLine = null;
                if ( part instanceof IViewPart){
        			IViewPart vPart = (IViewPart)part;
        		      statusLine=vPart.getViewSite().getActionBars().getStatusLineManager();
        		}
                if(statusLine == null) {
                	return Status.OK_STATUS;
                }
                
                if(action.equals("setMessage")) { //$NON-NLS-1$
                	statusLine.setMessage(message);
                } else if(action.equals("beginTask")) { //$NON-NLS-1$
                	statusLine.getProgressMonitor().beginTask(message, 100);
                } else if (action.equals("worked")) { //$NON-NLS-1$
                	// The value is passed to worked() as an increment of a 100-unit task. Values
                	// outside 1..100 are ignored, message included.
                	if(percentCompleted > 0 && percentCompleted <= 100) {
	                	if(message != null) {
	                		statusLine.setMessage(message);
	                	}
	                	statusLine.getProgressMonitor().worked(percentCompleted);
                	}                	
                } else if (action.equals("done")) { //$NON-NLS-1$
                	statusLine.getProgressMonitor().done();
                }
                return Status.OK_STATUS;
			}			
		}.schedule();
	}
	
	/**
	 * Validate a url 
	 */
	public static boolean isValidUrl(String theUrl) {
		if (theUrl == null || theUrl.length() == 0) {
			return false;
		}
		if (theUrl.indexOf("://") == -1) { //$NON-NLS-1$
			// Don't validate anything without a protocol
			return true;
		}
		
		// split the Url into the protocol and path sections, then count them
		String[] UrlPieces = theUrl.split("://"); //$NON-NLS-1$
		if (UrlPieces.length == 0) {
			return false;
		} else if (UrlPieces.length == 1) {
			return false;
		} else if (UrlPieces[1] != null && UrlPieces[1].length() > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Use the 'mailto:' functionality of the platform to notify people 
	 * @param summary
	 */
	public static void notifyUsingEmail(NodeSummary summary){
		if(summary==null)
			return;
		
		List<String> toemails=new ArrayList<String>();
		
		AclEntry[] members = OAServiceManager.getOAService().getACLEntries(summary.getActivityUuid());
		if (members != null) {
			for (int i=0; i<members.length; i++) {
				// Only ACL entries whose member type is 0 contribute addresses, and entries
				// without an email are skipped.
				if(members[i].getMemberProfile().getMemberType() == MemberProfile.MemberType.PERSON)
				{
					String lastEmail = members[i].getMemberProfile().getEmail();
					if(lastEmail != null) {
						toemails.add(lastEmail);
					}
				}
			}
		}
		
		// No mail is started without a membership profile. Below, the current user's address is
		// removed only when there is more than one recipient, so a single recipient is kept even
		// if it is the current user.
		MemberProfile mp= OAServiceManager.getOAService().getMembershipProfile();
		if(mp==null)
			return;
		
		final StringBuffer buffer = new StringBuffer("mailto:"); //$NON-NLS-1$
		//exclude the current user
		if(toemails.size() > 1)
			toemails.remove(mp.getEmail());//check for null?
		// Addresses are joined with commas and the trailing comma is removed. With no recipients
		// the link starts directly with "?subject=".
		if(toemails.size() > 0) {
			for (String email : toemails) {
				buffer.append(email).append(',');
			}
			buffer.deleteCharAt(buffer.length() - 1);
		}
		
		buffer.append("?subject="); //$NON-NLS-1$
		String body;
		try {
			buffer.append(URLEncoder.encode(ActivityshelfPlugin.getResourceString("str.ae.notification.mail.subject") +" ", "UTF-8")); //$NON-NLS-1$ //$NON-NLS-2$				
			buffer.append(URLEncoder.encode(summary.getName(), "UTF-8")); //$NON-NLS-1$	
			buffer.append("&body="); //$NON-NLS-1$
			buffer.append(URLEncoder.encode(ActivityshelfPlugin.getResourceString("str.ae.notification.mail"), "UTF-8")); //$NON-NLS-1$ //$NON-NLS-2$
			buffer.append(URLEncoder.encode(summary.getName()+"\n", "UTF-8")); //$NON-NLS-1$ //$NON-NLS-2$
			buffer.append(URLEncoder.encode(Utilities.getEntryUrl(summary)+"\n", "UTF-8")); //$NON-NLS-1$ //$NON-NLS-2$
			
			String type = summary.getType();
			
			// Email and chat entries get only a line break after the link. Other types get their
			// description, converted from HTML to plain text unless it is already plain text.
			if(type.equalsIgnoreCase("activities/email") //$NON-NLS-1$
					|| type.equalsIgnoreCase("activities/chat")) { //$NON-NLS-1$
				body = "\n";	// $NON-NLS-1$
				buffer.append(URLEncoder.encode(body, "UTF-8")); //$NON-NLS-1$
			} else {
				if(summary.getDescriptionMimeType().equals("text/plain")) { //$NON-NLS-1$
					buffer.append(URLEncoder.encode(summary.getDescription()+"\n\n", "UTF-8")); //$NON-NLS-1$ //$NON-NLS-2$
				} else {
					buffer.append(URLEncoder.encode(Utilities.htmlToPlainText(summary.getDescription())+"\n\n", "UTF-8")); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
		} catch (UnsupportedEncodingException e) {
			ActivityshelfPlugin.getLogger().log(Level.SEVERE, "Couldn't encode", e); //$NON-NLS-1$
			return;
		}
		
		// The launch runs in a UI job because Program.launch belongs to SWT. A failed launch is
		// logged with the full link and the job ends as cancelled.
		new UIJob("Utilities.notifyUsingEmail.launchProgram"){ //$NON-NLS-1$
			@Override
			public IStatus runInUIThread(IProgressMonitor monitor) {
				// URLEncoder encodes spaces as '+', and these are turned back into spaces for the
				// mail client. Literal '+' characters in the encoded text were written as %2B and
				// are not affected.
				String link = buffer.toString().replace("+", " "); //$NON-NLS-1$ //$NON-NLS-2$
				boolean launched = Program.launch(link);
				if (!launched) {
					ActivityshelfPlugin.getLogger().logp(Level.WARNING, "Utilities", "notifyusingEmail", link); //$NON-NLS-1$ //$NON-NLS-2$
					return Status.CANCEL_STATUS;
				} else {
					return Status.OK_STATUS;
				}
			}
		}.schedule();
	}  
	
	/**
	 * Returns the absolute URL to the Activity or Entry
	 * @param summary
	 * @return Entry/Activity url
	 */
	public static String getEntryUrl(NodeSummary summary){
		String serverUrl = ActivitiesPreferences.getDefault().getServerWithContextRootUrl();
		String urlBase = serverUrl+ "/service/html/activityview?activityUuid="; //$NON-NLS-1$
		String entryUrlBase = serverUrl+"/service/html/entry?uuid="; //$NON-NLS-1$
		String urlNs = null;
		
		// Activities link to the activity view and all other nodes to the entry page. For example,
		// "activityview?activityUuid=" + uuid.
		if(summary.getType().equals("application/activity")) //$NON-NLS-1$
			urlNs =  urlBase + summary.getUuid();
		else
			urlNs =  entryUrlBase + summary.getUuid();
		
		if(urlNs == null)
			urlNs = ""; //$NON-NLS-1$
		
		return urlNs;
	}

	/**
	 * Converts html to plain text
	 * @param html
	 * @return plain text
	 */
	public static String htmlToPlainText(String html) {
		StringBuffer sb = new StringBuffer(); 
		Pattern regex = Pattern.compile("(<([p(br)])?.*?>)|(&lt;)|(&gt;)|(&amp;)|(&nbsp;)|(&quot;)", Pattern.CASE_INSENSITIVE); //$NON-NLS-1$
		Matcher matcher = regex.matcher(html);
		while(matcher.find()) {
			if(matcher.group(2) != null) { //match <p>, <br> tags
				matcher.appendReplacement(sb, "\n"); //$NON-NLS-1$
			} else if(matcher.group(3) != null) { //match &lt;
				matcher.appendReplacement(sb, "<"); //$NON-NLS-1$
			} else if(matcher.group(4) != null) { //match &gt;
				matcher.appendReplacement(sb, ">"); //$NON-NLS-1$
			} else if(matcher.group(5) != null) { //match &amp;
				matcher.appendReplacement(sb, "&"); //$NON-NLS-1$
			} else if(matcher.group(6) != null) { //match &nbsp;
				matcher.appendReplacement(sb, " "); //$NON-NLS-1$
			} else if(matcher.group(7) != null) { //match &quot;
				matcher.appendReplacement(sb, "\""); //$NON-NLS-1$
			} else {
				matcher.appendReplacement(sb, ""); //$NON-NLS-1$
			}
		}
		matcher.appendTail(sb);
		// Entities are decoded, other matched tags are dropped, and the result is trimmed.
		return sb.toString().trim();
	}	
	
	/**
	 * Converts plain text to html
	 * @param plain Text
	 * @return html
	 */
	public static String plainTextToHtml(String plainText){
		if(plainText == null)
			return null;
		
		StringBuffer sb = new StringBuffer();
		// Each space becomes &nbsp; and each newline becomes <br>. For example, "a < b\n" gives
		// "a&nbsp;&lt;&nbsp;b<br>".
		Pattern regex = Pattern.compile("(\n)|(<)|(>)|(&)|( )|(\")", Pattern.CASE_INSENSITIVE); //$NON-NLS-1$
		Matcher matcher = regex.matcher(plainText);
		while(matcher.find()) {
			if(matcher.group(1) != null) { 
				matcher.appendReplacement(sb, "<br>"); //$NON-NLS-1$
			} else if(matcher.group(2) != null) {
				matcher.appendReplacement(sb, "&lt;"); //$NON-NLS-1$
			} else if(matcher.group(3) != null) {
				matcher.appendReplacement(sb, "&gt;"); //$NON-NLS-1$
			} else if(matcher.group(4) != null) {
				matcher.appendReplacement(sb, "&amp;"); //$NON-NLS-1$
			} else if(matcher.group(5) != null) {
				matcher.appendReplacement(sb, "&nbsp;");  //$NON-NLS-1$
			} else if(matcher.group(6) != null) {
				matcher.appendReplacement(sb, "&quot;"); //$NON-NLS-1$
			} else {
				matcher.appendReplacement(sb, ""); //$NON-NLS-1$
			}
		}
		matcher.appendTail(sb);
		return sb.toString().trim();
	}
	/**
	 * Opens a Lotus Notes link  in a second thread
	 * @param linkUrl source url
	 * @return always true; the link is opened asynchronously
	 */
	public static boolean openNotesLink(final String url) {
		Job job = new Job(ActivityshelfPlugin.getResourceString("str.ae.utilities.open.link")) { //$NON-NLS-1$
			protected IStatus run(IProgressMonitor monitor) {
				try {
					final URI uri = new URI(url);
				
					// The handler lookup runs in a background job and the open runs in a UI job.
					// Lookup failures are dropped silently, so the caller's true only means the
					// job was scheduled.
					final Object action = COR.getContentIntrospector().getActionHandler(uri, "commoninbox.open", null, null).getAction(uri, null); //$NON-NLS-1$
					if (action instanceof OpenAction)
					{	
						
						new UIJob(ActivityshelfPlugin.getResourceString("str.ae.utilities.open.link")){ //$NON-NLS-1$
							@Override
							public IStatus runInUIThread(IProgressMonitor monitor) {
								((OpenAction)action).open(uri);
								return Status.OK_STATUS;
							}
						}.schedule();
						
					}
				} catch (CoreException e) {
					// TODO Prompt for a problem
				} catch (URISyntaxException e) {
					//TODO Prompt for a problem
				}
				return Status.OK_STATUS;
			}
		};
		job.schedule();
		
		return true;
	}
	
	/**
	 * Fixes the links for html images and downloads the images to local disk
	 * This fixing of links and downloading of images is done in a second thread
	 * @param content
	 * @param sourceTab
	 */
	static public String fixImageLinks(String content, final RichTextEditor sourceTab, final Composite outerComposite){
		StringBuffer sb = new StringBuffer();
		Pattern regex;
		final Set<String> replacementImgLinks = new HashSet<String>();
		// Groups 2–4 cover an img tag: text before src, the src value, and the rest of the tag.
		// Groups 6–8 cover the same three parts for a CSS url(...) reference. DOTALL lets a tag
		// span several lines.
		regex = Pattern.compile("((<\\s*img\\s.*?src\\s*=\\s*['\"])(.*?)(['\"].*?>))|((url\\s*\\(['\"]?)([^(http)].*?)(['\"]?\\)))", Pattern.CASE_INSENSITIVE | Pattern.DOTALL); //$NON-NLS-1$
		Matcher matcher = regex.matcher(content);
				
		while(matcher.find()){
			if(matcher.group(3)!= null){
				String origName = matcher.group(3);
				// The set keeps the link as written, not the rewritten path. fetchAndSave needs
				// the full original URL to download from, and duplicates collapse to one download.
				replacementImgLinks.add(origName);			
				if (origName.startsWith("http")) { //$NON-NLS-1$
					try {
						origName = new URL(origName).getPath();
					} catch (MalformedURLException e) {
						// keep the original link
					}
				}
				// $2 and $4 keep the text around the src value, so only the address itself changes
				// inside the tag.
				matcher.appendReplacement(sb, "$2"+Matcher.quoteReplacement(TEMP_LOCATION + origName) + "$4");	//$NON-NLS-1$ //$NON-NLS-2$
			} else if(matcher.group(7) != null) {
				replacementImgLinks.add(matcher.group(7));
				matcher.appendReplacement(sb, "$6"+Matcher.quoteReplacement(TEMP_LOCATION + matcher.group(7)) + "$8"); //$NON-NLS-1$ //$NON-NLS-2$
			}	
		}
		matcher.appendTail(sb);
						
		// Nothing is downloaded when no image reference was found.
		if(replacementImgLinks.isEmpty()) {
			// nothing to replace, return content unchanged:
			return content;
		}	
				
		// The downloads run in a background job, which later sets the content again in the editor.
		// This method returns the rewritten text at once, before any image exists on disk.
		fetchAndSave(replacementImgLinks,sourceTab, outerComposite, sb.toString());
		
		return sb.toString();		
	}
	
	/**
	 * <li>This method will actually Fetch The images from the Links and will save it to the local disk.
	 * <li>Also if the editor is in disposed status it will no longer push the image status
	 * @param fetchImgLinks
	 * @param sourceTab
	 * @param outerComposite
	 * @param content
	 */
	static private void fetchAndSave(final Set<String> fetchImgLinks,final RichTextEditor sourceTab, final Composite outerComposite, final String content){
		Job job = new Job(""){ //$NON-NLS-1$
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				String serverUrl = ActivitiesPreferences.getDefault().getServerWithContextRootUrl();

				List<Job> imgDownloadJobs=new ArrayList<Job>();
				boolean origLogError = true;
				// While offline, error logging in the service is switched off for the downloads
				// and the previous setting is kept in origLogError. It is restored only after
				// every download job has been joined.
				if (Utilities.isOffline()) {
					origLogError = OAServiceManager.getOAService().doLogError(false);
				}
				
				for(String link : fetchImgLinks){
						String tmp = ""; //$NON-NLS-1$
						if(link.startsWith("http")){ //image link //$NON-NLS-1$
							tmp = link;
							try {
								link = new URL(link).getPath();//get the context of the url ...
							} catch (MalformedURLException e) {
								//Do Nothing
							} 
						} else {//dynamic image link
							
							if(link.startsWith("/")){ /* path relative to the server root */  //$NON-NLS-1$
								String servPath = "";						 //$NON-NLS-1$
								try {
									servPath = (new URL(serverUrl).getPath());
								} catch (MalformedURLException e) {
									//Do Nothing
								}
								tmp =serverUrl.substring(0,serverUrl.lastIndexOf(servPath)) + link;
							} else {	//this is for "images/header_default.jpg" and "image/header_default.jpg" link format				 
								// A plain relative link is resolved against the server URL
								// including its context root. For example, "images/a.jpg" becomes
								// serverUrl + "/images/a.jpg".
								tmp = serverUrl + "/" +link; //$NON-NLS-1$
							}
						}					
						
						// The local file path keeps the link's own folder layout under
						// TEMP_LOCATION. This is the same path fixImageLinks wrote into the
						// content, so the editor finds the file once it is downloaded.
						String imagePath = TEMP_LOCATION + link;
						// A link that resolves outside the temp directory is only logged and
						// skipped. No download job is created for it.
						if (!isInsideTempLocation(imagePath)) {
							ActivityshelfPlugin.getLogger().log(Level.WARNING, "URL: " + tmp); //$NON-NLS-1$
							continue;
						}
						
						/* Create The Jobs */
						ImageDownloader imgDown = new ImageDownloader(tmp, imagePath );
						imgDownloadJobs.add(imgDown);		
						imgDown.schedule();
				}
				/* join The Jobs And then add Content */
				for(Job currJob : imgDownloadJobs){
					try {
						// Every download is waited for before the content is pushed, so the editor
						// never renders image paths whose files are not written yet. An interrupt
						// is logged, and the remaining jobs are still joined.
						currJob.join();
					} catch (InterruptedException ie) {
						ActivityshelfPlugin.getLogger().log(Level.SEVERE, "err.generic", ie);	//$NON-NLS-1$
					}
				}
				
				// This restores the logging flag saved above, and must stay after the joins. The
				// download jobs run in parallel and would otherwise run with logging already back
				// on.
				if(isOffline()){
					OAServiceManager.getOAService().doLogError(origLogError);
				}
				
				/* if the editor is in disposed status it will no longer push the image status */	
				new UIJob("") { //$NON-NLS-1$
					@Override
					public IStatus runInUIThread(IProgressMonitor monitor) {
						// The editor may have been closed while the images downloaded. The
						// rewritten content is pushed only while the outer composite is alive.
						if(!outerComposite.isDisposed())
							sourceTab.setSourceContent(content);
						return Status.OK_STATUS;
					}				
				}.schedule();
				return Status.OK_STATUS;
			}			
		};
		job.schedule();
	}
	
	/**
	 * Checks that the given path resolves to a location below TEMP_LOCATION.
	 * @param path
	 * @return true if the path lies inside the temp directory
	 */
	private static boolean isInsideTempLocation(String path) {
		try {
			// Both paths are made canonical before comparing, so ".." segments and symbolic links
			// are resolved first. A link such as "../../x.png" then lands outside the base and is
			// refused, even though TEMP_LOCATION + link starts with the temp prefix as text.
			String base = new File(TEMP_LOCATION).getCanonicalPath();
			// The trailing separator makes the prefix test match whole directory names. Without
			// it, a sibling such as ".../tempX/a.png" would pass the test for base ".../temp".
			if (!base.endsWith(File.separator)) {
				base = base + File.separator;
			}
			String target = new File(path).getCanonicalPath();
			return target.startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Class to help in downloading of the image present in the upper mentioned URL
	 * and also save that image to the path present in imageLocation  
	 *
	 */
	static class ImageDownloader extends Job{
		private final String url;
		private final String imageLocation;
		
		public ImageDownloader(String url,String imgLoc) {			
			super(""); //$NON-NLS-1$
			this.url = url;
			this.imageLocation = imgLoc;
		}		
		@Override
		protected IStatus run(IProgressMonitor monitor) {
			
				File imageFile = new File(imageLocation);

				// An existing file is reused and never downloaded again. Each saved file is marked
				// deleteOnExit, so the cache lasts for the session.
				if(!imageFile.exists()){				
					try {
						HttpURLConnection conn;
						/* Being offline fetch data from docStore handler  */
						if(Utilities.isOffline()){
							try {
								// While offline, the link string is passed to the service as a
								// content UUID instead of being fetched over HTTP.
								Content content = OAServiceManager.getOAService().getContentByUuid(url);
								InputStream is = null;
								if(content != null) {
									is = content.getInputStream();
									if(is != null) {
										extractImageFile(imageFile, is);
										is.close();
									}
								}
							} catch (Exception e) {
								ActivityshelfPlugin.getLogger().log(Level.WARNING, "error.objecthandler.open.object", e); //$NON-NLS-1$
							}
						} else {
							URL urlWrapper = new URL(url);
							conn = (HttpURLConnection) urlWrapper.openConnection();
							conn.connect();
							int responseCode = conn.getResponseCode();
							if(responseCode != HttpURLConnection.HTTP_OK){
								//retry with the returned header url
								if(responseCode == HttpURLConnection.HTTP_MOVED_TEMP || responseCode == HttpURLConnection.HTTP_MOVED_PERM){
									String newUrl = conn.getHeaderField("Location"); //$NON-NLS-1$
									conn.disconnect();
									urlWrapper = new URL(newUrl);
									conn = (HttpURLConnection) urlWrapper.openConnection();
									conn.connect();
									responseCode = conn.getResponseCode();
								}
							}
							if(responseCode != HttpURLConnection.HTTP_OK){
								ActivityshelfPlugin.getLogger().log(Level.WARNING, "URL: "+url+" Status: "+ conn.getResponseCode()); //$NON-NLS-1$ //$NON-NLS-2$
							} else {         							
								extractImageFile(imageFile, conn.getInputStream());
							}
							conn.disconnect();
						}
					} catch (Exception e) {
						ActivityshelfPlugin.getLogger().log(Level.WARNING, "error.objecthandler.open.object", e); //$NON-NLS-1$
					} 
				}
				
				return Status.OK_STATUS;
		}
		/**
		 * Save the image to the local path
		 * @param imageFile
		 * @param is
		 * @throws FileNotFoundException
		 * @throws IOException
		 */
		private void extractImageFile(File imageFile, InputStream is)
				throws FileNotFoundException, IOException {
			byte[] buff = new byte[1024];
			// Parent folders are derived from the last '/' in the local path. TEMP_LOCATION and
			// the links use '/' as separator.
			new File(this.imageLocation.substring(0, this.imageLocation.lastIndexOf('/'))).mkdirs();
			imageFile.deleteOnExit();								
			FileOutputStream fos = new FileOutputStream(imageFile);
			boolean complete = false;
			try {
				int nread=0;
				while((nread=is.read(buff))!= -1){
					fos.write(buff,0,nread);
				}
				fos.flush();
				complete = true;
			} finally {
				fos.close();
				if (!complete) {
					imageFile.delete();
				}
			}
		}
		
	}

	/**
	 * Determines whether or not this note is assigned to a member
	 * @param summary Entry to test. The entry must have a "memberprofile". 
	 * If it doesn't it will return false.
	 * @return If the assignee of this task matches the currently logged in user will return true.
	 */
	public static boolean isAssignedToMember(NodeSummary summary) {
		if (summary == null) {
			return false;
		}
		MemberProfile assignedTo = summary.getAssignedTo();
		if (assignedTo == null) {
			return false;
		}
		
		String exid = assignedTo.getExId();
		if (exid == null) {
			return false;
		}
		
		MemberProfile myProfile = OAServiceManager.getOAService().getMembershipProfile();
		if (myProfile == null) {
			return false;
		}
		String myId = myProfile.getExId();
		if (myId == null) {
			return false;
		}
		
		if (exid.equalsIgnoreCase(myId)) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Gets the users e-mail address. 
	 * @return e-mail address
	 */
	public static String getCurrentUserEmail() {
		String email = null;
		OAService ser = OAServiceManager.getOAService();
		if(ser != null) {
			MemberProfile profile = ser.getMembershipProfile();
			if(profile != null) {
				email = profile.getEmail();
			}		
		}
		return email;
	}

	/**
	 * Gets the MemberId 
	 * @return memberId
	 */
	public static String getCurrentUserID() {
		String id = null;
		OAService ser = OAServiceManager.getOAService();
		if(ser != null) {
			MemberProfile profile = ser.getMembershipProfile();
			if(profile != null) {
				id = profile.getMemberId();
			}
		}
		return id;
	}
	
	/**
	 *  Determine if the offline feature should be enabled or not
	 * @return TRUE if offline local mode is enabled; FALSE otherwise
	 */
	public static boolean isOfflineEnabled(){
		// The config flag, true by default, must allow offline first. The plugin resource must
		// then be exactly "yes".
		if(!OpenActivitiesConfig.INSTANCE.getStringAsBoolean("activities.enable.offline", true)){
			return false;
		}
		else{
			ResourceBundle bundle = Platform.getResourceBundle(com.ibm.openactivities.client.common.service.Activator.getDefault().getBundle());
			String localmode = bundle.getString("activities.enable.offline"); //$NON-NLS-1$
			if (localmode != null && localmode.equals("yes")) //$NON-NLS-1$
				return true;
			else
				return false;
		}
	}

	/**
	 * @return Offline UUID List (As enter by user in Preferences page)
	 */
	public static String[] getSyncUUIDs() {
		return parseString(ActivitiesPreferences.getDefault().getSyncUUIDList());
	}
	
	
	/**
	 *  Determine if the offline FEATURE SHOULD BE ENABLED or not
	 * This is specific to Standalone table UI 
	 * @return TRUE if offline local mode is enabled; FALSE otherwise
	 */
	public static boolean isOfflineStandaloneEnabled(){
		String localmodeOffline = ActivityshelfPlugin.getResourceString("activities.enable.offline.standalone");
		if (localmodeOffline != null && localmodeOffline.equals("yes")) //$NON-NLS-1$
			return true;
		else
			return false;
	}
	
	/**
	 * @return TRUE if the platform offline manager reports offline  
	 */
	public static boolean hannoverIsOffline(){
		return IOfflineManagerFactory.INSTANCE.create().isOffline();
	}
	
	/**
	 * @return TRUE if user is offline (within ActivitiesPreferences)  
	 */
	public static boolean isOffline(){
		return ActivitiesPreferences.getDefault().getOffline();
	}
	
	
	/**
	 *  Determine if the offline SYNC SCHEDULING should be enabled or not
	 * This is specific to Standalone table UI
	 * @return TRUE if offline sync schedule is enabled on UI; FALSE otherwise
	 */
	public static boolean isOfflineSyncSchedulingEnabled(){
		// Check whether the resource setting is "yes" to enable offline sync scheduling
		String str_sync = ActivityshelfPlugin.getResourceString("activities.enable.local.mode.sync.schedule");
		if (str_sync != null && str_sync.equals("yes")) //$NON-NLS-1$
			return true;
		else
			return false;
	}
	
	/**
	 * Check if posting should be disabled depending on server version
	 * Compares the server version with the version in the input string. If the
	 * server version matches the given >=,<=,>,< or = condition, it returns true, otherwise false.
	 * Similar to isDropDisabled
	 * @param disablePostSinceServerVersionString
	 * @return boolean
	 */
	public static boolean isPostDisabled(String disablePostSinceServerVersionString) {
		if (disablePostSinceServerVersionString == null)
			return false;

		try {
		
			String serverVersion = OAServiceManager.getOAService().getServerVersion();
			
			if (serverVersion == null) {
				ActivityshelfPlugin.getLogger().log(Level.SEVERE, "error.ServerVersion");
				// When the server reports no version, the comparison goes on as if the server were
				// "2.0".
				serverVersion="2.0";
			}  
				
			// "<=" and ">=" must be tested before "<" and ">". Otherwise "<=3.0" would be read as
			// "<" with the operand "=3.0".
			if (disablePostSinceServerVersionString.trim().startsWith("<=")) {	
	        	
			       
				String disableDropServer =  disablePostSinceServerVersionString.trim().substring(2);
					 if(disableDropServer !=null)
						 disableDropServer = disableDropServer.trim();
				
				 // Versions are compared as plain strings, character by character. For example,
				 // "3.0".compareTo("2.5") > 0, so ">=2.5" disables posting on a "3.0" server.
				 if ((serverVersion.compareTo(disableDropServer) <= 0))
						return true;
				 else
					 return false;

		    } else if (disablePostSinceServerVersionString.trim().startsWith(">=")) {
		       
				String disableDropServer =  disablePostSinceServerVersionString.trim().substring(2);
					 if(disableDropServer !=null)
						 disableDropServer = disableDropServer.trim();
				
				 if ((serverVersion.compareTo(disableDropServer) >= 0))
						return true;
				 else
					 return false;
		    } else if (disablePostSinceServerVersionString.trim().startsWith(">")) {
		    	
				String disableDropServer =  disablePostSinceServerVersionString.trim().substring(1);
					 if(disableDropServer !=null)
						 disableDropServer = disableDropServer.trim();
				
				 if ((serverVersion.compareTo(disableDropServer) > 0))
						return true;
				 else
					 return false;
		    } else if (disablePostSinceServerVersionString.trim().startsWith("<")) {
		        
				String disableDropServer =  disablePostSinceServerVersionString.trim().substring(1);
					 if(disableDropServer !=null)
						 disableDropServer = disableDropServer.trim();
				
				 if ((serverVersion.compareTo(disableDropServer) < 0))
						return true;
				 else
					 return false;
				
		    } else if (disablePostSinceServerVersionString.trim().startsWith("=")) {
		    	
				String disableDropServer =  disablePostSinceServerVersionString.trim().substring(1);
					 if(disableDropServer !=null)
						 disableDropServer = disableDropServer.trim();
				
				 if ((serverVersion.compareTo(disableDropServer) == 0))
						return true;
				 else
					 return false;
		    } else
		    	return false;
		    	
		} catch (Throwable e) {
			// Any failure, including a missing service, counts as not disabled. An operand without
			// a known operator prefix also returns false.
			ActivityshelfPlugin.getLogger().log(Level.SEVERE, "err.generic", e); //$NON-NLS-1$	
			return false;
		}
	    
	}

	/**
	 * isDropDisabled
	 * @param disableDropSinceServerVersionString
	 * @return boolean
	 */
	public static boolean isDropDisabled(String disableDropSinceServerVersionString) {
		return isPostDisabled(disableDropSinceServerVersionString);
	}



	/**
	 * Get an icon depending on the file extension name
	 * @param name File Name
	 * @return Image 
	 */
	public static Image getIconForFile(String name) {
		// if the file name doesn't have a dot, return default icon
		int position = name.lastIndexOf('.');
		Image theImage = null;
		// A name without a dot gets the generic file icon.
		if (position == -1 || position == name.length()) {
			theImage = ActivityshelfPlugin.getImage("image.file"); //$NON-NLS-1$
			return theImage;
		}
		String extension;
		// At most three characters after the last dot are used. For example, "a.pdf" gives "pdf",
		// "photo.jpeg" gives "jpe", and "x." gives "".
		try {
			// take as many characters directly following the final dot as are available, up to 3 maximum
			if ((position + 4) >= name.length())
				extension = name.substring(position+1, name.length());
			else
				extension = name.substring(position + 1, position + 4);
			theImage = ActivityshelfPlugin.getImageByExtension(extension);
		} catch (Exception e) {
			Utilities.logException(Level.SEVERE, "err.generic", e); //$NON-NLS-1$
			theImage = ActivityshelfPlugin.getImage("image.file"); //$NON-NLS-1$
		}
		return theImage;
	}

	private static void logException(Level severe, String string, Throwable e) {
		ActivityshelfPlugin.getLogger().log(severe, string, e);
	}
	
	/**
	 * Used when we need to overlay an image such as the checkbox over the Symantic tag icon.
	 * 
	 * @param baseImage SWT Image to draw on
	 * @param overlayImage SWT Image to draw (should have a transparency mask for best results)
	 * @param style not used
	 * @return New image with overlayImage drawn over base image, or the non-null image if one of them is null.
	 */
	public static Image overlayImage(Image baseImage, Image overlayImage, int style) {
		if (baseImage == null || overlayImage == null) {
			
			if(baseImage == null) {
				return overlayImage;
			} else {
				return baseImage;
			}
		}
		
		return new OverlayImages(baseImage, overlayImage).createImage();
	}
	
	/**
	 * Create nice due date text
	 * @param summary
	 * @return String
	 */
	public static String getDueDateText(NodeSummary summary) {
		// When calculating the date difference, remove the time components
		// by formatting and parsing with the shared date format
		Date today = null;
		Date due = null;
		try {
			today = DateHelper.dateFormatMed.parse(DateHelper.dateFormatMed.format(Calendar.getInstance().getTime()));
			due = DateHelper.dateFormatMed.parse(DateHelper.dateFormatMed.format(summary.getDueDate()));
		} catch (ParseException pe) {
			Logger log = ActivityshelfPlugin.getLogger();
			if (log.isLoggable(Level.SEVERE)) {
				log.log(Level.SEVERE, "err.generic", pe);//$NON-NLS-1$
			}
		}
		if (today == null || due == null) {
			return null;
		}
		if (today.equals(due)) {
			return ActivityshelfPlugin.getResourceString("str.ae.client.format.due.today"); //$NON-NLS-1$
		}
		if (today.after(due)) {
			// past due
			long days = Math.round((today.getTime() - due.getTime()) / (1000.0 * 60 * 60 * 24));
			// Both dates are midnight of their day, so the difference is whole days. For example,
			// a due date two days before today gives 172800000 ms / 86400000 = 2.
			if (days == 1) {
				return ActivityshelfPlugin.getResourceString("str.ae.client.format.due.one.day.ago"); //$NON-NLS-1$
			} else {
				return ActivityshelfPlugin.getResourceString("str.ae.client.format.due.x.days.ago", Long.toString(days)); //$NON-NLS-1$
			}
		}
		// Not due yet
		long days = Math.round((due.getTime() - today.getTime()) / (1000.0 * 60 * 60 * 24));

		// A due date tomorrow gives exactly 1 and uses the singular text. Larger gaps pass the
		// count as a parameter.
		if (days == 1) {
			return ActivityshelfPlugin.getResourceString("str.ae.client.format.due.in.one.day"); //$NON-NLS-1$
		} else {
			return ActivityshelfPlugin.getResourceString("str.ae.client.format.due.in.x.days", Long.toString(days)); //$NON-NLS-1$
		}
	}
	/**
	 * @param summary
	 * @return activity name
	 */
	public static String getActivityName(NodeSummary summary) {
		String activityName = null;
		String activityUuid = summary.getActivityUuid();
		NodeSummary activityNode = null;
		OAService oaService = OAServiceManager.getOAService();
		if (oaService != null) {
			// Any failure, including a missing activity node, leaves the name null.
			try {
				activityNode = oaService.getNodeSummaryByUuid(activityUuid);
				activityName = activityNode.getName();
			} catch (Exception e) {
				// the activity name stays null
			}
		}
		return activityName;
	}
	
	
	public static boolean isOfflineDBCreated(){
		ActivitiesPreferences prefs = ActivitiesPreferences.getDefault();
		int offlineStatus=OAServiceManager.getOfflineStatus(prefs.getServerName(),prefs.getUserName());
		// Only status 1 counts as created.
		if(offlineStatus==1){
		return true;
		}
		return false;
	}
	
	
	
	/**
	 * Get the raw description content of the given summary from its description URI.
	 * @param summary - summary data
	 * @return String containing the description, or an empty string if there is no description URI
	 */
	public static String getDescription(NodeSummary summary){
		String description = ""; //$NON-NLS-1$
		String descriptionUri = summary.getDescriptionUri();
		boolean isPlainText = "text/plain".equalsIgnoreCase(summary.getDescriptionMimeType()); //$NON-NLS-1$
		if(descriptionUri != null){
			Content c = null;
			try {
				// Can we use the configured client encoding instead of a fixed one?
				c = OAServiceManager.getOAService().getContentByUuid(descriptionUri);
				if (c == null || c.getInputStream() == null) {
					return "";
				}
				InputStreamReader inR = new InputStreamReader(c.getInputStream(), "UTF-8"); //$NON-NLS-1$
				StringBuffer r = new StringBuffer();
				char[] chars = new char[1024];
				int read;
				while((read = inR.read(chars)) != -1){ //read file into buffer
					r.append(chars, 0, read);
				}
				// Unlike getMessage, the content is returned raw, without HTML conversion or
				// wrapping.
				description = r.toString();
			} catch (Exception e) {
				ActivityshelfPlugin.getLogger().log(Level.SEVERE, "err.generic", e); //$NON-NLS-1$
			} finally {
				if (c != null) {
					c.dispose();
				}
			}
		}
		
		return description;
	}
	
	// Let's have an instance of Job for initializing service 
	private static Job _init;
	
	/**
	 * connectServerIfNotInitialized
	 * @return Job
	 */
	public static Job connectServerIfNotInitialized()
	{		
		// A pending connect job is returned so callers can join it. Null means the service was
		// already connected.
		if (_init != null) {
			return _init;
		}		
		// The connection state is only checked when no job is pending.
		if(OAServiceManager.isConnected())
			return null;
		
		_init = new Job("Utilities.initializeServiceIfNotConnected"){ //$NON-NLS-1$
			@Override
			protected IStatus run(IProgressMonitor monitor)
			{
				ActivitiesPreferences _pref = ActivitiesPreferences.getDefault();
				try {
					String su = _pref.getServerWithContextRootUrl();
					String un = _pref.getUserName();
					String up = _pref.getUserPassword();
					if (su != null && un!= null && up!=null) {
						OAServiceManager.initializeService(su, un, up);					
						_init=null;
					} else {
						return Status.CANCEL_STATUS;
					}
				} catch (Exception e) {
					return Status.CANCEL_STATUS;
				} finally {
					_init = null;
				} 
				
				return Status.OK_STATUS;
			}
		};
		
		_init.schedule();
		return _init;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.util.IPropertyChangeListener#propertyChange(org.eclipse.jface.util.PropertyChangeEvent)
	 */
	public void propertyChange(PropertyChangeEvent event) {
		
		//on connect_prop, do not connect if sidebardialog is currently open
		if (event.getProperty().equals("Activity.connect_prop")) { //$NON-NLS-1$
			
			// No connection is attempted while the sidebar dialog is visible. Connection failures
			// are ignored.
			if(OAServiceImplementation._sidebarIsVisible)
				return;
			
			ActivitiesPreferences preference = ActivitiesPreferences.getDefault();
			
			try {
				OAServiceManager.initializeService(preference.getServerWithContextRootUrl(), preference.getUserName(), preference.getUserPassword());
			} catch (Exception e) {
				//We are not going to be able to help connecting to the server
			}
		}  
		
		
		
	}
	
	/** 
	 * showViewInSideShelf
	 * @param fullViewId
	 * @return IViewPart
	 */
	public static IViewPart showViewInSideShelf(final String fullViewId) {
		
		
		
		
		IWorkbenchWindow window = null;
		IAdapterManager adapterManager = Platform.getAdapterManager();
		ShelfPage shelfPage = null;
		IWorkbenchWindow[] workbenchWindows = PlatformUI.getWorkbench().getWorkbenchWindows();
		// The first workbench window that has a "RIGHT" shelf page is used.
		for (int i = 0; i < workbenchWindows.length; i++) {			
			IWorkbenchWindowWithShelfPages awindow = adapterManager.getAdapter(workbenchWindows[i],IWorkbenchWindowWithShelfPages.class);
			if (awindow.getShelfPage("RIGHT") != null) { //$NON-NLS-1$
				window = workbenchWindows[i];
				break;
			}			
		}
		IWorkbenchWindowWithShelfPages awindow = adapterManager.getAdapter(window,IWorkbenchWindowWithShelfPages.class);
		shelfPage = awindow.getShelfPage("RIGHT"); //$NON-NLS-1$
		if (shelfPage != null) {
			IViewReference vr = shelfPage.findView(fullViewId);
			// The view is shown only when the shelf already holds a reference to it. Otherwise
			// null is returned.
			if (vr != null && vr instanceof IShelfViewReference) {
				try {
					
					return shelfPage.showView(fullViewId);
				} catch (Exception e) {
					Logger log = ActivityshelfPlugin.getLogger();
					if (log.isLoggable(Level.SEVERE)) {
						log.log(Level.SEVERE, "err.generic", e);//$NON-NLS-1$
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * retrieve memberUserId(userid1) from specified string memberId<userId1>
	 * E.g 0123456789abcdef0123456789abcdef<user1>
	 * if param is a member id only, return itself
	 * E.g. 0123456789abcdef0123456789abcdef
	 * if param is null, return a empty array
	 * return a string array will be return, 
	 * @param memberUserId
	 * @return String[]
	 */
	
	public static String[] getMemberUserIds(String memberUserIds) {
	
		ArrayList<String> userIds = new ArrayList<String>();
		if(memberUserIds == null){
			return userIds.toArray(new String[0]);
		}
		// One enclosing pair of square brackets is stripped, so "[a, b]" and "a, b" parse the
		// same.
		if(memberUserIds.startsWith("[") && memberUserIds.endsWith("]")){
			memberUserIds = memberUserIds.substring(1, memberUserIds.length()-1);
		}
		
		StringTokenizer strTok = null;
		int nStart = -1;
		int nEnd = -1;
		strTok = new StringTokenizer(memberUserIds,",");
		while(strTok.hasMoreTokens())
		{
			String temp = strTok.nextToken().trim();
			// Empty entries between commas are skipped. A null argument gives an empty array,
			// never null.
			if(!temp.equals("")){
				nStart = temp.indexOf("<");
				nEnd = temp.indexOf(">");
				String displayName = temp;
				String userId = null;
				String memberUserId="";
					//if string is "memberId<userId> " or "<userId> ", calculate its memberId, and then get its userId
					//otherwise, just return the orig string
					if (nStart >= 0 && nEnd > nStart) {
						// For "Name <uid1>", the display name is the text before the space
						// preceding '<', here "Name", and the user id is "uid1". For "<uid1>" the
						// display name is empty.
						displayName = temp.substring(0,Math.max(nStart-1, 0));
						userId = temp.substring(nStart + 1,nEnd);
					} 
					 //mem_userId is the key for the map
					 
					 if(userId!=null)
						memberUserId = memberUserIdMap.get(userId.trim());
					
					else
						memberUserId =memberUserIdMap.get(displayName.trim());
					
					// A mapping in memberUserIdMap wins, keyed by the user id when one was given
					// and by the display name otherwise. Without a mapping, the user id or the
					// display name itself is returned.
					if(memberUserId!=null){
						userIds.add(memberUserId);
					}else if(userId !=null){
						userIds.add(userId.trim());
					}else{
						userIds.add(displayName.trim());
					}
			}
		}
		return userIds.toArray(new String[0]);
	}

	
	/**
	 * depending on the user's settings, open's the url in different browsers
	 * @param anyUrl
	 */
	public static void openInBrowser(String anyUrl) {

		// Any value other than "default", "external" or "embedded" opens nothing.
		if(browserSetting.equals("default"))
			BrowserLauncher.getLauncher().launchURLasDefault(anyUrl);
		else if(browserSetting.equals("external"))
			BrowserLauncher.getLauncher().launchURLasExternal(anyUrl);
		else if(browserSetting.equals("embedded"))
			BrowserLauncher.getLauncher().launchURLasEmbedded(anyUrl, null, null);
		}
		
}
