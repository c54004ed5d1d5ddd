/*
 * Runs database replication as a single shared monitor: on a repeating Quartz job it reads which
 * custom entity and attributes hold the replication targets, parses that entity's XML into
 * ReplTarget objects, and reconciles them with the in-memory `targets` map. New targets are added
 * and resumed, targets whose URL changed are replaced and resumed, and targets no longer listed
 * are stopped, removed and deleted from the DB. Start and stop requests go out through the cluster
 * notifier as Notification objects, and `notify` schedules or unschedules the matching ReplTarget.
 * Query methods read per-target counters and status from the ReplTargets DB records, while control
 * methods act on the live ReplTarget objects held in `targets`.
 */
package net.syralia.dbrepl;

import java.io.Serializable;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import net.syralia.dp.api.Extension;
import net.syralia.dp.db.ClusterNotifier;
import net.syralia.dp.db.ConfigDB;
import net.syralia.dp.db.CustomEntityDB;
import net.syralia.dp.db.ReplTargets;
import net.syralia.util.db.Notifiable;
import net.syralia.util.db.Notifier;
import net.syralia.util.log.Log;

import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SimpleTrigger;
import org.quartz.impl.StdSchedulerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Class defining the replication monitor.  Responsible of being the singular point of entry for requests
 */
public class ReplMonitor implements IReplMonitor, Extension, Notifiable 
{

    /**
     * System property holding the target rescan period in seconds; `start` multiplies it by 1000
     * for the trigger, so the default of 600 gives a repeat of 600000 ms.
     */
    private static final String TARGET_SCAN_INTV = "server.dbrep.targets";
    private static final String TARGET_SCAN_INTV_DEF = "600";
    private static final int TARGET_COMPL_INTV = 1;
    private static final String DEVICE_TYPE = "unknown";
    private static final String APPL_NAME = "Replication Monitor";
    /**
     * Quartz job and trigger names, both registered in the "Replication" group; `start`,
     * `scanTargets` and the trigger definition must use the same pair.
     */
    private static final String JOB_MTR     =          "Monitor";
    private static final String TRIGGER_MTR =         "trMonitor";
    private static final String THREAD_NAME = "dbRepl_";

    /**
     * Live targets keyed by target name, holding ReplTarget objects; `execute` rebuilds it on each
     * scan and every control method looks names up here.
     */
    private HashMap targets  = null;
    /**
     * The ism, entity, name-attribute and URL-attribute names read from CustomAttr on the first
     * successful scan; a null `replIsm` makes `execute` read the configuration again on its next
     * run.
     */
    private String  replIsm  = null;
    private String  replEntity = null;
    private String  targetAttr = null;
    private String  targetURL  = null;
    private static ReplMonitor instance = null;

    private Scheduler scheduler = null;
    private Notifier notifier = null;
    /**
     * Read once when the instance is built; a non-numeric property value makes construction fail
     * with NumberFormatException.
     */
    private int scanIntv = Integer.parseInt(System.getProperty(TARGET_SCAN_INTV, TARGET_SCAN_INTV_DEF));

    //*------------------------------------------------------------------------------------------------
    private ReplMonitor() {
    //*------------------------------------------------------------------------------------------------
        try {
            // A scheduler that cannot be obtained is logged and rethrown unchecked, so
            // `getInstance` fails and no instance is stored.
            scheduler = new StdSchedulerFactory().getScheduler();
        } catch (Exception e) {
            String msg = "Unable to create ReplMonitor: " + e.toString();
            Log.log(this, msg, 4, 80);
            throw new RuntimeException(msg);
        }

        targets = new HashMap();
        notifier = ClusterNotifier.getInstance();
        // Registering with the cluster notifier lets `notify` receive the start and stop
        // Notifications sent by `stopTarget` and `resumeTarget`.
        notifier.register(this);
    }

    //*------------------------------------------------------------------------------------------------
    public static ReplMonitor getInstance() {
    //*------------------------------------------------------------------------------------------------
        if (instance == null) {
            // The instance is created lazily on the first call and reused by every later call.
            instance = new ReplMonitor();
        }
        return instance;
    }


