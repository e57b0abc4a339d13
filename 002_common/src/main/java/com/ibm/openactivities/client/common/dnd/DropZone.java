/*
 * A drop target listener attached to one control of an ActivityPanel that turns a completed drop
 * into an objectDropped event on its own event manager. dragEnter picks the preferred data type
 * and default operation, and dragOver blocks drops onto a root activity that lacks add permission.
 * drop checks the data and the panel type, takes the host's root activity as the target and fires
 * the event. enableDropArea switches the control off and on by clearing or restoring the transfer
 * list and the listener registration.
 */
package com.ibm.openactivities.client.common.dnd;

import com.ibm.openactivities.client.common.ActivityshelfPlugin;
import com.ibm.openactivities.client.common.components.ActivityPanel;
import com.ibm.openactivities.client.common.eventmanagers.AMObjectUIEventManager;
import com.ibm.openactivities.client.common.events.AMObjectUIEvent;
import com.ibm.openactivities.client.common.util.Utilities;
import com.ibm.openactivities.data.NodeSummary;
import com.ibm.rcp.swt.dnd.FileDescriptorTransfer;
import com.ibm.rcp.swt.dnd.URIDescriptor;
import com.ibm.rcp.swt.dnd.URLTransfer;
import com.ibm.rcp.swt.dnd.XMLTransfer;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.DropTargetListener;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.HTMLTransfer;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.swt.widgets.Control;

/**
 * A DropZone class delegates the drag and drop operations to it's delegates.
 * 
 *
 */
@SuppressWarnings("deprecation")
public class DropZone implements DropTargetListener
{
	/** operations */
	private int _operations = DND.DROP_COPY |
							  DND.DROP_MOVE |
							  DND.DROP_DEFAULT;
	
	/**
	 * Receives the AMObjectUIEvent fired at the end of drop.
	 */
	private AMObjectUIEventManager _listener = new AMObjectUIEventManager();
	
	private DropTarget _target;
	
	/** listening */
	private boolean _isListening;
	
	/**
	 * The platform-dependent transfer list is kept so enableDropArea can restore it after clearing
	 * the target's transfers.
	 */
	private Transfer[] transfers = null;
	
	/** the host component */
	private ActivityPanel _host = null;
	
	
	/**
	 * Constructor
	 * @param host the host panel
	 * @param control the control that receives drops
	 */
	public DropZone(ActivityPanel host, Control control)
	{
		_host = host;
		
		// The target must exist before the listener is attached and the transfers are set;
		// _isListening starts true to match the registration made just after.
		_target = new DropTarget(control, _operations);
		
		_target.addDropListener(this);
		
		_isListening = true;
		
		
		// Windows gets eight transfer types; other platforms get the remaining seven in the same
		// order.
		if ("win32".equalsIgnoreCase(SWT.getPlatform()))
		{
			transfers = new Transfer[]{
					HTMLTransfer.getInstance(),
					XMLTransfer.getInstance(),
					PersonPointerTransfer.getInstance(),
					FileDescriptorTransfer.getInstance(),
					FileTransfer.getInstance(),
					ObjectPointerTransfer.getInstance(),
					TextTransfer.getInstance(),
					URLTransfer.getInstance()
			};
		}
		else
		{
			// no FileDescriptorTransfer outside Windows
			transfers = new Transfer[]{
					HTMLTransfer.getInstance(),
					XMLTransfer.getInstance(),
					PersonPointerTransfer.getInstance(),
					FileTransfer.getInstance(),
					ObjectPointerTransfer.getInstance(),
					TextTransfer.getInstance(),
					URLTransfer.getInstance()
			};	
		}
		_target.setTransfer(transfers);
	}
	
	/**
	 * DropTargetListener
	 */
	public void dragEnter(DropTargetEvent e)
	{
		// Other panel types leave the event unchanged.
		ActivityPanel.DisplayType panelType = _host.getDisplayType();		
		
		// only evaluate instances of the specific drop targets
		if (panelType == ActivityPanel.DisplayType.ACTIVITY_CONTENT ||
				panelType == ActivityPanel.DisplayType.MY_ACTIVITIES ||
				panelType == ActivityPanel.DisplayType.ACTIVITIES_BY_PRIORITY ||
				panelType == ActivityPanel.DisplayType.ACTIVITIES_HOME)
		{
			TransferData data[] = e.dataTypes;
		
			// pick the first HTML, XML or URL type that comes in
			int position = 0;

			// The loop stops at the first offered type that any of the three transfers supports.
			// Example: offered types [text, URL, HTML] give position 1, so URL is chosen even
			// though HTML is also offered.
			for (position = 0; position < data.length; position++)
			{
				// html
				if (HTMLTransfer.getInstance().isSupportedType(data[position])) {
					break;
				}
				// xml
				else if (XMLTransfer.getInstance().isSupportedType(data[position])) {
					break;
				}
				// url
				else if (URLTransfer.getInstance().isSupportedType(data[position])) {
					break;
				}
			}

			// none of the preferred types is offered
			if (position >= data.length)
			{
				// Returns without setting currentDataType or detail, which also happens when no
				// types at all are offered.
				return;
			}

			e.currentDataType = data[position];
	
			// A default request becomes copy when the source allows copying and none otherwise;
			// move is never chosen here.
			if (e.detail == DND.DROP_DEFAULT)
			{
				// default to copy, if possible
				if ((e.operations & DND.DROP_COPY) != 0)
				{
					e.detail = DND.DROP_COPY;
				}
				else
				{
					e.detail = DND.DROP_NONE;
				}
			}
		}
	}
	
	
	public void dragLeave(DropTargetEvent e)
	{
		// nothing
	}
	
