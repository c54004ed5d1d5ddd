// Stand-in for the platform's class of the same name: hands a notification to the
// registered Notifiables of the same id, on this server only.
package net.syralia.util.db;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

public class Notifier {

    private ArrayList notifiables = new ArrayList();

    public synchronized void register(Notifiable notifiable) {
        notifiables.add(notifiable);
    }

    public void notifyAll(String id, Serializable parm) {
        ArrayList copy;
        synchronized (this) {
            copy = new ArrayList(notifiables);
        }
        for (Iterator it = copy.iterator(); it.hasNext(); ) {
            Notifiable n = (Notifiable) it.next();
            if (n.getId().equals(id)) {
                n.notify(parm);
            }
        }
    }
}
