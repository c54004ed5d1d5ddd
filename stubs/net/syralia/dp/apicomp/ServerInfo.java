// Stand-in for the platform's class of the same name: the registry of server extensions.
package net.syralia.dp.apicomp;

import java.util.HashMap;

import net.syralia.dp.api.Extension;

public class ServerInfo {

    private static ServerInfo instance = new ServerInfo();
    private HashMap extensions = new HashMap();

    public static ServerInfo getInstance() {
        return instance;
    }

    public synchronized void registerExtension(String name, Extension extension) {
        extensions.put(name, extension);
    }

    public synchronized Extension getExtension(String name) {
        return (Extension) extensions.get(name);
    }
}
