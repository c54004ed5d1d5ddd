// Stand-in for the platform's class of the same name: one row of table ReplTargets. It
// keeps the columns set since it was read, so that an update writes only those.
package net.syralia.dp.db;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.LinkedHashMap;

public class ReplTargets {

    private String name;
    private int status = 0;
    private int activity = 3;
    private int updates = 0;
    private int updatesSinceErr = 0;
    private Date lastReplication = null;
    private String lastDMS = null;
    private String errorMsg = null;
    private String errorDet = null;
    private String errorReas = null;
    private int errorHttp = 0;
    private Date errorTime = null;
    private String errorDMS = null;
    LinkedHashMap changed = new LinkedHashMap();   // column -> value set since read

    public ReplTargets(String name) {
        this.name = name;
    }

    ReplTargets(ResultSet rs) throws SQLException {
        name = rs.getString("name");
        status = rs.getInt("status");
        activity = rs.getInt("activity");
        updates = rs.getInt("updates");
        updatesSinceErr = rs.getInt("updatesSinceErr");
        lastReplication = rs.getTimestamp("lastReplication");
        lastDMS = rs.getString("lastDMS");
        errorMsg = rs.getString("errorMsg");
        errorDet = rs.getString("errorDet");
        errorReas = rs.getString("errorReas");
        errorHttp = rs.getInt("errorHttp");
        errorTime = rs.getTimestamp("errorTime");
        errorDMS = rs.getString("errorDMS");
    }

    public String getName() { return name; }
    public int getStatus() { return status; }
    public int getActivity() { return activity; }
    public int getUpdates() { return updates; }
    public int getUpdatesSinceErr() { return updatesSinceErr; }
    public Date getLastReplication() { return lastReplication; }
    public String getLastDMS() { return lastDMS; }
    public String getErrorMsg() { return errorMsg; }
    public String getErrorDet() { return errorDet; }
    public String getErrorReas() { return errorReas; }
    public int getErrorHttp() { return errorHttp; }
    public Date getErrorTime() { return errorTime; }
    public String getErrorDMS() { return errorDMS; }

    public void setStatus(int v) { status = v; changed.put("status", Integer.valueOf(v)); }
    public void setActivity(int v) { activity = v; changed.put("activity", Integer.valueOf(v)); }
    public void setUpdates(int v) { updates = v; changed.put("updates", Integer.valueOf(v)); }
    public void setUpdatesSinceErr(int v) { updatesSinceErr = v; changed.put("updatesSinceErr", Integer.valueOf(v)); }
    public void setLastReplication(Date v) { lastReplication = v; changed.put("lastReplication", timestamp(v)); }
    public void setLastDMS(String v) { lastDMS = v; changed.put("lastDMS", v); }
    public void setErrorMsg(String v) { errorMsg = v; changed.put("errorMsg", v); }
    public void setErrorDet(String v) { errorDet = v; changed.put("errorDet", v); }
    public void setErrorReas(String v) { errorReas = v; changed.put("errorReas", v); }
    public void setErrorHttp(int v) { errorHttp = v; changed.put("errorHttp", Integer.valueOf(v)); }
    public void setErrorTime(Date v) { errorTime = v; changed.put("errorTime", timestamp(v)); }
    public void setErrorDMS(String v) { errorDMS = v; changed.put("errorDMS", v); }

    private static Timestamp timestamp(Date d) {
        return d == null ? null : new Timestamp(d.getTime());
    }
}