    //==================================================================================================
    // Extension interface
    //==================================================================================================
    /**
     * {@inheritDoc}
     */
    //*------------------------------------------------------------------------------------------------
    public void start() {
    //*------------------------------------------------------------------------------------------------
        try {
            // Removing any existing trigger first lets `start` be called again, as
            // `setTargetScanInterval` does, to replace the schedule with a new interval.
            scheduler.unscheduleJob(TRIGGER_MTR, "Replication");
            JobDetail job = new JobDetail(JOB_MTR, "Replication", ReplMonitorJob.class);
            // The trigger fires now and then repeats without end every `scanIntv` seconds,
            // converted to milliseconds.
            SimpleTrigger trigger = new SimpleTrigger(
                    TRIGGER_MTR, "Replication",
                    JOB_MTR    , "Replication",
                    new Date()               , null,
                    SimpleTrigger.REPEAT_INDEFINITELY,
                    scanIntv * 1000);
            scheduler.scheduleJob(job, trigger);
            Log.log(this, "ReplicationMonitorJob scheduled. Interval = " + scanIntv + " seconds.", 2, 80);
        } catch (Exception e) {
            // Scheduling failures are only logged, so the monitor keeps running without periodic
            // target scans.
            Log.log(this, "Unable to start ReplMonitorJob: " + e.toString(), 4, 80);
        }
    }


