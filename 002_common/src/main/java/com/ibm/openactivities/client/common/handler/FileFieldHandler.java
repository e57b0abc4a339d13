package com.ibm.openactivities.client.common.handler;

import com.ibm.openactivities.atom2.util.StoreForFileLinks;
import com.ibm.openactivities.client.common.ActivityshelfPlugin;
import com.ibm.openactivities.client.common.service.OAServiceManager;
import com.ibm.openactivities.client.common.util.JobStatus;
import com.ibm.openactivities.client.common.util.Utilities;
import com.ibm.openactivities.data.ActivityNode;
import com.ibm.openactivities.data.Content;
import com.ibm.openactivities.data.Field;
import com.ibm.openactivities.data.FieldFileValue;
import com.ibm.openactivities.data.Node;
import com.ibm.openactivities.data.NodeSummary;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.forms.widgets.FormText;
import org.eclipse.ui.progress.UIJob;

public class FileFieldHandler {
	private NodeSummary _node;
	
	private static final String HANDLER_ID = "com.ibm.openactivities.client.common";

	public FileFieldHandler(NodeSummary node) {
		_node = node;
	}

	private void editFile(final FieldFileValue fieldValue){
		String contentUri = fieldValue.getContentUri();

		if (contentUri == null || contentUri.equals("")) {
			return;
		}

		Job job = new Job("FileEntryHandler:openObject"){

			protected IStatus run(IProgressMonitor monitor) {

				FieldFileValue freshFieldFileValue = checkStaleNodeObject(fieldValue);

				if(freshFieldFileValue == null){
					return Status.CANCEL_STATUS;
				}

				Content content = OAServiceManager.getOAService().getContentByUuid(freshFieldFileValue.getContentUri());
				String tmpdir = ActivityshelfPlugin.getDefault().getTempDirectory();

				File f;
				try {
					String[] parts = partitionFileName(localFileName(fieldValue.getFileName()));
					f = File.createTempFile(parts[0], parts[1], new File(tmpdir));
					f.delete(); // don't care about creation, just want name
				}
				catch (IOException e) {
					f = new File(tmpdir + "/" + localFileName(fieldValue.getFileName()));
				}

				String role = Utilities.getRole(_node);
				if(role == null)
					return Status.CANCEL_STATUS;
				if( !Utilities.canEdit(_node) && Utilities.READERROLE.equals(role)){
					UIJob job = new UIJob(""){

						public IStatus runInUIThread(IProgressMonitor monitor) {
							Display display = Display.getCurrent();
							MessageDialog.openWarning(display.getActiveShell(), ActivityshelfPlugin.getResourceString("str.ae.client.filehandle.warning"), 
									ActivityshelfPlugin.getResourceString("str.ae.client.filehandle.read.only"));
							return Status.OK_STATUS;
						}

					};

					job.schedule();
					try {
						job.join();
					} catch (InterruptedException e) {
						Logger logger = ActivityshelfPlugin.getLogger();
						if(logger.isLoggable(Level.SEVERE))
							logger.log(Level.SEVERE, "err.generic", e);
					}
				}
				else if(!Utilities.canEdit(_node) && Utilities.AUTHORROLE.equals(role)){
					UIJob job = new UIJob(""){

						public IStatus runInUIThread(IProgressMonitor monitor) {
							Display display = Display.getCurrent();
							MessageDialog.openWarning(display.getActiveShell(), ActivityshelfPlugin.getResourceString("str.ae.client.filehandle.warning"), 
							ActivityshelfPlugin.getResourceString("str.ae.client.filehandle.add.response"));
							return Status.OK_STATUS;
						}

					};

					job.schedule();
					try {
						job.join();
					} catch (InterruptedException e) {
						Logger logger = ActivityshelfPlugin.getLogger();
						if(logger.isLoggable(Level.SEVERE))
							logger.log(Level.SEVERE, "err.generic", e);
					}
				}

				if (f.exists()) {
					if(!Utilities.canEdit(_node))
					{
						//prompt for overwrite, if the file already exists
						int answer = promptForOverwrite(fieldValue.getFileName());
						if( answer == SWT.YES){
							//delete the existing file and download the file
							try{
								f.delete();
							}catch (Exception e){}
						}
						else if(answer == SWT.NO) {
							//find the a new temp location for downloading the file
							f = getNewTempFileLocation(fieldValue.getFileName(), tmpdir);

						}
					}else{
						boolean deleted = f.delete();
						if (!deleted) {
							UIJob job = new UIJob(""){

								public IStatus runInUIThread(IProgressMonitor monitor) {
									Display display = Display.getCurrent();
									MessageDialog.openWarning(display.getActiveShell(), null, 
											ActivityshelfPlugin.getResourceString("str.ae.client.filehandle.err.openfile", fieldValue.getFileName()));
									return Status.OK_STATUS;
								}

							};

							job.schedule();

							return Status.OK_STATUS;
						}
					}
				}

				// Download unless an existing local copy is being kept
				if (!f.exists()) {
					IStatus ok = downloadFile(fieldValue.getFileName(), content, f);

					if (ok != Status.OK_STATUS) {
						fileNotFoundMessage();
						return ok;
					}

					f.deleteOnExit();
				}

				final String filePath = f.getPath();
				final String originalFileName = fieldValue.getFileName();
				UIJob job = new UIJob("FileHandler.programLaunch"){

					public IStatus runInUIThread(IProgressMonitor monitor) {
						if (Program.launch(filePath)){
							if(Utilities.canEdit(_node)){
								FileFieldChangedMonitor.getInstance(FileFieldHandler.this).addWatchedFile(new File(filePath), originalFileName, _node);
							}
							return Status.OK_STATUS;
						}
							

						else {
							return new Status(IStatus.ERROR, HANDLER_ID, 0,
									ActivityshelfPlugin.getResourceString("str.ae.client.filehandle.err.openfile", fieldValue.getFileName()), null); // $NON-NLS-1$
						}
					}

				};

				job.schedule();
				return Status.OK_STATUS;
			}

		};

		job.schedule();
	}
	
	
	private int _response = 0;
	private int promptForOverwrite(final String fileName){

		UIJob job = new UIJob("") {

			public IStatus runInUIThread(IProgressMonitor monitor) {
				Display display = Display.getCurrent();
				Shell shell = display.getActiveShell();
				MessageBox box = new MessageBox(shell, SWT.YES | SWT.NO | SWT.ICON_QUESTION);

				box.setMessage(ActivityshelfPlugin.getResourceString("str.ae.client.filehandler.overwrite") +" "+fileName+ ActivityshelfPlugin.getResourceString("str.ae.client.filehandler.question.mark"));
				box.setText(ActivityshelfPlugin.getResourceString("str.ae.client.filehandler.overwrite.message"));
				_response = box.open();
				return Status.OK_STATUS;
			}

		};

		job.schedule();
		try {
			job.join();
		} catch (InterruptedException e) {
			Logger logger = ActivityshelfPlugin.getLogger();
			if(logger.isLoggable(Level.SEVERE))
				logger.log(Level.SEVERE, "err.generic", e);
		}

		return _response;
	}
	
