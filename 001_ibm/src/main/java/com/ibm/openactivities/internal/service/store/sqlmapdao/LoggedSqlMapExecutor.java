/*
 * Wraps another SqlMapExecutor so that each call is logged and timed and then passed through with
 * its result unchanged. Every statement method follows the same order: trace logs the statement id
 * at the shared trace level, prepareStopwatch starts a timer, the wrapped executor runs, and
 * completeStopwatch records the elapsed time under a key built from the statement id, both per
 * statement and in a running total. If the wrapped call throws, the timing step is skipped, so
 * only completed calls are recorded. The trace level is static, so changing it affects every
 * instance.
 */
package com.ibm.openactivities.internal.service.store.sqlmapdao;

import com.ibatis.common.util.PaginatedList;
import com.ibatis.sqlmap.client.SqlMapExecutor;
import com.ibatis.sqlmap.client.event.RowHandler;
import com.ibatis.sqlmap.engine.execution.BatchException;
import com.ibm.openactivities.util.statistics.StatisticsCollector;
import com.ibm.openactivities.util.statistics.StopWatch;
import com.ibm.openactivities.util.statistics.StopWatchStatistic;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A wrapper class for a SqlMapExecutor which logs/collects execution times.
 */
public class LoggedSqlMapExecutor implements SqlMapExecutor 
{	
    /**
     * The executor every call is forwarded to; set once in the constructor.
     */
    private final SqlMapExecutor _sqlMapExec;

    private static final String CLASS = LoggedSqlMapExecutor.class.getName();
    private static final String PKG = LoggedSqlMapExecutor.class.getPackage().getName();  
    /**
     * The logger is named after the package, so log configuration for the package controls this
     * output.
     */
    private static Logger LOGGER = Logger.getLogger(PKG);


    public LoggedSqlMapExecutor(SqlMapExecutor sqlMapExec) {		
        _sqlMapExec = sqlMapExec;
    }


    /**
     * Trace level for logging entry/exit.
     */
    private static Level traceLevel = Level.FINE;
    
    
    /**
     * Sets the trace level used by the logger and returns the previous
     * set trace level.
     */
    public static Level setTraceLevel(Level newLevel) {
        // The field is static, so the new level applies to all wrappers at once; callers can
        // restore the old level with the returned value.
        Level previousLevel = traceLevel;
        traceLevel = newLevel;
        
        return previousLevel;
    }

    
    /**
     * Helper method used to trace execution.
     */
    private void trace(String methodName, String statementName) {
        // The level check comes first so the message string is only built when it will actually be
        // logged.
        if (LOGGER.isLoggable(traceLevel)) {
            LOGGER.logp(traceLevel, CLASS, methodName, 
                        new StringBuilder()
                        .append("Ibatis execution: ")
                        .append(statementName).toString());
        }
    }

    
    /**
     * Helper method used to create and start a stopwatch for a database 
     * operation.
     */
    private StopWatch prepareStopwatch() {
        StopWatch sw = new StopWatch();
        // Started just before the delegate call so the measured time covers the whole database
        // round trip.
        sw.start();

        return sw;
    }
    
    
    /**
     * Helper method used to stop the stopwatch and record the elapsed time
     * of a database operation in the statistics collectors.
     */
    private void completeStopwatch(String statementName, StopWatch sw) {
        sw.stop();

        // Example: statement "ExtData.getExtData" is recorded under
        // "activities.service.db.ExtData.getExtData".
        String statsKey = new StringBuilder()
        .append("activities.service.db.")
        .append(statementName).toString();


        // Collect stats for current thread.
        StatisticsCollector sc = StatisticsCollector.getThreadInstance();
        
        // The thread collector may be absent, in which case per-thread recording is skipped
        // entirely.
        if (sc != null) {
            // Store stats for statement.
            StopWatchStatistic stat = (StopWatchStatistic) sc.get(statsKey);
            
            // When the collector has no entry for this key, a new statistic is built with argument
            // 2 and the time is added to it.
            if (stat == null) {
                stat = new StopWatchStatistic(statsKey, 2);
            }
            
            stat.add(sw);
            
            
            // Store stats for all statements.
            stat = (StopWatchStatistic) sc.get("activities.service.db.totals");
            
            // Every statement's time also goes into a shared totals entry, built the same way when
            // the collector has none.
            if (stat == null) {
                stat = new StopWatchStatistic("activities.service.db.totals", 2);
            }
            
            stat.add(sw);
        }

        // Collect stats for global usage.
        sc = StatisticsCollector.getGlobalInstance();
        
        // Global recording mirrors the per-thread one, but new per-statement statistics are built
        // with argument 1.
        if (sc != null) {
            // Store stats for statement.
            StopWatchStatistic stat = (StopWatchStatistic) sc.get(statsKey);
            
            if (stat == null) {
                stat = new StopWatchStatistic(statsKey, 1);
            }
            
            stat.add(sw);
            
            // Store stats for all statements.
            stat = (StopWatchStatistic) sc.get("activities.service.db.totals");
            
            // Unlike the per-thread branch, the global totals entry is only updated when it
            // already exists; none is created here.
            if (stat != null) {
                stat.add(sw);
            }
        }
    }

    
    /* ------------------------------------------------------------------------
     * SqlMapExecutor implementation... 
     * ------------------------------------------------------------------------
     */
    
