// Stand-in for the platform's class of the same name: one line a message on standard output.
package net.syralia.util.log;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Log {

    public static void log(Object source, String msg) {
        log(source, msg, 1, 0);
    }

    public static void log(Object source, String msg, int level, int type) {
        String name = source == null ? "" : source.getClass().getSimpleName() + ": ";
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        System.out.println(time + " [" + level + "] " + name + msg);
    }
}