    //==================================================================================================
    // Class Methods
    //==================================================================================================
    //*------------------------------------------------------------------------------------------------
    protected void execute() {
    //*------------------------------------------------------------------------------------------------
        String replSql   = "SELECT ism, entity, name FROM CustomAttr WHERE repType = 2 AND type !='_CORE'";
        // repType 2 rows name the entity and the attribute that holds target names; repType 4 rows
        // name the attribute that holds target URLs, and both must refer to the same ism and
        // entity.
        String targetSql = "SELECT ism, entity, name FROM CustomAttr WHERE repType = 4 AND type !='_CORE'";
        ConfigDB   configDb = null;
        CustomEntityDB dbEntity;

        try {
            configDb   = new ConfigDB();
            dbEntity = new CustomEntityDB();
            ReplTarget target;
            ReplTargets targetRecord;
            configDb.getConnection();

            // The configuration is read only while `replIsm` is null, so after one valid read
            // later scans skip both queries.
            if (replIsm == null) {
                ResultSet rs = configDb.executeQuery(replSql);
                if (rs.next()) {
                    replIsm    = rs.getString(1).trim();
                    replEntity = rs.getString(2).trim();
                    targetAttr = rs.getString(3).trim();
                    ResultSet rsT = configDb.executeQuery(targetSql);
                    if (rsT.next()) {
                        String ism    = rsT.getString(1).trim();
                        String entity = rsT.getString(2).trim();
                        targetURL  = rsT.getString(3).trim();
                        // A URL row pointing at a different ism or entity is rejected; clearing
                        // `replIsm` makes the next scan retry the configuration.
                        if (! ism.equals(replIsm) || ! entity.equals(replEntity)) {
                            Log.log(this, "Ill configured Replication Targets.\n"+
                                    " target ism = " + replIsm + ", entity = " + replEntity + "\n"+
                                    " URL ism = " + ism + ", entity = " + entity, 8, 80);
                            replIsm = null;
                            return;
                        }
                    } else {
                        Log.log(this, "Missing TargetURL attribute.", 8, 80);
                        replIsm = null;
                        return;
                    }
                } else {
                    // `replIsm` stays null here, so the rest of the scan is skipped and the
                    // configuration is queried again next time.
                    Log.log(this, "No Database Replication Configured.", 1, 80);
                }
            }
            configDb.close();

            if (replIsm != null) {
                // Loads the replication entity's XML and turns it into ReplTarget objects; only
                // entries that have a non-empty URL come back.
                Document targetDoc = dbEntity.getEntityXML(replEntity, replIsm);
                ArrayList newTargets = getTargets(targetDoc);

                // Collects every name present in this scan so that names which have disappeared
                // can be found afterwards.
                HashSet names = new HashSet();      // Names of all current targets
                for (int i = 0; i < newTargets.size(); i++) {
                    target = (ReplTarget)newTargets.get(i);
                    String nameTarget = target.getTargetName();
                    names.add(nameTarget);
                    // A name not yet in `targets` is new: it is added, given a DB status record if
                    // it has none, and resumed unless that record carries the STOPPED bit, so a
                    // stopped target stays stopped across scans.
                    if (! targets.containsKey(nameTarget)) {
                        Log.log(this, "new target " + nameTarget, 1, 80);
                        targets.put(nameTarget, target);
                        targetRecord = (ReplTargets)configDb.replTargets.get(nameTarget);
                        if (targetRecord == null) {
                            targetRecord = new ReplTargets(nameTarget);
                            configDb.replTargets.add(targetRecord, false);
                        }
                        if ((targetRecord.getStatus() & THRST_STOPPED) == 0) {
                            resumeTarget(nameTarget);
                        }
                    } else {
                        ReplTarget oldTarget = (ReplTarget)targets.get(nameTarget);
                        // For a known name only a URL change counts; the new object replaces the
                        // old one and `resumeTarget` sends the new URL out in its Notification.
                        if (! oldTarget.getTargetURL().equals(target.getTargetURL())) {
                            Log.log(this, "new URL for target " + nameTarget + 
                                    ", old URL = " + oldTarget.getTargetURL() + ", new URL = " + target.getTargetURL(),
                                    1, 80);
                            targets.remove(nameTarget);
                            targets.put(nameTarget, target);
                            resumeTarget(nameTarget);
                        }
                    }
                }

                // recognize named targets no longer in document
                Set extra = new HashSet(targets.keySet());
                extra.removeAll(names);
                if (extra.size() > 0) {
                    for (Iterator iter = extra.iterator(); iter.hasNext(); ) {
                        String name = (String)iter.next();
                        Log.log(this, "removing target " + name, 1, 80);

                        // ensure all threads are shutdown
                        stopTarget(name);
                        targets.remove(name);

                        // remove target info from DB
                        targetRecord = new ReplTargets(name);
                        configDb.replTargets.delete(targetRecord);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure during a scan is logged and the scan ends; targets already changed in
            // this run keep their changes.
            Log.log(this, "Unable to read list of targets.\n" + e.toString(), 8, 80);
        } finally {
            if (configDb != null)
                configDb.close();
            configDb = null;
            dbEntity = null;
        }
    }


    //==================================================================================================
    // Interface methods
    //==================================================================================================
    /**
     * {@inheritDoc}
     */
    //*------------------------------------------------------------------------------------------------
    public void setOperationScanInterval(int intv) {
    //*------------------------------------------------------------------------------------------------
        ReplTarget.setOperationScanInterval(intv);
        // The static interval is changed first, and then each live target is rescheduled so that
        // it takes up the new value.
        for (Iterator it = targets.values().iterator(); it.hasNext(); ) {
            ((ReplTarget)it.next()).rescheduleTarget();
        }
    }

    /**
     * {@inheritDoc}
     */
    //*------------------------------------------------------------------------------------------------
    public void setErrorScanInterval(int intv) {
    //*------------------------------------------------------------------------------------------------
        ReplTarget.setErrorScanInterval(intv);
        for (Iterator it = targets.values().iterator(); it.hasNext(); ) {
            ((ReplTarget)it.next()).rescheduleTarget();
        }
    }


    /**
     * {@inheritDoc}
     */
    //*------------------------------------------------------------------------------------------------
    public void setTargetScanInterval(int intv) {
    //*------------------------------------------------------------------------------------------------
        scanIntv = intv;
        // Restarting replaces the trigger, so the new interval takes effect from now.
        start();
    }

    /**
     * {@inheritDoc}
     */
    //*------------------------------------------------------------------------------------------------
    public int getTargetScanInterval() {
    //*------------------------------------------------------------------------------------------------
        return scanIntv;
    }

    //*------------------------------------------------------------------------------------------------
    private ArrayList getTargets(Document doc) {
    //*------------------------------------------------------------------------------------------------
        ArrayList targs = new ArrayList();
        Element root = doc.getDocumentElement();
        // Each element named by the configured target attribute gives one target name, and its URL
        // comes from a sibling element named by the URL attribute.
        NodeList nl = root.getElementsByTagName(targetAttr);
        for (int i = 0; i < nl.getLength(); i++) {
            Node nTarg = nl.item(i);
            String targName = getElementText(nTarg);
            Node nURL = getSibling(nTarg, targetURL);
            // A missing or empty URL drops the entry, so a target with no URL is treated as absent
            // and will be removed by `execute` if it was known before.
            String url = (nURL == null) ? null : getElementText(nURL);
            if (url != null && ! url.equals("")) {
                targs.add(new ReplTarget(targName, url));
            }
        }
        return targs;
    }

    //*-------------------------------------------------------
    protected String getElementText(Node n) {
    //*-------------------------------------------------------
        for (Node node = n.getFirstChild(); node != null; node = node.getNextSibling()) {
            // Returns the value of the first Text child only, or null when the node has no text
            // child; a DOM CDATASection counts because it extends Text.
            if (node instanceof Text) {
                return node.getNodeValue();
            }
        }
        return null;
    }

    //*-------------------------------------------------------------------------------
    protected Node getSibling(Node node, String name) {
    //*-------------------------------------------------------------------------------
        for (Node n = node.getParentNode().getFirstChild(); n != null; n = n.getNextSibling()) {
            // Searches all children of the parent, the node itself included, and returns the first
            // element whose name matches, or null if there is none.
            if (n instanceof Element) {
                if (n.getNodeName().equals(name)) {
                    return n;
                }
            }
        }
        return null;
    }


    //*------------------------------------------------------------------------------------------------
    @Override
    public synchronized void scanTargets() {
    //*------------------------------------------------------------------------------------------------
        try {
            // Fires the Monitor job once straight away, in addition to its regular interval.
            scheduler.triggerJob(JOB_MTR, "Replication");
        } catch (Exception e) {
            Log.log(this, "Unable to scan Tergets: " + e.toString(), 4, 80);
        }
    }

    /**
     * {@inheritDoc}
     */
    //*------------------------------------------------------------------------------------------------
    @Override
    public Iterator getReplicationTargets() {
    //*------------------------------------------------------------------------------------------------
        return (new HashSet(targets.keySet())).iterator();
    }

    /**
     * {@inheritDoc}
     */
    //*------------------------------------------------------------------------------------------------
    @Override
    public void scanQueue(String target) {
    //*------------------------------------------------------------------------------------------------
        ReplTarget targ = getTarget(target);
        // `getTarget` throws IllegalArgumentException for an unknown name, so such a call ends
        // there.
        if (targ != null) {
            targ.scanNow();
        }
    }

    //*------------------------------------------------------------------------------------------------
    protected void executeTarget(String target) {
    //*------------------------------------------------------------------------------------------------
        ReplTarget targ = getTarget(target);
        if (targ != null) {
            targ.execute();
        }
    }

    //==================================================================================================
    // Query interface
    //==================================================================================================
    /**
     * {@inheritDoc}
     */
    //*------------------------------------------------------------------------------------------------
    @Override
    public int getNbCompletedRequests(String target) {
    //*------------------------------------------------------------------------------------------------
        ConfigDB db = new ConfigDB();
        // Each query opens a fresh ConfigDB and reads the target's persisted record; a name with
        // no record gives the default (0, null, THRST_NONE or ACT_NONE).
        ReplTargets targ = (ReplTargets)db.replTargets.get(target);
        int upd = 0;
        if (targ != null) {
            upd = targ.getUpdates();
        }

        return upd;
    }

    /**
     * {@inheritDoc}
     */
    //*------------------------------------------------------------------------------------------------
    @Override
    public int getNbLastCompletedRequests(String target) {
    //*------------------------------------------------------------------------------------------------
        ConfigDB db = new ConfigDB();
        ReplTargets targ = (ReplTargets)db.replTargets.get(target);
        int upd = 0;
        if (targ != null) {
            upd = targ.getUpdatesSinceErr();
        }

        return upd;
    }

    /**
     * {@inheritDoc}
     */
    //*------------------------------------------------------------------------------------------------
    @Override
    public ReplError getLastError(String target) {
    //*------------------------------------------------------------------------------------------------
        ConfigDB db = new ConfigDB();
        ReplTargets targ = (ReplTargets)db.replTargets.get(target);
        ReplError err = null;
        // An error is reported only when the record has an error time set; otherwise the result is
        // null.
        if (targ != null && targ.getErrorTime() != null) {
            err = new ReplError(targ.getErrorHttp(), targ.getErrorReas(), targ.getErrorMsg(), targ.getErrorDet(), targ.getErrorTime(), targ.getErrorDMS());
        }

        return err;
    }

    /**
     * {@inheritDoc}
     */
    //*------------------------------------------------------------------------------------------------
    @Override
    public int getStatus(String target) {
    //*------------------------------------------------------------------------------------------------
        ConfigDB db = new ConfigDB();
        ReplTargets targ = (ReplTargets)db.replTargets.get(target);
        int sta = THRST_NONE;
        if (targ != null) {
            sta = targ.getStatus();
        }
        return sta;
    }

    /**
     * {@inheritDoc}
     */
    //*------------------------------------------------------------------------------------------------
    @Override
    public int getActivity(String target) {
    //*------------------------------------------------------------------------------------------------
        ConfigDB db = new ConfigDB();
        ReplTargets targ = (ReplTargets)db.replTargets.get(target);
        int sta = ACT_NONE;
        if (targ != null) {
            sta = targ.getActivity();
        }

        return sta;
    }

    /**
     * {@inheritDoc}
     */
    //*------------------------------------------------------------------------------------------------
    @Override
    public Date getLastReplication(String target) {
    //*------------------------------------------------------------------------------------------------
        ConfigDB db = new ConfigDB();
        ReplTargets targ = (ReplTargets)db.replTargets.get(target);
        Date dt = null;
        if (targ != null) {
            dt = targ.getLastReplication();
        }
        return dt;
    }

    /**
     * {@inheritDoc}
     */
    //*------------------------------------------------------------------------------------------------
    @Override
    public String getLastServer(String target) {
    //*------------------------------------------------------------------------------------------------
        ConfigDB db = new ConfigDB();
        ReplTargets targ = (ReplTargets)db.replTargets.get(target);
        String server = null;
        if (targ != null) {
            server = targ.getLastDMS();
        }

        return server;
    }

    /**
     * {@inheritDoc}
     */
    //*------------------------------------------------------------------------------------------------
    @Override
    public int getMinorStatus(String target) {
    //*------------------------------------------------------------------------------------------------
        return getTarget(target).getMinorStatus();
    }

    //===================================================================================================
    // Resource management
    /**
     * {@inheritDoc}
     */
    //*------------------------------------------------------------------------------------------------
    @Override
    public void stopTarget(String target) {
    //*------------------------------------------------------------------------------------------------
        ConfigDB db = new ConfigDB();
        ReplTargets targ = (ReplTargets)db.replTargets.get(target);
        if (targ != null) {
            // The stored status is replaced by STOPPED alone, dropping every other bit; the
            // notification is sent even when no DB record exists.
            targ.setStatus(THRST_STOPPED);
            db.replTargets.update(targ);
        }
        Notification notif = new Notification(target, THRST_STOPPED, null);
        notifier.notifyAll(getId(), notif);
    }

    /**
     * {@inheritDoc}
     */
    //*------------------------------------------------------------------------------------------------
    @Override
    public void resumeTarget(String target) {
    //*------------------------------------------------------------------------------------------------
        ConfigDB db = new ConfigDB();
        ReplTargets targ = (ReplTargets)db.replTargets.get(target);
        if (targ != null) {
            // Only the STOPPED bit is cleared and other bits are kept; if STOPPED was the only bit
            // set, the result is zero and is replaced by THRST_ACTIVE.
            int newStatus = targ.getStatus() & ~THRST_STOPPED;
            if (newStatus == 0) {
                newStatus = THRST_ACTIVE;
            }
            targ.setStatus(newStatus);
            db.replTargets.update(targ);
        }
        ReplTarget tar = getTarget(target);
        // The ACTIVE notification carries the current URL, which `notify` applies to the target
        // before scheduling it, so a URL change reaches its receivers.
        Notification notif = new Notification(target, THRST_ACTIVE, tar.getTargetURL());
        notifier.notifyAll(getId(), notif);
    }

    /**
     * {@inheritDoc}
     */
    //*------------------------------------------------------------------------------------------------
    @Override
    public void resyncTarget(String target) {
    //*------------------------------------------------------------------------------------------------
        getTarget(target).resyncTarget();
    }

    //*------------------------------------------------------------------------------------------------
    @Override
    public synchronized boolean replicateTargetWait(String targetURL) {
    //*------------------------------------------------------------------------------------------------
        ReplTarget target = null;
        // Matches by exact URL string; a URL that no live target uses returns true at once without
        // waiting.
        for (Iterator it = targets.values().iterator(); it.hasNext(); ) {
            ReplTarget targ = (ReplTarget)it.next();
            if (targ.getTargetURL().equals(targetURL)) {
                target = targ;
                break;
            }
        }
        if (target == null) {
            // target not known, proceed
            return true;
        }

        boolean returnVal = true;
        // The highest sequence queued when the call begins; -1 skips the wait, and otherwise an
        // immediate scan is requested before polling.
        int maxSeq = target.getReplSequence(false);            // on entry max seq to upload
        int minSeq = 0;
        int status = 0;
        if (maxSeq != -1) {
            target.scanNow();
            do {
                try {
                    // Runs on the monitor's lock because the method is synchronized; `wait`
                    // releases that lock during each one-second pause, and an interrupt just
                    // starts the next check.
                    wait(1000);
                } catch (InterruptedException e) {
                    // ok, do nothing
                }
                minSeq = target.getReplSequence(true);
                status = target.getStatus();
                // Any publisher, communication or target error bit ends the wait with false.
                if ((status & THRST_PUBLISHER_ERROR) != 0 || (status & THRST_COMM_ERROR) != 0 || (status & THRST_TARGET_ERROR) != 0) {
                    returnVal = false;
                }
            } while (returnVal && minSeq != -1 && minSeq <= maxSeq);
        }

        return returnVal;
    }


    //*------------------------------------------------------------------------------------------------
    private ReplTarget getTarget(String name) {
    //*------------------------------------------------------------------------------------------------
        ReplTarget targ = (ReplTarget)targets.get(name);
        // Unknown names raise IllegalArgumentException, so callers never get null back from here.
        if (targ == null) {
            throw new IllegalArgumentException("Unknown target " + name);
        }
        return targ;
    }


    //*------------------------------------------------------------------------------------------------
    // Notifiable methods
    //*------------------------------------------------------------------------------------------------
    /**
     * {@inheritDoc}
     */
    //*------------------------------------------------------------------------------------------------
    public String getId() {
    //*------------------------------------------------------------------------------------------------
        // !!!!!!! Matching name of class within package !!!!!!!!!
        return "net.syralia.dbrepl.ReplMonitor";
    }

    /**
     * {@inheritDoc}
     */
    //*------------------------------------------------------------------------------------------------
    public void notify(Serializable parm) {
    //*------------------------------------------------------------------------------------------------
        Notification notif = (Notification)parm;
        // Names not present in `targets` raise IllegalArgumentException here.
        ReplTarget target = getTarget(notif.targetName);
        if (target == null) {
            Log.log(this, "Unable to find Notification target: " + notif.targetName, 4, 16);
        }

        switch (notif.status) {
        // ACTIVE sets the URL carried by the notification and schedules the target; STOPPED
        // unschedules it; any other status is only logged.
        case THRST_ACTIVE :
            target.setTargetURL(notif.url);
            target.scheduleTarget();
            break;

        case THRST_STOPPED :
            target.unScheduleTarget();
            break;

        default :
            Log.log(this, "Unable to process Notification: status = " + notif.status, 4, 16);
        }

    }
}
