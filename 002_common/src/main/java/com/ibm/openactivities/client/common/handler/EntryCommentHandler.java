/*
 * Builds and updates comment (reply) activity nodes from the values a comment dialog returns, and
 * supplies that dialog and the icons for such nodes. createActivityNode reads the message, the
 * privacy flag and the custom field entries from DisplayData, names the node after its parent
 * through getName, and sends it to the OA service. updateActivityNode fetches the stored node,
 * merges the submitted fields into it and saves it. Both methods use contentList and other state
 * inherited from EntryHandler and set it up again on each call. Errors are shown through UIJobs so
 * the dialogs open on the UI thread, and some failures reopen the edit dialog with the user's
 * data.
 */
package com.ibm.openactivities.client.common.handler;

import com.ibm.openactivities.client.common.ActivityshelfPlugin;
import com.ibm.openactivities.client.common.ObjectHandlerDelegate;
import com.ibm.openactivities.client.common.dialog.BaseDialog;
import com.ibm.openactivities.client.common.dialog.DisplayData;
import com.ibm.openactivities.client.common.dialog.DlgConst;
import com.ibm.openactivities.client.common.dialog.EntryCommentDialog;
import com.ibm.openactivities.client.common.dialog.EntryCommentDialogReadOnly;
import com.ibm.openactivities.client.common.dialog.EntryFieldDataObject;
import com.ibm.openactivities.client.common.service.OAServiceManager;
import com.ibm.openactivities.data.ActivityNode;
import com.ibm.openactivities.data.Field;
import com.ibm.openactivities.data.NodeSummary;
import com.ibm.openactivities.exception.ContentSizeLimitExceededException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.progress.UIJob;

/**
 * Handler for nodes of the reply type, layered on the generic entry handling in EntryHandler.
 */
public class EntryCommentHandler extends EntryHandler
{
  private static final String HANDLER_ID = "com.ibm.openactivities.client.entry.comment"; //$NON-NLS-1$
  private static final String ICON_ENTRY = "image.comment"; //$NON-NLS-1$
  private static final String ICON_COMMENT = "image.comments"; //$NON-NLS-1$
  /**
   * Node type given both to the handler and to every node that createActivityNode builds.
   */
  private static final String TYPE = "activities/reply"; //$NON-NLS-1$
  private static final String ICON_ACTIVITY = "image.activity"; //$NON-NLS-1$

  public EntryCommentHandler()
  {
    super();
    setType(TYPE);
    setTitle(ActivityshelfPlugin.getResourceString("str.ae.client.entry.comment")); //$NON-NLS-1$
    setIcon(ActivityshelfPlugin.getImage(ICON_COMMENT));
  }

  public BaseDialog getTool(boolean editable)
  {
    // Both dialogs get a null parent; only the editable one receives the inherited
    // positionIndicator.
    return editable ? new EntryCommentDialog(null, positionIndicator) : new EntryCommentDialogReadOnly(null);
  }

