package com.ibm.openactivities.client.perftran;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/*
 * ------------------------------------------------------------------------
 *
 * Module: Tran.java
 *
 * Description:
 * 
 * Class for recording transaction data. Collected transaction data are
 * written to a specified writer.
 */

public class Tran {

    private int user;
    private String name;      // transaction name
    private Date start;       // transaction start time
    private long dur = -1;    // transaction duration (when finished)
    private String status = null;    // transaction return code (when finished)

    private static boolean doCollect = false;
    private static Logger tranmonitor = null;
    private static boolean stagedTest = false;
    private static long firstTime = 0;
    private static int stage = 1; // staged test run phase

	
	/**
	 * Construct transaction object with name and timings
	 *
	 * @param user_ID The user ID
	 * @param name The transaction name
	 * @param duration The transaction duration
	 * @param code The transaction result code
	 */
	public Tran( int user_ID, String name, long duration, String code ) {
		// The record is handed to the monitor during construction. dur is set before finish so
		// toString reports the given duration, and start is the construction time, not the real
		// start.
		this( user_ID, name, new Date() );
		dur = duration;
		finish(code);
	}

	/**
	 * Construct transaction object with name and timings
	 *
	 * @param user_ID The user ID
	 * @param name The transaction name
	 * @param startTime The transaction start time
	 */
	public Tran( int user_ID, String name, Date startTime ) {
        user = user_ID;
        this.name = name;
        start = startTime;
	}

	/**
	 * Construct transaction object with name and timings
	 *
	 * @param user_ID The user ID
	 * @param name The transaction name
	 */
	public Tran( int user_ID, String name ) {
		this( user_ID, name, new Date() );
	}

	/**
	 * Construct transaction object with name and timings
	 *
	 * @param name The transaction name
	 */
	public Tran( String name ) {
		this( 0, name, new Date() );
	}

	/**
	 * Start performance transaction monitoring. If zipped == true,
	 * the performance data collected will be compressed. If staged_test
	 * == true, an extra field, phase number, is added to the performance
	 * data line. This value is used for staged performance testing runs.
	 * 
	 * @param path The logfile path
	 * @param staged_test True if this is a staged test, false otherwise
	 * @param zipped True to compress logfile, false otherwise
	 * @throws IOException Thrown if target log file cannot be written
	 */
	public static void startMonitor( String path, boolean staged_test, boolean zipped ) 
	throws IOException {
		
        stagedTest = staged_test;
        PrintWriter log = null;
        if ( !zipped ) {
            log = new PrintWriter( new FileWriter( path ) );
        } else {
            ZipOutputStream zipout = 
                new ZipOutputStream( new FileOutputStream( path ) );
            // With compression the log is the single entry of a zip archive, written through the
            // PrintWriter.
            zipout.putNextEntry( new ZipEntry( "Transaction Log" ) );
            log = new PrintWriter( new OutputStreamWriter( zipout ) );
        }
        tranmonitor = new Logger( log );
        tranmonitor.setPriority( 50 ); 
        firstTime = System.currentTimeMillis();
        doCollect = true;
	}
	
	
    /**
     * Start performance transaction monitoring, sending performance
     * data to the specified File. 
     * 
     * @param file The performance log file
     */
    public static void startMonitor( File file ) {

        // This overload never produces staged or zipped output.
        stagedTest = false;
    	PrintWriter pw = null;
        try {
        	pw = new PrintWriter( new FileWriter( file ) );
        } catch ( IOException e ) {
        	// Unable to open/create performance log
    		java.util.logging.Logger l = Activator.getLogger();
    		if (l.isLoggable(Level.SEVERE)) {
    			LogRecord lr = new LogRecord(Level.SEVERE, "err.cannotopenlog"); //$NON-NLS-1$ 
    			lr.setThrown(e);
    			lr.setParameters( new Object[] { file.getName() } );
    			l.log(lr);
    		}
			// On failure the previous monitor, if any, stays in place.
			return;
		}
        tranmonitor = new Logger( pw );
        tranmonitor.setPriority( 50 ); 
        firstTime = System.currentTimeMillis();
        doCollect = true;
    }
	
	/**
	 * Stop performance transaction monitoring. Ensures that all 
	 * remaining performance data are written to the logging stream,
	 * and closes the stream to EOF. 
	 */
	public static void stopMonitor() {
		doCollect = false;
		if ( tranmonitor != null ) {
			tranmonitor.close();
			// Clearing the monitor makes isCollecting false, and later finish calls record
			// nothing.
			tranmonitor = null;
		} 
	}

	/**
	 * Tests if performance monitoring is active. 
	 * 
	 * @return Returns true if performance monitoring is active
	 */
	public static boolean isCollecting() {
		if ( tranmonitor != null ) {
			return true;
		}
		return false;
	}
	
    /** 
     * Complete the transaction and hand it to the monitor, if any.
     * 
     * @param code Status result code of transaction execution
     */
    public void finish( String code ) {
        status = code;
        // Without a monitor the status is still kept on this object.
        Logger monitor = tranmonitor;
        if ( monitor != null ) {
            monitor.putMessage( user, start, this );
        }
    }

	/** 
	 * Complete the transaction. Also 
	 * specify an alternate code if transaction is inactive.
	 * 
	 * @param code_If_Active Status result code if transaction is active
	 * @param code_If_Inactive Status result code if transaction if inactive
	 */
	public void finishActive( String code_If_Active, String code_If_Inactive ) {
		if (isActive()) {
			finish(code_If_Active);
		} else {
			finish(code_If_Inactive);
		}
	}

	
    /**
     * Defines a combination message and key to put in the performance logs.  
     *  
     * @param key The key for the combination message
     * @param message The message for the combination
     */
    public static void putMessage( Date key, Object message ) {
        Logger monitor = tranmonitor;
        if ( monitor != null ) {
            // Keyed messages are passed with user -1, while transactions pass their own user ID.
            monitor.putMessage( -1, key, message );
        }
    }

	/**
	 * Transaction is active if: 
	 * (1) data collection is currently active and 
	 * (2) start time occurs after firstTime (data collection has been active) 
	 * 
	 * @return Returns true if tranaction is active
	 */
    private boolean isActive() {
		// A transaction started before firstTime is inactive even while collection is on.
		if (!doCollect || (start.getTime() < firstTime)) {
			return false;
		}
		return true;
	}


	public String toString() {
		StringBuffer tostr = null;
		long milliSeconds = start.getTime();
		// An unfinished duration is measured now and stored, so later calls repeat the same value.
		if (dur < 0) {
			Date now = new Date();
			dur = now.getTime() - milliSeconds;
		}
		tostr = new StringBuffer(100);
		tostr.append("N:");
		tostr.append(name);
		tostr.append(" R:");
		tostr.append(status);
		tostr.append(" D:");
		tostr.append(dur);
		
		// If this is a staged run, also log stage #
		if (stagedTest) {
			tostr.append(" S:");
			tostr.append(stage);
		}
		
		return tostr.toString();
	}
	
}
