/*
 * Turns dropped links into activity entries. handleDrop unpacks a URL, a URI array, a
 * URIDescriptor or an array of them, or a string holding a URI or an HTML anchor, and passes each
 * link with a title to createBookmark. createBookmark asks the content introspector for the link's
 * metadata. When that metadata marks the link as not public, the content is streamed as
 * message/rfc822 into an email node; otherwise an entry node holding the link is added. With no
 * activity given, the first link creates one named after it, and handleDrop feeds that uuid back
 * so the rest of a multi-link drop lands there too.
 */
package com.ibm.openactivities.client.common.dnd;

import com.ibm.content.operations.common.api.DataAsMIMEStream;
import com.ibm.content.operations.registry.api.COR;
import com.ibm.content.operations.registry.api.ContentIntrospector;
import com.ibm.content.operations.registry.api.ServiceHandler;
import com.ibm.lconn.client.base.logger.EventsLogger;
import com.ibm.lconn.client.service.LCDelegate;
import com.ibm.lconn.client.service.data.FileSizeConfig;
import com.ibm.openactivities.client.common.ActivityshelfPlugin;
import com.ibm.openactivities.client.common.events.AMObjectUIEvent;
import com.ibm.openactivities.client.common.service.OAServiceManager;
import com.ibm.openactivities.client.common.util.LastCharacterRemoverFilterInputStream;
import com.ibm.openactivities.client.common.util.TFilterInputStream;
import com.ibm.openactivities.client.common.util.Utilities;
import com.ibm.openactivities.data.ActivityNode;
import com.ibm.openactivities.data.Content;
import com.ibm.openactivities.data.FieldUriValue;
import com.ibm.openactivities.data.NodeSummary;
import com.ibm.openactivities.util.SidebarPreferences;
import com.ibm.rcp.swt.dnd.URIDescriptor;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.progress.UIJob;

/**
 * DropHandler used in all widgets where the user can drop a URL and obtain a bookmark.
 */

public class URLDropHandler implements IObjectDropHandler
{
    // Error code returned for a deleted mail
    private static String ERROR_DELETED_MAIL = "549";
    
    /**
     * Holds no state; every call works only through its arguments and static services.
     */
    public URLDropHandler() {
        
    }

