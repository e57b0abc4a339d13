/*
 * Shows activity nodes in a paged STable, with drag and drop, background refresh jobs and
 * restoring the scroll position after a fetch. Subclasses supply the table format URL and the
 * label provider. Callers must set the content provider before any refresh, because refresh() and
 * the fetch callback both use it directly. RefreshJob replaces the input, choosing a
 * TableViewerInput from the view name and root, while refresh() re-fetches the current input.
 * Before re-fetching, refresh() records the top row and the collapsed rows, which
 * asyncFetchCompleted then uses to re-expand rows and scroll back. Drops become objectDropped
 * events for the registered listeners, and the viewer is itself the scheduling rule for its
 * refresh jobs.
 */
package com.ibm.openactivities.client.common.ui;

import com.ibm.openactivities.client.common.ActivityshelfPlugin;
import com.ibm.openactivities.client.common.ObjectDisplayFormatter;
import com.ibm.openactivities.client.common.ObjectHandlerDelegate;
import com.ibm.openactivities.client.common.components.ActivityPanel;
import com.ibm.openactivities.client.common.dnd.ObjectPointerTransfer;
import com.ibm.openactivities.client.common.dnd.PersonPointerTransfer;
import com.ibm.openactivities.client.common.dnd.TransferHelper;
import com.ibm.openactivities.client.common.eventmanagers.AMObjectUIEventManager;
import com.ibm.openactivities.client.common.events.AMObjectUIEvent;
import com.ibm.openactivities.client.common.events.IAMObjectUIListener;
import com.ibm.openactivities.client.common.preferences.ActivitiesPreferences;
import com.ibm.openactivities.client.common.util.Utilities;
import com.ibm.openactivities.data.NodeSummary;
import com.ibm.rcp.jface.viewers.CollectionContentProvider;
import com.ibm.rcp.jface.viewers.ICollectionInput;
import com.ibm.rcp.jface.viewers.TableViewer;
import com.ibm.rcp.swt.dnd.FileDescriptorTransfer;
import com.ibm.rcp.swt.dnd.URIDescriptor;
import com.ibm.rcp.swt.dnd.URLTransfer;
import com.ibm.rcp.swt.dnd.XMLTransfer;
import com.ibm.rcp.swt.swidgets.table.IPaintModifier;
import com.ibm.rcp.swt.swidgets.table.STable;
import com.ibm.rcp.swt.swidgets.table.STableItem;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerDropAdapter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.accessibility.AccessibleAdapter;
import org.eclipse.swt.accessibility.AccessibleEvent;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.HTMLTransfer;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.progress.UIJob;

/**
 * TableViewer for the SideBar
 *
 */
public abstract class AEShelfTableViewer implements ISchedulingRule
{
	
  /**
   * The paged table viewer; its anonymous subclass overrides asyncFetchCompleted to re-expand rows
   * and restore the scroll position after each fetch.
   */
  protected TableViewer _viewer;
  /**
   * Set by setActivityShelfContentProvider; refresh() and asyncFetchCompleted dereference it, so
   * it must be set before either of them runs.
   */
  private ActivityShelfContentProvider _treePagedContentProvider;
  /**
   * _threadingMode makes RefreshJob build an "outline" input instead of a "flat" one, and makes
   * refresh() record which rows are collapsed.
   */
  protected boolean _showOnlyRoot, _threadingMode;
  /**
   * Listeners notified by performDrop on each accepted drop; the constructor registers one
   * AMObjectUIEventManager, and addAMObjectUIListener skips duplicates.
   */
  protected ArrayList _amObjectUIListeners = new ArrayList(1);
  /**
   * Drop target used when the cursor is over no node. RefreshJob's constructors set it on the
   * calling thread, and the flat refreshViewer(Object[]) job clears it.
   */
  private NodeSummary _root;
  /**
   * Nodes kept out of auto-expansion and removed from the table after every fetch; the array stays
   * in effect until setRemoveObject replaces it.
   */
  private NodeSummary[] _removeObject;
  private ActivityShelfCollectionModel _model;
  private ActivityShelfDropHandler _dropTarget;
  /**
   * Holds the selection captured in dragStart so that dragSetData can hand it out; dragFinished
   * resets it to null.
   */
  private Object dragObject = null;
  /**
   * When true, asyncFetchCompleted expands the fetched items. RefreshJob turns it off for the
   * section, center and due-this-week views and on for the outline and priority views; every other
   * view keeps the previous value.
   */
  private boolean _defaultNodeExpanded = true;
  private boolean _enabledPopupPreview = false;
  /**
   * Passed to NodePreviewManager when popup preview is enabled.
   */
  private final ActivityPanel activityPanel;
  /**
   * Data of the first visible row, captured by refresh(); after the fetch it is matched by uuid or
   * category data to find the row to scroll back to.
   */
  private Object topItemInTable;
  /**
   * Keys of rows that were collapsed in threading mode: a node's uuid, or "Category:" followed by
   * the category's integer data, e.g. "Category:3".
   */
  private Vector collapsedNodes = new Vector();
  /**
   * Index of the first visible row before refresh(); it is also the fallback row to scroll to when
   * the saved top item is not found.
   */
  private int topIndex;
  /**
   * One-shot flag: refresh() sets it when it captured a top item, and it is cleared once the
   * scroll position has been restored.
   */
  private boolean setTopItemInTable = false;
  
