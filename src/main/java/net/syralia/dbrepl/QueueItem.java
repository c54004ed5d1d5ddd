package net.syralia.dbrepl;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

/**
 * This class represents a queued replication request, read from a result set
 * row (sequence number, creation time, opcode and payload).
 *
 */
public class QueueItem {

    int seq = 0;
    Date created = null;
    int opcode = 0;
    String payload = null;

    /**
     * Columns are read by position, so the query's select list must be seq, created, opcode,
     * payload in that order.
     */
    QueueItem(ResultSet rs) throws SQLException {
        this.seq = rs.getInt(1);
        this.created = rs.getTimestamp(2);
        this.opcode = rs.getInt(3);
        this.payload = rs.getString(4);
    }
}
