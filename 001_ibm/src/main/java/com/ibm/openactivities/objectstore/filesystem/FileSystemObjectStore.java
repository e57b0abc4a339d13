/*
 * Stores uploaded content as plain files under a configured root directory, laid out as activity,
 * field and node directories, with an extra GMT timestamp directory when historic storage is on.
 * init must run first: it sets the root path with a trailing separator, the historic flag and the
 * GMT date format that all the path-building methods rely on. putObjectData encodes the name,
 * creates and checks the target directory and streams the content to disk, returning the
 * root-relative path that getObjectData and removeObjectData later accept. Each path is
 * canonicalised and checked by isInsideRoot before it is read, written or deleted, and each public
 * operation records its elapsed time in thread and global statistics.
 */
package com.ibm.openactivities.objectstore.filesystem;

import com.ibm.openactivities.objectstore.AbstractObjectStore;
import com.ibm.openactivities.objectstore.ObjectData;
import com.ibm.openactivities.objectstore.ObjectStoreException;
import com.ibm.openactivities.objectstore.ObjectStoreMetaData;
import com.ibm.openactivities.util.FuidGenerator;
import com.ibm.openactivities.util.ResourceBundleHelper;
import com.ibm.openactivities.util.statistics.NumberStatistic;
import com.ibm.openactivities.util.statistics.Statistic;
import com.ibm.openactivities.util.statistics.StatisticsCollector;
import com.ibm.openactivities.util.statistics.StopWatch;
import com.ibm.openactivities.util.statistics.StopWatchStatistic;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * _rootDirectory and _usingHistoric are not declared in this class, so they come from
 * AbstractObjectStore; init assigns both and term clears the root.
 */
public class FileSystemObjectStore extends AbstractObjectStore {

	/**
	 * Trace messages go out at FINER and debug messages at FINEST; the two flags below cache those
	 * levels.
	 */
	private static Logger LOGGER = Logger.getLogger("com.ibm.openactivities.objectstore.filesystem");
	private static ResourceBundleHelper _rbh = new ResourceBundleHelper(FileSystemObjectStore.class);

	/**
	 * Built in init with the pattern yyyyMMddHHmmss in GMT; getGMTDate is its only user and
	 * appends the literal GMT, giving a 17-character directory name.
	 */
	private SimpleDateFormat _dateFormat = null;
	/**
	 * Sampled once in init, so changing the logger level later does not change what this instance
	 * logs.
	 */
	private boolean _isTraceEnabled = false;
	private boolean _isDebugEnabled = false;

	private static final char CS_FILE_SEPARATOR = File.separatorChar;

	/**
	 * Appears only in the error messages of the metadata helpers.
	 */
	private static final String propertiesFile = "metadata.properties";

	/**
	 * Global byte counters; putObjectData and getObjectData add to them only after a successful
	 * transfer, since a thrown exception skips the add.
	 */
	private NumberStatistic UPLOAD_BYTES = new NumberStatistic(
			"activities.service.contentstore.filesystem.upload.bytes", Statistic.Location.GLOBAL);
	private NumberStatistic DOWNLOAD_BYTES = new NumberStatistic(
			"activities.service.contentstore.filesystem.download.bytes", Statistic.Location.GLOBAL);

	public FileSystemObjectStore() {
		super();
	}

	/**
	 * Reads root.directory and use.historic from the store properties, prepares the date format
	 * and makes sure the root directory exists.
	 */
	@Override
	public void init(String storeId, Properties props) throws ObjectStoreException {
		super.init(storeId, props);
		_isTraceEnabled = LOGGER.isLoggable(Level.FINER);
		_isDebugEnabled = LOGGER.isLoggable(Level.FINEST);
		String rootDirectory = (String) getProperties().get("root.directory");

		int strLen = 0;
		if (rootDirectory != null) {
			strLen = rootDirectory.length();
		}
		if (_isTraceEnabled) {
			LOGGER.finer(new StringBuilder().append("FileSystemObjectStore.init: rootDir: ")
					.append(rootDirectory).toString());
		}
		// A missing root.directory is fatal, so no later method ever builds paths from an unset
		// root.
		if (rootDirectory == null) {
			Object[] args = { rootDirectory };
			String msg = _rbh.getString("err.create.fileupload.directory", args);
			throw new ObjectStoreException(msg);
		}
		// The trailing separator lets relative paths be appended directly: a root of /store
		// becomes /store/, and a URI a/f/n/x then resolves to /store/a/f/n/x.
		_rootDirectory = new StringBuilder().append(rootDirectory)
				.append(CS_FILE_SEPARATOR).toString();

		// Only a case-insensitive "true" turns historic storage on; an absent or any other value
		// leaves it off.
		String tmp = (String) getProperties().get("use.historic");
		if (tmp == null) {
			tmp = "false";
		}
		_usingHistoric = tmp.equalsIgnoreCase("true") ? true : false;

		_dateFormat = new SimpleDateFormat(
				"yyyyMMddHHmmss");
		_dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		// Lenient parsing matters only for parsing; this class only formats dates with it.
		_dateFormat.setLenient(true);
		File newDir = new File(_rootDirectory);
		// The mkdirs result is ignored here; a root that cannot be created or written shows up
		// later, when createTargetDirectory checks writability.
		newDir.mkdirs();
	}