  /**
   * Create the viewer inside the given composite.
   */ 
  public AEShelfTableViewer(Composite shell, boolean threadingMode, boolean showOnlyRoot, ActivityPanel activityPanel) {
    _showOnlyRoot = showOnlyRoot;
    _threadingMode = threadingMode;
    this.activityPanel = activityPanel;

    // Vertical scrolling only; the table allows multiple selection and scrolls only when the
    // scroll thumb is dropped.
    STable activityList = new STable(shell, SWT.V_SCROLL);
    GridData gData = new GridData(GridData.FILL_BOTH);
    activityList.setLayoutData(gData);
    activityList.setOnlyScrollOnThumbDrop(SWT.V_SCROLL, true);
    activityList.setAllowMultipleSelection(true);
   
    // Of the overrides below, the first two only delegate to the superclass.
    _viewer = new TableViewer(activityList){
	    public void postRefreshUpdateUI(){
	    	super.postRefreshUpdateUI();
	    }
	    public void asyncRefreshCompleted(){
	    	super.asyncRefreshCompleted();
	    }
	    
	    // Called with the elements of a finished fetch. The order matters: rows are expanded
	    // first, queued rows removed next, the scroll target is then sought among the resulting
	    // rows, and last the click flag is reset and refreshCompleted is called.
	    protected void asyncFetchCompleted(Object[] elements){
	    	
	        /* Auto expand the fetched nodes, except the ones that were
	         * collapsed before the refresh.
	         */ 
	    	     if (_defaultNodeExpanded) {
	    	    	 // With auto-expand on and null elements, the method returns before removal,
	    	    	 // scroll restoration, the flag reset and the refreshCompleted call.
	    	    	 if(elements == null){
	    	    		 return;
	    	    	 }
	    	    	 for (int i = 0; i < elements.length; i++) {
	    	    		 // Nodes queued for removal are not expanded, since they are removed right
	    	    		 // after this loop.
	    	    		 if(_removeObject != null && Arrays.asList(_removeObject).contains(elements[i])){
	    	    			 continue;
	    	    		 }
	    	    		 // The provider's click-or-key flag is cleared before each expansion made
	    	    		 // here, so the thread-view branch below still treats this fetch as a
	    	    		 // regular refresh.
	    	    		 _treePagedContentProvider.setRefreshDueToMouseClickOrKeyPress(false);
	    	    		
	    	    		 if(elements[i] instanceof NodeSummary){
	    	    			 // Nodes recorded as collapsed by refresh() stay collapsed; the uuid
	    	    			 // key must match the one written there.
	    	    			 if (!collapsedNodes.contains(((NodeSummary)elements[i]).getUuid())) 
	    	    				 expandItem(elements[i], true);
	    	    		 }
	    	    		 else if(elements[i] instanceof ICategory){
	    	    			 // Category data is cast to Integer; the key "Category:" plus that
	    	    			 // value must match the key refresh() stored.
	    	    			 int cat = ((Integer)((ICategory)elements[i]).getData()).intValue();
	    	    			 if (!collapsedNodes.contains("Category:"+cat)) 
	    	    				 expandItem(elements[i], true);
	    	    		 }else{	  
	    	    			 // Elements that are neither nodes nor categories are always expanded.
	    	    			 expandItem(elements[i], true);
	    	    		 }
	    		 }
	    	     }
	    	     
	    	     // Removal runs after every fetch for as long as _removeObject is non-null.
	    	     if(_removeObject != null)
						 remove(_removeObject);

	    	     // Restoring the position matters only when the body shows a vertical scroll bar;
	    	     // otherwise all rows are already visible.
	    	     boolean verticalScrollBar = (_viewer.getTable().getBody().getVerticalBar() !=null && _viewer.getTable().getBody().getVerticalBar().isVisible()? true :false);
	    	     if (verticalScrollBar)
	    	     {
	    	    	 STableItem itemToDisplay = null;
	    	    	 
	    	    	 /*
	    	    	  * Do not scroll to top of the page for regular refresh
	    	    	  */
	    	    	 if (!threadingMode) {
	    	    		 // Non-threading: the saved top node must first be among the fetched
	    	    		 // elements, matched by uuid; its table row is then looked up. Only
	    	    		 // NodeSummary tops are matched here.
	    	    		 if(topItemInTable !=null){
	    	    			 for(int i=0; i < elements.length; i++){
	    	    				 if(elements[i] instanceof NodeSummary && topItemInTable instanceof NodeSummary && ((NodeSummary)elements[i]).getUuid().equals(((NodeSummary)topItemInTable).getUuid())){
	    	    					 // The fetched element and the table row are different
	    	    					 // objects, so the row is found again by comparing uuids.
	    	    					 STableItem[] items = _viewer.getTable().getItems();
	    	    					 for(int j=0; items != null && j < items.length; j++){
	    	    						 if(items[j].getData() instanceof NodeSummary && ((NodeSummary)items[j].getData()).getUuid().equals(((NodeSummary)topItemInTable).getUuid())){
	    	    							 itemToDisplay = items[j];
	    	    							 break;
	    	    						 }
	    	    					 }
	    	    					 break;
	    	    				 }
	    	    			 }
	    	    		 }
	    	    		 // Fallback to the row at the saved index: with topIndex 12 and 40 rows,
	    	    		 // row 12 is chosen; with only 10 rows nothing is chosen.
	    	    		 if(itemToDisplay == null){
	    		    	     if (_viewer.getTable().getItemCount() > topIndex)
	    		    	     {
	    		    	    	 itemToDisplay = _viewer.getTable().getItem(topIndex);
	    		    	     }
	    		    	 }

	    	    	 } 
	    	    	 else /* call from thread view */ {
	    	    		 /* 
	    	    		  * Only set the item if the refresh is not called due to a node is expanded or collapsed.
	    	    		  * When node is expanded, the elements[] contain all the elements and it is lazily loaded.
	    	    		  * So the x and y values refer to the parent nodes. Resetting the position causes the view to scroll and
	    	    		  * interrupt the lazy load.
	    	    		  */
	    	    		 if (!_treePagedContentProvider.isRefreshDueToMouseClickOrKeyPress()) {
	    	    			 // Thread view: searches all current rows for the saved top, comparing
	    	    			 // uuids for nodes and data values for categories.
	    	    			 if(topItemInTable !=null){
			    	    		 STableItem[] items = _viewer.getTable().getItems();
			    	    		 for (int i = 0; items != null && i < items.length; i++) {
			    	    			 if(items[i].getData() instanceof NodeSummary && topItemInTable instanceof NodeSummary){
			    	    				 if(((NodeSummary)items[i].getData()).getUuid().equals(((NodeSummary)topItemInTable).getUuid())){
			    	    					 itemToDisplay =items[i];
			    	    					 break;
			    	    				 }
			    	    			 }else if(items[i].getData() instanceof ICategory && topItemInTable instanceof ICategory){
			    	    				 if(((ICategory)items[i].getData()).getData().equals(((ICategory)topItemInTable).getData())){
			    	    					 itemToDisplay =items[i];
			    	    					 break;
			    	    				 }
			    	    			 }
			    	    		 }
			    	    	 }
	    	    		 }
	    	    	 }
	    	    	 
	    	    	 // Scrolls at most once per refresh() call, and only when the saved index was
	    	    	 // past the first row; a topIndex of 0 means the table is already at the top.
	    	    	 if (setTopItemInTable && itemToDisplay != null && topIndex > 0) {
	    	    		 _viewer.getTable().setTopItem(itemToDisplay);
	    	    		 _viewer.getTable().justify();
	    	    		 _viewer.getTable().redraw();
	    	    		 setTopItemInTable = false;
	    	    	 }
	    	     }

	    	     // Later fetches are treated as click or key-press refreshes until refresh() or
	    	     // the loop above clears the flag again.
	    	     _treePagedContentProvider.setRefreshDueToMouseClickOrKeyPress(true);
	    	     // Subclass hook, reached at the end of every fetch that did not return early.
	    	     refreshCompleted(elements);
			}//asyncFetchCompleted end
    };
    
      // These subclass hooks run inside the base constructor, so their implementations cannot rely
      // on fields that the subclass initializes itself.
      loadTableSchema(_viewer.getTable());
     ActivityShelfLabelProvider lb = getLabelProvider(_viewer);
      _viewer.setLabelProvider(lb);
    
      // Registers the default drop listener before the drag and drop support is attached.
      addAMObjectUIListener(new AMObjectUIEventManager());
      hookDragDrop();
      
      ActivityshelfPlugin.getDefault().style(activityList, "activityList");
      
      // When the body gains focus with nothing selected, selectFirstRow selects the top visible
      // row, so keyboard users start on an item.
      _viewer.getTable().getBody().addFocusListener(new FocusAdapter() {
			public void focusGained(FocusEvent e) {
				selectFirstRow();
			}
      });

      // Extends the accessible name with a label for the type of the first selected row.
      _viewer.getTable().getBody().getAccessible().addAccessibleListener(new AccessibleAdapter() {
    	    public void getName(AccessibleEvent e) {
    	        STableItem[] items = _viewer.getTable().getSelection();
    	        if(items != null && items.length != 0){
    	        	Object obj = items[0].getData();
    	        	String node = "";
    	        	if(obj instanceof NodeSummary){
    	        		String type = ((NodeSummary)items[0].getData()).getType();
    	        		// Email and section types use resource strings; any other type uses
    	        		// ObjectHandlerDelegate's title for that type.
    	        		if (type.equals("activities/email")){
    	        			node = ActivityshelfPlugin.getResourceString("str.ae.client.email");
    	        		}else if (type.equals("activities/section")){
    	        			node = ActivityshelfPlugin.getResourceString("str.section");
    	        		}else{
    	        			node = ObjectHandlerDelegate.getTitle(type);
    	        		}
    	        	}else if(obj instanceof ITableItemWrapper){
    	        		// A wrapped row gets the same label when it wraps a NodeSummary; other
    	        		// wrapped data adds nothing.
    	        		ITableItemWrapper wrapper = (ITableItemWrapper)obj;
    	        	    if(wrapper.getData() instanceof NodeSummary){
    	        		    String type = ((NodeSummary)wrapper.getData()).getType();
    	        		    if (type.equals("activities/email")){
    	        			    node = ActivityshelfPlugin.getResourceString("str.ae.client.email");
    	        		    }else if (type.equals("activities/section")){
    	        			    node = ActivityshelfPlugin.getResourceString("str.section");
    	        		    }else{
    	        			    node = ObjectHandlerDelegate.getTitle(type);
    	        		    }
    	        	    }
    	        	}
    	        	// A null or blank label leaves the name unchanged; otherwise the label is
    	        	// appended after a single space, e.g. "<name> <label>".
    	        	if(node!=null && !node.trim().equals(""))
    	        	    e.result = e.result + " " + node;
    	        }
    	    }
      });
	} // constructor end

