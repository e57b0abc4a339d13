/*
 * Builds the field area of an entry dialog as a four-column grid composite that asks its owning
 * EntryDialog to create the fixed fields for that dialog's kind, then lets more date, name, text,
 * file or bookmark fields be added later. The constructor picks the kind from the dialog's class
 * and builds the fixed fields, and only then records itself as the changing composite that later
 * additions go into. Each add method hands widget creation to the dialog, then relayouts, redraws
 * the rich-text area and marks the dialog modified. The properties menu ties three of these add
 * methods to menu items.
 */
package com.ibm.openactivities.client.common.dialog;

import com.ibm.openactivities.client.common.ActivityshelfPlugin;
import com.ibm.openactivities.client.common.actions.MenuCreator;
import com.ibm.openactivities.client.common.util.FontHelper;
import com.ibm.openactivities.data.Field;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Hyperlink;

public class EntryDialogDynamicComposite extends Composite {


	Hyperlink _attachFileLink;
	Hyperlink _addBookmarkLink;
	Hyperlink _addPropertiesLink;
	Hyperlink _testRemoveLink;
	Hyperlink _addNameLink;
	Hyperlink _link;

	//main composite for this
	Composite _changingComposite;
	FormToolkit _form = null;

	Color _blue = FontHelper.getColor(FontHelper.FONT_COLOR_BLUE);
	/**
	 * Background that every add method sets on this composite after creating a new field.
	 */
	Color _white = FontHelper.getColor(FontHelper.FONT_COLOR_WHITE);

	//the owning entry dialog
	EntryDialog _entryDialog;

	//whether this belongs to the comment dialog
	private boolean _isComment = false;

	//whether this belongs to the To-Do dialog
	private boolean _isToDo = false;

	//whether this belongs to something other than comment or To-Do
	private boolean _isEntry = false;



	/**
	 * Constructor for the Dynamic Composite
	 * 
	 * @param parent The SWT Parent
	 * @param style The SWT Layout Style to use
	 * @param entryDlg Pointer to entry dialog
	 */
	public EntryDialogDynamicComposite(Composite parent, int style, EntryDialog entryDlg)
	{
		super(parent, style);
		// Four columns with no outer margin except a 1-pixel right and a 2-pixel top margin, and
		// 10 pixels between rows.
		GridLayout layout = new GridLayout (4, false);
		layout.verticalSpacing = 10;
		layout.marginWidth = 0; 
		layout.marginHeight = 0;
		layout.marginLeft = 0;
		layout.marginRight = 1;
		layout.marginTop = 2;
		layout.marginBottom = 0;
		setLayout(layout);
		
		_form = new FormToolkit(getDisplay());

		//determine the dialog type once
		_entryDialog = entryDlg;
		// The kind flags must be set before createWidgets runs, because createStaticWidgetFields
		// branches on them. Exactly one of the three becomes true, and a subclass of
		// EntryCommentDialog also counts as a comment dialog because instanceof matches
		// subclasses.
		if(_entryDialog instanceof EntryCommentDialog){
			_isComment = true;
		}
		else if(_entryDialog instanceof ToDoDialogTwoPointO){
			_isToDo = true;
		}
		else{
			_isEntry = true;
		}

		createWidgets(this);
	}

	public void createWidgets(Composite parent)
	{
		//create non-changing fields:
		createStaticWidgetFields(parent);
		// Assigned only after the static fields exist, so an add method called with a null
		// composite while those are being built returns null and adds nothing.
		_changingComposite = parent;
	}

