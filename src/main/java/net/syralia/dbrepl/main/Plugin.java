/*
 * Exposes the replicator's scan intervals, request queue size and publisher role as JMX
 * attributes. The field initialisers read properties with defaults, but the constructor then
 * overwrites them from the live ReplMonitor, ReplTarget and Startup values. Each setter stores the
 * new value, writes it back to the property under the key it was read from, and pushes it to the
 * running component. This keeps the field, the stored property and the live setting in step.
 */
package net.syralia.dbrepl.main;

import net.syralia.dbrepl.ReplMonitor;
import net.syralia.dbrepl.ReplTarget;
import net.syralia.dp.apicomp.JmxPlugin;
import net.syralia.util.PropertiesManager;
import net.syralia.util.PropertyConstants;
import net.syralia.util.log.Log;

public class Plugin extends JmxPlugin implements PluginMBean, PropertyConstants
{
	/**
	 * These defaults hold only until initializeAttributes runs from the constructor and replaces
	 * all five values; _debugFlag is not touched there.
	 */
	private int _targetScanInterval = 
		PropertiesManager.getInstance().getNumericProperty("server.dbrep.targets", 300);
	private int _qScanInterval = 
		PropertiesManager.getInstance().getNumericProperty("server.dbrep.queue", 10);
	private int _errorScanInterval = 
		PropertiesManager.getInstance().getNumericProperty("server.dbrep.errqueue", 10 * 60);
    private boolean _isPublisher = 
        PropertiesManager.getInstance().getBooleanProperty("server.dbrep.publisher");
    private int _maxReplicationRequests = 
        PropertiesManager.getInstance().getNumericProperty("server.dbrep.nbreqs", 100);

	private boolean _debugFlag = false;
	
	public Plugin(String name)
	{
		super(name);
		// Runs before the bean is usable, so the getters report what the live components use
		// rather than the raw property defaults.
		initializeAttributes(); 
	}
	
	public void initializeAttributes()
	{
		_targetScanInterval = ReplMonitor.getInstance().getTargetScanInterval();
		// Startup.isPublisher throws IllegalArgumentException when the publisher property is
		// undefined, so constructing the plugin fails in that case.
		_isPublisher = Startup.isPublisher();
		_qScanInterval = ReplTarget.getOperationScanInterval();
		_errorScanInterval = ReplTarget.getErrorScanInterval();
		_maxReplicationRequests = ReplTarget.getRequestQSize();
	}

	/**
	 * Methods exposed in JMX for the plugin.
	 */
	public void setTargetScanInterval(int i)
	{
		_targetScanInterval = i;
		// The property is written from the getter, which returns the value just stored above.
		PropertiesManager.getInstance().setProperty("server.dbrep.targets", Integer.toString(getTargetScanInterval())); 
		ReplMonitor.getInstance().setTargetScanInterval(i);
	}
	
	public int getTargetScanInterval()
	{
		return _targetScanInterval;
	}
	
	public void setQScanInterval(int i)
	{
		_qScanInterval = i;
		PropertiesManager.getInstance().setProperty("server.dbrep.queue", Integer.toString(getQScanInterval()));
		// The starting value came from ReplTarget.getOperationScanInterval, but changes are
		// applied through ReplMonitor.
		ReplMonitor.getInstance().setOperationScanInterval(i);
	}
	
	public int getQScanInterval()
	{
		return _qScanInterval; 
	}
	
	public void setErrorScanInterval(int i)
	{
		_errorScanInterval = i;
		PropertiesManager.getInstance().setProperty("server.dbrep.errqueue", Integer.toString(getErrorScanInterval()));
		ReplMonitor.getInstance().setErrorScanInterval(i);
	}
	
	public int getErrorScanInterval()
	{
		return _errorScanInterval;
	}
	
    public boolean isPublisher()
    {
        return _isPublisher;
    }

    public void setRequestQSize(int i)
    {
        _maxReplicationRequests = i;
        PropertiesManager.getInstance().setProperty("server.dbrep.nbreqs", Integer.toString(getRequestQSize()));
        // Unlike the interval setters, the live change goes straight to the static ReplTarget
        // setting.
        ReplTarget.setRequestQSize(i);
    }

    public int getRequestQSize()
    {
        return _maxReplicationRequests;
    }

	public void print(String val)
	{
		// The first matching substring wins, so "target error" logs only the target interval.
		// Input matching none of the three logs nothing, and a null val throws
		// NullPointerException.
		if (val.indexOf("target") != -1)
		{
			Log.log(this, "***** Scan interval is " + _targetScanInterval);	
		} else if (val.indexOf("qscan") != -1)
		{
			Log.log(this, "***** Q scan interval " + _qScanInterval);
		} else if (val.indexOf("error") != -1)
		{
			Log.log(this, "**** Error scan interval " + _errorScanInterval);
		}
	}
}
