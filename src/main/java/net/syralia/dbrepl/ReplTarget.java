/*
 * Replicates queued database changes for one named target by posting them as XML requests to the
 * target's URL. scheduleTarget registers a repeating Quartz job that carries the target name, and
 * execute is the per-scan entry point. Each scan takes a row lock in TargetLocks and reloads the
 * status bits from ReplTargets. If a resync is requested, it runs the prepare procedures. It then
 * hands off to scanQueue, which reads batches from ReplQueue or ResyncQueue, sends them through
 * sendItem, and deletes the delivered rows. Failures go through error, which stores the error on
 * the ReplTargets row and sets status bits. execute then picks the operational or error interval
 * and reschedules, and the fields status, scanInterval, rt and theDb carry state between these
 * steps.
 */
package net.syralia.dbrepl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import net.syralia.appproto.RemoteMessage;
import net.syralia.dp.db.ConfigDB;
import net.syralia.dp.db.CustomProcs;
import net.syralia.dp.db.ReplTargets;
import net.syralia.util.PropertiesManager;
import net.syralia.util.log.Log;

import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SimpleTrigger;
import org.quartz.impl.StdSchedulerFactory;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * This class contain all methods necessary to replicate any database change to
 * a specific Target
 * 
 */
public class ReplTarget {
	
    // properties
	// server.dbrep.queue = n     # seconds between a scan (default 10)
	// server.dbrep.errqueue= n   # seconds between a scan while in error (default 600)
	// server.dbrep.nbreqs = n    # number of items processed in single scan  (default 100)
	// server.dbrep.locks = 'true'  # display lock info every time a lock is grabbed

	// Configurable properties
	private static final String QUEUE_SCAN_INTV = "server.dbrep.queue";
	/**
	 * Defaults are in seconds. Every use multiplies by 1000 to get the millisecond scanInterval
	 * used by the trigger.
	 */
	private static final int QUEUE_SCAN_INTV_DEF = 10;
	
	/**
	 * Used while the communication or target error bit is set, so a failing target is retried less
	 * often.
	 */
	private static final String QUEUE_SCAN_ERR_INTV = "server.dbrep.errqueue";
	private static final int QUEUE_SCAN_ERR_INTV_DEF = 600;

	/**
	 * Passed to setMaxRows, so it caps the rows read and sent in one batch.
	 */
	private static final String QUEUE_SCAN_NB_REQS = "server.dbrep.nbreqs";
	private static final int QUEUE_SCAN_NB_REQS_DEF = 100;
	
	/**
	 * These form the request root element, for example <dbrepl app='_dbrepl'>, in sendItem.
	 */
	private static final String REPL_HANDLER_NAME = "dbrepl";
	private static final String REPL_HANDLER_APP = "_dbrepl";
    /**
     * ResyncQueue is read instead of ReplQueue whenever the THRST_RESYNC bit is set in status.
     */
    private static final String QUEUE_TABLE = "ReplQueue";
    private static final String RESYNC_QUEUE_TABLE = "ResyncQueue";
    private static final String DEBUG_LOCKS = "server.dbrep.locks";
    private static final int MAX_WAIT_LOOPS = 60;
    private static final int WAIT_LOOP = 1000;
    
	
	/**
	 * These prefixes are joined with the target name to give each target its own job and trigger
	 * names. JOB_TARGET is also the job data key, matching ReplTargetJob.TARGET.
	 */
	private static final String JOB_TARGET = "Target";
	private static final String TRIGGER_TARGET = "trTarget";

