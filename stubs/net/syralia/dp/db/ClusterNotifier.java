// Stand-in for the platform's class of the same name: the server's Notifier (no cluster here).
package net.syralia.dp.db;

import net.syralia.util.db.Notifier;

public class ClusterNotifier extends Notifier {

    private static ClusterNotifier instance = new ClusterNotifier();

    public static ClusterNotifier getInstance() {
        return instance;
    }
}
