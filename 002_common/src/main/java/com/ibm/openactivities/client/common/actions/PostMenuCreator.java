/*
 * Builds a posting menu from the entries contributed to the activityHandlers extension point, then
 * turns a picked entry into a new object under the current node. fillPostMenu reads each
 * contribution's type, label and disable flags once and filters them by the reply mode set through
 * setReplyToSelectedNode. It tags each kept item with its type and a create_node command.
 * widgetSelected reads those tags back and calls ObjectHandlerDelegate.addObject with parent and
 * activity ids taken from the node given to setNode. Filtering happens only on the first fill, so
 * the reply mode must be set before the menu is first filled.
 */
package com.ibm.openactivities.client.common.actions;

import com.ibm.openactivities.client.common.ObjectHandlerDelegate;
import com.ibm.openactivities.client.common.util.Utilities;
import com.ibm.openactivities.data.NodeSummary;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

/**
 * Post Menu provider built from the activity handler extensions
 * 
 */
public class PostMenuCreator extends MenuCreator implements 
    SelectionListener 
{

    /**
     * Supplies the parent and activity ids at selection time; when it is null, create_node picks
     * do nothing.
     */
    private NodeSummary _node;

    /**
     * Set after the first fill, even when the extension point is missing, so the contributions are
     * read only once per instance.
     */
    private boolean _menuFilled = false;

    /**
     * When true, new objects go under the node itself and reply handlers are offered; when false,
     * they go under the activity and entry handlers are offered.
     */
    private boolean _replyToSelectedNode = false;
    
    /**
     * Main Constructor
     * 
     */
    public PostMenuCreator ()
    {
        super ();
    }

    public PostMenuCreator(Control control)
    {
        super(control);
    }
        
    /**
     * This method set the _node member to the specified node used for the
     * replies or the create activity
     * 
     * @param node the node
     */
    public void setNode (
        NodeSummary node)
    {
        _node = node;
    }

    /* (non-Javadoc)
     * @see com.ibm.openactivities.client.common.actions.MenuCreator#fillMenu(org.eclipse.swt.widgets.Menu)
     */
    protected void fillMenu(Menu menu)
    {
        fillPostMenu();
    }
    
    /**
     * This method adds the post menu items contributed by the activity
     * handler extensions
     */
    public synchronized void fillPostMenu ()
    {
        // Together with the synchronized modifier, this guard keeps concurrent callers from adding
        // the contributions twice.
        if (_menuFilled)
        {
            return;
        }


        IExtensionRegistry registry = Platform.getExtensionRegistry ();
        final String ES_EXTID = "com.ibm.openactivities.client.common.activityHandlers"; //$NON-NLS-1$

        IExtensionPoint extensionPoint =
            registry.getExtensionPoint (ES_EXTID);

        if (extensionPoint != null)
        {
            IConfigurationElement[] configurationElement =
                extensionPoint.getConfigurationElements ();
            
            // Holds the last enabled link contribution. It is added after the loop, so the link
            // item sits at the end behind a separator, and each later enabled link replaces an
            // earlier one.
            IConfigurationElement link = null;
            
            for (int cpt = 0; cpt < configurationElement.length; cpt++)
            {
                String type = configurationElement[cpt].getAttribute ("type"); //$NON-NLS-1$
                String label = configurationElement[cpt].getAttribute ("label"); //$NON-NLS-1$
                String disablespost = configurationElement[cpt].getAttribute ("disablepost"); //$NON-NLS-1$
                
                boolean disablePost = false;
                if (disablespost != null)
                {
                    // Accepts yes or true in any letter case; any other value, such as no, leaves
                    // posting enabled.
                    disablePost = "yes".equalsIgnoreCase (disablespost) || "true".equalsIgnoreCase (disablespost); //$NON-NLS-1$ //$NON-NLS-2$
                }
    
                // Task handlers are never offered in the "Post" menu.
                if(type.equals("activities/task")){ //$NON-NLS-1$		
	                disablePost = true;
                }

                if (!disablePost)
                {
                   /*
                    * Entries may also disable posting for specific server versions.
                    */
                  String disablepostforserverVersion = 
                        configurationElement[cpt].getAttribute("disablePostForServerVersions");//$NON-NLS-1$
                  
                  // This is reached only for entries still enabled, so the version rule can add a
                  // restriction but cannot re-enable an entry.
                  if(disablepostforserverVersion != null)
                  {
                      disablePost = Utilities.isPostDisabled(disablepostforserverVersion);
                  }
                    
                }

                // For example, with _replyToSelectedNode false an activities/reply entry is
                // dropped here while an activities/entry entry is kept; with it true the reverse
                // holds.
                if ("activities/reply".equals (type) && !_replyToSelectedNode) //$NON-NLS-1$
                { 
                    disablePost = true;
                }

                if ("activities/entry".equals (type) && _replyToSelectedNode) //$NON-NLS-1$
                {
                    disablePost = true;
                }

                if ("link".equals (type) && !disablePost) //$NON-NLS-1$
                {
                    link = configurationElement[cpt];
                }
                else if (!disablePost)
                {
                    // The handler type and the create_node command are stored on the item, so
                    // widgetSelected can act without looking the contribution up again.
                    MenuItem item = addMenuItem (label, ObjectHandlerDelegate.getIcon (type), this, SWT.CASCADE);
                    item.setData ("ACTIVITY_TYPE", type); //$NON-NLS-1$
                    item.setData ("CMD", "create_node"); //$NON-NLS-1$
                }
                
            }
            
            if (link != null)
            {
                addMenuSeparator();
                String type = link.getAttribute ("type"); //$NON-NLS-1$
                MenuItem item = addMenuItem (link.getAttribute ("label"), ObjectHandlerDelegate.getIcon (type), this, SWT.CASCADE); //$NON-NLS-1$
                item.setData ("ACTIVITY_TYPE", type); //$NON-NLS-1$
                item.setData ("CMD", "create_node"); //$NON-NLS-1$
            }
            
        }
        _menuFilled = true;

    }


    
    /* (non-Javadoc)
     * @see org.eclipse.swt.events.SelectionListener#widgetDefaultSelected(org.eclipse.swt.events.SelectionEvent)
     */
    public void widgetDefaultSelected(SelectionEvent event)
    {
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.events.SelectionListener#widgetSelected(org.eclipse.swt.events.SelectionEvent)
     */
    public void widgetSelected(SelectionEvent event)
    {
        Object source = event.getSource ();
        if (source instanceof MenuItem)
        {
            MenuItem item = (MenuItem) source;
            String type = (String) item.getData ("ACTIVITY_TYPE"); //$NON-NLS-1$
            
            // CMD decides the action; an item whose CMD matches neither branch has no effect.
            Object cmd = item.getData ("CMD"); //$NON-NLS-1$
            
            if ("create_node".equals (cmd)) //$NON-NLS-1$
            {
	            if (_node != null)
	            {
	                // When replying, the new object goes under the selected node's uuid; otherwise
	                // it goes directly under the activity, so both ids passed are the activity
	                // uuid.
	                if (_replyToSelectedNode)
	                {
	                    ObjectHandlerDelegate.addObject (
	                        type, _node.getUuid(),  _node.getActivityUuid ());
	                }
	                else
	                {
	                    ObjectHandlerDelegate.addObject (
	                        type, _node.getActivityUuid (),  _node.getActivityUuid ());
	                }
	            }
            }
            else if ("create_activity".equals (cmd)) //$NON-NLS-1$
            {
	            if (_node != null)
	            {
                    if (_replyToSelectedNode)
                    {
                        ObjectHandlerDelegate.addObject (
                            "application/activity", _node.getUuid(),  _node.getActivityUuid ()); //$NON-NLS-1$
                    }
                    else
                    {
                        ObjectHandlerDelegate.addObject (
                            "application/activity", _node.getActivityUuid (),  _node.getActivityUuid ()); //$NON-NLS-1$
                    }
	            }
	            else
	            {
	                // With no node set, a new activity is created with no parent id or activity
	                // id.
	                ObjectHandlerDelegate.addObject (
	                        "application/activity", null, null); //$NON-NLS-1$
	            }
            }
        
        }

    }

    /**
     * Must be called before the menu is first filled, because fillPostMenu filters by this flag
     * only once; later changes still affect which parent id widgetSelected passes.
     */
    public void setReplyToSelectedNode (
        boolean replyToSelectedNode)
    {
        _replyToSelectedNode = replyToSelectedNode;
    }

}
