/*
 * Checks the replication monitor from three sides: the ReplMonitorClient command line, whose
 * output is cut from the captured console log; direct calls on the monitor singleton; and the
 * platform MBean server's dbrepl bean. It uses the servers, monitor and scheduler that
 * ReplicationTest sets up once per JVM. Targets are defined by inserting ReplTarget rows and
 * running the monitor, and requests are queued as ReplQueue rows. Each test uses target names of
 * its own because all tests share the same databases.
 */
package net.syralia.dbrepl;

import static net.syralia.dbrepl.ReplicationTest.*;
import static net.syralia.dbrepl.Servers.*;
import static org.junit.Assert.*;

import java.lang.management.ManagementFactory;

import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.BeforeClass;
import org.junit.Test;
import org.quartz.SimpleTrigger;

/**
 * ReplMonitorClient against the publisher, the IReplMonitor calls and the JMX bean.
 */
public class MonitorTest {

    /**
     * Goes through ReplicationTest so that its static monitor and scheduler, imported here, are
     * set even when this class runs alone.
     */
    @BeforeClass
    public static void startServers() throws Exception {
        ReplicationTest.startServers();
    }

    // What the client logs for these arguments
    private String client(String... args) throws Exception {
        // Only console output written after this offset is returned. Output that other threads
        // write while main runs lands in the slice too, so callers test with contains.
        int from = log().length();
        ReplMonitorClient.main(args);
        return log().substring(from);
    }

    /**
     * Starts at the header line for this target and stops at the next "Target: " or the end of the
     * text. The search from index 1 skips the block's own header, and the trailing newline keeps
     * "mon1" from matching a "mon10" header. If the target is absent, indexOf gives -1 and
     * substring throws.
     */
    private static String block(String status, String target) {
        String b = status.substring(status.indexOf("Target: " + target + "\n"));
        int next = b.indexOf("Target: ", 1);
        return next < 0 ? b : b.substring(0, next);
    }

    @Test
    public void serversStart() throws Exception {
        // The subscriber's output file and the publisher's console each show their handler
        // registration. The client called with no arguments prints its usage text.
        assertTrue(subLog().contains("Registered DAS replication handler."));
        assertTrue(log().contains("Registered DMS replication monitor handler."));
        assertTrue(log().contains("ReplicationMonitorJob scheduled."));
        assertTrue(client().contains("Arguments are"));
    }

    @Test
    public void statusShowsEachTarget() throws Exception {
        // mon1 is reachable and mon2 is not. Each gets one schema request (opcode 7) and one
        // direct run, which gives a clean block and an error block in one status report.
        defineTarget("mon1", subUrl);
        defineTarget("mon2", DEAD_URL);
        queue("mon1", 7, schema("Mon"));
        queue("mon2", 7, schema("Mon"));
        monitor.executeTarget("mon1");
        monitor.executeTarget("mon2");
        String status = client("-status");
        String mon1 = block(status, "mon1");
        assertTrue(mon1, mon1.contains("Status:                Active\n"));
        assertTrue(mon1, mon1.contains("Current activity:      Reading DB queue"));
        // (?s) lets the dots cross line ends; the scan time shows as two digits, two digits and a
        // four-digit year.
        assertTrue(mon1, mon1.matches("(?s).*Last scan for updates: \\d\\d/\\d\\d/\\d{4} .*"));
        assertTrue(mon1, mon1.contains("Nb. Synchronizations:  1\n"));
        assertFalse(mon1, mon1.contains("Last error"));
        String mon2 = block(status, "mon2");
        assertTrue(mon2, mon2.contains("Status:                Active, Communication error"));
        assertTrue(mon2, mon2.contains("Current activity:      Waiting for target response"));
        assertTrue(mon2, mon2.contains("Last scan for updates: ---"));
        assertTrue(mon2, mon2.contains("Message:    Communication Error"));
        assertTrue(mon2, mon2.contains("Nb. Synchronizations since last error: 0"));
    }

