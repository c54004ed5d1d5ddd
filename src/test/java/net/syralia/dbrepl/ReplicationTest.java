/*
 * Runs replication from the publisher, in this JVM, to the subscriber in its own process, through
 * the ReplMonitor singleton and the Quartz scheduler. Tests define targets, queue requests as
 * ReplQueue rows and run a target's job directly with executeTarget. They then check the
 * subscriber's tables and the publisher's records in ReplTargets: status bits, error message,
 * counters and trigger intervals. The static helpers here also serve MonitorTest, and each test
 * uses target and table names of its own because the databases outlive each test.
 */
package net.syralia.dbrepl;

import static net.syralia.dbrepl.Servers.*;
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Iterator;

import org.junit.BeforeClass;
import org.junit.Test;
import org.quartz.Scheduler;
import org.quartz.SimpleTrigger;
import org.quartz.impl.StdSchedulerFactory;

/**
 * Replication from the publisher (this JVM) to the subscriber host.
 */
public class ReplicationTest {

    /**
     * Port 1 on localhost, where no listener is expected, so sends to this URL end in a
     * communication error.
     */
    static final String DEAD_URL = "https://localhost:1/sda/servlet/ApiHandler";
    static ReplMonitor monitor;
    static Scheduler scheduler;

    @BeforeClass
    public static void startServers() throws Exception {
        start();
        // Both are set once here and shared by all tests of the JVM.
        monitor = ReplMonitor.getInstance();
        scheduler = StdSchedulerFactory.getDefaultScheduler();
    }

    static String schema(String entity) {
        // A schema request (opcode 7) for an entity in ism "net" with one attribute, color, which
        // is also indexed.
        return "<entity>" + entity + "</entity><ism>net</ism><singleAttrs><a>color</a></singleAttrs><indexes><a>color</a></indexes>";
    }

    static String row(String table, String id, String color) {
        // An opcode 1 row payload that sets color for the row with this id.
        return "<table>" + table + "</table><id>" + id + "</id><values><color>" + color + "</color></values>";
    }

    static int queued(String target) throws Exception {
        // The target name is spliced into the SQL, so it must not contain a quote.
        return Integer.parseInt(value(pubDb, "SELECT count(*) FROM ReplQueue WHERE target = '" + target + "'"));
    }

    static int status(String target) throws Exception {
        // status is a bit mask, so tests test one flag with &. A target with no row gives null
        // here, and parseInt throws.
        return Integer.parseInt(value(pubDb, "SELECT status FROM ReplTargets WHERE name = '" + target + "'"));
    }

    static long interval(String target) throws Exception {
        // The target's trigger is named "trTarget" plus its name in group Replication. The value
        // is in milliseconds, and a missing trigger throws.
        return ((SimpleTrigger) scheduler.getTrigger("trTarget" + target, "Replication")).getRepeatInterval();
    }

    @Test
    public void targetsAreFoundMovedAndRemoved() throws Exception {
        sql(pubDb, "INSERT INTO ReplTarget VALUES ('find1', 'find1', '" + subUrl + "'), ('find2', 'find2', '" + DEAD_URL + "')");
        monitor.execute();
        ArrayList names = iterate(monitor);
        assertTrue(names.contains("find1") && names.contains("find2"));
        // The monitor run created the target's row in ReplTargets and its trigger, even though
        // find2 is unreachable.
        assertEquals("find2", value(pubDb, "SELECT name FROM ReplTargets WHERE name = 'find2'"));
        assertNotNull(scheduler.getTrigger("trTargetfind2", "Replication"));

        // a new URL: the queue goes there
        queue("find2", 7, schema("Moved"));
        queue("find2", 1, row("Moved", "m1", "red"));
        // The requests wait in the queue; once the URL changes and the monitor runs again, the
        // next run sends them to the subscriber.
        sql(pubDb, "UPDATE ReplTarget SET TargetURL = '" + subUrl + "' WHERE id = 'find2'");
        monitor.execute();
        monitor.executeTarget("find2");
        assertEquals("red", value(subDb, "SELECT color FROM Moved WHERE id = 'm1'"));

        // removed from the definition: not run any more, its row gone
        sql(pubDb, "DELETE FROM ReplTarget WHERE id = 'find2'");
        monitor.execute();
        assertFalse(iterate(monitor).contains("find2"));
        assertNull(value(pubDb, "SELECT name FROM ReplTargets WHERE name = 'find2'"));
        assertNull(scheduler.getTrigger("trTargetfind2", "Replication"));
    }

    static ArrayList iterate(ReplMonitor m) {
        // The targets are copied into a list so that tests can use contains on them.
        ArrayList list = new ArrayList();
        for (Iterator it = m.getReplicationTargets(); it.hasNext(); ) {
            list.add(it.next());
        }
        return list;
    }

