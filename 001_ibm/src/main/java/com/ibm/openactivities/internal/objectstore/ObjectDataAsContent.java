/*
 * The reverse of ContentAsObjectData: presents an ObjectData as a Content, forwarding file name,
 * stream, MIME type, size and temp file to the wrapped object, with the file name mapped to the
 * ObjectData name. Nothing is cached, so every read reflects the current state of the ObjectData.
 */
package com.ibm.openactivities.internal.objectstore;

import com.ibm.openactivities.data.Content;
import com.ibm.openactivities.objectstore.ObjectData;

import java.io.File;
import java.io.InputStream;

public class ObjectDataAsContent extends Content
{
  /**
   * Set once by the constructor without a null check; a null ObjectData makes each forwarded call
   * throw NullPointerException.
   */
  private ObjectData data = null;

  public ObjectDataAsContent(ObjectData obj)
  {
    super();
    data = obj;
  }
  /**
   * @return file name
   */
  public String getFileName()
  {
    return data.getName();
  }

  /**
   * @param filename
   */
  public void setFileName(String filename)
  {
    data.setName(filename);
  }

  /**
   * @return stream
   */
  public InputStream getInputStream()
  {
    return data.getInputStream();
  }

  /**
   * @param stream
   */
  public void setInputStream(InputStream stream)
  {
    data.setInputStream(stream);
  }

  /**
   * @return mimetype
   */
  public String getMimeType()
  {
    return data.getMimeType();
  }

  /**
   * @param mimeType
   */
  public void setMimeType(String mimeType)
  {
    data.setMimeType(mimeType);
  }

  /**
   * @return data size
   */
  public long getSize()
  {
    return data.getSize();
  }

  /**
   * @param size
   */
  public void setSize(long size)
  {
    data.setSize(size);
  }

  /**
   * @return file
   */
  public File getTempFile()
  {
    return data.getTempFile();
  }

  /**
   * @param temp
   */
  public void setTempFile(File temp)
  {
    data.setTempFile(temp);
  }
}