  /**
   * Does nothing by default; subclasses override it to act after each fetch.
   */
  protected void refreshCompleted(Object[] elements)
  {
  }
  
  /**
   * Selects the top visible item, which is not necessarily row 0, sets its data as the viewer
   * selection and gives it focus. It does nothing when anything is already selected or the table
   * is empty.
   */
  private void selectFirstRow()
  {
    if (_viewer.getTable().getSelectionCount() == 0 && _viewer.getTable().getItemCount() > 0) {
  	  STableItem anItem = _viewer.getTable().getTopItem();
  	  if (anItem != null) {
		    _viewer.getTable().select(anItem);
		    Object obj = anItem.getData();
		    if(obj!= null)
		        _viewer.setSelection(new StructuredSelection(obj));
		    anItem.setFocused(true);
	    }
    }
  }
	  
  /**
   * Must be called before refresh() or any fetch. The provider is wrapped in a
   * CollectionContentProvider that pages 30 rows at a time, and getJobFamily returns null so its
   * jobs have no family.
   */
  public void setActivityShelfContentProvider(ActivityShelfContentProvider contentProvider)
  {
    this._treePagedContentProvider = contentProvider;
    CollectionContentProvider cp = new CollectionContentProvider(_treePagedContentProvider) {
		protected Object getJobFamily() {
			return null;
		}};
    cp.setPageSize(30);
    _viewer.setContentProvider(cp);
  }
	  