	private String targetName = null;
	private String targetURL = null;
	/**
	 * Holds the URL that remoteMessage was built for. scanQueue compares it with targetURL and
	 * rebuilds the message object after setTargetURL.
	 */
	private String oldTargetURL = null;
	private String serverName = null;
	/**
	 * A bit set of IReplMonitor.THRST_* flags, loaded from and written back to the ReplTargets row
	 * by execute.
	 */
	private int status = IReplMonitor.THRST_INITIALIZING;
	private int minorStatus = IReplMonitor.RT_INITIALIZING;
	private Date lastScan = null;
	/**
	 * Set by lockTarget to the insert time plus operInterval. scanQueue stops looping once it is
	 * within half an operInterval of this time.
	 */
	private Date lockExpiration = null;
	/**
	 * Milliseconds between trigger firings. It stays 0 until setStatus, rescheduleTarget or
	 * execute assigns it.
	 */
	private int scanInterval = 0;
	private Scheduler scheduler = null;
	/**
	 * These are static, so every target shares them. The setters take effect for a trigger only
	 * when it is next rebuilt by scheduleTarget.
	 */
	private static int operInterval = PropertiesManager.getInstance().getNumericProperty(QUEUE_SCAN_INTV, QUEUE_SCAN_INTV_DEF);
	private static int errInterval = PropertiesManager.getInstance().getNumericProperty(QUEUE_SCAN_ERR_INTV, QUEUE_SCAN_ERR_INTV_DEF);
	private static int nbreqs = PropertiesManager.getInstance().getNumericProperty(QUEUE_SCAN_NB_REQS, QUEUE_SCAN_NB_REQS_DEF);
	/**
	 * A connection wrapper shared by execute, scanQueue, error and the lock methods. execute
	 * replaces it at the start of each run.
	 */
	private ConfigDB theDb = new ConfigDB();
	private RemoteMessage remoteMessage = null;
	private ReplError lastError = null;
	/**
	 * The total number of items delivered. nbUpdatesLast counts only since the last error, because
	 * error resets it to 0.
	 */
	private int nbUpdates = 0;
	private int nbUpdatesLast = 0;
	/**
	 * True when ResyncQueue already holds rows for this target, so a resync is continued without
	 * running the prepare procedures again.
	 */
	private boolean resumeResynch = false;
	//   Debugging locks
	private boolean debugLocks = false;

	/**
	 * The last ReplTargets row read. scanQueue changes its counters in memory, and execute writes
	 * it back.
	 */
	private ReplTargets rt = null;

	public ReplTarget(String targetName, String targetURL) {
		this.targetName = targetName;
		this.targetURL = targetURL;
		oldTargetURL = targetURL;
		this.serverName = getServerName();
		debugLocks = "true".equalsIgnoreCase(PropertiesManager.getInstance().getProperty(DEBUG_LOCKS));
		// Starting oldTargetURL equal to targetURL means the first scan needs no rebuild. Any
		// failure here is logged and rethrown unchecked, so the constructor never returns a target
		// without a scheduler.
		try {
			remoteMessage = new RemoteMessage(targetURL);
			scheduler = new StdSchedulerFactory().getScheduler();
		} catch (Exception e) {
			String msg = "Unable to create ReplTarget: " + e.toString();
			Log.log(this, msg, 4, 80);
			throw new RuntimeException(msg);			
		}
	}
	public String getTargetName() {
		return targetName;
	}
	public String getTargetURL() {
		return targetURL;
	}
    /**
     * Only records the new URL. scanQueue creates a new RemoteMessage before its next send.
     */
    protected void setTargetURL(String targetURL) {
        oldTargetURL = this.targetURL;
    	this.targetURL = targetURL;
    }
    public int getStatus() {
		return status;
	}
	public int getMinorStatus() {
		return minorStatus;
	}
	public static int getOperationScanInterval() {
		return operInterval;
	}
	public static void setOperationScanInterval(int interval) {
		ReplTarget.operInterval = interval;
	}
	public static int getErrorScanInterval() {
		return errInterval;
	}
	public static void setErrorScanInterval(int interval) {
		ReplTarget.errInterval = interval;
	}
	public static int getRequestQSize() {
		return nbreqs;
	}
	public static void setRequestQSize(int size) {
		ReplTarget.nbreqs = size;
	}
	/**
	 * Sets THRST_RESYNC in the stored row, not in the in-memory status. execute picks the bit up
	 * when it reloads the row, and nothing happens if the row is missing.
	 */
	public void resyncTarget() {
		// update status in ReplTargets table
		rt = (ReplTargets)theDb.replTargets.get(targetName);
		if(rt!=null) {
			rt.setStatus(rt.getStatus()|IReplMonitor.THRST_RESYNC);
			theDb.replTargets.update(rt);
			// Start immediately, if possible
			scanNow();
		}
	}
	/**
	 * Reloads status from the row and picks the interval: for example, errInterval 600 gives
	 * 600000 ms when an error bit is set. A stopped target is left without a trigger.
	 */
	protected void rescheduleTarget() {
		// update status in ReplTargets table
		rt = (ReplTargets)theDb.replTargets.get(targetName);
		if(rt!=null) {
			status = rt.getStatus();
			if((status & IReplMonitor.THRST_STOPPED)!=0) {
				// do not reschedule
				return;
			}
			if((status & IReplMonitor.THRST_COMM_ERROR)!=0 || (status & IReplMonitor.THRST_TARGET_ERROR)!=0 ) {
				scanInterval = errInterval * 1000;
				scheduleTarget();
				return;
			} 
			scanInterval = operInterval * 1000;
			scheduleTarget();
		}
	}
	
