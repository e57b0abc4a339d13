/*
 * Builds a shared SWT dialog for creating and editing activity items. Subclasses fill a
 * three-column grid through createCustomDialogArea by calling the create helpers here. Each helper
 * builds a labelled field and registers a ResultObject under a DlgConst key in the DisplayData
 * held in _dialogData; that object supplies validation, the field's value and how a default value
 * is loaded. okPressed, or getCompositeResults when embedded, asks the DisplayData to validate
 * every result and only then builds its results map. The same helpers can run inside a modal shell
 * (createDialogArea and open) or inside a caller's composite (getDialogAsComposite), so the show
 * and hide methods resize whichever container is active. A PermissionHelper taken from the
 * DisplayData sets field editability, and modify and key listeners set _modified so that Cancel
 * and Escape can ask before changes are dropped.
 */
package com.ibm.openactivities.client.common.dialog;

import com.ibm.openactivities.client.common.ActivityshelfPlugin;
import com.ibm.openactivities.client.common.components.CommonHeaderWGradient;
import com.ibm.openactivities.client.common.components.PrioritySelectionComposite;
import com.ibm.openactivities.client.common.components.PublicAccessComposite;
import com.ibm.openactivities.client.common.handler.ActivityHandler;
import com.ibm.openactivities.client.common.search.MemberSearchAdapter;
import com.ibm.openactivities.client.common.search.SearchRetrievalOptions;
import com.ibm.openactivities.client.common.search.TagSearchAdapter;
import com.ibm.openactivities.client.common.search.TypeAheadSearchControl;
import com.ibm.openactivities.client.common.service.OAServiceManager;
import com.ibm.openactivities.client.common.util.BorderHelper;
import com.ibm.openactivities.client.common.util.ConfirmationHelper;
import com.ibm.openactivities.client.common.util.DateHelper;
import com.ibm.openactivities.client.common.util.FontHelper;
import com.ibm.openactivities.client.common.util.LayoutHelper;
import com.ibm.openactivities.client.common.util.Utilities;
import com.ibm.openactivities.data.AclEntry;
import com.ibm.openactivities.data.MemberProfile;
import com.ibm.openactivities.data.NodeCollection;
import com.ibm.openactivities.data.NodeSummary;
import com.ibm.openactivities.data.helper.PermissionHelper;
import com.ibm.openactivities.util.MailUtils;
import com.ibm.rcp.rte.NavigationEvent;
import com.ibm.rcp.rte.NavigationEventListener;
import com.ibm.rcp.rte.RichTextEditor;
import com.ibm.rcp.rte.RichTextEditorFactory;
import com.ibm.rcp.ui.browser.launcher.BrowserLauncher;
import com.ibm.workplace.ui.widgets.datepicker.SDatePickerPopup;
import com.ibm.workplace.ui.widgets.events.DateChangedEvent;
import com.ibm.workplace.ui.widgets.events.IDateListener;

