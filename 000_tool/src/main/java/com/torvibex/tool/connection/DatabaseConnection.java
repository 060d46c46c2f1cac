package com.torvibex.tool.connection;

import com.torvibex.tool.message.Message;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.List;

/**
 * One JDBC connection of a named database, opened with auto-commit off: each call's {@code commit} argument
 * says whether to commit after it. A failed statement rolls the transaction back before the error is thrown.
 */
public class DatabaseConnection {
    private static final String MODULE = "DatabaseConnection";

    private final String name;
    private final String url;
    private final String user;
    private final String password;
    private Connection connection;

    /** Opens the connection (see {@link ConnectionManager#openShared}). */
    DatabaseConnection(String name, String url, String user, String password) throws SQLException {
        this.name = name;
        this.url = url;
        this.user = user;
        this.password = password;
        requestConnection();
    }

    /** The connection name. */
    public String getConnectionName() {
        return name;
    }

    /** True once closed. */
    synchronized boolean isClosed() {
        return connection == null;
    }

    /** The JDBC connection, opened again if it was closed. */
    public synchronized Connection requestConnection() throws SQLException {
        if (connection == null || connection.isClosed()) {
            Message.print(MODULE, "Opening connection '" + name + "' to " + url);
            connection = DriverManager.getConnection(url, user, password);
            connection.setAutoCommit(false);
        }
        return connection;
    }

    /** Gives back a connection from {@link #requestConnection}, committing when asked. */
    public synchronized void releaseConnection(Connection c, boolean commit) throws SQLException {
        if (commit) {
            c.commit();
        }
    }

    /** The database product name, e.g. "PostgreSQL". */
    public synchronized String getDatabaseProductName() throws SQLException {
        return requestConnection().getMetaData().getDatabaseProductName();
    }

    /** {@link DatabaseMetaData#getColumns} of the connection. */
    public synchronized ResultSet getRawColumns(String catalog, String schema, String table, String column) throws SQLException {
        return requestConnection().getMetaData().getColumns(catalog, schema, table, column);
    }

    /** The text of a column of the current row. */
    public String getString(ResultSet rs, int column) throws SQLException {
        return rs.getString(column);
    }

    /** Runs a query; close the result with {@link #closeQuery}. */
    public synchronized ResultSet executeQuery(String sql) throws SQLException {
        Message.printDebug(MODULE, sql);
        Statement s = requestConnection().createStatement();
        try {
            return s.executeQuery(sql);
        } catch (SQLException e) {
            s.close();
            throw rollback(e);
        }
    }

    /** Closes a result of {@link #executeQuery} and its statement, committing when asked. */
    public synchronized void closeQuery(ResultSet rs, boolean commit) throws SQLException {
        Statement s = rs.getStatement();
        rs.close();
        s.close();
        releaseConnection(connection, commit);
    }

    /** Runs a statement. */
    public void execute(String sql, boolean commit) throws SQLException {
        update(sql, commit);
    }

    /** Runs a DELETE statement; returns the number of rows removed. */
    public int executeDelete(String sql, boolean commit) throws SQLException {
        return update(sql, commit);
    }

    /** Runs an INSERT statement; returns the number of rows added. */
    public int executeInsert(String sql, boolean commit) throws SQLException {
        return update(sql, commit);
    }

    private synchronized int update(String sql, boolean commit) throws SQLException {
        Message.printDebug(MODULE, sql);
        try (Statement s = requestConnection().createStatement()) {
            int n = s.executeUpdate(sql);
            releaseConnection(connection, commit);
            return n;
        } catch (SQLException e) {
            throw rollback(e);
        }
    }

    /** Inserts one row of the given columns and values; returns the values of the autokeys columns, or null. */
    public Object[] executeInsert(String table, List<Column> columns, List<Object> values, String[] autokeys,
            boolean commit) throws SQLException {
        PreparedStatement ps = openPreparedInsert(table, columns, autokeys);
        try {
            return executePreparedInsert(ps, table, columns, values, autokeys, commit);
        } finally {
            ps.close();
        }
    }

    /** Prepares "INSERT INTO table (columns) VALUES (?, ...)", returning the autokeys columns when given. */
    public synchronized PreparedStatement openPreparedInsert(String table, List<Column> columns, String[] autokeys)
            throws SQLException {
        StringBuilder sb = new StringBuilder("INSERT INTO ").append(table).append(" (");
        for (int i = 0; i < columns.size(); i++) {
            sb.append(i > 0 ? "," : "").append(columns.get(i).getName());
        }
        sb.append(") VALUES (").append("?,".repeat(columns.size()));
        sb.setCharAt(sb.length() - 1, ')');
        Message.printDebug(MODULE, sb);
        Connection c = requestConnection();
        return autokeys == null ? c.prepareStatement(sb.toString()) : c.prepareStatement(sb.toString(), autokeys);
    }

