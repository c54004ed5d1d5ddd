// Stand-in for the platform's class of the same name: registers the plug-in as a standard
// MBean on the platform MBean server, so that a JMX console can read and set it.
package net.syralia.dp.apicomp;

import java.lang.management.ManagementFactory;

import javax.management.JMException;
import javax.management.ObjectName;

public class JmxPlugin {

    private ObjectName objectName;

    public JmxPlugin(String name) {
        try {
            objectName = new ObjectName("net.syralia:type=Plugin,name=" + name);
            ManagementFactory.getPlatformMBeanServer().registerMBean(this, objectName);
        } catch (JMException e) {
            throw new RuntimeException("Unable to register plug-in " + name + ": " + e.toString());
        }
    }

    public void shutdown() {
        try {
            ManagementFactory.getPlatformMBeanServer().unregisterMBean(objectName);
        } catch (JMException e) {
            throw new RuntimeException("Unable to unregister " + objectName + ": " + e.toString());
        }
    }
}
