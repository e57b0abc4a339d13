/*
 * Builds a header panel for an activity entry. The panel is a styled gradient area holding a
 * vertical stack of rows: title, entry title, updated-by, posted-by, assignee, due date, tags,
 * section, activity name and separator. Each row is built only when its bit is set in the header
 * style, and several also need data to be present. After the rows exist, each value label is
 * registered in the DisplayData result map through a ResultObject whose setDefaultValue writes
 * text into that label. The assignee and activity-name callbacks can fetch missing data in a
 * background Job, then update the label from a UIJob on the UI thread.
 */
package com.ibm.openactivities.client.common.components;

import com.ibm.openactivities.client.common.ActivityshelfPlugin;
import com.ibm.openactivities.client.common.ObjectHandlerDelegate;
import com.ibm.openactivities.client.common.dialog.DisplayData;
import com.ibm.openactivities.client.common.dialog.DlgConst;
import com.ibm.openactivities.client.common.dialog.ResultObject;
import com.ibm.openactivities.client.common.service.OAServiceManager;
import com.ibm.openactivities.client.common.util.DateHelper;
import com.ibm.openactivities.client.common.util.FontHelper;
import com.ibm.openactivities.client.common.util.Utilities;
import com.ibm.openactivities.data.AclEntry;
import com.ibm.openactivities.data.MemberProfile;
import com.ibm.openactivities.data.NodeSummary;
import com.ibm.rcp.swt.swidgets.SComposite;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.progress.UIJob;

public class CommonHeaderWGradient extends Composite {
	
	/**
	 * The value labels below stay null when their row is not built; the callbacks either check for
	 * a null label or return before touching it.
	 */
	private Label createdByNameLabel;
	private Label creationDateLabel;
	private DisplayData _displayData;
	
	/** Header style bits */
	private int _headerStyle;
	
	private Label _updatedByLabel;
	private Label _updatedByNameLabel;
	private Label _updatedByDateLabel;
	private Label _titleNameLabel;
	private Label assignToNameLabel;
	private Label dueDateNameLabel;
	private Label _tagsValueLabel;
	private Label _sectionLabel;
	private Label _titleLabel;
	private Label _activityNameLabel;
	/**
	 * Node being shown; it is null when the four-argument constructor is used. In that case the
	 * reply and updated-by checks in createInfoBar are bypassed, and no section row or
	 * preview-header content is added.
	 */
	private NodeSummary _nodeSummary;
	
	/**
	 * The fields are assigned before createLayout because createInfoBar reads the header style,
	 * display data and node summary while it decides which rows to build.
	 */
	public CommonHeaderWGradient(Composite parent, int style,
			DisplayData displayData, int headerStyle) {
		super(parent, style);
		_headerStyle = headerStyle;
		_displayData = displayData;
		createLayout(parent);
	}
	/**
	 * Same as the constructor above, but the node summary enables the section row, the reply and
	 * updated-by checks, and the preview-header additions.
	 */
	public CommonHeaderWGradient(Composite parent, int style,
			DisplayData displayData, int headerStyle,NodeSummary summary) {
		super(parent, style);
		_nodeSummary = summary;
		_headerStyle = headerStyle;
		_displayData = displayData;
		createLayout(parent);
	}

	
	private void createLayout(Composite parent){
		// FillLayout makes the single gradient area occupy the whole header.
		setLayout(new FillLayout());
		
		SComposite gradientArea = new SComposite(this, SWT.NONE);
		// In high-contrast mode the gradient styling is not applied, so the display's own colours
		// remain.
		if(!parent.getDisplay().getHighContrast()){
		ActivityshelfPlugin.getDefault().style( gradientArea,"ActivityGradientArea" );
		gradientArea.redraw();
		// INHERIT_DEFAULT makes the rows and labels take the styled background instead of painting
		// their own.
		gradientArea.setBackgroundMode(SWT.INHERIT_DEFAULT);
		}
		
		// There is one column, so each row composite created by createInfoBar stacks below the
		// previous one in creation order.
		GridLayout gl = new GridLayout(1, false);
		gl.horizontalSpacing = 2;
		gl.verticalSpacing = 2;
		gl.marginLeft = 0;
		gl.marginRight = 0;
		gl.marginTop = 0;
		gl.marginBottom = 0;	
		gradientArea.setLayout(gl);
		
		// The rows must exist before the callbacks below are registered. Each callback captures
		// the label reference passed in at registration, and a row that was not built passes null.
		createInfoBar(gradientArea);
		
		if(_displayData!=null){
		addLabelToResultMap(DlgConst.CREATEDBYLABELK, createdByNameLabel);
		addLabelToResultMap(DlgConst.CREATIONDATELABELK, creationDateLabel);
		addLabelToResultMap(DlgConst.UPDATEDBYNAME, _updatedByNameLabel);
		addLabelToResultMap(DlgConst.UPDATEDBYDATE, _updatedByDateLabel);
		addLabelToResultMap(DlgConst.ACTIVITYTITLE, _titleNameLabel);
		addAssignToResultMap(DlgConst.ASSIGNEDTO, assignToNameLabel);
		addDueDateLabelToResultMap(DlgConst.DUEDATEANDTIME, dueDateNameLabel);
		addLabelToResultMap(DlgConst.TAGSLABELK, _tagsValueLabel);
		addLabelToResultMap(DlgConst.SECTIONFIELDCONSTANT, _sectionLabel);
		addLabelToResultMap(DlgConst.TITLE, _titleLabel);
		addActivityNameToResultMap(DlgConst.ACTIVITYNAME, _activityNameLabel);
		
		
		}
		if (_displayData.getDefaultValues() != null) {
			_displayData.setDefaultValues(_displayData.getDefaultValues());
		}
	}
	
