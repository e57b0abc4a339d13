/*
 * Edits the tags of one or more nodes, with the constructor doing all the work: it merges the
 * nodes' tags into a default string, shows a TDialog and applies the edits only when the dialog
 * returns OK. When the user owns the first node, the whole result and node array go to
 * ObjectHandlerDelegate.updateTags. A contributor allowed to tag gets a diff of the old and new
 * tag strings from getTagsToAdd and getTagsToRemove. addTags and removeTags then send that diff to
 * the service in background jobs, for the first node only.
 */
package com.ibm.openactivities.client.common.dialog;

import com.ibm.openactivities.client.common.ActivityshelfPlugin;
import com.ibm.openactivities.client.common.ObjectHandlerDelegate;
import com.ibm.openactivities.client.common.components.ActivityPanel;
import com.ibm.openactivities.client.common.service.OAServiceManager;
import com.ibm.openactivities.client.common.util.Utilities;
import com.ibm.openactivities.data.NodeSummary;

import java.util.ArrayList;
import java.util.Vector;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

public class TagDialog
{

   DisplayData _data;
   DisplayData _result;
   /**
    * Activity id of the first node, set only when that node has a parent; TDialog uses it to limit
    * tag type-ahead to that activity's content.
    */
   String _UID;
   
   final static String ICON_ACTIVITY = "image.activity"; //$NON-NLS-1$
      
   public TagDialog(Shell shell,NodeSummary[] nSums) {
      // nSums must hold at least one node, because getData and the ownership check both read
      // nSums[0].
      _data = getData(nSums);
      if(nSums.length > 0 && nSums[0].getParentUuid() != null)
         _UID = nSums[0].getActivityUuid();

      TDialog dialog = new TDialog(shell, this._data);
      dialog.setIcon(ActivityshelfPlugin.getImage(ICON_ACTIVITY));
      // start shows the dialog and returns the edited data, which is read immediately below along
      // with the dialog's return code.
      this._result=dialog.start();
      
      String tags= (String)this._result.getResult(DlgConst.TAGSK);
      if(tags != null &&! tags.trim().equals("")) //$NON-NLS-1$
      {
         String[] tagsArray = Utilities.parseString(tags);
         
         for(String t:tagsArray)
         {
            // Each tag longer than 64 characters raises its own error dialog; this check only
            // shows the message, and the tags are passed on unchanged.
            if(t.length() > 64)
            {
               String title = ActivityshelfPlugin.getResourceString("str.ae.client.error.msg.tag"); //$NON-NLS-1$
               String msg = ActivityshelfPlugin.getResourceString("str.ae.client.error.msg.tag.length"); //$NON-NLS-1$
               MessageDialog.openError(shell, title, msg);
            }
         }
         
      }
      
      
      if (Utilities.isOwner(nSums[0])){
         //changes only for the owner
         if (dialog.getReturnCode() == Window.OK){
            ObjectHandlerDelegate.updateTags(_result,nSums);
         }
      } else
      {
         //changes only for contributor - not the owner 
         if (Utilities.canTag(nSums[0])){
            if (dialog.getReturnCode() == Window.OK){
               String nodeId = nSums[0].getUuid();
               String[] tagsToAdd = getTagsToAdd(this._data, this._result);
               String[] tagsToRemove = getTagsToRemove(this._data, this._result);
               if (nodeId != null && tagsToAdd != null)
                  addTags(nodeId, tagsToAdd);
               if (nodeId != null && tagsToRemove != null)
                  removeTags(nodeId, tagsToRemove);
            }
         }
      }
      
   }
   
