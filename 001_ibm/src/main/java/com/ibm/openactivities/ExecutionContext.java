/*
 * Keeps per-thread persistence session and transaction state, caller identity and security flags
 * in static ThreadLocals, so every instance used on one thread sees the same state. Calls to open
 * and close nest through a session counter, and calls to begin and commit nest through a
 * transaction counter. Only the outermost begin starts the DAO transaction, only the outermost
 * commit commits it, and the outermost close ends it, which rolls back anything uncommitted.
 * setDbUrl must run before begin, commit or close, because they use the shared static DaoManager.
 * Identity lookups prefer the stored principal and otherwise read PersonDnPrincipal and
 * GroupDnPrincipal entries from the JAAS Subject.
 */
package com.ibm.openactivities;

import com.ibatis.dao.client.DaoManager;
import com.ibm.openactivities.exception.OpenActivitiesException;
import com.ibm.openactivities.exception.OpenActivitiesSecurityException;
import com.ibm.openactivities.internal.service.store.sqlmapdao.DaoConfig;
import com.ibm.openactivities.resources.CSResourceBundle;
import com.ibm.openactivities.security.auth.principal.GroupDnPrincipal;
import com.ibm.openactivities.security.auth.principal.OpenActivitiesPrincipal;
import com.ibm.openactivities.security.auth.principal.PersonDnPrincipal;
import com.ibm.openactivities.util.LogUtil;
import com.ibm.openactivities.util.ResourceBundleHelper;

import java.util.BitSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.Subject;

/**
 * ExecutionContext maintain database session information for persistence.
 */
public class ExecutionContext {
    private static final String CLASS = ExecutionContext.class.getName();
    private static final String PKG = ExecutionContext.class.getPackage().getName();
    private static Logger _logger = Logger.getLogger( PKG );
    private static ResourceBundleHelper _rbh = new ResourceBundleHelper(ExecutionContext.class);
    private static ResourceBundleHelper _csresource = CSResourceBundle.getResourceHelper();
    /**
     * Shared by all threads; it is null until setDbUrl assigns it.
     */
    private static DaoManager s_daoManager = null;
    /**
     * Nesting depth of begin calls on this thread. Null means no transaction, and 0 means one
     * begin is outstanding; for example, two begins leave 1, the first commit brings it back to 0,
     * and the second commit does the real commit.
     */
    private static final ThreadLocal s_threadTxnCount = new ThreadLocal();
    /**
     * Nesting depth of open calls, counted the same way as the transaction depth: null means no
     * session and 0 means one open.
     */
    private static final ThreadLocal s_threadSessionCount = new ThreadLocal();
    private static final ThreadLocal s_subject = new ThreadLocal();
    private static final ThreadLocal s_principal = new ThreadLocal();
    /** The principal last set on any thread: the local store's user, for the job threads that set none. */
    private static volatile OpenActivitiesPrincipal s_lastPrincipal;
    /**
     * Per-thread BitSet indexed by the three flag constants below; setFlag creates it on first
     * use.
     */
    private static final ThreadLocal s_flags = new ThreadLocal();
    private static final ThreadLocal s_events = new ThreadLocal();
   
    private static final int ADMINISTRATOR = 1;
    private static final int DISABLE_SECURITY = 2;
    private static final int SYNC_ACTIVE = 3;