	  /**
	   * Idempotent: the preview manager is attached to the table only once, and later calls return
	   * immediately.
	   */
	  public void enablePopupPreview() {
		  if (_enabledPopupPreview) {
			  return;
		  }
		  new NodePreviewManager(_viewer.getTable(), activityPanel);
		  _enabledPopupPreview = true;
	  }
	    
    /**
     * Reads the column format from the subclass URL as UTF-8. An IOException is logged at SEVERE
     * and the table keeps no loaded format; the stream is closed in the finally block even when
     * loading fails.
     */
    private void loadTableSchema ( STable stable )
        {
            URL url = getTableFormatURL();
    
            InputStream is = null;
    
            try{
    
                is = url.openStream();
                stable.loadFormat(new BufferedReader(new InputStreamReader(is,"utf-8")));
    
            }catch (IOException e) {

                Logger logger = ActivityshelfPlugin.getLogger();

                if ( logger.isLoggable ( Level.SEVERE ) )

                    logger.log ( Level.SEVERE,"error.tableviewer.loadschema", e);

            }finally{

                try{

                    // The stream is null when openStream threw, in which case there is nothing to
                    // close.
                    if(is != null)

                        is.close();

                }catch(IOException e){

                    Logger logger = ActivityshelfPlugin.getLogger();

                    if (logger.isLoggable(Level.SEVERE))

                        logger.log(Level.SEVERE,"error.tableviewer.loadschema", e);

                }

            }

        }  
     /**
      * Return the label provider used by this viewer.
      * @return ActivityShelfLabelProvider
     */
    
    public abstract ActivityShelfLabelProvider getLabelProvider(TableViewer tableViewer);
    
    /**
     * Subclasses may override this to supply another ICollectionInput; by default every input goes
     * through the single shared model.
     */
    protected ICollectionInput getCollectionInput(TableViewerInput in) {
    	return getAECollectionModel(in);
    }

    /**
     * Synchronized, so concurrent callers share one lazily created model. Each call replaces the
     * model's input, so the viewer's input object stays the same across refreshes.
     */
    private synchronized ActivityShelfCollectionModel getAECollectionModel(TableViewerInput in) {
    	if (_model == null) 
    		_model = new ActivityShelfCollectionModel();
    	_model.setInput(in);
    	return _model;
    }

    

    /**
     * Return the table format URL to be used by this viewer.
     * @return URL
     */
    
    protected abstract URL getTableFormatURL();
    
   /**
    * Adds the given AMObjectUIListener to this viewer
    * @param listener AMObjectUIListener
    */
    
    private void addAMObjectUIListener (IAMObjectUIListener listener)
    {
    	// Membership is checked with equals, so an equal listener is added only once.
    	if (!_amObjectUIListeners.contains(listener))
    	{
    		_amObjectUIListeners.add(listener);
    	}
    }//addAMObjectUIListener end
    
    /**
     * Attach the drag-and-drop listeners to the viewer.
     */
    
