// Stand-in for the platform's class of the same name: JDBC to the database named by the
// server.db.url setting. Any call opens the connection if it is closed, so a ConfigDB can
// be used again after close(); a ResultSet stays readable until close().
package net.syralia.dp.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import net.syralia.util.PropertiesManager;

public class ConfigDB {

    public ReplTargetsTable replTargets = new ReplTargetsTable();
    private Connection connection = null;
    private int maxRows = 0;

    static Connection open() throws SQLException {
        return DriverManager.getConnection(PropertiesManager.getInstance().getProperty("server.db.url"));
    }

    public Connection getConnection() throws SQLException {
        if (connection == null) {
            connection = open();
        }
        return connection;
    }

    public ResultSet executeQuery(String sql) throws SQLException {
        Statement st = getConnection().createStatement();
        st.setMaxRows(maxRows);
        return st.executeQuery(sql);
    }

    public int executeUpdate(String sql) throws SQLException {
        Statement st = getConnection().createStatement();
        try {
            return st.executeUpdate(sql);
        } finally {
            st.close();
        }
    }

    public int executeUpdate(String sql, Object[] params) throws SQLException {
        PreparedStatement ps = getConnection().prepareStatement(sql);
        try {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            return ps.executeUpdate();
        } finally {
            ps.close();
        }
    }

    public void startTransaction() throws SQLException {
        getConnection().setAutoCommit(false);
    }

    public void commitTransaction() throws SQLException {
        getConnection().commit();
        connection.setAutoCommit(true);
    }

    public void rollbackTransaction() throws SQLException {
        getConnection().rollback();
        connection.setAutoCommit(true);
    }

    // Rows returned at most by the following queries (0: no limit)
    public void setMaxRows(int maxRows) {
        this.maxRows = maxRows;
    }

    // CALL name(args): the args are SQL literals
    public void callProcedure(String name, String[] args) throws SQLException {
        executeUpdate("CALL " + name + "(" + String.join(", ", args) + ")");
    }

    public void close() {
        if (connection != null) {
            try {
                connection.close();
            } catch (SQLException e) {
                // already unusable
            }
            connection = null;
        }
    }
}
