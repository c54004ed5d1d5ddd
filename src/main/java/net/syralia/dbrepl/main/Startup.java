/*
 * Starts the database replicator in one of two roles, chosen by the publisher property. A
 * publisher registers a monitor handler with the remote protocol, publishes the ReplMonitor
 * singleton as a server extension and starts it. Any other node only registers a replication
 * handler.
 */
package net.syralia.dbrepl.main;

import net.syralia.appproto.RemoteApplicationProtocol;
import net.syralia.dbrepl.IReplMonitor;
import net.syralia.dbrepl.ReplHandler;
import net.syralia.dbrepl.ReplMonitor;
import net.syralia.dbrepl.ReplMonitorHandler;
import net.syralia.dp.apicomp.ServerInfo;
import net.syralia.util.PropertiesManager;
import net.syralia.util.log.Log;

public class Startup
{
	private static final String REPL_PUBLISHER = "server.dbrep.publisher"; 

	public void start()
	{
		Log.log(this, "Starting database replicator.", 1, 80);
		
		if (isPublisher())
		{
			ReplMonitorHandler mh = new ReplMonitorHandler();
			RemoteApplicationProtocol.getInstance().register(mh);
			Log.log(this, "Registered DMS replication monitor handler.", 1, 80);
			
			ReplMonitor monitor = ReplMonitor.getInstance();
			ServerInfo.getInstance().registerExtension(IReplMonitor.REG_NAME, monitor);
			// The monitor is started only after it has been registered as an extension.
			monitor.start();
		} else
		{
			ReplHandler mh = new ReplHandler();
			RemoteApplicationProtocol.getInstance().register(mh);
			Log.log(this, "Registered DAS replication handler.", 1, 80);
		}
	}
	
	public void shutdown()
	{
	}
	
	public static boolean isPublisher()
	{
		String retVal = PropertiesManager.getInstance().getProperty(REPL_PUBLISHER);
		if (retVal == null)
		{
			throw new IllegalArgumentException("The property " + REPL_PUBLISHER + " is not defined"); 
		}
		
		// A defined value other than "true" in any case, such as "yes", selects the non-publisher
		// role; only a missing property throws.
		return ("true".equalsIgnoreCase(retVal));
	}
}
