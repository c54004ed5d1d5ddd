package net.syralia.dbrepl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.concurrent.Callable;

import net.syralia.dp.Host;

import org.h2.tools.Server;
import org.quartz.JobExecutionContext;
import org.quartz.Scheduler;
import org.quartz.Trigger;
import org.quartz.impl.StdSchedulerFactory;

/**
 * Test fixture: an H2 server, the subscriber host in a JVM of its own and the publisher
 * host in the tests' JVM (port 9443), started once for all tests. Intervals are long so
 * that the tests run the jobs themselves.
 */
class Servers {

    static String pubDb, subDb, subUrl;
    static final String SESSIONS = "SELECT count(*) FROM INFORMATION_SCHEMA.SESSIONS";
    static final ByteArrayOutputStream out = new ByteArrayOutputStream();
    static File subDir;
    /**
     * The flag is set before the servers are up, so a start that fails is not tried again.
     */
    private static boolean started = false;

    static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        started = true;
        // Each socket is closed before the port is used, so another process could take it in
        // between.
        int dbPort = freePort(), subPort = freePort();
        Server.createTcpServer("-tcpPort", "" + dbPort, "-ifNotExists").start();
        String db = "jdbc:h2:tcp://localhost:" + dbPort + "/mem:";
        // DB_CLOSE_DELAY=-1 keeps each in-memory database alive after its last connection closes;
        // sql() and value() open and close one on every call.
        String opts = ";DB_CLOSE_DELAY=-1;CASE_INSENSITIVE_IDENTIFIERS=TRUE";
        pubDb = db + "publisher" + opts;
        subDb = db + "subscriber" + opts;
        subUrl = "https://localhost:" + subPort + "/sda/servlet/ApiHandler";
        // One PKCS12 file is both key store and trust store, so each host trusts the other's
        // certificate.
        String ssl = "javax.net.ssl.keyStore=" + new File("stubs/localhost.p12").getAbsolutePath() + "\n"
                + "javax.net.ssl.keyStorePassword=changeit\njavax.net.ssl.trustStore=" 
                + new File("stubs/localhost.p12").getAbsolutePath() + "\njavax.net.ssl.trustStorePassword=changeit\n";

        subDir = Files.createTempDirectory("subscriber").toFile();
        write(new File(subDir, "server.properties"), "server.name=subscriber\nserver.port=" + subPort
                + "\nserver.dbrep.publisher=false\nserver.db.url=" + subDb + "\n" + ssl);
        // The subscriber runs as Host in a JVM of its own with the same class path; its output
        // goes to out.log, which subLog() reads.
        ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), Host.class.getName());
        pb.directory(subDir).redirectErrorStream(true).redirectOutput(new File(subDir, "out.log"));
        final Process sub = pb.start();
        Runtime.getRuntime().addShutdownHook(new Thread(sub::destroy));
        waitFor(() -> subLog().contains("Remote API listening"));

        File pubDir = Files.createTempDirectory("publisher").toFile();
        // Intervals in seconds (targets 3600, queue 3000, errqueue 3600), long enough that the
        // scheduler seldom runs the jobs during a test.
        write(new File(pubDir, "server.properties"), "server.name=publisher\nserver.port=9443\nserver.dbrep.publisher=true\n"
                + "server.db.url=" + pubDb + "\nserver.dbrep.targets=3600\nserver.dbrep.queue=3000\n"
                + "server.dbrep.errqueue=3600\n" + ssl);
        final PrintStream console = System.out;
        // Copies everything printed in this JVM to the console and to out, which log() reads;
        // scheduler threads print too, hence the lock.
        System.setOut(new PrintStream(new java.io.OutputStream() {
            public void write(int b) {
                console.write(b);
                synchronized (out) {
                    out.write(b);
                }
            }
        }, true));
        Host.start(new File(pubDir, "server.properties").getPath());
        waitFor(() -> log().contains("No Database Replication Configured."));
        waitForMonitorJob();
        // the target entity of all tests, its URL attribute entered after a scan: that scan
        // keeps no connection open, and the next ones check the configuration again
        sql(pubDb, "INSERT INTO CustomAttr VALUES ('repl', 'ReplTarget', 'TargetName', 'varchar', 2)");
        String sessions = value(pubDb, SESSIONS);
        ReplMonitor.getInstance().execute();
        // Checks that the scan reported the missing attribute and opened no session left open.
        if (!log().contains("Missing TargetURL attribute.") || !sessions.equals(value(pubDb, SESSIONS))) {
            throw new AssertionError("incomplete configuration not reported, or its connection left open");
        }
        sql(pubDb, "INSERT INTO CustomAttr VALUES ('repl', 'ReplTarget', 'TargetURL', 'varchar', 4)",
                "CREATE TABLE ReplTarget (id VARCHAR(255) PRIMARY KEY, TargetName VARCHAR(255), TargetURL VARCHAR(255))");
    }

    static String log() {
        synchronized (out) {
            return out.toString();
        }
    }

    static String subLog() throws Exception {
        return new String(Files.readAllBytes(new File(subDir, "out.log").toPath()));
    }

    // Defines target name at url on the publisher and has the monitor find it
    static void defineTarget(String name, String url) throws Exception {
        // The name serves as both id and TargetName.
        sql(pubDb, "INSERT INTO ReplTarget VALUES ('" + name + "', '" + name + "', '" + url + "')");
        ReplMonitor.getInstance().execute();
    }

    // Waits until the scheduler has run the monitor job for each of its triggers and none
    // of those runs goes on: a run of its own must not overlap the tests' execute() calls
    static void waitForMonitorJob() throws Exception {
        final Scheduler s = StdSchedulerFactory.getDefaultScheduler();
        waitFor(() -> {
            for (Object o : s.getCurrentlyExecutingJobs()) {
                if ("Monitor".equals(((JobExecutionContext) o).getJobDetail().getName())) {
                    return false;
                }
            }
            // fired, and not blocked: the job is stateful, so its triggers stay blocked while it runs
            for (Trigger t : s.getTriggersOfJob("Monitor", "Replication")) {
                if (t.getPreviousFireTime() == null || s.getTriggerState(t.getName(), t.getGroup()) == Trigger.STATE_BLOCKED) {
                    return false;
                }
            }
            return true;
        });
    }

    static void queue(String target, int opcode, String payload) throws Exception {
        // The payload goes between single quotes as it is, so it must contain none.
        sql(pubDb, "INSERT INTO ReplQueue (opcode, payload, target) VALUES (" + opcode + ", '" + payload + "', '" + target + "')");
    }

    static void sql(String url, String... statements) throws Exception {
        // Each call has its own connection, and each statement commits on its own.
        try (Connection c = DriverManager.getConnection(url); Statement st = c.createStatement()) {
            for (String s : statements) {
                st.execute(s);
            }
        }
    }

    // First column of the first row, as text (null when no row)
    static String value(String url, String query) throws Exception {
        try (Connection c = DriverManager.getConnection(url); Statement st = c.createStatement();
                ResultSet rs = st.executeQuery(query)) {
            return rs.next() ? rs.getString(1) : null;
        }
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Up to 300 tries 100 ms apart, about 30 s, then one final check.
        for (int i = 0; i < 300 && !condition.call(); i++) {
            Thread.sleep(100);
        }
        if (!condition.call()) {
            throw new AssertionError("timed out");
        }
    }

    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    private static void write(File f, String text) throws Exception {
        try (FileWriter w = new FileWriter(f)) {
            w.write(text);
        }
    }
}