  public String createActivityNode(DisplayData data, String parentUuid, String activityUuid, boolean autoFollow)
  {
    // A fresh list on every call, so names recorded during an earlier creation do not carry over
    // into this one.
    nameConstantsAlreadyAdded = new ArrayList();
    Vector fieldObjects = new Vector();
    // Runs before addCustomFields, so the contentList size checked at the service call reflects
    // only this creation.
    initContentList();

    String name = getName(parentUuid);
    String description = (String) data.getResult(DlgConst.MESSAGEK);
    Boolean isPrivate = (Boolean) data.getResult(DlgConst.PRIVATEK);
    // Result keys with an underscore after the first character mark custom field entries; "a_1"
    // qualifies, while "_a" (underscore at index 0) and "message" do not. The value under such a
    // key must be an EntryFieldDataObject or the cast fails.
    for (Iterator i = data.getResultMap().keySet().iterator(); i.hasNext();)
    {
      String key = (String) i.next();
      if (key != null && key.indexOf("_") > 0) //$NON-NLS-1$
      {
        EntryFieldDataObject entryFieldDataObject = (EntryFieldDataObject) data.getResult(key);
        fieldObjects.addElement(entryFieldDataObject);
      }
    }

    // Orders the entries by EntryFieldDataObject's own ordering, so fields are added in that order
    // rather than the order the keys were iterated.
    Collections.sort(fieldObjects);

    ActivityNode activityNode = new ActivityNode();

    activityNode.setType(TYPE);
    if (parentUuid != null)
      activityNode.setParentUuid(parentUuid);
    if (activityUuid != null)
      activityNode.setActivityUuid(activityUuid.trim());

    activityNode.setName(name);
    activityNode.setDescription(description);
    activityNode.setDescriptionMimeType("text/html");
    // A missing privacy result counts as public.
    if (isPrivate != null)
    {
      activityNode.setPrivate(isPrivate.booleanValue());
    }
    else
    {
      activityNode.setPrivate(false);
    }
    addCustomFields(fieldObjects, activityNode);

    // Read back from the node after addCustomFields, so the required-field check uses the value
    // the node holds at this point.
    activityUuid = activityNode.getActivityUuid();
    if (activityUuid == null) // Activity UUID is a required field
    {
      // The error dialog is scheduled as a UIJob because this method may run off the UI thread.
      // The service is never called on this path and the edit dialog is reopened instead.
      new UIJob(ActivityshelfPlugin.getResourceString("str.ae.client.shelf.title")) { //$NON-NLS-1$
            public IStatus runInUIThread(IProgressMonitor monitor)
            {
              MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
                  ActivityshelfPlugin.getResourceString("str.ae.client.shelf.title"), //$NON-NLS-1$
                  ActivityshelfPlugin.getResourceString("str.ae.client.create.comment.error.message")); //$NON-NLS-1$
              return Status.OK_STATUS;
            }
          }.schedule();

      // Pop up dialog for user to enter the missing UUID
      ObjectHandlerDelegate.openObjectInEditDialog(activityNode, data);
      return null;
    }

