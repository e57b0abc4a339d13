/*
 * Shows a node's fields in a fixed-size read-only dialog. Each field becomes a row made of a name
 * label spanning one column and a value label or hyperlink spanning two, and the rows are followed
 * by a separator and the rich-text message area. setNode must be called before the dialog area is
 * created, because createDynamicFields reads the node's fields at that point. URI links look up
 * their open action in a background job and then open it on the UI thread, while file links hand
 * the field to FileFieldHandler.
 */
package com.ibm.openactivities.client.common.dialog;

import com.ibm.content.operations.eclipse.api.OpenAction;
import com.ibm.content.operations.registry.api.COR;
import com.ibm.openactivities.client.common.ActivityshelfPlugin;
import com.ibm.openactivities.client.common.handler.FileFieldHandler;
import com.ibm.openactivities.client.common.util.DateHelper;
import com.ibm.openactivities.client.common.util.FontHelper;
import com.ibm.openactivities.data.Field;
import com.ibm.openactivities.data.FieldDateValue;
import com.ibm.openactivities.data.FieldFileValue;
import com.ibm.openactivities.data.FieldPersonValue;
import com.ibm.openactivities.data.FieldTextValue;
import com.ibm.openactivities.data.FieldUriValue;
import com.ibm.openactivities.data.NodeSummary;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.events.IHyperlinkListener;
import org.eclipse.ui.forms.widgets.Hyperlink;
import org.eclipse.ui.progress.UIJob;

public class EntryDialogReadOnly extends BaseDialog {
	
	@Override
	protected void dialogConfigureShell(Shell newShell){
		// Fixed 600 by 400 pixel shell, whatever the content size.
		newShell.setSize(600, 400);
	}

	/**
	 * Set through setNode, and read both when the dialog area is built and when a file link is
	 * activated.
	 */
	private NodeSummary _node;

	public EntryDialogReadOnly(Shell parentShell) {
		// Here the title comes from a resource key and the margin settings are removed. The
		// DisplayData form takes its title from the data and does not remove the margins.
		super(parentShell, "str.ae.client.dialog.post.message");
		removeMarginSettings(true);
	}
	
	public EntryDialogReadOnly(Shell parentShell, DisplayData displayData) {
		super(parentShell, (String)displayData.getResult(DlgConst.NAMEK), displayData);
	}
	
	@Override
	public void createCustomDialogArea(Composite parent)
	{
		//Fill in the controls from the node's fields.
		createDynamicFields(parent);
		// Fields and their separator are created first, so the message area ends up below them.
		createRTEMessageDisplayArea(parent);
	}

	public void setNode(NodeSummary ns){
		_node = ns;
	}

	public NodeSummary getNode(){
		return _node;
	}

	public void createDynamicFields(Composite parent)
	{

		// A null node fails here, so setNode is required before the dialog area is created.
		List<Field> fields = _node.getFields();

		// With no fields the method returns before the separator is added, so an empty node shows
		// only the message area.
		if (fields.size() == 0) {
			return;
		}

		for(int i = 0; i < fields.size(); i++){
			Field field = fields.get(i);
			// Fields keep their list order, with one row each.
			createDynamicField(parent, field.getType(), field);
		}

		//Add a separator line
		addSeparatorLine(parent);
	}

	private void createDynamicField(Composite parent, int type, Field field)
	{
		// Each branch casts to the value class matching the type code, so a mismatched pair throws
		// ClassCastException. A type outside these five adds no widgets.
		if(type == Field.FieldType.TEXT) // text field
		{
			final FieldTextValue fieldTextValue = (FieldTextValue)field;

			Label nameLabel = new Label(parent, SWT.NONE);
			nameLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 1, 1));
			String labelVal = fieldTextValue.getName();
			// SWT labels treat & as a mnemonic marker, so every & is doubled to show it literally.
			// For example, 'R&D' becomes 'R&&D' and displays as 'R&D'.
			labelVal = labelVal.replaceAll("&", "&&");
			nameLabel.setText(labelVal);