	protected void scheduleTarget() {
		try {
			status &= ~IReplMonitor.THRST_STOPPED;
			// setStatus only ORs bits into the stored row. It also recomputes scanInterval from
			// the in-memory error bits before the trigger is built.
			setStatus(status);
			String triggerName = getTargetTriggerName();
			String jobName = getTargetJobName();
			// unschedule it first, just in case
			scheduler.deleteJob(jobName, "Replication");
			Random rand = new Random();
			// The first run falls at a random point within one interval, which spreads out targets
			// scheduled together. For example, 10000 ms × 0.25 starts 2.5 s from now.
			long startTime = new Date().getTime()+(long)(scanInterval *rand.nextFloat());
			JobDetail job = new JobDetail(jobName, "Replication", ReplTargetJob.class);
			// There is no end time, and the trigger repeats every scanInterval ms until it is
			// unscheduled or replaced.
			SimpleTrigger trigger = new SimpleTrigger(triggerName,
					"Replication",
					jobName,
					"Replication",
					new Date(startTime),
					null,
					SimpleTrigger.REPEAT_INDEFINITELY,
					scanInterval);
			job.getJobDataMap().put(JOB_TARGET, this.targetName);
			scheduler.scheduleJob(job, trigger);
			Log.log(this, "ReplicationTargetJob scheduled for "+targetName+". Interval = "+scanInterval/1000+" seconds.", 2, 80);	
		} catch (Exception e) {
			Log.log(this, "Unable to start ReplicationTargetJob scheduled for "+targetName+": "+e.toString(), 4, 80);	
		}
	}
	protected void unScheduleTarget() {
		// The stopped bit is recorded both in memory and in the row before the trigger is removed,
		// so execute and scanNow skip the target.
		status |= IReplMonitor.THRST_STOPPED;
		setStatus(status);
		try {
			String triggerName = getTargetTriggerName();
			scheduler.unscheduleJob(triggerName, "Replication");
			Log.log(this, "ReplicationTargetJob stopped for "+targetName+".", 2, 80);
		} catch (Exception e) {
			Log.log(this, "Unable to stop ReplicationTargetJob  for "+targetName+": "+e.toString(), 4, 80);	
		}
	}
	private String getTargetTriggerName() {
		return  TRIGGER_TARGET + targetName; 
	}
	private String getTargetJobName() {
        return JOB_TARGET + targetName; 
	} 
	/**
	 * A missing row is treated as stopped. Otherwise triggerJob fires the existing job once at
	 * once, apart from its regular schedule.
	 */
	public void scanNow() {
		ConfigDB db = new ConfigDB();
		ReplTargets tgt = (ReplTargets)db.replTargets.get(targetName);
		int tgStatus = IReplMonitor.THRST_STOPPED;
		if (tgt != null) {
			tgStatus = tgt.getStatus();
		}
		db.close();
		if((tgStatus & IReplMonitor.THRST_STOPPED)!=0) {
			// do not schedule
			return;
		}
		try {
			scheduler.triggerJob(getTargetJobName(), "Replication");
		} catch (Exception e) {
			Log.log(this, "Unable to scan Target "+targetName+": "+e.toString(), 4, 80);	
		}
	}
	
	public int getTotalUpdates() {
		return nbUpdates;
	}
	