	/**
	 * Registers a callback for one key that writes its value into the label. The two title keys
	 * also switch the label to a large bold font. All text goes through replaceAll("&","&&")
	 * because an SWT Label treats a single ampersand as a mnemonic marker; for example, "R&D"
	 * becomes "R&&D" and displays as R&D.
	 */
	private void addLabelToResultMap(final String constant, final Label label) {
		_displayData.addToResultMap(constant, new ResultObject(constant) {

			public void setDefaultValue(Object obj) {
				if (obj != null && label != null) {
					if(constant.equals(DlgConst.ACTIVITYTITLE) || constant.equals(DlgConst.TITLE)){
						String string = (String) obj;
						label.setFont(FontHelper.getFont(FontHelper.FONT_STYLE_BOLD + FontHelper.FONT_SIZE_LARGE));
						label.setText(string.replaceAll("&", "&&"));
					}
					else if(constant.equals(DlgConst.SECTIONFIELDCONSTANT)){
						// Here the value is an array of NodeSummary. The label is filled only when
						// the node's parent is not the activity itself, and it shows the name of
						// the array entry whose UUID equals that parent UUID.
						if(! _nodeSummary.getActivityUuid().equals( _nodeSummary.getParentUuid())){
							if(_sectionLabel != null){
								String parentId = _nodeSummary.getParentUuid();
								NodeSummary[] objects = (NodeSummary[])obj;
								for (int i = 0; i < objects.length; i++) {
									if(parentId.equals(objects[i].getUuid())){
										_sectionLabel.setText(objects[i].getName().replaceAll("&", "&&") );																		
									}
								}
							}							
						}						
					}
					else{
					// Every other key carries a plain string.
					String string = (String) obj;
					label.setText(string.replaceAll("&", "&&"));
					}
				}
			}
			
		});
	}
	
