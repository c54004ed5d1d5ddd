/*
 * Runs as the Quartz job fired by each target's trigger. It reads the target name stored under the
 * "Target" job data key and passes it to ReplMonitor.executeTarget, and any exception is printed
 * and logged rather than rethrown.
 */
package net.syralia.dbrepl;

import net.syralia.util.log.Log;

import org.quartz.Job;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.StatefulJob;

public class ReplTargetJob  implements Job, StatefulJob {
	protected static final String TARGET="Target";

    // Job implementation	
	public void execute(JobExecutionContext ctx)
    throws JobExecutionException {
		try {
		JobDetail jd = ctx.getJobDetail();
		String targetName = jd.getJobDataMap().getString(TARGET);
		// find the target and execute it
		ReplMonitor.getInstance().executeTarget(targetName);
		} catch(Exception e) {
			e.printStackTrace();
			Log.log(this, "Error in ReplTargetJob: "+e.toString(), 4, 80);
		}
	}

}