	/**
	 * Clears the root path and date format, so init must run again before this instance builds any
	 * more paths.
	 */
	@Override
	public void term() throws ObjectStoreException {
		super.term();
		_rootDirectory = null;
		_dateFormat = null;
	}

	/**
	 * Resolves a root-relative URI to a file and returns its decoded name, its size and an open
	 * FileInputStream that the caller must close.
	 */
	@Override
	public ObjectData getObjectData(String uri) throws ObjectStoreException {
		ObjectData objectData = new ObjectData();
		StopWatch stopWatch = prepareStopwatch();
		try {
			// Maps backslashes to the platform separator so URIs written with either separator
			// resolve the same way; on a platform whose separator is already a backslash this
			// changes nothing.
			String safeURI = uri.replace('\\', CS_FILE_SEPARATOR);
			if (_isTraceEnabled) {
				LOGGER.finer(new StringBuilder()
						.append("FileSystemObjectStore.getObjectData: started getting: ")
						.append(_rootDirectory).append(safeURI).toString());
			}
			File fileOnDisk = new File(
					new StringBuilder().append(_rootDirectory).append(safeURI).toString());
			// Canonical paths resolve ".." segments, so a URI that climbs out of the root is
			// rejected before any file is opened.
			if (!isInsideRoot(fileOnDisk)) {
				Object[] args = { _rootDirectory, uri };
				String msg = _rbh.getString("err.upload.file", args);
				throw new ObjectStoreException(msg);
			}
			if (fileOnDisk.exists()) {
				// Reverses the URLEncoder step in putObjectData: a file stored as my+report.txt is
				// returned with the name my report.txt.
				objectData.setName((URLDecoder.decode(fileOnDisk.getName(), "UTF-8")));
				objectData.setSize(fileOnDisk.length());
				// The stream stays open after this method returns; ownership passes to the caller
				// through the ObjectData.
				objectData.setInputStream(new FileInputStream(fileOnDisk));
				if (_isDebugEnabled) {
					LOGGER.finest(new StringBuilder()
							.append("FileSystemObjectStore.getObjectData: finished getting: ")
							.append(fileOnDisk.getAbsolutePath()).toString());
				}
			} else {
				if (_isTraceEnabled) {
					LOGGER.finer(new StringBuilder()
							.append("FileSystemObjectStore.getObjectData: does not exist: ")
							.append(fileOnDisk.getAbsolutePath()).toString());
				}
				// A missing file is reported with the same message key as any other read failure.
				Object[] args = { _rootDirectory, uri };
				String msg = _rbh.getString("err.upload.file", args);
				throw new ObjectStoreException(msg);
			}
		} catch (UnsupportedEncodingException e) {
			Object[] args = { _rootDirectory, uri };
			String msg = _rbh.getString("err.upload.file", args);
			throw new ObjectStoreException(msg, e);
		} catch (FileNotFoundException e) {
			Object[] args = { _rootDirectory, uri };
			String msg = _rbh.getString("err.upload.file", args);
			throw new ObjectStoreException(msg, e);
		} finally {
			// Runs on success and failure alike, so failed downloads are timed too.
			completeStopwatch("filesystem.download", stopWatch);
			stopWatch = null;
		}
		DOWNLOAD_BYTES.add(objectData.getSize());
		return objectData;
	}

