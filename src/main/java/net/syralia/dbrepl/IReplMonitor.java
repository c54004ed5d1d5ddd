package net.syralia.dbrepl;

import java.util.Date;
import java.util.Iterator;

/**
 * Monitoring and control of replication targets. Every per-target method takes the target name as
 * its key.
 */
public interface IReplMonitor {

    // Activity states
    public static final int ACT_REPL = 1;
    public static final int ACT_SYNCH = 2;
    public static final int ACT_NONE = 3;
    
    // Thread status
    public static final int THRST_NONE = 0;
    public static final int THRST_INITIALIZING = 1;
    public static final int THRST_ACTIVE = 2;
    /**
     * Each nonzero thread status is a distinct bit (1, 2, 4, 8, 16, 32, 64), and THRST_NONE is 0.
     */
    public static final int THRST_COMM_ERROR = 4;
    public static final int THRST_TARGET_ERROR = 8;
    public static final int THRST_PUBLISHER_ERROR = 16;
    public static final int THRST_STOPPED = 32;
    public static final int THRST_RESYNC = 64;
    
    // Replication sub-states
    public static final int RT_INITIALIZING = 100;
    public static final int RT_READING_DB_QUEUE = 101;
    public static final int RT_WAITING_TARGET = 102;
    public static final int RT_REMOVING_FROM_DB_QUEUE = 103;
    public static final int RT_SLEEPING = 104;
    
    // Registry name
    public static final String REG_NAME = "ReplMonitor";
    
    // Scan existing replication targets
    public void scanTargets();
    
    // Get replication targets status
    public Iterator getReplicationTargets();

    // Scan all request in the queue for the specified target
    public void scanQueue(String targetName);

    // Get a target's number of completed requests
    public int getNbCompletedRequests(String targetName);
    
    // Get the number of last completed requests for specified target
    public int getNbLastCompletedRequests(String targetName);
    
    // Get the last error records for this target
    public ReplError getLastError(String targetName);

    // Get the target's status
    public int getStatus(String targetName);

    // Get the target's activity
    public int getActivity(String targetName);
    
    // Get last replication time
    public Date getLastReplication(String targetName);

    // Get last server contacted during last replication
    public String getLastServer(String targetName);
    
    // Get the target's minor status
    public int getMinorStatus(String targetName);

    // Stop a replication target
    public void stopTarget(String targetName);

    // Resume a previously stopped replication target
    public void resumeTarget(String targetName);

    // Resynchronize a replication target
    public void resyncTarget(String targetName);

    // Replicate and wait for result
    public boolean replicateTargetWait(String url);
    
}
