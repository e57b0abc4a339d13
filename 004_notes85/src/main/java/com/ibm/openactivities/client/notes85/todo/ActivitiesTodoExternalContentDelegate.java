/*
 * Supplies the current user's Activities To Do entries to a CSI external content view and turns
 * each one into a document summary with subject, due date, status, priority, assignee and
 * activity-name columns. getExternalDocuments checks that the service is available, connects if
 * needed, and reads the server version. It then fetches the user's activities, so their names can
 * be looked up, and only after that the To Do nodes. mapToDocumentSummaries later converts those
 * nodes and reads the activity list stored during the fetch, so fetching must run first for the
 * category names to resolve. Fetch failures are logged and rethrown as ServiceException.
 */
package com.ibm.openactivities.client.notes85.todo;

import com.ibm.common.services.gdata.GDataDocumentSummary;
import com.ibm.csi.keys.IDocumentKey;
import com.ibm.csi.types.BaseDocumentListingProfile;
import com.ibm.csi.types.CollectionPosition;
import com.ibm.csi.types.DataType;
import com.ibm.csi.types.FolderDesign;
import com.ibm.csi.types.ServiceException;
import com.ibm.lconn.client.service.helper.ServiceFeedUtil;
import com.ibm.openactivities.client.common.ActivityshelfPlugin;
import com.ibm.openactivities.client.common.service.OAService;
import com.ibm.openactivities.client.common.service.OAServiceManager;
import com.ibm.openactivities.client.common.util.Utilities;
import com.ibm.openactivities.client.notes85.Activator;
import com.ibm.openactivities.data.NodeCollection;
import com.ibm.openactivities.data.NodeRetrievalOptions;
import com.ibm.openactivities.data.NodeSummary;
import com.ibm.openactivities.exception.OpenActivitiesException;
import com.ibm.rcp.csiviews.providers.AbstractExternalContentDelegate;
import com.ibm.rcp.csiviews.providers.IExternalRuntimeDocumentStore;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.jobs.Job;

public class ActivitiesTodoExternalContentDelegate extends AbstractExternalContentDelegate {

    /**
     * The server version returned by the Activities service.
     */
    private String serverVersion = null;

     /**
      * Set during getExternalDocuments; both collection helpers call it directly, so they depend
      * on that assignment having happened first.
      */
     private OAService oaService = null;

    private NodeCollection todoCollection = null;

    private NodeCollection activityCollection = null;

    /**
     * Kept between the fetch and the mapping so getActivityName can turn an activity uuid into a
     * name; stays null when the server is older than 2.0.
     */
    private NodeSummary[] activityNodeSummary = null;

    /**
     * Prefix of the document keys of the To Do entries.
     */
    public static final String ACTIVITIES_TODO_DOCKEY_PREFIX = "ACTIVITIES_TODO_"; //$NON-NLS-1$
    
    /**
     * Joined with each node's uuid to build the document URL in mapToDocumentSummaries.
     */
    public static final String ACTIVITIES_URL_PREFIX = "activities://";

    /**
     * A string used to mark CSI datapoint in the logs.
     */
    private static final String DATAPOINTX = "-- CSI DATAPOINT -- "; //$NON-NLS-1$

    /**
     * Date pattern used to timestamp datapoints in the logs.
     */
    private static final String TIMESTAMP_PATTERN = "MM'/'dd'/'yyyy hh:mm:ss.SSS aa"; //$NON-NLS-1$

    /**
     * Returns false whatever credentials are passed; the Activities connection is set up
     * separately in getExternalDocuments.
     */
    public boolean doAuthentication(String s, String s1) throws SecurityException {
        return false;
    }

    /**
     * Delegates with unread set to false; the three-argument version never reads that flag.
     */
    @Override
    protected List getExternalDocuments(IExternalRuntimeDocumentStore store, BaseDocumentListingProfile profile)
            throws ServiceException, SecurityException {
        // Default to not unread handling
        return getExternalDocuments(store, profile, false);
    }