import java.io.File;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.internet.AddressException;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.accessibility.AccessibleAdapter;
import org.eclipse.swt.accessibility.AccessibleEvent;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.events.ExpansionAdapter;
import org.eclipse.ui.forms.events.ExpansionEvent;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.ExpandableComposite;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ImageHyperlink;
import org.w3c.dom.Attr;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class BaseDialog extends Dialog {

	/**
	 * Resource value read once when the class loads. createMessageInput, createRTEInputNoLabel and
	 * adjustLineSpacing each parse it as a pixel count for paragraph margins. When it is not a
	 * whole number they log the error and leave the margin style out, and a negative number also
	 * leaves it out.
	 */
	protected static String RTE_NEWLINE_SPACING = ActivityshelfPlugin.getResourceString("rte.newline.spacing");
	
	/**
	 * Title put on the shell by configureShell, so later changes through setTitle or
	 * setDialogTitle show only if they are made before the shell is configured.
	 */
	protected String _dialogTitle;
	protected Image _icon = null;
	
	/**
	 * Holds the ResultObject that every create helper registers, plus default values and results.
	 * It is public and setData replaces it, so it must be swapped before the widgets are built; a
	 * later swap leaves the new object without those result entries.
	 */
	public DisplayData _dialogData;
	protected Shell _shell;
	/**
	 * Set only by the constructors that take a title; confirmCancelPressed and
	 * saveChangesConfirmation refresh _shell from it when it is present.
	 */
	protected Dialog _dialog;
	protected Text _textActivityName;
	protected Text _textTag;
	protected Text _textActTag;
	protected Text _textDes;
	protected Text _textRd;
	protected Text _textOwn;
	protected Text _textShareWith;
	protected Text _textDue;
	protected Text _textTime;
	protected Text _textTask;
	protected Text _textFile;
	protected Text _textName;
	protected Text _textMsg;
	protected Text _textLink;
	protected Label _labelRd;
	protected Label _labelOwn;
	protected Browser _browser;
	protected RichTextEditor _rte = null;
	protected Button _privateCheckBox;
	protected Button _showDue;
	protected Label _hideDue;
	protected Composite _parent;
	protected Composite _compExisting;
	protected Composite _compNew;
	
	/**
	 * Stays null unless createOptionalDueDate allocates two slots, which createDueDate then fills
	 * with its label and date composite so that showDueDateTime can reveal both together.
	 */
	protected Control[] _dateTime = null;
	
	/**
	 * Null means no permission data: the style getters then hand out editable styles and the
	 * enable helpers leave controls as they are. It is read from _dialogData before any field is
	 * built.
	 */
	protected PermissionHelper _ph;
	protected BorderHelper _borderHelper;
	/**
	 * Multi-line styles handed out by getTextStyle; the read-only one goes to users who neither
	 * own nor may edit the node.
	 */
	protected int _textReadOnlyStyle = SWT.MULTI
		| SWT.V_SCROLL | SWT.WRAP | SWT.READ_ONLY;
	protected int _textStyle = SWT.MULTI
		| SWT.V_SCROLL | SWT.WRAP;
	/**
	 * Single-line styles; SWT.NONE gives an ordinary editable field and the read-only one blocks
	 * typing but keeps the text selectable.
	 */
	protected int _textSingleReadOnlyStyle = SWT.READ_ONLY;
	protected int _textSingleStyle = SWT.NONE;
	protected MemberSearchAdapter _adapter;
	private Combo _combo1;
	/**
	 * True while the new-activity area is shown. The NEWACTIVITYK result reports it, and the new
	 * area's name check applies only while it is true.
	 */
	private boolean _pickNew = true;
	private Text _textActivity;
	protected ConfirmationHelper _confirmHelper = new ConfirmationHelper(this.getShell());
	
	/**
	 * Set by the listeners that addWidgetListeners attaches whenever text is typed; cancel and
	 * Escape ask for confirmation only when it is true.
	 */
	protected boolean _modified = false;
	/**
	 * Extra shell style bits ORed in by open; 0 adds none, and a value set after open has no
	 * effect.
	 */
	private int _orientation = 0;
	/**
	 * Read by both getDialogAsComposite variants to drop the standard margins, so it must be set
	 * before either is called.
	 */
	private boolean _removeMargin = false;
	
	/**
	 * True once the dialog is built into a caller's composite; createMessageDisplayArea then
	 * leaves the browser without a border.
	 */
	protected boolean _isComposite = false;
	
	/**
	 * Field that receives focus, caret at the end, once defaults are in; createTaskInputArea
	 * chooses the task field.
	 */
	private Text _focusField;
	protected Link _addOptionsLink;
	Label _spacePriorityArea;
	/**
	 * Folder the file chooser showed last, reused as the starting folder for the next browse in
	 * this dialog.
	 */
	String filePathToRemember = null;
	/**
	 * One-shot flag read by the share-with default loader: while it is set, a default without an @
	 * sign is not shown, and the first default clears it either way.
	 */
	private boolean _fromSametime = false;
	Label _labelShareWith;
	TypeAheadSearchControl _memberTA;
	
	/**
	 * Editor source captured right after content is loaded; isRteDirty compares against it and the
	 * read-only message display returns its body.
	 */
	protected String _initialContent;
	/**
	 * Enabled state given to the add-owner button when createOptionalOwnerReader builds it;
	 * changing it later does not touch an existing button.
	 */
	private boolean _enableOwnersField = true;
	
	/**
	 * Disables the share, owner and reader fields as they are built and lets owner validation
	 * pass; it is set through disableMembershipOptions.
	 */
	private boolean _disableMembershipOptions = false;


	protected Label _spaceOwnRead;

	protected Button _optionOwn;
	protected Button _optionRead;
	
	protected Composite _optionOwnReadBar;
	
	/**
	 * Colour that setBackgroundColor spreads over every control in the embedded layouts.
	 */
	private Color _white = FontHelper.getColor(FontHelper.FONT_COLOR_WHITE);

	private CCombo _AssignToDoCombo;


	/**
	 * @param shell
	 */
	public BaseDialog(Shell shell) {
		// This form leaves _dialog null, so the confirm helpers keep whatever _shell
		// configureShell or setShell assigned.
		super(shell);
		// Starts with an empty DisplayData and the standard activity title from the resource
		// bundle.
		_dialogData = new DisplayData();
		_dialogTitle = ActivityshelfPlugin.getResourceString("str.ae.client.handler.activity.title");
	}
	
	/**
	 * @param shell
	 * @param title
	 * @param data
	 */
	public BaseDialog(Shell shell, String title,DisplayData data) {
		super(shell);
		_dialogTitle = title;
		// Keeps a reference the confirmation helpers use to fetch the current shell before showing
		// a prompt.
		_dialog = this;
		_dialogData = data;
	}

	/**
	 * @param shell
	 * @param title
	 */
	public BaseDialog(Shell shell, String title) {
		super(shell);
		_dialogTitle = title;
		_dialog = this;
		_dialogData = new DisplayData();
	}

	/**
	 * 
	 */
	public void init(){
		
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.window.Window#configureShell(org.eclipse.swt.widgets.Shell)
	 */
	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		
	    // A null title keeps whatever text the parent class put on the shell.
	    if(_dialogTitle != null){
			shell.setText(_dialogTitle);}
		
	    // The icon is passed through even when null, so with no icon set the shell shows none of
	    // its own.
	    shell.setImage(_icon);
	    
	    // The subclass hook runs after the title and icon are set, so an override can change
	    // either.
	    dialogConfigureShell(shell);
	    
	    // Stored before the Escape handler is added; validators use _shell as the parent of their
	    // error dialogs and the resize code sizes it.
	    _shell = shell;
	    
	    // Escape is routed to cancelPressed, so it goes through the same unsaved-changes prompt as
	    // the Cancel button.
	    confirmEscapeKey(_shell);

	}
	
	/**
	 * This is a hook method in place for adding further navigation constraints to configure
	 * shell.  For instance, you might want to remove the minimize/maximize buttons in the title
	 * bar.
	 * @param shell The shell displayed for the dialog.
	 */
	protected void dialogConfigureShell(Shell shell) {
		// do nothing in base dialog.  This is a hook for subclasses to override.
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		// The order of steps matters: permission data and the search adapter are needed while
		// fields are created, the border helper must exist before any field draws a border, and
		// defaults go in before the listeners are attached.
		Composite comp = (Composite) super.createDialogArea(parent);
		_parent = parent;
		
		// The style getters and enable helpers read _ph while the fields are created, so it is set
		// first; with no data it keeps its previous value.
		if(_dialogData != null){
			_ph = _dialogData.getPermissionHelper();}			
		
		
		// Sets _adapter, which the share, owner and reader type-ahead controls take when they are
		// constructed.
		createSearchAdapter();

		// Zero margins so the scrolled area fills the dialog area edge to edge.
		GridLayout outterLayout = new GridLayout(1,false);
		outterLayout.marginHeight = 0;
		outterLayout.marginWidth = 0;
		outterLayout.marginLeft = 0;
		outterLayout.marginRight = 0;
		comp.setLayout(outterLayout);

		// content
		final ScrolledComposite content = new ScrolledComposite(comp, SWT.H_SCROLL | SWT.V_SCROLL);
		// The scrolled composite grows with the dialog and scrolls its single child when the
		// dialog is smaller than the fields.
		content.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 1, 1));
		GridLayout contentLayout = new GridLayout(1, false);
		contentLayout.marginHeight = 0;
		contentLayout.marginWidth = 0;
		contentLayout.marginLeft = 0;
		contentLayout.marginRight = 0;
		content.setLayout(contentLayout);
		
	    final Composite c = new Composite(content, SWT.NONE);
	    c.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 1, 1));
	    
		// Three columns: each helper puts a label in the first and lets its field span the other
		// two, or spans all three for full-width rows such as separators.
		GridLayout layout = new GridLayout();
		layout.numColumns = 3;
		layout.verticalSpacing = 16;
		layout.marginLeft = LayoutHelper.Dialog_Margin_Left;
		layout.marginRight = LayoutHelper.Dialog_Margin_Right;
		layout.marginTop = LayoutHelper.Dialog_Margin_Top;
		layout.marginBottom = LayoutHelper.Dialog_Margin_Bottom;
		c.setLayout(layout);

		
		Display display = parent.getDisplay();
		Color borderColor = display.getSystemColor(LayoutHelper.Border_Color);
		// Shared border painter; every helper calls drawBorderFor on it, so it must exist before
		// createCustomDialogArea runs.
		_borderHelper = new BorderHelper(borderColor);
		
		// Subclasses add their rows here by calling the create helpers in display order.
		createCustomDialogArea(c);
		
		content.setContent(c);
		// The minimum size is measured after the content exists, so scrollbars appear once the
		// dialog shrinks below what the fields need.
		content.setMinSize(c.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		content.setExpandHorizontal(true);
		content.setExpandVertical(true);	
		
		// Defaults go in before focus so setFocusField can put the caret after any default text.
		setDefaults();
		setFocusField();
		
		// Listeners are attached last, so any text written while defaults are applied does not set
		// _modified.
		addWidgetListeners(c);
		
		return comp;
	}
	
	public void setDefaults(){
		// Hands the DisplayData's stored defaults back to its own setDefaultValues; when it has
		// none nothing happens.
		if (_dialogData.getDefaultValues() != null){
			_dialogData.setDefaultValues(_dialogData.getDefaultValues());
		}
	}
	
	@Override
	protected void okPressed(){
		
		// Unless suppressed, a dead server connection keeps the dialog open and nothing is
		// validated or saved.
		if (!_suppressActivitiesServiceCheck && ! Utilities.isServerConnectionLive()) return;
		
		// Each validator shows its own error dialog; a single failure keeps the dialog open with
		// the user's input intact.
		if(!_dialogData.validateAllResults()){
			return;
		}
		
		// Results are collected only after every field has passed validation.
		_dialogData.setResultsMap();

		super.okPressed();
	}

	@Override
	protected void cancelPressed() {
		
		if (this instanceof AddMembersDialog)
			super.cancelPressed();
		
		// Closing goes through the unsaved-changes prompt, which may save, discard, or leave the
		// dialog open.
		saveChangesConfirmation();

	}

	/*
	 * Extend the method from Window Class to change the dialog appearance
	 * set Shell Style
	 * set Blocking/non-blocking dialog
	 * @see org.eclipse.jface.window.Window#open()
	 */
	@Override
	public int open() {
		
		// Modal, resizable, with title bar and close box, plus any orientation bits from
		// setOrientation.
		setShellStyle(SWT.TITLE | SWT.CLOSE | SWT.RESIZE | SWT.APPLICATION_MODAL | SWT.BORDER | getOrientation());
				
		//set Blocking dialog
		setBlockOnOpen(true);
		
		// Blocking was just switched on, so this call returns only after the dialog closes and the
		// return code is final.
		int result = super.open();
	
		return result;
	}
	
	/*
	 * get the result returned from open
	 */
	public DisplayData start() {
		
		// Copies the Window return code onto the data so a caller gets both the field results and
		// how the dialog closed from one object.
		int result = open() ;
		
		_dialogData.setReturnCode(result);
		
		return _dialogData;
	}
	
	
	/**
	 * @param orientation
	 * @category orientation
	 * 
	 * Specify if this Dialog need to be orientation by SWT.LEFT_TO_RIGHT or SWT.RIGHT_TO_LEFT
	 * 
	 */
	public void setOrientation(int orientation) {
		// Read by open when the shell style is built, so it must be set before opening.
		_orientation = orientation;
	}
	
	/**
	 * @return orientation
	 * @category orientation
	 * 
	 * Get orientation,by default return 0, that means didnt specify 
	 * 
	 */
	public int getOrientation() {
		
		return _orientation; 
		
	}
	
	/**
	 * @param title
	 * @category title
	 * 
	 * Specify the dialog title
	 * 
	 */
	public void setDialogTitle(String title) {
		_dialogTitle = title;
	}
	
	/**
	 * @param dialogData
	 * @category data
	 * 
	 * Specify the dialog data to be represent
	 * 
	 */
	public void setData(DisplayData dialogData) {
		
		//display edit title for NewActivityDialog
		if (this instanceof NewActivityDialog) 
			setTitle(ActivityshelfPlugin.getResourceString("str.ae.client.handler.editactivity.title"));
		
		// Only the reference changes; fields already created keep their result entries in the old
		// DisplayData.
		_dialogData = dialogData;
	}	
	
	/**
	 * @param dialogData
	 * @category data
	 * 
	 * Specify the dialog data to be represent
	 * 
	 */
	public void setData(DisplayData dialogData,final boolean enabled) {
		
		//display new activity title for NewActivityDialog
		if (this instanceof NewActivityDialog) 
			setTitle(ActivityshelfPlugin.getResourceString("str.ae.client.new.activity"));
		
		_dialogData = dialogData;
	}	

	
	
	/**
	 * @param parent
	 * @category layout
	 * 
	 * Draw client dialog area
	 * 
	 */
	public void createCustomDialogArea(Composite parent){
	
	}
	
	/**
	 * @param parent
	 * @category layout
	 * 
	 * Draw Activity Name Area
	 * 
	 */
	public void createActivityArea(Composite parent) {
		// first label
		Label labelOne = new Label(parent, SWT.NONE);
		labelOne.setText(ActivityshelfPlugin.getResourceString("str.ae.client.dialog.activity"));
		labelOne.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 1, 1));

		// first entry field	
		int style = getSingleTextStyle();
		
		// The style follows the user's rights: read-only for anyone who neither owns nor may edit
		// the node, editable otherwise.
		_textActivityName = new Text(parent, style);		
		addCopyPasteListener(_textActivityName);
		GridData textData1 = new GridData(GridData.FILL, GridData.CENTER, true, false, 2, 1);
		textData1.widthHint = 400;
		// One text line plus three pixels, so the single-line field inside its painted border is
		// not clipped.
		textData1.heightHint = _textActivityName.getLineHeight() + 3;
		_textActivityName.setLayoutData(textData1);
		
		// Border is painted by the shared helper rather than the native text border.
		_borderHelper.drawBorderFor(_textActivityName);
		
		
		// Add Results
		ResultObject result = new ResultObject(DlgConst.ACTIVITYK) {
		
			@Override
			public boolean validateResult() {

				// Trimmed first, so a name made only of spaces fails and shows the activity name
				// error.
				String activityName = _textActivityName.getText().trim();
				if (activityName != null && !activityName.equals("")) {
					return true;
				} else {
					MessageDialog
							.openError(
									_shell,
									ActivityshelfPlugin
											.getResourceString("str.ae.client.validation.error"),
									ActivityshelfPlugin
											.getResourceString("str.ae.client.activity.name.error.msg"));
					return false;
				}
			
			}
		
			@Override
			public Object getObjectResult() {
				// Returns the text untrimmed; only validation trims it.
				return _textActivityName.getText();
			}
			
			@Override
			public void setDefaultValue(Object obj) {
				// A null default clears the field instead of leaving earlier text in place.
				if (obj != null){
					_textActivityName.setText((String)obj);
				}
				else{
					_textActivityName.setText("");
				}
			}			
		};	
		
		_dialogData.addToResultMap(DlgConst.ACTIVITYK, result);

	}
	
	/**
	 * @param parent
	 * @category layout
	 * 
	 * Draw pick one Activity Name Area, It contains two subtabs, 
	 * one is for picking one existing Activity Name and the other is about 
	 * using what you have picked to be a new Activity Name
	 * 
	 */
	public void createPickActivityArea(Composite parent) {
		
		// Both areas are built into the same parent: the existing-activity table starts visible
		// and the new-activity area starts hidden and excluded from layout, so the dialog opens on
		// the table.
		createPickExistingActivityArea(parent);
		createPickNewActivityArea(parent);
		
	
		// set pick new flag to false
		_pickNew = false;
		
	    // Add Results
		ResultObject result = new ResultObject(DlgConst.NEWACTIVITYK) {
		
			// Always valid; each area validates its own field depending on which one is showing.
			@Override
			public boolean validateResult() {
				return true;
			
			}
		
			@Override
			public Object getObjectResult() {
				// Tells the caller whether to create a new activity from the new area or use the
				// table selection.
				return new Boolean(_pickNew);
			}
			
			@Override
			public void setDefaultValue(Object obj) {
				if (obj != null){
					// A default that is not a Boolean is ignored and the current area keeps
					// showing.
					if(obj instanceof Boolean) {
						_pickNew = ((Boolean)obj).booleanValue();
						// Switches areas with resize false, so the shell keeps its current size.
						if (_pickNew) {
							// show new area
							switchComp(_compExisting, _compNew, false);
						} else {
							// show existing area
							switchComp(_compNew, _compExisting, false);
						}
					}
				}
			}			
		};	
		
		_dialogData.addToResultMap(DlgConst.NEWACTIVITYK, result);
	}
	
	/**
	 * @param parent
	 * @category layout
	 * 
	 * Draw  existing  Activity Name Area
	 * 
	 */
	private void createPickExistingActivityArea(Composite parent) {
		
		_compExisting = new Composite(parent, SWT.NONE);

		// set layout in parent shell
		GridLayout compLayout = new GridLayout();
		compLayout.numColumns = 3;
		compLayout.verticalSpacing = 16;
		compLayout.marginRight = 1;
		compLayout.marginBottom = 0;
		compLayout.marginHeight = 0;
		compLayout.marginWidth = 0;
		_compExisting.setLayout(compLayout);

		Label textLabel = new Label(_compExisting, SWT.NONE);
		textLabel.setFont(FontHelper.getFont(FontHelper.BOLD_BLACK));
		textLabel.setText(ActivityshelfPlugin.getResourceString("str.ae.client.dialog.addexistingactivity.title"));
		textLabel.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 3, 1));

		// Single selection only; each row carries its NodeSummary as item data for
		// getObjectResult.
		final Table _actTable = new Table(_compExisting, SWT.BORDER | SWT.SINGLE);
		GridData textData = new GridData(GridData.FILL, GridData.CENTER, true, false, 2, 1);
		textData.widthHint = 400;
		textData.heightHint = 100;
		_actTable.setLayoutData(textData);
		

		// button
		final Button button = new Button(_compExisting, SWT.PUSH);
		button.setText(ActivityshelfPlugin.getResourceString("str.ae.client.dialog.activitypick.new"));
		button.setLayoutData(new GridData(GridData.BEGINNING, SWT.TOP, false, false, 1, 1));
		// Switches to the new-activity area, resizes the shell to fit it and moves focus to the
		// activity name field.
		button.addSelectionListener(new SelectionListener(){

			public void widgetSelected(SelectionEvent e) {
				_pickNew = true;
				switchComp(_compExisting, _compNew, true);
				if(_textActivity!=null) {
					_textActivity.setFocus();
				}
			}

			public void widgetDefaultSelected(SelectionEvent e) {
				
			}});
		
		// Grabs extra vertical space so the table area stretches with the dialog.
		GridData layoutData = new GridData(GridData.FILL, SWT.TOP, false, true, 3, 1);
		_compExisting.setLayoutData(layoutData);
		
		// set visible
		_compExisting.setVisible(true);
		
	    // Add Results
		ResultObject result = new ResultObject("ACTIVITYPICK") {
		
			@Override
			public boolean validateResult() {
				// Checked only while this area is visible; when the new-activity area is showing
				// no row needs to be selected.
				if (_compExisting.isVisible()) {
					TableItem[] items = _actTable.getSelection();
					if (items == null || items.length == 0) {
						MessageDialog.openError(
								_shell,
								ActivityshelfPlugin
										.getResourceString("str.ae.client.dialog.no.selected.activity.title"),
								ActivityshelfPlugin
										.getResourceString("str.ae.client.dialog.no.selected.activity.title"));
						return false;
					}
				}
				return true;
			
			}
		
			@Override
			public Object getObjectResult() {
				
				// A disabled table gives null even if a row is selected.
				if(_actTable.isEnabled()){
					TableItem[] act = _actTable.getSelection();
					if(act != null && act.length > 0){
						// Returns the NodeSummary stored on the row, not the row's text.
						return act[0].getData();
					} 			
				}
					return null;			
			}
			
			@Override
			public void setDefaultValue(Object obj) {
				
				if (obj != null){
					// Anything other than a NodeSelector is ignored and the table stays as it is.
					if (obj instanceof NodeSelector){
						NodeSelector selector = (NodeSelector) obj;
					
						NodeSummary [] nodes = selector.getNodes();
						int index = selector.getIndex();
						
												
						String memberId = null;
						String userId = null;
						String exId = null;

						// The identity used for the permission checks comes from the membership
						// profile, with the service's member id and user identifier as fallbacks
						// when the profile or those fields are null.
						MemberProfile profile = OAServiceManager.getOAService().getMembershipProfile();

						if (profile != null) {
							memberId =  profile.getMemberId();
							userId =  profile.getEmail();
							exId = profile.getExId();
						}

						if (memberId == null) {
							memberId =  OAServiceManager.getOAService().getMemberId();
						}

						if (userId == null) {
							userId =  OAServiceManager.getOAService().getUserIdentifier();
						}
					
						// Only nodes the user may add children to get a row, but index counts
						// positions in the full array: with nodes A, B, C and index 1, if B is
						// filtered out then no row is selected.
						for(int i = 0; i<nodes.length; i++){	
						
							PermissionHelper ph = new PermissionHelper(
									memberId, userId, exId, nodes[i]);		

							if (ph.canAddChild()) {
								// Rows are appended, so each call adds to whatever rows the table
								// already holds.
								TableItem item = new TableItem(_actTable, 0);
								
								item.setData(nodes[i]);
								item.setText(nodes[i].getName());
								
								//init icon
								item.setImage(ActivityHandler.getStaticIcon(nodes[i]));
								
								if (i == index)
									_actTable.setSelection(item);		
							}						
						}
					}
				}
			}
		};	
		
		_dialogData.addToResultMap("ACTIVITYPICK", result);

	}

	/**
	 * @param parent
	 * @category layout
	 * 
	 * Draw new Activity Name Area
	 * 
	 */
	private void createPickNewActivityArea(Composite parent) {
		
		_compNew = new Composite(parent, SWT.NONE);

		// set layout in parent shell
		GridLayout compLayout = new GridLayout();
		compLayout.numColumns = 3;
		compLayout.verticalSpacing = 16;
		compLayout.marginRight = 1;
		compLayout.marginBottom = 3;
		compLayout.marginHeight = 0;
		compLayout.marginWidth = 0;
		_compNew.setLayout(compLayout);

		Label textLabel = new Label(_compNew, SWT.NONE);
		textLabel.setFont(FontHelper.getFont(FontHelper.BOLD_BLACK));
		textLabel.setText(ActivityshelfPlugin.getResourceString("str.ae.client.dialog.addnewactivity.title"));
		textLabel.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 3, 1));

		Label textLabel2 = new Label(_compNew, SWT.NONE);
		textLabel2.setText(ActivityshelfPlugin.getResourceString("str.ae.client.dialog.activity"));
		textLabel2.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 1, 1));

		
		// Uses the native border, unlike the other single-line fields whose border _borderHelper
		// paints.
		_textActivity = new Text(_compNew, SWT.BORDER | SWT.SINGLE);		
		addCopyPasteListener(_textActivity);
		GridData textData = new GridData(GridData.FILL, GridData.CENTER, true, false, 1, 1);
		textData.widthHint = 400;
		_textActivity.setLayoutData(textData);

		// button
		final Button button = new Button(_compNew, SWT.PUSH);
		button.setText(ActivityshelfPlugin.getResourceString("str.ae.client.dialog.activitypick.back"));

		// set up client dialog area
		if(OAServiceManager.getOAService().getServerDisplayEmail()) {
			shareWithAreaFromSametime(_compNew);
			createOptionalOwnerReader(_compNew);
		}

		createDescriptionArea(_compNew);
		
		//Activity Tags
		createActivityTagInputArea(_compNew);				
				

		// optional date and time
		createOptionalDueDate(_compNew);
		
		GridData layoutData = new GridData(GridData.FILL, GridData.CENTER, false, true, 3, 1);

		// Excluded from layout so the hidden area takes no space until switchComp brings it in.
		layoutData.exclude = true;
		_compNew.setLayoutData(layoutData);
		
		// set visible
		_compNew.setVisible(false);

		// The back button returns to the table and resizes the shell; focus moves to _combo1 only
		// when it is not null.
		button.addSelectionListener(new SelectionListener(){

			public void widgetSelected(SelectionEvent e) {
				_pickNew = false;
				switchComp(_compNew, _compExisting, true);
				if(_combo1!=null)
					_combo1.setFocus();
			}

			public void widgetDefaultSelected(SelectionEvent e) {
				
			}});
		
		// Add Results
		ResultObject result = new ResultObject(DlgConst.ACTIVITYK) {
		
			@Override
			public boolean validateResult() {

				// Not trimmed, so a name of spaces passes here, unlike createActivityArea which
				// trims before checking.
				String activityName = _textActivity.getText();
				
				//If new activity is displayed
				if( _pickNew && (activityName == null || activityName.equals(""))){
					MessageDialog
					.openError(
							_shell,
							ActivityshelfPlugin
									.getResourceString("str.ae.client.validation.error"),
							ActivityshelfPlugin
									.getResourceString("str.ae.client.activity.name.error.msg"));
	                
					return false;
				}
	               
				return true;		
			}
	       
			@Override
			public Object getObjectResult() {
				return _textActivity.getText();
			}
			
			@Override
			public void setDefaultValue(Object obj) {
				if (obj != null){
					// A null default leaves the field as it is.
					_textActivity.setText((String)obj);
				}
			}			
		};
				
		_dialogData.addToResultMap(DlgConst.ACTIVITYK, result);

	}
	
	/**
	 * @param parent
	 * @category layout
	 * 
	 * Draw share with Area in from Sametime
	 * 
	 */
	public void shareWithAreaFromSametime(Composite parent) {
		// The flag is raised before the field exists, so the first share-with default passed to
		// this area is filtered for an @ sign.
		_fromSametime = true;
		createShareWithArea(parent);
	}

	/**
	 * @param parent
	 * @category layout
	 * 
	 * Draw share with Area
	 * 
	 */
	public void createShareWithArea(Composite parent) {
		// Uses the standard share-with label from the resource bundle.
		createShareWithArea(parent, ActivityshelfPlugin.getResourceString("str.ae.client.dialog.share.with"));
	}
	
	/**
	 * @param parent
	 * @category layout
	 * 
	 * Draw share with Area
	 * @param labelLabel
	 * 
	 */
	public void createShareWithArea(Composite parent, String labelLabel) {
		
		// first label
		_labelShareWith = new Label(parent, SWT.NONE);
		_labelShareWith.setText(labelLabel);
		GridData labelData1 = new GridData(GridData.BEGINNING, SWT.TOP,false, false, 1, 1);
		_labelShareWith.setLayoutData(labelData1);

		// first entry field	
		int style = getSingleTextStyle();
		// Type-ahead over members in e-mail mode using _adapter, so createSearchAdapter must
		// already have run.
		_memberTA = new TypeAheadSearchControl(parent, style,_adapter,MemberSearchAdapter.EMAIL);
		_textShareWith = _memberTA.getControl();	
		addCopyPasteListener(_textShareWith);
		// A disabled field still registers its result and is still validated.
		if(this._disableMembershipOptions){
			_textShareWith.setEnabled(false);
		}

		GridData textData3 = new GridData(GridData.FILL, GridData.CENTER, true, false, 2, 1);
		textData3.widthHint = 400;
		textData3.heightHint = _textShareWith.getLineHeight() + 3;
		_textShareWith.setLayoutData(textData3);
		// Return stays with the type-ahead while its drop-down is open instead of reaching the
		// dialog's default button.
		this.addTextTraverse(_textShareWith, _memberTA);
		
		_borderHelper.drawBorderFor(_textShareWith);
		// Screen readers hear the add-authors prefix before the field's own accessible name.
		_textShareWith.getAccessible().addAccessibleListener(new AccessibleAdapter() {
			public void getName(AccessibleEvent accessibleEvent){
				//this is required for accessibility reasons
				String newName = ActivityshelfPlugin.getResourceString("str.ae.client.add.authors.screen.read") + accessibleEvent.result;
				accessibleEvent.result = newName;
			}
		});
		
		// Hides the vertical bar until the text grows past three lines.
		hideScrollBar(_textShareWith);

		// Add Results
		ResultObject result = new ResultObject(DlgConst.SHAREWITHK) {
		
			@Override
			public boolean validateResult() {
				
				String shareEmail = _textShareWith.getText();
				
				// Each comma-separated address is checked; an empty field passes.
				return validateEmailAddresses(shareEmail, ActivityshelfPlugin.getResourceString("str.ae.client.dialog.share.with"));
			}
	
			@Override
			public Object getObjectResult() {
				return _textShareWith.getText();
			}
			
			@Override
			public void setDefaultValue(Object obj) {
				if (obj != null){

					String shareEmail = (String) obj;
					
					// Filtered only once: after the first default the flag is cleared and later
					// defaults are shown as given.
					if(_fromSametime) {
						if(shareEmail.contains("@"))
							_textShareWith.setText(shareEmail);
						_fromSametime = false;
					} else {
						_textShareWith.setText(shareEmail);
					}
				}
			}
		};
		
		_dialogData.addToResultMap(DlgConst.SHAREWITHK, result);

				
	}
	
	/**
	 * @param parent
	 * @category layout
	 * 
	 * Draw Tags Input Area
	 * 
	 */
	public void createTagInputArea(Composite parent){	
		// first label
		Label labelOne = new Label(parent, SWT.NONE);
		labelOne.setText(ActivityshelfPlugin.getResourceString("str.ae.client.text.tags"));
		labelOne.setLayoutData(new GridData(GridData.BEGINNING, SWT.TOP, false, false, 1, 1));

		// first entry field
		int style = getTagsStyle();

		// Tag fields follow getTagsStyle, which looks at canEdit only, so ownership alone does not
		// make them editable.
		TypeAheadSearchControl textTagControl = new TypeAheadSearchControl(parent,style,TagSearchAdapter.getInstance(),TagSearchAdapter.TAGS);		
		// Kept for getTagTypeAheadOptions; when both tag areas are built, the one built later
		// supplies the options.
		_tagTypeAheadOptions = textTagControl.getDropDown().getSearchOptions();
		
		_textTag = textTagControl.getControl();		
		addCopyPasteListener(_textTag);
		GridData textData = new GridData(GridData.FILL, GridData.CENTER, true, false, 2, 1);
		textData.heightHint = _textTag.getLineHeight() + 3;
		textData.widthHint = 400;
		_textTag.setLayoutData(textData);
		this.addTextTraverse(_textTag, textTagControl);
		
		_borderHelper.drawBorderFor(_textTag);
		
		hideScrollBar(_textTag);
		
		ResultObject result = new ResultObject(DlgConst.TAGSK) {
		
		@Override
		public boolean validateResult() {
			String tags = _textTag.getText();
			if (tags != null && !tags.trim().equals("")) {
				// Split into single tags by Utilities.parseString before the length check.
				String[] tagArray = Utilities.parseString(tags);
				for (String tag : tagArray) {
					// One tag of 65 characters or more fails the whole field; 64 characters is
					// still allowed.
					if (tag.length() > 64) {
						MessageDialog.openError(
								_shell,
								ActivityshelfPlugin.getResourceString("str.ae.client.error.msg.tag"),
								ActivityshelfPlugin.getResourceString("str.ae.client.error.msg.tag.length"));
						return false;
					}
				}
			}
				// Empty or blank tag text is valid.
				return true;			
		}
		
		@Override
		public Object getObjectResult() {
			return _textTag.getText();
		}

		@Override
		public void setDefaultValue(Object obj) {
			if (obj != null){
				_textTag.setText((String)obj);
				// Recomputes the scrollbar state for the loaded text, since a modify-driven check
				// alone may not match the field's width estimate.
				initScrollBarHider(_textTag);
			}
		}			
	};
	
	_dialogData.addToResultMap(DlgConst.TAGSK, result);		
	}
	
	/**
	 * @param parent
	 * @category layout
	 * 
	 * Draw Activity Tags Input Area
	 * 
	 */
	public void createActivityTagInputArea(Composite parent){	
		// first label
		Label labelOne = new Label(parent, SWT.NONE);
		labelOne.setText(ActivityshelfPlugin.getResourceString("str.ae.client.text.activitytags"));

		
		labelOne.setLayoutData(new GridData(GridData.BEGINNING, SWT.TOP, false, false, 1, 1));	
		// first entry field
		int style = getTagsStyle();
		
		TypeAheadSearchControl textTagControl = new TypeAheadSearchControl(parent,style,TagSearchAdapter.getInstance(),TagSearchAdapter.TAGS);		
		// Overwrites the options stored by createTagInputArea when both tag areas are in one
		// dialog.
		_tagTypeAheadOptions = textTagControl.getDropDown().getSearchOptions();

		_textActTag = textTagControl.getControl();	
		addCopyPasteListener(_textActTag);
		GridData textData = new GridData(GridData.FILL, GridData.CENTER, true, false, 2, 1);
		textData.heightHint = _textActTag.getLineHeight() + 3;
		textData.widthHint = 400;
		_textActTag.setLayoutData(textData);
		this.addTextTraverse(_textActTag, textTagControl);
		
		_borderHelper.drawBorderFor(_textActTag);
		
		hideScrollBar(_textActTag);
		
		ResultObject result = new ResultObject(DlgConst.ACTTAGSK) {
		
		@Override
		public boolean validateResult() {
				// No per-tag length limit here, unlike createTagInputArea.
				return true;			
		}
		
		@Override
		public Object getObjectResult() {
			return _textActTag.getText();
		}

		@Override
		public void setDefaultValue(Object obj) {
			if (obj != null){
				_textActTag.setText((String)obj);
				initScrollBarHider(_textActTag);
			}
		}			
	};
	
	_dialogData.addToResultMap(DlgConst.ACTTAGSK, result);		
	}
	
	/**
	 * @param parent
	 * @category layout
	 * 
	 * Draw Task Input Area
	 * 
	 */
	public void createTaskInputArea(Composite parent) { 
		// first label
		Label labelTask = new Label(parent, SWT.NONE);
		labelTask.setText(ActivityshelfPlugin.getResourceString("str.ae.client.text.To.Do"));
		labelTask.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 1, 1));

		// first entry field	
		int style = getSingleTextStyle();
		
		_textTask = new Text(parent, style);		
		addCopyPasteListener(_textTask);
		GridData textData1;
		if(this instanceof ToDoDialogTwoPointO){
		 textData1 = new GridData(GridData.FILL, GridData.CENTER, true, false, 3, 1);
		}else{
		 textData1 = new GridData(GridData.FILL, GridData.CENTER, true, false, 2, 1);
		}
		textData1.widthHint = 400;
		textData1.heightHint = _textTask.getLineHeight() + 3;
		_textTask.setLayoutData(textData1);
		
		_borderHelper.drawBorderFor(_textTask);
		
		// The task field receives focus when the dialog opens.
		setFocusField(_textTask);
		
		// Disabled for users who neither own nor may edit the node; unchanged when there is no
		// permission data.
		enableMember(_textTask);
		
		// Add Results
		ResultObject result = new ResultObject(DlgConst.TASKK) {
		
			@Override
			public boolean validateResult() {

				String text = _textTask.getText();
				// Only an empty field fails; a title of spaces passes.
				if (text != null && !text.equals("")) {
					return true;
				} else {
					MessageDialog
							.openError(
									_shell,
									ActivityshelfPlugin
											.getResourceString("str.ae.client.text.task.error.msg.lbl"),
									ActivityshelfPlugin
											.getResourceString("str.ae.client.text.task.error.msg"));
					return false;
				}
			
			}
		
			@Override
			public Object getObjectResult() {
				return _textTask.getText();
			}
			
			@Override
			public void setDefaultValue(Object obj) {
				if (obj != null){
					_textTask.setText((String)obj);
				}
			}			
		};	
		
		_dialogData.addToResultMap(DlgConst.TASKK, result);
	}
	
	/**
	 * @return result
	 * @category accessor
	 * 
	 * Retrieve Task Name
	 * 
	 */
	public String getTaskTitle() {
		
		// Empty string until createTaskInputArea has built the field.
		String result = "";
		if(_textTask != null)
			result = _textTask.getText();
		return result;	
	}

	/**
	 * @param parent
	 * @category layout
	 * 
	 * Draw Description Area
	 * 
	 */
	public void createDescriptionArea(Composite parent) { 

		// first label
		Label labelTwo = new Label(parent, SWT.NONE);
		labelTwo.setText(ActivityshelfPlugin.getResourceString("str.ae.client.text.activity.goals"));
		labelTwo.setLayoutData(new GridData(GridData.BEGINNING, SWT.TOP, false, false, 1, 1));

		// first entry field	
		int style = getTextStyle();	
		_textDes = new Text(parent, style);		
		addCopyPasteListener(_textDes);
		GridData textData2 = new GridData(GridData.FILL, GridData.FILL, true, true, 2, 1);		
		// Four text lines tall by default, and the field grows with the dialog.
		textData2.heightHint = _textDes.getLineHeight() * 4;
		textData2.widthHint = 400;
		_textDes.setLayoutData(textData2);
		
		_borderHelper.drawBorderFor(_textDes);
		
		hideScrollBar(_textDes);

		
		// Add Results
		ResultObject result = new ResultObject(DlgConst.DESCRIPTIONK) {
		
			@Override
			public boolean validateResult() {
				return true;			
			}
		
			@Override
			public Object getObjectResult() {
				return _textDes.getText();
			}
			
			@Override
			public void setDefaultValue(Object obj) {
				if (obj != null){
					_textDes.setText((String)obj);
					initScrollBarHider(_textDes);
				}
			}			
		};	
		_dialogData.addToResultMap(DlgConst.DESCRIPTIONK, result);
	}
	
	/**
	 * @param parent
	 * @category layout
	 * 
	 * Draw Description Area
	 * 
	 */
	public void createDescriptionArea(Composite parent, String labelLabel) { 

		// first label
		Label labelTwo = new Label(parent, SWT.NONE);
		// Same field, key and result behaviour as the other createDescriptionArea, with the
		// caller's label text.
		labelTwo.setText(labelLabel);
		labelTwo.setLayoutData(new GridData(GridData.BEGINNING, SWT.TOP, false, false, 1, 1));

		// first entry field	
		int style = getTextStyle();	
		
		_textDes = new Text(parent, style);
		addCopyPasteListener(_textDes);
		GridData textData2 = new GridData(GridData.FILL, GridData.FILL, true, true, 2, 1);
		textData2.heightHint = _textDes.getLineHeight() * 4;
		textData2.widthHint = 400;
		_textDes.setLayoutData(textData2);
		_borderHelper.drawBorderFor(_textDes);
		
		hideScrollBar(_textDes);

		// Add Results
		ResultObject result = new ResultObject(DlgConst.DESCRIPTIONK) {
		
			@Override
			public boolean validateResult() {
				return true;			
			}
		
			@Override
			public Object getObjectResult() {
				return _textDes.getText();
			}
			
			@Override
			public void setDefaultValue(Object obj) {
				if (obj != null){
					_textDes.setText((String)obj);
					initScrollBarHider(_textDes);
				}
			}			
		};	
		_dialogData.addToResultMap(DlgConst.DESCRIPTIONK, result);
	}
	
	/**
	 * Tells the no-label description result whether the field holds real text or still shows the
	 * click-here placeholder.
	 */
	protected boolean saveDescriptionAreaText = false;
	
	/**
	 * @param parent
	 * @category layout
	 * 
	 * Draw Description Area
	 * 
	 */
	public void createDescriptionAreaNoLabel(Composite parent) { 

		//Draw line
		Label delimeter = new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL);
		// Separator spans all three columns above the unlabelled field.
		delimeter.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 3, 1));
		
		// first entry field	
		int style = getTextStyle();	
		_textDes = new Text(parent, style);
		addCopyPasteListener(_textDes);
		GridData data = new GridData(GridData.FILL, GridData.FILL, true, true, 3, 1);
		_textDes.setLayoutData(data);
		
		hideScrollBar(_textDes);

		// Add focus listener to cleanup default text
		final String clickHereString = ActivityshelfPlugin.getResourceString("str.ae.client.tab.click.here");
		// Placeholder shown until the field first gains focus or a default is loaded.
		_textDes.setText(clickHereString);
		
		final FocusListener focusListener;
		
		// Clears the placeholder on first focus and removes itself, so later focus keeps whatever
		// the user typed.
		focusListener = new FocusListener() {
			public void focusGained(FocusEvent e) {
				_textDes.setText("");
				saveDescriptionAreaText = true;
				_textDes.removeFocusListener(this);
			}
			public void focusLost(FocusEvent e) {
			}
		};
		
		_textDes.addFocusListener(focusListener);
		
		// Add Results
		ResultObject result = new ResultObject(DlgConst.DESCRIPTIONK) {
		
			@Override
			public boolean validateResult() {
				return true;			
			}
		
			@Override
			public Object getObjectResult() {
				// Returns an empty string while the placeholder is still showing, so the
				// placeholder is never saved.
				if(saveDescriptionAreaText)
					return _textDes.getText();
				return "";
			}
			
			@Override
			public void setDefaultValue(Object obj) {
				if (obj != null){
					_textDes.setText((String)obj);
					saveDescriptionAreaText = true;
					// A loaded default counts as content, so the clearing listener is dropped to
					// keep the text from being wiped on focus.
					_textDes.removeFocusListener(focusListener);
					initScrollBarHider(_textDes);
				} else {
					// A null default puts the placeholder text back.
					_textDes.setText(clickHereString);
				}
			}			
		};	
		_dialogData.addToResultMap(DlgConst.DESCRIPTIONK, result);
	}

	/**
	 * @param parent
	 * @param width horizontal indent of the text field
	 */
	public void createReadersArea(Composite parent, int width) { 
		
		// first label
		_labelRd = new Label(parent, SWT.NONE);
		_labelRd.setText(ActivityshelfPlugin.getResourceString("str.ae.client.text.readers"));
		GridData labelData1 = new GridData(GridData.BEGINNING, SWT.TOP,false, false, 1, 1);
		_labelRd.setLayoutData(labelData1);

		// entry field		
		int style3 = getSingleTextStyle();		
		TypeAheadSearchControl textRdControl = new TypeAheadSearchControl(parent, style3,_adapter,MemberSearchAdapter.EMAIL);
		_textRd = textRdControl.getControl();
		addCopyPasteListener(_textRd);
		if(this._disableMembershipOptions) {
			_textRd.setEnabled(false);
		}
		GridData textData2 = new GridData(GridData.FILL, GridData.CENTER, true, false, 2, 1);
		textData2.heightHint = _textRd.getLineHeight() + 3;
		textData2.widthHint = 400;
		// Indent given by the caller, 0 for the plain areas and 10 or 12 in the expandable
		// membership areas.
		textData2.horizontalIndent = width;
		_textRd.setLayoutData(textData2);	
		this.addTextTraverse(_textRd, textRdControl);
		
		_borderHelper.drawBorderFor(_textRd);	
		_textRd.getAccessible().addAccessibleListener(new AccessibleAdapter() {
			public void getName(AccessibleEvent accessibleEvent){
				//this is required for accessibility reasons
				String newName = ActivityshelfPlugin.getResourceString("str.ae.client.dialog.addreader") + accessibleEvent.result;
				accessibleEvent.result = newName;
			}
		});
		
		hideScrollBar(_textRd);
		
		// Add Results
		ResultObject result = new ResultObject(DlgConst.READERSK) {
		
			@Override
			public boolean validateResult() {

				String text = _textRd.getText();

					// Blank entries between commas are skipped; an empty field is valid.
					return validateEmailAddresses(text, ActivityshelfPlugin.getResourceString("str.ae.client.text.readers"));							 	
			}
		
			@Override
			public Object getObjectResult() {
				return _textRd.getText();
			}
			
			@Override
			public void setDefaultValue(Object obj) {
				// Null and empty defaults are both ignored, so the readers row stays hidden when
				// there are no readers.
				if (obj != null && ((String)obj).length() > 0){
					// A non-empty default reveals the readers row through showOwnerReader, which
					// returns at once when the optional buttons were not built.
					_textRd.setText((String)obj);
					initScrollBarHider(_textRd);
					
					// show the readers field
					showOwnerReader(_optionRead, _textOwn, _labelRd, _textRd);
				}
			}			
		};	
		_dialogData.addToResultMap(DlgConst.READERSK, result);
	}
	
	/**
	 * Builds the owners label, its type-ahead field and the OWNERSK result; width is the field's
	 * horizontal indent.
	 */
	public void createOwnersArea(Composite parent, int width) { 
		
		// first label
		_labelOwn = new Label(parent, SWT.NONE);
		_labelOwn.setText(ActivityshelfPlugin.getResourceString("str.ae.client.text.owners"));
		GridData labelData1 = new GridData(GridData.BEGINNING, SWT.TOP,false, false, 1, 1);

		_labelOwn.setLayoutData(labelData1);

		// entry field		
	
		int style3 = getSingleTextStyle();
		
		TypeAheadSearchControl textOwnControl = new TypeAheadSearchControl(parent, style3,_adapter,MemberSearchAdapter.EMAIL);
		_textOwn = textOwnControl.getControl();
		
		
		addCopyPasteListener(_textOwn);
		if(this._disableMembershipOptions) {
			_textOwn.setEnabled(false);
		}
		GridData textData2 = new GridData(GridData.FILL, GridData.CENTER, true, false, 2, 1);
		textData2.heightHint = _textOwn.getLineHeight() + 3;
		textData2.widthHint = 400;
		textData2.horizontalIndent = width;
		_textOwn.setLayoutData(textData2);
		this.addTextTraverse(_textOwn, textOwnControl);
		
		_borderHelper.drawBorderFor(_textOwn);	
		_textOwn.getAccessible().addAccessibleListener(new AccessibleAdapter() {
			public void getName(AccessibleEvent accessibleEvent){
				//this is required for accessibility reasons
				String newName = ActivityshelfPlugin.getResourceString("str.ae.client.dialog.addowner") + accessibleEvent.result;
				accessibleEvent.result = newName;
			}
		});
		
		hideScrollBar(_textOwn);
		
		// Add Results
		ResultObject result = new ResultObject(DlgConst.OWNERSK) {
		
			@Override
			public boolean validateResult() {
			
				// With membership options disabled the owners field is not checked at all.
				if(_disableMembershipOptions){
					return true;
				}

				
				String text = _textOwn.getText();
				
				boolean result = true;
				
				// Invalid addresses are reported first, and the removed-owner check still runs
				// afterwards.
				if (!validateEmailAddresses(text, ActivityshelfPlugin.getResourceString("str.ae.client.text.owners"))) {
					result = false;
				}
				// If the original owner is missing, it is put back at the front and validation
				// fails: with original owner O and field text R, the field becomes "O, R" for the
				// user to review.
				if( ownerIsRemoved( text )) {
					_textOwn.setText(_dialogData.getNodeOwnerEmail( null) + ", " + text);
					result = false;
				}
			
				return result;
			}
		
			@Override
			public Object getObjectResult() {
				return _textOwn.getText();
			}
			
			@Override
			public void setDefaultValue(Object obj) {
				// Any non-null default, even an empty string, reveals the owners row, unlike the
				// readers field.
				if (obj != null){
					_textOwn.setText((String)obj);
					initScrollBarHider(_textOwn);
					
					// show the owners field
					showOwnerReader(_optionOwn, _textRd, _labelOwn, _textOwn);
				}
			}			
		};	
		_dialogData.addToResultMap(DlgConst.OWNERSK, result);
	}
	
	public void createAddMembersLabel(Composite parent) { 
		Label labelFour = new Label(parent, SWT.NONE);
		labelFour.setText(ActivityshelfPlugin.getResourceString("str.ae.client.dialog.add.members"));
		labelFour.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 3, 1));
	}

	/**
	 * Create optional add owner and add reader buttons that show the
	 * owner and reader text fields when clicked.
	 * 
	 * @param parent
	 */
	public void createOptionalOwnerReader(Composite parent) { 
		
		// Invisible spacer in column 1 keeps the button bar under the fields.
		_spaceOwnRead = new Label(parent, SWT.NONE);
		GridData data = new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 1, 1);
		_spaceOwnRead.setLayoutData(data);
		_spaceOwnRead.setVisible(false);
	
		_optionOwnReadBar = new Composite(parent, SWT.NONE);
		data = new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 2, 1);
		_optionOwnReadBar.setLayoutData(data);
		
		RowLayout grpLayout = new RowLayout();
		grpLayout.marginLeft = 0;
		_optionOwnReadBar.setLayout(grpLayout);
		
		_optionOwn = new Button(_optionOwnReadBar, SWT.PUSH);
		_optionOwn.setText(ActivityshelfPlugin.getResourceString("str.ae.client.dialog.addowner"));
		RowData rd = new RowData();
		_optionOwn.setLayoutData(rd);
		// The add-owner button is enabled or disabled per enableOwnerField; the add-reader button
		// is always enabled.
		_optionOwn.setEnabled(_enableOwnersField);
		
		_optionRead = new Button(_optionOwnReadBar, SWT.PUSH);
		_optionRead.setText(ActivityshelfPlugin.getResourceString("str.ae.client.dialog.addreader"));
		rd = new RowData();
		_optionRead.setLayoutData(rd);

		// Both fields are created with no indent, then hidden and excluded until a button reveals
		// them.
		createOwnersArea(parent, 0);
		createReadersArea(parent, 0);

		_labelOwn.setVisible(false);
		((GridData)_labelOwn.getLayoutData()).exclude = true;
		_textOwn.setVisible(false);
		((GridData)_textOwn.getLayoutData()).exclude = true;
		_labelRd.setVisible(false);
		((GridData)_labelRd.getLayoutData()).exclude = true;
		_textRd.setVisible(false);
		((GridData)_textRd.getLayoutData()).exclude = true;
		
		_optionOwn.addSelectionListener(new SelectionListener() {

					public void widgetSelected(SelectionEvent e) {
						
						showOwnerReader(_optionOwn, _textRd, _labelOwn, _textOwn);

						// Embedded mode resizes the composite; a standalone dialog resizes and
						// repaints its shell to fit the new row.
						if (_dialogAsComposite != null) {
							Point size = _dialogAsComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
							_dialogAsComposite.setSize(size);
							_dialogAsComposite.redraw();
						} else {
							Point size = _shell.computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
							_shell.setSize(size);
							_shell.layout();
							_shell.redraw();
							_shell.update();
						}

						if (_textOwn != null)
							_textOwn.setFocus();
						
					}

					public void widgetDefaultSelected(SelectionEvent e) {
					}
				});

		_optionRead.addSelectionListener(new SelectionListener() {

					public void widgetSelected(SelectionEvent e) {
						
						showOwnerReader(_optionRead, _textOwn, _labelRd, _textRd);
												
						if (_dialogAsComposite != null) {
							Point size = _dialogAsComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
							_dialogAsComposite.setSize(size);
							_dialogAsComposite.redraw();
						} else {
							Point size = _shell.computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
							_shell.setSize(size);
							_shell.layout();
							_shell.getShell().redraw();
							_shell.getShell().update();
						}

						if (_textRd != null)
							_textRd.setFocus();
					}

					public void widgetDefaultSelected(SelectionEvent e) {
					}
				});
		
	}

	/**
	 * @param optionToShow button to hide
	 * @param otherOption text field of the other option
	 * @param other label to show
	 * @param show text field to show
	 */
	private void showOwnerReader(Button optionToShow,
			Text otherOption, Label other, Text show) {
		
		// Nothing to do when the optional button bar was never built.
		if (optionToShow == null)
			return;
		
		// Hides and excludes the clicked button so the bar shrinks to the other one.
		optionToShow.setVisible(false);
		((RowData)optionToShow.getLayoutData()).exclude = true;

		// When the other field is already showing, both buttons are gone, so the empty bar and its
		// spacer are removed as well.
		if(otherOption.isVisible()) {
			_spaceOwnRead.setVisible(false);
			((GridData)_spaceOwnRead.getLayoutData()).exclude = true;
			_optionOwnReadBar.setVisible(false);
			((GridData)_optionOwnReadBar.getLayoutData()).exclude = true;			
		}

		other.setVisible(true);
		((GridData)other.getLayoutData()).exclude = false;

		show.setVisible(true);
		((GridData)show.getLayoutData()).exclude = false;	
	}

	/**
	 * Create a combined field area for owner and reader.  Each owner contains a label
	 * and text field.
	 * 
	 * @param parent
	 */
	public void createOwnerAndReaderCombinedOption(Composite parent) {
		
		// Same fields as createOptionalOwnerReader but with no buttons; showOwnerAndReader and
		// hideOwnerAndReader toggle both together.
		createOwnersArea(parent, 0);
		createReadersArea(parent, 0);
		
		_labelOwn.setVisible(false);
		((GridData)_labelOwn.getLayoutData()).exclude = true;
		_textOwn.setVisible(false);
		((GridData)_textOwn.getLayoutData()).exclude = true;
		_labelRd.setVisible(false);
		((GridData)_labelRd.getLayoutData()).exclude = true;
		_textRd.setVisible(false);
		((GridData)_textRd.getLayoutData()).exclude = true;
	}

	/**
	 * Show the combined owner and reader fields.
	 */
	public void showOwnerAndReader() {
		
		// The show-more link is hidden once the fields are shown.
		if(_addOptionsLink != null) {
			_addOptionsLink.setVisible(false);
			((GridData)_addOptionsLink.getLayoutData()).exclude = true;			
		}

		_labelOwn.setVisible(true);
		((GridData)_labelOwn.getLayoutData()).exclude = false;

		_labelRd.setVisible(true);
		((GridData)_labelRd.getLayoutData()).exclude = false;

		_textOwn.setVisible(true);
		((GridData)_textOwn.getLayoutData()).exclude = false;	
		// Border painting follows visibility, so no border is drawn around a hidden field.
		_borderHelper.drawBorderFor(_textOwn);
		
		_textRd.setVisible(true);
		((GridData)_textRd.getLayoutData()).exclude = false;			
		_borderHelper.drawBorderFor(_textRd);

		// Only an embedded composite is resized here; in a shell the caller, such as the show-more
		// link listener, resizes it.
		if (_dialogAsComposite != null) {
			Point size = _dialogAsComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
			_dialogAsComposite.setSize(size);
			_dialogAsComposite.redraw();
		} 		
	}

	/**
	 * Hide the combined owner and reader fields.
	 */
	public void hideOwnerAndReader() {
		
		_labelOwn.setVisible(false);
		((GridData)_labelOwn.getLayoutData()).exclude = true;

		_labelRd.setVisible(false);
		((GridData)_labelRd.getLayoutData()).exclude = true;

		_textOwn.setVisible(false);
		((GridData)_textOwn.getLayoutData()).exclude = true;	
		// Turns off border painting for the hidden field so no outline is left behind.
		_borderHelper.doNotDrawBorderFor(_textOwn);
		
		_textRd.setVisible(false);
		((GridData)_textRd.getLayoutData()).exclude = true;			
		_borderHelper.doNotDrawBorderFor(_textRd);

		// Embedded mode only, with a fresh layout so the freed rows collapse.
		if (_dialogAsComposite != null) {
			Point size = _dialogAsComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
			_dialogAsComposite.setSize(size);
			_dialogAsComposite.update();
			_dialogAsComposite.redraw();

			_dialogAsComposite.layout();

		} 		
	}

	/**
	 * @param parent
	 * @category layout
	 * 
	 * Draw Add date and time to single entry dialogs
	 * 
	 */
	public void createDueDate(Composite parent) { 
		
		// label
		Label label = new Label(parent, SWT.NONE);
		label.setText(ActivityshelfPlugin.getResourceString("str.ae.client.dialog.due.date"));
		label.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 1, 1));
		
		
		// date
		Composite dateComposite = new Composite(parent, SWT.NONE);
		// Two columns for the date text and the picker button side by side with no gap.
		GridLayout dateGridLayout = new GridLayout(2, false);
		dateGridLayout.horizontalSpacing = 0;
		dateGridLayout.marginHeight = 0;
		dateGridLayout.marginWidth = 1;
		dateComposite.setLayout(dateGridLayout);
		GridData dateGridData = new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 1, 1);
		dateComposite.setLayoutData(dateGridData);
		
		int style1 = getSingleTextStyle();
		_textDue = new Text(dateComposite, style1);		
		addCopyPasteListener(_textDue);
		
		
		// size the field to fit a sample date
		String sampleDueDate = DateHelper.dateFormatShort.format(Calendar.getInstance().getTime());
		// The width is measured on today's date in the short format and the text then cleared, so
		// the field fits one date in the current locale.
		_textDue.setText(sampleDueDate);
		GridData dateData = new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 1, 1);
		int widthHint = _textDue.computeSize(SWT.DEFAULT, SWT.DEFAULT).x;
		_textDue.setText("");
		dateData.widthHint = widthHint;
		
		// One text line plus three pixels, as for the other single-line fields.
		dateData.heightHint = _textDue.getLineHeight() + 3;
		_textDue.setLayoutData(dateData);
		_borderHelper.drawBorderFor(_textDue);
		
		
		// date picker
		createDatepicker(dateComposite, _textDue);       

		// Filled only when createOptionalDueDate allocated the array, so it can hide and reveal
		// the label and date together.
		if ( _dateTime != null ){
			_dateTime[0] = label;
			_dateTime[1] = dateComposite;
		}
		
		// Add Results
		ResultObject result = new ResultObject(DlgConst.DUEDATEK) {		
			@Override
			public boolean validateResult() {
				String dateStr = _textDue.getText();
				// An empty date is valid.
				if(dateStr != null && !dateStr.trim().equals("")){
					try { 
					    DateFormat fmt = DateHelper.dateFormatShort; 
					    // Strict parsing rejects out-of-range parts such as a thirteenth month
					    // instead of rolling them into the next year.
					    fmt.setLenient(false); 
					    fmt.parse(dateStr); 
					} catch (ParseException e) {
						Logger logger = ActivityshelfPlugin.getLogger();
						if(logger.isLoggable(Level.SEVERE)){
							logger.log(Level.SEVERE, "err.generic", e);
						}
						MessageDialog
						.openError(
								_shell,
								ActivityshelfPlugin
										.getResourceString("str.ae.client.date.error.msg.lbl"),
								ActivityshelfPlugin
										.getResourceString("str.ae.client.date.error.msg"));
						return false;
					}	
				}
				return true;			
			}
	
			@Override
			public Object getObjectResult() {
				return _textDue.getText();
			}
			
			@Override
			public void setDefaultValue(Object obj) {
				if (obj != null){
					_textDue.setText((String)obj);
				}
				
				// Runs on every call, including a null default, so any default load reveals the
				// due date row when createOptionalDueDate built it.
				showDueDateTime();
			}			
		};	
		_dialogData.addToResultMap(DlgConst.DUEDATEK, result);
	}
	
	
	/**
	 * @param parent
	 * @category layout
	 * 
	 * Draw Add date field without example
	 * 
	 */
	public void createDueDateNoExample(Composite parent) { 
		
		// label
		Label label = new Label(parent, SWT.NONE);
		label.setText(ActivityshelfPlugin.getResourceString("str.ae.client.dialog.due.date"));
		label.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 1, 1));
		
		int span;
		if(this instanceof ToDoDialogTwoPointO)
			span = 3;
		else
			span = 2;

		
		// date
		Composite dateComposite = new Composite(parent, SWT.NONE);
		GridLayout dateGridLayout = new GridLayout(2, false);
		// Small margins and spacing around the text and the image link, unlike the flush layout in
		// createDueDate.
		dateGridLayout.horizontalSpacing = 2;
		dateGridLayout.marginHeight = 2;
		dateGridLayout.marginWidth = 2;
		dateComposite.setLayout(dateGridLayout);
		GridData dateGridData = new GridData(GridData.BEGINNING, GridData.CENTER, false, false, span, 1);
		dateComposite.setLayoutData(dateGridData);
		
		int style1 = getSingleTextStyle();
		_textDue = new Text(dateComposite, style1);		
		addCopyPasteListener(_textDue);
		
		
		// size the field to fit a sample date
		String sampleDueDate = DateHelper.dateFormatShort.format(Calendar.getInstance().getTime());
		_textDue.setText(sampleDueDate);
		GridData dateData = new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 1, 1);
		// Same sizing as createDueDate plus 12 pixels of extra room.
		int widthHint = _textDue.computeSize(SWT.DEFAULT, SWT.DEFAULT).x + 12;
		_textDue.setText("");
		dateData.widthHint = widthHint;
		
		dateData.heightHint = _textDue.getLineHeight() + 3;
		_textDue.setLayoutData(dateData);
		_borderHelper.drawBorderFor(_textDue);
		
		
		// date picker
		createImageDatepicker(dateComposite, _textDue);       

				
		// Add Results
		ResultObject result = new ResultObject(DlgConst.DUEDATEK) {		
			@Override
			public boolean validateResult() {
				String dateStr = _textDue.getText();
				if(dateStr != null && !dateStr.trim().equals("")){
					try { 
					    DateFormat fmt = DateHelper.dateFormatShort; 
					    fmt.setLenient(false); 
					    fmt.parse(dateStr); 
					} catch (ParseException e) {
						Logger logger = ActivityshelfPlugin.getLogger();
						if(logger.isLoggable(Level.SEVERE)){
							logger.log(Level.SEVERE, "err.generic", e);
						}
						MessageDialog
						.openError(
								_shell,
								ActivityshelfPlugin
										.getResourceString("str.ae.client.date.error.msg.lbl"),
								ActivityshelfPlugin
										.getResourceString("str.ae.client.date.error.msg"));
						return false;
					}	
				}
				return true;			
			}
	
			@Override
			public Object getObjectResult() {
				return _textDue.getText();
			}
			
			@Override
			public void setDefaultValue(Object obj) {
				if (obj != null){
					_textDue.setText((String)obj);
				}
				
				showDueDateTime();
			}			
		};	
		_dialogData.addToResultMap(DlgConst.DUEDATEK, result);
	}
	
	/**
	 * @param parent
	 * @category layout
	 * 
	 * Draw Add date field followed by a link that shows the owner and reader fields.
	 * 
	 */
	public void createDueDateWMbrButton(Composite parent) { 
			
		// label
		Label label = new Label(parent, SWT.NONE);
		label.setText(ActivityshelfPlugin.getResourceString("str.ae.client.dialog.due.date"));
		label.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 1, 1));		

		// date
		Composite dateComposite = new Composite(parent, SWT.NONE);
		GridLayout dateGridLayout = new GridLayout(2, false);
		dateGridLayout.horizontalSpacing = 0;
		dateGridLayout.marginHeight = 0;
		dateGridLayout.marginWidth = 1;
		dateComposite.setLayout(dateGridLayout);
		GridData dateGridData = new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 1, 1);
		dateComposite.setLayoutData(dateGridData);
		
		int style1 = getSingleTextStyle();
		_textDue = new Text(dateComposite, style1);		
		addCopyPasteListener(_textDue);
		
		
		// size the field to fit a sample date
		String sampleDueDate = DateHelper.dateFormatShort.format(Calendar.getInstance().getTime());
		_textDue.setText(sampleDueDate);
		GridData dateData = new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 1, 1);
		int widthHint = _textDue.computeSize(SWT.DEFAULT, SWT.DEFAULT).x;
		_textDue.setText("");
		dateData.widthHint = widthHint;
		
		dateData.heightHint = _textDue.getLineHeight() + 3;
		_textDue.setLayoutData(dateData);
		_borderHelper.drawBorderFor(_textDue);
		
		
		// date picker
		createImageDatepicker(dateComposite, _textDue);       

		// The show-more link sits in the third column, beside the date row.
		Composite linkComposite = new Composite(parent, SWT.NONE);
		GridLayout linkGridLayout = new GridLayout(1, false);
		linkComposite.setLayout(linkGridLayout);
		GridData linkGridData = new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 1, 1);
		linkComposite.setLayoutData(linkGridData);
		
		_addOptionsLink = new Link(linkComposite, SWT.NONE);
		GridData linkData = new GridData(GridData.CENTER, GridData.CENTER, false, false, 1, 1);

		_addOptionsLink.setLayoutData(linkData);
		_addOptionsLink.setText(ActivityshelfPlugin.getResourceString("str.ae.client.dialog.show.more.options"));

		// Reveals the combined owner and reader fields, resizes the container and moves focus to
		// the owners field.
		_addOptionsLink.addSelectionListener(new SelectionListener() {

			public void widgetSelected(SelectionEvent e) {
				
				showOwnerAndReader();

				if (_dialogAsComposite != null) {
					Point size = _dialogAsComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
					_dialogAsComposite.setSize(size);
					_dialogAsComposite.redraw();
				} else {
					Point size = _shell.computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
					_shell.setSize(size);
					_shell.layout();
					_shell.redraw();
					_shell.update();
				}

				if (_textOwn != null)
					_textOwn.setFocus();
			}

			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
		
		
				
		// Add Results
		ResultObject result = new ResultObject(DlgConst.DUEDATEK) {		
			@Override
			public boolean validateResult() {
				String dateStr = _textDue.getText();
				if(dateStr != null && !dateStr.trim().equals("")){
					try { 
					    DateFormat fmt = DateHelper.dateFormatShort; 
					    fmt.setLenient(false); 
					    fmt.parse(dateStr); 
					} catch (ParseException e) {
						Logger logger = ActivityshelfPlugin.getLogger();
						if(logger.isLoggable(Level.SEVERE)){
							logger.log(Level.SEVERE, "err.generic", e);
						}
						MessageDialog
						.openError(
								_shell,
								ActivityshelfPlugin
										.getResourceString("str.ae.client.date.error.msg.lbl"),
								ActivityshelfPlugin
										.getResourceString("str.ae.client.date.error.msg"));
						return false;
					}	
				}
				return true;			
			}
	
			@Override
			public Object getObjectResult() {
				return _textDue.getText();
			}
			
			@Override
			public void setDefaultValue(Object obj) {
				if (obj != null){
					_textDue.setText((String)obj);
				}
				
				showDueDateTime();
			}			
		};	
		_dialogData.addToResultMap(DlgConst.DUEDATEK, result);
		
		
	}

	/**
	 * @param composite
	 * @param textField
	 */
	public void createDatepicker(Composite composite, final Text textField) {
		
		// Push button with the date image that opens the picker popup next to the field.
		final Button dateButton = new Button(composite, SWT.PUSH);
		Image img = ActivityshelfPlugin.getImage("image.date");
		dateButton.setImage(img);
		// EntryDialog gets its own tooltip text; all others share the general date tooltip.
		if (this instanceof EntryDialog) {
			dateButton.setToolTipText(ActivityshelfPlugin.getResourceString("str.ae.client.dialog.entry.select.date"));
		} else {
			dateButton.setToolTipText(ActivityshelfPlugin.getResourceString("str.ae.client.dialog.date.tooltip"));
		}
		dateButton.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 1, 1 ));
		
		// Writes the picked date back in the short format, the same format the due date validators
		// parse.
		final IDateListener dateListener = new IDateListener() {
			
			public void dateChanged(DateChangedEvent event) {
				Date d = event._date;
				String sampleDueDate = DateHelper.dateFormatShort.format(d);
				textField.setText("");
				textField.setText(sampleDueDate);
					
			}
		};
		
		dateButton.addSelectionListener(new SelectionAdapter(){
			 @Override
			  public void widgetSelected(SelectionEvent e){
			    Button dateButton = (Button) e.getSource();
			    Shell shell = dateButton.getShell();
			    Date d = new Date();
			    Date dateInit = null;
			    // Text that does not parse is logged and the picker opens with no initial date.
			    if (!textField.getText().equals("")) {
			        try {
			            dateInit = DateHelper.dateFormatShort.parse(textField.getText());
			        } catch (ParseException pe) {
			        	Logger logger = ActivityshelfPlugin.getLogger();
						if(logger.isLoggable(Level.SEVERE)){
							logger.log(Level.SEVERE, "err.generic", pe);
						}
			        }
			    }
			    
			    // The popup opens at the cursor position and reports the chosen date back through
			    // dateListener.
			    new SDatePickerPopup(shell, Display.getCurrent().getCursorLocation(),dateInit,dateListener);
				shell.setVisible(true);
			}
		});
		
	}
	/**
	 * @param parent
	 * @category layout
	 * 
	 * Draw an add date button that shows the due date fields when clicked.
	 * 
	 */
	public void createOptionalDueDate(Composite parent) { 
		
		// Invisible placeholder in column 1 beside the add-date button.
		_hideDue = new Label(parent, SWT.NONE);
		GridData labelData1 = new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 1, 1);

		_hideDue.setLayoutData(labelData1);
		_hideDue.setVisible(false);
		
	
		_showDue = new Button(parent, SWT.PUSH);
		_showDue.setText(ActivityshelfPlugin.getResourceString("str.ae.client.dialog.adddate"));
		GridData data = new GridData();
		data.horizontalSpan = 2;
		_showDue.setLayoutData(data);
		
		// Must be allocated before createDueDate so that it fills the two slots.
		_dateTime = new Control[2];
		
		createDueDate(parent);

		// Both date row controls start hidden and excluded from layout.
		for (int i = 0; i < _dateTime.length; i++){
			_dateTime[i].setVisible(false);
			((GridData)_dateTime[i].getLayoutData()).exclude = true;
		}
		
		_showDue.addSelectionListener(new SelectionListener() {

			public void widgetSelected(SelectionEvent e) {
			
				showDueDateTime();
				
				// resize the new activity area (keeping its width) and the shell
				// to fit the due date fields
				Point p = _compNew.getSize();
				Point psPrefSize = _compNew.computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
				// Keeps the current width and takes only the preferred height for the new-activity
				// area.
				psPrefSize.x = p.x;
				_compNew.setSize(psPrefSize);
				_compNew.layout(true);

				// The shell then grows to its preferred size so the date row fits.
				Point dialPrefSize = _shell.computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
				_shell.setSize(dialPrefSize);
				_shell.layout(true);

				_shell.redraw();
				_shell.update();

				if (_textDue != null)
					_textDue.setFocus();					
			}

			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
	}
	
	public void showDueDateTime() {
		
		// Does nothing unless createOptionalDueDate built the add-date button and its placeholder.
		if(_hideDue != null && _showDue != null){
			_hideDue.setVisible(false);
			((GridData)_hideDue.getLayoutData()).exclude = true;

			_showDue.setVisible(false);
			((GridData)_showDue.getLayoutData()).exclude = true;

			// Relies on _dateTime having been filled, which createOptionalDueDate does whenever it
			// builds the button.
			for (int i = 0; i < _dateTime.length; i++){
				_dateTime[i].setVisible(true);
				((GridData)_dateTime[i].getLayoutData()).exclude = false;
			}
		}
	}
	
	/**
	 * @param parent
	 * @category layout
	 * 
	 * Draw Private check box
	 * 
	 */
	public void createPrivateCB(final Composite parent) {
		// Builds the check box with no toggling of the share-with field.
		createPrivateCB(parent, false);
	}
	
	/**
	 * @param parent
	 * @category layout
	 * 
	 * Draw Private check box
	 * 
	 */
	public void createPrivateCB(final Composite parent, boolean addToggle) {

		// Empty label fills column 1 so the check box lines up with the fields.
		Label labelF = new Label(parent, SWT.NONE);
		labelF.setText("");
		labelF.setLayoutData(new GridData(GridData.END, GridData.CENTER, false, false, 1, 1));

		_privateCheckBox = new Button(parent, SWT.CHECK | SWT.LEFT | SWT.FLAT);
		_privateCheckBox.setText(ActivityshelfPlugin.getResourceString("str.ae.client.dialog.private"));
		GridData checkboxData = new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 2, 1);
		_privateCheckBox.setLayoutData(checkboxData);

		// The toggle uses _memberTA and _labelShareWith, so a share-with area must already exist;
		// checking the box hides it and unchecking shows it again.
		if(addToggle) {

			_privateCheckBox.addSelectionListener(new SelectionListener() {
	
				public void widgetDefaultSelected(SelectionEvent e) {
					
				}

				public void widgetSelected(SelectionEvent e) {

					if(_privateCheckBox.getSelection()) {
						_memberTA.setVisible(false);
						_labelShareWith.setVisible(false);
					} else {
						_memberTA.setVisible(true);
						_labelShareWith.setVisible(true);
					}
					
				}
				
			});
			
		}

		// Same permission rule as the task field: owners and editors can change it.
		enableMember(_privateCheckBox);
		
		// Add Results
		ResultObject result = new ResultObject(DlgConst.PRIVATEK) {
		
			@Override
			public boolean validateResult() {
				return true;			
			}
		
			@Override
			public Object getObjectResult() {
				boolean result = _privateCheckBox.getSelection();
				return new Boolean(result);
			}
			
			@Override
			public void setDefaultValue(Object obj) {
				if (obj != null){
					// A default that is not a Boolean is logged and the box keeps its state.
					try {
						boolean para = ((Boolean) obj).booleanValue();
						_privateCheckBox.setSelection(para);
					} catch (Exception e) {
						Logger logger = ActivityshelfPlugin.getLogger();
						if(logger.isLoggable(Level.SEVERE)){
							logger.log(Level.SEVERE, "err.generic", e);
						}
					}
				}
			}			
		};	
		_dialogData.addToResultMap(DlgConst.PRIVATEK, result);		
	
	}

	/**
	 * @param parent
	 * @category layout
	 * 
	 * 
	 */
	public void createFileInput(Composite parent) {
		
		// first label
		Label fLabel = new Label(parent, SWT.NONE);
		fLabel.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 1, 1));
		fLabel.setText(ActivityshelfPlugin.getResourceString("str.ae.client.text.file"));

		int style = getSingleTextStyle();
		
		// first entry field	
		_textFile = new Text(parent, style);
		addCopyPasteListener(_textFile);
		// One column wide so the browse button takes column 3.
		GridData fData = new GridData(GridData.FILL, GridData.CENTER, true, false, 1, 1);
		fData.widthHint = 200;
		fData.heightHint = _textFile.getLineHeight() + 3;
		_textFile.setLayoutData(fData);
		
		_borderHelper.drawBorderFor(_textFile);	
		
		enableMember(_textFile);
		
		//button
		Button button = new Button(parent, SWT.PUSH | SWT.FLAT);
		button.setLayoutData(new GridData(GridData.END, GridData.CENTER, false, false, 1, 1));
		button.setText(ActivityshelfPlugin.getResourceString("str.ae.client.text.file.browse"));
		enableMember(button);
		
		button.addSelectionListener(new SelectionListener(){

			public void widgetDefaultSelected(SelectionEvent e) {
				
			}
			public void widgetSelected(SelectionEvent e) {
				FileDialog dialog = new FileDialog(_shell);
				// Opens in the folder used last, otherwise in the user's home folder.
				if(filePathToRemember != null && !filePathToRemember.equals(""))
					dialog.setFilterPath(filePathToRemember);
				else
					dialog.setFilterPath(System.getProperty("user.home"));
			    if(_textFile.getText() != null)
			       dialog.setFileName(_textFile.getText());
		        String url = dialog.open();
		        
		        // Remembered even when the chooser is cancelled.
		        filePathToRemember = dialog.getFilterPath();
		        
		        if(url != null){
		        	_textFile.setText(url);
		        	// Fills an empty name field with the file's name: choosing a path ending in
		        	// report.pdf sets the name to report.pdf.
		        	if(_textName != null && _textName.getText().trim().equals(""))
		        	{
		        		// If name field is empty, fill with the file name in the link field
		        		String attachName = new File(url).getName(); 
		        		_textName.setText(attachName);
		        	}
		        }
			}});
		
		// Add Results
		ResultObject result = new ResultObject(DlgConst.FILEPATHK) {
		
			@Override
			public boolean validateResult() {

				String text = _textFile.getText();
				// An empty path falls through to the error message.
				if (text != null && !text.trim().equals("")){
					String original = null;
					if(_dialogData != null) 
						original = (String ) _dialogData.getDefaultValue(DlgConst.FILEPATHK);
					// A path equal to the stored default passes without checking the disk.
					if(original != null && !original.equals("") && text != null && original.trim().equals(text.trim()))
						return true;
					// Any other path must exist on disk.
					File f = new File(text);
					boolean result = f.exists();
					if (result) {
						return true;
					}
				}
				MessageDialog
				.openError(
						_shell,
						ActivityshelfPlugin
								.getResourceString("str.ae.client.text.file.error.msg.lbl"),
						ActivityshelfPlugin
								.getResourceString("str.ae.client.text.file.error.msg"));				
						return false;
			
			}
		
			@Override
			public Object getObjectResult() {
				return _textFile.getText();
			}
			
			@Override
			public void setDefaultValue(Object obj) {
				if (obj != null){
					_textFile.setText((String)obj);
				}
			}			
		};	
		_dialogData.addToResultMap(DlgConst.FILEPATHK, result);
	
	}

	/**
	 * @param parent
	 * @category layout
	 * 
	 * 
	 */
	public void createNameInput(Composite parent) {

		// first label
		Label nLabel = new Label(parent, SWT.NONE);
		nLabel.setText(ActivityshelfPlugin.getResourceString("str.ae.client.text.name"));
		nLabel.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 1, 1));
		
		// first entry field	
		int style = getSingleTextStyle();
		
		_textName = new Text(parent, style);
		addCopyPasteListener(_textName);
		GridData nameData = new GridData(GridData.FILL, GridData.CENTER, true, false, 2, 1);
		nameData.widthHint = 400;
		nameData.heightHint = _textName.getLineHeight() + 3;
		_textName.setLayoutData(nameData);
		
		_borderHelper.drawBorderFor(_textName);
		
		// Add Results
		ResultObject result = new ResultObject(DlgConst.NAMEK) {
		
			@Override
			public boolean validateResult() {

				// Trimmed, so a blank name fails, except in WebDialog where any name passes.
				String text = _textName.getText().trim();
				if (BaseDialog.this instanceof WebDialog) {
					return true;
				} else if (text != null && !text.equals("")){
					return true;
				} 
				MessageDialog
				.openError(
						_shell,
						ActivityshelfPlugin
								.getResourceString("str.ae.client.validation.name.error"),
						ActivityshelfPlugin
								.getResourceString("str.ae.client.validation.name.error.msg"));				
						return false;
			
			}
		
			@Override
			public Object getObjectResult() {
				return _textName.getText();
			}
			
			@Override
			public void setDefaultValue(Object obj) {
				if (obj != null){
					_textName.setText((String)obj);
				}
			}			
		};	
		_dialogData.addToResultMap(DlgConst.NAMEK, result);
	
	}
	
	/**
	 * @param parent
	 * @category layout
	 * 
	 * 
	 */
	public void createLinkInput(Composite parent) {

		Label lLabel = new Label(parent, SWT.NONE);
		lLabel.setText(ActivityshelfPlugin.getResourceString("str.ae.client.text.link"));
		lLabel.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 1, 1));
		
		int style = getSingleTextStyle();
		
		// first entry field	
		_textLink = new Text(parent, style | SWT.LEFT_TO_RIGHT);
		addCopyPasteListener(_textLink);
		GridData linkData = new GridData(GridData.FILL, GridData.CENTER, true, false, 2, 1);
		linkData.widthHint = 400;
		linkData.heightHint = _textLink.getLineHeight() + 3;
		_textLink.setLayoutData(linkData);
	
		_textLink.setText("http://");
		
		_borderHelper.drawBorderFor(_textLink);
		
		// Add Results
		ResultObject result = new ResultObject(DlgConst.LINKK) {
		
			@Override
			public boolean validateResult() {

				String text = _textLink.getText();
				// The bare prefix alone is rejected, and anything else must pass
				// Utilities.isValidUrl.
				if (text != null && text != "" && 
							text.compareTo("http://")!=0  && Utilities.isValidUrl(text)){
					return true;
				}else {
					MessageDialog
					.openError(
							_shell,
							ActivityshelfPlugin
									.getResourceString("str.ae.client.text.link.error.msg.lbl"),
							ActivityshelfPlugin
									.getResourceString("str.ae.client.text.link.error.msg"));
					return false;
				}
			
			}
		
			@Override
			public Object getObjectResult() {
				return _textLink.getText();
			}
			
			@Override
			public void setDefaultValue(Object obj) {
				if (obj != null){

					String text = (String)obj;
				
					_textLink.setText(text);
				}
			}			
		};	
		_dialogData.addToResultMap(DlgConst.LINKK, result);
				
					
	}

	/**
	 * @param parent
	 * @category layout
	 * 
	 * 
	 */
	public void createMessageInput(Composite parent) {
		// Full-height message field with the editor's full feature set.
		createMessageInput(parent, false, false);
	}
	
	public void createMessageInput(Composite parent, boolean isShortMsg, boolean disableFontAndEditor) {
		
		Label mLabel; 
		// TaskDialog labels the field as a description, all other dialogs as a message.
		if(this instanceof TaskDialog){
			mLabel = new Label(parent, SWT.NONE);
			mLabel.setText(ActivityshelfPlugin.getResourceString("str.ae.client.text.description"));
			mLabel.setLayoutData(new GridData(GridData.BEGINNING, SWT.TOP, false, false, 1, 1));
		}
		else{
			mLabel = new Label(parent, SWT.NONE);
			mLabel.setText(ActivityshelfPlugin.getResourceString("str.ae.client.text.message"));
			mLabel.setLayoutData(new GridData(GridData.BEGINNING, SWT.TOP, false, false, 1, 1));
		}
		
		// A resource setting chooses between the rich text editor and a plain text field; the
		// result object below reads the same local value, so the two always agree.
		boolean useRTE = ActivityshelfPlugin.getResourceString("use.rte.for.message").equals("yes");

		if(useRTE){
			Composite rteParent = new Composite(parent, SWT.NONE);
			GridData rteData = new GridData(GridData.FILL, GridData.FILL, true, true, 2, 1);
			// Short messages get 150 pixels of height, all others 350.
			if (isShortMsg)
				rteData.heightHint = 150;
			else
				rteData.heightHint = 350;
			rteData.widthHint = 600;
			rteParent.setLayoutData(rteData);
			// Fill layout lets the editor take the whole wrapper composite.
			FillLayout layout = new FillLayout();
			layout.type = SWT.HORIZONTAL | SWT.VERTICAL;
			rteParent.setLayout(layout);

			// rich text editor feature flags
			int rteStyle = 6680;
			
			// drop the source edit feature
			if(disableFontAndEditor)
				rteStyle &= ~0x800;
			
			_rte = RichTextEditorFactory.createRichTextEditorInstance(rteParent, SWT.FLAT, rteStyle, 0);

			// Right-to-left shells get a right-to-left editor and document.
			boolean isRTL = Utilities.getOrientationStyle(this.getShell()) == SWT.RIGHT_TO_LEFT;
			// Stays -1 when the setting does not parse, and then no paragraph margin style is
			// written.
			int numericSpacingPixels = -1;
			try {
				numericSpacingPixels = Integer.parseInt(BaseDialog.RTE_NEWLINE_SPACING);
			} catch (NumberFormatException e) {
				Logger logger = ActivityshelfPlugin.getLogger();
				if(logger.isLoggable(Level.SEVERE)){
					logger.log(Level.SEVERE, "err.generic", e);
				}
			}

			String rteInitialHtml;
			if (isRTL) {
				_rte.setDirection( -1 );
				// With a spacing of 0 the head gets a style rule setting paragraph margin and
				// padding to 0px; with -1 the head is left empty.
				rteInitialHtml = "<HTML " + "dir=\"rtl\"" + "><HEAD>"
				+ ( numericSpacingPixels >= 0 ? ( "<STYLE type=text/css> p { margin:" + 
						numericSpacingPixels + "px; padding:0px; } </STYLE>" ) : "")
						+ "</HEAD><BODY style='Font-family: " +
						"sans-serif; Font-size:10pt; align:left; overflow:auto;'></BODY></HTML>";
			 } else {
				rteInitialHtml = "<HTML " + "dir=\"ltr\"" + "><HEAD>"
					+ ( numericSpacingPixels >= 0 ? ( "<STYLE type=text/css> p { margin:" + 
							numericSpacingPixels + "px; padding:0px; } </STYLE>" ) : "")  
					+ "</HEAD><BODY style='Font-family: " +
						"sans-serif; Font-size:10pt; align:left; overflow:auto;'></BODY></HTML>";
			}

			// The baseline is read back from the editor after loading, so later comparisons use
			// the editor's own form of the markup.
			_rte.setSourceContent(rteInitialHtml);
			_initialContent = _rte.getSourceContent();
			rteParent.layout();
            parent.layout();
                
			// The border goes on the wrapper composite rather than on the editor.
			_borderHelper.drawBorderFor(rteParent);
		}else{
			// Plain multi-line field used when the editor is turned off.
			int mStyle = getTextStyle();			
			_textMsg = new Text(parent, mStyle);			
			addCopyPasteListener(_textMsg);
			GridData data2 = new GridData(GridData.FILL, GridData.FILL, true, true, 2, 1);
			data2.heightHint = _textMsg.getLineHeight() * 4;
			data2.widthHint = 400;
			_textMsg.setLayoutData(data2);
			
			_borderHelper.drawBorderFor(_textMsg);

			hideScrollBar(_textMsg);

		}
		
		// Add Results
		ResultObject result = new ResultObject(DlgConst.MESSAGEK) {
		
			@Override
			public boolean validateResult() {
				String text;
				if(!useRTE)
					text = _textMsg.getText();
				else {
					
					// The editable flag is stripped from the body before the source is read, so it
					// never reaches the saved markup.
					removeContentEditableAttr();
					
					text = _rte.getSourceContent();
                       
				}  

                if (text != null && text != "" ){
					return true;
				}else {
					MessageDialog
					.openError(
							_shell,
							ActivityshelfPlugin
									.getResourceString("str.ae.client.text.msg.error.msg.lbl"),
							ActivityshelfPlugin
									.getResourceString("str.ae.client.text.msg.error.msg"));
					return false;
				}			
			}
		
			@Override
			public Object getObjectResult() {
				if(!useRTE){
					return _textMsg.getText();
                }
                
                // remove the tag "contentEditable = true" from the body tag of RTE
				else
				{
					removeContentEditableAttr();
                
					// Only the markup inside the body is returned, without the head or html
					// wrapper.
					return getHTMLBody(_rte.getSourceContent());
				}
                
			}
			
			@Override
			public void setDefaultValue(Object obj) {
				if (obj != null){

					String text = (String)obj;

					if(useRTE){

						// Stored HTML first has its first font name replaced by sans-serif, then
						// gets the paragraph spacing style.
						String reformedText = getHTMLFont(text);
						
						reformedText = adjustLineSpacing(reformedText);

						_rte.setSourceContent(reformedText);
						// The baseline is reset to the loaded content, so loading a default does
						// not count as a change.
						_initialContent = _rte.getSourceContent();
					}else{
						_textMsg.setText(text);
     					initScrollBarHider(_textMsg);
					}
				}
			}			
		};	
		_dialogData.addToResultMap(DlgConst.MESSAGEK, result);

	}
	
	public void createRTEInputNoLabel(Composite parent) {

		// Same editor setting as createMessageInput.
		boolean useRTE = ActivityshelfPlugin.getResourceString("use.rte.for.message").equals("yes");
		
		// With the toolbar setting anything but yes, the editor is created with style 0.
		boolean disableFonts = !ActivityshelfPlugin.getResourceString("show.rte.toolbar").equals("yes");
		
		if(useRTE){

			Composite rteParent = new Composite(parent, SWT.NONE);
			// Spans all three columns without grabbing extra width.
			GridData rteData = new GridData(GridData.FILL, GridData.FILL, false, true, 3, 1);
			rteData.heightHint = 350;
			rteData.widthHint = 600;
			rteData.verticalIndent = 3;
			rteParent.setLayoutData(rteData);
			FillLayout layout = new FillLayout();
			layout.type = SWT.HORIZONTAL | SWT.VERTICAL;
			rteParent.setLayout(layout);

			// Wheter to enable the Font Settings drop downs e.g. Font Family, Font Size etc.
			boolean enableFontSettings =  false;
			String enableFontSettingsStr = ActivityshelfPlugin.getResourceString("rte.enable.fontsettings");
			// Only an exact yes turns on the font drop-downs.
			if(enableFontSettingsStr != null && enableFontSettingsStr.equals("yes"))
				enableFontSettings = true;
			
			// Initialize the default RTE feature flags
			int rteStyle = 6680;
			
			// Only add Font Settings related drop downs if applicable
			if(enableFontSettings){
				rteStyle = 7000;
			}
			
			// The editor gets rteStyle only when the toolbar setting is yes.
			if(!disableFonts)
			_rte = RichTextEditorFactory.createRichTextEditorInstance(rteParent, SWT.FLAT, rteStyle, 0);
			else
				_rte = RichTextEditorFactory.createRichTextEditorInstance(rteParent, SWT.FLAT, 0, 0);
			
			boolean isRTL = Utilities.getOrientationStyle( this.getShell()) == SWT.RIGHT_TO_LEFT;
			int numericSpacingPixels = -1;
			try {
				numericSpacingPixels = Integer.parseInt(BaseDialog.RTE_NEWLINE_SPACING);
			} catch (NumberFormatException e) {
				Logger logger = ActivityshelfPlugin.getLogger();
				if(logger.isLoggable(Level.SEVERE)){
					logger.log(Level.SEVERE, "err.generic", e);
				}
			}

			String rteInitialHtml;
			if (isRTL) {
				_rte.setDirection( -1 );
				rteInitialHtml = "<HTML " + "dir=\"rtl\"" + "><HEAD>"
				+ ( numericSpacingPixels >= 0 ? ( "<STYLE type=text/css> p { margin:" + 
						numericSpacingPixels + "px; padding:0px; } </STYLE>" ) : "")
						+ "</HEAD><BODY style='Font-family: " +
						"sans-serif; Font-size:10pt; align:left; overflow:auto;'></BODY></HTML>";
			 } else {
				rteInitialHtml = "<HTML " + "dir=\"ltr\"" + "><HEAD>"
					+ ( numericSpacingPixels >= 0 ? ( "<STYLE type=text/css> p { margin:" + 
							numericSpacingPixels + "px; padding:0px; } </STYLE>" ) : "")  
					+ "</HEAD><BODY style='Font-family: " +
						"sans-serif; Font-size:10pt; align:left; overflow:auto;'></BODY></HTML>";
			}

			_rte.setSourceContent(rteInitialHtml);
			_initialContent = _rte.getSourceContent();
			rteParent.layout();
            parent.layout();
                
			_borderHelper.drawBorderFor(rteParent);

		}else{
			int mStyle = getTextStyle();			
			_textMsg = new Text(parent, mStyle);			
			addCopyPasteListener(_textMsg);
			// The plain fallback field spans two columns here.
			GridData data2 = new GridData(GridData.FILL, GridData.FILL, true, true, 2, 1);
			data2.heightHint = _textMsg.getLineHeight() * 4;
			data2.widthHint = 400;
			_textMsg.setLayoutData(data2);
			
			_borderHelper.drawBorderFor(_textMsg);

			hideScrollBar(_textMsg);

		}
		
		// Add Results
		ResultObject result = new ResultObject(DlgConst.MESSAGEK) {
		
			@Override
			public boolean validateResult() {
				String text;
				if(!useRTE)
					text = _textMsg.getText();
				else {
					
					removeContentEditableAttr();
					
					text = _rte.getSourceContent();
                       
				}  

                if (text != null && text != "" ){
					return true;
				}else {
					MessageDialog
					.openError(
							_shell,
							ActivityshelfPlugin
									.getResourceString("str.ae.client.text.msg.error.msg.lbl"),
							ActivityshelfPlugin
									.getResourceString("str.ae.client.text.msg.error.msg"));
					return false;
				}			
			}
		
			@Override
			public Object getObjectResult() {
				if(!useRTE){
					return _textMsg.getText();
                }
                
                // remove the tag "contentEditable = true" from the body tag of RTE
				else
				{
					removeContentEditableAttr();
                
					// Returns the inner body markup, as createMessageInput does.
					return getHTMLBody(_rte.getSourceContent());
				}
                
			}
			
			@Override
			public void setDefaultValue(Object obj) {
				if (obj != null){

					String text = (String)obj;

					if(useRTE){

						String reformedText = getHTMLFont(text);
						
						reformedText = adjustLineSpacing(reformedText);
						
						_rte.setSourceContent(reformedText);
						_initialContent = _rte.getSourceContent();
						
					}else{
						_textMsg.setText(text);
						initScrollBarHider(_textMsg);
					}
				}
			}			
		};	
		_dialogData.addToResultMap(DlgConst.MESSAGEK, result);

	}

	public void createMessageDisplayArea(Composite parent) {

		int style = 0;

		_browser = new Browser(parent, style);
		
		// Border only in dialog mode; embedded layouts show the browser without one.
		if(!_isComposite)
			_borderHelper.drawBorderFor(_browser);
		GridData data2 = new GridData(GridData.FILL, GridData.FILL, true, true, 3, 1);
		data2.widthHint = 600;
		// Only the later assignment stays, so the width hint is 400.
		data2.widthHint = 400;
		_browser.setLayoutData(data2);

		// Add Results
		ResultObject result = new ResultObject(DlgConst.MESSAGEK) {
		
			@Override
			public boolean validateResult() {
				return true;		
			}
		
			@Override
			public Object getObjectResult() {
				return _browser.getData();
			}
			
			@Override
			public void setDefaultValue(Object obj) {
				if (obj != null){

					String  text = (String) obj;
					// The font is rewritten before display; no spacing style is added here.
					String reformedText = getHTMLFont(text);
					_browser.setText(reformedText);
				}
			}			
		};	
		_dialogData.addToResultMap(DlgConst.MESSAGEK, result);
	}

	public void createRTEMessageDisplayArea(final Composite parent) {

		int style = 0;
		// Wrapper with zero margins so the read-only editor fills it.
		final Composite rteParent = new Composite(parent, SWT.FLAT);
		GridData rteData = new GridData(GridData.FILL, GridData.FILL, true, true, 3, 1);
		rteData.heightHint = 350;
		rteData.widthHint = 600;
		rteParent.setLayoutData(rteData);
		FillLayout layout = new FillLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.type = SWT.HORIZONTAL | SWT.VERTICAL;
		rteParent.setLayout(layout);

		// read-only rich rendering of the message
		_rte = RichTextEditorFactory.createRichTextEditorInstance(rteParent, 0, style, 1);
		// Link clicks leave the editor: URLs starting with the prefix tested below go to
		// Utilities.openNotesLink, and all others open in the default browser with the editor's
		// own navigation cancelled.
		_rte.addNavigationListener(new NavigationEventListener() {
			
			public void navigate(NavigationEvent event) {
				if (event.url != null) {
					String url = event.url;
					if (url.startsWith("notes://")) {
						Utilities.openNotesLink(url);
					} else {
						BrowserLauncher.getLauncher().launchURLasDefault(url);
						event.doit = false;
					}
				}
			}
		});
		
		rteParent.layout();
        parent.layout();
		
		// Add Results
		ResultObject result = new ResultObject(DlgConst.MESSAGEK) {
		
			@Override
			public boolean validateResult() {
				return true;		
			}
		
			@Override
			public Object getObjectResult() {
				// remove the tag "contentEditable = true" from the body tag of RTE
				removeContentEditableAttr();
                // Returns the body of the stored baseline, so the result is the loaded message
                // rather than the editor's current source.
                return getHTMLBody(_initialContent);
			}
			
			@Override
			public void setDefaultValue(Object obj) {
				if (obj != null){

					String  text = (String) obj;
					String reformedText = getHTMLFont(text);
					
					reformedText = adjustLineSpacing(reformedText);

					// Image links are fixed only for display; _initialContent keeps the text as it
					// was before that fix.
					_rte.setSourceContent(Utilities.fixImageLinks(reformedText, _rte, rteParent));
					
					_initialContent = reformedText;
					
					// Right-to-left shells also switch the editor's direction.
					if(Utilities.getOrientationStyle( getShell()) == SWT.RIGHT_TO_LEFT)
						_rte.setDirection(-1);
					
				}
			}			
		};	
		_dialogData.addToResultMap(DlgConst.MESSAGEK, result);
	}

	/**
	 * @param onAddrList comma separated list of addresses
	 * @param dialogTitle
	 * @return true if all addresses are valid
	 */
	public boolean validateEmailAddresses(String onAddrList, String dialogTitle ){

		String onAddr;

		// A null title becomes empty so the error text is just the address.
		if ( dialogTitle == null ) 
			dialogTitle = "";
		
		// Split on commas only: "Name <addr1>, addr2" gives two tokens, and a comma inside a
		// display name splits it too.
		StringTokenizer st = new StringTokenizer(onAddrList,",");
		boolean validInput = true;
		onAddr = null;
		while (st.hasMoreTokens()) 
		{
			try 
			{
				onAddr = st.nextToken().trim();
				// Blank tokens, as in "a,,b", are skipped.
				if ( onAddr == null || onAddr.equals("") )
					continue;
				else {
					String bigEmailAdr;
					// For "Name <addr>" only the part inside the angle brackets is checked for
					// extra @ signs.
					if (onAddr.indexOf("<") > -1 && onAddr.indexOf(">") > onAddr.indexOf("<")) {
						bigEmailAdr = onAddr.substring(onAddr.indexOf("<") + 1, onAddr.indexOf(">"));
					} else {
						bigEmailAdr = onAddr;
					}
					// Two or more @ signs fail: "a@b@c" splits into three parts.
					if (bigEmailAdr.split("@").length > 2) {
						throw new AddressException(onAddr);
					}
					
					// Library parse of the whole token; a malformed address throws
					// AddressException.
					MailUtils.parseEmailList(onAddr);
				}

			}
			catch (AddressException e) 
			{
				// Each bad address gets its own error and the loop goes on, so all of them are
				// reported before false is returned.
				MessageDialog
				.openError(
						_shell,
						ActivityshelfPlugin
								.getResourceString("str.ae.client.dialog.invalid.email"),
						dialogTitle + " " + onAddr );
				validInput = false;
			}			
		}

		return validInput;
	}

	public boolean ownerIsRemoved(String ownerAddrList) {

		// The owner address the node had when it was loaded.
		String originalOwnerList = _dialogData.getNodeOwnerEmail(null);
		
		// With no original owner there is nothing to protect, so nothing counts as removed.
		if (originalOwnerList == null || originalOwnerList.equals("") )
			return false;

		String onAddr = null;
		StringTokenizer st = new StringTokenizer(ownerAddrList,",");
		
		while (st.hasMoreTokens()) {
			onAddr = st.nextToken().trim();

			String bigEmailAdr;
			// The angle-bracket form is reduced to the bare address before comparing.
			if (onAddr.indexOf("<") > -1 && onAddr.indexOf(">") > onAddr.indexOf("<")) {
				bigEmailAdr = onAddr.substring(onAddr.indexOf("<") + 1, onAddr.indexOf(">"));
			} else {
				bigEmailAdr = onAddr; 
			}

			// Empty entries are skipped; the rest are compared with the whole original string by
			// exact match, so the owner is found only when that string holds one address written
			// the same way.
			if (bigEmailAdr == null || bigEmailAdr.equals(""))
				continue;
			else if (originalOwnerList.equals( bigEmailAdr )) {
				return false; // original owner is still in the list
			} 
		}

		// The error is shown here before true is returned, so callers need not report it.
		MessageDialog
		.openError(
				_shell,
				ActivityshelfPlugin
						.getResourceString("str.ae.client.dialog.invalid.email"),
				ActivityshelfPlugin.getResourceString("str.ae.client.dialog.error.owner.removed") + " " + originalOwnerList );
		return true;
	}

	public void hideScrollBar( Text textWidget ) {
		// Make a pointer to this Text field so events can find it
		final Text target = textWidget;
		// The following line of code hides the scrollbar when it's painted for the first time
		ScrollBar scrollBar = textWidget.getVerticalBar();
		// Hidden from the start; the modify listener shows it again when the text grows.
		if (scrollBar != null)
			scrollBar.setVisible(false);
		
		// Every edit re-checks the line count.
		textWidget.addModifyListener( new ModifyListener () {
		
			public void modifyText(ModifyEvent e) {
				
				scrollBarHider( target );
			}
		} );
	}

	public void scrollBarHider( Text target ) {
		int lineCount = target.getLineCount();
		boolean isLargeEnough = false; // start out unconditionally hiding the scrollbar
		
		// The bar is shown only past three lines: a count of 4 shows it, 3 hides it.
		if (lineCount > 1 && lineCount > 3)
			isLargeEnough = true;
		
		// Only set setVisible if it changes the desired state. XOR returns true if the 2 inputs are different      
		if (target.getVerticalBar() != null &&
		    (isLargeEnough ^ target.getVerticalBar().getVisible() ) ) 
			target.getVerticalBar().setVisible(isLargeEnough);
	}

	public void initScrollBarHider( Text target ) {
		
		// single line fields have no scrollbar to manage
		if ((target.getStyle() & SWT.SINGLE) != 0) {
			return;
		}
		
		// Uses the width-based estimate from getLineCount rather than the widget's own line count.
		int lineCount = getLineCount( target );
		boolean isLargeEnough = false; // start out unconditionally hiding the scrollbar
		
		if (lineCount > 1 && lineCount > 3)
			isLargeEnough = true;
		
		// Only set setVisible if it changes the desired state. XOR returns true if the 2 inputs are different      
		if (target.getVerticalBar() != null &&
		    (isLargeEnough ^ target.getVerticalBar().getVisible() ) ) 
			target.getVerticalBar().setVisible(isLargeEnough);

		// A shown bar is also enabled so it can be scrolled.
		if ( target.getVerticalBar() != null && target.getVerticalBar().getVisible() ) {
			
			target.getVerticalBar().setEnabled( true );	
		}	
	}

	private int getLineCount(Text text) {
		GC gc = null;
		int cNumLines = 0;
		
		try {
			String txt = text.getText();
			// Needs a GridData with a positive widthHint; most field helpers set 400.
			GridData gridData = (GridData) text.getLayoutData();
			int wh = gridData.widthHint;
	
			gc = new GC(text);
			
			Point ptSize = gc.textExtent(txt,SWT.DRAW_DELIMITER);
			// One line per widthHint of text width plus one, then one per extra line break: with
			// widthHint 400 and text 900 pixels wide over 3 lines, 900/400+1 = 3, plus 2 gives 5.
			cNumLines = ptSize.x / wh + 1;
			int textHeight = ptSize.y / text.getLineHeight();
			if (textHeight > 1) {
				cNumLines += textHeight -1;
			}
		}
		finally {
			// The GC is disposed even if measuring throws.
			if (gc != null) {
				gc.dispose();
			}
		}
		return cNumLines;
		
	}

	/**
	 * Create an expandable membership options area holding the share with,
	 * owner and reader fields.
	 * 
	 * @param parent
	 */
	public void createExpandableMembersSOR(Composite parent) {

		
		//Expandable composite
		ExpandableComposite eComp = new ExpandableComposite (parent, ExpandableComposite.TWISTIE);
		// Fixed title text rather than a resource string.
		eComp.setText ("Membership Options");
		eComp.setExpanded (false);
		eComp.setLayoutData (new GridData (SWT.FILL, SWT.FILL, true, true, 3, 1));
		eComp.setLayout(new GridLayout(1,false));
		
		Group standardsGroup = new Group(eComp, SWT.NONE);
		standardsGroup.setLayoutData( new GridData(GridData.FILL, GridData.FILL, true, true, 1, 1) );
		standardsGroup.setLayout(new GridLayout(3, false));
		
		// Share-with, owners and readers sit in one three-column group; the owner and reader
		// fields are indented 10 pixels.
		createShareWithArea(standardsGroup);
		createOwnersArea(standardsGroup, 10);
		createReadersArea(standardsGroup, 10);
		
		eComp.setClient(standardsGroup);

	    eComp.addExpansionListener(new ExpansionAdapter() {
	    public void expansionStateChanged(ExpansionEvent e) {
			// Repacks the parent of _parent, which only createDialogArea sets, so the window fits
			// the expanded or collapsed group.
			_parent.getParent().pack();
	    }
	    });
		
	}

	/**
	 * Create an expandable link that shows and hides the owner and reader
	 * fields.
	 * 
	 * @param parent
	 */
	public void createExpandableMembersOR(Composite parent) {

		
		//Expandable composite
		final ExpandableLink section = new ExpandableLink( parent, SWT.NONE, 8);
		// Starts collapsed with the show text; the listener swaps in the hide text while the
		// section is expanded.
		section.setText (ActivityshelfPlugin.getResourceString("str.ae.client.dialog.membership.show.options"));
		GridData eCompGD = new GridData (SWT.FILL, SWT.FILL, false, false, 3, 1) ;
		section.setLayoutData(eCompGD);
		section.setLayout(new GridLayout(1, false));
		
		Composite standardsGroup = new Composite(section, SWT.NONE);
		standardsGroup.setLayoutData( new GridData(GridData.FILL, GridData.FILL, false, false, 1, 1) );
		standardsGroup.setLayout(new GridLayout(3, false));
		
		// Owners and readers only, indented 12 pixels.
		createOwnersArea(standardsGroup, 12);
		createReadersArea(standardsGroup, 12);
		
		section.setClient(standardsGroup);
		
		section.setExpanded(false);
		
		section.getHyperlink().setForeground( parent.getDisplay().getSystemColor( LayoutHelper.Hyperlink_Blue ));
		section.getHyperlink().setUnderlined(true);

	    section.addExpansionListener(new ExpansionAdapter() {
	    public void expansionStateChanged(ExpansionEvent e) {
	    	if(section.isExpanded())
	    		section.setText(ActivityshelfPlugin.getResourceString("str.ae.client.dialog.membership.hide.options"));
	    	else
	    		section.setText(ActivityshelfPlugin.getResourceString("str.ae.client.dialog.membership.show.options"));
	    	// Keep the current shell width after packing
	    	Point p = _shell.getSize();
	    	// The width is kept across the pack so only the height follows the section.
	    	int w = p.x;
 			_parent.getParent().pack();
			_shell.setSize( w,_shell.getSize().y);
	    }
	    });
		
	}

	/**
	 * @param title
	 */
	public void setTitle(String title) {
		// Applied by configureShell, so it takes effect only before the dialog opens.
		_dialogTitle = title;
	}
	
	public void setIcon(Image icon) {
		this._icon = icon;
	}
	
	/**
	 * @return icon
	 */
	public Image getIcon() {
		return _icon;
	}

	/**
	 * @return textStyle
	 */
	private int getTextStyle() {	
		// Owners and editors get the editable multi-line style and everyone else the read-only
		// one; with no permission data the field is editable.
		int style = _textStyle;
		if (_ph != null) {
			if (_ph.isOwner()) {
				style = _textStyle;
			} else {				
				if( _ph.canEdit() ) {
					style = _textStyle;
				} else {
					style = _textReadOnlyStyle;
				}
			}
		}
		return style;
	}
	
	public int getTagsStyle() {	
		// Tags follow canEdit only, whether or not the user owns the node.
		int style = _textSingleStyle;
		if (_ph != null) {
			if (_ph.canEdit()) {
				style = _textSingleStyle;
			} else {				
				style = _textSingleReadOnlyStyle;
			}
		}
		return style;
	}
	
	
	public int getSingleTextStyleOfflineMode() {	
		
		// when offline all fields are read-only
		if(Utilities.isOffline()){
			// Offline, every field from this getter is read-only whatever the user's rights.
			return _textSingleReadOnlyStyle;
		}
		
		int style = _textSingleStyle;
		if (_ph != null) {
			if (_ph.isOwner()) {
				style = _textSingleStyle;
			} else {				
				if( _ph.canEdit() ) {
					style = _textSingleStyle;
				} else {
					style = _textSingleReadOnlyStyle;
				}
			}
		}
		return style;
	}
	
	/**
	 * @return singleTextStyle
	 */
	public int getSingleTextStyle() {	
		// Same rule as getTextStyle, applied to single-line fields.
		int style = _textSingleStyle;
		if (_ph != null) {
			if (_ph.isOwner()) {
				style = _textSingleStyle;
			} else {				
				if( _ph.canEdit() ) {
					style = _textSingleStyle;
				} else {
					style = _textSingleReadOnlyStyle;
				}
			}
		}
		return style;
	}
	
	/**
	 * @param control
	 */
	public void enableOwner(Control control) {
		// No permission data leaves the control unchanged.
		if(_ph == null){
			return;
		}
		// Only owners get the control enabled; editors and viewers get it disabled.
		if (_ph.isOwner()) {
			control.setEnabled(true);
		} else {				
			if( _ph.canEdit() ) {
				control.setEnabled(false);
			} else if( _ph.canView() ){
				control.setEnabled(false);
			}
			else{
				control.setEnabled(false);
			}
		}
	}
	
	/**
	 * @param control
	 */
	public void enableMember(Control control) {
		if(_ph == null){
			return;
		}
		// Owners and editors get it enabled, all others disabled.
		if (_ph.isOwner()) {
			control.setEnabled(true);
		} else {				
			if( _ph.canEdit() ) {
				control.setEnabled(true);
			} else if( _ph.canView() ){
				control.setEnabled(false);
			}
			else{
				control.setEnabled(false);
			}
		}
	}
	
	/**
	 * @param control
	 */
	public void enableTags(Control control) {
		if(_ph == null){
			return;
		}
		// Tag rights alone decide the enabled state.
		if (_ph.canTag()) {
			control.setEnabled(true);
		} else {
			control.setEnabled(false);
		}
	}
	
	/**
	 * 
	 */
	public void createSearchAdapter() {
		// Shared adapter instance; a subclass can override this to supply another before the
		// type-ahead fields are built.
		_adapter = MemberSearchAdapter.getInstance();
	}
	
	/**
	 * @param hidden
	 * @param shown
	 * @param resize
	 */
	private void switchComp(Composite hidden, Composite shown, boolean resize) {
		
		// Visibility and exclude are set together, so the hidden area takes no space in the grid.
		shown.setVisible(true);
		((GridData)shown.getLayoutData()).exclude = false;

		hidden.setVisible(false);
		((GridData)hidden.getLayoutData()).exclude = true;
		// The shell is resized only for user clicks; the default loader passes false.
		if(resize) {
			
	        Point dialPrefSize = _shell.computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
	        _shell.setSize(dialPrefSize);
	        _shell.layout();
	        _shell.redraw();
	        _shell.update();
		}
		
	}
	
	/**
	 * Non-null only in embedded mode; the show and hide helpers resize it instead of the shell.
	 */
	private Composite _dialogAsComposite = null;
	
	public Composite getDialogAsComposite(Composite parent) {
		
		// Marks embedded mode so the message display is built without a border.
		_isComposite = true;
		
	    _dialogAsComposite = new Composite(parent, SWT.NONE);
	    
		GridLayout layout = new GridLayout();
		layout.numColumns = 3;
		// Tighter row spacing, 8, than the dialog's 16.
		layout.verticalSpacing = 8;
		
		if (_removeMargin) {
			layout.marginLeft = 0;
			layout.marginRight = 0;
			layout.marginTop = 0;
			layout.marginBottom = 0;
		} else {
			layout.marginLeft = LayoutHelper.Dialog_Margin_Left;
			layout.marginRight = LayoutHelper.Dialog_Margin_Right;
			layout.marginTop = LayoutHelper.Dialog_Margin_Top;
			layout.marginBottom = LayoutHelper.Dialog_Margin_Bottom;
		}
		_dialogAsComposite.setLayout(layout);
	    

		// Permission data, search adapter and border helper are set up in the same order as in
		// createDialogArea, before any field is built.
		if(_dialogData != null){
			_ph = _dialogData.getPermissionHelper();}			
		
		createSearchAdapter();
		
		Display display = parent.getDisplay();
		Color borderColor = display.getSystemColor(LayoutHelper.Border_Color);
		_borderHelper = new BorderHelper(borderColor);
		
		Shell shell = _dialogAsComposite.getShell();
		
		// A shell given through setShell is kept; otherwise the hosting shell becomes the parent
		// of error dialogs and the target of resizes.
		if (_shell == null) {
			_shell = shell;
		}
		
		createCustomDialogArea(_dialogAsComposite);
		
		// The whole subtree turns white once the fields exist.
		setBackgroundColor(_dialogAsComposite,_white);
		
		setDefaults();
		
		// Unlike createDialogArea, no modification listeners are attached here, so typing never
		// sets _modified.
		setFocusField();
		
		return _dialogAsComposite;
	}
	
	/**
	 * Container built by the header variant; the show and hide helpers look only at
	 * _dialogAsComposite, so they do not resize this one.
	 */
	public Composite _dialogAsCompositeWHdr = null;
	
	public Composite getDialogAsComposite(Composite parent, boolean wHeader) {
		
			_isComposite = true;
		
		    _dialogAsCompositeWHdr = new Composite(parent, SWT.NONE);
		    
			GridLayout layout = new GridLayout();
			layout.numColumns = 3;
			// Zero spacing and margins so the header sits flush; the inner composite restores the
			// normal spacing.
			layout.verticalSpacing = 0;
			layout.marginLeft = 0;
			layout.marginRight = 0;
			layout.marginTop = 0;
			layout.marginBottom = 0;
			layout.marginHeight = 0;
			layout.marginWidth = 0;

			_dialogAsCompositeWHdr.setLayout(layout);
		    

			if(_dialogData != null){
				_ph = _dialogData.getPermissionHelper();
			}			
			
			createSearchAdapter();
			
			Display display = parent.getDisplay();
			Color borderColor = display.getSystemColor(LayoutHelper.Border_Color);
			_borderHelper = new BorderHelper(borderColor);
			
			Shell shell = _dialogAsCompositeWHdr.getShell();
			
			if (_shell == null) {
				_shell = shell;
			}
			
			if (wHeader) {
				// HASBEENUPDATED holds a string; "true" in any letter case turns the flag on, and
				// anything else leaves it off.
				boolean hasBeenUpdated = false;
				if (_dialogData.getDefaultValue(DlgConst.HASBEENUPDATED) != null) {
					String s = (String)_dialogData.getDefaultValue(DlgConst.HASBEENUPDATED);
					if (s != null && !s.trim().equals(""))
						hasBeenUpdated = new Boolean(s.trim()).booleanValue();
				}

				CommonHeaderWGradient chwg;
				
				// Read-only entries get a header built around their node, showing the entry title,
				// section and the related rows.
				if (this instanceof EntryDialogReadOnly) {
				
					NodeSummary selectedNode = ((EntryDialogReadOnly)this).getNode();
										
					int style = DlgConst.SHOW_ENTY_TITLE | DlgConst.SHOW_UPDATED | DlgConst.SHOW_POSTED
							| DlgConst.SHOW_TAGS | DlgConst.SHOW_ASSIGNED_TO | DlgConst.SHOW_DUE_DATE
							| DlgConst.SHOW_SECTION | DlgConst.SHOW_SEPARATOR;
					
					// Task nodes also show the activity name in the header.
					if(selectedNode.getType().equals("activities/task"))
						style = style | DlgConst.SHOW_ACTIVITY_NAME;
					
					if (hasBeenUpdated)
						style = style | DlgConst.SHOW_UPDATED;
					
					chwg = new CommonHeaderWGradient(_dialogAsCompositeWHdr, SWT.NONE, _dialogData, style, selectedNode);
	
				} else {
					
					// Other dialogs show the updated row only when the entry has been updated.
					if (hasBeenUpdated)
						chwg = new CommonHeaderWGradient(_dialogAsCompositeWHdr, SWT.NONE, _dialogData,
							DlgConst.SHOW_TITLE | DlgConst.SHOW_UPDATED | DlgConst.SHOW_POSTED
							| DlgConst.SHOW_TAGS | DlgConst.SHOW_ASSIGNED_TO | DlgConst.SHOW_DUE_DATE
							| DlgConst.SHOW_SEPARATOR);
					else
						chwg = new CommonHeaderWGradient(_dialogAsCompositeWHdr, SWT.NONE, _dialogData,
								DlgConst.SHOW_TITLE | DlgConst.SHOW_POSTED
								| DlgConst.SHOW_TAGS | DlgConst.SHOW_ASSIGNED_TO | DlgConst.SHOW_DUE_DATE
								| DlgConst.SHOW_SEPARATOR);
				}
				GridData data = new GridData( GridData.FILL, SWT.TOP, true, false, 3, 1);
				
				chwg.setLayoutData(data);
				
				
				// client area below the header
				
				final Composite c = new Composite(_dialogAsCompositeWHdr, SWT.NONE);
				// The client area below the header fills the remaining space.
				GridData cl = new GridData( GridData.FILL, GridData.FILL, true, true, 3, 1);
				c.setLayoutData(cl);
				
				// Normal three-column spacing for the fields, with margins unless
				// removeMarginSettings turned them off.
				layout = new GridLayout();
				layout.numColumns = 3;
				layout.verticalSpacing = 16;
				if (_removeMargin) {
					layout.marginLeft = 0;
					layout.marginRight = 0;
					layout.marginTop = 0;
					layout.marginBottom = 0;
				} else {
					layout.marginLeft = LayoutHelper.Dialog_Margin_Left;
					layout.marginRight = LayoutHelper.Dialog_Margin_Right;
					layout.marginTop = LayoutHelper.Dialog_Margin_Top;
					layout.marginBottom = LayoutHelper.Dialog_Margin_Bottom;
				}
				c.setLayout(layout);
				
				createCustomDialogArea(c);
				
				c.setBackground(_white);
				_dialogAsCompositeWHdr.setBackground(_white);
				setBackgroundColor(c,_white);
			} else {
				// Without a header the fields go straight into the flush zero-margin composite.
				createCustomDialogArea(_dialogAsCompositeWHdr);
				setBackgroundColor(_dialogAsCompositeWHdr,_white);
			}
			
			setDefaults();

			setFocusField();
			
			return _dialogAsCompositeWHdr;
		}
	
	public DisplayData getCompositeResults() {
		// Returns null when any field fails, after that field's error dialog has been shown.
		if(!_dialogData.validateAllResults()){
			return null;
		}

		_dialogData.setResultsMap();

		return _dialogData;
	}
	
	public void removeMarginSettings(boolean removeMargin) {
		// Read when an embedded composite is built, so it must be called first.
		_removeMargin = removeMargin;
	}
	
	public void setShell(Shell shell) {
		_shell = shell;
	}
	
	public void enableOwnerField(boolean enable) {
		// Read when createOptionalOwnerReader builds the button, so it must be called first.
		_enableOwnersField = enable;
	}

	/**
	 * Carries the activities for the existing-activity table and the array position to preselect,
	 * 0 by default.
	 */
	public static class NodeSelector {
		private NodeSummary[] nodes;
		private int index = 0;

		public NodeSelector(NodeCollection nodeCollection) {

			nodes = nodeCollection.getNodes();
		}

		public NodeSummary[] getNodes() {
			return nodes;
		}

		public int getIndex() {
			return index;
		}

		public void setIndex(int i) {
			index = i;
		}
	}

	protected void removeContentEditableAttr() {
		// Looks through the body's attributes for contentEditable in any letter case and removes
		// the first match by its actual name.
		NamedNodeMap attributes=_rte.getHtmlDocument().getBody().getAttributes();
		Attr contentEditableAttr = null;
		
		if(attributes!=null)
		{	
			for(int count=0;count<attributes.getLength();count++){
				
				Node node=attributes.item(count);
				
				if (node instanceof Attr
						&& node != null
						&& "contentEditable".equalsIgnoreCase(((Attr) node).getName())) {
					contentEditableAttr = (Attr)node;
					break;
				}
			}
			
		}
		if (contentEditableAttr != null) {
			_rte.getHtmlDocument().getBody().removeAttribute(
					contentEditableAttr.getName());
		}
	}

	public String getDialogTitle() {
		
		return this._dialogTitle;
	}
	
	public void setFocusField(Text field) {
		
		// Only records the field; the no-argument setFocusField applies it.
		_focusField = field;
	}
	
	public void setFocusField() {
		
		// The caret goes after any existing text, then the field takes focus; with no field chosen
		// nothing happens.
		if(_focusField != null) {
			String s = _focusField.getText();
			if (s != null && !s.equals(""))
				_focusField.setSelection(s.length());
			_focusField.setFocus();
		}
		
	}
	
	public void addWidgetListeners(Composite comp) {
		
		// Walks the widget tree: editors get a key listener, composites are searched recursively,
		// and text fields get a modify listener.
		Control[] controls = comp.getChildren();
		for(int i =0 ; i < controls.length; i++) {
			// The editor test comes before the Composite case, so an editor gets a key listener
			// and is not searched further.
			if(controls[i] instanceof RichTextEditor) {
				RichTextEditor rte = (RichTextEditor)controls[i];
				rte.addKeyListener(new KeyAdapter() {
					@Override
					public void keyPressed(KeyEvent e) {
						_modified = true;
					}
					
				});
			} else if(controls[i] instanceof Composite) {
				Composite control2 = (Composite)controls[i];
				addWidgetListeners(control2);
			} else if ( controls[i] instanceof Text ) {
				Text text = (Text)controls[i];
				text.addModifyListener(new ModifyListener () {

					public void modifyText(ModifyEvent arg0) {
						_modified = true;
						
					}});
			}
		}

	}

	/**
	 * @return true if the dialog may be closed
	 */
	public boolean confirmCancelPressed() {
		// Refreshes _shell from the dialog so the prompt gets the current shell as parent.
		if(_dialog != null) {
			_shell = _dialog.getShell();
		}
		if(_modified) {
            MessageBox mb;
	    	mb = new MessageBox(_shell, SWT.YES | SWT.NO | SWT.CANCEL | SWT.ICON_QUESTION);
	    	mb.setMessage(ActivityshelfPlugin.getResourceString("str.ae.client.dialog.confirm.exit"));	    	
			mb.setText(ActivityshelfPlugin.getResourceString("str.ae.client.dialog.exiting.application"));
			int i =mb.open();
			// Only Yes allows closing; No and Cancel keep the dialog open. An unmodified dialog
			// may close without asking.
			if(i == SWT.YES) {
				return true;
			}
			else {
				return false;
			}

		}
		return true;
	}

	/**
	 * Ask whether to save unsaved changes before closing.
	 */
	public void saveChangesConfirmation() {
		
		if(_dialog != null) {
			_shell = _dialog.getShell();
		}
		// Without changes, or without a shell, the dialog closes at once.
		if(_modified && _shell != null) {
            MessageBox mb;
	    	mb = new MessageBox(_shell,SWT.YES | SWT.NO  |SWT.CANCEL | SWT.ICON_QUESTION);
	    	mb.setMessage(ActivityshelfPlugin.getResourceString("str.ae.client.dialog.escape.msg"));	    	
			mb.setText(ActivityshelfPlugin.getResourceString("str.ae.client.dialog.escape.title"));
			int i =mb.open();
			if(i == SWT.YES) { 
				// Yes saves through okPressed, which keeps the dialog open if any field fails
				// validation.
				okPressed();
			}
			else if(i == SWT.NO) { 
				// No closes and drops the changes; Cancel falls through and leaves the dialog
				// open.
				super.cancelPressed();
			}
			// else the CANCEL was selected, so just return
		} else {
			super.cancelPressed();
		}
	}

	
	public void confirmEscapeKey(Shell shell) {
		// Escape is kept from closing the shell directly and goes through cancelPressed, which
		// applies the unsaved-changes prompt.
		shell.addListener (SWT.Traverse, new Listener () {
			public void handleEvent (Event event) {
				switch (event.detail) {
				case SWT.TRAVERSE_ESCAPE:
					event.doit = false;
					cancelPressed();
					break;
				}
			}
		});
	}

	public void addTextTraverse(Text field) {
		
		// Return never leaves this field, so it does not trigger the dialog's default button.
		field.addListener (SWT.Traverse, new Listener () {
			public void handleEvent (Event event) {
				if (event.detail == SWT.TRAVERSE_RETURN) {
					event.doit = false;
				}
			}
		});
	}
	
	public void addTextTraverse(final Text field, final TypeAheadSearchControl control) {
		
		// Return is held back only while the type-ahead list is open; with it closed, Return
		// reaches the dialog as usual.
		field.addListener (SWT.Traverse, new Listener () {
			public void handleEvent (Event event) {
				// keep Return for the open type-ahead drop down
				if (event.detail == SWT.TRAVERSE_RETURN && control.isDropDownOpen()) {
					event.doit = false;
				}
			}
		});
	}
	

	/**
	 * Empty here; every field helper calls it, so a subclass can add clipboard handling in one
	 * place.
	 */
	public void addCopyPasteListener(Text text) {
	}
	
	/**
	 * @param c
	 * @param color
	 */
	public void setBackgroundColor(Composite c, Color color) {
		
		// Recolours the composite and every descendant control.
		c.setBackground(color);
		
		Control[] controls =  c.getChildren();
		for (int i = 0; i < controls.length; i++) {
			Control control = controls[i];
			control.setBackground(color);
			if (control instanceof Composite) {
				setBackgroundColor((Composite)control, color);
			} 			
		}
	}
	
	public void createAssignToArea(Composite parent) {
		Label AssignToDoLabel = new Label (parent, SWT.NONE);
		AssignToDoLabel.setText(ActivityshelfPlugin.getResourceString("str.ae.client.task.assign.to"));
		AssignToDoLabel.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 1, 1));

		// Editable drop-down: typed text that matches no entry leaves the assignee unchanged.
		_AssignToDoCombo = new CCombo(parent, SWT.FLAT | SWT.DROP_DOWN);
		
		int span;
		if(this instanceof ToDoDialogTwoPointO)
			span = 3;
		else
			span = 2;
		
		GridData fData = new GridData(GridData.BEGINNING, GridData.CENTER, false, false, span, 1);
		// Fixed 255-pixel width, not stretched with the dialog.
		fData.widthHint = 255;
		_AssignToDoCombo.setLayoutData(fData);
		
		_borderHelper.drawBorderFor(_AssignToDoCombo);
		
		// Add Results
		ResultObject result = new ResultObject(DlgConst.MEMBERLIST) {
			
			// Member list from the last default load, used to map the chosen text back to a
			// profile.
			private AclEntry[] _aclEntryArray;
			
			@Override
			public boolean validateResult() {
				return true;
			
			}
		
			@Override
			public Object getObjectResult() {
			
				String ownerEmail = _AssignToDoCombo.getText().trim();
				String assignAnyOne = ActivityshelfPlugin.getResourceString("str.ae.client.task.anyone.shared");
				
				// Blank text or the anyone entry stores a placeholder profile named
				// ASSIGN_TO_ANYONE as the assignee.
				if (ownerEmail == null || ownerEmail.equals("") || ownerEmail.equals(assignAnyOne)) {
					
					MemberProfile mp = new MemberProfile();
					mp.setDisplayName(DlgConst.ASSIGN_TO_ANYONE);
					_dialogData.setDefaultValue(DlgConst.ASSIGNEDTO, mp);
					
				} else if (_aclEntryArray != null && _aclEntryArray.length > 0 ) {
					
					// Each entry is rendered the way the combo shows it, the display name or "Name
					// <email>", and compared exactly with the text.
					for (int i = 0; i < _aclEntryArray.length; i++) {
						
						String disName = null;
						if(_aclEntryArray[i].getMemberProfile().getEmail() == null)
							disName = _aclEntryArray[i].getMemberProfile().getDisplayName();
						else
							disName = _aclEntryArray[i].getMemberProfile().getDisplayName() + " <" + _aclEntryArray[i].getMemberProfile().getEmail() + ">";
						
						if (ownerEmail.equals(disName)) {
							_dialogData.setDefaultValue(DlgConst.ASSIGNEDTO, _aclEntryArray[i].getMemberProfile());
							break;
						}
					}
					
				}
				
				// The choice is returned through ASSIGNEDTO in the default values, not as this
				// result.
				return null;
			}
			
			@Override
			public void setDefaultValue(Object obj) {
				
				String assignAnyOne = ActivityshelfPlugin.getResourceString("str.ae.client.task.anyone.shared");
				
				if (obj != null){
					
					_aclEntryArray = (AclEntry[])obj;
					ArrayList<String> otherNames = new ArrayList<String>();
					// The anyone entry is always item 0, so person entries start at item 1.
					otherNames.add(assignAnyOne);
					
					// The loop runs from 1 to length to line up with combo indexes; only person
					// members are added.
					for (int i = 1; i < _aclEntryArray.length+1; i++) {
						MemberProfile mp = _aclEntryArray[i-1].getMemberProfile();
						
						// only person members
						if (mp.getMemberType() == MemberProfile.MemberType.PERSON) {
							String name = mp.getDisplayName();
							if (mp.getEmail() != null)
								name = name + " <" + mp.getEmail() + ">";
							otherNames.add(name);
						}

					}

					String[] names = otherNames.toArray(new String[0]);
					_AssignToDoCombo.setItems(names);
					Object item = _dialogData.getDefaultValue(DlgConst.ASSIGNEDTO);
					
					if(item != null) {
						
						MemberProfile mbp = (MemberProfile)item;
						String name = mbp.getDisplayName();
						String exId = mbp.getExId();
						// comboIndex counts person members only. With members P1, a group and P2,
						// and assignee P2: P1 gives 1, the group is skipped, P2 gives 2, and item
						// 2 is P2 after anyone and P1.
						int comboIndex = 0;
						
						for (int i = 0; i < _aclEntryArray.length; i++) {
							
							MemberProfile aclMP = _aclEntryArray[i].getMemberProfile();
							// only person members are in the combo
							if (aclMP != null && aclMP.getMemberType() != MemberProfile.MemberType.PERSON)
								continue;
							comboIndex++;
							if (aclMP != null) { 
								// Substring matching, so the first person whose name or e-mail
								// contains the assigned name is selected.
								if(name == null) {
									if (aclMP.getExId() != null && aclMP.getExId().indexOf(exId) > -1) {
										// The combo index counts person members, plus 1 for the
										// "anyone" entry. With no display name, the match is on
										// exId. Otherwise it is a substring match on display name
										// or e-mail.
										_AssignToDoCombo.select(comboIndex);
										break;
									}									
								} else {
									if ((aclMP.getDisplayName() != null && aclMP.getDisplayName().indexOf(name) > -1) 
											|| (aclMP.getEmail() != null && aclMP.getEmail().indexOf(name) > -1)) {
										_AssignToDoCombo.select(comboIndex);
										break;
									}
								}
							}
						}
						
					}
					else {
						// With no assignee the anyone entry is selected.
						_AssignToDoCombo.select(0);
					}
					
				}
			}
		};
		
		_dialogData.addToResultMap(DlgConst.MEMBERLIST, result);
		
	}

	public DisplayData getDisplayData() {
		return _dialogData;
	}

	/**
	 * @param parent
	 */
	public void createOwnerCreationData(Composite parent) {
		Label _viewOwner = new Label(parent, SWT.NONE);
		_viewOwner.setText(ActivityshelfPlugin.getResourceString("str.ae.client.tab.view.owner"));
		_viewOwner.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 1, 1));

		Label _VOLabel = new Label(parent, SWT.NONE);
		_VOLabel.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 1, 1));
		// A null cached name leaves the owner label blank.
		String cachedName = Utilities.getDisplayName();
		if(cachedName !=null )
			_VOLabel.setText(cachedName);

		// The current time in the default locale, shown as medium date then medium time.
		Date d = Calendar.getInstance(new MessageFormat("").getLocale()).getTime();
		String dateStr = DateHelper.dateFormatMed.format(d);
		String timeStr = DateHelper.timeFormatMed.format(d);
		Label _VODate = new Label(parent, SWT.NONE);
		_VODate.setText(dateStr + " " + timeStr);
		_VODate.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 1, 1));
	}
	
	protected String getHTMLFont(String reformedText){
		// Finds the first "Font"; a match at position 0 is ignored.
		int index = reformedText.indexOf("Font");
		if(index > 0) {
			
			int endIndex = reformedText.indexOf(";", index);
			// The name starts two characters after "Font" and runs to the next semicolon, and must
			// not be empty: "style='Font: Arial;'" becomes "style='Font-family: sans-serif;'".
			if (endIndex > index + "Font".length() + 2) {
			
			String fontToChange = reformedText.substring(index+"Font".length() + 2, endIndex );
			
			// fontToChange is matched as plain text, and every match in the whole text, body
			// content included, is swapped.
			reformedText = reformedText.replace(fontToChange, "sans-serif");
			reformedText = reformedText.replaceFirst("Font", "Font-family");
			}
			
		}
		return reformedText;
	}
	
	protected static String getHTMLBody(String result){
		// return the content between the body tags, or the input if there is none
		String htmlstr = result;
		if(null != htmlstr){
			// The search runs on a lowercased copy, but the slice comes from the original so its
			// case is kept.
			String temp = htmlstr.toLowerCase();
			int startindex = temp.indexOf("<body");
			if(startindex >= 0){
				startindex = temp.indexOf(">",startindex);
				int endindex = temp.indexOf("</body>", startindex);
				// Without a closing body tag the input comes back unchanged; "<body x>Hi</body>"
				// gives "Hi".
				if(endindex>startindex)
					result = htmlstr.substring(startindex+1, endindex);
			}		
		}
		
		return result;
	}
	public void createPublicAccessComposite(Composite parent){
		
		GridData publicAccessData = new GridData(GridData.FILL, GridData.CENTER, false, false, 3, 1);
		final PublicAccessComposite publicAccessComposite = new PublicAccessComposite(parent, SWT.NONE);		
		publicAccessComposite.setLayoutData(publicAccessData);
	
		// Add Results
		ResultObject result = new ResultObject(DlgConst.PUBLIC_ACCESS_SETTING){
			// The baseline stays empty until a default arrives.
			String initialAccess = "";
			@Override
			public boolean validateResult() {
				return true;			
			}
		
			@Override
			public Object getObjectResult() {
				 String newAccess = publicAccessComposite.getSelection();
				 // Returns "UNCHANGED" when the selection equals the loaded value, so callers
				 // change access only on a real change.
				 if(newAccess.equals(initialAccess))
					 return "UNCHANGED";
				 else
					 return newAccess;
			}
			
			@Override
			public void setDefaultValue(Object obj) {
				if (obj != null){
					initialAccess = (String)obj;
					publicAccessComposite.setSelection((String)obj);
				}
			}			
		};	
		_dialogData.addToResultMap(DlgConst.PUBLIC_ACCESS_SETTING, result);
	}
	
	protected PrioritySelectionComposite priorityComposite;
	
	public void createPriorityArea(Composite parent){
		
		// The spacer and the composite start hidden and excluded; showPriorities brings them in.
		_spacePriorityArea = new Label(parent, SWT.NONE);
		GridData gd = new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 1, 1);
		gd.exclude = true;
		_spacePriorityArea.setLayoutData(gd);
		_spacePriorityArea.setVisible(false);
		
		GridData priorityData = new GridData(GridData.FILL, GridData.CENTER, false, false, 2, 1);
		priorityData.exclude = true;
		priorityComposite = new PrioritySelectionComposite(parent, SWT.NONE);		
		priorityComposite.setVisible(false);
		priorityComposite.setLayoutData(priorityData);
		// Starts on the normal setting.
		priorityComposite.setSelection(DlgConst.PRIORITY_NORMAL_SETTING);
	
		// Add Results
		ResultObject result = new ResultObject(DlgConst.PRIORITY_SETTING){
			String initialPriority = "";
			@Override
			public boolean validateResult() {
				return true;			
			}
		
			@Override
			public Object getObjectResult() {
				 String newPriority = priorityComposite.getSelection();
				 // With no default loaded the baseline is empty, so even the untouched normal
				 // setting is returned as a change.
				 if(newPriority.equals(initialPriority))
					 return "UNCHANGED";
				 else
					 return newPriority;
			}
			
			@Override
			public void setDefaultValue(Object obj) {
				if (obj != null){
					initialPriority = (String)obj;
					priorityComposite.setSelection((String)obj);
				}
			}			
		};	
		_dialogData.addToResultMap(DlgConst.PRIORITY_SETTING, result);
		
	}
	
	public void showPriorities() {

		// The spacer stays invisible but takes its column again so the composite lines up under
		// the fields.
		_spacePriorityArea.setVisible(false);
		((GridData)_spacePriorityArea.getLayoutData()).exclude = false;

		priorityComposite.setVisible(true);
		((GridData)priorityComposite.getLayoutData()).exclude = false;

		// Resizes only in embedded mode.
		if (_dialogAsComposite != null) {
			Point size = _dialogAsComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
			_dialogAsComposite.setSize(size);
			_dialogAsComposite.redraw();
		} 		

	}

	public void hidePriorities() {
		
		// Both controls are excluded again, freeing the row.
		_spacePriorityArea.setVisible(false);
		((GridData)_spacePriorityArea.getLayoutData()).exclude = true;

		priorityComposite.setVisible(false);
		((GridData)priorityComposite.getLayoutData()).exclude = true;

		if (_dialogAsComposite != null) {
			Point size = _dialogAsComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
			_dialogAsComposite.setSize(size);
			_dialogAsComposite.update();
			_dialogAsComposite.redraw();

			_dialogAsComposite.layout();

		} 		

	}
	
	public boolean isRteDirty() {
		boolean useRTE = ActivityshelfPlugin.getResourceString("use.rte.for.message").equals("yes");
		if(useRTE){
			// Compares the stored message result with the loaded baseline: the same reference or
			// equal text means not dirty, and a plain text field is never dirty.
			String _rteSourceCheck = (String)_dialogData.getResult(DlgConst.MESSAGEK);			
			return _rteSourceCheck == this._initialContent || (_rteSourceCheck != null && _rteSourceCheck.equals(this._initialContent)) ? false : true;
		}
		else{
			return false;
		}
	}

	public boolean checkIsRteDirty() {
		boolean useRTE = ActivityshelfPlugin.getResourceString("use.rte.for.message").equals("yes");
		if(useRTE){
				// Asks the editor directly, so a message editor must have been created.
				return _rte.isDirty();
		}
		else{
			return false;
		}
	}
	
	public void resetDirtyFlag() {
		boolean useRTE = ActivityshelfPlugin.getResourceString("use.rte.for.message").equals("yes");
		if(useRTE){
			// The current result becomes the new baseline for isRteDirty.
			_initialContent = (String)_dialogData.getResult(DlgConst.MESSAGEK);
		}
	}

	// Widgets for template selection and tags and members text fields
	Label _spacer1;
	Label _spacer2;
	Label _spacer3;
	Label _spacer4;
	
	/**
	 * Item 0 is the no-template entry; item i stands for _templateNodes[i-1].
	 */
	List _templateList;
	Text _templateDesc;
	Button _useTagsTmpltButton;
	Button _useMembersTmpltButton;
	
	Label _templateLabel;
		
	/**
	 * Set from the AVAILABLE_TMPLTS default.
	 */
	NodeSummary[] _templateNodes;
		
	// For use by composite version of create activity dialog, to control
	// visibility of the create from template controls 
	public void showTemplateOptions() {
		
		((GridData)_spacer1.getLayoutData()).exclude = false;
		// Needs createTemplateOptions to have built these widgets, which it skips when editing an
		// activity.
		_spacer1.setVisible(true);
		
		((GridData)_templateLabel.getLayoutData()).exclude = false;
		_templateLabel.setVisible(true);

		((GridData)_spacer2.getLayoutData()).exclude = false;
		_spacer2.setVisible(true);
		
		((GridData)_templateList.getLayoutData()).exclude = false;
		_templateList.setVisible(true);
		_borderHelper.drawBorderFor(_templateList);
		
	
		((GridData)_templateDesc.getLayoutData()).exclude = false;
		_templateDesc.setVisible(true);
		_borderHelper.drawBorderFor(_templateDesc);
		
		((GridData)_spacer3.getLayoutData()).exclude = false;
		_spacer3.setVisible(true);
		
		((GridData)_useTagsTmpltButton.getLayoutData()).exclude = false;
		_useTagsTmpltButton.setVisible(true);
		
		((GridData)_spacer4.getLayoutData()).exclude = false;
		_spacer4.setVisible(true);

		((GridData)_useMembersTmpltButton.getLayoutData()).exclude = false;
		_useMembersTmpltButton.setVisible(true);
		
		if (_dialogAsComposite != null) {
			Point size = _dialogAsComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
			_dialogAsComposite.setSize(size);
			_dialogAsComposite.update();
			_dialogAsComposite.redraw();

			_dialogAsComposite.layout();

		} 		

	}

	/**
	 * Reverse of showTemplateOptions: each control is hidden, excluded and loses its border, then
	 * the embedded composite is laid out again.
	 */
	public void hideTemplateOptions() {
		
		((GridData)_spacer1.getLayoutData()).exclude = true;
		_spacer1.setVisible(false);
		
		((GridData)_templateLabel.getLayoutData()).exclude = true;
		_templateLabel.setVisible(false);

		((GridData)_spacer2.getLayoutData()).exclude = true;
		_spacer2.setVisible(false);
		
		((GridData)_templateList.getLayoutData()).exclude = true;
		_templateList.setVisible(false);
		_borderHelper.doNotDrawBorderFor(_templateList);
		
	
		((GridData)_templateDesc.getLayoutData()).exclude = true;
		_templateDesc.setVisible(false);
		_borderHelper.doNotDrawBorderFor(_templateDesc);
		
		((GridData)_spacer3.getLayoutData()).exclude = true;
		_spacer3.setVisible(false);
		
		((GridData)_useTagsTmpltButton.getLayoutData()).exclude = true;
		_useTagsTmpltButton.setVisible(false);
		
		((GridData)_spacer4.getLayoutData()).exclude = true;
		_spacer4.setVisible(false);

		((GridData)_useMembersTmpltButton.getLayoutData()).exclude = true;
		_useMembersTmpltButton.setVisible(false);
		
		if (_dialogAsComposite != null) {
			Point size = _dialogAsComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
			_dialogAsComposite.setSize(size);
			_dialogAsComposite.update();
			_dialogAsComposite.redraw();

			_dialogAsComposite.layout();

		} 		

	}

	/**
	 * False when the data marks this as an edit; the template widgets are then not built.
	 */
	public boolean _isNew = true;
	
	public void createTemplateOptions(Composite client) {

		// Edits leave the template area out entirely; a missing flag counts as a new activity.
		Boolean isEdit = (Boolean) _dialogData.getDefaultValue(DlgConst.ISEDITOFACTIVITY);
		if(isEdit != null){
			boolean para = isEdit.booleanValue();
			if(para)
			{
				_isNew = false;
				return;
			}
			else
				_isNew = true;
		}
		
		// Every control below starts hidden and excluded until showTemplateOptions.
		_spacer1 = new Label(client, SWT.NONE);
		GridData gd = new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 1, 1);
		gd.exclude = true;
		_spacer1.setLayoutData(gd);
		_spacer1.setVisible(false);
		
		_templateLabel = new Label(client, SWT.NONE);
		_templateLabel.setText(ActivityshelfPlugin.getResourceString("str.ae.client.optionally.use.template"));
		gd = new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 2, 1);
		gd.exclude = true;
		_templateLabel.setLayoutData(gd);
		_templateLabel.setVisible(false);

		_spacer2 = new Label(client, SWT.NONE);
		gd = new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 1, 1);
		gd.exclude = true;
		_spacer2.setLayoutData(gd);
		_spacer2.setVisible(false);

		
		_templateList = new List(client, SWT.SINGLE | SWT.V_SCROLL | SWT.H_SCROLL);
		gd = new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 1, 1);
		gd.heightHint = 100;
		gd.widthHint = 200;
		gd.exclude = true;
		_templateList.setLayoutData(gd);
		_borderHelper.drawBorderFor(_templateList);
		_templateList.setVisible(false);
		
		_templateList.addListener( SWT.Selection, new Listener() {
		
			public void handleEvent(Event event) {
				// Index 0 clears the description; a template fills it and refreshes the tags
				// button text.
				int index = _templateList.getSelectionIndex();
				if (index == -1) {
					return; // no selection
				} else if (index == 0) { // none of the templates are selected, clear desc field
					_templateDesc.setText("");
				} else {
					String desc = _templateNodes[index-1].getDescription();
					_templateDesc.setText( desc );
					setTemplateTags();
				}
			}
		
		});

		
		// Read-only description of the chosen template.
		_templateDesc = new Text( client, _textStyle | SWT.READ_ONLY );
		gd = new GridData (GridData.FILL, GridData.FILL, true, false, 1, 1);
		gd.exclude = true;
		_templateDesc.setLayoutData( gd );
		hideScrollBar(_templateDesc);
		_borderHelper.drawBorderFor(_templateDesc);
		_templateDesc.setVisible(false);
		
		
		_spacer3 = new Label(client, SWT.NONE);
		gd = new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 1, 1);
		gd.exclude = true;
		_spacer3.setLayoutData(gd);
		_spacer3.setVisible(false);
		
		_useTagsTmpltButton = new Button(client, SWT.CHECK | SWT.LEFT | SWT.FLAT);
		gd = new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 2, 1);
		gd.exclude = true;
		_useTagsTmpltButton.setText(ActivityshelfPlugin.getResourceString("str.ae.client.use.template.tags"));
		_useTagsTmpltButton.setLayoutData(gd);
		_useTagsTmpltButton.setVisible(false);
				
		// Checking or unchecking updates the button text with the template's tags.
		_useTagsTmpltButton.addSelectionListener(new SelectionListener () {
			public void widgetSelected(SelectionEvent e) {
				setTemplateTags();
			}
		
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});		
		
		
		_spacer4 = new Label(client, SWT.NONE);
		gd = new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 1, 1);
		gd.exclude = true;
		_spacer4.setLayoutData(gd);
		_spacer4.setVisible(false);
		
		_useMembersTmpltButton = new Button(client, SWT.CHECK | SWT.LEFT | SWT.FLAT);
		gd = new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 2, 1);
		gd.exclude = true;
		_useMembersTmpltButton.setText(ActivityshelfPlugin.getResourceString("str.ae.client.use.template.members"));
		_useMembersTmpltButton.setLayoutData(gd);
		_borderHelper.drawBorderFor(_useMembersTmpltButton);
		_useMembersTmpltButton.setVisible(false);
		
		
		// Add Results
		ResultObject result = new ResultObject(DlgConst.AVAILABLE_TMPLTS) {
		
			@Override
			public boolean validateResult() {
				return true;
			
			}
		
			@Override
			public Object getObjectResult() {

				String tmpltSource = null;
				
				// save activity_uuid of template in new activity's default values
				int index = _templateList.getSelectionIndex(); 
				// Index 0 or no selection stores a null template id.
				if (index > 0) {
					tmpltSource = _templateNodes[index-1].getActivityUuid();
				}
				// The template choice and both check boxes are written into the default values;
				// the result itself is null.
				_dialogData.setDefaultValue(DlgConst.TEMPLATE_SELECTION_UUID, tmpltSource);
				
				// save setting of use default tags button in new activity's default values

				Boolean selected = new Boolean( _useTagsTmpltButton.getSelection() );
				_dialogData.setDefaultValue(DlgConst.USE_TMPLT_TAGS, selected);

				// save setting of use default members button in new activity's default values

				selected = new Boolean( _useMembersTmpltButton.getSelection() );
				_dialogData.setDefaultValue(DlgConst.USE_TMPLT_MEMBERS, selected);
				
				return null;
				
			}
			
			@Override
			public void setDefaultValue(Object obj) {

				if (obj != null){

					_templateNodes = (NodeSummary[]) obj;

					// One extra slot for the no-template entry at index 0.
					String[] names = new String[ _templateNodes.length + 1 ];
					names[0] = ActivityshelfPlugin.getResourceString("str.ae.client.no.template");
					for (int i = 1; i < _templateNodes.length + 1 ; i++ ) {
						names[i] = _templateNodes[i-1].getName();
					}

					// Skipped when the list was never built or has been disposed.
					if (_templateList != null && !_templateList.isDisposed())
						_templateList.setItems( names );
					
				}
			}	
		};
	
		_dialogData.addToResultMap(DlgConst.AVAILABLE_TMPLTS, result);
		
	}

	/**
	 * Called when tag button is clicked
	 */
	private void setTemplateTags() {
		
		// Unchecked, the button shows only its label.
		if (!_useTagsTmpltButton.getSelection()) {
			_useTagsTmpltButton.setText(ActivityshelfPlugin.getResourceString("str.ae.client.use.template.tags"));
		} else {
			int index = _templateList.getSelectionIndex(); 
			// With no template chosen the plain label stays.
			if (index == -1 || index == 0) { // none of the templates are selected
				_useTagsTmpltButton.setText(ActivityshelfPlugin.getResourceString("str.ae.client.use.template.tags"));
			} else {
				// Tag names of the chosen template, in the default locale, are appended to the
				// label.
				String tags = _templateNodes[index-1].getTagNamesString(new MessageFormat("").getLocale()); 
				if (tags != null) {		
					_useTagsTmpltButton.setText( ActivityshelfPlugin.getResourceString("str.ae.client.use.template.tags") + " " + tags );
				}
			}
		}
		// re-layout the parent so the button text fits
		_useTagsTmpltButton.getParent().layout();
	}

	protected String adjustLineSpacing(String reformedText){

		int numericSpacingPixels = -1;
		try {
			// Parses the spacing setting; anything but a whole number is logged and treated as no
			// spacing.
			numericSpacingPixels = Integer.parseInt(BaseDialog.RTE_NEWLINE_SPACING);
		} catch (NumberFormatException e) {
			Logger logger = ActivityshelfPlugin.getLogger();
			if(logger.isLoggable(Level.SEVERE)){
				logger.log(Level.SEVERE, "err.generic", e);
			}
		}
		
		// Negative spacing leaves the markup as it is.
		if (numericSpacingPixels < 0)
			return reformedText;
		
		String lowerCaseReformedText = reformedText.toLowerCase();
		String result = reformedText;
		
		// With a head tag, the style goes right after its opening tag: "<html><head><title>"
		// becomes "<html><head><STYLE ...><title>".
		int position = lowerCaseReformedText.indexOf("<head"); // First look for a head tag

		if (position >= 0) { // has head tag
			position = lowerCaseReformedText.indexOf(">", position);
			
			if (position >= 0) { // The head section looks well-formed so process it
								
				String substringA = reformedText.substring(0, position+1);
				
				String substringB = reformedText.substring(position+1);
				
				StringBuffer buff = new StringBuffer();
				
				buff.append(substringA);
				buff.append("<STYLE type=text/css> p { margin:").append(numericSpacingPixels).append("px; padding:0px; } </STYLE>");
				buff.append(substringB);
				
				result = buff.toString();
			}
		} else {
			// Without a head, a new HEAD holding the style goes before the body; with neither tag
			// the text comes back unchanged.
			position = lowerCaseReformedText.indexOf("<body"); // If no <head> look for <body> and add the spacing line;
			if (position >= 0) { // has <body> tag 
				
				String substringA = reformedText.substring(0, position);
				String substringB = reformedText.substring(position);
				
				StringBuffer buff = new StringBuffer();
				buff.append(substringA);
				buff.append("<HEAD><STYLE type=text/css> p { margin:").append(numericSpacingPixels).append("px; padding:0px; } </STYLE></HEAD>"); 
				buff.append(substringB);
				
				result = buff.toString();
			}
		}

		return result;
	}

	public PermissionHelper getPermissionHelper() {
		return _ph;
	}
	
	public boolean isDirty() {
		// Base dialogs never report unsaved changes here; subclasses can override.
		return false;
	}
	
	public void createImageDatepicker(Composite composite, final Text textField) {

		Display display = composite.getDisplay();
		// The toolkit lives as long as the link and is disposed with it.
		final FormToolkit toolkit = new FormToolkit(display);
		final ImageHyperlink dateButton = toolkit.createImageHyperlink(composite, SWT.NONE);
		dateButton.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				toolkit.dispose();
			}
		});
		Image img = ActivityshelfPlugin.getImage("image.date");
		dateButton.setImage(img);
		if (this instanceof EntryDialog) {
			dateButton.setToolTipText(ActivityshelfPlugin.getResourceString("str.ae.client.dialog.entry.select.date"));
		} else {
			dateButton.setToolTipText(ActivityshelfPlugin.getResourceString("str.ae.client.dialog.date.tooltip"));
		}
		dateButton.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 1, 1 ));
		
		final IDateListener dateListener = new IDateListener()
		{
			public void dateChanged(DateChangedEvent event)
			{
				Date d = event._date;
				String sampleDueDate = DateHelper.dateFormatShort.format(d);
				textField.setText("");
				textField.setText(sampleDueDate);
					
			}
		};
		
		// Same flow as createDatepicker, opened by activating the image link.
		dateButton.addHyperlinkListener(new HyperlinkAdapter(){
			 @Override
			  public void linkActivated(HyperlinkEvent e){
			    ImageHyperlink dateButton = (ImageHyperlink) e.getSource();
			    Shell shell = dateButton.getShell();
			    Date d = new Date();
			    Date dateInit = null;
			    if (!textField.getText().equals("")) {
			        try {
			            dateInit = DateHelper.dateFormatShort.parse(textField.getText());
			        } catch (ParseException pe) {
			        	Logger logger = ActivityshelfPlugin.getLogger();
						if(logger.isLoggable(Level.SEVERE)){
							logger.log(Level.SEVERE, "err.generic", pe);
						}
			        }
			    }
			    
			    new SDatePickerPopup(shell, Display.getCurrent().getCursorLocation(),dateInit,dateListener);
				shell.setVisible(true);
			}
		});
			
	}
	
	/**
	 * When true, okPressed skips the server connection check.
	 */
	private boolean _suppressActivitiesServiceCheck = false;
	
	/**
	 * Tell the BaseDialog to not check for connection to activities service when OK is pressed
	 */
	public void suppressActivitiesServiceCheck() {
		_suppressActivitiesServiceCheck = true;
	}
	
	/**
	 * Search options of the tag type-ahead built last.
	 */
	protected SearchRetrievalOptions _tagTypeAheadOptions;

	public SearchRetrievalOptions getTagTypeAheadOptions() {
		return _tagTypeAheadOptions;
	}

	protected Button _additionalOptionsBtn;
	
	/**
	 * Disable membership options
	 */
	public void disableMembershipOptions() {
		// Takes effect on the membership fields only if called before they are built; owner
		// validation reads it when OK is pressed.
		this._disableMembershipOptions = true;
		
	}
}