    @Test
    public void queueIsShippedInBatchesAndErrorsAreKept() throws Exception {
        defineTarget("ship", subUrl);
        // A batch size of 2 splits the four requests into [schema, s1] and [99, s2].
        ReplTarget.setRequestQSize(2);
        try {
            queue("ship", 7, schema("Ship"));
            queue("ship", 1, row("Ship", "s1", "red"));
            // Opcode 99 is one the subscriber rejects, so the second batch fails as a whole, and
            // its valid row s2 is not applied.
            queue("ship", 99, "");
            queue("ship", 1, row("Ship", "s2", "bl\u00e9"));
            monitor.executeTarget("ship");
            // the first batch went, the second was rejected whole
            assertEquals("red", value(subDb, "SELECT color FROM Ship WHERE id = 's1'"));
            assertNull(value(subDb, "SELECT color FROM Ship WHERE id = 's2'"));
            assertEquals(2, queued("ship"));
            assertEquals(IReplMonitor.THRST_TARGET_ERROR, status("ship") & IReplMonitor.THRST_TARGET_ERROR);
            assertEquals("Unrecognized opcode value 99 in remote db request",
                    value(pubDb, "SELECT errorMsg FROM ReplTargets WHERE name = 'ship'"));
            // After the error the target follows errqueue (3600 s) instead of the queue interval.
            assertEquals(3600 * 1000, interval("ship"));

            // the cause gone, the next run (a forced scan) ships the rest and clears the error
            sql(pubDb, "DELETE FROM ReplQueue WHERE opcode = 99");
            // scanQueue returns before the run ends, so the test polls until the queue is empty
            // and the status is exactly ACTIVE again.
            monitor.scanQueue("ship");
            waitFor(() -> queued("ship") == 0 && status("ship") == IReplMonitor.THRST_ACTIVE);
            assertEquals("bl\u00e9", value(subDb, "SELECT color FROM Ship WHERE id = 's2'"));
            assertEquals(3000 * 1000, interval("ship"));
            // Three requests were applied in all: the schema, s1 and s2. lastDMS holds the
            // publisher's server.name.
            assertEquals("3", value(pubDb, "SELECT updates FROM ReplTargets WHERE name = 'ship'"));
            assertEquals("publisher", value(pubDb, "SELECT lastDMS FROM ReplTargets WHERE name = 'ship'"));
            assertNotNull(value(pubDb, "SELECT lastReplication FROM ReplTargets WHERE name = 'ship'"));
        } finally {
            // 100 is the size that the other tests expect.
            ReplTarget.setRequestQSize(100);
        }
    }

    @Test
    public void unreachableSubscriberIsACommunicationError() throws Exception {
        defineTarget("down", DEAD_URL);
        queue("down", 11, "<table>Nothing</table>");
        monitor.executeTarget("down");
        assertEquals(IReplMonitor.THRST_COMM_ERROR, status("down") & IReplMonitor.THRST_COMM_ERROR);
        assertEquals("Communication Error", value(pubDb, "SELECT errorMsg FROM ReplTargets WHERE name = 'down'"));
        // The unsent request stays in the queue for a later run.
        assertEquals(1, queued("down"));
    }

    @Test
    public void lockedTargetIsNotRun() throws Exception {
        defineTarget("locked", subUrl);
        queue("locked", 7, schema("Locked"));
        // A lock held by another owner that expires in an hour makes the run leave the queue
        // alone. Once the lock is deleted, the next run ships the queue and leaves no lock row
        // behind.
        sql(pubDb, "INSERT INTO TargetLocks VALUES ('locked', 'other', DATEADD(HOUR, 1, CURRENT_TIMESTAMP))");
        monitor.executeTarget("locked");
        assertEquals(1, queued("locked"));
        sql(pubDb, "DELETE FROM TargetLocks WHERE target = 'locked'");
        monitor.executeTarget("locked");
        assertEquals(0, queued("locked"));
        assertNull(value(pubDb, "SELECT target FROM TargetLocks"));
    }

    @Test
    public void resyncCopiesReplicatedEntities() throws Exception {
        defineTarget("res", subUrl);
        queue("res", 7, schema("Res"));
        queue("res", 1, row("Res", "stale", "grey"));
        // The first run creates Res on the subscriber with a stale row. Then the publisher gets
        // the entity's attribute and its own Res table with r1 and r2.
        monitor.executeTarget("res");
        sql(pubDb, "INSERT INTO CustomAttr VALUES ('net', 'Res', 'color', 'varchar', 1)",
                "CREATE TABLE Res (id VARCHAR(255) PRIMARY KEY, color VARCHAR(4000))",
                "INSERT INTO Res VALUES ('r1', 'a<b&c'), ('r2', NULL)");

        monitor.resyncTarget("res");
        waitFor(() -> "0".equals(value(pubDb, "SELECT count(*) FROM ResyncQueue"))
                && (status("res") & IReplMonitor.THRST_RESYNC) == 0);
        // Only r1 and r2 remain, so the resync also removed the stale row.
        assertEquals("r1,r2", value(subDb, "SELECT listagg(id, ',') WITHIN GROUP (ORDER BY id) FROM Res"));
        // Markup characters in a value arrive unchanged, and a NULL stays NULL.
        assertEquals("a<b&c", value(subDb, "SELECT color FROM Res WHERE id = 'r1'"));
        assertNull(value(subDb, "SELECT color FROM Res WHERE id = 'r2'"));

        // changes queued after the resync still arrive
        queue("res", 1, row("Res", "r3", "green"));
        monitor.executeTarget("res");
        assertEquals("green", value(subDb, "SELECT color FROM Res WHERE id = 'r3'"));

        // a resync that cannot be prepared (an entity without its table) releases the lock and connection
        int sessions = Integer.parseInt(value(pubDb, SESSIONS));
        // An entity with no table makes the resync fail while it is being prepared. The wait
        // expects the publisher error bit, no lock row, and no more sessions than before.
        sql(pubDb, "INSERT INTO CustomAttr VALUES ('net', 'Gone', 'color', 'varchar', 1)");
        try {
            monitor.resyncTarget("res");
            waitFor(() -> (status("res") & IReplMonitor.THRST_PUBLISHER_ERROR) != 0 && value(pubDb, "SELECT target FROM TargetLocks") == null
                    && Integer.parseInt(value(pubDb, SESSIONS)) <= sessions);
        } finally {
            // The entity row is removed so that later resyncs are not affected by it.
            sql(pubDb, "DELETE FROM CustomAttr WHERE entity = 'Gone'");
        }
    }
}