	public void dragOperationChanged(DropTargetEvent e)
	{
		// nothing
	}
	
	/**
	 *
	 */
	public void dragOver(DropTargetEvent e)
	{
		// prevent dropping on a root Activity without add privileges
		boolean dropNotAllowed = false;
		
		// Only the activity content view checks permission. In every other view, and when the
		// content view has no root activity, the drop is allowed.
		if (_host.getDisplayType() == ActivityPanel.DisplayType.ACTIVITY_CONTENT)
		{
			NodeSummary rootActivityIfAny = _host.getRootActivity();
			
			if (rootActivityIfAny != null)
			{
				if (!Utilities.canAddPermission(rootActivityIfAny))
				{
					e.detail = DND.DROP_NONE;
					
					dropNotAllowed = true;
				}
			}
		}
		
		// Every allowed dragOver forces copy, overriding what dragEnter set, including DROP_NONE
		// or a move.
		if (!dropNotAllowed)
		{
			e.detail = DND.DROP_COPY;
		}
	}
	
	/**
	 *
	 */
	public void drop(final DropTargetEvent e)
	{
		
		Object data = e.data;
		
		Logger logger = ActivityshelfPlugin.getLogger();
		
		logger.log(Level.FINEST, "Trace.PerformDrop");

		// we must have an object
		if (data == null)
		{
			// A null drop is only logged; it still goes on to TransferHelper.isDropAllowed, which
			// decides whether to stop.
			logger.log(Level.WARNING, "Trace.ObjectDroppedIsNull");
		}
		
		if (!TransferHelper.isDropAllowed(data, _target.getDisplay()))
		{
			return;
		}
		else
		{
			// Trace logging only: it lists each dropped URI numbered from 1, or logs the type of
			// any other object, and does not affect the drop.
			if (logger.isLoggable(Level.FINEST))
			{
				if (data instanceof URIDescriptor[])
				{
					URIDescriptor[] uris = (URIDescriptor[])data; 
					
					logger.log(Level.FINEST, "Trace.NumberOfUrlsDropped", "" + uris.length);
					
					if (uris.length > 0)
					{
						logger.log(Level.FINEST, "Trace.UrlsDropped");
						
						for (int i = 0; i < uris.length; i++)
						{
							logger.log(Level.FINEST, "Trace.UrlDropped", 
									new String[]{
								"" + (i + 1), 
								(uris[i].uri == null ? "NULL" : uris[i].uri.toString())});
						}
					}
				}
				else if (data instanceof String)
				{
					logger.log(Level.FINEST, "Trace.ObjectDroppedOfType", data.getClass().getName());
					logger.log(Level.FINEST, "Trace.UrlDropped", (String)data);
				}
				else if (data != null)
				{
					logger.log(Level.FINEST, "Trace.ObjectDroppedOfType", data.getClass().getName());
				}
			}
		}
		 
		NodeSummary targetNode = null;
		
		// the target stays null until the root Activity is looked up below
		boolean dropIsOK = false;
		
		ActivityPanel.DisplayType panelType = _host.getDisplayType();
		
		if (panelType == ActivityPanel.DisplayType.ACTIVITY_CONTENT ||
				panelType == ActivityPanel.DisplayType.MY_ACTIVITIES ||
				panelType == ActivityPanel.DisplayType.ACTIVITIES_BY_PRIORITY ||
				panelType == ActivityPanel.DisplayType.ACTIVITIES_HOME
		)
		{
			dropIsOK = true;
		}
		
		if (!dropIsOK)
		{
			return;
		}
		
		// targetNode is still null here on every path, so the target is always the host's root
		// activity.
		if (targetNode == null)
		{
			targetNode = _host.getRootActivity();
		}
		
		// the activity list views accept a null target; the activity content view needs one
		if (targetNode == null &&
				panelType != ActivityPanel.DisplayType.MY_ACTIVITIES &&
				panelType != ActivityPanel.DisplayType.ACTIVITIES_HOME &&
				panelType != ActivityPanel.DisplayType.ACTIVITIES_BY_PRIORITY)
		{
			// In the activity content view, a missing root activity is logged as severe and the
			// drop ends without firing an event.
			if (logger.isLoggable(Level.SEVERE))
			{
				logger.log(Level.SEVERE, "error.handleDrop", ActivityshelfPlugin.getResourceString("str.ae.client.error.dnd.titlearea.notarget"));
			}
		
			return;
		}
		else
		{
			if (targetNode == null)
			{
				logger.log(Level.FINEST, "Trace.DropTargetEmptySidebar");
			}
			else
			{
				logger.log(Level.FINEST, "Trace.DropTargetNode", targetNode.getName());
			}	
			
			// The event carries this zone as source, the target node (null for an empty sidebar in
			// the list views), the raw dropped data and null as the last argument.
			_listener.objectDropped(new AMObjectUIEvent(this, targetNode, data, null));
		}
	}
	
	public void dropAccept(DropTargetEvent e)
	{
		// nothing
	}
	
	/**
	 * Disabling clears the transfer list and unregisters this listener. Enabling restores the
	 * saved list and re-registers only when not already listening, so repeated enables never add
	 * the listener twice.
	 */
	public void enableDropArea(boolean flag) {
		if (flag) {
			_target.setTransfer(transfers);
			if (!_isListening) {
				_target.addDropListener(this);
				_isListening = true;
			}

		} else {
			_target.setTransfer(new Transfer[] {});
			_target.removeDropListener(this);
			_isListening = false;
		}
	}
}