	/**
     * Add to the result map
     */
	private void addAssignToResultMap(final String key, final Label label) {	
		// The ACL entries are read once, when the callback is registered, not each time it runs.
		final AclEntry[] aclEntries = (AclEntry[])_displayData.getDefaultValue(DlgConst.MEMBERLIST);
		_displayData.addToResultMap(key, new ResultObject(key) {
			public void setDefaultValue(Object obj) {
				if (obj != null && label != null) {					
						MemberProfile member = (MemberProfile) obj;
						// The member's email is the lookup key; the display name is used instead
						// when there is no email.
						String email = member.getEmail();
						if(email==null){
							email = member.getDisplayName();
						}
						final String memberEmail = email;
							// Matching tests whether each entry's email contains the key as a
							// substring. When several entries match, the last one's display name
							// wins because the loop never breaks.
							if(aclEntries !=null){
								for (int i = 0; i < aclEntries.length; i++) {
									if(aclEntries[i].getMemberProfile()!=null &&
										aclEntries[i].getMemberProfile().getEmail() !=null && 
										memberEmail != null &&
										aclEntries[i].getMemberProfile().getEmail().indexOf(memberEmail) > -1 &&
										aclEntries[i].getMemberProfile().getDisplayName()!=null){										
										label.setText(aclEntries[i].getMemberProfile().getDisplayName().replaceAll("&", "&&"));
									}	
								}								
							}
							else{
								// Without preloaded ACL entries, the raw key is shown at once and
								// a background Job fetches the activity's ACL entries. The label
								// update is handed to a UIJob because SWT widgets may only be
								// touched on the UI thread.
								label.setText(memberEmail.replaceAll("&", "&&"));
									Job job = new Job("Converting to Display Name") {										
											protected IStatus run(IProgressMonitor arg0) {
												final AclEntry[]  entries = OAServiceManager.getOAService().getACLEntries((String)_displayData.getDefaultValue(DlgConst.ACTIVITYIDK));
												new UIJob("Updating ui"){

													@Override
													public IStatus runInUIThread(
															IProgressMonitor m) {
														// The header may have been disposed while the fetch
														// ran, so the label is checked before it is written
														// and redrawn.
														if(!label.isDisposed()){
															if(entries!=null){
																for (int i = 0; i < entries.length; i++) {
																	if(entries[i].getMemberProfile()!=null &&
																			entries[i].getMemberProfile().getEmail() !=null && 
																			entries[i].getMemberProfile().getEmail().indexOf(memberEmail) > -1 &&
																			entries[i].getMemberProfile().getDisplayName()!=null){
																		label.setText(entries[i].getMemberProfile().getDisplayName().replaceAll("&", "&&"));
																	}
																}
															}
															label.redraw();
														}														
														return Status.OK_STATUS;
													}											
												}.schedule();
												return Status.OK_STATUS;
											}								    	
								    };
				                    job.schedule();								
							}
						
												
				}
			}
		});
	}
	