	public int getLastUpdates() {
		return nbUpdatesLast;
	}
	
	public Date getLastScan() {
		return lastScan;
	}
	
	/**
	 * Synchronized with setLastError, so a reader on another thread sees the latest reference.
	 */
	public synchronized ReplError getLastError() {
		return lastError;
	}
	
	private synchronized void setLastError(ReplError error) {
		lastError = error;
	}
	
	/**
	 * The argument is ORed into the stored status and never clears bits. The current in-memory
	 * bits pick the scan interval.
	 */
	private void setStatus(int statusBit) {
		if((status & IReplMonitor.THRST_COMM_ERROR)!=0 || (status & IReplMonitor.THRST_TARGET_ERROR)!=0 ) {
			scanInterval = errInterval * 1000;
		} else {
			scanInterval = operInterval * 1000;
		}
		ConfigDB db = new ConfigDB();
		ReplTargets rt = (ReplTargets)db.replTargets.get(targetName);
		if(rt!=null) {
			rt.setStatus(rt.getStatus()|statusBit);
			db.replTargets.update(rt);
		}
		db.close();
	}

	protected void execute() {
			theDb = new ConfigDB();
			// A failed lock means this server may not scan now, and it simply waits for the next
			// firing.
			if(!lockTarget(theDb, targetName)) {
				// could not lock
				theDb.close();
				return;
			}
			rt = (ReplTargets) theDb.replTargets.get(targetName);
			// Each early return after a successful lock releases the lock and closes theDb, so no
			// TargetLocks row is left behind.
			if (rt == null) { // record disappeared from DB
				// may need to release locks
				// because lockTarget may have just succeeded
				relTarget(theDb, targetName);
				theDb.close();
				return;
			}
			status = rt.getStatus();
			if ((status & IReplMonitor.THRST_STOPPED) != 0) {
				// target has been unscheduled
				relTarget(theDb, targetName);
				theDb.close();
				return;
			}
			// resynchInProgress closes theDb in its finally block before the calls below.
			resumeResynch = resynchInProgress(theDb, targetName);
			if ((status & IReplMonitor.THRST_RESYNC) != 0
				|| resumeResynch) {
				// either new resynch request
				// or resume existing resynch request
				status |= IReplMonitor.THRST_RESYNC;
				rt.setActivity(IReplMonitor.ACT_SYNCH);
				theDb.replTargets.update(rt);
				if(!resumeResynch) {
					Log.log(this, "Starting re-synchronizaton for target "
							+ targetName, 2, 528);
					try {
						// prepare the target for re-synchronization
						String resyncProc = new CustomProcs().getResyncProc(theDb);
						if (resyncProc != null) {
							theDb.executeUpdate(resyncProc);
						}
						String[] procArgs = { sqlLiteral(targetName) };
						theDb.callProcedure(CustomProcs.getResyncProcName(), procArgs);
					} catch (SQLException e) {
						error(IReplMonitor.THRST_PUBLISHER_ERROR, "Unable to prepare for re-synchronizaton for target "
								+ targetName, e, null);
						relTarget(theDb, targetName);
						theDb.close();
						return;
					}
				}
			} else {
				// These statistics are refreshed only for normal scans, not during a resync.
				lastScan = new Date();
				nbUpdates = rt.getUpdates();
				nbUpdatesLast = rt.getUpdatesSinceErr();
			}
			// Success clears every error bit and the resync bit. The trigger is rebuilt only if
			// the interval actually changes.
			if(scanQueue()) {
				// Execution was successful
				// unschedule it and schedule the operational version
				status &= ~IReplMonitor.THRST_COMM_ERROR;
				status &= ~IReplMonitor.THRST_TARGET_ERROR;
				status &= ~IReplMonitor.THRST_RESYNC;
				status &= ~IReplMonitor.THRST_PUBLISHER_ERROR;
				if(scanInterval != operInterval * 1000) {
					scanInterval = operInterval * 1000;
					scheduleTarget();
				}
			} else {
				// A publisher error stops scheduling altogether. A communication or target error
				// switches to the error interval, for example 600 s giving 600000 ms.
				if((status & IReplMonitor.THRST_PUBLISHER_ERROR)!=0) {
					status |= IReplMonitor.THRST_STOPPED;
					unScheduleTarget();
				} else if ((status & IReplMonitor.THRST_COMM_ERROR)!=0
						|| (status & IReplMonitor.THRST_TARGET_ERROR)!=0 ){
					if(scanInterval != errInterval * 1000) {
						scanInterval = errInterval * 1000;
						scheduleTarget();
					}
				} else {
					if(scanInterval != operInterval * 1000) {
						scanInterval = operInterval * 1000;
						scheduleTarget();
					}
				}
			}
			// before setting the status, make sure it has not been already set as drainnig
			ReplTargets rtTest = (ReplTargets) theDb.replTargets.get(targetName);
			if(rtTest !=null && (rtTest.getStatus() & IReplMonitor.THRST_STOPPED)!=0) {
				status |= IReplMonitor.THRST_STOPPED;
			}
			// The final status is stored, ACT_NONE marks the scan as finished, and the lock is
			// released only after the row is updated.
			rt.setStatus(status);
			rt.setActivity(IReplMonitor.ACT_NONE);
			theDb.replTargets.update(rt);
			relTarget(theDb, targetName);
			theDb.close();
	}
	