    public Object insert(String id) throws SQLException 
    {
        trace("insert", id);

        StopWatch sw = prepareStopwatch();
        // Any SQLException propagates straight to the caller; trace has already run but no time is
        // recorded.
        Object result = _sqlMapExec.insert(id);

        completeStopwatch(id, sw);

        return result;
    }

    public Object insert(String id, Object param) throws SQLException
    {
        trace("insert", id);
        
        StopWatch sw = prepareStopwatch();
        Object result = _sqlMapExec.insert(id, param);
        
        completeStopwatch(id, sw);
        
        return result;
    }
    
    public int update(String id, Object param) throws SQLException
    {
        trace("update", id);
        
        StopWatch sw = prepareStopwatch();
        // The row count from the delegate is returned unchanged after timing.
        int result = _sqlMapExec.update(id, param);
        
        completeStopwatch(id, sw);
        
        return result;
    }

    public int update(String id) throws SQLException
    {
        trace("update", id);
        
        StopWatch sw = prepareStopwatch();
        int result = _sqlMapExec.update(id);
        
        completeStopwatch(id, sw);
        
        return result;
    }

    public int delete(String id) throws SQLException
    {
        trace("delete", id);
        
        StopWatch sw = prepareStopwatch();
        int result = _sqlMapExec.delete(id);
        
        completeStopwatch(id, sw);
        
        return result;
    }

    public int delete(String id, Object param) throws SQLException
    {
        trace("delete", id);
        
        StopWatch sw = prepareStopwatch();
        int result = _sqlMapExec.delete(id, param);
        
        completeStopwatch(id, sw);
        
        return result;
    }

    public Object queryForObject(String id)	throws SQLException
    {
        trace("queryForObject", id);
        
        StopWatch sw = prepareStopwatch();
        Object result = _sqlMapExec.queryForObject(id);
        
        completeStopwatch(id, sw);
        
        return result;
    }
    
    public Object queryForObject(String id, Object param) throws SQLException
    {
        trace("queryForObject", id);
        
        StopWatch sw = prepareStopwatch();
        Object result = _sqlMapExec.queryForObject(id, param);
        
        completeStopwatch(id, sw);
        
        return result;
    }
    
    public Object queryForObject(String id, Object param, Object result)
        throws SQLException 
    {
        trace("queryForObject", id);
        
        StopWatch sw = prepareStopwatch();
        // The third argument is forwarded as the delegate's result object, and whatever the
        // delegate returns is handed back.
        Object result2 = _sqlMapExec.queryForObject(id, param, result);
        
        completeStopwatch(id, sw);
        
        return result2;
    }
    
    public List queryForList(String id) throws SQLException 
    {
        trace("queryForList", id);
        
        StopWatch sw = prepareStopwatch();
        List result = _sqlMapExec.queryForList(id);
        
        completeStopwatch(id, sw);
        
        return result;
    }

    public List queryForList(String id, Object param) throws SQLException	
    {
        trace("queryForList", id);
        
        StopWatch sw = prepareStopwatch();
        List result = _sqlMapExec.queryForList(id, param);
        
        completeStopwatch(id, sw);
        
        return result;
    }
    