    /** Inserts one row through a statement of {@link #openPreparedInsert}; returns the autokeys values, or null. */
    public synchronized Object[] executePreparedInsert(PreparedStatement ps, String table, List<Column> columns,
            List<Object> values, String[] autokeys, boolean commit) throws SQLException {
        try {
            setParameters(ps, columns, values);
            ps.executeUpdate();
            Object[] keys = null;
            if (autokeys != null) {
                keys = new Object[autokeys.length];
                try (ResultSet rs = ps.getGeneratedKeys()) {
                    for (int i = 0; rs.next() && i < keys.length; ) {
                        for (int j = 1; j <= rs.getMetaData().getColumnCount() && i < keys.length; j++) {
                            keys[i++] = rs.getObject(j);
                        }
                    }
                }
            }
            releaseConnection(connection, commit);
            return keys;
        } catch (SQLException e) {
            throw rollback(e);
        }
    }

    /** Closes a statement of {@link #openPreparedInsert}, committing when asked. */
    public synchronized void closePreparedInsert(PreparedStatement ps, boolean commit) throws SQLException {
        ps.close();
        releaseConnection(connection, commit);
    }

    /** Runs "UPDATE table SET column=?, ... [WHERE where]" with the values as parameters; returns the row count. */
    public synchronized int executeUpdate(String table, List<Column> columns, List<Object> values, String where,
            boolean commit) throws SQLException {
        StringBuilder sb = new StringBuilder("UPDATE ").append(table).append(" SET ");
        for (int i = 0; i < columns.size(); i++) {
            sb.append(i > 0 ? "," : "").append(columns.get(i).getName()).append("=?");
        }
        if (where != null) {
            sb.append(" WHERE ").append(where);
        }
        Message.printDebug(MODULE, sb);
        try (PreparedStatement ps = requestConnection().prepareStatement(sb.toString())) {
            setParameters(ps, columns, values);
            int n = ps.executeUpdate();
            releaseConnection(connection, commit);
            return n;
        } catch (SQLException e) {
            throw rollback(e);
        }
    }

    /** Commits what is pending and closes the connection; {@link ConnectionManager#openShared} opens a new one. */
    public synchronized void close() throws SQLException {
        if (connection != null) {
            try {
                if (!connection.isClosed()) {
                    connection.commit();
                }
            } finally {
                connection.close();
                connection = null;
            }
        }
    }

    /** Prints the connection's name and URL, with the database and driver versions and the table names when asked. */
    public static void printDebugInfo(DatabaseConnection c, boolean metaData, boolean tables) throws SQLException {
        Message.print(MODULE, "Connection '" + c.name + "': " + c.url + " (user " + c.user + ")");
        if (metaData || tables) {
            DatabaseMetaData md = c.requestConnection().getMetaData();
            if (metaData) {
                Message.print(MODULE, "Database " + md.getDatabaseProductName() + " " + md.getDatabaseProductVersion()
                    + ", driver " + md.getDriverName() + " " + md.getDriverVersion());
            }
            if (tables) {
                try (ResultSet rs = md.getTables(null, null, "%", new String[] {"TABLE"})) {
                    while (rs.next()) {
                        Message.print(MODULE, "Table " + rs.getString("TABLE_SCHEM") + "." + rs.getString("TABLE_NAME"));
                    }
                }
            }
        }
    }

    /** Sets the values as parameters; java.util.Date becomes a java.sql date or timestamp by column type. */
    private static void setParameters(PreparedStatement ps, List<Column> columns, List<Object> values)
            throws SQLException {
        for (int i = 0; i < columns.size(); i++) {
            Object v = values.get(i);
            int type = columns.get(i).getSqlType();
            if (v == null) {
                ps.setNull(i + 1, type);
                continue;
            }
            if (v instanceof java.util.Date && !(v instanceof java.sql.Date) && !(v instanceof Timestamp)) {
                long t = ((java.util.Date) v).getTime();
                v = type == Types.DATE ? new java.sql.Date(t) : new Timestamp(t);
            }
            ps.setObject(i + 1, v, type);
        }
    }

    private SQLException rollback(SQLException e) {
        try {
            if (connection != null && !connection.isClosed()) {
                connection.rollback();
            }
        } catch (SQLException r) {
            e.addSuppressed(r);
        }
        return e;
    }
}