	/**
	 * Returns true once a batch read comes back empty. It returns false on any error, when the
	 * lock is near expiry, or when the target is stopped.
	 */
	private boolean scanQueue() {
		
		status |= IReplMonitor.THRST_ACTIVE;
		status &= ~IReplMonitor.THRST_INITIALIZING;
		
	    String theQueue = ((status & IReplMonitor.THRST_RESYNC) == 0) ? QUEUE_TABLE : RESYNC_QUEUE_TABLE;
	    String theSelect = "SELECT seq, created, opcode, payload "
			+ " FROM " + theQueue
			+ " WHERE target = " + sqlLiteral(targetName)
			+ " ORDER BY seq";
		String theCount = "SELECT count(*) "
			+ " FROM " + theQueue
			+ " WHERE target = " + sqlLiteral(targetName);
		try {
			// Counting first lets an empty queue return without contacting the target.
			ResultSet rs = theDb.executeQuery(theCount);
			rs.next();
			int nb = rs.getInt(1);
			theDb.close();
			if(nb == 0) {
				// empty queue - no activities required
				return true;
			}
		} catch (SQLException e) {
			error(IReplMonitor.THRST_PUBLISHER_ERROR,
					"Unable to count records in replication queue", e, null);
			return false;
		}
		while(true) {
			ArrayList my_req_q;
			try {
				my_req_q = new ArrayList();
				minorStatus = IReplMonitor.RT_READING_DB_QUEUE;
				// Rows are ordered by seq and capped by setMaxRows, so each batch holds the oldest
				// nbreqs pending items.
				theDb.getConnection();
				// process a batch of queue item
				theDb.setMaxRows(nbreqs);
				ResultSet rs = theDb.executeQuery(theSelect);
				while (rs.next()) {
					QueueItem item = new QueueItem(rs);
					my_req_q.add(item);
				}
				rs.close();
			} catch (SQLException e) {
				relTarget(theDb, targetName);
				error(IReplMonitor.THRST_PUBLISHER_ERROR,
						"Unable to read replication queue", e, null);
				return false;
			} finally {
				if (theDb != null)
					theDb.close();
			}
			if (my_req_q.size() == 0) {
				return true;
			}
			// Rebuilds the message object when setTargetURL has changed the URL since the last
			// send.
			if(!oldTargetURL.equals(targetURL)) {
				// URL changed
				remoteMessage = new RemoteMessage(targetURL);
				oldTargetURL = targetURL;
			}
			// A failed send leaves the rows in place, so the same batch is sent again on a later
			// scan.
			if(!sendItem(my_req_q)) {
				return false;
			}
			minorStatus = IReplMonitor.RT_REMOVING_FROM_DB_QUEUE;
			// Success - Cleanup Repl queue
			QueueItem qi = (QueueItem) my_req_q.get(my_req_q.size() - 1);
			String theDelete = "DELETE FROM " + theQueue + " WHERE seq <= "
					+ qi.seq + " AND target = ?";
		 	try {
				 theDb.getConnection();
				 theDb.executeUpdate(theDelete, new Object[] { targetName });
			} catch (SQLException e) {
				 error(IReplMonitor.THRST_PUBLISHER_ERROR, "Unable to update replication queue", e, null);
				 relTarget(theDb, targetName);
				 return false;
			} finally {
				 if(theDb!=null) theDb.close();
			}
			nbUpdates += my_req_q.size();
			nbUpdatesLast += my_req_q.size();
			// set lastReplication and updates in table ReplTargets
			rt.setStatus(IReplMonitor.THRST_ACTIVE);
			rt.setUpdates(nbUpdates);
			rt.setUpdatesSinceErr(nbUpdatesLast);
			rt.setLastReplication(new Date());
			rt.setLastDMS(serverName);
			// During a resync the activity stays ACT_SYNCH while ResyncQueue still has rows, then
			// switches to ACT_REPL.
			if((status & IReplMonitor.THRST_RESYNC)!=0) {
				// resynch in progress
				if(resynchInProgress(theDb, targetName)) {
					rt.setActivity(IReplMonitor.ACT_SYNCH);
				} else {
					rt.setActivity(IReplMonitor.ACT_REPL);
				}
			} else {
		   	   rt.setActivity(IReplMonitor.ACT_REPL);
			}
			// check the lock expiration time
			Date now = new Date();
			// Example: with operInterval 10, the loop stops once fewer than 5000 ms remain before
			// lockExpiration.
			Date maxDate = new Date(lockExpiration.getTime() - (operInterval*1000/2));
			if(now.after(maxDate)) {
				return false;
			}
			if((status & IReplMonitor.THRST_STOPPED)!=0) {
				return false;
			}
		}
	}
	/**
	 * Wraps every item as <req> with seq, opcode and its payload inserted as raw markup, so each
	 * payload must be a well-formed XML fragment or parsing fails.
	 */
	private boolean sendItem(ArrayList req_q) {
		String reqXML = "<" + REPL_HANDLER_NAME + " app='" + REPL_HANDLER_APP + "'>";
		
		if(req_q.size() == 0) {
			return true;
		}
		for(int i = 0 ; i < req_q.size(); i++) {
			 QueueItem qi = (QueueItem) req_q.get(i);
			 reqXML += "<req><seq>" + qi.seq + "</seq>"
				 + "<opcode>" + qi.opcode + "</opcode>"
				 + qi.payload
				 + "</req>";
		}
		reqXML += "</"+REPL_HANDLER_NAME+">";
		Document xml = null;
		try {
			// Parsing the assembled text checks that it is well-formed before anything is sent.
			xml = getXMLDoc(reqXML);
		} catch (SAXException e1) {
			error(IReplMonitor.THRST_PUBLISHER_ERROR, "Unable to parse XML request", e1, null);
			return false;
		}
		// One RemoteMessage serves every batch, so it is reset before the new document is
		// attached.
		remoteMessage.reset();
		remoteMessage.putOutXML(xml);
		minorStatus = IReplMonitor.RT_WAITING_TARGET;
		boolean success = false;
		try {
			success = remoteMessage.sendRequest();
		} catch (UnknownHostException e) {
			error(IReplMonitor.THRST_PUBLISHER_ERROR, "Publisher Error", e, null);
			return false;
		} catch (MalformedURLException e) {
			error(IReplMonitor.THRST_PUBLISHER_ERROR, "Publisher Error", e, null);
			return false;
		} catch (TransformerException e) {
			error(IReplMonitor.THRST_PUBLISHER_ERROR, "Publisher Error", e, null);
			return false;
		} catch (IOException e) {
			error(IReplMonitor.THRST_COMM_ERROR, "Communication Error", e, null);
			return false;
		}
		// A reply that is not successful is recorded as a target error from the reply's fields.
		if (!success) {
			processError(remoteMessage);
			return false;
		}
		return success;
	}
	
