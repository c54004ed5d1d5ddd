package net.syralia.dbrepl;

import net.syralia.util.log.Log;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.StatefulJob;

/********************************************************************
* This is an instance of runnable started by a quartz job
* It simply execute the execute method of the Replication monitor
*********************************************************************/
public class ReplMonitorJob implements Job,StatefulJob {
	 
	/**
	 * Empty constructor for job initilization
	 * <p>
	 * Quartz requires a public empty constructor so that the
	 * scheduler can instantiate the class whenever it needs.
	 */
	public ReplMonitorJob() {
	}
 
 	/**
 	 * <p>
 	 * Called by the <code>{@link org.quartz.Scheduler}</code> when a
 	 * <code>{@link org.quartz.Trigger}</code> fires that is associated with
 	 * the <code>Job</code>.
 	 * </p>
 	 * 
 	 * @param context
 	 */
 	public void execute(JobExecutionContext context)
 		throws JobExecutionException {
 
 		// Because this job is a StatefulJob, Quartz never runs two executions of it at the same
 		// time.
 		try {
 		  ReplMonitor.getInstance().execute();        
 		} catch (Exception e) {
 			// Every exception is logged and swallowed, so Quartz sees a normal completion and
 			// keeps firing the trigger.
 			Log.log(this, "Error in ReplMonitorJob: "+e.toString(), 4, 80);
 		}
 	}
 }