    /**
     * Returns the raw To Do NodeSummary objects; mapping to summaries happens later in
     * mapToDocumentSummaries.
     */
    @Override
    protected List getExternalDocuments(IExternalRuntimeDocumentStore store, BaseDocumentListingProfile profile, boolean unread)
    throws ServiceException, SecurityException {
      logIt("ACTIVITY: getExternalDocuments -- BEGINS"); //$NON-NLS-1$
      // If the Activities service is not available, then exit.
      ArrayList allCollections = new ArrayList();

      // An unavailable service yields an empty list rather than an exception, so the view just
      // shows no entries.
      if (!ServiceFeedUtil.isActivitiesServiceAvailable()) {
         return allCollections;
      }

      try
      {
        // Before the sidebar has connected, the service is connected here and awaited.
        Job connect = Utilities.connectServerIfNotInitialized();
        // Joining blocks until the connect job finishes, so getOAService returns a connected
        // service; a null job means no connection had to be started.
        if (connect != null) connect.join();
        oaService = OAServiceManager.getOAService();
      }
      catch (Throwable t)
      {
         ActivityshelfPlugin.getLogger().log(Level.SEVERE, "error.activities.fetchdata", t); //$NON-NLS-1$
         // Any Throwable, errors included, is reduced to a ServiceException that carries only its
         // message.
         throw new ServiceException(t.getMessage());
      }

      logIt("ACTIVITY: getExternalDocuments -- DONE GETTING SERVICE"); //$NON-NLS-1$
      try {
         // Get the server version, used to determine how the collections are retrieved.
          try {
              // Stored in the field because both collection helpers branch on it.
              serverVersion = OAServiceManager.getOAService().getServerVersion();
          } catch (OpenActivitiesException e) {
              final Logger logger = ActivityshelfPlugin.getLogger();
              if (logger.isLoggable(Level.SEVERE)) {
                  logger.log(Level.SEVERE, "err.generic", e); //$NON-NLS-1$
              }
              // This exception is also caught by the outer catch below, so it is logged a second
              // time and rewrapped with the same message.
              throw new ServiceException(e.getMessage());
          }
         logIt("ACTIVITY: getExternalDocuments -- DONE GETTING VERSION"); //$NON-NLS-1$

         // We should fill activityCollection before we fill todoCollection 
         // so that we can get the name of the activity the To Do belongs to
         activityCollection = getActivityCollection();
         // Null when the helper returned null, that is for a version below 2.0 or when the service
         // gave no collection.
         activityNodeSummary = (activityCollection != null) ? activityCollection.getNodes() : null;

         logIt("ACTIVITY: getExternalDocuments -- DONE GETTING NODES"); //$NON-NLS-1$

         todoCollection = getToDoCollection();
         // Nodes are added as-is and in the order the server returned them; a null collection or
         // node array leaves the list empty.
         if ((todoCollection != null) && (todoCollection.getNodes() != null)) {
            NodeSummary[] collectionnodes = todoCollection.getNodes();
             for (int i=0; i<collectionnodes.length; i++) {
                 Date dueDate = collectionnodes[i].getDueDate();
                 allCollections.add(collectionnodes[i]);
             }
         }

      } catch (Throwable t) {
          final Logger logger = ActivityshelfPlugin.getLogger();
          if (logger.isLoggable(Level.SEVERE)) {
              logger.log(Level.SEVERE, "err.generic", t); //$NON-NLS-1$
          }
          throw new ServiceException(t.getMessage());
      }
      logIt("ACTIVITY: getExternalDocuments -- ENDS"); //$NON-NLS-1$
      return allCollections;
    }
    
    /**
     * Gets an activity collection
     * 
     * @return an activity collection, or null for servers older than 2.0
     */
    private NodeCollection getActivityCollection(){
        
        logIt("ACTIVITY: getExternalDocuments-getActivityCollection -- BEGINS"); //$NON-NLS-1$

        NodeRetrievalOptions opt = new NodeRetrievalOptions();

        
        // String.compareTo compares character by character, so "2.0" and "3.5" take this branch
        // while "1.5" or a null version do not.
        if ((serverVersion != null) && (serverVersion.compareTo("2.0") >=0)) 
        {
       
            opt.setSkipResults(0);
            // Integer.MAX_VALUE removes the page limit, so every matching activity comes back in
            // one request.
            opt.setMaxResults(Integer.MAX_VALUE);
            opt.setIncludeDeleted(NodeRetrievalOptions.IncludeFlag.NO);
            opt.setIncludeCompleted(NodeRetrievalOptions.IncludeFlag.YES);
            opt.setIncludeActivities(NodeRetrievalOptions.IncludeFlag.YES);

            // This branch uses the membership profile without a null check, so a profile must
            // exist here.
            String userId = oaService.getMembershipProfile().getEmail();
            opt.setAssignedTo(new String[] { userId });
            
            logIt("ACTIVITY: getExternalDocuments-getActivityCollection -- ENDS"); //$NON-NLS-1$
            
            // The result holds non-deleted activities, completed ones included, that are assigned
            // to the current user's email.
            return oaService.getActivities(opt);
        }
        else
        {
            // Without an activity list, getActivityName returns null for every entry on older
            // servers.
            return null;
        }

    }
    
