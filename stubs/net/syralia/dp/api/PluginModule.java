// Stand-in for the platform's interface of the same name: a plug-in of the server.
package net.syralia.dp.api;

public interface PluginModule {

    public void shutdown();
}
