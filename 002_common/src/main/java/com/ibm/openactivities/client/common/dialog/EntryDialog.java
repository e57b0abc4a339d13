/*
 * Builds the dialog used to create or edit an entry, on top of BaseDialog: fixed inputs (title,
 * tags, section, private and notify check boxes, rich-text body) plus removable custom fields
 * (link, date, text, name, file). Each create method builds SWT widgets and registers an anonymous
 * ResultObject in the inherited _dialogData under a key; that object validates the widget, returns
 * its value and loads its default. Custom-field keys come from getNextIncrementedConstant, which
 * prefixes a running positionIndicator, so the order of create calls decides the keys. Call
 * setNodeForEditMode before the dialog area is built so existing node fields are recreated; close
 * links dispose a field's widgets and drop its key from the result map.
 */
package com.ibm.openactivities.client.common.dialog;

import com.ibm.lconn.client.service.LCDelegate;
import com.ibm.lconn.client.service.data.FileSizeConfig;
import com.ibm.openactivities.client.common.ActivityshelfPlugin;
import com.ibm.openactivities.client.common.search.MemberSearchAdapter;
import com.ibm.openactivities.client.common.search.TagSearchAdapter;
import com.ibm.openactivities.client.common.search.TypeAheadSearchControl;
import com.ibm.openactivities.client.common.util.ConfirmationHelper;
import com.ibm.openactivities.client.common.util.DateHelper;
import com.ibm.openactivities.client.common.util.FontHelper;
import com.ibm.openactivities.client.common.util.Utilities;
import com.ibm.openactivities.data.Content;
import com.ibm.openactivities.data.Field;
import com.ibm.openactivities.data.NodeSummary;
import com.ibm.openactivities.util.MailUtils;
import com.ibm.rcp.rte.RichTextEditorFactory;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.internet.AddressException;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.accessibility.AccessibleAdapter;
import org.eclipse.swt.accessibility.AccessibleEvent;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Hyperlink;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

/**
 * Depends on inherited state not declared here, such as _dialogData, _borderHelper, _shell, _rte,
 * _textTag, _privateCheckBox and filePathToRemember, so these create methods only work inside a
 * BaseDialog that has set them up.
 */
public class EntryDialog extends BaseDialog {

	/**
	 * Created lazily by whichever runs first, the LabelWidgetObject constructor or
	 * createCloseLink, and then shared by every label link and close link in the dialog.
	 */
	protected FormToolkit _form = null;
	/**
	 * Null until createCustomDialogArea runs; createDynamicEditField and the close-link handler
	 * dereference it, so neither may run before the dialog area exists.
	 */
	protected EntryDialogDynamicComposite _dynamicComposite;

	/**
	 * Set only through setNodeForEditMode; when non-null, createCustomDialogArea rebuilds its
	 * visible fields and the section combo preselects its parent.
	 */
	protected NodeSummary _node;
	protected boolean _isEditMode = false;
	/**
	 * Optional; setConfirmationHelperModified does nothing while this is null.
	 */
	protected ConfirmationHelper _confirmationHelper;

	/**
	 * Stays null unless createTitleInput has run, in which case getEntryTitle returns an empty
	 * string and the title result validates as true.
	 */
	private Text _entryTitleTextField;
	/**
	 * At most one of _sectionCombo and _sectionNameLabel is created by createSectionArea,
	 * depending on whether a fixed section name was supplied as a default.
	 */
	private CCombo _sectionCombo;
	private Label _sectionNameLabel;

	/**
	 * The starting count seeds positionIndicator, so new field keys continue after the node's
	 * existing fields; a start of 3 makes the first generated key "3_" followed by the field
	 * constant.
	 */
	public EntryDialog(Shell parent, int startingNumOfFieldsOfNode) {
		super(parent, ActivityshelfPlugin.getResourceString("str.entry"));//get the label for this dialog
		positionIndicator = startingNumOfFieldsOfNode;
	}

	/**
	 * Same as the first constructor, but the caller supplies the string passed to BaseDialog
	 * instead of the "str.entry" resource.
	 */
	public EntryDialog(Shell parent, String labelDelimiter, int startingNumOfFieldsOfNode) {
		super(parent, labelDelimiter);
		positionIndicator = startingNumOfFieldsOfNode;
	}

	@Override
	public void createCustomDialogArea(Composite dialogArea) {
		// The composite receives this dialog so its field builders can call back here; it spans
		// all three grid columns of the dialog area.
		this._dynamicComposite = new EntryDialogDynamicComposite(dialogArea, SWT.NONE, this);
		GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1);
		this._dynamicComposite.setLayoutData(gd);

		// the dialog can be loaded for editting existing entries which means it may have fields that are 
		// custom to this node.  _node will contain a reference to the node.
		if (_node != null) {
			// check for existing fields from this node
			List<Field> existingFields = _node.getFields();
			// Assumes getFields returns a list rather than null; an empty list skips the rebuild.
			if (existingFields.size() > 0) {
				createDynamicFields(existingFields);
			}
		}

		// The editor is added after the dynamic composite so it sits below the custom fields in
		// the grid.
		createRTEInputNoLabel(dialogArea);

