// Stand-in for the platform's class of the same name: the resync procedure. Called with a
// target's name, it refills ResyncQueue for it: an opcode 12 item (the subscriber resets its
// sequence), then for each entity with replicated attributes (repType 1) an opcode 11 item
// (clear the table) and an opcode 1 item for each row.
package net.syralia.dp.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

public class CustomProcs {

    // The SQL that creates the procedure
    public String getResyncProc(ConfigDB db) {
        return "CREATE ALIAS IF NOT EXISTS " + getResyncProcName() + " FOR '" + CustomProcs.class.getName() + ".resync'";
    }

    public static String getResyncProcName() {
        return "DBREPL_RESYNC";
    }

    // The procedure's body, run by the database
    public static void resync(Connection conn, String target) throws SQLException {
        Statement st = conn.createStatement();
        queue(conn, target, 12, "");
        ArrayList entities = new ArrayList();
        ResultSet rs = st.executeQuery("SELECT DISTINCT entity FROM CustomAttr WHERE repType = 1 AND type <> 'group'");
        while (rs.next()) {
            entities.add(rs.getString(1).trim());
        }
        for (int i = 0; i < entities.size(); i++) {
            String table = (String) entities.get(i);
            ArrayList names = CustomEntityDB.attributes(conn, table, null, " AND repType = 1");
            queue(conn, target, 11, "<table>" + table + "</table>");
            rs = st.executeQuery("SELECT * FROM " + table);
            while (rs.next()) {
                String payload = "<table>" + table + "</table><id>" + escape(rs.getString("id")) + "</id><values>";
                for (int j = 0; j < names.size(); j++) {
                    String name = (String) names.get(j);
                    String value = rs.getString(name);
                    payload += value == null ? "<" + name + "/>" : "<" + name + ">" + escape(value) + "</" + name + ">";
                }
                queue(conn, target, 1, payload + "</values>");
            }
        }
    }

    private static void queue(Connection conn, String target, int opcode, String payload) throws SQLException {
        PreparedStatement ps = conn.prepareStatement("INSERT INTO ResyncQueue (opcode, payload, target) VALUES (?, ?, ?)");
        try {
            ps.setInt(1, opcode);
            ps.setString(2, payload);
            ps.setString(3, target);
            ps.executeUpdate();
        } finally {
            ps.close();
        }
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