    /*
     * Gets a To Do collection
     * 
     * @return a To Do collection
     */
    private NodeCollection getToDoCollection() throws ServiceException{
        
        logIt("ACTIVITY: getExternalDocuments-getToDoCollection -- BEGINS"); //$NON-NLS-1$

        NodeRetrievalOptions opt = new NodeRetrievalOptions();
        
        if ((serverVersion != null) && (serverVersion.compareTo("2.0") >=0)) 
        {
            opt.setSkipResults(0);
            opt.setMaxResults(Integer.MAX_VALUE);
            opt.setIncludeDeleted(NodeRetrievalOptions.IncludeFlag.NO);
            opt.setIncludeCompleted(NodeRetrievalOptions.IncludeFlag.YES);
            opt.setIncludeActivities(NodeRetrievalOptions.IncludeFlag.YES);
            
            String userId = oaService.getMembershipProfile().getEmail();
            opt.setAssignedTo(new String[] { userId });
            try {
                logIt("ACTIVITY: getExternalDocuments-getToDoCollection(2.0) -- ENDS"); //$NON-NLS-1$
                // Same filter as the activity query, but it asks for To Do nodes through getTodos.
                return oaService.getTodos(opt);
            } catch (OpenActivitiesException e) {
                ActivityshelfPlugin.getLogger().log(Level.SEVERE, "error.activities.fetchdata", e); //$NON-NLS-1$
                // The OpenActivitiesException is logged and converted so the caller sees only
                // ServiceException.
                throw new ServiceException(e.getMessage());
            }
        }
        else
        {
            // Servers below 2.0 have no To Do call, so all nodes are queried and narrowed to type
            // "activities/task", excluding activity, public and tuned-out nodes.
            opt.setSkipResults(0);
            opt.setMaxResults(Integer.MAX_VALUE);
            opt.setIncludeDeleted(NodeRetrievalOptions.IncludeFlag.NO);
            opt.setIncludeCompleted(NodeRetrievalOptions.IncludeFlag.YES);
            opt.setIncludeActivities(NodeRetrievalOptions.IncludeFlag.NO);
            opt.setIncludePublicActivities(NodeRetrievalOptions.IncludeFlag.NO);
            opt.setIncludeTunedOut(NodeRetrievalOptions.IncludeFlag.NO);
            opt.setType("activities/task");
            // With no membership profile, no assignee filter is set and tasks are not limited to
            // the current user.
            if ( oaService.getMembershipProfile() != null ) //get UserName
            {
                String userId = oaService.getMembershipProfile().getEmail();
                opt.setAssignedTo(new String[] { userId });
            }
            
            logIt("ACTIVITY: getExternalDocuments-getToDoCollection(!2.0) -- ENDS"); //$NON-NLS-1$
            // Any exception thrown here is not wrapped, so it reaches the outer catch in
            // getExternalDocuments.
            return oaService.getAllNodes(opt);
        }
    }