	/**
	 * Writes the object's stream to activity/field/node (plus a timestamp directory in historic
	 * mode) and returns the root-relative path of the new file.
	 */
	@Override
	public String putObjectData(String activityUuid, String fieldUuid,
			String nodeUuid, String objectUri, ObjectData newObject) throws ObjectStoreException {
		// Read before validation so the error message can name the object even when the
		// identifiers are rejected.
		String name = newObject.getName();
		// verify params
		if ((activityUuid == null) || (activityUuid.length() == 0)
				|| (fieldUuid == null) || (fieldUuid.length() == 0)
				|| (nodeUuid == null) || (nodeUuid.length() == 0)) {
			if (_isTraceEnabled) {
				Object args = new StringBuilder()
						.append("FileSystemObjectStore.putObjectData: invalid arg. values - (")
						.append(activityUuid).append(", ").append(fieldUuid)
						.append(", ").append(nodeUuid).append(", ")
						.append(objectUri).append(")").toString();
				LOGGER.finer(args.toString());
			}
			Object[] args2 = { _rootDirectory, name };
			String msg = _rbh.getString("err.upload.file", args2);
			throw new ObjectStoreException(msg);
		}

		if (_isDebugEnabled) {
			LOGGER.finest(new StringBuilder()
					.append("FileSystemObjectStore.putObjectData(")
					.append(activityUuid).append(", ").append(fieldUuid)
					.append(", ").append(nodeUuid).append(", ").append(objectUri)
					.append(")").toString());
		}
		StopWatch stopWatch = prepareStopwatch();
		// Relative layout "activityUuid/fieldUuid/nodeUuid", with a GMT date directory appended when
		// historic storage is on.
		String targetDirectory = getHomeDirectory(activityUuid, fieldUuid,
				nodeUuid);
		if (_isDebugEnabled) {
			LOGGER.finest(new StringBuilder()
					.append("FileSystemObjectStore.putObjectData - parent directory ")
					.append(targetDirectory).toString());
		}

		// An object without a name gets a generated one, which is also written back into the
		// ObjectData.
		if (name == null) {
			name = FuidGenerator.next();
			newObject.setName(name);
		}

		String enc_name = null;
		try {
			// Encoding keeps the name a single path segment: a space becomes "+" and a separator
			// becomes %2F, so "a/b" cannot add a directory level.
			enc_name = URLEncoder.encode(name, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			if (_isTraceEnabled) {
				LOGGER.finer(new StringBuilder()
						.append("FileSystemObjectStore.putObjectData - UnsupportedEncodingException(")
						.append(name).append(") : ").append(e1).toString());
			}
			// If UTF-8 were unavailable the raw name would be used, still subject to the
			// isInsideRoot checks further down.
			enc_name = name;
		}

		boolean isUpdate = (objectUri != null);
		if (_isDebugEnabled) {
			LOGGER.finest(new StringBuilder()
					.append("FileSystemObjectStore.putObjectData - uploading an update - ")
					.append(((objectUri == null) ? "NO" : "YES")).toString());
			LOGGER.finest(new StringBuilder().append("   - name: ")
					.append(newObject.getName()).toString());
			LOGGER.finest(new StringBuilder().append("   - date: ")
					.append(newObject.getModifiedDate()).toString());
			LOGGER.finest(new StringBuilder().append("   - type: ")
					.append(newObject.getMimeType()).toString());
		}

		String targetFileURI = "";
		String savedFileName = "";
		try {
			Date dateModified = null;
			// In historic mode this date names the timestamp directory: an update is filed under
			// the current time, a new object under its own modified date.
			if (isUpdate) {
				dateModified = new Date();
			} else {
				dateModified = newObject.getModifiedDate();
			}
			String workingDirectory = getWorkDirectory(targetDirectory, dateModified);
			boolean targetDirectoryCreated = createTargetDirectory(workingDirectory);
			if (_isTraceEnabled) {
				String action = " created";
				if (!targetDirectoryCreated) {
					action = " not created";
					LOGGER.finer(new StringBuilder()
							.append("FileSystemObjectStore.putObjectData - createTargetDirectory(")
							.append(workingDirectory).append(")").append(action)
							.toString());
				} else {
					LOGGER.finest(new StringBuilder()
							.append("FileSystemObjectStore.putObjectData - createTargetDirectory(")
							.append(workingDirectory).append(")").append(action)
							.toString());
				}
			}

			// write the file
			targetFileURI = new StringBuilder().append(workingDirectory)
					.append(CS_FILE_SEPARATOR).append(enc_name).toString();
			// writeFile reads the stream to its end and closes it, and returns the path it was
			// given.
			savedFileName = writeFile(newObject.getInputStream(), targetFileURI);
			if ((_isTraceEnabled) && (!savedFileName.equals(targetFileURI))) {
				LOGGER.finer(new StringBuilder()
						.append("FileSystemObjectStore.putObjectData - Assert failed : !savedFileName.equals(targetFileURI) ")
						.append(savedFileName).append(" != ").append(targetFileURI)
						.toString());
			}
			// cleanup the old file
			if ((objectUri != null) && _usingHistoric) {
				if (_isDebugEnabled) {
					LOGGER.finest(new StringBuilder()
							.append("FileSystemObjectStore.putObjectData:-> cleanupOldFile(")
							.append(targetDirectory).append(", ").append(enc_name)
							.append(")").toString());
				}
				cleanupOldFile(objectUri);
			}
		} catch (Exception ex) {
			if (_isTraceEnabled) {
				LOGGER.finer(new StringBuilder()
						.append("FileSystemObjectStore.putObjectData: ")
						.append(ex.getMessage()).toString());
			}
			Object[] args2 = { _rootDirectory, name };
			String msg = _rbh.getString("err.upload.file", args2);
			throw new ObjectStoreException(msg);
		} finally {
			completeStopwatch("filesystem.upload", stopWatch);
			stopWatch = null;
		}

		// Uses the size recorded in the ObjectData, not the number of bytes actually copied.
		UPLOAD_BYTES.add(newObject.getSize());
		if (_isDebugEnabled) {
			LOGGER.finest(new StringBuilder()
					.append("FileSystemObjectStore.putObjectData:\n existingUri = ")
					.append(objectUri).append("\n fileURI     = ").append(targetFileURI)
					.toString());
		}
		// The returned path is relative to the root, e.g. a1/f1/n1/my+report.txt, and is the form
		// getObjectData and removeObjectData expect.
		return targetFileURI;
	}

	/**
	 * Example: ("a1", "f1", "n1") gives "a1/f1/n1" with the platform separator.
	 */
	private String getHomeDirectory(String activityUuid, String fieldUuid,
			String nodeUuid) {
		String targetDirectory = "";

		StringBuffer targetDirBuff = new StringBuffer(activityUuid);
		targetDirBuff.append(CS_FILE_SEPARATOR);
		targetDirBuff.append(fieldUuid);
		targetDirBuff.append(CS_FILE_SEPARATOR);
		targetDirBuff.append(nodeUuid);
		return targetDirBuff.toString();
	}

	/**
	 * Appends the GMT timestamp directory only in historic mode: a1/f1/n1 becomes a1/f1/n1/
	 * followed by the 14 date digits and GMT; otherwise the parent is returned unchanged.
	 */
	private String getWorkDirectory(String parentDirectory, Date dateModified) {
		String histDir = "";
		StringBuffer targetDirBuff = new StringBuffer(parentDirectory);
		if (_usingHistoric) {
			histDir = getGMTDate(dateModified);
			targetDirBuff.append(CS_FILE_SEPARATOR);
			targetDirBuff.append(histDir);
		}
		return targetDirBuff.toString();
	}

	/**
	 * Makes the directory under the root if needed and requires it to be writable; it returns
	 * false only when mkdirs reported failure but the directory then exists and is writable, for
	 * example when it was created concurrently.
	 */
	private boolean createTargetDirectory(String workingDirectory)
			throws ObjectStoreException {
		boolean targetDirectoryCreated = true;
		String dirToCreate = new StringBuilder().append(_rootDirectory)
				.append(workingDirectory).toString();

		File activitiesDir;
		try {
			activitiesDir = new File(dirToCreate);
			if (!isInsideRoot(activitiesDir)) {
				Object[] args = { _rootDirectory, workingDirectory };
				String msg = _rbh.getString("err.create.fileupload.directory", args);
				throw new ObjectStoreException(msg);
			}
			if (!activitiesDir.exists()) {
				targetDirectoryCreated = activitiesDir.mkdirs();
			} else {
				if (_isDebugEnabled) {
					LOGGER.finest(new StringBuilder()
							.append("FileSystemObjectStore.createTargetDirectory: directory already exists ")
							.append(dirToCreate).toString());
				}
			}
			// A directory that still does not exist also fails canWrite, so a failed mkdirs ends
			// here with an exception.
			if (!activitiesDir.canWrite()) {
				if (_isTraceEnabled) {
					LOGGER.finer(new StringBuilder()
							.append("FileSystemObjectStore.createTargetDirectory: directory is not writable ")
							.append(dirToCreate).toString());
				}
				Object[] args = { _rootDirectory, workingDirectory };
				String msg = _rbh.getString("err.create.fileupload.directory", args);
				throw new ObjectStoreException(msg);
			}
		} catch (Exception e) {
			Object[] args = { _rootDirectory, workingDirectory };
			String msg = _rbh.getString("err.create.fileupload.directory", args);
			throw new ObjectStoreException(msg, e);
		}
		return targetDirectoryCreated;
	}

	/**
	 * Copies the stream to root plus targetFileURI in 4096-byte chunks and returns targetFileURI
	 * unchanged.
	 */
	private String writeFile(InputStream inStream, String targetFileURI)
			throws ObjectStoreException {
		if (_isDebugEnabled) {
			LOGGER.finest(new StringBuilder()
					.append("FileSystemObjectStore.writeFile: saving ").append(targetFileURI)
					.toString());
		}
		FileOutputStream out = null;
		try {
			File fileOnDisk = new File(new StringBuilder().append(_rootDirectory)
					.append(targetFileURI).toString());
			if (!isInsideRoot(fileOnDisk)) {
				Object[] args = { _rootDirectory, targetFileURI };
				String msg = _rbh.getString("err.upload.file", args);
				throw new ObjectStoreException(msg);
			}
			if (_isDebugEnabled) {
				LOGGER.finest(new StringBuilder()
						.append("FileSystemObjectStore.writeFile started adding ")
						.append(fileOnDisk.getAbsolutePath()).toString());
			}
			// FileOutputStream truncates an existing file, so writing to an existing path replaces
			// its content.
			out = new FileOutputStream(fileOnDisk);
			BufferedOutputStream outStream = new BufferedOutputStream(out);

			BufferedInputStream inputStream = new BufferedInputStream(inStream);
			int totalBytes = 0;
			byte[] bbuf = new byte[4096];

			int bytesRead = inputStream.read(bbuf);
			// A read of -1 ends the copy; totalBytes only feeds the debug log.
			while (bytesRead >= 0) {
				totalBytes += bytesRead;
				if (bytesRead > 0) {
					outStream.write(bbuf, 0, bytesRead);
					bytesRead = inputStream.read(bbuf);
				}
			}
			outStream.flush();
			outStream.close();
			outStream = null;
			// Closing the buffered wrapper also closes the caller's input stream.
			inputStream.close();
			inputStream = null;
			if (_isDebugEnabled) {
				LOGGER.finest(new StringBuilder()
						.append("FileSystemObjectStore.writeFile finished adding ")
						.append(fileOnDisk.getAbsolutePath()).append(" totalBytes = ")
						.append(totalBytes).toString());
			}
		} catch (Exception e) {
			Object[] args = { _rootDirectory, targetFileURI };
			String msg = _rbh.getString("err.upload.file", args);
			throw new ObjectStoreException(msg, e);
		} finally {
			// Releases the file handle when an exception came before the normal close; a second
			// close after a normal close has no further effect.
			if (out != null)
				try {
					out.close();
					out = null;
				} catch (IOException localIOException2) {
				}
		}
		return targetFileURI;
	}

	/**
	 * Archives the file at a root-relative URI and reports whether it was moved; every failure,
	 * including an escape from the root, returns false instead of throwing.
	 */
	public boolean cleanupOldFile(String fileURI) {
		boolean success = false;
		File oldFile = null;
		try {
			String safeURI = fileURI.replace('\\', CS_FILE_SEPARATOR);
			// The root already ends with a separator, so this path holds two separators in a row;
			// the File constructor normalises these, and isInsideRoot then compares canonical
			// forms.
			String historicFileName = new StringBuilder().append(_rootDirectory)
					.append(CS_FILE_SEPARATOR).append(safeURI).toString();
			oldFile = new File(historicFileName);
			if (oldFile == null) {
				return success;
			}
			if (!isInsideRoot(oldFile)) {
				return success;
			}
			if (oldFile.exists()) {
				// archiveFile acts only when the fifth component is null, which happens when the
				// URI splits into fewer than five parts, e.g. a/f/n/name; the historic form
				// a/f/n/date/name has five and is left in place.
				String[] uriComps = getPartsFromURI(fileURI);
				String lastComponent = uriComps[4];
				success = archiveFile(oldFile, lastComponent);
				if (_isDebugEnabled) {
					StringBuffer msg = new StringBuffer(
							new StringBuilder()
									.append("FileSystemObjectStore.cleanupOldFile : file ")
									.append(safeURI).append(" was ").toString());
					if (!success) {
						msg.append("NOT ");
					}
					msg.append("archived");
					LOGGER.finest(msg.toString());
				}
			}
		} catch (Exception e) {
			if (_isTraceEnabled) {
				LOGGER.finer(new StringBuilder()
						.append("FileSystemObjectStore.cleanupOldFile : ")
						.append(e.getMessage()).toString());
			}
		} finally {
			oldFile = null;
		}
		return success;
	}

	/**
	 * Would archive the companion properties file of oldFile, but hasCompanionMeta returns null,
	 * so this returns false without touching disk.
	 */
	private boolean moveAssociatedMetaData(File oldFile)
			throws ObjectStoreException {
		boolean success = false;
		File propsFile = null;
		try {
			propsFile = hasCompanionMeta(oldFile);
			if (propsFile != null) {
				String propsFileAbsolutePath = propsFile.getAbsolutePath();
				if (_isDebugEnabled) {
					LOGGER.finest(new StringBuilder()
							.append("FileSystemObjectStore.removeAssociatedMetaData: started deleting ")
							.append(propsFileAbsolutePath).toString());
				}
				String lastComponent = getPartsFromURI(propsFileAbsolutePath)[4];
				success = archiveFile(propsFile, lastComponent);
				if (!success) {
					String errMsg = _rbh.getString("err.moving.file",
							propsFileAbsolutePath);
					LOGGER.log(Level.SEVERE, errMsg);
				} else {
					success = true;
					if (_isDebugEnabled) {
						LOGGER.finest(new StringBuilder()
								.append("FileSystemObjectStore.removeAssociatedMetaData: finished moving ")
								.append(propsFileAbsolutePath).toString());
					}
				}
			}
		} catch (Exception e) {
			String errMsg = _rbh.getString("err.moving.content", oldFile.getAbsolutePath(),
					propertiesFile);
			LOGGER.log(Level.SEVERE, errMsg, e);
			throw new ObjectStoreException(errMsg, e);
		} finally {
			propsFile = null;
		}
		return success;
	}

	/**
	 * Moves oldFile into a subdirectory of its own folder named after the file's last-modified GMT
	 * time, keeping its file name; a non-null lastComponent skips the move and returns false.
	 */
	private boolean archiveFile(File oldFile, String lastComponent) {
		if (_isDebugEnabled) {
			LOGGER.finest(new StringBuilder()
					.append("FileSystemObjectStore.archiveFile: ")
					.append(oldFile.getAbsolutePath()).append(" @ ")
					.append(lastComponent).toString());
		}
		boolean success = false;
		boolean lcNull = lastComponent == null;
		if (lcNull) {
			String oldFileParent = oldFile.getParent();
			long lastModifiedDate = oldFile.lastModified();
			// The archive directory name follows the same timestamp format as the historic upload
			// directories.
			String storageDir = getGMTDate(new Date(lastModifiedDate));
			String targetStorage = new StringBuilder().append(oldFileParent)
					.append(CS_FILE_SEPARATOR).append(storageDir).toString();
			File storageDirectory = null;
			boolean fileRenamed = false;
			storageDirectory = new File(targetStorage);
			if (!storageDirectory.exists()) {
				// A failed mkdirs is only logged; the rename below then fails and the method
				// returns false.
				fileRenamed = storageDirectory.mkdirs();
				if ((!fileRenamed) && (_isTraceEnabled)) {
					LOGGER.finer(new StringBuilder()
							.append("FileSystemObjectStore.archiveFile - ")
							.append(targetStorage).append(" creation failed").toString());
				}
			}

			File newTargetFile = new File(new StringBuilder().append(targetStorage)
					.append(CS_FILE_SEPARATOR).append(oldFile.getName()).toString());
			// The result depends on the platform: renameTo may fail across file systems or when
			// the target exists, and any such failure returns false.
			fileRenamed = oldFile.renameTo(newTargetFile);
			StringBuffer msg = new StringBuffer(new StringBuilder().append("File ")
					.append(oldFile.getAbsolutePath()).append(" was ").toString());
			if (fileRenamed) {
				success = true;
			} else {
				msg.append("NOT ");
			}
			if (_isDebugEnabled) {
				LOGGER.finest(new StringBuilder()
						.append("FileSystemObjectStore.archiveFile - ")
						.append(msg.toString()).append("successfully moved to ")
						.append(newTargetFile.getAbsolutePath()).toString());
			}
		}
		return success;
	}

	// Splits the URI at the file separator into at most five components.
	private static String[] getPartsFromURI(String fileURI) {
		// Examples with "/" as separator: a/f/n/d/x gives {a,f,n,d,x}; a/f/n/x leaves the fifth
		// slot null; a/b/c/d/e/f gives {a,b,c,d,e} and drops f; an empty string leaves all five
		// null.
		int partsLen = 5;
		String[] parts = new String[partsLen];
		String safeURI = new String(fileURI);
		int strLen = safeURI.length();
		boolean processingComplete = false;
		int cntr = 0;
		int strPos = 0;
		while ((!processingComplete) && (cntr < partsLen)) {
			if (strPos < strLen) {
				int fSepPos = safeURI.indexOf(CS_FILE_SEPARATOR, strPos);
				if (fSepPos == -1) {
					processingComplete = true;
					parts[cntr] = safeURI.substring(strPos, strLen);
				} else {
					parts[cntr] = safeURI.substring(strPos, fSepPos);
					strPos = fSepPos + 1;
				}
			}
			cntr++;
		}
		return parts;
	}

	@Override
	public void removeObjectData(String deleteUri) throws ObjectStoreException {
		StopWatch stopWatch = prepareStopwatch();
		File fileToDelete = null;
		try {
			fileToDelete = new File(new StringBuilder().append(_rootDirectory)
					.append(deleteUri).toString());
			if (!isInsideRoot(fileToDelete)) {
				String errMsg = _rbh.getString("err.deleting.content", _rootDirectory,
						deleteUri);
				throw new ObjectStoreException(errMsg);
			}
			// Removing a file that is already gone is not an error; the empty-directory pruning
			// below still runs.
			if (!fileToDelete.exists()) {
				if (_isTraceEnabled) {
					LOGGER.finer(new StringBuilder()
							.append("FileSystemObjectStore.removeObjectData: file does not exist ")
							.append(fileToDelete.getAbsolutePath()).toString());
				}
			} else {
				// In historic mode deletion becomes archival through cleanupOldFile, whose false
				// result is ignored here.
				if (_usingHistoric == true) {
					cleanupOldFile(deleteUri);
				} else {
					if (_isDebugEnabled) {
						LOGGER.finest(new StringBuilder()
								.append("FileSystemObjectStore.removeObjectData: started deleting ")
								.append(fileToDelete.getAbsolutePath()).toString());
					}
					// The sweep covers the file's own directory as well, so the file itself is
					// usually gone by the time the exists check below runs.
					removeHistoricVersions(fileToDelete.getParentFile(),
							fileToDelete.getName(), 0);
					boolean success = false;
					// A file already removed by the sweep counts as success; a failed delete is
					// logged at SEVERE but not thrown.
					if (fileToDelete.exists()) {
						success = fileToDelete.delete();
					} else {
						success = true;
					}
					if (!success) {
						String errMsg = _rbh.getString("err.deleting.file",
								fileToDelete.getAbsolutePath());
						LOGGER.log(Level.SEVERE, errMsg);
					} else {
						if (_isDebugEnabled) {
							LOGGER.finest(new StringBuilder()
									.append("FileSystemObjectStore.removeObjectData: finished deleting ")
									.append(fileToDelete.getAbsolutePath()).toString());
						}
					}
				}
			}
			// check if the parent directory is empty. If it is, delete it.
			File parent = fileToDelete.getParentFile();
			if (parent != null) {
				int cntr = 0;
				File rootDir = new File(_rootDirectory);
				rootDir = rootDir.getCanonicalFile();
				while (!parent.getCanonicalFile().equals(rootDir)) {
					String[] files = parent.list();
					if ((files == null) && (_isTraceEnabled)) {
						LOGGER.finer(new StringBuilder()
								.append("FileSystemObjectStore.removeObjectData: null parent list ")
								.append(parent.getAbsolutePath()).toString());
					}
					// A directory whose listing fails counts as empty for the loop test but is not
					// deleted, and the walk moves on to its parent.
					int fileLen = files != null ? files.length : 0;
					if (fileLen != 0) {
						break;
					}
					if ((parent.exists()) && (files != null)) {
						boolean success = parent.delete();
						if ((!success) && (_isTraceEnabled)) {
							LOGGER.finer(new StringBuilder()
									.append("FileSystemObjectStore.removeObjectData:not deleted: ")
									.append(parent.getAbsolutePath()).toString());
						}
					} else if (_isTraceEnabled) {
						LOGGER.finer(new StringBuilder()
								.append("FileSystemObjectStore.removeObjectData: parent does not exist ")
								.append(parent.getAbsolutePath()).toString());
					}

					// cntr counts the levels climbed; it plays no part in stopping the walk.
					File tmp = parent.getParentFile();
					if (tmp != null) {
						parent = tmp;
						cntr++;
						tmp = null;
					} else {
						if (_isTraceEnabled) {
							LOGGER.finer(new StringBuilder()
									.append("FileSystemObjectStor e.removeObjectData: parent of parent does not exist ")
									.append(parent.getAbsolutePath()).toString());
						}
						break;
					}
				}
				rootDir = null;
				parent = null;
			} else if (_isTraceEnabled) {
				LOGGER.finer(new StringBuilder()
						.append("FileSystemObjectStore.removeObjectData: parent of file does not exist ")
						.append(fileToDelete.getAbsolutePath()).toString());
			}
		} catch (Exception e) {
			String errMsg = _rbh.getString("err.deleting.content", _rootDirectory,
					deleteUri);
			LOGGER.log(Level.SEVERE, errMsg, e);
			throw new ObjectStoreException(errMsg, e);
		} finally {
			fileToDelete = null;
			completeStopwatch("filesystem.remove", stopWatch);
			stopWatch = null;
		}
	}

	/**
	 * Scans folderToSearch and, recursively, its subdirectories, deleting files whose names match
	 * name case-insensitively and trying to delete each subdirectory afterwards; the result is
	 * false in every case.
	 */
	private boolean removeHistoricVersions(File folderToSearch, String name, int depth)
			throws ObjectStoreException {
		boolean success = false;
		String folderAbsolutePath = null;
		File f2d = null;
		String[] files = null;
		String tmpFullPath = null;
		if (_isDebugEnabled) {
			LOGGER.finest(new StringBuilder()
					.append("FileSystemObjectStore.removeHistoricVersions: processing (")
					.append(depth).append(") ").append(folderToSearch.getName())
					.append(CS_FILE_SEPARATOR).append(name).toString());
		}
		if (folderToSearch == null) {
			if (_isTraceEnabled) {
				LOGGER.finer(new StringBuilder()
						.append("FileSystemObjectStore.removeHistoricVersions: parent of file does not exist ")
						.toString());
			}
		} else {
			try {
				int fileLen = 0;
				files = folderToSearch.list();
				if (files != null) {
					folderAbsolutePath = folderToSearch.getPath();
					String tmpString = folderAbsolutePath.replace('\\',
							CS_FILE_SEPARATOR);
					fileLen = files != null ? files.length : 0;
					for (int i = 0; i < fileLen; i++) {
						String tmpName = files[i];
						tmpFullPath = new StringBuilder().append(tmpString)
								.append(CS_FILE_SEPARATOR).append(tmpName).toString();
						f2d = new File(tmpFullPath);
						if (!f2d.exists()) {
							if (_isTraceEnabled) {
								LOGGER.finer(new StringBuilder()
										.append("FileSystemObjectStore.removeHistoricVersions: file does not exist ")
										.append(tmpFullPath).toString());
							}
						} else if (f2d.isDirectory()) { // check for dir
							// Each subdirectory's contents are handled first; File.delete removes
							// a directory only when it is empty, so directories that still hold
							// other files survive.
							removeHistoricVersions(f2d, name, depth + 1);
							boolean deleted = f2d.delete();
							if (_isTraceEnabled) {
								if (!deleted) {
									LOGGER.finer(new StringBuilder()
											.append("FileSystemObjectStore.removeHistoricVersions: not deleted: ")
											.append(tmpFullPath).toString());
								} else {
									LOGGER.finest(new StringBuilder()
											.append("FileSystemObjectStore.removeHistoricVersions: deleted: ")
											.append(tmpFullPath).toString());
								}
							}
						} else if (f2d.isFile()) {
							// The case-insensitive match also removes copies that differ from the
							// stored name only in letter case.
							if (tmpName.equalsIgnoreCase(name)) {
								boolean deleted = f2d.delete();
								if (_isTraceEnabled) {
									if (!deleted) {
										LOGGER.finer(new StringBuilder()
												.append("FileSystemObjectStore.removeHistoricVersions: not deleted: ")
												.append(tmpFullPath).toString());
									} else {
										LOGGER.finest(new StringBuilder()
												.append("FileSystemObjectStore.removeHistoricVersions: deleted: ")
												.append(tmpFullPath).toString());
									}
								}
							}
						} else {
							// Entries that are neither file nor directory are logged at SEVERE and
							// left untouched.
							LOGGER.log(
									Level.SEVERE,
									new StringBuilder()
											.append("FileSystemObjectStore.removeHistoricVersions: neither file nor directory : ")
											.append(tmpFullPath).toString());
						}
					}
				} else if (_isTraceEnabled) {
					LOGGER.finer(new StringBuilder()
							.append("FileSystemObjectStore.removeHistoricVersions: null parent list ")
							.append(folderToSearch.getAbsolutePath()).toString());
				}
			} catch (Exception e) {
				String errMsg = _rbh
						.getString("err.deleting.content", folderAbsolutePath, name);
				LOGGER.log(Level.SEVERE, errMsg, e);
				throw new ObjectStoreException(errMsg, e);
			} finally {
				f2d = null;
				files = null;
			}
		}
		return success;
	}

	/**
	 * Would delete oldFile's companion properties file, but with hasCompanionMeta returning null
	 * it returns false and deletes nothing.
	 */
	private boolean removeAssociatedMetaData(File oldFile) throws ObjectStoreException {
		boolean success = false;
		File propsFile = null;
		try {
			propsFile = hasCompanionMeta(oldFile);
			if (propsFile != null) {
				String propsFileAbsolutePath = propsFile.getAbsolutePath();
				if (_isDebugEnabled) {
					LOGGER.finest(new StringBuilder()
							.append("FileSystemObjectStore.removeAssociatedMetaData: started deleting ")
							.append(propsFileAbsolutePath).toString());
				}
				boolean deleted = propsFile.delete();
				if (!deleted) {
					String errMsg = _rbh.getString("err.deleting.file",
							propsFileAbsolutePath);
					LOGGER.log(Level.SEVERE, errMsg);
				} else {
					success = true;
					if (_isDebugEnabled) {
						LOGGER.finest(new StringBuilder()
								.append("FileSystemObjectStore.removeAssociatedMetaData: finished deleting ")
								.append(propsFileAbsolutePath).toString());
					}
				}
			}
		} catch (Exception e) {
			String errMsg = _rbh.getString("err.deleting.content", oldFile.getAbsolutePath(),
					propertiesFile);
			LOGGER.log(Level.SEVERE, errMsg, e);
			throw new ObjectStoreException(errMsg, e);
		} finally {
			propsFile = null;
		}
		return success;
	}

	/**
	 * Returns null for every input, so both metadata helpers treat every file as having no
	 * companion.
	 */
	private File hasCompanionMeta(File oldFile) {
		return null;
	}

	/**
	 * Compares canonical paths with a separator-terminated prefix, so with root /data the path
	 * /data/x passes while /data2/x does not; a path equal to the root passes, and any IOException
	 * counts as outside.
	 */
	private boolean isInsideRoot(File file) {
		try {
			String root = new File(_rootDirectory).getCanonicalPath();
			String path = file.getCanonicalPath();
			String rootPrefix = root.endsWith(File.separator) ? root : root + File.separator;
			return path.equals(root) || path.startsWith(rootPrefix);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Returns an already-started watch; each one must be passed to completeStopwatch, which stops
	 * it.
	 */
	private StopWatch prepareStopwatch() {
		StopWatch stopwatch = new StopWatch();
		stopwatch.start();
		return stopwatch;
	}

	/**
	 * Stops the watch and adds it under "activities.service.contentstore." plus name to both the
	 * thread and the global collector, creating the statistic when the collector has none under
	 * that key.
	 */
	private void completeStopwatch(String name, StopWatch stopwatch) {
		stopwatch.stop();
		String keyName = "activities.service.contentstore." + name;
		StatisticsCollector stats = StatisticsCollector.getThreadInstance();
		if (stats != null) {
			StopWatchStatistic sw = (StopWatchStatistic) stats.get(keyName);
			if (sw == null) {
				sw = new StopWatchStatistic(keyName, Statistic.Location.THREAD);
			}
			sw.add(stopwatch);
		}
		stats = StatisticsCollector.getGlobalInstance();
		if (stats != null) {
			StopWatchStatistic sw = (StopWatchStatistic) stats.get(keyName);
			if (sw == null) {
				sw = new StopWatchStatistic(keyName, Statistic.Location.GLOBAL);
			}
			sw.add(stopwatch);
		}
	}

	/**
	 * With fromPath, returns the text after the last separator, e.g. a/f/n/stamp gives stamp, and
	 * a path with no separator is returned whole; otherwise returns the current GMT timestamp
	 * name.
	 */
	private String getHistoricDirectory(String dateModified, boolean fromPath) {
		String dateDirectory = "";
		String safePath = "";
		if (fromPath) {
			safePath = new String(dateModified);
			int startPos = safePath.lastIndexOf(CS_FILE_SEPARATOR) + 1;
			int strLen = safePath.length();
			dateDirectory = safePath.substring(startPos, strLen);
		} else {
			dateDirectory = getGMTDate(new Date());
		}
		return dateDirectory;
	}

	/**
	 * Requires init to have run, since _dateFormat is null before init and after term.
	 */
	private String getGMTDate(Date dateModified) {
		return new StringBuilder().append(this._dateFormat.format(dateModified))
				.append("GMT").toString();
	}

	/**
	 * Returns everything before the last separator, e.g. a/f/n/name gives a/f/n; a URI with no
	 * separator makes substring throw StringIndexOutOfBoundsException.
	 */
	private String getPathFromURI(String fileURI) {
		String filePath = "";
		String safeURI = new String(fileURI);
		filePath = safeURI.substring(0, safeURI.lastIndexOf(CS_FILE_SEPARATOR));
		return filePath;
	}

	/**
	 * Container deletion is not supported by this store; it always reports false.
	 */
	@Override
	public boolean deleteObjectData(String containerName) throws ObjectStoreException {
		return false;
	}

	/**
	 * Metadata is not persisted by this store; the call reports false without writing anything.
	 */
	@Override
	public boolean saveMetaData(String activityUuid, String fieldUuid,
			String nodeUuid, ObjectStoreMetaData props) throws ObjectStoreException {
		return false;
	}

	/**
	 * Does nothing; metadata URIs have no files to remove here.
	 */
	@Override
	public void removeMetaData(String metaDataUri) throws ObjectStoreException {

	}

}
