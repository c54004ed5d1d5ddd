// Stand-in for the server platform that hosts the plug-in: loads server.properties (and
// server.include.file) from the folder it starts in, creates the tables if they are missing,
// starts Quartz's default scheduler, the plug-in and the remote API on server.port.
package net.syralia.dp;

import net.syralia.appproto.RemoteApplicationProtocol;
import net.syralia.dbrepl.main.Plugin;
import net.syralia.dbrepl.main.Startup;
import net.syralia.dp.db.ConfigDB;
import net.syralia.util.PropertiesManager;

import org.quartz.impl.StdSchedulerFactory;

public class Host {

    public static void main(String[] args) throws Exception {
        start("server.properties");
    }

    public static void start(String propertiesFile) throws Exception {
        System.setProperty("org.quartz.scheduler.skipUpdateCheck", "true");
        PropertiesManager pm = PropertiesManager.getInstance();
        pm.loadProperties(propertiesFile);
        String include = pm.getProperty("server.include.file");
        if (include != null) {
            pm.loadProperties(include);
        }
        ConfigDB db = new ConfigDB();
        db.executeUpdate("RUNSCRIPT FROM 'classpath:/schema.sql'");
        db.close();
        StdSchedulerFactory.getDefaultScheduler().start();
        new Plugin("dbrepl");
        new Startup().start();
        RemoteApplicationProtocol.getInstance().listen(pm.getNumericProperty("server.port", 9443));
    }
}