    /**
     * Replaces the manager for every thread, and wraps any failure in an Error, so callers that
     * catch only Exception will not absorb it.
     */
    public static void setDbUrl(String dbUrl) {
        try {
            s_daoManager = DaoConfig.getDaoManager(dbUrl);
        } catch (Throwable e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public void open() {
    	open(null);
    }

    /**
     * The first open on a thread stores 0 and each later open adds one, so n opens need n closes.
     * The subject is replaced only when one is given, so a nested open(null) keeps the earlier
     * one.
     */
    private void open(Subject subject) {
        Integer count = (Integer) s_threadSessionCount.get();
        if (count == null) {
            s_threadSessionCount.set(new Integer(0));
            if (_logger.isLoggable(Level.FINEST)) {
                _logger.finest("** "+ toString()+":OPEN:count=0");
            }
        }
        else {
            int c = count.intValue();
            c++;
            s_threadSessionCount.set(new Integer(c));
            if (_logger.isLoggable(Level.FINEST)) {
                _logger.finest("** "+ toString()+":OPEN:incremented:count="+c);
            }
        }
        if (subject != null) {
            setSubject(subject);
        }           
    }
    
    /**
     * Sets the JAAS Subject for caller identity.
     * @param subject
     * @return previous subject
     */
    public Subject setSubject(Subject subject) {
        if (_logger.isLoggable(Level.FINEST)) {
            // Only the first PersonDnPrincipal is named in the log, while pcount counts all of
            // them.
            Set principalSet = subject.getPrincipals(PersonDnPrincipal.class);
            PersonDnPrincipal person = null;
            int pcount = 0;
            if (principalSet != null) {
                pcount = principalSet.size();
                if (!principalSet.isEmpty()) {
                    person = (PersonDnPrincipal)principalSet.iterator().next();
                }
            }
            _logger.finest("** "+ toString()+":setSubject:exId="+(person!=null?person.getName():"nullp")+":memberId="+(person!=null?person.getMemberId():"nullp")+":principals="+pcount);
        }
        // The previous subject of this thread is returned so the caller can restore it afterwards.
        Subject rc = getSubject();
        s_subject.set(subject);
        return rc;
    }
    
    /**
     * Sets OpenActivitiesPrincipal.
     * @param principal
     * @return previous principal
     */
    public OpenActivitiesPrincipal setPrincipal(OpenActivitiesPrincipal principal)
    {
    	if (LogUtil.isTraceEnabled())
    	{
			String msg;
			if (principal == null)
			{
				msg = "Setting EC Principal to NULL";
			}
			else
			{
				msg = "Setting EC Principal: name=" + principal.getName() + ", id=" + principal.getMemberId();
			}
			LogUtil.getLogger().logp( Level.FINER, "ExecutionContext", "setPrincipal", msg );
    	}
    	
    	// getPrincipal falls back to s_lastPrincipal, so a thread that set no principal gets back
    	// the one last set on any thread rather than null.
    	OpenActivitiesPrincipal rc = getPrincipal();
    	s_principal.set(principal);
    	// Updated on every call, null included, so setting null here also clears the fallback for
    	// threads that set none.
    	s_lastPrincipal = principal;
    	return rc;
    }

    public void begin()throws OpenActivitiesException {
        // The counter is stored only after startTransaction returns, so if starting fails, the
        // depth stays null and the next begin tries again.
        Integer count = (Integer) s_threadTxnCount.get();
        if (count == null) {
            if (_logger.isLoggable(Level.FINEST)) {
                _logger.finest("** "+ toString()+":BEGIN:beginning transaction:count=0");
            }
            s_daoManager.startTransaction(); 
            s_threadTxnCount.set(new Integer(0));
        }
        else {
            int c = count.intValue();
            c++;
            s_threadTxnCount.set(new Integer(c));
            if (_logger.isLoggable(Level.FINEST)) {
                _logger.finest("** "+ toString()+":BEGIN:incremented:count="+c);
            }
        }
    }
    
    public void commit()throws OpenActivitiesException {
        Integer count = (Integer)s_threadTxnCount.get();
        if (count != null) {
            int c = count.intValue();
            // Only depth 0 reaches the database; inner commits just decrement, so their work is
            // committed by the outermost commit.
            if (c == 0) {
                if (_logger.isLoggable(Level.FINEST)) {
                    _logger.finest("** "+ toString()+":COMMIT:committing:count="+c);
                }                
                s_daoManager.commitTransaction();
                s_threadTxnCount.set(null);

            }
            else {
                c--;
                s_threadTxnCount.set(new Integer(c));
                if (_logger.isLoggable(Level.FINEST)) {
                    _logger.finest("** "+ toString()+":COMMIT:decremented:count="+c);
                }
            }
        } else {
            // The exception is created only so its stack trace reaches the log; it is not thrown,
            // and a commit with no begin is otherwise ignored.
            OpenActivitiesException ex = new OpenActivitiesException(_rbh.getString("err.ec.null.close"));
            _logger.logp(Level.SEVERE, "ExecutionContext", "commit", "err.ec.null.close", ex);
        }
    }

    /**
     * Commits directly without touching either counter, so the nesting state and the later
     * outermost commit are unchanged.
     */
    public void commitAndContinue() {
        s_daoManager.commitTransaction();      
    }

    /** 
     * Closes the session, ignoring a missing session and any error raised while closing.
     */
    public void rollbackFinal() {
        if (_logger.isLoggable(Level.FINEST)) {
            _logger.finest("** "+ toString()+":ROLLBACK-FINAL");
        }        
        try {
            // Passing true logs a close with no open session at FINEST instead of SEVERE.
            close(true);
        }
        catch (Throwable e) {
            if (_logger.isLoggable(Level.FINEST)) {
                _logger.finest("** "+ toString()+":ROLLBACK-FINAL:"+e.toString());
            }           
        }
    }

    public void rollback() {
        if (_logger.isLoggable(Level.FINEST)) {
            _logger.finest("** "+ toString()+":ROLLBACK");
        }        
        // Nothing is rolled back explicitly here. An inner rollback only decrements the session
        // depth, and the outermost one ends the transaction, which discards uncommitted work.
        close(false);
    }

    public void close() {
        close(false);
    }
    
    public void closeFinal() {
        try {
            close(true);
        }
        catch (Throwable e) {
            if (_logger.isLoggable(Level.FINEST)) {
                _logger.finest("** "+ toString()+":CLOSE-FINAL:"+e.toString());
            }           
        }    
    }
        
    /**
     * Only the outermost close ends the DAO transaction. The transaction counter is cleared along
     * with the session counter, so a begin left without its commit does not carry into the next
     * session on this thread.
     */
    private void close(boolean ignoreNull){
        Integer count = (Integer)s_threadSessionCount.get();
        if (count != null) {
            int c = count.intValue();
            if (c == 0) {
                boolean fine = _logger.isLoggable(Level.FINEST);
                if (fine) {
                    _logger.finest("** "+ toString()+":CLOSE:count="+c);
                }                
                //Ends the transaction; anything not committed is rolled back.
                s_daoManager.endTransaction();
                s_threadTxnCount.set(null);
                s_threadSessionCount.set(null);
                // While the administrator bit is set, the whole BitSet survives, including
                // DISABLE_SECURITY and SYNC_ACTIVE, into later sessions on this thread. Otherwise
                // every flag is reset.
                if (!isFlagSet(ADMINISTRATOR)) {
                    s_flags.set(null);
                }
                if (fine) {
                    _logger.finest("** "+ toString()+":CLOSE:ended session transaction");
                }               
            }
            else {
                c--;
                s_threadSessionCount.set(new Integer(c));
                if (_logger.isLoggable(Level.FINEST)) {
                    _logger.finest("** "+ toString()+":CLOSE:decremented:count="+c);
                }
            }
        } 
        else if (ignoreNull) {
            if (_logger.isLoggable(Level.FINEST)) {
                _logger.finest("** "+ toString()+":CLOSE:"+_rbh.getString("err.ec.null.close"));
            }
        } else {
            OpenActivitiesException ex = new OpenActivitiesException(_rbh.getString("err.ec.null.close"));
            _logger.logp(Level.SEVERE, "ExecutionContext", "close", "err.ec.null.close", ex);
        }
    }
    
    public void validateClose() {
        Integer count = (Integer)s_threadSessionCount.get();
        // Reports a leak only for depth 1 or more, meaning more opens than closes. Depth 0, with
        // one open left, and null, with every open closed, are not reported.
        if (count != null && count.intValue() != 0) {
            _logger.logp(Level.SEVERE, "ExecutionContext", "close", _rbh.getString("err.ec.leak.detected"));
        }   
    }
      
    public DaoManager getDaoManager() {
        return s_daoManager;
    }
	
    /**
     * Gets the JAAS Subject.
     * @return subject
     */
    private Subject getSubject() {
        return (Subject) s_subject.get();
    }

    private OpenActivitiesPrincipal getPrincipal() {
        // The thread's own principal comes first, then the one last set on any thread. The result
        // is null only when none was ever set or the last one set was null.
        OpenActivitiesPrincipal principal = (OpenActivitiesPrincipal) s_principal.get();
        return principal != null ? principal : s_lastPrincipal;
    }
    
    public String getExId() {
    	OpenActivitiesPrincipal current = getPrincipal();
    	if (current != null)
    	{
    		return current.getName();
    	}

    	// Without a principal, this requires a Subject on this thread holding at least one
    	// PersonDnPrincipal; the first one returned by the set is used.
    	return getSubject().getPrincipals(PersonDnPrincipal.class).iterator().next().getName();
    }

    public String getMemberId() {
    	OpenActivitiesPrincipal current = getPrincipal();
    	if (current != null)
    	{
    		return current.getMemberId();
    	}

    	return getSubject().getPrincipals(PersonDnPrincipal.class).iterator().next().getMemberId();
    }

    public Set getMemberGroups() {
    	Set groups = new HashSet();
    	// Groups come only from the Subject. Whenever a principal is available, even through the
    	// cross-thread fallback, the result is an empty set.
    	if (getPrincipal() == null)
    	{
	    	GroupDnPrincipal principal;
	        Iterator groupPrinciplas = getSubject().getPrincipals(GroupDnPrincipal.class).iterator();
	        while(groupPrinciplas.hasNext()) {
	            principal = (GroupDnPrincipal) groupPrinciplas.next();
	            groups.add(principal.getMemberId());
	        }
    	}
        return groups;
    }
    
    public List<String> getNamesList(boolean includeSystemUser) {
    	List list = new LinkedList();
    	OpenActivitiesPrincipal current = getPrincipal();
    	// With a principal, the list holds just its member id and no groups. Otherwise the
    	// person's id comes first, followed by the group ids.
    	if (current != null)
    	{
    		list.add(current.getMemberId());
    	}
    	else
    	{
	        list.add(getSubject().getPrincipals(PersonDnPrincipal.class).iterator().next().getMemberId());
	        
	        // The system group member is skipped unless includeSystemUser is set
	        String gm = "000000000000000000000000000000000001";
	        GroupDnPrincipal gPrincipal;
	        Iterator groupPrinciplas = getSubject().getPrincipals(GroupDnPrincipal.class).iterator();
	        
	        String principalId;
	        while(groupPrinciplas.hasNext()) {
	            gPrincipal = (GroupDnPrincipal) groupPrinciplas.next();
	            principalId = gPrincipal.getMemberId();
	            // For example, with includeSystemUser false and groups A and gm, the list becomes
	            // [person, A]; with it true, it becomes [person, A, gm].
	            if (includeSystemUser 
	            		|| !principalId.equals(gm))
	                list.add(principalId);
	        }
    	}
        return list;
    }

    public boolean isAdministrator() {
        return isFlagSet(ADMINISTRATOR);
    }
    
    /**
     * Returns the previous value. The flag is local to this thread and, once true, keeps the flags
     * alive across close.
     */
    public boolean setAdmininistrator(boolean isAdministrator) {
        boolean oldval = isAdministrator();
        setFlag(ADMINISTRATOR, isAdministrator);
        return oldval;
    }
    
    public boolean isSecurityEnforcementDisabled() {
        return isFlagSet(DISABLE_SECURITY);
    }
    
    /**
     * Sets security enforcement. 
     * @throws OpenActivitiesSecurityException if not an administrator
     */
    public boolean setSecurityEnforcementDisabled(boolean disable) throws OpenActivitiesSecurityException {
         if (_logger.isLoggable(Level.FINE)) {
            _logger.fine("Entering setSecurityEnforcementDisabled("+disable+")");
         }
         
         // Clearing is always allowed. Setting requires the administrator flag on this thread, and
         // otherwise throws with the flag left unchanged. Either way, the original value is
         // returned.
         boolean origValue = isSecurityEnforcementDisabled();
         if (!disable) {
            setFlag(DISABLE_SECURITY, false);
        }
        else if (!isAdministrator()) {
            throw new OpenActivitiesSecurityException(_csresource.getString("error.cannot.disable.security"));
        }
        else { 
            setFlag(DISABLE_SECURITY, true);
        }
         
         if (_logger.isLoggable(Level.FINE)) {
            _logger.fine("Exiting setSecurityEnforcementDisabled("+disable+"):origValue="+origValue);
         }
         return origValue;
    }
    
    public boolean isSyncActive() {
        return isFlagSet(SYNC_ACTIVE);
    }
    
    public void setSyncActive(boolean active) {
        setFlag(SYNC_ACTIVE, active);
    }
    
    private boolean isFlagSet(int flag) {
        // A thread with no BitSet reads false for every flag.
        boolean value = false;
        BitSet flags = (BitSet) s_flags.get();
        if (flags != null) {
            value = flags.get(flag);
        }
        return value;
    }
    
    private void setFlag(int flag, boolean value) {
        BitSet flags = (BitSet) s_flags.get();
        if (flags == null) {
            flags = new BitSet();
            s_flags.set(flags);
        }
        flags.set(flag, value);
    }
    
    /** 
     * This method will run the caller provided runnable as a privileged operation.  This
     * means that the security enforcement is disabled during the operation.  
     * <br/> 
     * <b>Care should be used to only use this for internal purposes.</b>  If caller provided
     * code is invoked, there is a high potential for a privelage elevation.
     */
    public static void runAsPrivledged(OARunnable r) throws OpenActivitiesException {
        ExecutionContext ec = new ExecutionContext();
        // The flag is set directly, bypassing the administrator check in
        // setSecurityEnforcementDisabled. It is cleared in finally only if this call set it, so a
        // thread that was already disabled stays disabled, and any exception from r propagates
        // after the restore.
        boolean origValue = ec.isSecurityEnforcementDisabled();
        if (!origValue) {
            ec.setFlag(DISABLE_SECURITY, true);
        }
        try {
            r.run();
        }
        finally {
            if (!origValue) {
                ec.setFlag(DISABLE_SECURITY, false);
            }
        }
    }
    
    /**
     * Interface for runAsPriveledged operations.
     */
    public interface OARunnable {
        /**
         * Must be defined.
         */
        public void run() throws OpenActivitiesException;        
    }
}