	private static int _fileNameIncrement = 0;
	private File getNewTempFileLocation(String fileName, String tmpdir ) {
		String path = tmpdir+_fileNameIncrement+"/"+localFileName(fileName);  //$NON-NLS-1$
		File f = new File(path);
		
		if (f.exists()) {
			_fileNameIncrement++;
			f = getNewTempFileLocation(fileName, tmpdir);
		}
		File dir = new File(tmpdir+_fileNameIncrement);
		dir.mkdir();
		return f;
	}
	
	public static NodeSummary notifyExternalFileModified(long modificationDate, FileFieldChangedMonitor.WatchedFile file){
		String oldContentUri = "";
		String contentUri = "";
		NodeSummary node = file.getNode();
		File f = new File(file.getWatchedFilePath());
		int size = (int)f.length();
		Content ct = new Content();
		String fileName = file.getFileName();
		ct.setFileName(fileName);
		ct.setSize(size);
		ct.setMimeType(Utilities.getMimeType(f));
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(f);
			ct.setInputStream(fis);
	
			ActivityNode actNode = OAServiceManager.getOAService().getActivityNode(node.getUuid());
			List fields = actNode.getFields();
			if(fields.size() != 0){
				for(int i=0; i<fields.size(); i++){
					Field field = (Field)fields.get(i);
					if(field.getType()==Field.FieldType.FILE && ((FieldFileValue)field).getFileName().equals(fileName))
					{
						oldContentUri=((FieldFileValue)field).getContentUri();
					}
				}
			}
			
			List<FieldFileValue> fieldFileValueList = new ArrayList<FieldFileValue>(); 
			for(Field field : (List<Field>) (List) actNode.getFields()){
				if(field instanceof FieldFileValue){
					FieldFileValue fieldFile = (FieldFileValue)field;
					if(((FieldFileValue) field).getFileName().equals(fileName)){
						ct.setFileLabel(fieldFile.getName());
						fieldFileValueList.add(fieldFile);
					}
				}
			}
			//Delete these FieldFileValue from all fields list
			//and then, only add a field for the saved file
			for(FieldFileValue fieldFileValue : fieldFileValueList){
				((Node) actNode).removeField(fieldFileValue);
			}
			
			if(actNode != null){
				List<Content> contents = new ArrayList<Content>();
				contents.add(ct);
				OAServiceManager.getOAService().updateActivityNode(actNode, contents);
				node = OAServiceManager.getOAService().getActivityNode(actNode.getUuid());
				
				List newFields = node.getFields();
				if(newFields.size() != 0){
					for(int i=0; i<newFields.size(); i++){
						Field field = (Field)newFields.get(i);
						if(field.getType()==Field.FieldType.FILE && ((FieldFileValue)field).getFileName().equals(fileName))
						{
							contentUri=((FieldFileValue)field).getContentUri();
						}
					}
				}
			}
			StoreForFileLinks.set_storeforurllinks(oldContentUri, contentUri);
			return node;
		} catch (Exception e) {
			ActivityshelfPlugin.getLogger().log(Level.SEVERE, "err.generic", e); //$NON-NLS-1$
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
				}
			}
		}
		return node;
	}
	

	
	private boolean promtUserToStartWithFreshDownload(){

		UIJob job = new UIJob("") {

			public IStatus runInUIThread(IProgressMonitor monitor) {
				Display display = Display.getCurrent();
				Shell shell = display.getActiveShell();
				MessageBox box = new MessageBox(shell, SWT.YES | SWT.NO | SWT.ICON_QUESTION);

				box.setMessage(ActivityshelfPlugin.getResourceString("str.ae.client.filehandler.changes.overwrite"));
				box.setText(ActivityshelfPlugin.getResourceString("str.ae.client.filehandler.changes.overwrite.head"));
				_response = box.open();
				return Status.OK_STATUS;

			}

		};

		job.schedule();
		try {
			job.join();
		} catch (InterruptedException e) {
			Logger logger = ActivityshelfPlugin.getLogger();
			if(logger.isLoggable(Level.SEVERE))
				logger.log(Level.SEVERE, "err.generic", e);
		}

		if(_response == SWT.YES) return true;
		else 
			return false;
	}
	
	
	

	private boolean saveObject(final FieldFileValue fieldValue) {
		String contentUri = fieldValue.getContentUri();

		if (contentUri == null || contentUri.equals("")) {
			return false;
		}

		Job job = new Job("FileFieldHandler:SaveObject"){

			protected IStatus run(IProgressMonitor monitor) {

				Utilities.updateStatusLine("setMessage", ActivityshelfPlugin.getResourceString("str.ae.client.filehandle.savefile", ""), 0);

				FieldFileValue freshFieldFileValue = checkStaleNodeObject(fieldValue);
				if(freshFieldFileValue == null){
					return Status.CANCEL_STATUS;
				}

				Content content = OAServiceManager.getOAService().getContentByUuid(freshFieldFileValue.getContentUri());
				if (content == null) {
					//Show the file not found message.
					fileNotFoundMessage();
					return Status.CANCEL_STATUS;
				}

				UIJob dialog = new UIJob(ActivityshelfPlugin.getResourceString("str.ae.client.filehandle.savefile", ""))
				{
					public IStatus runInUIThread(IProgressMonitor monitor){
						IWorkbenchWindow window = ActivityshelfPlugin.getDefault().getWorkbench().getActiveWorkbenchWindow();
						FileDialog fileDialog = new FileDialog(window.getShell(), SWT.SAVE); 
												
						String dir = fileDialog.getFilterPath();
						if(dir.equals("")) { // $NON-NLS-1$
							dir = System.getProperty("user.home"); // $NON-NLS-1$
							fileDialog.setFilterPath(dir);
						}
						fileDialog.setFileName(fieldValue.getFileName());
						String selected = fileDialog.open();
						if (selected == null){
							return Status.CANCEL_STATUS;
						}
						else return new JobStatus(selected);
					}

				};

				dialog.schedule();
				try {
					dialog.join();
				} catch (InterruptedException e) {
					Logger logger = ActivityshelfPlugin.getLogger();
					if(logger.isLoggable(Level.SEVERE))
						logger.log(Level.SEVERE, "err.generic", e);
				}
				IStatus status = null;
				status = dialog.getResult();
				if (status instanceof JobStatus) {
					// update file
					String fileName = (String) ((JobStatus) status).getData();
					if (fileName != null && !fileName.trim().equals("")) {
						File f = new File(fileName);
						if (f.exists()){ // prompt to over write?
							UIJob job2 = new UIJob(""){

									public IStatus runInUIThread(IProgressMonitor monitor) {
										boolean response = MessageDialog.openConfirm(ActivityshelfPlugin.getDefault().getWorkbench().getActiveWorkbenchWindow().getShell(), ActivityshelfPlugin.getResourceString("str.ae.client.filehandle.dialog.button.saveas"), ActivityshelfPlugin.getResourceString("str.ae.client.filehandle.warning.replacefile"));
										if(response)
											return Status.OK_STATUS;
										else
											return Status.CANCEL_STATUS;
									}

								};

								job2.schedule();
								
								try {
									job2.join();
								} catch (InterruptedException e) {
									Logger logger = ActivityshelfPlugin.getLogger();
									if(logger.isLoggable(Level.SEVERE))
										logger.log(Level.SEVERE, "err.generic", e);
								}
								if(!job2.getResult().equals(Status.OK_STATUS)) {
									
									//Clear the status line message
									Utilities.updateStatusLine("setMessage", "", 0);
									return Status.CANCEL_STATUS;
								}
								
								f.delete();
						

						}
						IStatus ok = downloadFile(fieldValue.getFileName(), content, f);
						if (ok != Status.OK_STATUS) {
							return ok;
						}
						return Status.OK_STATUS;
					}
					else {
						Utilities.updateStatusLine("setMessage", "", 0);
						return new Status(IStatus.ERROR, HANDLER_ID, 0, ActivityshelfPlugin.getResourceString("str.ae.client.filehandle.err.invalidfile"), null);
					}
				}

				return Status.CANCEL_STATUS;
			}

		};

		job.schedule();
		return true;
	}

	public void askUserOptionsToOpenFile(final FieldFileValue fieldValue) {
		final UIJob job = new UIJob("Ask User") {
		
			@Override
			public IStatus runInUIThread(IProgressMonitor monitor) {
				MessageDialog dialog = new MessageDialog(ActivityshelfPlugin.getDefault().getWorkbench().getActiveWorkbenchWindow().getShell(), 
									ActivityshelfPlugin.getResourceString("str.ae.client.file.open.file"), null, null, 
										MessageDialog.NONE, new String[] {ActivityshelfPlugin.getResourceString("str.ae.client.file.open"), ActivityshelfPlugin.getResourceString("str.ae.client.file.edit"),
										ActivityshelfPlugin.getResourceString("str.ae.client.file.save"), ActivityshelfPlugin.getResourceString("str.ae.client.file.cancel")}, 
										0) {
					@Override
					protected Control createCustomArea(Composite cmpst) {
						FormText txt = new FormText(cmpst, SWT.NULL);
						txt.setImage("icon", Utilities.getIconForFile(fieldValue.getFileName()));
						txt.setText(ActivityshelfPlugin.getResourceString("str.ae.client.file.open.description", fieldValue.getFileName().replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;").replace('\u0000', ' '), 
								getLocalizedFileSize(fieldValue.getContentSize())), true, false);
						return txt;
					}

					@Override
					protected Button createButton(Composite parent, int id,
							String label, boolean defaultButton) {
						Button button = super.createButton(parent, id, label, defaultButton);
						if(id == 1 && !Utilities.canEdit(_node)){
							button.setEnabled(false);
						}
						return button;
					}
					
					
				};
				switch(dialog.open()){
				case 0:
					openObject(fieldValue);
					break;
				case 1:
					editFile(fieldValue);
					break;
				case 2:
					
					saveObject(fieldValue);
					break;
				case 3:
				case -1:
					return Status.CANCEL_STATUS;
						
				default:
					break;
				}
				return Status.OK_STATUS;
			}
		};
		
		job.schedule();
	}
	
	private void openObject(final FieldFileValue fieldValue) {
		String contentUri = fieldValue.getContentUri();

		if (contentUri == null || contentUri.equals("")) {
			return;
		}

		Job job = new Job("FileEntryHandler:openObject"){

			protected IStatus run(IProgressMonitor monitor) {

				FieldFileValue freshFieldFileValue = checkStaleNodeObject(fieldValue);

				if(freshFieldFileValue == null){
					return Status.CANCEL_STATUS;
				}

				Content content = OAServiceManager.getOAService().getContentByUuid(freshFieldFileValue.getContentUri());
				String tmpdir = ActivityshelfPlugin.getDefault().getTempDirectory();

				File f;
				try {
					String[] parts = partitionFileName(localFileName(fieldValue.getFileName()));
					f = File.createTempFile(parts[0], parts[1], new File(tmpdir));
					f.delete(); // don't care about creation, just want name
				}
				catch (IOException e) {
					f = new File(tmpdir + "/" + localFileName(fieldValue.getFileName()));
				}
				if (f.exists()) {
					boolean deleted = f.delete();
				
				}
				
				IStatus ok = downloadFile(fieldValue.getFileName(), content, f);

				if (ok != Status.OK_STATUS) {
					fileNotFoundMessage();
					return ok;
				}

				f.deleteOnExit();

				final String filePath = f.getPath();
				UIJob job = new UIJob("FileHandler.programLaunch"){

					public IStatus runInUIThread(IProgressMonitor monitor) {
						if (Program.launch(filePath))
							return Status.OK_STATUS;
						else {
							return new Status(IStatus.ERROR, HANDLER_ID, 0,
									ActivityshelfPlugin.getResourceString("str.ae.client.filehandle.err.openfile", fieldValue.getFileName()), null); // $NON-NLS-1$
						}
					}

				};

				job.schedule();
				return Status.OK_STATUS;
			}

		};

		job.schedule();
	}

	private IStatus downloadFile(String fileName, Content content, File f) {
		if(content == null){
			ActivityshelfPlugin.getLogger().logp(Level.INFO,"FileFieldHandler","downloadFile", "null"); //$NON-NLS-1$ //$NON-NLS-2$
			return Status.CANCEL_STATUS;
		}
			
		FileOutputStream fos = null;
		try {
			Utilities.updateStatusLine("beginTask", ActivityshelfPlugin.getResourceString("str.ae.client.filehandle.openfile", fileName), 0);
			fos = new FileOutputStream(f);
			long size = content.getSize();
			long oneTenthOfSize = (size/1024)/10;
			long workCount = 0;
			byte[] buf = new byte[1024];
			int len;
			InputStream ifs = content.getInputStream();

			while ((len = ifs.read(buf)) != -1) {
				fos.write(buf, 0, len);

				// increment work only for integral progress count
				if (++workCount > 0 && oneTenthOfSize > 0 && workCount%oneTenthOfSize == 0) {
					Utilities.updateStatusLine("worked", null, 10);
				}
			}
			fos.flush();
			fos.close();
		}
		catch (Exception e) {
			Logger logger = ActivityshelfPlugin.getLogger();
			if(logger.isLoggable(Level.SEVERE))
				logger.log(Level.SEVERE, "err.content.write", e);
			return Status.CANCEL_STATUS;
		} finally {
			Utilities.updateStatusLine("done", "", 0);
			content.dispose();
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
				}
			}
		}

		return Status.OK_STATUS;
	}

	private String getLocalizedFileSize(long size){
		String fileSize;
		if(size > 1024*1024*1024)
		{
			fileSize = ActivityshelfPlugin.getResourceString("str.ae.client.filehandler.file.size.gb", new DecimalFormat("###.##").format(size/(1024*1024*1024.0)));
		}else if(size > 1024*1024)
		{
			fileSize = ActivityshelfPlugin.getResourceString("str.ae.client.filehandler.file.size.mb", new DecimalFormat("###.##").format(size/(1024*1024.0)));
		}
		else if(size > 1024)
		{
			fileSize = ActivityshelfPlugin.getResourceString("str.ae.client.filehandler.file.size.kb",new DecimalFormat("###.##").format(size/1024.0));
		}
		else
		{
			fileSize = ActivityshelfPlugin.getResourceString("str.ae.client.filehandler.file.size.bytes", size+""); 
		}
		return fileSize;
	}
	
	private FieldFileValue checkStaleNodeObject(FieldFileValue fieldValue) {
		if(fieldValue == null)
			return null;

		ActivityNode actNode = null;
		try {
			actNode = OAServiceManager.getOAService().getActivityNode(_node.getUuid());	

			if (actNode == null)
				return null;

		} catch (Exception e) {
			ActivityshelfPlugin.getLogger().log(Level.SEVERE, "err.generic", e);
			return null;
		}

		FieldFileValue freshFieldFileValue = null;
		List fields = (List) actNode.getFields(fieldValue.getName(), 6);
		for (Object obj : fields) {
			if (obj instanceof FieldFileValue) {
				String fName = ((FieldFileValue)obj).getFileName();
				if (fName != null && fName.equals(fieldValue.getFileName()))
					freshFieldFileValue = (FieldFileValue)obj;
			}
		}

		return freshFieldFileValue;
	}

	private static String localFileName(String fileName) {
		String name = fileName.substring(Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')) + 1);
		if (name.equals("") || name.equals(".") || name.equals(".."))
			name = "_" + name;
		return name;
	}

	private String[] partitionFileName(String fieldValue) {
		String name, extension;
		int index = fieldValue.lastIndexOf(".");
		if (index < 0) {        // no extension
			name = fieldValue;
			extension = null;
		}
		else if (index == 0) {  // file name begins with '.'
			name = "";
			extension = fieldValue;
		}
		else {
			name = fieldValue.substring(0, index);
			extension = fieldValue.substring(index, fieldValue.length());
		}

		if (name.length() < 3)
			name += "123";
		if (name.length() > 3)
			name = name.substring(0, 3);

		return new String[] { name, extension };
	}

	private void fileNotFoundMessage(){
		UIJob job = new UIJob("FFH-fNFM"){

			public IStatus runInUIThread(IProgressMonitor monitor) {
				Display display = Display.getCurrent();
				Shell shell = display.getActiveShell();
				if (shell != null) {
					MessageDialog.openWarning(shell, ActivityshelfPlugin.getResourceString("str.ae.client.file.open.file"), 
							ActivityshelfPlugin.getResourceString("str.message.no.entry.found"));
				}

				return Status.OK_STATUS;
			}

		};

		job.schedule();
	}
}