	/**
	 * Adds a file input field to the given composite, or to the changing composite if none is given.
	 */
	public Composite createFileWidgets(Composite composite, Field field){
		// A null composite means use the changing composite. If that has not been set yet there is
		// nowhere to add, so null is returned and no widgets are created.
		if (composite == null) {
		    if (_changingComposite == null) {
		        // if not yet created: ignore
		        return null;
		    }
		    
			composite = _changingComposite;
		}

		// The owning dialog builds the actual input controls, and this class only handles
		// placement and the refresh that follows.
		_entryDialog.createFileInputField(composite, field);
		_entryDialog.setBackgroundColor(this, _white);	

		// Relayouts the parent with changed set to true so the grid recomputes sizes for the newly
		// added controls. The rich-text area is then redrawn and the dialog is flagged as
		// modified.
		composite.getParent().layout(true);
		_entryDialog.redrawRTE();
		_entryDialog.setConfirmationHelperModified();

		// Returns the composite the field went into, which the caller can pass back to add further
		// fields to the same place.
		return composite;
	}


	/**
	 * Same pattern as createFileWidgets, with the dialog creating a link input.
	 */
	public Composite createBookmarkWidgets(Composite composite, Field field){
		if (composite == null) {
            if (_changingComposite == null) {
                // if not yet created: ignore
                return null;
            }
            
            composite = _changingComposite;
        }

		_entryDialog.createLinkInput(composite, field);
		_entryDialog.setBackgroundColor(this, _white);

		composite.getParent().layout(true);
		_entryDialog.redrawRTE();
		_entryDialog.setConfirmationHelperModified();

		return composite;
	}

	/**
	 * The menu listeners call this method and its name and text variants with a null field, which
	 * is passed straight on to the dialog.
	 */
	public Composite createDueDateWidgets(Composite composite, Field field){
		if (composite == null) {
            if (_changingComposite == null) {
                // if not yet created: ignore
                return null;
            }
            
            composite = _changingComposite;
        }

		_entryDialog.createDateFields(composite, field);
		_entryDialog.setBackgroundColor(this, _white);	

		composite.getParent().layout(true);
		_entryDialog.redrawRTE();
		_entryDialog.setConfirmationHelperModified();

		return composite;

	}

	public Composite createNameWidgets(Composite composite, Field field){
		if (composite == null) {
            if (_changingComposite == null) {
                // if not yet created: ignore
                return null;
            }
            
            composite = _changingComposite;
        }

		_entryDialog.createNameInput(composite, field);
		_entryDialog.setBackgroundColor(this, _white);	

		composite.getParent().layout(true);
		_entryDialog.redrawRTE();
		_entryDialog.setConfirmationHelperModified();
		
		return composite;

	}

	public Composite createTextWidgets(Composite composite, Field field){
		if (composite == null) {
            if (_changingComposite == null) {
                // if not yet created: ignore
                return null;
            }
    
            composite = _changingComposite;
        }

        _entryDialog.createTextInput(composite, field);
        _entryDialog.setBackgroundColor(this, _white);	

        composite.getParent().layout(true);
        _entryDialog.redrawRTE();
        _entryDialog.setConfirmationHelperModified();
	
	    return composite;
	
	}

	/**
	 * Colors a hyperlink, but in high-contrast mode it uses the system widget foreground instead
	 * so the theme's colors take over. Because it calls Display.getCurrent(), it must run on the
	 * UI thread.
	 */
	public static void setForegroundForLink(final Hyperlink link, final Color color)
	{		
		Display display = Display.getCurrent();
		if(!display.getHighContrast()){
			link.setForeground(color);
		}
		else{
			link.setForeground(display.getSystemColor(SWT.COLOR_WIDGET_FOREGROUND));
		}

		// The same color choice is applied again on mouse enter, exit and hover, so the link keeps
		// its color while the pointer moves over it. High contrast is checked again each time, so
		// a mode switch takes effect on the next mouse event.
		link.addMouseTrackListener(new MouseTrackListener() {

			public void mouseEnter(MouseEvent e) {

				setColor();
			}

			public void mouseExit(MouseEvent e) {
				setColor();
			}

			public void mouseHover(MouseEvent e) {
				setColor();
			}

			private void setColor() {
				Display display = Display.getCurrent();
				if (!display.getHighContrast()) {
					link.setForeground(color);
				} else {
					link.setForeground(display.getSystemColor(SWT.COLOR_WIDGET_FOREGROUND));
				}
			}

		});
	}