    /**
     * Every drop path returns true once its type matches, even when creating the bookmark only
     * logs an exception. False comes back only for an unknown type, or for a string that is
     * neither a URI nor an anchor tag. With a null node both uuids start null, and createBookmark
     * then creates a new activity, which the further links of the same drop go to.
     */
    public boolean handleDrop(Object object, AMObjectUIEvent event, NodeSummary theActivityNode)
    {
        // isTarget in this class accepts every object, so this check rejects nothing unless an
        // override narrows it.
        if (!isTarget(object, theActivityNode)) {
            return false;
        }
        
        String parentNodeUuid = null;
        String parentActivityUuid = null;
        // Marks the last link of a drop and reaches the service call as islast; single-link drops
        // keep it true.
        boolean bLast = true;
        if (theActivityNode != null) {
            parentNodeUuid = theActivityNode.getUuid();
            parentActivityUuid = theActivityNode.getActivityUuid();
        }
        // The URL is turned into a URI for createBookmark, and its title is looked up from the
        // content introspector.
        if(object instanceof URL)
        {
            URL url = (URL)object;
            try
            {
                createBookmark( parentNodeUuid, parentActivityUuid,
                                getDisplayName(url), url.toURI(), bLast );
            } catch (URISyntaxException e) {
                logException(e, "err.generic");
            }
            // Returns true even when toURI failed and only a log entry was written.
            return true;
        }
        else
        if(object instanceof URI[])
        {
            URI[] links = (URI[])object;

            for (int i = 0; i < links.length; i++) {
                // For three links bLast runs false, false, true, so only the final create is
                // flagged as the last one.
                bLast = (i == links.length - 1);
                String activityUuid = createBookmark( parentNodeUuid, parentActivityUuid,
                                getDisplayName(links[i]), links[i], bLast );
                // Only while no activity was given: the uuid returned by createBookmark, which
                // created a new activity, becomes both parent and activity for the remaining
                // links. If creation failed and null came back, the next link tries again to
                // create one.
                if (parentActivityUuid == null) {
                    parentNodeUuid = parentActivityUuid = activityUuid;
                }
            }
            return true;
        }
        else
        if(object instanceof URIDescriptor)
        {
            // A descriptor brings its own label as the display name, but createBookmark still
            // prefers a non-empty title from the introspector metadata.
            URI theURI = ((URIDescriptor) object).uri;

            createBookmark( parentNodeUuid, parentActivityUuid,
                            ((URIDescriptor) object).label, theURI, bLast );
            return true;
        }
        else
        if(object instanceof URIDescriptor[])
        {
            URIDescriptor[] links = (URIDescriptor[])object;
            URI theURI;

            // If the theActivityNode !null we have to use the Uuid for the createBookmark
            if (theActivityNode != null) {
                parentNodeUuid = theActivityNode.getUuid();
                parentActivityUuid = theActivityNode.getActivityUuid();
            }

            for (int i = 0; i < links.length; i++) {
                theURI = links[i].uri;
                bLast = (i == links.length - 1);

                String activityUuid = createBookmark( parentNodeUuid, parentActivityUuid,
                                links[i].label, theURI, bLast );
                // Same hand-over as in the URI array case: the first created activity receives the
                // following descriptors.
                if (parentActivityUuid == null) {
                    parentNodeUuid = parentActivityUuid = activityUuid;
                }
            }
            return true;
        }
        else
        if(object instanceof String)
        {
            // Trimmed text passes when java.net.URI accepts it. An anchor tag fails, because
            // spaces, angle brackets and quotes are not legal URI characters, so it falls through
            // to the HTML branch below.
            if (isValidURI((String) object)) {
                try
                {
                    String theURIStr = ((String)object).trim();
                    // URL needs a known scheme: a bare word such as abc passes the URI check, but
                    // URL rejects it, the exception is logged and the drop still returns true.
                    URL urlToPublish = new URL(theURIStr);

                    String displayName = getDisplayName(urlToPublish);

                    createBookmark( parentNodeUuid, parentActivityUuid,
                                    displayName, urlToPublish.toURI(), bLast);
                } catch (URISyntaxException e) {
                    logException(e, "err.generic");
                } catch (MalformedURLException e) {
                    logException(e, "err.generic");
                }
                return true;
            }
            
            // Dropped HTML anchor text: the link is tokenized on < > " '

            String strUrl = null;
            String linkTitle = null;
            try {
                String htmlText = ((String)object).trim();
                // The test ignores case; any text not both starting with an anchor opening and
                // ending with its closing tag is refused here.
                if (!(htmlText.toLowerCase().startsWith("<a href") && 
                        htmlText.toLowerCase().endsWith("</a>")))
                {
                    return false;
                }
                StringTokenizer st = new StringTokenizer(htmlText, "<>\"\'");
                while (st.hasMoreElements()) {
                    String element = st.nextToken();
                    // The first http or https token wins; its title stays null and is filled from
                    // the introspector further down.
                    if (element.toLowerCase().startsWith("http://") ||
                            element.toLowerCase().startsWith("https://"))
                    {
                        strUrl = element;
                        // no link title defined - it is taken from the url below
                        break;
                    } else if (element.toLowerCase().startsWith("notes://")) {
                        // For a notes link the introspector title is tried first; only when it is
                        // empty, more tokens follow and the anchor has text before its closing tag
                        // is the anchor text used.
                        strUrl = element;
                        linkTitle = getDisplayName(new URL(strUrl));
                        if ((linkTitle == null || linkTitle.equals(""))
                                && st.hasMoreElements()
                                && !htmlText.toLowerCase().endsWith("></a>"))
                        {
                            int pos = htmlText.lastIndexOf(">", htmlText
                                            .length()
                                            - "</a>".length());
                            // The text begins with <a href, so a usable > can never sit at index
                            // 0.
                            if (pos > 0) {
                                linkTitle = htmlText.substring(pos + 1, htmlText
                                        .length()
                                        - "</a>".length());
                                if (linkTitle != null) {
                                    // Entities and markup in the anchor text are turned into plain
                                    // text before it becomes the title.
                                    linkTitle = Utilities
                                            .htmlToPlainText(linkTitle);
                                }
                            }
                        }
                        break;
                    }
                }
    
                // strUrl stays null when no token had an http, https or notes scheme, and the
                // method then returns false.
                if (strUrl != null) {
                    URL theURL = new URL(strUrl);
                    // Here only the http and https case can still be null, and its title comes
                    // from the introspector.
                    if (linkTitle == null) {
                        linkTitle = getDisplayName(theURL);
                    }
                    createBookmark( parentNodeUuid, parentActivityUuid,
                                    linkTitle, theURL.toURI(), bLast );
                    return true;
                }
            } catch (Throwable e) {
                logException(e, "err.generic");
            }
            return false;
        }
        // Any other object type is not handled here.
        return false;
    }