    private void hookDragDrop(){
        
        Transfer[] dropTypes; 
        int operations=DND.DROP_COPY | DND.DROP_MOVE;

        // On Windows FileDescriptorTransfer is also accepted; other platforms get the same list
        // without it.
        if ("win32".equalsIgnoreCase(SWT.getPlatform())){
        	
        	dropTypes=new Transfer[] {HTMLTransfer.getInstance(),XMLTransfer.getInstance(), PersonPointerTransfer.getInstance(), FileDescriptorTransfer.getInstance(), FileTransfer.getInstance(), ObjectPointerTransfer.getInstance(), TextTransfer.getInstance(), URLTransfer.getInstance()};
        
        }else{      
    	
        	dropTypes=new Transfer[] {HTMLTransfer.getInstance(),XMLTransfer.getInstance(), PersonPointerTransfer.getInstance(), FileTransfer.getInstance(), ObjectPointerTransfer.getInstance(), TextTransfer.getInstance(), URLTransfer.getInstance()};
         
        }
        
        // The drop handler keeps track of the row under the cursor between dragOver and
        // performDrop.
        _dropTarget = new ActivityShelfDropHandler(_viewer);
        _viewer.addDropSupport(operations, dropTypes, _dropTarget);
        
        // Dragged data is offered either as an object pointer to the selection or as text made of
        // URL lines.
        Transfer[] transferTypes=new Transfer[]{ObjectPointerTransfer.getInstance(), TextTransfer.getInstance()};

    	_viewer.addDragSupport(operations, transferTypes, new DragSourceAdapter() {

	    	public void dragStart(DragSourceEvent event) {
	    		
	    		// A drag starts only when the first selected element is a NodeSummary, but the
	    		// whole selection is stored so that every selected item travels with it.
	    		Object obj = ((IStructuredSelection) _viewer.getSelection()).getFirstElement();
	    		
	    		dragObject = (IStructuredSelection) _viewer.getSelection();

	    		if (obj instanceof NodeSummary) {
	    			event.doit = true;	    		}else {
	    			event.doit = false;
	    		}
	    	}//dragStart

	    	public void dragSetData(DragSourceEvent event) {
		    	
	    		// Object-pointer receivers get the selection itself; text receivers get the URL
	    		// lines built by getActivityURLs.
	    		if (ObjectPointerTransfer.getInstance().isSupportedType(event.dataType)) {
	    			event.data = dragObject;
	    		}else if(TextTransfer.getInstance().isSupportedType(event.dataType)){
	    			event.data = getActivityURLs(dragObject);
	    		}
	    	}//dragSetData
	        
	        // Builds one "name: url" line per selected NodeSummary and skips other elements.
	        // Activities link to activityview?activityUuid= and all other types to entry?uuid=,
	        // both under the server context root. For example, an activity named Plan with uuid 7
	        // gives "Plan: <root>/service/html/activityview?activityUuid=7".
	        public String getActivityURLs(Object o) {
	        
	    	    String strRootURLPrefix = ActivitiesPreferences.getDefault().getServerWithContextRootUrl();
	
	    	    String strURLPrefix     = strRootURLPrefix + "/service/html/activityview?activityUuid=";
	    	    
	    	    String entryURLPrefix     = strRootURLPrefix + "/service/html/entry?uuid=";
	    	
	        	IStructuredSelection selectedObject = (IStructuredSelection) o;
	        
	        	ArrayList urlstrings = new ArrayList();
	        	
	        	Iterator selectedObjectIterator = selectedObject.iterator();

	            Object object;

	            String URLinEmail = null;
	            
	            StringBuffer emailContent = new StringBuffer(500);
	            
	            while (selectedObjectIterator.hasNext()) {
		        	  
	                object = selectedObjectIterator.next();

	                if (object instanceof NodeSummary) {

                        if(((NodeSummary)object).getType().equals("application/activity"))
		                        URLinEmail = ((NodeSummary)object).getName() + ": " + strURLPrefix + ((NodeSummary)object).getUuid();
                        
                        else
                        	URLinEmail = ((NodeSummary)object).getName() + ": " + entryURLPrefix + ((NodeSummary)object).getUuid();
                        
                        urlstrings.add(URLinEmail);
	                }
	            }     
	        
                // Every line, including the last, ends with the platform line separator; an empty
                // selection yields an empty string.
                Iterator iterator = urlstrings.iterator();
	            while (iterator.hasNext()) {    

		           	URLinEmail = (String) iterator.next();     
		           	emailContent.append(URLinEmail + System.getProperty("line.separator"));	        
	            }

	            return emailContent.toString();
	        }
	        
	        public void dragFinished(DragSourceEvent event) {		
	        	dragObject = null;
	        }  
        });
    }//hookdragdrop()
    
    
    
    /**
     * The drop handler for the viewer.
     */
    public class ActivityShelfDropHandler extends ViewerDropAdapter 
    {
    	/**
    	 * Cursor position, converted from display coordinates into body coordinates in dragOver.
    	 */
    	private Point point;
        /**
         * Row under the cursor at the last dragOver, or null over empty space; getCurrentTarget
         * reads it.
         */
        private STableItem item;
        
        
        protected ActivityShelfDropHandler(Viewer viewer) {
    		super(viewer);
    	}//activity shelf drop handler
        
        /**
         * Picks the first offered HTML, XML or URL type and forces a copy; if none of these is
         * offered, the event keeps the values it arrived with.
         */
        public void dragEnter(DropTargetEvent event) {
    		TransferData[] types= event.dataTypes;  
    	    for (int i = 0; i < types.length; i++) {
    	       if (HTMLTransfer.getInstance().isSupportedType (types[i]) || XMLTransfer.getInstance().isSupportedType (types[i]) || URLTransfer.getInstance().isSupportedType (types[i])) {
    	    		event.currentDataType = types[i];    	
    	    		event.detail = DND.DROP_COPY;
    	    		return;
    	    	}
    		} 
    	}//dragenter

		/**
		 * Clears the hover selection that dragOver made.
		 */
		public void dragLeave(DropTargetEvent event) {
			AEShelfTableViewer.this.getViewer().getTable().deselectAll();
			super.dragLeave(event);
		}//dragLeave
    	
    	/**
    	 * A null drop is only logged, and TransferHelper decides whether it goes ahead. An allowed
    	 * drop targets the node under the cursor, or the root over empty space or non-node rows,
    	 * and every listener receives an objectDropped event. Returns false only when the drop is
    	 * rejected.
    	 */
    	public boolean performDrop(Object node) {
            
            Logger logger = ActivityshelfPlugin.getLogger();
            
            logger.log(Level.FINEST,"Trace.PerformDrop");
                      	
            if (node == null){
                logger.log(Level.WARNING,"Trace.ObjectDroppedIsNull");
            }
            
            if(!TransferHelper.isDropAllowed(node, _viewer.getTable().getDisplay()))
                return false;
            
            // The detailed trace is built only when FINEST logging is enabled, so its message
            // arguments are not created otherwise.
            if (logger.isLoggable(Level.FINEST)) {
            
                if (node instanceof URIDescriptor[]) {

                    URIDescriptor[] urlArray = (URIDescriptor[]) node;

                    logger.log(Level.FINEST,"Trace.NumberOfUrlsDropped", ""+urlArray.length);

                   if (urlArray.length > 0) {

                        logger.log(Level.FINEST,"Trace.UrlsDropped");

                        for (int i = 0; i < urlArray.length; i++) {

                            // Positions are logged starting at 1, and a null URI is logged as
                            // "NULL".
                            logger.log(Level.FINEST,"Trace.UrlDropped", new String[] {(i+1)+"", (urlArray[i].uri == null?"NULL" : urlArray[i].uri.toString())});
                        }
                    }
                
                } else if (node instanceof String) {
                    
                    logger.log(Level.FINEST,"Trace.ObjectDroppedOfType", node.getClass().getName());
                    logger.log(Level.FINEST,"Trace.UrlDropped", (String)node);
                
                } else if (node != null) {
                    
                    logger.log(Level.FINEST,"Trace.ObjectDroppedOfType", node.getClass().getName());
                }
            }
            
            NodeSummary dropTargetItem = null;
            
            Object target = getCurrentTarget();
            	
            if ( target != null && target instanceof NodeSummary) {
            	dropTargetItem = (NodeSummary)target;
            } else {
            	// assign the root node since the drop target could be an empty section of the activity shelf
            	dropTargetItem = _root;
            }
                
            // The target is null when there is no node under the cursor and no root, e.g. after
            // the flat refreshViewer(Object[]) job cleared the root; listeners then receive a null
            // target.
            if(dropTargetItem == null) {
                
                logger.log(Level.FINEST,"Trace.DropTargetEmptySidebar");

            } else {
                
                logger.log(Level.FINEST,"Trace.DropTargetNode", dropTargetItem.getName());
            }

            for (Iterator iterator = _amObjectUIListeners.iterator(); iterator.hasNext();) {
                IAMObjectUIListener listener = (IAMObjectUIListener) iterator.next();
                listener.objectDropped(new AMObjectUIEvent(AEShelfTableViewer.this,
                													       dropTargetItem, 
                													       node, null));
            }
            return true;
        }//performDrop
    	