	public void createOfflineMenu(final Control control){	

		// Each activation builds a fresh menu, fills it with the three property items and shows it
		// just below the control's bounds. For example, a control at y 40 with height 20 puts the
		// menu at y 60.
		_addPropertiesLink.addHyperlinkListener(new HyperlinkAdapter() {
			public void linkActivated(HyperlinkEvent e) {
				MenuCreator menuCreator = new MenuCreator(EntryDialogDynamicComposite.this);

				fillMenu(control, menuCreator);

				//create the menu:
				Rectangle bounds = control.getBounds();
				menuCreator.setMenuLocation(new Point(
						bounds.x, bounds.y + bounds.height));
				menuCreator.getMenu().setVisible(true);
			}
		});

	}

	/**
	 * Create the menu to the properties hyperlink
	 * 
	 * @param control
	 * 
	 * @param menu The menu
	 */
	public void fillMenu(Control control, MenuCreator menu) {

		// Each item's listener adds one more field of that kind to the changing composite.
		menu.addMenuItem(ActivityshelfPlugin.getResourceString("str.ae.client.entry.dialog.date.property"),
				null, selectionListenerDate, 0, null);
		menu.addMenuItem(ActivityshelfPlugin.getResourceString("str.ae.client.entry.dialog.name.property"),
				null, selectionListenerName, 0, null);
		menu.addMenuItem(ActivityshelfPlugin.getResourceString("str.ae.client.entry.dialog.text.property"),
				null, selectionListenerText, 0, null);

		}
	
	SelectionAdapter selectionListenerDate = new SelectionAdapter() {
		public void widgetSelected(SelectionEvent e) {
			createDueDateWidgets(_changingComposite, null);
		}
	};
	
	SelectionAdapter selectionListenerName = new SelectionAdapter() {
		public void widgetSelected(SelectionEvent e) {
			createNameWidgets(_changingComposite, null);
		}
	};
	
	SelectionAdapter selectionListenerText = new SelectionAdapter() {
		public void widgetSelected(SelectionEvent e) {
			createTextWidgets(_changingComposite, null);
		}
	};

	public Composite getChangingComposite(){
		return _changingComposite;
	}

	/**
	 * For creating fields that aren't going to change no matter what entry type we're in.
	 * 
	 * @param composite
	 */
	public void createStaticWidgetFields(Composite composite){

		//create the fields for the dialog type
		if(_isComment){
			// Exactly one branch runs, chosen by the flags set in the constructor.
			createCommentFields(composite);
		}
		else if(_isToDo){
			createToDoFields(composite);
		}
		else if(_isEntry){
			createEntryFields(composite);
		}

	}




	/**
	 * A comment dialog gets only the private check box.
	 */
	public void createCommentFields(Composite composite){
		_entryDialog.createPrivateCBField(composite);
	}



	/**
	 * To-Do fields are created in a fixed order: task, due date, tags, section, assignee and
	 * finally the private check box. This order is the order in which they flow into the
	 * four-column grid.
	 */
	public void createToDoFields(Composite composite){

		_entryDialog.createTaskInputArea(composite);

		_entryDialog.createDueDateNoExample(composite);

		_entryDialog.createTagInputAreaField(composite);

		_entryDialog.createSectionArea(composite);

		_entryDialog.createAssignToArea(composite);

		//create the Private Check-Box
		_entryDialog.createPrivateCBField(composite);

	}



	/**
	 * General entries get a title, tags and section before the private check box, and no due date
	 * or assignee.
	 */
	public void createEntryFields(Composite composite){


		_entryDialog.createTitleInput(composite);

		_entryDialog.createTagInputAreaField(composite);

		_entryDialog.createSectionArea(composite);

		//create the Private Check-Box
		_entryDialog.createPrivateCBField(composite);


	}


}