    @Override
    protected List mapToDocumentSummaries(List documents, FolderDesign folderDesign) {
    logIt("ACTIVITY: mapToDocumentSummaries -- BEGINS"); //$NON-NLS-1$
      List ret = new ArrayList();
      // Positions start at 91 and rise by one per mapped node, so the first NodeSummary gets "91"
      // and the second "92". Skipped non-NodeSummary entries use no position, which keeps the list
      // order.
      int defaultPos = 91;
      if (documents != null) {
          for (int i = 0; i < documents.size(); ++i) {
              Object obj = documents.get(i);
              // Only NodeSummary entries are mapped, anything else is skipped
              if (obj instanceof NodeSummary) {
                  logIt("ACTIVITY: mapToDocumentSummaries- #"+i+" -- BEGINS"); //$NON-NLS-1$
                  final NodeSummary currentDoc = (NodeSummary)documents.get(i);

                  Date dueDate = currentDoc.getDueDate();

          // Keep the documents in the order they were added
          GDataDocumentSummary currentDocument = new GDataDocumentSummary();
          currentDocument.setPosition(new CollectionPosition(String.valueOf(defaultPos)));
          defaultPos++;

              // We should append the "ACTIVITIES_TODO_" prefix to the uuid of currentDoc in order to give its entry
              // link id a unique identifier
                  currentDocument.setDocumentKey(new IDocumentKey() {
                      public String getUniqueId() {
                          // Built on each call from the prefix and the node uuid, so a uuid "abc"
                          // gives "ACTIVITIES_TODO_abc", which keeps these keys apart from other
                          // documents in the store.
                          return ACTIVITIES_TODO_DOCKEY_PREFIX + currentDoc.getUuid(); 
                      }});
                  // Ties every summary to this delegate's source store.
                  currentDocument.setDBUrl(getSource().getUniqueId());
 
                  // Initialize a document summary entry
                  initDocSummary(currentDocument);
                 
                  currentDocument.setUrl(ACTIVITIES_URL_PREFIX+currentDoc.getUuid(),""); //$NON-NLS-1$
                  // Added Start and End Date here to make it appear in calendar
                  currentDocument.setDisplayStartDate(dueDate);
                  // The due date is both start and end, so the entry appears on a single calendar
                  // day; a null due date is passed through unchanged.
                  currentDocument.setDisplayEndDate(dueDate);

                   currentDocument.setUnread(false);
                   currentDocument.setResponse(false);

         // INPROGRESS available for CollabLibSDO Serialization
                   if (!updateColumn(currentDocument,"INPROGRESS$", String.valueOf(currentDoc.getCompletedState()), null)) {
                           // Only a missing INPROGRESS column is logged; COMPLETED below writes
                           // the same completed-state text and ignores the result of updateColumn.
                           ActivityshelfPlugin.getLogger().log(Level.WARNING, "INPROGRESS attr not found"); //$NON-NLS-1$
                   }
                   updateColumnType(currentDocument,"INPROGRESS$", DataType.TEXT);
                     
         // COMPLETED availability for CollabLibSDO Serialization
                   updateColumn(currentDocument,"COMPLETED$", String.valueOf(currentDoc.getCompletedState()), null);
                   updateColumnType(currentDocument,"COMPLETED$", DataType.TEXT);
                   
                   // PRIORITY (Activities) - 3000 = high, 2000 = medium, 1 = normal, 0 = tuned out
                   // PRIORITYIMAGE (UI & calendar model) - 0 = high, 1 = normal, 2 = low
                   
                   int priority = 1;
                   // Other priorities, such as 2000, keep the default of 1 (normal).
                   if (currentDoc.getPriority() == NodeRetrievalOptions.Priority.HIGH)
                       priority = 0;
                   else if (currentDoc.getPriority() == NodeRetrievalOptions.Priority.NORMAL)
                       priority = 1;
                   else if (currentDoc.getPriority() == NodeRetrievalOptions.Priority.TUNED_OUT)
                       priority = 2;
                   
                   // PRIORITYIMAGE availability for CollabLibSDO Serialization
                   updateColumn(currentDocument,"PRIORITYIMAGE$", getPriorityImageString(priority), null);
                   // At this point priority is 0 for HIGH, 2 for TUNED_OUT, and 1 for NORMAL or
                   // any other value; that number is turned into the PRIORITYIMAGE text.
                   updateColumnType(currentDocument,"PRIORITYIMAGE$", DataType.TEXT);
                   
                   // SUBJECT for CollabLibSDO Serialization
                     updateColumn(currentDocument,"SUBJECT$", currentDoc.getName(), null);
                   
                     
                   // TASK TYPE required
                   updateColumn(currentDocument,"TASKTYPE$", "", null);
                   // TASKTYPE is always written as an empty string.
                   updateColumnType(currentDocument,"TASKTYPE$", DataType.TEXT);
                   
                   
                   // DUEDATE availability for CollabLibSDO Serialization
                   SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy");
                   // The DUEDATE column is written only when a due date exists, formatted as
                   // month/day/year; entries without one never get this column set.
                   if (dueDate != null) 
                   {
                       updateColumn(currentDocument,"DUEDATE$", df.format(dueDate), null);
                       updateColumnType(currentDocument,"DUEDATE$", DataType.DATETIME);
                   }
                   
                   // STATUS availability for CollabLibSDO Serialization
                   String status = Activator.getResourceString("str.inprogress");  // Default to In Progress
                   // A completed state of exactly 1 means completed; any other value keeps the
                   // in-progress label.
                   if (currentDoc.getCompletedState() == 1)
                       status = Activator.getResourceString("str.completed");
                   
                   updateColumn(currentDocument,"STATUS$", status, null);
                   updateColumnType(currentDocument,"STATUS$", DataType.TEXT);
                   
                   // DUE_STATE availability for CollabLibSDO Serialization
                   String dueState = String.valueOf(1);
                   // DUESTATE becomes "9" for completed entries and "1" otherwise, following the
                   // same completed-state test as STATUS.
                   if (currentDoc.getCompletedState() == 1)
                       dueState = String.valueOf(9);
                   updateColumn(currentDocument,"DUESTATE$", dueState, null);
                   updateColumnType(currentDocument,"DUESTATE$", DataType.TEXT);
                   
                   // ASSIGNED_TO availability for CollabLibSDO Serialization
                   updateColumn(currentDocument,"ASSIGNEDTO$", currentDoc.getAssignedToEmail(), null);
                   updateColumnType(currentDocument,"ASSIGNEDTO$", DataType.TEXT);
                   
                // CATEGORY availability for CollabLibSDO Serialization
                   updateColumn(currentDocument,"CATEGORY$", getActivityName(currentDoc.getActivityUuid()), null); // the name of the activity
                   // The category is the parent activity's name from the list fetched earlier. It
                   // is null when the uuid is null, when nothing matches, or on servers older than
                   // 2.0.
                   updateColumnType(currentDocument,"CATEGORY$", DataType.TEXT);
                   
                   // for sorting purposes -
                   // sorted by date
                   updateDateCategoryColumn(currentDocument,"DUEDATECATEGORY$", dueDate);
                   // Receives the raw due date, which may be null, and fills the column used to
                   // group entries by date.
                   updateColumnType(currentDocument,"DUEDATECATEGORY$", DataType.TEXT);

                   // sorted by "assigned to"
                   updateNameCategoryColumn(currentDocument,"ASSIGNTOCATEGORY$", currentDoc.getAssignedToEmail(), getSource().getCurrentUserName());
                   // Receives both the assignee email and the source's current user name, and
                   // fills the column used to group entries by assignee.
                   updateColumnType(currentDocument,"ASSIGNTOCATEGORY$", DataType.TEXT);
                         
                  ret.add(currentDocument);
                  logIt("ACTIVITY: mapToDocumentSummaries- #"+i+" -- ENDS"); //$NON-NLS-1$
              }

          }
      }
      logIt("ACTIVITY: mapToDocumentSummaries -- ENDS"); //$NON-NLS-1$
      return ret;
    }
    