	/**
	 * Validates the target object with the same helper that performDrop applies to the dropped
	 * data.
	 */
	public boolean validateDrop(Object target, int operation, TransferData transferType) 
	{	         
	    return TransferHelper.isDropAllowed(target, _viewer.getTable().getDisplay());
	}//validatedrop

    public ViewerDropAdapter getDropTarget (){return _dropTarget;
    }//getDropTarget
    
    /**
     * Returns the data of the row recorded by dragOver, or null when there is no row or the row
     * holds no data.
     */
    protected Object getCurrentTarget() {
		Object target = null;
		if (item != null) {
			Object o = this.item.getData();
			if (o instanceof Object) 
				target = o;
		}
		return target;
	}//getCurrentTarget

    /**
     * Converts the cursor to body coordinates, selects the row under it or clears the selection,
     * and stores that row for getCurrentTarget. A drop is refused over a node for which
     * Utilities.canAddPermission is false, and allowed as a copy anywhere else, including empty
     * space.
     */
    public void dragOver(DropTargetEvent event) {
      	
	    point = new Point(event.x, event.y);
	    
	    STable tree = AEShelfTableViewer.this.getViewer().getTable();
	    
	    point = tree.getBody().toControl (point);
	    
	    item = tree.getItem ( point );
	    
	    if (item != null)
	        tree.select( new STableItem[]{ item });
	    
	    else tree.deselectAll();
	           
        Object target = getCurrentTarget();
    
        if (target != null && target instanceof NodeSummary && !Utilities.canAddPermission( (NodeSummary) target )){
	        event.detail = DND.DROP_NONE;
    	    return;
    	}
    	else{
      	    event.detail = DND.DROP_COPY;
      	}
	}//dragOver
      
}
	//activity shelf drop handler
    
    /**
     * Return the viewer this component is managing
     * @return TableViewer
     */
    
    public TableViewer getViewer()
    {
    	return _viewer;
    }//getViewer
    
    
    /* 
     * A method to be called that changes the model of the table
     */
    public void refreshViewer(Object[] objs)
	{  
    	// A null array leaves the table unchanged. The UI job clears the root, empties the table
    	// and sets the objects as a "flat" input, with this viewer as its rule.
    	if(objs == null)
    		return;
    	UIJob job = new UIJob("") {
	          public IStatus runInUIThread(IProgressMonitor monitor) {
	        	   _root= null;
	        	   List list = new ArrayList();
	               for (int i = 0; i < objs.length; i++) {
                         list.add(objs[i]);
                   }
                   _viewer.getTable().removeAll();
	        	   _viewer.setInput(getCollectionInput(new TableViewerInput("flat", list))); 
	        	   return Status.OK_STATUS;
	          }
		 };
	    job.setRule(this);
	    job.schedule();
	}//refreshviewer end
  
  
    /**
     * Each refreshViewer overload schedules a RefreshJob with this viewer as its rule; because the
     * rule conflicts with itself, these jobs run one after another.
     */
    @SuppressWarnings("unchecked")
	public void refreshViewer(NodeSummary root)
    {
	      Job job= new RefreshJob(root);
	      job.setRule(this);
	      job.schedule();
    }//refreshviewer end
    
    
    @SuppressWarnings("unchecked")
    public void refreshViewer(NodeSummary root, ActivityPanel.DisplayMode view)
    {
        // Only the to-do and sections display modes schedule a refresh; any other mode does
        // nothing.
        if (ActivityPanel.DisplayMode.TODO_VIEW.equals(view)) {
            Job job= new RefreshJob(root, "todoview");
            job.setRule(this);
            job.schedule();
        }
        else if (ActivityPanel.DisplayMode.SECTIONS.equals(view)) {
            Job job= new RefreshJob(root, "sectionview");
            job.setRule(this);
            job.schedule();
        }
    }//refreshviewer end
      