   /**
    * Tags of later nodes are merged into the first node's through combineArraysNoDups, and entries
    * that are blank after trimming are dropped. The rest are joined by tagArrayToString into the
    * TAGSK default, which getTagsToAdd and getTagsToRemove later treat as the old state.
    */
   public DisplayData getData(NodeSummary[] nSums){
     String[] tagNames = nSums[0].getTagNames();
     for(int i = 1; i < nSums.length;i++)
     {
      tagNames = Utilities.combineArraysNoDups(tagNames, nSums[i].getTagNames());
     }
     
     
     Vector vTags = new Vector();
     for(int i = 0; i < tagNames.length;i++)
     {
        if(!tagNames[i].trim().equals(""))//$NON-NLS-1$
           vTags.addElement(tagNames[i]);
     }

     String[] arTags = new String[vTags.size()];
     for(int i = 0; i < vTags.size();i++)
     {
        arTags[i]= (String)vTags.elementAt(i);
     }

     DisplayData dlgData= new DisplayData();
      String str = Utilities.tagArrayToString(arTags);
      dlgData.setDefaultValue(DlgConst.TAGSK, str);
      return dlgData;
   }
   
   
   /**
    * An inner, non-static class, so it can read the outer _UID while building its area.
    */
   public class TDialog extends BaseDialog
   {
      public TDialog(Shell shell, DisplayData data) {
         super(shell,ActivityshelfPlugin.getResourceString("str.ae.client.dialog.tags"), data); //$NON-NLS-1$
      }
      @Override
      public void createCustomDialogArea(Composite c) {
         createTagInputArea(c);
         if(_UID != null)
         {
            // With an activity id, the type-ahead searches that activity's content; without one,
            // it searches activities by priority.
            _tagTypeAheadOptions.setExpandedActivityId(_UID);
            _tagTypeAheadOptions.setSearchScope(ActivityPanel.DisplayType.ACTIVITY_CONTENT.getDisplayName());  
         }
         else
         {
            _tagTypeAheadOptions.setSearchScope(ActivityPanel.DisplayType.ACTIVITIES_BY_PRIORITY.getDisplayName());
         }         
         setFocusField(_textTag);
      }
   }

   
   /**
    * 
    * @param oldData, DisplayData before changes to Tags
    * @param newData, Display data after changes to Tags
    */
   public String[] getTagsToRemove(DisplayData oldData, DisplayData newData){
      // Example: old "a,b,c" and new "b,d" split on commas into a,b,c and b,d. a and c are missing
      // from the new list, so both are returned. When the new list is empty, every old tag is
      // returned; when both strings yield null, the result is null.
      if (oldData != null && newData != null){
         String oldTagString = (String) oldData.getDefaultValue(DlgConst.TAGSK);
         String newTagString = (String) newData.getResult(DlgConst.TAGSK);
         ArrayList oldTagList = Utilities.stringToArrayList(oldTagString, ","); //$NON-NLS-1$
         ArrayList newTagList = Utilities.stringToArrayList(newTagString, ","); //$NON-NLS-1$
         ArrayList tagsToRemove = new ArrayList();
         if (oldTagList == null && newTagList == null)
            return null;
         if (oldTagList != null){
            if(newTagList == null || newTagList.size() == 0){
               //All tags are being removed
               tagsToRemove = oldTagList;
            } else {
               //Find the tags to be removed
               for (int i = 0; i < oldTagList.size(); i++){
                  if (!newTagList.contains(oldTagList.get(i)))
                     tagsToRemove.add(oldTagList.get(i));
               }
            }
         }
         String[]toRemove = Utilities.arrayListToStringArray(tagsToRemove);
         return toRemove;
      } else
         return null;
   }
   
   /**
    * 
    * @param oldData, DisplayData before changes to Tags
    * @param newData, Display data after changes to Tags
    */
   public String[] getTagsToAdd(DisplayData oldData, DisplayData newData){
      // Mirror of getTagsToRemove: with old a,b,c and new b,d, only d is returned, and when the
      // old list is empty every new tag is.
      if (oldData != null && newData != null){
         String oldTagString = (String) oldData.getDefaultValue(DlgConst.TAGSK);
         String newTagString = (String) newData.getResult(DlgConst.TAGSK);
         ArrayList oldTagList = Utilities.stringToArrayList(oldTagString, ","); //$NON-NLS-1$
         ArrayList newTagList = Utilities.stringToArrayList(newTagString, ","); //$NON-NLS-1$
         ArrayList tagsToAdd = new ArrayList();
         if (oldTagList == null && newTagList == null)
            return null;
         if (newTagList != null){
            if(oldTagList == null || oldTagList.size() == 0){
               //All tags are being added
               tagsToAdd = newTagList;
            } else {
               //Find the tags to be added
               for (int i = 0; i < newTagList.size(); i++){
                  if (!oldTagList.contains(newTagList.get(i)))
                     tagsToAdd.add(newTagList.get(i));
               }
            }
         }
         String[]toAdd = Utilities.arrayListToStringArray(tagsToAdd);
         return toAdd;
      } else
         return null;
   }
   
   /**
    * Returns without scheduling when there is no uuid or nothing to add. Otherwise the service
    * call runs in a job, which returns OK_STATUS after the call.
    */
   public void addTags(final String uuid, final String tags[]){
      if(tags == null || tags.length == 0 || uuid == null){
         return;
      }
      Job addTagsJob = new Job("OHD:addTags") //$NON-NLS-1$
      {
         @Override
         protected IStatus run(IProgressMonitor monitor)
         {
            OAServiceManager.getOAService().addTagsToNode(uuid, tags);
            return org.eclipse.core.runtime.Status.OK_STATUS;
         }
      };
      addTagsJob.schedule();
   }
   
   /**
    * Same pattern as addTags, with the same early return, but calls removeTagsFromNode instead.
    */
   public void removeTags(final String uuid, final String tags[]){
      if(tags == null || tags.length == 0 || uuid == null){
         return;
      }
      Job removeTagsJob = new Job("OHD:removeTags") //$NON-NLS-1$
      {
         @Override
         protected IStatus run(IProgressMonitor monitor)
         {
            OAServiceManager.getOAService().removeTagsFromNode(uuid, tags);
            return org.eclipse.core.runtime.Status.OK_STATUS;
         }
      };
      removeTagsJob.schedule();
   }
}