	private Document getXMLDoc(String xmlR) throws SAXException {
				DocumentBuilderFactory factory = null;
				DocumentBuilder builder = null;
				Document document = null;
				try {
					// Disallowing DOCTYPE declarations makes the parser reject any document that
					// has one.
					factory = DocumentBuilderFactory.newInstance();
					// no DOCTYPE, so no external entities
					factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
					builder = factory.newDocumentBuilder();
					ByteArrayInputStream bais = new ByteArrayInputStream(xmlR.getBytes("UTF-8"));
					document = builder.parse(bais);
				} catch (IOException ioe) {
					Log.log(this, ioe.toString(), 8, 2576);
					// I/O failures are wrapped as SAXException, so sendItem handles a single parse
					// failure type.
					throw new SAXException("IOException while parsing XML string");
				} catch (ParserConfigurationException pce) {
					throw new RuntimeException("Get new XML Document failed: "
							+ pce.toString());
				}
				return document;
	}
		
	/**
	 * Either e or err supplies the error. With an exception, a new ReplError is built from its
	 * text, and bit 2048 is added to the log type 528.
	 */
	private void error(int level, String msg, Exception e, ReplError err) {
		String msg2 = msg;
		String extra = null;
		int type = 528;
		if(e!=null) {
			extra = e.toString();
			msg2 += ":\n" + extra;
			type |= 2048;
			err = new ReplError(0, "", msg, extra, new Date(), serverName);
		}
		// The same error repeated at the same level is logged at level 1 instead of 8. For
		// example, a target that keeps returning the same HTTP code and message is reported loudly
		// only once.
		if((status & level)!= 0 && lastError!=null && lastError.getHttpCode() == err.getHttpCode()
				&&		lastError.getMessage().equals(err.getMessage())
				&&		lastError.getDetails().equals(err.getDetails())) {
			Log.log(this, msg2, 1, type);
		} else {
			Log.log(this, msg2, 8, type);
		}
		lastError = err;
		// In memory the level is ORed into status, but the stored row gets only this level until
		// execute writes the full status.
		status |= level;
		
		nbUpdatesLast = 0;
		ReplTargets rt = (ReplTargets) theDb.replTargets.get(targetName);
		if (rt != null) {
			rt.setStatus(level);
			rt.setErrorMsg(err.getMessage());
			rt.setErrorDet(err.getDetails());
			rt.setErrorReas(err.getReason());
			rt.setErrorHttp(err.getHttpCode());
			rt.setErrorTime(err.getTime());
			rt.setErrorDMS(err.getServer());
			rt.setUpdatesSinceErr(0);		
			theDb.replTargets.update(rt);
		}
	}
	