			Label text = new Label(parent, SWT.NONE);
			text.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 2, 1));
			// The value is trimmed before escaping, so surrounding spaces are not shown.
			String textVal = fieldTextValue.getShortText().trim();
			textVal = textVal.replaceAll("&", "&&");
			text.setText(textVal);

		}
		else if(type == Field.FieldType.DATE) // date field
		{
			final FieldDateValue fieldDateValue = (FieldDateValue)field;

			Date date = fieldDateValue.getDateValue();

			Label nameLabel = new Label(parent, SWT.NONE);
			String nameVal = fieldDateValue.getName();
			nameVal = nameVal.replaceAll("&", "&&");
			nameLabel.setText(nameVal);
			nameLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 1, 1));

			Label lastDateLabel = new Label(parent, SWT.NONE);
			lastDateLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 2, 1));


			// A null result from the relative formatter leaves the value label empty.
			String relativeDueDate = DateHelper.formatToRelativeTime(date);
			if (relativeDueDate != null) {
				lastDateLabel.setText(relativeDueDate);
			}
			else
			{
				lastDateLabel.setText("");
			}


		}
		else if(type == Field.FieldType.PERSON) // person field
		{
			final FieldPersonValue fieldPersonValue = (FieldPersonValue)field;

			Label nameLabel = new Label(parent, SWT.NONE);
			nameLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 1, 1));
			String nameVal = fieldPersonValue.getName();
			nameVal = nameVal.replaceAll("&", "&&");
			nameLabel.setText(nameVal);

			Label name = new Label(parent, SWT.NONE);
			name.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 2, 1));
			// A field with no person shows an empty value. Otherwise the display name is trimmed
			// and escaped in the same way as the labels.
			if(fieldPersonValue.getPersonValue() != null){

				String userID = fieldPersonValue.getPersonValue().getDisplayName();
				userID = userID.trim();
				userID = userID.replaceAll("&", "&&");

				name.setText(userID);

			}
			else
			{
				name.setText("");
			}

		}
		else if(type == Field.FieldType.URI) // URI field
		{
			final FieldUriValue fieldUriValue = (FieldUriValue)field;

			Label nameLabel = new Label(parent, SWT.NONE);
			nameLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 1, 1));
			String nameVal = fieldUriValue.getName();
			nameVal = nameVal.replaceAll("&", "&&");
			nameLabel.setText(nameVal);

			String uriTitle = fieldUriValue.getUriTitle();
			final String uriValue = fieldUriValue.getUriValue();

			// A missing or empty title falls back to the raw URI as the link text.
			if((uriTitle == null)||(uriTitle.equals("")))
			{
				uriTitle = uriValue;
			}

			createHyperlink(parent, uriTitle, new HyperlinkAdapter(){
				@Override
				public void linkActivated(HyperlinkEvent e) {

					// Opening runs in a background job, so the action lookup in
					// openActivityInTabbedView happens off the UI thread.
					Job uriJob = new Job("EntryDialogReadOnly:createHyperlink"){	//$NON-NLS-1$

						@Override
						protected IStatus run(IProgressMonitor monitor) {

							String url = uriValue;

							if(uriValue.indexOf("://") == -1) //$NON-NLS-1$
							{
								url = "http://" + uriValue;	 //$NON-NLS-1$
							}

							openActivityInTabbedView(url);

							return Status.OK_STATUS;
						}

					};

					uriJob.schedule();
				}
			});


		}
		else if(type == Field.FieldType.FILE) // file field
		{
			final FieldFileValue fieldFileValue = (FieldFileValue)field;

			// widgets to contain the iterated values..=========================
			Label nameLabel = new Label(parent, SWT.NONE);
			nameLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 1, 1));
			String nameVal = fieldFileValue.getName();
			nameVal = nameVal.replaceAll("&", "&&");
			nameLabel.setText(nameVal);

			String fileName = fieldFileValue.getFileName();
			final String contentUri = fieldFileValue.getContentUri();

			// A missing or empty file name falls back to the content URI as the link text.
			if((fileName == null)||(fileName.equals("")))
			{
				fileName = contentUri;
			}

			createHyperlink(parent, fileName, new HyperlinkAdapter(){
				@Override
				public void linkActivated(HyperlinkEvent e) {
					// The handler is built on each click from the dialog's current node and asks
					// the user how to open the file.
					FileFieldHandler fileHandler = new FileFieldHandler(_node);
					fileHandler.askUserOptionsToOpenFile(fieldFileValue);
				}
			});

		}
	}

	/**
	 * Hyperlinks span two columns to fill the value cell, take the parent's background, and are
	 * drawn dark blue and underlined.
	 */
	public void createHyperlink(Composite parent, String linkName, IHyperlinkListener listener)
	{
		Hyperlink hyperlink = new Hyperlink(parent, SWT.NONE);
		hyperlink.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 2, 1));
		hyperlink.setBackground(parent.getBackground());
		hyperlink.setForeground(FontHelper.getColor(FontHelper.FONT_COLOR_DARKBLUE));
		hyperlink.setUnderlined(true);
		hyperlink.setText(linkName);
		hyperlink.addHyperlinkListener(listener);

	}

	/**
	 * Open a given activity in a tabbed view
	 */
	private void openActivityInTabbedView(String uri) {
		try {
			// A malformed URI throws URISyntaxException, which is logged the same way as a
			// CoreException from the lookup, and nothing opens.
			final URI u = new URI(uri);

			final Object a = COR.getContentIntrospector().getActionHandler(u, "commoninbox.open", null, null).getAction(u, null); //$NON-NLS-1$
			// Only an OpenAction result is opened, and any other action object is ignored without
			// a message.
			if(a instanceof OpenAction)
			{
				//schedule a UI job so that this is executed on the UI thread
				UIJob uiJob = new UIJob("EntryDialogReadOnly:openActivityInTabbedView"){	//$NON-NLS-1$

					@Override
					public IStatus runInUIThread(IProgressMonitor monitor){

						((OpenAction)a).open(u);

						return Status.OK_STATUS;
					}

				};

				uiJob.schedule();

			}

		} catch (CoreException e) {
			logException(e, "err.generic"); //$NON-NLS-1$
		} catch (URISyntaxException e) {
			logException(e, "err.generic"); //$NON-NLS-1$
		}	

	}

	/**
	 * Log an exception
	 * 
	 * @param exception Exception object
	 * @param messageKey Message key
	 */
	private void logException(Exception exception, String messageKey) {
		Logger log = ActivityshelfPlugin.getLogger();
		Level logLevel = Level.SEVERE;
		if (log.isLoggable(logLevel)) {
			// A null or empty key falls back to the generic error key, so every logged record
			// carries some message key.
			if ( messageKey != null && messageKey.length() > 0 ) {
				log.log(logLevel, messageKey, exception);
			} else {
				log.log(logLevel, "err.generic", exception); //$NON-NLS-1$
			}
		}
	}

	private void addSeparatorLine(Composite parent){

		//Add the separator line
		Label l = new Label(parent, SWT.SEPARATOR
				| SWT.HORIZONTAL);
		// Spans all three columns and stretches horizontally, closing off the field rows.
		GridData gd_separator = new GridData(SWT.FILL, SWT.TOP, true, false, 3, 1);
		l.setLayoutData(gd_separator);
		l.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_TITLE_BACKGROUND));
	}

}
