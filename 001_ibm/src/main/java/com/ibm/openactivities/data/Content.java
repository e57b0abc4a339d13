/*
 * Carries one piece of content: its MIME type, file name, size, modification date and an input
 * stream. It also holds an optional temp file, a thumbnail flag, a checksum string and a label. It
 * can hold the HTTP connection the stream came from, either an HttpURLConnection or a
 * commons-httpclient GetMethod, so that dispose can release it once the stream is no longer
 * needed.
 */
package com.ibm.openactivities.data;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Date;

import org.apache.commons.httpclient.methods.GetMethod;

/**
 * Holds Content data.
 * 
 * Data Object. Provides setters/getters for member fields. 
 */
public class Content
{	
	private String _mimeType;
	private String _fileName;
	/**
	 * Stays 0 until setSize is called; nothing here derives it from the stream or the temp file.
	 */
	private long _size;
	/**
	 * getInputStream hands back this same stream object, so whatever one caller reads is gone for
	 * the next.
	 */
	private InputStream _inputStream;
	/**
	 * The Date reference is stored as passed to setModifiedDate and returned as is, so a caller
	 * changing that Date changes what getModifiedDate reports.
	 */
	private Date _modifiedDate;
	
	/**
	 * Stored and returned as given; no method here creates, reads or deletes the file.
	 */
	private File _tempFile;
	private boolean _generateThumbnail;
	
	/**
	 * dispose acts on only one of this and _getMethod, and this one takes precedence when both are
	 * set.
	 */
	private HttpURLConnection connection;
	private GetMethod _getMethod;
	/**
	 * Never compared or computed in this class; it is stored and returned as an opaque string.
	 */
	private String _descriptionChecksum;
	
	private String fileLabel;

	//-------------------------------------------------------------------------
	//  constructor
	//-------------------------------------------------------------------------		
	public Content()
	{
		// Thumbnails default to on, and the checksum starts as an empty string, so
		// getDescriptionChecksum returns non-null until null is set explicitly.
		_generateThumbnail = true;
		_descriptionChecksum = "";
	}
	
	//-------------------------------------------------------------------------
	//  getMimeType
	//-------------------------------------------------------------------------		
	public String getMimeType()
	{
		return _mimeType;
	}
	public void setMimeType(String mimeType)
	{
		_mimeType = mimeType;
	}
	
	//-------------------------------------------------------------------------
	//  getFileName
	//-------------------------------------------------------------------------		
	public String getFileName()
	{
		return _fileName;
	}
	public void setFileName(String fileName)
	{
		_fileName = fileName;
	}

	//-------------------------------------------------------------------------
	//  getInputStream
	//-------------------------------------------------------------------------		
	public InputStream getInputStream()
	{
		return _inputStream;
	}
	public void setInputStream(InputStream inputStream)
	{
		_inputStream = inputStream;
	}

	//-------------------------------------------------------------------------
	//  getSize
	//-------------------------------------------------------------------------	
	public long getSize()
	{
		return _size;
	}
	public void setSize(long size)
	{
		_size = size;
	}
	
	//-------------------------------------------------------------------------
	//  setTempFile
	//-------------------------------------------------------------------------	
	public void setTempFile(File tempFile)
	{
		_tempFile = tempFile;
	}
	
	//-------------------------------------------------------------------------
	//  getTempFile
	//-------------------------------------------------------------------------	
	public File getTempFile()
	{
		return _tempFile;
	}

	//-------------------------------------------------------------------------
	//  getGenerateThumbnail
	//-------------------------------------------------------------------------	
	public boolean getGenerateThumbnail() 
	{
		return _generateThumbnail;
	}

	//-------------------------------------------------------------------------
	//  setGenerateThumbnail
	//-------------------------------------------------------------------------	
	public void setGenerateThumbnail(boolean generateThumbnail) 
	{
		_generateThumbnail = generateThumbnail;
	}

	//-------------------------------------------------------------------------
	//  dispose
	//-------------------------------------------------------------------------	
	public void dispose()
	{
		// dispose releases only the held connection: it does not close _inputStream or delete
		// _tempFile. Any exception raised while releasing is swallowed, so dispose never throws.
		try 
		{
			if (connection != null)
			{
				connection.disconnect();
			}
			else
			{
				// Reached only when no HttpURLConnection is set; if both were set, the GetMethod
				// stays unreleased.
				if (_getMethod != null)
				{
					_getMethod.releaseConnection();
				}
			}
		}
		catch (Exception x) 
		{
			// ignore
		}
	}

	//-------------------------------------------------------------------------
	//  getModifiedDate
	//-------------------------------------------------------------------------	
	public Date getModifiedDate() 
	{
		return _modifiedDate; 
	}

	//-------------------------------------------------------------------------
	//  setConnection
	//-------------------------------------------------------------------------	
	public void setConnection(HttpURLConnection connection) {    this.connection = connection; }    
	
	//-------------------------------------------------------------------------
	//  setGetter
	//-------------------------------------------------------------------------	
	public void setGetter(GetMethod getMethod) { _getMethod = getMethod; }

	//-------------------------------------------------------------------------
	//  getDescriptionChecksum
	//-------------------------------------------------------------------------	
	public String getDescriptionChecksum() {	return _descriptionChecksum; }

	//-------------------------------------------------------------------------
	//  setDescriptionChecksum
	//-------------------------------------------------------------------------	
	public void setDescriptionChecksum(String _descriptionChecksum) {	this._descriptionChecksum = _descriptionChecksum; }


	//-------------------------------------------------------------------------
	//  setFileLabel
	//-------------------------------------------------------------------------	
	public void setFileLabel(String fileLabel) {
		// The label is independent of _fileName; setting one does not change the other.
		this.fileLabel = fileLabel;
	}
    
	//-------------------------------------------------------------------------
	//  getFileLabel
	//-------------------------------------------------------------------------	
	public String getFileLabel()
	{
		return fileLabel;
	}
    
    //-------------------------------------------------------------------------
    //  setModifiedDate
    //-------------------------------------------------------------------------       
	public void setModifiedDate(Date _modifiedDate) { this._modifiedDate = _modifiedDate; }  
}