	private void processError(RemoteMessage remoteMessage) {
		// parse the error reply
		int httpCode = remoteMessage.getStatusCode();
		String httpDes = remoteMessage.getReasonPhrase();
		if (httpDes == null)
			httpDes = "";
		String message = remoteMessage.getInArgument("errmsg");
		if (message == null)
			message = "";
		String details = remoteMessage.getInArgument("details");
		if (details == null)
			details = "";
		ReplError err = new ReplError(httpCode, httpDes, message, details,
					new Date(), serverName);
		String msg = "ERROR in DB remote request: " + httpCode + "  " + httpDes
			+ "\n" + "errmsg = " + message + "\n" + "details = " + details;
		 error(IReplMonitor.THRST_TARGET_ERROR, msg, null, err);
	}
	
	/**
	 * Closes the db passed in, in every case. A query failure records a publisher error and
	 * reports no resync in progress.
	 */
	private boolean resynchInProgress(ConfigDB db, String targetName) {
		try {
			int nb = 0;
			String theCount = "select count(*) from ResyncQueue where target = "
				+ sqlLiteral(targetName);
			ResultSet rs = db.executeQuery(theCount);
			if (rs.next()) {
				nb =  rs.getInt(1);
			}
			return nb>0;
		} catch (SQLException e) {
			error(IReplMonitor.THRST_PUBLISHER_ERROR,
					"Unable to count records in resynch queue", e, null);
			return false;
		} finally {
			if(db!=null)
				db.close();
		}
	}
	