    /**
     * With a null root, RefreshJob chooses its branch by the view name alone.
     */
    @SuppressWarnings("unchecked")
	public void refreshViewer(String view)
    { 
	      Job job= new RefreshJob(null, view);
	      job.setRule(this);
	      job.schedule();
    }//refreshviewer end
    
  
    /**
     * Re-fetches the current input while keeping the scroll position and collapse state. It
     * captures the top row's data and index, passes that index to the provider as the refresh page
     * size, records collapsed rows in threading mode, clears the selection and refreshes;
     * asyncFetchCompleted reads these values when the fetch ends.
     */
    public void refresh(){
    	    	
    	// The top item must exist, not be disposed and carry data; otherwise no scroll target is
    	// saved and setTopItemInTable keeps its previous value.
    	if(_viewer.getTable().getTopItem() !=null && !_viewer.getTable().getTopItem().isDisposed() && _viewer.getTable().getTopItem().getData() != null){
    		topItemInTable = _viewer.getTable().getTopItem().getData();
    		topIndex = _viewer.getTable().getTopIndex();
    		_treePagedContentProvider.setRefreshPageSize(topIndex);
    		setTopItemInTable = true;
    	}
    	
    	_treePagedContentProvider.setRefreshOperation(true);
    	_treePagedContentProvider.setRefreshDueToMouseClickOrKeyPress(false);
		  
		  // Collapsed state is rebuilt from the current rows on every call; only threading mode
		  // records any, and rows without children are skipped.
		  collapsedNodes.clear();
		  if(_threadingMode){
			  STableItem[] items = _viewer.getTable().getItems();
			  if(items != null){
				  for(int i=0; i < items.length; i++){
					  STableItem item = items[i];
					  if(!item.hasChildren())
						  continue;
					  if(!item.isExpanded()){
						  if(item.getData() instanceof NodeSummary)
							  collapsedNodes.add(((NodeSummary)item.getData()).getUuid());
						  else if(item.getData() instanceof ICategory){
							  int cat = ((Integer)((ICategory)item.getData()).getData()).intValue();
							  collapsedNodes.add("Category:"+cat);
						  }
					  }
				  }
			  }
		  }
		  _viewer.setSelection(null);
		  _viewer.refresh(true);
  }//refresh end
  
  
  /**
   * Applies to every following fetch until it is replaced; null stops the removals.
   */
  public void setRemoveObject(NodeSummary[] elementsToRemove)
  {
    _removeObject = elementsToRemove;
  }  
  
  public NodeSummary getRoot()
  {
    return _root;
  }
  
  /**
   * Two-stage job: run executes off the UI thread and only schedules a UIJob, which builds the new
   * input so that the widgets are touched on the UI thread. That UIJob is given no rule of its
   * own.
   */
  class RefreshJob extends Job{
	  private NodeSummary root;
	  /**
	   * View used when the one-argument constructor is called.
	   */
	  private String view = "myactivities";
	  
	  RefreshJob(NodeSummary root){
		  super("");
		  this.root= root;
		  // The shared root is updated when the job is constructed, on the caller's thread and
		  // before the job runs, so later drops see the new root immediately.
		  _root = root;
	  }
	  
	  RefreshJob(NodeSummary root, String view){
		  super("");
		  this.root= root;
		  this.view = view;
		  _root = root;
	  }
	  
	  protected IStatus run(IProgressMonitor monitor) {
		  
		  UIJob job = new UIJob("") {
	          public IStatus runInUIThread(IProgressMonitor monitor) {

	        	 // A new input starts with no saved collapse state and no scroll target.
	        	 collapsedNodes.clear();

	        	 topItemInTable = null;
	        	 topIndex = 0;
	        	 TableViewerInput previousInput = null;
	        	 if(_viewer.getInput() instanceof ActivityShelfCollectionModel)
	        	     previousInput = ((ActivityShelfCollectionModel)_viewer.getInput()).getInput();
	        	 
	        	 if(root != null && "todoview".equals(view)){
	     	    	  TableViewerInput input = new TableViewerInput(view, root);
	     	    	  // The table is emptied only when the new input differs from the current one,
	     	    	  // so setting the same input again keeps the existing rows until the fetch
	     	    	  // updates them.
	     	    	  if(!input.equals(previousInput))
	     	    		  _viewer.getTable().removeAll();
	     	    	  _viewer.setInput(getCollectionInput(input));
	     		  } else if(root != null && "sectionview".equals(view)){
	     	    	  TableViewerInput input = new TableViewerInput(view, root);
	     	    	  if(!input.equals(previousInput))
	     	    		  _viewer.getTable().removeAll();
	     	    	  _defaultNodeExpanded = false;
	     	    	  _viewer.setInput(getCollectionInput(input));
	     		  } else if(root != null && _threadingMode){		
	     	    	  TableViewerInput input = new TableViewerInput("outline", root);
	     	    	  if(!input.equals(previousInput))
	     	    		  _viewer.getTable().removeAll();
	     	    	  _defaultNodeExpanded = true;
	     	    	  _viewer.setInput(getCollectionInput(input));
	        	 } else if(root != null && !_threadingMode){
	     	    	  TableViewerInput input = new TableViewerInput("flat", root);
	     	    	  if(!input.equals(previousInput))
	     	    		  _viewer.getTable().removeAll();
	     	    	  _viewer.setInput(getCollectionInput(input));
	     		  } else if ("myactivities".equals(view)) {
	     			 TableViewerInput input = new TableViewerInput("flat", "myactivities");
	     			 if(!input.equals(previousInput))
	     	    		  _viewer.getTable().removeAll();
	     			 _viewer.setInput(getCollectionInput(input));
	     		  } else if ("trash".equals(view)) {
	     			  TableViewerInput input = new TableViewerInput("flat", "trash");
	     			 if(!input.equals(previousInput))
	     	    		  _viewer.getTable().removeAll();
	     			  _viewer.setInput(getCollectionInput(input));
	     		  } else if ("all".equals(view)) {
	     			 TableViewerInput input = new TableViewerInput("flat", "all");
	     			 if(!input.equals(previousInput))
	     	    		  _viewer.getTable().removeAll();
	     			  _viewer.setInput(getCollectionInput(input));
	     		  } else if ("template".equals(view)) {
	     			 TableViewerInput input = new TableViewerInput("flat", view);
	     			 if(!input.equals(previousInput))
	     	    		  _viewer.getTable().removeAll();
	     			  _viewer.setInput(getCollectionInput(input));
	     		  }
	     		  else if ("mytasks".equals(view)) {
	     			 TableViewerInput input = new TableViewerInput("flat", view);
	     			 if(!input.equals(previousInput))
	     	    		  _viewer.getTable().removeAll();
	     			  _viewer.setInput(getCollectionInput(input));
	     		  }
	             else if("centerview".equals(view)) {
	            	 // The center view passes a null root and starts with nodes collapsed; the
	            	 // priority view below also passes null but starts expanded.
	            	 TableViewerInput input = new TableViewerInput(view, null);
	            	 if(!input.equals(previousInput))
	            		 _viewer.getTable().removeAll();
	            	 _defaultNodeExpanded = false;
	            	 _viewer.setInput(getCollectionInput(input)); 
	     		  } else if("completed".equals(view)) {
	     			 TableViewerInput input = new TableViewerInput("flat", view);
	     			 if(!input.equals(previousInput))
	     	    		  _viewer.getTable().removeAll();
	     			 _viewer.setInput(getCollectionInput(input));
	     		  } else if("tunedout".equals(view)) {
	     			 TableViewerInput input = new TableViewerInput("flat", view);
	     			 if(!input.equals(previousInput))
	     	    		  _viewer.getTable().removeAll();
	     			 _viewer.setInput(getCollectionInput(input));
	     		  } else if("publicactivities".equals(view)) {
		     			 TableViewerInput input = new TableViewerInput("flat", view);
		     			 if(!input.equals(previousInput))
		     	    		  _viewer.getTable().removeAll();
		     			 _viewer.setInput(getCollectionInput(input));
				  } else if("ActivitiesByPriority".equals(view)) {
	     			 TableViewerInput input = new TableViewerInput(view, null);
	     			 if(!input.equals(previousInput))
	     	    		  _viewer.getTable().removeAll();
	     			 _defaultNodeExpanded = true;
	     			 _viewer.setInput(getCollectionInput(input));
	     		  } else if("ActivitiesHomeDueThisWeek".equals(view)) {
	      			  // The view name is passed as both the view and the input object.
	      			  TableViewerInput input = new TableViewerInput(view, "ActivitiesHomeDueThisWeek");
	      			  if(!input.equals(previousInput))
	      	    		  _viewer.getTable().removeAll();
	      			  _defaultNodeExpanded = false;
	      			  _viewer.setInput(getCollectionInput(input));
	      		  }
            	  
            	  return Status.OK_STATUS;  
	         }
		 };
		 
		 // The UI job is scheduled without a scheduling rule.
		 job.schedule();
		 return Status.OK_STATUS;
	  }
  }//RefreshJob end
  
