/*
 * Background Eclipse job that polls registered local files every 500 ms and, when a file's
 * modification time moves past its stored baseline, passes the change to
 * FileFieldHandler.notifyExternalFileModified and keeps the node that call returns. getInstance
 * creates and schedules one shared instance on its first call. Each run schedules the next in its
 * finally block, so polling carries on after an exception. addWatchedFile records each file with
 * its current modification time as the baseline. The listener methods keep a ListenerList and pass
 * each event on to every registered listener.
 */
package com.ibm.openactivities.client.common.handler;

import com.ibm.openactivities.data.NodeSummary;

import java.io.File;
import java.util.Vector;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;

public class FileFieldChangedMonitor extends Job
{
  private static final int WAIT_INTERVAL = 500; // Interval of 0.5s
  private static final int LAUNCH_TIME = 1000; // 1000ms for launch time
  /**
   * Stays 0 until the first Windows .xls change is skipped and is never reset, so only one such
   * change is ever skipped for the whole instance. That branch leaves the file's baseline
   * unchanged, so the next pass sees the same change and reports it.
   */
  private long _lastNotified = 0;

  private ListenerList _listeners;
  /**
   * Holds WatchedFile entries; getWatchedFiles hands out this live Vector itself.
   */
  private Vector _watchedFiles;
  
  /**
   * A watched file together with the baseline time it was last reported at, its display name and
   * the node its changes belong to.
   */
  class WatchedFile
  {
    private File _theFile;
    private long _lastModified;
    private String _fileName;
    private NodeSummary _node;
    
    public WatchedFile(File file, long lastModified)
    {
      _theFile = file;
      _lastModified = lastModified;
    }
    
    public WatchedFile(File file, long lastModified, String fileName, NodeSummary node)
    {
      _theFile = file;
      _lastModified = lastModified;
      _fileName = fileName;
      _node = node;
    }
    
    public long getLastModified()
    {
      return _lastModified;
    }
    
    public void setLastModified(long val)
    {
      _lastModified = val;
    }
    
    public File getFile()
    {
      return _theFile;
    }
    
    public void setFile(File val)
    {
      _theFile = val;
    }
    
    public String getFileName()
    {
      return _fileName;
    }
    
    public String getWatchedFilePath()
    {
      return _theFile.getPath();
    }
    
    public NodeSummary getNode()
    {
      return _node;
    }
    
    public void setNode(NodeSummary nodeSummary)
    {
      _node = nodeSummary;
    }
  }
  
  protected FileFieldChangedMonitor(String name)
  {
    super(name);
    _listeners = new ListenerList();
    _watchedFiles = new Vector();
  }

  public Vector getWatchedFiles()
  {
    return _watchedFiles;
  }

  public void addWatchedFile(File path, String fileName, NodeSummary node)
  {
    // The baseline is the file's current modification time; File.lastModified gives 0 for a
    // missing file, so a file that appears later counts as changed.
    _watchedFiles.add(new WatchedFile(path, path.lastModified(), fileName, node));
  }

  public IStatus run(IProgressMonitor monitor)
  {
      try
      {
        NodeSummary nodeSummary = null;

        for (int i = 0; i < _watchedFiles.size(); i++)
        {
          WatchedFile wFile = (WatchedFile) _watchedFiles.get(i);
          File watched = wFile.getFile();

          // A missing file is skipped and keeps its baseline.
          if (watched.exists())
          {
            long lastModified = watched.lastModified();
            if (lastModified > wFile.getLastModified())
            {
              if(_lastNotified == 0 && isFileWriteDuringLaunch(wFile.getFile()))
              {
                _lastNotified = lastModified;
              }
              else
              {
                // The baseline is advanced before notifying, so the same write is not reported on
                // the next pass.
                wFile.setLastModified(lastModified);
                nodeSummary = FileFieldHandler.notifyExternalFileModified(lastModified, wFile);
                wFile.setNode(nodeSummary);
              }
            }
          }

          nodeSummary = null;
        }

        return Status.OK_STATUS;
      }
      finally
      {
        // Queues the next pass whether or not this one threw an exception.
        schedule(WAIT_INTERVAL); 
      }
  }
  
  public void addPropertyChangeListener(IPropertyChangeListener listener)
  {
    _listeners.add(listener);
  }
  
  public void removePropertyChangeListener(IPropertyChangeListener listener)
  {
    _listeners.remove(listener);
  }
  
  public void propertyChange(PropertyChangeEvent event)
  {
    firePropertyChangeEvent(event);
  }
  
  private void firePropertyChangeEvent(PropertyChangeEvent event)
  {
    Object[] listeners = _listeners.getListeners();
    for(int i = 0; i < listeners.length; i++)
    {
      IPropertyChangeListener lsn = (IPropertyChangeListener)listeners[i];
      lsn.propertyChange(event);
    }
  }
  
  /**
   * True only on Windows and only for an "xls" extension in any case: "Book1.XLS" gives true,
   * while "a.xlsx" and "a." (empty extension) give false.
   */
  private boolean isFileWriteDuringLaunch(File file)
  {
    if(!System.getProperty("os.name").startsWith("Windows")) //$NON-NLS-1$ //$NON-NLS-2$
    {
      return false;
    }
    
    String ext = null;
    String extension = file.getPath();
    int i = extension.lastIndexOf('.');
    if (i != -1 && i != extension.length())
    {
      ext = extension.substring(i+1);
    }
    
    if(ext != null && ext.toLowerCase().compareToIgnoreCase("xls") == 0) //$NON-NLS-1$
    {
      return true;
    }
    
    return false;
  }

  private static FileFieldChangedMonitor instance = null;
  /**
   * Synchronized so that concurrent first calls create and schedule only one job; the first run
   * starts immediately at BUILD priority.
   */
  public synchronized static FileFieldChangedMonitor getInstance(FileFieldHandler handler)
  {
    if (instance == null)
    {
      instance = new FileFieldChangedMonitor("FileChangedMonitor.getInstance"); //$NON-NLS-1$
      instance.setPriority(Job.BUILD);
      instance.schedule();
    }

    return instance;
  }
}