    /**
     * Accepts every object and every parent node, including null.
     */
    public boolean isTarget(Object data, NodeSummary parentNode) {
        return true;
    }
    
    /**
     * Null or empty text is refused. Surrounding whitespace is trimmed, and anything java.net.URI
     * parses counts, relative forms included.
     */
    private boolean isValidURI(String w) {
        if (w == null || w.equals("") || w.length() == 0) {
            return false;
        }
        String s = w.trim(); 
        boolean bRes = true;
        try {
            new URI(s);
        } catch (URISyntaxException use) {
            bRes = false;
        }
        return bRes;
    }
 
   /**
     * Create the new bookmark.
     * 
     * @param destParentNodeUuid
     *            The uuid of the parent node.
     * @param destActivityUuid
     *            The uuid of the activity that will hold the newly created node.
     * @param displayName
     *            The text displayed which describes the link.
     * @param bookmarkedURI
     *            The url being added.
     * @return The uuid of the activity that holds the new node: the given one, or the one created
     *         when none was given (null when none was created).
     */
    public static String createBookmark( String destParentNodeUuid, String destActivityUuid,
                                       String displayName, URI bookmarkedURI , boolean islast)
    {
        // Each startEvent marks one step under the emailDropped event. The only stopEvent in this
        // method sits at the end of a mail upload that got a stream.
        EventsLogger.startEvent("emailDropped", "getcontentIntrospector");
        
        // With no introspector nothing is created: an error dialog is shown and the given uuid is
        // returned.
        ContentIntrospector ci = COR.getContentIntrospector();
        if (ci != null) {
            Logger logger = ActivityshelfPlugin.getLogger();
            Content nodeContent = null;
            String bookmarkedURL = bookmarkedURI.toString();
            
            EventsLogger.startEvent("emailDropped", "getMetadataFromContentIntropector");
            
            // The metadata keys read below are Error, title, public and sharable.
            Properties props = ci.getMetaData(bookmarkedURI, null);
            
            // On the deleted-mail code the user is told the mail is in the trash. The given uuid
            // comes back unchanged, which is null when none was given, so a following link still
            // creates an activity.
            String strError = props.getProperty("Error");
            // if we get error returned from the introspector for creating mime 
            if (strError != null && strError.trim().equals(ERROR_DELETED_MAIL)) {
                
                // Email moved to trash before publishing
                displayError(ActivityshelfPlugin.getResourceString("str.ae.client.publishmail"), ActivityshelfPlugin.getResourceString("str.ae.client.publishmail.trashdocument"));
                return destActivityUuid;
            }

            //prefer this title over the one that is passed in from outside
            if ( (props.getProperty("title") != null) && !(props.getProperty("title").equals("")) )
                displayName =  props.getProperty("title");
            //if for example the title metadata is needed for a url, this 
            //might be the right place to add it
            
            if (displayName == null) displayName = ""; 
            
            // Mail URL
            String url = props.getProperty("public");
            // Only the value false, in any case, takes the mail path; a missing key or any other
            // value is treated as an ordinary link.
            if (url != null && url.equalsIgnoreCase("false")) {
                logger.log(Level.FINEST, "Trace.MailUrl", bookmarkedURL);
                
                // check if sharrable, if all emails could be set to sharrable false, this is not necessary, but some have it set to false
                String sharrable = props.getProperty("sharable");
                // Boolean.valueOf gives false for null, which is why copyPrevented also needs the
                // key present: missing gives allowed, false gives blocked, true gives allowed.
                boolean canBeShared = Boolean.valueOf(sharrable);
                boolean copyPrevented = ( (sharrable != null) && (!canBeShared) );
                
                // displayName is never null at this point, but it can be blank, and then the
                // introspector display name is used.
                String title = displayName;
                if (title == null || title.trim().equals("")){
                    logger.log(Level.FINEST, "Trace.ReadingTitleFromContentIntrospector");
                    title = getDisplayName(bookmarkedURI);
                    logger.log(Level.FINEST, "Trace.ReadingTitleFromContentIntrospectorCompleted");
                }
                
                // The copy check returns before the status line message is set, so nothing needs
                // clearing on this exit.
                if (copyPrevented) {
                    String theFile = bookmarkedURL.toString();
                    logger.log(Level.SEVERE, "error.CopyingPrevented", theFile);
                    // show error message
                    displayError(ActivityshelfPlugin.getResourceString("str.ae.client.publishmail"), ActivityshelfPlugin.getResourceString("str.ae.client.publishmail.copyprevented",displayName)); 
                    return destActivityUuid;
                }
                ServiceHandler serviceHandler = null;
                // The status line is set before the stream is fetched. It is cleared whenever the
                // mail path ends.
                Utilities.updateStatusLine("setMessage", ActivityshelfPlugin.getResourceString("str.ae.client.publishmail", ""), 0);
           
                try {
                    // get a DataAsMIMEStream Handler for the specified mail in
                    // order to retrieve the InputStream containing the mail
                    
                    EventsLogger.startEvent("emailDropped", "getServiceHandler");
                    
                    logger.log(Level.FINEST, "Trace.OpenServiceHandler");
                    // The handler is requested by the DataAsMIMEStream service class name; a
                    // CoreException is logged and leaves the handler null.
                    serviceHandler = ci.getServiceHandler(bookmarkedURI, "com.ibm.content.operations.common.data.DataAsMIMEStream",
                            null, null);
                    logger.log(Level.FINEST, "Trace.OpenServiceHandlerCompleted");
                    
                } catch (CoreException e2) {
                    logException(e2, "err.generic");
                }
                // A missing handler ends the mail path without a node, and the given uuid is
                // returned at the end.
                if (serviceHandler == null) {
                    logger.log(Level.SEVERE, "error.ServiceHandlerNull");
                    Utilities.updateStatusLine("setMessage", "", 0);
                } else {
                    DataAsMIMEStream mimeStreamHandler = null;
                    try {
                        
                        EventsLogger.startEvent("emailDropped", "getDataAsMimeStreamService");
                        
                        logger.log(Level.FINEST, "Trace.OpeningMimeStream");
                        // The service is cast to DataAsMIMEStream, which supplies the mail as an
                        // input stream.
                        mimeStreamHandler = (DataAsMIMEStream) serviceHandler.getService(bookmarkedURI, null);
                        logger.log(Level.FINEST, "Trace.OpenedMimeStream");
                        
                    } catch (CoreException e1) {
                        logException(e1, "err.generic");
                    }

                    // A missing service ends the mail path like a missing handler.
                    if (mimeStreamHandler == null) {
                        logger.log(Level.SEVERE, "error.MimeStreamNull");
                        Utilities.updateStatusLine("setMessage", "", 0);
                    } else {
                        InputStream is = null;
                        try {
                            
                            EventsLogger.startEvent("emailDropped", "getinputstreamfromService");
                            
                            logger.log(Level.FINEST, "Trace.OpeningInputStream");
                            is = mimeStreamHandler.getDataInputStream(bookmarkedURI, null);
                            logger.log(Level.FINEST, "Trace.OpenedInputStream");
                        } catch (IOException e) {
                            logException(e, "err.generic");
                        }
                        // Without a stream there is nothing to upload, so the method returns here.
                        if (is == null) {
                            logger.log(Level.SEVERE, "error.InputStreamNull");
                            Utilities.updateStatusLine("setMessage", "", 0);
                            return destActivityUuid;
                        }
                        // then test and see if file size is within limits
                        int fileSize = 0;
                        // The size limit comes from the shared delegate's configuration; a null
                        // configuration skips the check.
                        LCDelegate delegate = LCDelegate.getInstance();
                        FileSizeConfig fileSizeConfig = delegate.getFileSizeConfig();
                        
                        if(is!= null & fileSizeConfig != null){
                            
                            long fileSizeLimit = fileSizeConfig.getFileSizeLimit();
                            // A limit of -1 means no limit. Otherwise is.available(), the byte
                            // count the stream reports as readable without blocking, is compared
                            // with it.
                            if(fileSizeLimit != -1){
                                try {
                                    fileSize = is.available();
                                    if (fileSize > fileSizeLimit) {
                                        
                                        displayError(ActivityshelfPlugin.getResourceString("str.ae.client.publishmail"), 
                                                ActivityshelfPlugin.getResourceString("str.ae.client.err.unsupportedmime.filesize",title));
                                        
                                        Utilities.updateStatusLine("setMessage", "", 0);
                                        // close input stream
                                        is.close();
                                        // The stream is closed before this early return; an
                                        // IOException from the close is logged by the catch below.
                                        return destActivityUuid;
                                        
                                    }
                                } catch (IOException e) {
                                    logException(e, "err.generic");
                                }
                            }
                        }
                        
                        // DEBUGGING temp files
                        if (SidebarPreferences.getBooleanPreference("save.published.email", false)) {
                            // The timestamp has minute precision, so mails saved within the same
                            // minute get the same file name.
                            String dateTime = (new SimpleDateFormat(
                            "yyyyMMdd.HHmm")).format(Calendar.getInstance()
                                    .getTime());
                            
                            // With the save preference on, the stream is wrapped in
                            // TFilterInputStream together with a .eml path in the plugin's temp
                            // directory.
                            String tempDir = ActivityshelfPlugin.getDefault().getTempDirectory();
                            String fullName = tempDir + "/"+ "PublishedEmail_" + dateTime + ".eml";
                           
                            is = new TFilterInputStream(is, fullName);
                        }
                        // DEBUGGING filter out last character to check if size is correct
                        if (SidebarPreferences.getBooleanPreference("remove.last.character.from.published.email", false)) {
                            is = new LastCharacterRemoverFilterInputStream(is);
                        }
                        // DEBUGGING temp files
                        if (SidebarPreferences.getBooleanPreference("remove.last.character.from.published.email", false) &&
                                SidebarPreferences.getBooleanPreference("save.published.email", false) ) {
                            // Applies only when both debug preferences are on; this wrapper is
                            // placed outside the character-removing one, and its path gets the
                            // _AfterFilter suffix.
                            String dateTime = (new SimpleDateFormat(
                            "yyyyMMdd.HHmm")).format(Calendar.getInstance()
                                    .getTime());
                            
                            String tempDir = ActivityshelfPlugin.getDefault().getTempDirectory();
                            String fullName = tempDir + "/"+ "PublishedEmail_" + dateTime + "_AfterFilter" + ".eml";
                            
                            is = new TFilterInputStream(is, fullName);
                        }
                        // The content carries the still-open stream under the name mail with type
                        // message/rfc822; the stream is closed only after the upload call.
                        nodeContent = new Content();
                        nodeContent.setFileName("mail");
                        nodeContent.setMimeType("message/rfc822");
                        nodeContent.setInputStream(is);

                        // If the user does not have an activity in the sidebar
                        // we will create one on his behalf
                        if (destActivityUuid == null) {
                            try {
                                
                                EventsLogger.startEvent("emailDropped", "createNewActivity");
                                
                                logger.log(Level.FINEST, "Trace.CreateActivity");
                                // The new activity is named after the mail title, and parent and
                                // activity both get its uuid, so the node sits at the top of the
                                // activity. On an exception the uuid stays null and no node is
                                // created.
                                destParentNodeUuid = destActivityUuid = OAServiceManager.getOAService().createActivity(title, null, null, null, false);
                                
                                
                                if (destActivityUuid != null) {
                                    logger.log(Level.FINEST, "Trace.CreatedActivity",  destActivityUuid);
                                } else {
                                    logger.log(Level.SEVERE, "error.CreateActivityReturnedNull");
                                }
                            } catch (Exception e) {
                                logException(e, "err.generic");
                            }
                        }

                        String entryUuid = null;
                        if (destActivityUuid != null) {
                            // CREATING THE NODE IN THE ACTIVITY
                            ActivityNode newNode = new ActivityNode();
                            String uriValue = "";
                            newNode.setName(title);
                            try {
                                uriValue = URLDecoder.decode(bookmarkedURL, "UTF-8");
                                int idx = uriValue.indexOf('?');
                                if (idx != -1) {        
                                    uriValue = uriValue.substring(0, idx);
                                }
                                
                                // The field pairs the bookmark label from the resources with the
                                // title and the decoded link.
                                newNode.addField(new FieldUriValue(
                                        ActivityshelfPlugin.
                                        getResourceString(
                                        "str.ae.client.bookmark.text"), title,
                                        uriValue));
                                
                            } catch (UnsupportedEncodingException e) {
                                // UTF-8 is a charset every Java platform has to support; if this
                                // catch were reached, the node would get no link field.
                                logException(e, "err.generic");
                            }

                            newNode.setDescription("");
                            // put email type
                            newNode.setType("email");
                            newNode.setParentUuid(destParentNodeUuid);
                            newNode.setActivityUuid(destActivityUuid);
                            newNode.setPrivate(false);
                            
                            EventsLogger.startEvent("emailDropped", "uploadEmail");
                            
                            logger.log(Level.FINEST, "Trace.CreateActivityNode");
                            // The return value is either the new entry's uuid or a marker: null,
                            // empty, FILE_TOO_LARGE, UNSUPPORTED_MIME_TYPE or
                            // UNSUPPORTED_LOCAL_FILE, each handled below.
                            entryUuid = OAServiceManager.getOAService().createActivityNodeWithEmail(destActivityUuid, newNode,
                                    nodeContent, islast);
                            
                            //clearing the messages in statusline
                            Utilities.updateStatusLine("setMessage", "", 0);

                            // Updating the display
                            if (entryUuid == null) {
                                // null and the empty string both lead to the same log key and
                                // dialog.
                                logger.log(Level.SEVERE, "error.CreateActivityNodeReturnedNull");
                                displayError(ActivityshelfPlugin.getResourceString("str.ae.client.publishmail"), 
                                        ActivityshelfPlugin.getResourceString("str.ae.client.publishmail.err.message", newNode.getName()));
                            }
                            else if("".equals(entryUuid)) {
                                logger.log(Level.SEVERE, "error.CreateActivityNodeReturnedNull");
                                displayError(ActivityshelfPlugin.getResourceString("str.ae.client.publishmail"), 
                                        ActivityshelfPlugin.getResourceString("str.ae.client.publishmail.err.message", newNode.getName()));
                            }
                            else if("FILE_TOO_LARGE".equals(entryUuid)){
                                // The service's size refusal uses the same message as the local
                                // size check above.
                                logger.log(Level.SEVERE, "error.EmailLargeSize",  bookmarkedURL.toString());
                                displayError(ActivityshelfPlugin.getResourceString("str.ae.client.publishmail"), 
                                        ActivityshelfPlugin.getResourceString("str.ae.client.err.unsupportedmime.filesize",newNode.getName()));
                            }
                            else if("UNSUPPORTED_MIME_TYPE".equals(entryUuid)){
                                logger.log(Level.SEVERE, "error.EmailUssupportedMIME",  bookmarkedURL.toString());
                                displayError(ActivityshelfPlugin.getResourceString("str.ae.client.err.unsupportedmedia.title"), 
                                        ActivityshelfPlugin.getResourceString("str.ae.client.err.unsupportedmime",newNode.getName()));
                            }
                            else if("UNSUPPORTED_LOCAL_FILE".equals(entryUuid)){
                                // Logged with the same key as the unsupported type case, but the
                                // dialog uses the rejected-content message.
                                logger.log(Level.SEVERE, "error.EmailUssupportedMIME",  bookmarkedURL.toString());
                                displayError(ActivityshelfPlugin.getResourceString("str.ae.client.err.unsupportedmedia.title"), 
                                        ActivityshelfPlugin.getResourceString("str.error.file.upload.some.content.reject",newNode.getName()));
                            }
                            // No problems, log the created entry
                            else if (entryUuid != null) {
                                logger.log(Level.FINEST, "Trace.CreatedActivityNode", entryUuid);
                            }
                            
                        }
                        // Clears the status line again; this also covers the case where no
                        // activity existed and no upload happened.
                        Utilities.updateStatusLine("setMessage", "", 0);
                        try {
                            if (is != null) {
                                // The stream is closed here, whether or not the upload ran.
                                is.close();
                            }
                        } catch (IOException e) {
                            logException(e, "err.generic");
                        }

                        // Ends the emailDropped event opened at the start of the method.
                        EventsLogger.stopEvent("emailDropped");
                    }
                }             
            } else {
                // Any link not marked as non-public mail becomes an ordinary bookmark entry.
                logger.log(Level.FINEST, "Trace.DocumentUrl", bookmarkedURL.toString());
                // NORMAL URL
                String title = displayName;
                if (title == null || title.trim().equals("")){
                    title = getDisplayName(bookmarkedURI);
                }
                
                if (destActivityUuid == null) {
                    // the name of the activity will be the first
                    // name we are trying to upload
                    try {
                        logger.log(Level.FINEST, "Trace.CreateActivity");
                        // As in the mail path, the first title names the new activity and the node
                        // goes at its top level; a failure leaves the uuid null.
                        destParentNodeUuid = destActivityUuid = OAServiceManager.getOAService().createActivity(title, null, null, null, false);
                        if (destActivityUuid != null) {
                            logger.log(Level.FINEST, "Trace.CreatedActivity",  destActivityUuid);
                        } else {
                            logger.log(Level.SEVERE, "error.CreateActivityReturnedNull");
                        }
                    } catch (Exception e) {
                        logException(e, "err.generic");
                    }
                }

                if (destActivityUuid != null) {

                    // CREATING THE NODE IN THE ACTIVITY
                    ActivityNode newNode = new ActivityNode();
                    newNode.setName(title);

                    // http and https links are kept as given, still encoded; others are decoded,
                    // so file:/C:/My%20Docs/a.txt becomes file:/C:/My Docs/a.txt.
                    String uriValue = bookmarkedURL;
                    if (!isHttpProtocol(bookmarkedURL)) {
                        try {
                            uriValue = URLDecoder.decode(bookmarkedURL, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            logException(e, "err.generic");
                        }
                    }

                    if (uriValue.startsWith("notes:/") &&
                            !uriValue.startsWith("notes://"))
                    {
                        uriValue = "notes:///" + uriValue.substring("notes:/".length());
                    }

                    newNode.setDescription("");
                    // The description is empty but typed as HTML.
                    newNode.setDescriptionMimeType("text/html");
                    newNode.setType("entry");
                    newNode.setParentUuid(destParentNodeUuid);
                    newNode.setActivityUuid(destActivityUuid);
                    newNode.setPrivate(false);
                    // The link field carries the bookmark label from the resources, the link and
                    // the title.
                    FieldUriValue uriValueNode = new FieldUriValue(ActivityshelfPlugin.getResourceString("str.ae.client.bookmark.text"));
                    uriValueNode.setUriValue(uriValue);
                    uriValueNode.setUriTitle(title);
                    newNode.addField(uriValueNode);
                    
                    logger.log(Level.FINEST, "Trace.CreateActivityNode");
                    // islast from handleDrop is passed on; a null uuid means the entry was not
                    // created.
                    String uuid = OAServiceManager.getOAService().createActivityNode(destActivityUuid, newNode, islast);

                    // Updating the display
                    if (uuid == null) {
                        logger.log(Level.SEVERE, "error.CreateActivityNodeReturnedNull");
                        displayError(ActivityshelfPlugin.getResourceString("str.ae.client.add.bookmark"), 
                                ActivityshelfPlugin.getResourceString("str.ae.client.add.bookmark.err.message"));
                    } else {
                        logger.log(Level.FINEST, "Trace.CreatedActivityNode", uuid);
                    }
                    
                }

            }
        } else {
            // Reached when no content introspector is available.
            displayError(ActivityshelfPlugin.getResourceString("str.ae.client.add.bookmark"), 
                    ActivityshelfPlugin.getResourceString("str.ae.client.add.bookmark.err.message"));
        }        
        // Returns the given activity uuid, the newly created one, or null when none was given and
        // creation failed.
        return destActivityUuid;
    }
    
    /**
     * Logs only when SEVERE is loggable; a null or empty message key is replaced with err.generic.
     */
    private static void logException(Throwable e, String msg)
    {
        Logger logger = ActivityshelfPlugin.getLogger();
        Level level = Level.SEVERE;
        if (logger.isLoggable(level)) {
            if (msg == null || msg.length() <= 0) {
                msg = "err.generic";
            }
            logger.log(level, msg, e);
        }
    }
   
    /**
     * Get the display name of the given URL
     * @param url URL
     * @return title
     */
    public static String getDisplayName(URL url)
    {
        // The URL is converted to a URI for the introspector; a failed conversion gives the empty
        // string after logging.
        String name = "";
        try
        {
            name = getDisplayName(url.toURI());
        }
        catch (URISyntaxException e)
        {
            name = "";
            ActivityshelfPlugin.getLogger().log(
                    Level.SEVERE, "err.generic", e);
        }
        return name;
    }
    
    /**
     * Get the display name of the given URI from the content introspector
     * @param uri URI
     * @return title
     */
    public static String getDisplayName(URI uri)
    {
        // The catch covers any failure of the lookup, including a missing introspector; the result
        // is then the empty string, while a null from the introspector is passed through.
        ContentIntrospector ci = COR.getContentIntrospector();
        String title = "";
        try
        {
            title = ci.getDisplayName(uri, null);
        }
        catch (Exception e)
        {
            title = "";
            ActivityshelfPlugin.getLogger().log(
                    Level.SEVERE, "err.generic", e);
        }
        return title;
    }

    /**
     * True only for http or https in any case; a string URL cannot parse gives false.
     */
    private static boolean isHttpProtocol(String urlString)
    {
        boolean retVal = false;
        
        String protocol = getProtocol(urlString);
        if (protocol != null && (protocol.equalsIgnoreCase("http") || 
                    protocol.equalsIgnoreCase("https")) )
        {
            retVal = true;        
        }
        return retVal;
    }
    
    /**
     * new URL throws for a scheme without a handler, so such strings are logged and null is
     * returned.
     */
    private static String getProtocol(String urlString)
    {
        String protocol = null;
        try
        {
            URL aURL = new URL(urlString);
            protocol = aURL.getProtocol();
        }
        catch (MalformedURLException e)
        {
            // no protocol for this url.
            logException(e, "err.generic");
        }
        return protocol;
    }
    
    private static void displayError(final String title, final String msg)
    {
        // The dialog runs in a UIJob on the UI thread, so callers on any thread can report errors;
        // schedule returns at once and the dialog appears later over the display's active shell.
        new UIJob(title) {

            @Override
            public IStatus runInUIThread(IProgressMonitor monitor) {
                MessageDialog.openError(Display.getCurrent().getActiveShell(), title, msg);        
                return Status.OK_STATUS;
            }
            
        }.schedule();
    }
}