    String result = null;
    try
    {
      // Uses the overload that also uploads content only when the field handling has queued some.
      if (contentList.size() > 0)
      {
        result = OAServiceManager.getOAService().createActivityNode(activityUuid, activityNode, contentList, autoFollow);
      }
      else
      {
        result = OAServiceManager.getOAService().createActivityNode(activityUuid, activityNode, autoFollow);
      }

    }
    catch (Exception ex)
    {
      // The exception is only logged here; result stays null, so the finally block shows the
      // generic error and reopens the edit dialog.
      ActivityshelfPlugin.getLogger().log(Level.SEVERE, "err.generic", ex); //$NON-NLS-1$
    }
    finally
    {
      if (result == null)
      {
        new UIJob(ActivityshelfPlugin.getResourceString("str.ae.client.shelf.title")) { //$NON-NLS-1$
              public IStatus runInUIThread(IProgressMonitor monitor)
              {
                MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
                    ActivityshelfPlugin.getResourceString("str.ae.client.shelf.title"), //$NON-NLS-1$
                    ActivityshelfPlugin.getResourceString("str.ae.client.create.comment.error.message")); //$NON-NLS-1$
                return Status.OK_STATUS;
              }
            }.schedule();

        ObjectHandlerDelegate.openObjectInEditDialog(activityNode, data);
      }
      else if (result == "UNSUPPORTED_MIME_TYPE") //$NON-NLS-1$
      //error that received on try to upload unsupported content type
      {
        // The service may return one of these marker strings in place of an identifier; each one
        // only shows a content rejection dialog and does not reopen the edit dialog. The name is
        // copied to a final local so the anonymous UIJob can use it.
        final String nodeName = activityNode.getName();
        new UIJob(ActivityshelfPlugin.getResourceString("str.ae.client.shelf.title")) { //$NON-NLS-1$
              public IStatus runInUIThread(IProgressMonitor monitor)
              {
                MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
                    ActivityshelfPlugin.getResourceString("str.error.content.rejected.title"), //$NON-NLS-1$
                    ActivityshelfPlugin.getResourceString("str.ae.client.err.unsupportedmime", nodeName)); //$NON-NLS-1$
                return Status.OK_STATUS;
              }
            }.schedule();
      }
      else if (result == "FILE_TOO_LARGE") //$NON-NLS-1$
      {
        final String nodeName = activityNode.getName();
        new UIJob(ActivityshelfPlugin.getResourceString("str.ae.client.shelf.title")) { //$NON-NLS-1$
              public IStatus runInUIThread(IProgressMonitor monitor)
              {
                MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
                    ActivityshelfPlugin.getResourceString("str.error.content.rejected.title"), //$NON-NLS-1$
                    ActivityshelfPlugin.getResourceString("str.ae.client.err.unsupportedmime.entry.filesize", nodeName)); //$NON-NLS-1$
                return Status.OK_STATUS;
              }
            }.schedule();
      }
      else if (result == "UNSUPPORTED_LOCAL_FILE") //$NON-NLS-1$
      //error that received on try to upload local content that is missing
      {
        final String nodeName = activityNode.getName();
        new UIJob(ActivityshelfPlugin.getResourceString("str.ae.client.shelf.title")) { //$NON-NLS-1$
              public IStatus runInUIThread(IProgressMonitor monitor)
              {
                MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
                    ActivityshelfPlugin.getResourceString("str.error.content.rejected.title"), //$NON-NLS-1$
                    ActivityshelfPlugin.getResourceString("str.error.file.upload.some.content.reject", nodeName)); //$NON-NLS-1$
                return Status.OK_STATUS;
              }
            }.schedule();
      }
    }
    // Reached for every result, including null and the marker strings, and the method returns the
    // activity UUID rather than the service's result.
    setNode(activityNode);

    return activityUuid;
  }

  /**
   * Works out the reply's title from the parent node's name. Any exception while fetching the
   * parent, including a null parent, is printed and leaves the name empty. For a prefix P, a
   * parent name that already begins with P in any letter case is returned unchanged, so replying
   * to a reply does not stack prefixes. Any other name is wrapped in the reply message resource.
   */
  private String getName(String parentUuid)
  {
    String originEntryName = null;
    try
    {
      ActivityNode parent = OAServiceManager.getOAService().getActivityNode(parentUuid);
      originEntryName = parent.getName();
    }
    catch (Exception e1)
    {
      e1.printStackTrace();
    }

    // The local first holds the prefix resource and later holds the finished name.
    String uuid = ActivityshelfPlugin.getResourceString("str.ae.client.reply.prefix"); //$NON-NLS-1$

    String name = originEntryName == null ? "" : originEntryName; //$NON-NLS-1$

    // need to prefix name if it doesnt already have the prefix
    if (name.toLowerCase().startsWith(uuid.toLowerCase()))
    {
      uuid = name;
    }
    else
    // add the name
    {
      uuid = ActivityshelfPlugin.getResourceString("str.ae.client.reply.message", name); //$NON-NLS-1$
    }
    return uuid;
  }

  /**
   * Does nothing when either argument is null. Unlike creation, the submitted fields are not
   * sorted here.
   */
  public void updateActivityNode(NodeSummary nodeSummary, DisplayData data)
  {
    if (data == null || nodeSummary == null)
    {
      return;
    }

    initContentList();

    List fieldObjects = new ArrayList();
    Vector newFieldObjects = new Vector();
    String description = (String) data.getResult(DlgConst.MESSAGEK);
    Boolean isPrivate = (Boolean) data.getResult(DlgConst.PRIVATEK);

    for (Iterator i = data.getResultMap().keySet().iterator(); i.hasNext();)
    {
      String key = (String) i.next();
      if (key != null && key.indexOf("_") > 0) //$NON-NLS-1$
      {
        EntryFieldDataObject entryFieldDataObject = (EntryFieldDataObject) data.getResult(key);
        fieldObjects.add(entryFieldDataObject);
      }
    }

    ActivityNode activityNode = null;
    try
    {
      // The stored node is fetched fresh, so the update is applied to the server's current field
      // set rather than to the summary.
      activityNode = OAServiceManager.getOAService().getActivityNode(nodeSummary.getUuid());
    }
    catch (Exception ex)
    {
      ActivityshelfPlugin.getLogger().log(Level.SEVERE, "err.generic", ex); //$NON-NLS-1$
    }
    finally
    {
      // If the fetch failed, the user's description and privacy choice are copied onto the summary
      // before the edit dialog is reopened with it. The return inside finally ends the method, and
      // the exception was already logged.
      if (activityNode == null)
      {
        nodeSummary.setDescription(description);
        if (isPrivate != null)
        {
          nodeSummary.setPrivate(isPrivate.booleanValue());
        }
        else
        {
          nodeSummary.setPrivate(false);
        }

        // report an error
        new UIJob(ActivityshelfPlugin.getResourceString("str.ae.client.shelf.title")) { //$NON-NLS-1$
              public IStatus runInUIThread(IProgressMonitor monitor)
              {
                MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
                    ActivityshelfPlugin.getResourceString("str.ae.client.shelf.title"), //$NON-NLS-1$
                    ActivityshelfPlugin.getResourceString("str.ae.client.update.comment.error.message")); //$NON-NLS-1$
                return Status.OK_STATUS;
              }
            }.schedule();

        // Pop up dialog for user to enter the missing UUID
        ObjectHandlerDelegate.openObjectInEditDialog(nodeSummary, data);
        return;
      }
    }

    // Runs on the node as fetched, before any field is changed; the _origionalFieldUuids it
    // prepares is compared with the submitted ids at the removal step below.
    resetOriginalFieldUuids(activityNode);

    activityNode.setDescription(description);
    activityNode.setDescriptionMimeType("text/html");
    if (isPrivate != null)
    {
      activityNode.setPrivate(isPrivate.booleanValue());
    }
    else
    {
      activityNode.setPrivate(false);
    }

    // Collects the ENTRYFIELDID of every submitted field; the ids left in it are passed to
    // removeFieldsDuringUpdate together with the original ids.
    Vector allnewCustUuids = new Vector();
    String tempNewUuid = null;

    // update existing fields; fields unknown to the node are collected to be added
    for (Iterator i = fieldObjects.iterator(); i.hasNext();)
    {
      EntryFieldDataObject fieldObject = (EntryFieldDataObject) i.next();
      tempNewUuid = (String) fieldObject.getValueFromMiscMap(DlgConst.ENTRYFIELDID);
      allnewCustUuids.addElement(tempNewUuid);

      // An id the node does not know is treated as a new field and added after this loop.
      Field field = activityNode.getField(tempNewUuid);
      if (field == null)
      {
        newFieldObjects.addElement(fieldObject);
      }
      else
      {
        updateCustomField(field, fieldObject, activityNode);

        // An existing file field that was given a non-blank value is taken out of allnewCustUuids.
        // Vector.remove drops only the first occurrence of that id.
        if (field.getType() == Field.FieldType.FILE)
        {
          String value = (String) fieldObject.getValue();
          if (value != null && !value.trim().equals("")) //$NON-NLS-1$
          {
            allnewCustUuids.remove(tempNewUuid);
          }
        }
      }
    }

    // now add new custom fields not in original field uuid list.
    addCustomFields(newFieldObjects, activityNode);

    // Each id in the list this returns is removed from the node before it is saved.
    List allfieldsToUpdate = removeFieldsDuringUpdate(_origionalFieldUuids, allnewCustUuids);
    if (allfieldsToUpdate != null && allfieldsToUpdate.size() > 0)
    {
      String curUuid = null;
      for (Iterator i = allfieldsToUpdate.iterator(); i.hasNext();)
      {
        curUuid = (String) i.next();
        activityNode.removeField(activityNode.getField(curUuid));
      }
    }

    try
    {
      // As at creation, the content-uploading overload is used only when content has been queued.
      if (contentList.size() > 0)
      {
        OAServiceManager.getOAService().updateActivityNode(activityNode, contentList);
      }
      else
      {
        OAServiceManager.getOAService().updateActivityNode(activityNode);
      }
    }
    catch(Exception ex)
    {
      // Check for 413 or 415 status code in exception message
      String message = ex.getMessage();
      // A message ending in an HTTP status of 413 (payload too large) or 415 (unsupported media
      // type) is reported as rejected content, without logging it or reopening the dialog. For
      // example, a message ending "... 415" takes this branch.
      if (message != null && (message.endsWith("413") || message.endsWith("415")))//$NON-NLS-1$ //$NON-NLS-2$
      {
        final String nodeName = nodeSummary.getName();
        new UIJob(ActivityshelfPlugin.getResourceString("str.ae.client.shelf.title")) { //$NON-NLS-1$
              public IStatus runInUIThread(IProgressMonitor monitor)
              {
                MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
                    ActivityshelfPlugin.getResourceString("str.error.content.rejected.title"), //$NON-NLS-1$
                    ActivityshelfPlugin.getResourceString("str.ae.client.err.unsupportedmime", nodeName)); //$NON-NLS-1$
                return Status.OK_STATUS;
              }
            }.schedule();
      }
      else if (ex.getCause() != null && ex.getCause() instanceof ContentSizeLimitExceededException)
      {
        // A size-limit cause gets the partial-rejection message, which names the node.
        final String nodeName = nodeSummary.getName();
        new UIJob(ActivityshelfPlugin.getResourceString("str.ae.client.shelf.title")) { //$NON-NLS-1$
              public IStatus runInUIThread(IProgressMonitor monitor)
              {
                MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
                    ActivityshelfPlugin.getResourceString("str.error.content.rejected.title"), //$NON-NLS-1$
                    ActivityshelfPlugin.getResourceString("str.error.file.upload.some.content.reject", nodeName)); //$NON-NLS-1$
                return Status.OK_STATUS;
              }
            }.schedule();
      }
      else
      {
        // Only the remaining failures are logged, and only these reopen the edit dialog, passing
        // the fetched node with the changes already applied to it.
        ActivityshelfPlugin.getLogger().log(Level.SEVERE, "err.generic", ex);//$NON-NLS-1$

        new UIJob(ActivityshelfPlugin.getResourceString("str.ae.client.shelf.title")) { //$NON-NLS-1$
              public IStatus runInUIThread(IProgressMonitor monitor)
              {
                MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
                    ActivityshelfPlugin.getResourceString("str.ae.client.shelf.title"), //$NON-NLS-1$
                    ActivityshelfPlugin.getResourceString("str.ae.client.update.comment.error.message")); //$NON-NLS-1$
                return Status.OK_STATUS;
              }
            }.schedule();

        ObjectHandlerDelegate.openObjectInEditDialog(activityNode, data);
      }
    }
  }

  public Image getIcon(NodeSummary node)
  {
    // Every comment node gets the same icon whatever its content.
    return ActivityshelfPlugin.getImage(ICON_COMMENT);
  }

  /**
   * The comment icon comes first, followed by the superclass's field icons; if the superclass
   * returns [a, b], the result is [comment, a, b]. When it returns null or an empty array, only
   * the comment icon is returned.
   */
  public Image[] getFieldIcons(NodeSummary nodeSummary)
  {
    Image icon = getIcon(nodeSummary);
    Image[] fieldIcons = super.getFieldIcons(nodeSummary);
    if (fieldIcons != null && fieldIcons.length > 0)
    {
      List iconList = new ArrayList();
      iconList.add(icon);
      for (int i = 0; i < fieldIcons.length; i++)
      {
        iconList.add(fieldIcons[i]);
      }

      return (Image[]) iconList.toArray(new Image[0]);
    }

    return new Image[] { icon };
  }
}
