/*
 * Adapts a Content object to the ObjectData interface so object-store code can read and write it.
 * Each getter and setter forwards straight to the wrapped Content, mapping name onto the Content's
 * file name. No state is held here, so changes made through this view land in the Content itself
 * and are seen by anyone else holding it.
 */
package com.ibm.openactivities.internal.objectstore;

import com.ibm.openactivities.data.Content;
import com.ibm.openactivities.objectstore.ObjectData;

import java.io.File;
import java.io.InputStream;
import java.util.Date;

public class ContentAsObjectData extends ObjectData
{
  /**
   * The wrapped Content is set once in the constructor and never replaced, with no null check, so
   * a null argument fails on the first forwarded call.
   */
  private Content content = null;

  public ContentAsObjectData(Content obj)
  {
    super();
    content = obj;
  }
  /**
   * @see com.ibm.openactivities.objectstore.ObjectData#getMimeType()
   */
  public String getMimeType()
  {
    return content.getMimeType();
  }

  /**
   * @see com.ibm.openactivities.objectstore.ObjectData#setMimeType(java.lang.String)
   */
  public void setMimeType(String mimeType)
  {
    content.setMimeType(mimeType);
  }

  /**
   * @see com.ibm.openactivities.objectstore.ObjectData#getName()
   */
  public String getName()
  {
    // ObjectData's name is backed by the Content file name, so setName below changes the file name
    // as well.
    return content.getFileName();
  }

  /**
   * @see com.ibm.openactivities.objectstore.ObjectData#setName(java.lang.String)
   */
  public void setName(String name)
  {
    content.setFileName(name);
  }

  /**
   * @see com.ibm.openactivities.objectstore.ObjectData#getInputStream()
   */
  public InputStream getInputStream()
  {
    return content.getInputStream();
  }

  /**
   * @see com.ibm.openactivities.objectstore.ObjectData#setInputStream(java.io.InputStream)
   */
  public void setInputStream(InputStream inputstream)
  {
    content.setInputStream(inputstream);
  }

  /**
   * @see com.ibm.openactivities.objectstore.ObjectData#getSize()
   */
  public long getSize()
  {
    // Returns whatever size the Content records; it is not recomputed from the stream.
    return content.getSize();
  }

  /**
   * @see com.ibm.openactivities.objectstore.ObjectData#setSize(long)
   */
  public void setSize(long size)
  {
    content.setSize(size);
  }

  /**
   * @see com.ibm.openactivities.objectstore.ObjectData#getTempFile()
   */
  public File getTempFile()
  {
    return content.getTempFile();
  }

  /**
   * @see com.ibm.openactivities.objectstore.ObjectData#setTempFile(java.io.File)
   */
  public void setTempFile(File temp)
  {
    content.setTempFile(temp);
  }
  /**
   * @see com.ibm.openactivities.objectstore.ObjectData#getModifiedDate()
   */
  public Date getModifiedDate()
  {
    return content.getModifiedDate();
  }

  /**
   * @see com.ibm.openactivities.objectstore.ObjectData#setModifiedDate(Date)
   */
  public void setModifiedDate(Date modified)
  {
    content.setModifiedDate(modified);
  }
}