  /**
   * Paint modifier for table cells that combines a base font style with optional colours; the
   * column matters only for the foreground of nodes.
   */
  class CellPaintModifier implements IPaintModifier
  {
  	/**
  	 * While false, getForeground always returns null.
  	 */
  	private boolean overrideColor = false; 
  	private int style;
  	private Color backGround;
  	private Color foreGround;
  	private int column;
  	
  	CellPaintModifier (int	style)
  	{
  		this.style = style;	
  	}
  	CellPaintModifier (boolean overrideColor, int style)
  	{
  		this.overrideColor = overrideColor;
  		this.style = style;	
  	}
  	
  	CellPaintModifier (int style, Color backGround)
  	{
  		this.style = style;	
  		this.backGround = backGround;		
  	}
  	
  	CellPaintModifier (int column, boolean overrideColor, int style, Color backGround, Color foreGround) {
  		this.column = column;
  		this.overrideColor = overrideColor;
  		this.style = style;	
  		this.backGround = backGround;
  		this.foreGround = foreGround;
  	}
  	
  	
  	/**
  	 * Returns the background passed to the constructor, or null for the constructors that take
  	 * none.
  	 */
  	public Color getBackground (Object element)
  	{
  		return backGround;
  	}
  	
  	/**
  	 * With override on, a node in column 1 takes the formatter's title colour, or null when the
  	 * formatter gives none; any other element or column takes the stored foreground.
  	 */
  	public Color getForeground (Object element)
  	{ 
  		if(element instanceof NodeSummary && overrideColor && column == 1){
  			 ObjectDisplayFormatter formatter = ObjectHandlerDelegate.getObjectDisplayFormatter((NodeSummary)element);
  			 if(formatter != null && formatter.getTitleForeground() != null){
  			     return formatter.getTitleForeground();
  			 }
  		}
  		else if(overrideColor){
  			return foreGround;
  		}
  		return null;
  	}
  	
  	/**
  	 * Categories are always bold, and replies become italic with bold removed, so a base style of
  	 * BOLD gives ITALIC only; every other element keeps the base style.
  	 */
  	public int getStyle (Object element) 
  	{
		if (element instanceof ICategory)
			return SWT.BOLD;
		else if (element instanceof NodeSummary && "activities/reply".equals(((NodeSummary)element).getType()))
			return (style | SWT.ITALIC) & ~SWT.BOLD;
		return style;
	}
    public void dispose()
    {
    	
    	
    }
  }  

    /**
     * The rule contains and conflicts only with itself, compared by identity, so jobs scheduled
     * with this viewer as their rule run one at a time, while jobs with other rules are not held
     * back by them.
     */
    public boolean  contains(ISchedulingRule rule)
    {
        if(rule == this)
            return true;
        return false;
    }
    
    public boolean isConflicting(ISchedulingRule rule){
        if(rule == this)
            return true;
        return false;
}

}
