/*
 * Management interface for Plugin; under the standard MBean naming rule, each get/set pair becomes
 * a read-write JMX attribute and isPublisher a read-only one.
 */
package net.syralia.dbrepl.main;

import net.syralia.dp.api.PluginModule;

public interface PluginMBean extends PluginModule
{
	public void print(String val);
	
    public boolean isPublisher();

	public void setTargetScanInterval(int i);
	public int getTargetScanInterval();
	
	public void setQScanInterval(int i);
	public int getQScanInterval();
	
	public void setErrorScanInterval(int i);
	public int getErrorScanInterval();
	
    public void setRequestQSize(int i);
    public int getRequestQSize();

    public void shutdown();
}
