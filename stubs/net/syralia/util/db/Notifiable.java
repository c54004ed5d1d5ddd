// Stand-in for the platform's interface of the same name: a receiver of notifications.
package net.syralia.util.db;

import java.io.Serializable;

public interface Notifiable {

    public String getId();

    public void notify(Serializable parm);
}