	/**
     * Add to the result map
     */
	private void addDueDateLabelToResultMap(String key, final Label label) {		 
		// Registers the due-date callback. The value is formatted relative to now in the medium
		// date format, and an overdue date is also shown in bold red.
		_displayData.addToResultMap(key, new ResultObject(key) {
			public void setDefaultValue(Object obj) {
				if (obj != null && label != null) {
					String string = (String) obj;
					if(DateHelper.isOverdue(string)){
						label.setFont(FontHelper.getFont(FontHelper.FONT_STYLE_BOLD ));
						label.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_RED));
						label.setText(DateHelper.formatToRelativeDate(string,
							DateHelper.dateFormatMed).replaceAll("&", "&&"));
					}
					else{
						label.setText(DateHelper.formatToRelativeDate(string,
							DateHelper.dateFormatMed).replaceAll("&", "&&"));						
					}
				}
			}
		});
	}
	
	/**
	 * Builds the rows in a fixed order into the one-column parent. Each row is a composite with a
	 * three-column GridLayout holding a caption and value labels. A row appears only when
	 * (_headerStyle & FLAG) == FLAG. For example, with SHOW_TITLE|SHOW_TAGS only the title row is
	 * built, plus the tags row if a tags value exists.
	 */
	private void createInfoBar(Composite parent) {
		if((_headerStyle & DlgConst.SHOW_TITLE) == DlgConst.SHOW_TITLE){
			Composite titleComp = new Composite(parent, SWT.NO_FOCUS);
			GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
			// The width hint gives the wrapping title label a width to wrap at, instead of growing
			// to the length of its text.
			data.widthHint = 500;
			titleComp.setLayoutData(data);	
	
			GridLayout layout = new GridLayout(3, false);
			layout.horizontalSpacing = 2;
			layout.verticalSpacing = 2;
			layout.marginWidth = 2;
			layout.marginHeight = 2;
			titleComp.setLayout(layout);
			_titleNameLabel = new Label(titleComp, SWT.WRAP);
			data = new GridData(SWT.LEFT, SWT.CENTER, true, false, 3, 1);	
			_titleNameLabel.setLayoutData(data);
		}
		// The entry-title row is left out for reply nodes.
		if((_nodeSummary ==null || !_nodeSummary.getType().equals("activities/reply")) && (_headerStyle & DlgConst.SHOW_ENTY_TITLE) == DlgConst.SHOW_ENTY_TITLE){
			Composite titleComp = new Composite(parent, SWT.NO_FOCUS);
			GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
			data.widthHint = 500;
			titleComp.setLayoutData(data);	
	
			GridLayout layout = new GridLayout(3, false);
			layout.horizontalSpacing = 2;
			layout.verticalSpacing = 2;
			layout.marginWidth = 2;
			layout.marginHeight = 2;
			titleComp.setLayout(layout);
			_titleLabel = new Label(titleComp, SWT.WRAP);
			data = new GridData(SWT.LEFT, SWT.CENTER, true, false, 3, 1);					
			_titleLabel.setLayoutData(data);
		}
		boolean updatedByEmpty = false;
    	// A last-modified record without a member profile hides the updated-by row.
    	if(_nodeSummary != null &&  _nodeSummary.getLastModified().getMemberProfile()== null){
    		updatedByEmpty = true;
    	}
    	if(! updatedByEmpty && (_headerStyle & DlgConst.SHOW_UPDATED) == DlgConst.SHOW_UPDATED){
			Composite updatedComp = new Composite(parent, SWT.NO_FOCUS);
			GridLayout layout = new GridLayout(3, false);
			layout.horizontalSpacing = 2;
			layout.verticalSpacing = 2;
			layout.marginWidth = 2;
			layout.marginHeight = 2;
			updatedComp.setLayout(layout);
			_updatedByLabel = new Label(updatedComp, SWT.NONE);
			_updatedByLabel.setText(ActivityshelfPlugin.getResourceString("str.ae.client.tab.view.header.updated.by") + " ");
			GridData data = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);	
			_updatedByLabel.setLayoutData(data);
			_updatedByNameLabel = new Label(updatedComp, SWT.NONE);
			data = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
			_updatedByNameLabel.setLayoutData(data);
			_updatedByDateLabel = new Label(updatedComp, SWT.NONE);
			data = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
			_updatedByDateLabel.setLayoutData(data);	
		}
		if((_headerStyle & DlgConst.SHOW_POSTED) == DlgConst.SHOW_POSTED){
			Composite postedComp = new Composite(parent, SWT.NO_FOCUS);
	
			GridLayout layout = new GridLayout(3, false);
			layout.horizontalSpacing = 2;
			layout.verticalSpacing = 2;
			layout.marginWidth = 2;
			layout.marginHeight = 2;
			postedComp.setLayout(layout);
			Label _createdByLabel = new Label(postedComp, SWT.NONE);
			_createdByLabel.setText(ActivityshelfPlugin.getResourceString("str.ae.client.tab.view.header.posted.by") + " ");
			_createdByLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
			createdByNameLabel = new Label(postedComp, SWT.NONE);
			GridData data2 = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
			createdByNameLabel.setLayoutData(data2);
			creationDateLabel = new Label(postedComp, SWT.NONE);
			data2 = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
			creationDateLabel.setLayoutData(data2);
		}
		
		// The assignee row is built only for a non-blank display name. Its text is set here and
		// may later be replaced by the result-map callback with a name found through the ACL
		// entries.
		MemberProfile assignToDefaultValues = (MemberProfile)_displayData.getDefaultValue(DlgConst.ASSIGNEDTO);
		String assignName =null;
		if(assignToDefaultValues!=null){
			assignName = assignToDefaultValues.getDisplayName();
		}
		
		if((_headerStyle & DlgConst.SHOW_ASSIGNED_TO) == DlgConst.SHOW_ASSIGNED_TO && 
				assignName !=null && !assignName.trim().equals("")){
			Composite assignedToComp = new Composite(parent, SWT.NO_FOCUS);
	
			GridLayout layout = new GridLayout(3, false);
			layout.horizontalSpacing = 2;
			layout.verticalSpacing = 2;
			layout.marginWidth = 2;
			layout.marginHeight = 2;
			assignedToComp.setLayout(layout);
			Label _linkLabel = new Label(assignedToComp, SWT.NONE);
			_linkLabel.setText(ActivityshelfPlugin.getResourceString("str.ae.client.tab.view.header.assigned.to") + " ");
			_linkLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
			assignToNameLabel = new Label(assignedToComp, SWT.WRAP);
			assignToNameLabel.setText(assignName);
			GridData data = new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1);				
			assignToNameLabel.setLayoutData(data);
		}
		
		if((_headerStyle & DlgConst.SHOW_DUE_DATE) == DlgConst.SHOW_DUE_DATE){
			// DUEDATEANDTIME is preferred and DUEDATEK is the fallback; only a non-blank value
			// builds the row. The label callback is registered under DUEDATEANDTIME only.
			String dueDateDefaultValues= (String)_displayData.getDefaultValue(DlgConst.DUEDATEANDTIME);
			if(dueDateDefaultValues==null){
				dueDateDefaultValues= (String)_displayData.getDefaultValue(DlgConst.DUEDATEK);
			}
			if(dueDateDefaultValues!=null && !dueDateDefaultValues.trim().equals("")){
				Composite linkComp = new Composite(parent, SWT.NO_FOCUS);
		
				GridLayout layout = new GridLayout(3, false);
				layout.horizontalSpacing = 2;
				layout.verticalSpacing = 2;
				layout.marginWidth = 2;
				layout.marginHeight = 2;
				linkComp.setLayout(layout);
				Label _linkLabel = new Label(linkComp, SWT.NONE);
				_linkLabel.setText(ActivityshelfPlugin.getResourceString("str.ae.client.tab.view.header.due"));
				_linkLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
				dueDateNameLabel = new Label(linkComp, SWT.NONE);				
				GridData data = new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1);				
				dueDateNameLabel.setLayoutData(data);
			}
		}	
		// The tags row needs a non-blank tags default value.
		boolean canShowTags = true;
		if(_displayData!= null){
			Object defaultValue = _displayData.getDefaultValue(DlgConst.TAGSLABELK); 
			if(defaultValue ==null){
				canShowTags = false;
			}else if(((String)defaultValue).trim().equals("")){
				canShowTags = false;
			}
		}
		if((_headerStyle & DlgConst.SHOW_TAGS) == DlgConst.SHOW_TAGS && canShowTags){
			Composite tagsComp = new Composite(parent, SWT.NO_FOCUS);
			GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
			data.widthHint = 400;
			tagsComp.setLayoutData(data);	
		
			GridLayout layout = new GridLayout(3, false);
			layout.horizontalSpacing = 2;
			layout.verticalSpacing = 2;
			layout.marginWidth = 2;
			layout.marginHeight = 2;
			tagsComp.setLayout(layout);
			Label _tagsLabel = new Label(tagsComp, SWT.NONE);
			_tagsLabel.setText(ActivityshelfPlugin.getResourceString("str.ae.client.dialog.tags.header") + " ");
			_tagsLabel.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1));
			_tagsValueLabel = new Label(tagsComp, SWT.WRAP);
			data = new GridData(SWT.LEFT, SWT.CENTER, true, false, 2, 1);				
			_tagsValueLabel.setLayoutData(data);
		}
		
		if((_headerStyle & DlgConst.SHOW_SECTION) == DlgConst.SHOW_SECTION){		
			boolean showLabel=false;
			// The section row appears only when the node's parent is not its activity and that
			// parent is found among the section nodes. For example, parent "s1" with sections [s1,
			// s2] shows the row, while a parent equal to the activity UUID does not.
			if(_nodeSummary!=null  && _displayData!=null){
				String activityUUId = _nodeSummary.getActivityUuid().trim();
				String parentUuid = _nodeSummary.getParentUuid();
				if(parentUuid!=null && !activityUUId.equals(parentUuid.trim())){
					String parentId = _nodeSummary.getParentUuid();
					NodeSummary[] objects = (NodeSummary[])_displayData.getDefaultValue(DlgConst.SECTIONFIELDCONSTANT);
					if(objects!=null){
						for (NodeSummary object : objects) {
								if(parentId.equals(object.getUuid())){
									showLabel=true;	
									break;
								}		
						}						
					}
				}
				
			}
			
			if(showLabel){
				Composite sectionComp = new Composite(parent, SWT.NO_FOCUS);
				GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
				data.widthHint = 500;				
				sectionComp.setLayoutData(data);				
				GridLayout layout = new GridLayout(3, false);
				layout.horizontalSpacing = 2;
				layout.verticalSpacing = 2;
				layout.marginWidth = 2;
				layout.marginHeight = 2;
				sectionComp.setLayout(layout);
				Label _sectionLabelTemp = new Label(sectionComp, SWT.NONE);
				_sectionLabelTemp.setText(ActivityshelfPlugin.getResourceString("str.ae.client.task.label.section") + " ");
				_sectionLabelTemp.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
				_sectionLabel = new Label(sectionComp, SWT.NONE);
				GridData sectionData = new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1);				
				_sectionLabel.setLayoutData(sectionData);
			}
		}
		if((_headerStyle & DlgConst.SHOW_ACTIVITY_NAME) == DlgConst.SHOW_ACTIVITY_NAME){		
				Composite actNameRow = new Composite(parent, SWT.NO_FOCUS);
				GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
				data.widthHint = 500;				
				actNameRow.setLayoutData(data);				
				GridLayout layout = new GridLayout(3, false);
				layout.horizontalSpacing = 2;
				layout.verticalSpacing = 2;
				layout.marginWidth = 2;
				layout.marginHeight = 2;
				actNameRow.setLayout(layout);
				Label _sectionLabelTemp = new Label(actNameRow, SWT.NONE);
				_sectionLabelTemp.setText(ActivityshelfPlugin.getResourceString("str.ae.client.from.activity") + " ");
				_sectionLabelTemp.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
				_activityNameLabel = new Label(actNameRow, SWT.NONE);
				GridData sectionData = new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1);				
				_activityNameLabel.setLayoutData(sectionData);
		}
		// Extra preview-header content from ObjectHandlerDelegate is appended before the optional
		// separator, so the separator stays last.
		if(_nodeSummary != null){
		ObjectHandlerDelegate.addToPreviewHeader(parent, _nodeSummary);
		}
		if((_headerStyle & DlgConst.SHOW_SEPARATOR) == DlgConst.SHOW_SEPARATOR){
			addSeparatorLine(parent);
		}
		
	}	
	
	/**
	 * Adds a horizontal separator across the full width, coloured with the system title-background
	 * colour.
	 */
	private void addSeparatorLine(Composite parent){
		final Label separatorLabel = new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL);
		GridData data = new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1);			
		separatorLabel.setLayoutData(data);	
		separatorLabel.setForeground(getDisplay().getSystemColor(SWT.COLOR_TITLE_BACKGROUND));
	}
	/**
	 * Registers the activity-name callback, which does nothing unless the activity-name row was
	 * built. A non-empty value is shown directly. Otherwise a background Job derives the name from
	 * the node summary with Utilities.getActivityName and sets it from a UIJob. The UIJob also
	 * re-lays out the row because the label's preferred width changes.
	 */
	private void addActivityNameToResultMap(String key, final Label label) {	
		_displayData.addToResultMap(key, new ResultObject(key) {
			public void setDefaultValue(Object obj) {
			final String actName=(String) obj;
				if( (_headerStyle & DlgConst.SHOW_ACTIVITY_NAME) != DlgConst.SHOW_ACTIVITY_NAME){
					return;
				}
				if(actName != null && !actName.equals("")){					
					label.setText(actName.replaceAll("&", "&&"));
				}
				else{
					Job job = new Job("Downloading Activity Name") {
						protected IStatus run(IProgressMonitor arg0) {
							final String name= Utilities.getActivityName(_nodeSummary);								
							new UIJob("Updating ui"){

								@Override
								public IStatus runInUIThread(
										IProgressMonitor m) {
									if(!label.isDisposed()){									
										label.setText(name.replaceAll("&", "&&"));
										label.getParent().layout();
									}														
									return Status.OK_STATUS;
								}											
							}.schedule();
							return Status.OK_STATUS;
						}								    	
				};
		                    job.schedule();
					
				}
			}
		});
		
	}
}
