package com.ibm.openactivities.objectstore;

import java.io.File;
import java.io.InputStream;
import java.util.Date;

/**
 * One object of an object store: its name, mime type, size, last change, the stream of its bytes
 * and the temporary file that may hold them.
 */
public class ObjectData
{
  private String name;
  private String mimeType;
  private long size;
  private Date modifiedDate;
  private InputStream inputStream;
  private File tempFile;

  public String getName()
  {
    return name;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public String getMimeType()
  {
    return mimeType;
  }

  public void setMimeType(String mimeType)
  {
    this.mimeType = mimeType;
  }

  public long getSize()
  {
    return size;
  }

  public void setSize(long size)
  {
    this.size = size;
  }

  public Date getModifiedDate()
  {
    return modifiedDate;
  }

  public void setModifiedDate(Date modified)
  {
    this.modifiedDate = modified;
  }

  public InputStream getInputStream()
  {
    return inputStream;
  }

  public void setInputStream(InputStream inputstream)
  {
    this.inputStream = inputstream;
  }

  public File getTempFile()
  {
    return tempFile;
  }

  public void setTempFile(File temp)
  {
    this.tempFile = temp;
  }
}