    @Test
    public void clientCommands() throws Exception {
        defineTarget("cmd", subUrl);
        queue("cmd", 7, schema("Cmd"));
        assertTrue(client("-forcescan", "cmd").contains("Initiated forced scan for targets: cmd"));
        // The forced scan runs apart from the client call, so the queue is polled until it drains.
        waitFor(() -> queued("cmd") == 0);

        sql(pubDb, "INSERT INTO ReplTarget VALUES ('scanned', 'scanned', '" + subUrl + "')");
        // The row is inserted without execute(); only the client's -scantargets and the monitor
        // run it sets off can make the target known.
        client("-scantargets");
        waitForMonitorJob();
        assertTrue(iterate(monitor).contains("scanned"));

        // resynch before the target's first run
        sql(pubDb, "INSERT INTO ReplTarget VALUES ('fresh', 'fresh', '" + subUrl + "')");
        // The monitor now knows "fresh", but its own job has not run yet.
        monitor.execute();
        assertTrue(client("-resynch", "fresh").contains("Initiated resynch for targets: fresh"));
        // A resync is done when the target's THRST_RESYNC bit is clear and the publisher's
        // ResyncQueue is empty.
        waitFor(() -> (status("fresh") & IReplMonitor.THRST_RESYNC) == 0 && "0".equals(value(pubDb, "SELECT count(*) FROM ResyncQueue")));

        String out = client("-resynch", "cmd", "nosuch");
        // A mix of known and unknown names gives one output that reports the unknown one as an
        // error and still starts the known one.
        assertTrue(out, out.contains("errmsg = Unable to start DB resynchronization on the unknown targets: nosuch\n"
                + "DB resynchronization started on the targets cmd"));
        waitFor(() -> (status("cmd") & IReplMonitor.THRST_RESYNC) == 0 && "0".equals(value(pubDb, "SELECT count(*) FROM ResyncQueue")));
        out = client("-forcescan", "nosuch");
        assertTrue(out, out.contains("errmsg = Unable to force scan for the unknown targets: nosuch"));
    }

    @Test
    public void stopResumeAndWait() throws Exception {
        // The "?wait" suffix gives this target a URL that no other target shares, because
        // replicateTargetWait finds the target by its URL.
        String url = subUrl + "?wait";
        defineTarget("wait", url);
        monitor.stopTarget("wait");
        assertEquals(IReplMonitor.THRST_STOPPED, status("wait") & IReplMonitor.THRST_STOPPED);
        // Stopping sets the STOPPED bit and removes the target's trigger; resuming clears the bit
        // and brings the trigger back.
        assertNull(scheduler.getTrigger("trTargetwait", "Replication"));
        monitor.resumeTarget("wait");
        assertEquals(0, status("wait") & IReplMonitor.THRST_STOPPED);
        assertNotNull(scheduler.getTrigger("trTargetwait", "Replication"));

        queue("wait", 7, schema("Waited"));
        queue("wait", 1, row("Waited", "w1", "red"));
        // replicateTargetWait ships the queue before it returns, so the queue count and the
        // subscriber row can be checked at once.
        assertTrue(monitor.replicateTargetWait(url));
        assertEquals(0, queued("wait"));
        assertEquals("red", value(subDb, "SELECT color FROM Waited"));

        defineTarget("waitdown", DEAD_URL + "?wait");
        queue("waitdown", 7, schema("Waited"));
        // With the subscriber unreachable, the same call returns false.
        assertFalse(monitor.replicateTargetWait(DEAD_URL + "?wait"));
    }

    @Test
    public void jmxBean() throws Exception {
        defineTarget("jmx", subUrl);
        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        ObjectName name = new ObjectName("net.syralia:type=Plugin,name=dbrepl");
        assertEquals(Boolean.TRUE, mbs.getAttribute(name, "Publisher"));
        // 3000 is the server.dbrep.queue value written into the publisher's server.properties.
        assertEquals(3000, mbs.getAttribute(name, "QScanInterval"));
        try {
            mbs.setAttribute(name, new Attribute("QScanInterval", 2500));
            // The bean takes seconds and the trigger holds milliseconds: 2500 becomes 2,500,000.
            assertEquals(2500 * 1000, interval("jmx"));
            defineTarget("jmxdown", DEAD_URL);
            queue("jmxdown", 7, schema("Jmx"));
            // The failed run puts jmxdown in error, so its trigger follows ErrorScanInterval: 1200
            // s becomes 1,200,000 ms.
            monitor.executeTarget("jmxdown");
            mbs.setAttribute(name, new Attribute("ErrorScanInterval", 1200));
            assertEquals(1200 * 1000, interval("jmxdown"));
            mbs.setAttribute(name, new Attribute("RequestQSize", 50));
            assertEquals(50, ReplTarget.getRequestQSize());
            mbs.setAttribute(name, new Attribute("TargetScanInterval", 1800));
            assertEquals(1800 * 1000, ((SimpleTrigger) scheduler.getTrigger("trMonitor", "Replication")).getRepeatInterval());
            mbs.invoke(name, "print", new Object[] { "qscan" }, new String[] { "java.lang.String" });
            assertTrue(log().contains("***** Q scan interval 2500"));
        } finally {
            // The restored values match the publisher's properties and the queue size that
            // ReplicationTest restores. Waiting for the monitor job afterwards keeps a run of it
            // from overlapping the next tests' execute() calls.
            mbs.setAttribute(name, new Attribute("QScanInterval", 3000));
            mbs.setAttribute(name, new Attribute("ErrorScanInterval", 3600));
            mbs.setAttribute(name, new Attribute("RequestQSize", 100));
            mbs.setAttribute(name, new Attribute("TargetScanInterval", 3600));
            waitForMonitorJob();
        }
    }
}