    /**
     * Scans the stored activity summaries in order and returns the name of the first one whose
     * activity uuid equals the argument.
     */
    private String getActivityName(String uuid)
    {        
        // A null uuid returns at once and never matches.
        if ( uuid == null ) return null;
        
        String actName = null;
                
        if ( ( activityNodeSummary != null ) && ( activityNodeSummary.length > 0 ) )
        {
            
          for ( int j=0; j<activityNodeSummary.length; j++)
          {
              String activityuuid = activityNodeSummary[j].getActivityUuid();
              if ( (activityuuid != null) && (activityuuid.equals(uuid)) )
              {
                  
                  return activityNodeSummary[j].getName();
              }
          }
          
        }
        
        // Still null here, since a match returns from inside the loop.
        return actName;
    }

    
    /**
     * Logs a datapoint event at FINEST level, marked and timestamped.
     * 
     * @param entry Datapoint message string
     */
    private void logIt(String entry)
    {
        // The message is built only when FINEST is enabled, so these calls cost little otherwise.
        final Logger logger = ActivityshelfPlugin.getLogger();
        if (logger.isLoggable(Level.FINEST)) {
            if (entry != null) {
                // The message is the datapoint marker, the entry, " at ", and the current time in
                // TIMESTAMP_PATTERN. A new SimpleDateFormat is made on each call because that
                // class is not thread-safe.
                StringBuffer bufIt = new StringBuffer(DATAPOINTX);
                bufIt.append(entry);
                bufIt.append(" at ");
                bufIt.append(new SimpleDateFormat(TIMESTAMP_PATTERN).format(new Date()));
                logger.log(Level.FINEST, bufIt.toString());
            }
        }
    }

}