	/**
	 * Acquire Lock for the target
	 * 
	 * @return true: Lock successful false: Unable to acquire lock
	 */
	private boolean lockTarget(ConfigDB ptheDb, String targetName) {
		if(debugLocks) {
			Log.log(this, "Server "+serverName+" asking for Lock on target "+targetName, 1, 16);
		}
		// The lock is a TargetLocks row. A failed insert is treated as the lock being held
		// elsewhere.
		String theIns = "INSERT INTO TargetLocks (target, server, expiration) VALUES (?, ?, ?)";
		int nb = 0;
		int errs = 0;
		Date currentDate = new Date();
		while (true) {
			try {
				// Expiration is the start of the attempt plus operInterval, for example 10 s.
				// lockExpiration keeps the same value for scanQueue.
				Timestamp expPoint = new Timestamp(currentDate.getTime()+(operInterval * 1000));
				 lockExpiration = new Date(currentDate.getTime()+(operInterval * 1000));
				nb = ptheDb.executeUpdate(theIns, new Object[] {
						targetName, serverName, expPoint });
			} catch (SQLException e) {
				try {
					// release the lock just in case it has not been
					// released due to some error
					String theDel = "DELETE FROM TargetLocks WHERE target = ? AND  server = ? AND expiration < ?";
					Timestamp now = new Timestamp(currentDate.getTime());
					int deleted = ptheDb.executeUpdate(theDel, new Object[] {
							targetName, serverName, now });
					if (deleted == 0) {
						if(debugLocks) {
							Log.log(this, "Server "+serverName+" failed to get Lock on target "+targetName, 1, 16);
						}
						return false;
					}
				} catch (SQLException ee) {
					error(IReplMonitor.THRST_PUBLISHER_ERROR,
							"Unable to release expired lock on replication queue",
							ee, null);
				}
			}
			// At most two insert attempts are made. For example, a first insert fails, one stale
			// row is deleted, and the second insert gives nb = 1.
			errs++;
			if (errs >= 2 || nb>0)
				break;
		}
		
		if(debugLocks) {
			if(nb == 1) {
				Log.log(this, "Server "+serverName+" gets Lock on target "+targetName, 1, 16);
			} else {
				Log.log(this, "Server "+serverName+" failed to get Lock on target "+targetName, 1, 16);
		
			}
		}
		return nb == 1;
	}
	private void relTarget(ConfigDB ptheDb, String targetName) {
		// Deletes only rows held by this server, so it never frees another server's lock.
		String theDel = "DELETE FROM TargetLocks WHERE target = ? AND server = ?";
		try {
			ptheDb.executeUpdate(theDel, new Object[] { targetName, serverName });
			if(debugLocks) {
				Log.log(this, "Server "+serverName+" releases Lock on target "+targetName, 1, 16);
			}
		} catch (SQLException e) {
			error(IReplMonitor.THRST_PUBLISHER_ERROR,
					"Unable to release lock on replication queue", e, null);
		}
	}


	private String getServerName() {
		return PropertiesManager.getInstance().getProperty("server.name");
	}

	private static String sqlLiteral(String value) {
		// Doubles single quotes and wraps the value in quotes. For example, a'b becomes 'a''b',
		// and null becomes ''.
		return "'" + (value == null ? "" : value.replace("'", "''")) + "'";
	}
	
	/**
	 * Reads MIN or MAX of seq from the queue chosen by the resync bit. An empty queue gives SQL
	 * NULL, which getInt reads as 0, so the result stays -1.
	 */
	public int getReplSequence(boolean minimum) {
		int ret = -1;
		String theQueue = ((status & IReplMonitor.THRST_RESYNC) == 0) ? QUEUE_TABLE : RESYNC_QUEUE_TABLE;
		String funct = minimum ? "min" : "max";
		String theQuery = "SELECT " + funct + "(seq) "
			+ " FROM " + theQueue
			+ " WHERE target = " + sqlLiteral(targetName);
		ConfigDB db = new ConfigDB();
		try {
			ResultSet rs = db.executeQuery(theQuery);
			if (rs.next()) {
				int tmp = rs.getInt(1);
				if(tmp >0) ret = tmp;
			}
			
		} catch (SQLException e) {
			error(IReplMonitor.THRST_PUBLISHER_ERROR,
					"Unable to access records in replication queue", e, null);
		} finally {
			db.close();
		}
		return ret;
	}
}