    public List queryForList(String id, int skip, int max) throws SQLException
    {
        trace("queryForList", id);
        
        StopWatch sw = prepareStopwatch();
        // skip and max are forwarded as given; the recorded time covers only this one query.
        List result = _sqlMapExec.queryForList(id, skip, max);
        
        completeStopwatch(id, sw);
        
        return result;
    }
    
    public List queryForList(String id, Object param, int skip, int max) 
        throws SQLException 
    {
        trace("queryForList", id);
        
        StopWatch sw = prepareStopwatch();
        List result = _sqlMapExec.queryForList(id, param, skip, max);
        
        completeStopwatch(id, sw);
        
        return result;
    }
    
    public void queryWithRowHandler(String id, RowHandler rowHandler)
        throws SQLException 
    {
        trace("queryWithRowHandler", id);
        
        StopWatch sw = prepareStopwatch();
        // The delegate calls the row handler while it runs, so the recorded time includes the
        // handler's own work.
        _sqlMapExec.queryWithRowHandler(id, rowHandler);
        
        completeStopwatch(id, sw);
    }
    
    public void queryWithRowHandler(String id, Object param, 
                                    RowHandler rowHandler)
        throws SQLException
    {
        trace("queryWithRowHandler", id);
        
        StopWatch sw = prepareStopwatch();
        _sqlMapExec.queryWithRowHandler(id, param, rowHandler);
        
        completeStopwatch(id, sw);
    }
    
    public PaginatedList queryForPaginatedList(String id, int pageSize)
        throws SQLException
    {
        trace("queryForPaginatedList", id);
        
        StopWatch sw = prepareStopwatch();
        // Only the call that creates the paginated list is timed here; later page loads through
        // the returned list do not pass through this wrapper.
        PaginatedList result = _sqlMapExec.queryForPaginatedList(id, pageSize);
        
        completeStopwatch(id, sw);
        
        return result;
    }
    
    public PaginatedList queryForPaginatedList(String id, Object param, 
                                               int pageSize)
        throws SQLException
    {
        trace("queryForPaginatedList", id);
        
        StopWatch sw = prepareStopwatch();
        PaginatedList result = _sqlMapExec.queryForPaginatedList(id, param,
                                                                 pageSize); 
        completeStopwatch(id, sw);
        
        return result;
    }
    
    public Map queryForMap(String id, Object param, String keyProperty)
        throws SQLException
    {
        trace("queryForMap", id);
        
        StopWatch sw = prepareStopwatch();
        // The delegate builds the map keyed by each row's keyProperty; this wrapper only adds
        // tracing and timing.
        Map result = _sqlMapExec.queryForMap(id, param, keyProperty);
        
        completeStopwatch(id, sw);
        
        return result;
    }
    
    public Map queryForMap(String id, Object param, String keyProperty,
                           String valueProperty)
        throws SQLException
    {
        trace("queryForMap", id);
        
        StopWatch sw = prepareStopwatch();
        Map result = _sqlMapExec.queryForMap(id, param, keyProperty,
                                             valueProperty);
        
        completeStopwatch(id, sw);
        
        return result;
    }
        
    public void startBatch() throws SQLException
    {
        // Starting a batch is logged but neither timed nor counted in the statistics.
        trace("startBatch", "Start Batch");
        _sqlMapExec.startBatch();
    }
    
    public int executeBatch() throws SQLException
    {
        trace("executeBatch", "Execute batch");
        
        StopWatch sw = prepareStopwatch();
        int result = _sqlMapExec.executeBatch();
        
        // Batch runs have no statement id, so they are recorded under the fixed key
        // "activities.service.db.batchExecution".
        completeStopwatch("batchExecution", sw);
        
        return result;
    }
    
    public List executeBatchDetailed() throws BatchException, SQLException
    {
        trace("executeBatchDetailed", "Execute batch detailed");
        
        StopWatch sw = prepareStopwatch();
        List result = _sqlMapExec.executeBatchDetailed();
        
        // Recorded apart from executeBatch, under "activities.service.db.batchExecutionDetailed";
        // a BatchException from the delegate skips recording like any other failure.
        completeStopwatch("batchExecutionDetailed", sw);
        
        return result;
    }
}
