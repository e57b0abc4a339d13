/*
 * Shared base for sync drivers. It keeps cancellation flags, lazily builds one command processor
 * for all drivers from the configured data path, reads a node's extended description as text, and
 * switches privileged mode on an ExecutionContext. Subclasses supply traceMessage and
 * debugMessage, and can check doTrace and doDebug before building messages. NullListener and
 * NullProgressMonitor are do-nothing implementations of the listener and monitor interfaces.
 */
package com.ibm.openactivities.internal.service.client;

import com.ibm.openactivities.ExecutionContext;
import com.ibm.openactivities.client.ISyncServiceListener;
import com.ibm.openactivities.client.OpenActivitiesClient;
import com.ibm.openactivities.client.command.CommandProcessor;
import com.ibm.openactivities.data.Content;
import com.ibm.openactivities.data.NodeSummary;
import com.ibm.openactivities.exception.OpenActivitiesSecurityException;
import com.ibm.openactivities.internal.config.OpenActivitiesConfig;
import com.ibm.openactivities.util.LogUtil;

import java.io.File;
import java.io.InputStreamReader;
import java.util.logging.Level;

import org.eclipse.core.runtime.IProgressMonitor;

abstract class ASyncDriver
{
    public static final String SYSTEM_FOLDER_TAG = "__system_tag__";  //$NON-NLS-1$

    /**
     * Set by cancel(boolean), where _forceCancel records whether an immediate stop was asked for.
     * Nothing in this class clears either flag.
     */
    boolean _cancel;
    boolean _forceCancel;
    /**
     * This administrator flag is restored when privileged mode is turned off.
     */
    boolean _isAdministrator = false;
    
    /**
     * Static, so every driver shares the processor built by the first getCommandProcessor call.
     */
    static CommandProcessor _commandProcessor = null;

    //--------------------------------------------------------------------------
    public static CommandProcessor getCommandProcessor()
    {
        if (_commandProcessor == null)
        {
            // The data path comes from configuration and defaults to Activities/data. On a system
            // whose separator is "/", the command set file is then Activities/data/commandSet.xmi.
            String dbPath = OpenActivitiesConfig.INSTANCE.getString(
                    "activities.data.path", "Activities" + File.separator + "data"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            String defaultCommandSet = dbPath + File.separator + "commandSet.xmi"; //$NON-NLS-1$
            if (defaultCommandSet == null)
                _commandProcessor = CommandProcessor.getInstance();
            else
                _commandProcessor = CommandProcessor.getInstance(defaultCommandSet);
        }

        return _commandProcessor;
    }

    //--------------------------------------------------------------------------
    public void cancel()
    {
        // Soft cancel: sets _cancel but leaves _forceCancel false.
        cancel(false);
    }

    //--------------------------------------------------------------------------
    public void cancel(boolean now)
    {
        _cancel = true;
        _forceCancel = now;
    }

    //--------------------------------------------------------------------------
    String getExtendedDescription(OpenActivitiesClient service, NodeSummary node)
    {
        String result = null;
        // Returns null when the node has no description URI, when the content or its stream is
        // missing, or when reading fails.
        String descr = node.getDescriptionUri();
        if (descr != null)
        {
            Content content = null;
            try
            {
                content = service.getContentByUuid(descr);
                if (content != null && content.getInputStream() != null)
                {
                    // The whole stream is decoded as UTF-8 and copied in 1024-char chunks until
                    // read returns -1.
                    InputStreamReader isr = new InputStreamReader(content.getInputStream(), "UTF-8"); //$NON-NLS-1$
                    StringBuffer result2 = new StringBuffer();
                    char[] buffer = new char[1024];
                    int n = 0;
                    while ((n = isr.read(buffer)) != -1)
                    {
                        result2.append(buffer, 0, n);
                    }

                    return result2.toString();
                }
            }
            catch (Exception e)
            {
                // A read error is logged, and the method falls through to return null.
                LogUtil.getLogger().log(Level.SEVERE, "Error reading extended description", e); //$NON-NLS-1$
            }
            finally
            {
                // Runs on the early return as well, so content fetched by getContentByUuid is
                // disposed on every path.
                if (content != null)
                    content.dispose();
            }
        }
        return result;
    }

    //--------------------------------------------------------------------------
    void setPriviledgedMode(boolean doit)
    {
        ExecutionContext executionContext = new ExecutionContext();
        try
        {
            // Turning on grants administrator rights and disables security enforcement. Turning
            // off re-enables enforcement and restores the administrator flag from _isAdministrator
            // rather than simply clearing it.
            if (doit)
            {
                executionContext.setAdmininistrator(true);
                executionContext.setSecurityEnforcementDisabled(true);
            }
            else
            {
                executionContext.setSecurityEnforcementDisabled(false);
                executionContext.setAdmininistrator(_isAdministrator);
            }
        }
        catch (OpenActivitiesSecurityException e)
        {
            // If the context refuses a change, a warning is logged and the debug message below is
            // skipped.
            LogUtil.getLogger().warning(e.toString());
            return;
        }

        this.debugMessage("setPriviledgedMode", "Enabled=" + doit); //$NON-NLS-1$ //$NON-NLS-2$
    }

    //--------------------------------------------------------------------------
    abstract void traceMessage(String method, String message);

    //--------------------------------------------------------------------------
    abstract void debugMessage(String method, String message);

    //--------------------------------------------------------------------------
    boolean doTrace()
    {
        // Lets subclasses test the log level before building trace or debug strings.
        return LogUtil.isTraceEnabled();
    }

    //--------------------------------------------------------------------------
    boolean doDebug()
    {
        return LogUtil.isDebugEnabled();
    }

    //--------------------------------------------------------------------------
    protected class NullListener implements ISyncServiceListener
    {
        /**
         * Both callbacks are empty, so sync status and activity creation events are discarded.
         */
        public void syncEventCompleted(int status, int count, int total, String message)
        {
        };

        public void syncActivityCreated(String activityUuid)
        {
        };
    }

    //--------------------------------------------------------------------------
    protected class NullProgressMonitor implements IProgressMonitor
    {

        public void beginTask(String name, int totalWork)
        {
        }

        public void done()
        {
        }

        public void internalWorked(double work)
        {
        }

        public boolean isCanceled()
        {
            // Always reports not canceled, and setCanceled is ignored, so code polling this
            // monitor never stops because of it.
            return false;
        }

        public void setCanceled(boolean value)
        {
        }

        public void setTaskName(String name)
        {
        }

        public void subTask(String name)
        {
        }

        public void worked(int work)
        {
        }
    }
}