		// Placed last so focus is set once every input exists.
		setFocusField();
	}

	/**
	 * Hidden fields are skipped in both loops. The first loop steps positionIndicator back by the
	 * number of visible fields before they are rebuilt; for example, a start of 5 with two visible
	 * fields and one hidden field leaves 3.
	 */
	public void createDynamicFields(List<Field> fields) {
		// Each visible field is recreated below and increments positionIndicator again,
		// so step the position back by the number of visible fields first.
		for (Field field : fields) {
			if (!field.isHidden()) {
				positionIndicator--;
			}
		}

		for (Field field : fields) {
			if (!field.isHidden()) {
				createDynamicEditField(field);
			}
		}
	}

	/**
	 * Dispatches on the field type to the matching builder on the dynamic composite, all placed in
	 * its changing composite; a type matching none of the five branches creates no widgets.
	 */
	private void createDynamicEditField(Field field) {

		int type = field.getType();
		Composite parent = _dynamicComposite.getChangingComposite();

		if (type == Field.FieldType.TEXT) { // text
			_dynamicComposite.createTextWidgets(parent, field);
		} else if (type == Field.FieldType.DATE) { // due date
			_dynamicComposite.createDueDateWidgets(parent, field);
		} else if (type == Field.FieldType.URI) { // bookmark
			_dynamicComposite.createBookmarkWidgets(parent, field);
		} else if (type == Field.FieldType.FILE) { // file
			_dynamicComposite.createFileWidgets(parent, field);
		} else if (type == Field.FieldType.PERSON) { // name
			_dynamicComposite.createNameWidgets(parent, field);
		}

	}

	/**
	 * Must be called before the dialog area is created, because createCustomDialogArea and the
	 * section default read _node and _isEditMode at that time.
	 */
	public void setNodeForEditMode(NodeSummary node) {
		_isEditMode = true;
		_node = node;
	}

	/**
	 * getEntryTitle - gives access to the title of the entryDialog
	 * 
	 **/
	public String getEntryTitle() {
		// Guards against being called before createTitleInput has built the field.
		if (this._entryTitleTextField != null) {
			return (this._entryTitleTextField.getText());
		}
		return "";
	}

	/**
	 * Adds the title label and single-line text to the parent grid and registers the TITLE result.
	 */
	public void createTitleInput(Composite parent) {

		Label labelTextLink = new Label(parent, SWT.NONE);
		labelTextLink.setText(ActivityshelfPlugin.getResourceString("str.ae.client.dialog.header.title")); //$NON-NLS-1$
		GridData gdt = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		labelTextLink.setLayoutData(gdt);

		int textStype = this.getSingleTextStyle();
		this._entryTitleTextField = new Text(parent, textStype);

		this.addCopyPasteListener(this._entryTitleTextField);

		GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1);
		gd.widthHint = 400;
		// Height is one text line plus 3 pixels, the same sizing used for the other single-line
		// inputs here.
		gd.heightHint = this._entryTitleTextField.getLineHeight() + 3;
		this._entryTitleTextField.setLayoutData(gd);

		// Border drawing is delegated to the inherited border helper for every input this class
		// builds.
		_borderHelper.drawBorderFor(this._entryTitleTextField);

		setFocusField(this._entryTitleTextField);

		// The title is required: text that is empty or only whitespace, such as "   ", trims to ""
		// and shows an error dialog before returning false.
		this._dialogData.addToResultMap(DlgConst.TITLE, new ResultObject(DlgConst.TITLE) {
			@Override
			public boolean validateResult() {
				if (_entryTitleTextField == null) {
					return true;
				} else {
					String title = _entryTitleTextField.getText().trim();
					if ((title == null) || title.equals("")) { //$NON-NLS-1$
						String dialogTitle = ActivityshelfPlugin.getResourceString("str.ae.client.validation.title.error");
						String message = ActivityshelfPlugin.getResourceString("str.ae.client.validation.title.error.msg");
						MessageDialog.openError(_shell, dialogTitle, message);
						return false;
					}

					return true;
				}

			}

			@Override
			public Object getObjectResult() {
				// Returns the raw text without trimming, so leading and trailing spaces reach the
				// result.
				return _entryTitleTextField.getText();
			}

			@Override
			public void setDefaultValue(Object object) {
				// A null default leaves the field as it is.
				if (object != null) {
					_entryTitleTextField.setText((String) object);
				}
			}
		});
	}

	/**
	 * Per-link state shared by the bookmark name field's focus listener and its result object.
	 */
	public class BookMarkTitleFlags {
		/**
		 * True once the user has typed a name or one was loaded, meaning the name text should be
		 * written into the result.
		 */
		private boolean _needsTitleSaved = false;
		/**
		 * True while the gray placeholder title is shown instead of user text.
		 */
		private boolean _isDefaultTitle = true;

		public void setNeedsTitleSaved(boolean flag) {
			this._needsTitleSaved = flag;
		}

		public boolean getNeedsTitleSaved() {
			return this._needsTitleSaved;
		}

		public void setIsDefaultTitle(boolean flag) {
			this._isDefaultTitle = flag;
		}

		public boolean getIsDefaultTitle() {
			return this._isDefaultTitle;
		}
	}

	public void createLinkInput(Composite parent, Field field) {

		// One flags object per link field, captured by the focus listener and the result object so
		// they agree on whether the name is a placeholder.
		final BookMarkTitleFlags _titleFlagsObject = new BookMarkTitleFlags();

		final LabelWidgetObject labelWidgetObject = new LabelWidgetObject(parent, ActivityshelfPlugin.getResourceString("str.ae.client.text.entry.link"));

		int textStype = this.getSingleTextStyle();

		final Text nameOfLinkText = new Text(parent, textStype);

		GridData gdt = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
		gdt.heightHint = nameOfLinkText.getLineHeight() + 3;
		nameOfLinkText.setLayoutData(gdt);
		// Setting the gray title for the bookmark
		nameOfLinkText.setForeground(FontHelper.getColor(FontHelper.FONT_COLOR_GRAY));

		// The name field gets a border like the URL field.
		_borderHelper.drawBorderFor(nameOfLinkText);

		textStype = textStype | SWT.LEFT_TO_RIGHT;
		final Text textLink = new Text(parent, textStype); // URLs are always shown left to right
		this.addCopyPasteListener(textLink);
		GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		gd.widthHint = 400;
		gd.heightHint = textLink.getLineHeight() + 3;
		textLink.setLayoutData(gd);
		textLink.setText("http://");

		_borderHelper.drawBorderFor(textLink);

		// The key is the current position plus the link constant, for example "4_" followed by
		// DlgConst.LINKK, and advances the counter.
		final String textFieldConstant = getNextIncrementedConstant(DlgConst.LINKK);

		// Every control listed here is disposed by the close link; the name text is included so no
		// orphan widget stays in the grid.
		List<Control> listOfControls = new ArrayList<Control>();
		listOfControls.add(labelWidgetObject.getLabelWidget());
		listOfControls.add(textLink);
		listOfControls.add(nameOfLinkText);
		createCloseLink(parent, listOfControls, textFieldConstant, ActivityshelfPlugin.getResourceString("str.ae.client.text.entry.link"));

		// Loaded once and captured by the listeners below so the placeholder can be restored
		// later.
		String bookmarktitle = ActivityshelfPlugin.getResourceString("str.ae.client.bookmark.title");

		nameOfLinkText.setText(bookmarktitle);

		nameOfLinkText.addFocusListener(new FocusListener() {

			// On first focus the placeholder is cleared and the text turned black; later focus
			// events leave user text alone because the default flag is now false.
			public void focusGained(FocusEvent e) {

				// Clear the gray default title and switch to black text for user input.
				if (_titleFlagsObject.getIsDefaultTitle()) {
					_titleFlagsObject.setIsDefaultTitle(false);
					nameOfLinkText.setText("");
					nameOfLinkText.setForeground(FontHelper.getColor(FontHelper.FONT_COLOR_BLACK));
					_titleFlagsObject.setNeedsTitleSaved(true);
				}

			}

			public void focusLost(FocusEvent e) {

				// Leaving the name blank or only whitespace restores the gray placeholder and
				// resets both flags, so a placeholder is never saved as the name.
				if ((nameOfLinkText.getText() != null) && (nameOfLinkText.getText().trim().equals(""))) {
					nameOfLinkText.setText(bookmarktitle);
					nameOfLinkText.setForeground(FontHelper.getColor(FontHelper.FONT_COLOR_GRAY));
					_titleFlagsObject.setNeedsTitleSaved(false);
					_titleFlagsObject.setIsDefaultTitle(true);
				}

			}

		});
		// Validation checks the label length first, then the URL.
		this._dialogData.addToResultMap(textFieldConstant, new ResultObject(textFieldConstant) {
			@Override
			public boolean validateResult() {
				if (!validateLabel(labelWidgetObject.getLabelValue()))//if label of the field is too long
				{
					return false;
				}
				String url = textLink.getText().trim().toLowerCase();
				if ((url == null) || (url == "") || (url.compareTo("http://") == 0) || !Utilities.isValidUrl(url)) { //$NON-NLS-1$ //$NON-NLS-2$
					String message = ActivityshelfPlugin.getResourceString("str.ae.client.text.link.error.msg");
					String titleMessage = ActivityshelfPlugin.getResourceString("str.ae.client.text.link.error.msg.lbl");
					MessageDialog.openError(_shell, titleMessage, message);
					return false;
				}

				return true;
			}

			@Override
			public Object getObjectResult() {
				EntryFieldDataObject entryObject = new EntryFieldDataObject(textFieldConstant);
				entryObject.setLabel(labelWidgetObject.getLabelValue());
				entryObject.setType(DlgConst.LINKK);
				String textLinkVal = textLink.getText().trim();
				if (textLinkVal.indexOf("://") == -1) {
					textLinkVal = "http://" + textLinkVal;
				}
				entryObject.setValue(textLinkVal);
				// The name goes into the misc map only when the user typed one, never the
				// placeholder.
				if (_titleFlagsObject.getNeedsTitleSaved()) {
					entryObject.addEntryToMiscMap("NAMEOFLINK", nameOfLinkText.getText());
				}
				// For an existing field its uuid is attached under ENTRYFIELDID, so the result can
				// be tied back to the stored field.
				if (field != null) {
					String uuid = field.getUuid();
					entryObject.addEntryToMiscMap(DlgConst.ENTRYFIELDID, uuid);
				}

				return entryObject;
			}

			@Override
			public void setDefaultValue(Object object) {
				if (object != null) {
					EntryFieldDataObject obj = (EntryFieldDataObject) object;
					String url = (String) obj.getValue();
					if ((url != null) && !(url.trim().equals(""))) {
						textLink.setText(url);
					}
					String label = obj.getLabel();
					labelWidgetObject.setLabel(label);

					nameOfLinkText.setForeground(FontHelper.getColor(FontHelper.FONT_COLOR_BLACK));

					String name = (String) obj.getValueFromMiscMap("NAMEOFLINK");

					if ((name != null) && (!name.trim().equals(""))) {
						nameOfLinkText.setText(name);
						_titleFlagsObject.setIsDefaultTitle(false);
						_titleFlagsObject.setNeedsTitleSaved(true);
					} else {
						nameOfLinkText.setText(bookmarktitle);
						nameOfLinkText.setForeground(FontHelper.getColor(FontHelper.FONT_COLOR_GRAY));
					}

				} else {
					// With no default the placeholder text is set; the gray color is the one
					// applied at construction.
					nameOfLinkText.setText(bookmarktitle);
				}

			}
		});

	}

	/**
	 * Builds a date field: editable label, then an inner composite holding the date text, the
	 * date-picker image and the close link.
	 */
	public void createDateFields(Composite parent, Field field) {
		LabelWidgetObject labelWidgetObject = new LabelWidgetObject(parent, ActivityshelfPlugin.getResourceString("str.ae.client.dialog.entry.date"));

		// Three columns inside the inner composite: date text, picker and close link.
		Composite temp = new Composite(parent, SWT.NONE);
		GridLayout gridLayout = new GridLayout(3, false);
		gridLayout.marginHeight = 2;
		gridLayout.marginWidth = 1;
		gridLayout.horizontalSpacing = 2;
		temp.setLayout(gridLayout);
		GridData gd = new GridData(SWT.LEFT, SWT.CENTER, false, false, 3, 1);
		temp.setLayoutData(gd);

		int textStype = this.getSingleTextStyle();
		final Text textDue = new Text(temp, textStype);
		this.addCopyPasteListener(textDue);
		textDue.setText(""); //$NON-NLS-1$
		GridData gd1 = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		// Fixed 75-pixel width for a short date string.
		gd1.widthHint = 75;
		gd1.heightHint = textDue.getLineHeight() + 3;
		textDue.setLayoutData(gd1);

		this._borderHelper.drawBorderFor(textDue);
		// The inherited picker writes the chosen date into textDue.
		super.createImageDatepicker(temp, textDue);

		final String dateFieldConstant = getNextIncrementedConstant(DlgConst.DUEDATEK);

		// Disposing the inner composite also disposes the text, picker and close link inside it.
		List<Control> listOfControls = new ArrayList<Control>();
		listOfControls.add(labelWidgetObject.getLabelWidget());
		listOfControls.add(temp);
		createCloseLink(temp, listOfControls, dateFieldConstant, ActivityshelfPlugin.getResourceString("str.ae.client.dialog.entry.date"));

		this._dialogData.addToResultMap(dateFieldConstant, new ResultObject(dateFieldConstant) {
			@Override
			public boolean validateResult() {
				if (!validateLabel(labelWidgetObject.getLabelValue()))//if label of the field is too long
				{
					return false;
				}
				// Both an empty value and one that fails to parse show the same date error
				// message.
				String value = textDue.getText();
				if ((value == null) || value.trim().equals("")) { //$NON-NLS-1$
					String message = ActivityshelfPlugin.getResourceString("str.ae.client.date.error.msg");
					String titleMessage = ActivityshelfPlugin.getResourceString("str.ae.client.date.error.msg.lbl");
					MessageDialog.openError(_shell, titleMessage, message);
					return false;
				} else //validate the date format
				{
					try {
						// DateHelper.dateFormatShort is a shared DateFormat, and setLenient(false)
						// changes it for every other user. Non-lenient parsing rejects
						// out-of-range parts that a lenient format would roll over into the next
						// month or year.
						DateFormat df = DateHelper.dateFormatShort;
						df.setLenient(false);
						df.parse(value);
						return true;
					} catch (ParseException e) {
						Logger log = ActivityshelfPlugin.getLogger();
						if (log.isLoggable(Level.SEVERE)) {
							log.log(Level.SEVERE, "err.generic", e);
						}
						String message = ActivityshelfPlugin.getResourceString("str.ae.client.date.error.msg");
						String titleMessage = ActivityshelfPlugin.getResourceString("str.ae.client.date.error.msg.lbl");
						MessageDialog.openError(_shell, titleMessage, message);
						return false;
					}
				}
			}

			@Override
			public Object getObjectResult() {
				EntryFieldDataObject entryFieldDataObject = new EntryFieldDataObject(dateFieldConstant);
				entryFieldDataObject.setLabel(labelWidgetObject.getLabelValue());
				entryFieldDataObject.setType(DlgConst.DUEDATEK);
				// The value handed back is the typed string, while setDefaultValue reads its
				// default as a Date and formats it with the same short format.
				entryFieldDataObject.setValue(textDue.getText());
				if (field != null) {
					String uuid = field.getUuid();
					entryFieldDataObject.addEntryToMiscMap(DlgConst.ENTRYFIELDID, uuid);
				}
				return entryFieldDataObject;
			}

			@Override
			public void setDefaultValue(Object object) {
				if (object != null) {
					EntryFieldDataObject obj = (EntryFieldDataObject) object;
					Date dt = (Date) obj.getValue();
					// A null date leaves the text empty but still applies the label.
					if (dt != null) {
						DateFormat formatter = DateHelper.dateFormatShort;
						String str = formatter.format(dt);
						textDue.setText(str);
					}
					String label = obj.getLabel();
					labelWidgetObject.setLabel(label);
				}
			}
		});
	}

	/**
	 * Builds a plain text field: editable label, one text spanning two columns, then the close
	 * link.
	 */
	public void createTextInput(Composite parent, Field field) {
		String textBase = ""; //$NON-NLS-1$
		if (field != null) {
			textBase = field.getName();
		}
		LabelWidgetObject labelWidgetObject = new LabelWidgetObject(parent, ActivityshelfPlugin.getResourceString("str.ae.client.text.entry.text"));

		int textStype = this.getSingleTextStyle();
		final Text textName = new Text(parent, textStype);
		this.addCopyPasteListener(textName);
		// Spanning two columns leaves the grid's last column for the close link.
		GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
		gd.widthHint = 400;
		gd.heightHint = textName.getLineHeight() + 3;
		textName.setLayoutData(gd);

		this._borderHelper.drawBorderFor(textName);

		final String textFieldConstant = getNextIncrementedConstant(DlgConst.TEXT);
		List<Control> listOfControls = new ArrayList<Control>();
		listOfControls.add(labelWidgetObject.getLabelWidget());
		listOfControls.add(textName);
		createCloseLink(parent, listOfControls, textFieldConstant, ActivityshelfPlugin.getResourceString("str.ae.client.text.entry.text"));

		this._dialogData.addToResultMap(textFieldConstant, new ResultObject(textFieldConstant) {
			@Override
			public boolean validateResult() {
				if (!validateLabel(labelWidgetObject.getLabelValue()))//if label of the field is too long
				{
					return false;
				}
				// Empty or whitespace-only text shows an error dialog and fails validation.
				String name = textName.getText().trim();
				if ((name == null) || name.equals("")) { //$NON-NLS-1$
					String dialogTitle = ActivityshelfPlugin.getResourceString("str.ae.client.dialog.entry.text.error");
					String message = ActivityshelfPlugin.getResourceString("str.ae.client.dialog.entry.text.error.msg");
					MessageDialog.openError(_shell, dialogTitle, message);
					return false;
				}

				return true;
			}

			@Override
			public Object getObjectResult() {
				EntryFieldDataObject entryObject = new EntryFieldDataObject(textFieldConstant);
				entryObject.setLabel(labelWidgetObject.getLabelValue());
				entryObject.setType(DlgConst.TEXT);
				// The untrimmed text is stored, unlike the check above, which trims.
				entryObject.setValue(textName.getText());
				if (field != null) {
					String uuid = field.getUuid();
					entryObject.addEntryToMiscMap(DlgConst.ENTRYFIELDID, uuid);
				}

				return entryObject;
			}

			@Override
			public void setDefaultValue(Object object) {
				// The value is cast to String and applied together with the label.
				if (object != null) {
					EntryFieldDataObject obj = (EntryFieldDataObject) object;
					String val = (String) obj.getValue();
					textName.setText(val);
					String label = obj.getLabel();
					labelWidgetObject.setLabel(label);
				}
			}
		});
	}

	/**
	 * Builds the tags input as a type-ahead control backed by TagSearchAdapter, storing its search
	 * options and text control in inherited fields.
	 */
	public void createTagInputAreaField(Composite parent) {
		Label lbl = new Label(parent, SWT.NONE);
		lbl.setText(ActivityshelfPlugin.getResourceString("str.ae.client.text.tags"));
		lbl.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1));

		int tagsStyle = this.getTagsStyle();
		TypeAheadSearchControl taControl = new TypeAheadSearchControl(parent, tagsStyle, TagSearchAdapter.getInstance(), TagSearchAdapter.TAGS);
		this._tagTypeAheadOptions = taControl.getDropDown().getSearchOptions();
		this._textTag = taControl.getControl();

		this.addCopyPasteListener(this._textTag);
		GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1);
		gd.heightHint = this._textTag.getLineHeight() + 3;
		this._textTag.setLayoutData(gd);

		// Traversal handling is wired to the type-ahead control so keys can move between the
		// drop-down and the dialog.
		addTextTraverse(this._textTag, taControl);

		this._borderHelper.drawBorderFor(this._textTag);
		// The scroll bar is hidden when the input is built, and initScrollBarHider is run again
		// after a default value is loaded.
		hideScrollBar(this._textTag);

		this._dialogData.addToResultMap(DlgConst.TAGSK, new ResultObject(DlgConst.TAGSK) {
			@Override
			public boolean validateResult() {
				String tags = _textTag.getText();
				if ((tags != null) && !tags.trim().equals("")) { //$NON-NLS-1$
					// Tags are split by Utilities.parseString and each one is checked separately.
					String[] tagArray = Utilities.parseString(tags);
					for (int i = 0; i < tagArray.length; i++) {
						String tag = tagArray[i];
						// tag length is checked in bytes, not characters
						int length = 0;
						try {
							// The limit is 64 UTF-8 bytes, not characters: 64 ASCII letters pass,
							// while 22 characters of 3 bytes each (66 bytes) fail.
							length = tag.getBytes("UTF-8").length;
						} catch (UnsupportedEncodingException e) {
							// UTF-8 is a charset every Java runtime must support, so this catch is
							// not expected to run; if it did, the length would stay 0 and the tag
							// would pass.
							e.printStackTrace();
						}
						if (length > 64) {
							String titleMessage = ActivityshelfPlugin.getResourceString("str.ae.client.error.msg.tag");
							String message = ActivityshelfPlugin.getResourceString("str.ae.client.error.msg.tag.length");
							MessageDialog.openError(_shell, titleMessage, message);
							return false;
						}
					}
				}

				return true;
			}

			@Override
			public Object getObjectResult() {
				// Returns the whole tag text as typed; splitting is left to the caller.
				return _textTag.getText();
			}

			@Override
			public void setDefaultValue(Object object) {
				if (object != null) {
					_textTag.setText((String) object);
					initScrollBarHider(_textTag);
				}
			}
		});
	}

	/**
	 * A label the user can rename. A StackLayout shows either a hyperlink or a text field; a click
	 * or Enter switches to the text field, and losing focus switches back to the link with the new
	 * text.
	 */
	private class LabelWidgetObject {
		private Composite _labelWidgetStack;
		private StackLayout _stack;
		private Text _labelTextEditField;
		private Hyperlink _labelTextLink;
		/**
		 * The last label shown before editing; it becomes the fallback when the user clears the
		 * edit field.
		 */
		private String _initialValue;

		private LabelWidgetObject(Composite parent, String textLabel) {
			_initialValue = textLabel;
			_labelWidgetStack = new Composite(parent, SWT.NONE);
			GridData gd2 = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
			_labelWidgetStack.setLayoutData(gd2);
			_stack = new StackLayout();
			_stack.marginHeight = 2;
			_stack.marginWidth = 2;
			_labelWidgetStack.setLayout(_stack);

			// Creates the shared toolkit if this is the first widget to need it.
			if (_form == null) {
				_form = new FormToolkit(parent.getDisplay());
			}
			_labelTextLink = _form.createImageHyperlink(_labelWidgetStack, SWT.NONE);

			// Blue normally, or the system widget foreground in high-contrast mode.
			setForegroundForLink(_labelTextLink, FontHelper.getColor(FontHelper.FONT_COLOR_BLUE));

			_labelTextLink.setText(textLabel);
			_labelTextLink.setUnderlined(true);
			_labelTextEditField = new Text(_labelWidgetStack, SWT.BORDER);
			_labelTextEditField.setText(textLabel);

			final Hyperlink labelTextLink = _labelTextLink;
			// The link starts on top; the text field stays hidden until edit mode.
			_stack.topControl = labelTextLink;
			_labelWidgetStack.pack();
			_labelWidgetStack.layout();

			final Composite labelWidgetStack = _labelWidgetStack;

			labelTextLink.addMouseMoveListener(new MouseMoveListener() {

				public void mouseMove(MouseEvent e) {
					// The hand cursor is set on every mouse move over the link.
					labelTextLink.setCursor(Display.getCurrent().getSystemCursor(SWT.CURSOR_HAND));

				}

			});
			// clicking the label switches it into edit mode
			labelTextLink.addMouseListener(new MouseAdapter() {

				public void mouseUp(MouseEvent e) {

					// The fallback is refreshed from the link before editing, so clearing the
					// field restores the label last shown, not the constructor text.
					_initialValue = _labelTextLink.getText();
					_stack.topControl = _labelTextEditField;
					_labelTextEditField.setText(_initialValue);
					labelWidgetStack.layout();
					_labelTextEditField.setFocus();

				}

			});

			labelTextLink.addKeyListener(new KeyAdapter() {

				public void keyPressed(KeyEvent e) {
					// Enter switches to edit mode like a click, but does not reload the edit text
					// from the link or update _initialValue.
					switch (e.keyCode) {
					case SWT.CR:
						_stack.topControl = _labelTextEditField;
						labelWidgetStack.layout();
						_labelTextEditField.setFocus();
						break;
					}
				}

			});

			// leaving the edit field shows the link again with the new text
			_labelTextEditField.addFocusListener(new FocusAdapter() {

				public void focusLost(FocusEvent e) {
					String text = _labelTextEditField.getText();
					// An empty edit restores the fallback, so clearing a renamed label brings back
					// the name it had before editing; whitespace-only text is kept as the label.
					if ((text == null) || text.equals("")) { //$NON-NLS-1$
						labelTextLink.setText(_initialValue);
					} else {
						labelTextLink.setText(text);
					}
					_stack.topControl = labelTextLink;
					labelWidgetStack.layout();
					
					// The label width may change, so the parent and grandparent are laid out again
					// and the editor below is redrawn.
					labelWidgetStack.getParent().layout(true);
					labelWidgetStack.getParent().getParent().layout(true);
					
					labelWidgetStack.getParent().redraw();
					
					redrawRTE();

				}

			});
		}

		private Composite getLabelWidget() {
			return this._labelWidgetStack;
		}

		/**
		 * Reads whichever widget is on top, so validation that runs while the edit field is still
		 * showing sees the text being typed.
		 */
		private String getLabelValue() {
			String labelValue = "";
			if (this._stack.topControl == this._labelTextEditField) //check if display widget is the edit mode one
			{
				labelValue = this._labelTextEditField.getText();
			} else {
				labelValue = this._labelTextLink.getText();
			}

			return labelValue;
		}

		/**
		 * Only the link text changes; the edit field is refreshed from the link on the next click.
		 */
		private void setLabel(String textLabel) {
			this._labelTextLink.setText(textLabel);
		}
	}

	/**
	 * Running counter used to build unique result keys for custom fields; it is seeded by the
	 * constructor and adjusted by createDynamicFields.
	 */
	private int positionIndicator = 0;

	/**
	 * Returns the counter, an underscore and the constant, then increments the counter; with
	 * positionIndicator 2, passing DlgConst.TEXT gives "2_" plus that constant, and the next call
	 * starts at 3.
	 */
	private String getNextIncrementedConstant(String sConstant) {
		String finalConstant = ""; //$NON-NLS-1$
		finalConstant = this.positionIndicator + "_" + sConstant;
		this.positionIndicator++;
		return finalConstant;
	}

	/**
	 * Applies the link color unless high contrast is on, in which case the system widget
	 * foreground is used. The same choice is applied again on every mouse enter, exit and hover,
	 * and contrast is checked at each event, so the link keeps this color.
	 */
	public static void setForegroundForLink(Hyperlink link, Color linkLabelColor) {
		Display display = Display.getCurrent();
		if (!display.getHighContrast()) {
			link.setForeground(linkLabelColor);
		} else {
			link.setForeground(display.getSystemColor(SWT.COLOR_WIDGET_FOREGROUND));
		}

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
					link.setForeground(linkLabelColor);
				} else {
					link.setForeground(display.getSystemColor(SWT.COLOR_WIDGET_FOREGROUND));
				}
			}
		});
	}

	/**
	 * Builds a person field: editable label and a composite holding a type-ahead email search
	 * driven by the inherited _adapter, followed by the close link.
	 */
	public void createNameInput(Composite parent, Field field) {
		final LabelWidgetObject labelWidgetObject = new LabelWidgetObject(parent, ActivityshelfPlugin.getResourceString("str.ae.client.text.entry.name"));

		Composite nameComposite = new Composite(parent, SWT.NONE);
		GridData gd1 = new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 3, 1);
		// The negative indent pulls the composite 2 pixels left.
		gd1.horizontalIndent = -2;
		nameComposite.setLayoutData(gd1);
		GridLayout gridLayout = new GridLayout(2, false);
		gridLayout.marginHeight = 2;
		gridLayout.marginWidth = 2;

		nameComposite.setLayout(gridLayout);

		int textStype = this.getSingleTextStyle();
		TypeAheadSearchControl taControl = new TypeAheadSearchControl(nameComposite, textStype, this._adapter, MemberSearchAdapter.EMAIL);
		final Text textName = taControl.getControl();

		this.addCopyPasteListener(textName);
		GridData gd = new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 1, 1);
		gd.heightHint = textName.getLineHeight() + 3;
		gd.widthHint = 250;
		gd.horizontalIndent = 0;
		textName.setLayoutData(gd);

		// Traversal is wired to the type-ahead control as for the tags input.
		super.addTextTraverse(textName, taControl);

		this._borderHelper.drawBorderFor(textName);

		final String textFieldConstant = getNextIncrementedConstant(DlgConst.NAMEK);

		List<Control> listOfControls = new ArrayList<Control>();
		listOfControls.add(labelWidgetObject.getLabelWidget());
		listOfControls.add(nameComposite);
		createCloseLink(nameComposite, listOfControls, textFieldConstant, ActivityshelfPlugin.getResourceString("str.ae.client.text.entry.name"));

		this._dialogData.addToResultMap(textFieldConstant, new ResultObject(textFieldConstant) {
			@Override
			public boolean validateResult() {
				if (!validateLabel(labelWidgetObject.getLabelValue()))//if label of the field is too long
				{
					return false;
				}
				// A required value; after the empty check, validateNames allows only a single
				// address.
				String name = textName.getText().trim();
				if ((name == null) || name.equals("")) { //$NON-NLS-1$
					String dialogTitle = ActivityshelfPlugin.getResourceString("str.ae.client.validation.name.error");
					String message = ActivityshelfPlugin.getResourceString("str.ae.client.validation.name.error.msg");
					MessageDialog.openError(_shell, dialogTitle, message);
					return false;
				}

				return validateNames(name); // only a single address is allowed
			}

			@Override
			public Object getObjectResult() {
				EntryFieldDataObject entryObject = new EntryFieldDataObject(textFieldConstant);
				entryObject.setLabel(labelWidgetObject.getLabelValue());
				entryObject.setType(DlgConst.NAMEK);
				// The untrimmed text is stored.
				entryObject.setValue(textName.getText());
				if (field != null) {
					String uuid = field.getUuid();
					entryObject.addEntryToMiscMap(DlgConst.ENTRYFIELDID, uuid);
				}

				return entryObject;
			}

			@Override
			public void setDefaultValue(Object object) {
				if (object != null) {
					EntryFieldDataObject val = (EntryFieldDataObject) object;
					String s = (String) val.getValue();
					// A null stored value becomes an empty string so setText gets a non-null
					// argument.
					textName.setText((s == null) ? "" : s);
					String label = val.getLabel();
					labelWidgetObject.setLabel(label);
				}
			}
		});
	}

	/**
	 * Builds a file attachment field: editable label and a three-column composite with the path
	 * text, a Browse button and the close link.
	 */
	public void createFileInputField(Composite parent, Field field) {
		final LabelWidgetObject labelWidgetObject = new LabelWidgetObject(parent, ActivityshelfPlugin.getResourceString("str.ae.client.text.entry.file"));

		int textStyle = this.getSingleTextStyle();

		Composite fileComposite = new Composite(parent, SWT.NONE);
		GridData gd = new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 3, 1);
		gd.horizontalIndent = -2;
		fileComposite.setLayoutData(gd);

		GridLayout gridLayout = new GridLayout(3, false);
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 2;
		fileComposite.setLayout(gridLayout);
		final Text textFile = new Text(fileComposite, textStyle);
		this.addCopyPasteListener(textFile);

		GridData gd1 = new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 1, 1);
		gd1.heightHint = textFile.getLineHeight() + 3;
		textFile.setLayoutData(gd1);

		_borderHelper.drawBorderFor(textFile);
		// The path text and button go through the inherited enableMember.
		enableMember(textFile);

		final Button button = new Button(fileComposite, SWT.PUSH | SWT.FLAT);
		GridData gd2 = new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 1, 1);
		// The button is 14 pixels taller than a text line, so it is higher than the path text.
		gd2.heightHint = textFile.getLineHeight() + 14;
		button.setLayoutData(gd2);
		button.setText(ActivityshelfPlugin.getResourceString("str.ae.client.text.file.browse"));
		enableMember(button);

		button.addSelectionListener(new SelectionListener() {

			public void widgetDefaultSelected(SelectionEvent event) {

			}

			// The chooser opens at the last folder used in this dialog, or at the user's home
			// folder, and selects the current path if one is typed. The folder is remembered after
			// every open, even when the user cancels.
			public void widgetSelected(SelectionEvent event) {
				FileDialog dialog = new FileDialog(_shell);

				if ((filePathToRemember != null) && (!filePathToRemember.equals(""))) {
					dialog.setFilterPath(filePathToRemember);
				} else {
					dialog.setFilterPath(System.getProperty("user.home")); //$NON-NLS-1$
				}

				if (((textFile.getText() != null) && (!textFile.getText().equals("")))) {
					dialog.setFileName(textFile.getText());
				}
				String file = dialog.open();
				filePathToRemember = dialog.getFilterPath();

				if (file != null) {

					// A file that Utilities.contentFromFile cannot load shows the file error
					// dialog, and the text is left unchanged.
					Content contentTemp = Utilities.contentFromFile(file);

					if (contentTemp != null) {

						// Checking to see if the selected file's size and extension are supported
						long referenceLength = contentTemp.getSize();
						try {
							contentTemp.getInputStream().close();
						} catch (IOException e) {
							Logger log = ActivityshelfPlugin.getLogger();
							if (log.isLoggable(Level.SEVERE)) {
								log.log(Level.SEVERE, "err.generic", e);
							}
						}
						LCDelegate delegate = LCDelegate.getInstance();
						FileSizeConfig fileConfig = delegate.getFileSizeConfig();
						long fileLimitForConfig = fileConfig.getFileSizeLimit();
						// A limit of -1 means no size limit. Otherwise a larger file is rejected:
						// with a limit of 1000 and a size of 1500, an error is shown, the text is
						// cleared and the method returns before the extension check.
						if (fileLimitForConfig != -1) {

							if (referenceLength > fileLimitForConfig) {
								String dialogTitle = ActivityshelfPlugin.getResourceString("str.ae.client.shelf.title");
								String message = ActivityshelfPlugin.getResourceString("str.ae.client.err.unsupportedmime.entry.filesize", contentTemp.getFileName()); //$NON-NLS-1$

								MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), dialogTitle, message);
								textFile.setText("");
								return;

							} else {
								textFile.setText(file);
							}

						}

						// A non-empty extension list is treated as blocked extensions: a
						// case-insensitive match shows an error and clears the text. Each
						// non-matching entry sets the path again, but a later match still clears
						// it.
						if (fileConfig.getExtensions() != null && fileConfig.getExtensions().size() > 0) {
							String extension = Utilities.getFileExtension(file);
							for (int x = 0; x < fileConfig.getExtensions().size(); x++) {
								if (extension.equalsIgnoreCase(fileConfig.getExtensions().get(x))) {

									String dialogTitle = ActivityshelfPlugin.getResourceString("str.ae.client.shelf.title");
									String message = ActivityshelfPlugin.getResourceString("str.ae.client.err.unsupportedmime.entry");

									MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), dialogTitle, message);
									textFile.setText("");
									return;
								} else {
									textFile.setText(file);
								}
							}

						} else {
							textFile.setText(file);
						}

					} else {
						String message = ActivityshelfPlugin.getResourceString("str.ae.client.text.file.error.msg");
						String titleMessage = ActivityshelfPlugin.getResourceString("str.ae.client.text.file.error.msg.lbl");
						MessageDialog.openError(_shell, titleMessage, message);

					}
				}
			}
		});

		// The key is taken only after the widgets exist; it still follows the creation order of
		// fields.
		final String textFieldConstant = getNextIncrementedConstant(DlgConst.FILEPATHK);

		List<Control> listOfControls = new ArrayList<Control>();
		listOfControls.add(labelWidgetObject.getLabelWidget());
		listOfControls.add(textFile);
		listOfControls.add(button);
		// The composite is listed as well, so its children, including the close link, are removed
		// with it.
		listOfControls.add(fileComposite);
		createCloseLink(fileComposite, listOfControls, textFieldConstant, ActivityshelfPlugin.getResourceString("str.ae.client.text.entry.file"));

		this._dialogData.addToResultMap(textFieldConstant, new ResultObject(textFieldConstant) {
			@Override
			public boolean validateResult() {
				if (!validateLabel(labelWidgetObject.getLabelValue()))//if label of the field is too long
				{
					return false;
				}
				// An empty or whitespace-only path fails with the file error dialog.
				String file = textFile.getText();
				if ((file == null) || file.trim().equals("")) { //$NON-NLS-1$
					String message = ActivityshelfPlugin.getResourceString("str.ae.client.text.file.error.msg");
					String titleMessage = ActivityshelfPlugin.getResourceString("str.ae.client.text.file.error.msg.lbl");
					MessageDialog.openError(_shell, titleMessage, message);
					return false;
				} else {
					String originalFile = null;
					if (_dialogData != null) {
						// In edit mode the default stored under this field's key holds the
						// original path.
						EntryFieldDataObject obj = (EntryFieldDataObject) (_dialogData.getDefaultValue(textFieldConstant));
						if (obj != null) {
							originalFile = (String) obj.getValue();
						}
					}

					// if the original file path is the same as the new file path, then validation passes.
					if (originalFile != null && !originalFile.equals("") && file != null && originalFile.trim().equals(file.trim())) {
						return true;
					}

					// A changed path must name an existing file that is not a directory.
					File f = new File(file);
					if (!f.exists() || f.isDirectory()) {
						String message = ActivityshelfPlugin.getResourceString("str.ae.client.text.file.error.msg");
						String titleMessage = ActivityshelfPlugin.getResourceString("str.ae.client.text.file.error.msg.lbl");
						MessageDialog.openError(_shell, titleMessage, message);
						return false;
					}
					return true;
				}
			}

			@Override
			public Object getObjectResult() {
				EntryFieldDataObject entryObject = new EntryFieldDataObject(textFieldConstant);
				entryObject.setLabel(labelWidgetObject.getLabelValue());
				entryObject.setType(DlgConst.FILEPATHK);
				// An unchanged path yields an empty value, so the caller can tell no new file was
				// chosen; for example, a default of "a.pdf" and text "a.pdf " give "", while any
				// other path is returned as typed.
				boolean revertToCachedFile = false;
				String cachedFile = textFile.getText();
				String originalFile = "";
				if (_dialogData != null) {
					EntryFieldDataObject obj = (EntryFieldDataObject) (_dialogData.getDefaultValue(textFieldConstant));
					if (obj != null) {
						originalFile = (String) obj.getValue();
					}
				}

				if (originalFile != null && !originalFile.equals("") && cachedFile != null && originalFile.trim().equals(cachedFile.trim())) {
					revertToCachedFile = true;
				}

				if (revertToCachedFile) {
					entryObject.setValue("");
				} else {
					entryObject.setValue(textFile.getText());
				}

				if (field != null) {
					String uuid = field.getUuid();
					entryObject.addEntryToMiscMap(DlgConst.ENTRYFIELDID, uuid);
				}

				return entryObject;
			}

			@Override
			public void setDefaultValue(Object object) {
				if (object != null) {
					EntryFieldDataObject obj = (EntryFieldDataObject) object;
					String val = (String) obj.getValue();
					textFile.setText(val);
					String label = obj.getLabel();
					labelWidgetObject.setLabel(label);

					// re-layout the containing composite after the value is set
					Composite containingComposite = fileComposite.getParent();
					containingComposite.layout();
				}
			}
		});
	}

	/**
	 * Repaints the editor's grandparent after layout changes; it does nothing before
	 * createRTEInputNoLabel has run.
	 */
	public void redrawRTE() {
		if (_rteParent != null) {
			_rteParent.getParent().redraw();
		}
	}

	private Composite _rteParent;

	@Override
	public void createRTEInputNoLabel(Composite parent) {
		// The toolbar is shown only when this resource equals "yes".
		String showToolBarChoice = ActivityshelfPlugin.getResourceString("show.rte.toolbar");
		boolean showToolBarChoiceBool = showToolBarChoice.equals("yes");

		_rteParent = new Composite(parent, SWT.NONE);
		// The editor fills three columns and grows vertically, with a 600 by 350 pixel size hint.
		GridData gd2 = new GridData(SWT.FILL, SWT.FILL, false, true, 3, 1);
		gd2.heightHint = 350;
		
		gd2.widthHint = 600;

		gd2.verticalIndent = 3;
		_rteParent.setLayoutData(gd2);
		FillLayout layout = new FillLayout();
		layout.type = SWT.HORIZONTAL | SWT.VERTICAL;
		_rteParent.setLayout(layout);

		String fontSettingsString = ActivityshelfPlugin.getResourceString("rte.enable.fontsettings");
		boolean enableFontSettings = false;
		if ((fontSettingsString != null) && (fontSettingsString.equals("yes"))) {
			enableFontSettings = true;
		}

		// One of two flag values chosen by the "rte.enable.fontsettings" resource; it is passed
		// only when the toolbar is shown, and 0 is passed otherwise.
		int fontSettings = enableFontSettings ? 7000 : 6680;

		if (showToolBarChoiceBool == true) {
			_rte = RichTextEditorFactory.createRichTextEditorInstance(_rteParent, SWT.FLAT, fontSettings, 0);
		} else {
			_rte = RichTextEditorFactory.createRichTextEditorInstance(_rteParent, SWT.FLAT, 0, 0);
		}
		// Direction follows the shell's orientation.
		boolean isRTL = Utilities.getOrientationStyle(this.getShell()) == SWT.RIGHT_TO_LEFT;
		int newlineSpacing = -1;
		try {
			// A value of RTE_NEWLINE_SPACING that does not parse is logged and leaves -1, which
			// omits the paragraph style. A value of "0" adds "p { margin:0px; padding:0px; }".
			newlineSpacing = Integer.parseInt(RTE_NEWLINE_SPACING);
		} catch (NumberFormatException nfe) {
			Logger log = ActivityshelfPlugin.getLogger();
			if (log.isLoggable(Level.SEVERE)) {
				log.log(Level.SEVERE, "err.generic", nfe);
			}
		}
		String data;
		// For right-to-left shells the editor direction is set to -1 and the HTML is marked
		// dir="rtl"; otherwise it is marked "ltr". Both use a sans-serif 10pt body.
		if (isRTL) { //RTL

			_rte.setDirection(-1);
			data = "<HTML dir=\"rtl\"><HEAD>" + ((newlineSpacing >= 0) ? ("<STYLE type=text/css> p { margin:" + newlineSpacing + "px; padding:0px; } </STYLE>") : "")
					+ "</HEAD><BODY style='Font-family: " + "sans-serif; " + "Font-size:10pt; align:left; overflow:auto;" + "'></BODY></HTML>";
		} else {
			data = "<HTML dir=\"ltr\"><HEAD>" + ((newlineSpacing >= 0) ? ("<STYLE type=text/css> p { margin:" + newlineSpacing + "px; padding:0px; } </STYLE>") : "")
					+ "</HEAD><BODY style='Font-family: " + "sans-serif; " + "Font-size:10pt; align:left; overflow:auto;" + "'></BODY></HTML>";
		}

		_rte.setSourceContent(data);
		// The baseline is read back from the editor rather than taken from data, so it matches the
		// form that getSourceContent returns later.
		_initialContent = this._rte.getSourceContent();

		// The editor's parent and then the dialog area are laid out after the content is set.
		_rteParent.layout();
		parent.layout();

		// The border is drawn around the editor's parent composite.
		_borderHelper.drawBorderFor(_rteParent);

		this._dialogData.addToResultMap(DlgConst.MESSAGEK, new ResultObject(DlgConst.MESSAGEK) {
			@Override
			public boolean validateResult() {
				// The content-editable attribute is removed before the source is read, both here
				// and in getObjectResult.
				removeContentEditableAttr();
				String content = _rte.getSourceContent();

				if ((content == null) || (content == "")) { //$NON-NLS-1$
					String message = ActivityshelfPlugin.getResourceString("str.ae.client.text.msg.error.msg");
					String titleMessage = ActivityshelfPlugin.getResourceString("str.ae.client.text.msg.error.msg.lbl");
					MessageDialog.openError(_shell, titleMessage, message);
					return false;
				}

				return true;
			}

			@Override
			public Object getObjectResult() {
				removeContentEditableAttr();
				// The result is the editor source passed through EntryDialog.getHTMLBody.
				return EntryDialog.getHTMLBody(_rte.getSourceContent());
			}

			@Override
			public void setDefaultValue(Object object) {
				if (object != null) {
					String message = (String) object;
					// A loaded message goes through getHTMLFont and adjustLineSpacing, and the
					// baseline is reset to the loaded content.
					message = getHTMLFont(message);
					message = adjustLineSpacing(message);
					_rte.setSourceContent(message);
					_initialContent = _rte.getSourceContent();

					// Direction is set again after loading, because the new content replaces the
					// starting HTML.
					boolean isRTL = (Utilities.getOrientationStyle(EntryDialog.this.getShell()) == SWT.RIGHT_TO_LEFT);
					if (isRTL) {
						_rte.setDirection(-1);
					}
				}
			}
		});

	}

	public EntryDialogDynamicComposite getDynamicComposite() {
		return _dynamicComposite;
	}

	/**
	 * Adds a close image link to the parent. When activated, it marks the dialog modified,
	 * disposes the listed controls and itself, lays out the dialog again and removes fieldKey from
	 * the result map, so the removed field is no longer validated or returned.
	 */
	private void createCloseLink(Composite parent, List<Control> objectVector, final String fieldKey, String fieldName) {
		// One _form toolkit per dialog, shared by the close links and label links.
		if (_form == null) {
			_form = new FormToolkit(parent.getDisplay());
		}
		final ImageHyperlink closeLink = _form.createImageHyperlink(parent, SWT.NONE);
		closeLink.setImage(ActivityshelfPlugin.getImage("image.closeButton"));

		GridData data = new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 1, 1);
		closeLink.setLayoutData(data);

		// The tooltip uses the name before the first colon: "Link:" gives "Link", while a name
		// with no colon, or with a colon only at index 0, is used whole.
		final String fTypeOfField = (fieldName.indexOf(":") > 0) ? fieldName.substring(0, fieldName.indexOf(":")) : fieldName;
		closeLink.setToolTipText(ActivityshelfPlugin.getResourceString("str.ae.client.delete.custom.field", fTypeOfField));

		closeLink.addHyperlinkListener(new HyperlinkAdapter() {
			public void linkActivated(HyperlinkEvent e) {
				// The modified flag is set first, so the confirmation helper sees the change even
				// though the field is gone.
				setConfirmationHelperModified();

				for (Control object : objectVector) {
					object.dispose();
				}

				closeLink.dispose();
				// Relies on _dynamicComposite being set, which createCustomDialogArea does.
				_dynamicComposite.getParent().layout();
				redrawRTE();

				_dialogData.getResultMap().remove(fieldKey);
			}
		});
		// Screen readers get the same text as the tooltip.
		closeLink.getAccessible().addAccessibleListener(new AccessibleAdapter() {
			@Override
			public void getName(AccessibleEvent e) {
				e.result = ActivityshelfPlugin.getResourceString("str.ae.client.delete.custom.field", fTypeOfField);
			}
		});
	}

	/**
	 * Builds the section selector. If a fixed section name was given as a default, only a label is
	 * shown and no section is returned; otherwise a read-only combo is filled when its default is
	 * applied.
	 */
	public void createSectionArea(Composite parent) {
		Label lbl = new Label(parent, SWT.NONE);
		lbl.setText(ActivityshelfPlugin.getResourceString("str.ae.client.task.label.section"));
		GridData gd = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		lbl.setLayoutData(gd);

		String sectionName = (String) getDisplayData().getDefaultValue(DlgConst.SECTIONNAMEFORNEWENTRY);
		if (sectionName != null) {
			_sectionNameLabel = new Label(parent, SWT.NONE);
			GridData gd2 = new GridData(SWT.LEFT, SWT.CENTER, false, false, 3, 1);
			_sectionNameLabel.setLayoutData(gd2);
			_sectionNameLabel.setText(sectionName);
		} else {

			this._sectionCombo = new CCombo(parent, SWT.DROP_DOWN | SWT.READ_ONLY | SWT.FLAT);
			GridData gd2 = new GridData(SWT.LEFT, SWT.CENTER, false, false, 3, 1);
			gd2.widthHint = 255;
			this._sectionCombo.setLayoutData(gd2);
			this._borderHelper.drawBorderFor(this._sectionCombo);
		}

		// Section nodes in combo order, offset by one because combo index 0 is the "none" entry.
		final Vector<NodeSummary> sectionNodes = new Vector<NodeSummary>();
		this._dialogData.addToResultMap(DlgConst.SECTIONFIELDCONSTANT, new ResultObject(DlgConst.SECTIONFIELDCONSTANT) {
			@Override
			public boolean validateResult() {
				return true;
			}

			@Override
			public Object getObjectResult() {
				if (_sectionCombo == null) {
					return null;
				}
				// Index 0 ("none") and -1 (nothing selected) give null; index k gives the uuid of
				// sectionNodes[k-1], so with items [none, A, B], index 2 returns B's uuid.
				int index = _sectionCombo.getSelectionIndex();
				if (index == 0) {
					return null;
				} else if (index > 0) {
					NodeSummary node = sectionNodes.elementAt(index - 1);
					if (node != null) {
						return node.getUuid();
					}
				}
				return null;
			}

			// Set the default appropriately
			@Override
			public void setDefaultValue(Object object) {
				if ((_sectionCombo == null) || _sectionCombo.isDisposed()) {
					return;
				}

				String none = ActivityshelfPlugin.getResourceString("str.ae.client.section.field.none");
				// The "none" entry is added before the sections so the index offset above holds.
				_sectionCombo.add(none);

				if (object == null) {
					// There aren't any sections.
					_sectionCombo.select(0);
					return;
				}

				NodeSummary[] sections = (NodeSummary[]) object;

				for (int i = 0; i < sections.length; i++) {
					_sectionCombo.add(sections[i].getName());
					sectionNodes.add(sections[i]);
				}
				// If we're in edit mode and the parent uuid appears in the list, then select that index.
				if (_isEditMode && (_node != null)) {
					String parentUUID = _node.getParentUuid();
					if (parentUUID != null) {
						for (int i = 0; i < sectionNodes.size(); i++) {
							if (parentUUID.equals((sectionNodes.elementAt(i)).getUuid())) {
								_sectionCombo.select(i + 1);
								return;
							}
						}
					}
				}

				// With no match, or outside edit mode, "none" is selected.
				_sectionCombo.select(0);
			}

		});
	}

	/**
	 * An empty label fills the first column so the check box lines up with the other inputs.
	 */
	public void createPrivateCBField(Composite parent) {
		Label lbl = new Label(parent, SWT.NONE);
		lbl.setText("");
		lbl.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false, 1, 1));
		this._privateCheckBox = new Button(parent, SWT.CHECK | SWT.LEFT | SWT.FLAT);
		this._privateCheckBox.setText(ActivityshelfPlugin.getResourceString("str.ae.client.dialog.entry.mark.private"));
		GridData gd = new GridData(SWT.LEFT, SWT.CENTER, false, false, 3, 1);
		this._privateCheckBox.setLayoutData(gd);
		enableMember(this._privateCheckBox);
		this._dialogData.addToResultMap(DlgConst.PRIVATEK, new ResultObject(DlgConst.PRIVATEK) {
			@Override
			public boolean validateResult() {
				return true;
			}

			@Override
			public Object getObjectResult() {
				boolean bool = _privateCheckBox.getSelection();
				// Returns the check state boxed as a Boolean.
				return (new Boolean(bool));
			}

			@Override
			public void setDefaultValue(Object object) {
				if (object != null) {
					try {
						// A default that is not a Boolean throws a ClassCastException, which is
						// logged, and the box keeps its state.
						Boolean b = (Boolean) object;
						boolean selectionType = b.booleanValue();
						_privateCheckBox.setSelection(selectionType);
					} catch (Exception ex) {
						Logger log = ActivityshelfPlugin.getLogger();
						if (log.isLoggable(Level.SEVERE)) {
							log.log(Level.SEVERE, "err.generic", ex);
						}
					}

				}
			}
		});
	}

	/**
	 * The same layout as the private check box; its text comes from the "Notify" resource and its
	 * state is returned as a Boolean.
	 */
	public void createNotifyCB(Composite parent) {
		Label lbl = new Label(parent, SWT.NONE);
		lbl.setText("");
		lbl.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false, 1, 1));
		final Button button1 = new Button(parent, SWT.CHECK | SWT.LEFT | SWT.FLAT);
		button1.setText(ActivityshelfPlugin.getResourceString("Notify"));
		GridData gd = new GridData(SWT.LEFT, SWT.CENTER, false, false, 3, 1);
		button1.setLayoutData(gd);
		enableMember(button1);

		this._dialogData.addToResultMap(DlgConst.NOTIFY, new ResultObject(DlgConst.NOTIFY) {
			@Override
			public boolean validateResult() {
				return true;
			}

			@Override
			public Object getObjectResult() {
				boolean bool = button1.getSelection();
				return (new Boolean(bool));
			}

			@Override
			public void setDefaultValue(Object object) {
				if (object != null) {
					try {
						// As with the private box, a bad default is logged and ignored.
						Boolean b = (Boolean) object;
						boolean selectionType = b.booleanValue();
						button1.setSelection(selectionType);
					} catch (Exception ex) {
						Logger log = ActivityshelfPlugin.getLogger();
						if (log.isLoggable(Level.SEVERE)) {
							log.log(Level.SEVERE, "err.generic", ex);
						}
					}

				}
			}
		});
	}

	public void setConfirmationHelper(ConfirmationHelper helper) {
		_confirmationHelper = helper;
	}

	/**
	 * Called by close links so removing a field counts as a change.
	 */
	public void setConfirmationHelperModified() {
		if (_confirmationHelper != null) {
			_confirmationHelper.setModified(true);
		}
	}

	/** 
	 *
	 * validateNames - only a single e-mail address is accepted
	 */
	public boolean validateNames(String names) {
		//parse based on commas

		try {
			int index = names.trim().indexOf(",");

			// drop a trailing comma
			if (index == (names.length() - 1)) {
				names = names.substring(0, index);
			}

			// MailUtils.parseEmailList splits the text; more than one address shows an error
			// dialog and fails.
			String[] stringArray = MailUtils.parseEmailList(names);

			if ((stringArray != null) && (stringArray.length > 1)) {
				String dialogTitle = ActivityshelfPlugin.getResourceString("str.ae.client.validation.name.error");
				String message = ActivityshelfPlugin.getResourceString("str.ae.client.entry.validation.name.error.msg");

				MessageDialog.openError(this._shell, dialogTitle, message);
				return false;
			}

		} catch (AddressException e) {
			e.printStackTrace();
			return true;
		}

		return true;
	}

	//check the label length
	public boolean validateLabel(String labelValue) {
		boolean dupLabelCheck = true;

		/* checking length in bytes instead of characters */
		int length = 0;
		try {
			length = labelValue.getBytes("UTF-8").length;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();

		}
		if (length > 64) {
			String message = ActivityshelfPlugin.getResourceString("str.ae.client.error.msg.label.length", labelValue);
			String titleMessage = ActivityshelfPlugin.getResourceString("str.ae.client.error.msg.label");
			MessageDialog.openError(_shell, titleMessage, message);
			dupLabelCheck = false;
		}

		return dupLabelCheck;
	}

}
