/*
 * Adds people to an activity node's membership when text is dropped on it. handleDrop asks
 * getContactList for the mailto addresses in the text, then shows a confirmation dialog through a
 * UIJob and waits for the answer. If the user confirms, it merges the addresses into the node's
 * share list, keeps that in _displayData and passes it to the MembershipHelper.
 */
package com.ibm.openactivities.client.common.dnd;

import com.ibm.openactivities.client.common.ActivityshelfPlugin;
import com.ibm.openactivities.client.common.dialog.DisplayData;
import com.ibm.openactivities.client.common.dialog.DlgConst;
import com.ibm.openactivities.client.common.dialog.MembershipHelper;
import com.ibm.openactivities.client.common.events.AMObjectUIEvent;
import com.ibm.openactivities.client.common.util.JobStatus;
import com.ibm.openactivities.client.common.util.Utilities;
import com.ibm.openactivities.data.NodeSummary;

import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.progress.UIJob;

public class MembersDropHandler implements IObjectDropHandler
{
	private DisplayData _displayData = null;
	private MembershipHelper _helper = new MembershipHelper();
	
	public MembersDropHandler()
	{
		super();
	}
	
	/**
	 * Returns true only when the data is a String, the node is non-null, at least one address was
	 * parsed and the user confirmed. In every other case membership is left untouched.
	 */
	public boolean handleDrop(Object data, AMObjectUIEvent event, NodeSummary targetNode)
	{
		boolean done = false;
		
		Object normalizedData = null;
		if (data instanceof String)
		{
			String[] contactList = null;
			if (null != targetNode && null != (contactList = getContactList(data)))
			{
				final String actname = targetNode.getName();
				
				// The dialog has to run on the UI thread, so it runs in a UIJob. The user's answer
				// comes back as a Boolean inside a JobStatus.
				UIJob job =
				    new UIJob(ActivityshelfPlugin.getResourceString("str.ae.client.job.name.performingdrop"))
				    {
						public IStatus
				        runInUIThread(IProgressMonitor monitor)
				        {
							Display display = Display.getDefault();
							Shell shell = new Shell(display);
							boolean ret;
							try
							{
								ret = MessageDialog.openConfirm(shell, ActivityshelfPlugin.getResourceString("str.ae.client.dialog.confirmation"), ActivityshelfPlugin.getResourceString("str.ae.client.dialog.confirm.drop") + " " + actname);
							}
							finally
							{
								shell.dispose();
							}
							return new JobStatus(new Boolean(ret));
			
				        }
				    };
				job.schedule();
				try
				{
					// Blocks until the user answers, so the job's result can be read below.
					job.join();
				}
				catch (InterruptedException e)
				{
					Logger l = ActivityshelfPlugin.getLogger();
					if (l.isLoggable(Level.SEVERE))
					{
						l.log(Level.SEVERE, "err.generic", e);
					}
				}
				IStatus finalStatus = job.getResult();
				boolean confirm = false;
				// If the wait was interrupted, or the result is not a JobStatus holding a Boolean,
				// confirm stays false.
				if (finalStatus instanceof JobStatus)
				{
					Object outData = ((JobStatus)finalStatus).getData();
					if (outData instanceof Boolean)
					{
						confirm = ((Boolean)outData).booleanValue();
					}

				}
				if (confirm)
				{
					_displayData = _helper.getDisplayData(targetNode);
					String[] currentMembers = (String[])_displayData.getResult(DlgConst.SHAREWITHK);
					// Existing members are merged with the new addresses without duplicates. When
					// there are no current members, the new list is used on its own.
					if(currentMembers == null)
						_displayData.setValue(DlgConst.SHAREWITHK, contactList);
					else
					{

						String[] allMembers = Utilities.combineArraysNoDups(currentMembers, contactList);							
						_displayData.setValue(DlgConst.SHAREWITHK, allMembers);
					}
					_helper.updateMembership(targetNode, _displayData);
					done = true;
				}
			}
		}
		return(done);
	}

	public String[] getContactList(Object data)
	{
		String[] retVal = null;
		if (data instanceof String)
		{
			String list = (String) data;
			ArrayList<String> emails = null;
			try
			{
				String[] tokens = list.split(",");
				if (null != tokens)
				{
					for (String entry : tokens)
					{
						String temp = entry.trim().toLowerCase();
						String email = null;
						if (temp.startsWith("<a href") && temp.endsWith("</a>"))
						{
							StringTokenizer dropTokens = new StringTokenizer(entry, "<>\"'");
							while (dropTokens.hasMoreElements())
							{
								String dropToken = dropTokens.nextToken();
								if (dropToken.toLowerCase().startsWith("mailto:"))
								{
									email = dropToken.substring("mailto:".length());
									break;
								}
							}
							
							if (null != email)
							{
								if (null == emails)
								{
									emails = new ArrayList<String>();
								}
								emails.add(email);
							}
						}
					}
				}
			}
			catch(Throwable tag)
			{
				// A parse failure is logged, and any addresses collected before it are still
				// returned.
				logException(tag, "err.generic");
			}

			
			if (null != emails)
			{
				retVal = emails.toArray(new String[0]);
			}
		}
		return(retVal);
	}
	
	public boolean isTarget(Object draggedOver, NodeSummary targetNode)
	{
		return(true);
	}

	
	private static void logException(Throwable tag, String msgKey)
	{
		Logger l = ActivityshelfPlugin.getLogger();
	    Level lev = Level.SEVERE;
	    if (l.isLoggable(lev))
	    {
	        // A null or empty key falls back to err.generic.
	        l.log(lev, (null == msgKey || msgKey.length() <= 0)? "err.generic" : msgKey, tag);
	    }
	}
}
