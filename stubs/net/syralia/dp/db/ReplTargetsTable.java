// Stand-in for the platform's access to table ReplTargets (ConfigDB.replTargets). Each call
// runs on a connection of its own.
package net.syralia.dp.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;

public class ReplTargetsTable {

    // The row of that name, or null
    public ReplTargets get(String name) {
        ArrayList rows = run("SELECT * FROM ReplTargets WHERE name = ?", params(name), true);
        return rows.isEmpty() ? null : (ReplTargets) rows.get(0);
    }

    // Inserts the row with the columns set on it; the flag is not used here
    public void add(ReplTargets record, boolean flag) {
        String cols = "name";
        String marks = "?";
        for (Iterator it = record.changed.keySet().iterator(); it.hasNext(); ) {
            cols += ", " + it.next();
            marks += ", ?";
        }
        ArrayList params = params(record.getName());
        params.addAll(record.changed.values());
        run("INSERT INTO ReplTargets (" + cols + ") VALUES (" + marks + ")", params, false);
        record.changed.clear();
    }

    // Writes the columns set on the record since it was read
    public void update(ReplTargets record) {
        if (record.changed.isEmpty()) {
            return;
        }
        String sets = "";
        for (Iterator it = record.changed.keySet().iterator(); it.hasNext(); ) {
            sets += (sets.length() > 0 ? ", " : "") + it.next() + " = ?";
        }
        ArrayList params = new ArrayList(record.changed.values());
        params.add(record.getName());
        run("UPDATE ReplTargets SET " + sets + " WHERE name = ?", params, false);
        record.changed.clear();
    }

    public void delete(ReplTargets record) {
        run("DELETE FROM ReplTargets WHERE name = ?", params(record.getName()), false);
    }

    private static ArrayList params(String name) {
        ArrayList params = new ArrayList();
        params.add(name);
        return params;
    }

    private ArrayList run(String sql, ArrayList params, boolean query) {
        ArrayList rows = new ArrayList();
        try {
            Connection conn = ConfigDB.open();
            try {
                PreparedStatement ps = conn.prepareStatement(sql);
                for (int i = 0; i < params.size(); i++) {
                    ps.setObject(i + 1, params.get(i));
                }
                if (query) {
                    ResultSet rs = ps.executeQuery();
                    while (rs.next()) {
                        rows.add(new ReplTargets(rs));
                    }
                } else {
                    ps.executeUpdate();
                }
            } finally {
                conn.close();
            }
        } catch (SQLException e) {
            throw new RuntimeException("ReplTargets: " + e.toString(), e);
        }
        return rows;
    }
}
