package com.torvibex.toolx.datatable.sql;

import com.torvibex.tool.SQLUtil;
import com.torvibex.tool.Strings;
import com.torvibex.tool.connection.Column;
import com.torvibex.tool.connection.ConnectionManager;
import com.torvibex.tool.connection.DatabaseConnection;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.table.ColumnDefinition;
import com.torvibex.tool.table.ColumnFilter;
import com.torvibex.tool.table.I_QueryResult;
import com.torvibex.tool.table.I_Table;
import com.torvibex.tool.table.RowFilter;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;

/**
 * This class implements an SQL table.
 *
 */
public final class SQLTable implements I_Table {

    private DatabaseConnection connection;
    private boolean ownsConnection;
    private String tableName;
    private SQLColumn[] columns;
    private ArrayList<Column> columnList;
    private String columnNames;
    private int bulkSize;
    private int insertCount;

    /**
     * This constructor creates a table with the provided table name.
     */
    public SQLTable(final DatabaseConnection connection, final String tableName)
            throws Exception {
        this(connection, false, tableName);
    }

    /**
     * This constructor creates a table with the provided table name.
     * <p/>
     * If ownsConnection is true, close() also closes the connection.
     */
    public SQLTable(final DatabaseConnection connection, final boolean ownsConnection, final String tableName)
            throws Exception {

        if (connection == null) {
            throw new IllegalArgumentException("SQLTable : The connection is null for table '" + tableName + "'");
        }

        if (tableName == null) {
            throw new IllegalArgumentException("SQLTable : The table name is null");
        }

        this.connection = connection;
        this.ownsConnection = ownsConnection;
        this.tableName = tableName;

        bulkSize = Integer.parseInt(Settings.get("sqltable.insert.bulksize", "2000"));
        insertCount = 0;
    }

    /**
     * Maps an SQL type from java.sql.Types to a column definition type.
     * <p/>
     * For numeric and decimal types, the length and the decimal digits choose between
     * an integer, a long and a double. Unsupported types are reported and mapped to 1.
     */
    private static int getFieldLength(final int sqltype, final int length, final int decimalDigits) {

        switch (sqltype) {
            case Types.BIT:
                return 2;
            case Types.TINYINT:
                return 2;
            case Types.SMALLINT:
                return 3;
            case Types.INTEGER:
                return 4;
            case Types.BIGINT:
                return 5;
            case Types.FLOAT:
                return 7;
            case Types.REAL:
                return 6;
            case Types.DOUBLE:
                return 7;
            case Types.NUMERIC:
            case Types.DECIMAL:
                return (decimalDigits == 0) ? ((length <= 9) ? 4 : ((length <= 20) ? 5 : 7)) : 7;
            case Types.CHAR:
                return 8;
            case Types.VARCHAR:
                return 8;
            case Types.LONGVARCHAR:
                return 8;
            case Types.NCHAR:
                return 8;
            case Types.NVARCHAR:
                return 8;
            case Types.LONGNVARCHAR:
                return 8;
            case Types.ROWID:
                return 4;
            case Types.DATE:
                return 9;
            case Types.TIME:
                return 8;
            case Types.TIMESTAMP:
                return 10;

            case Types.BINARY:
                Message.print("SQLTable", "SQL datatype 'BINARY' (" + sqltype + ") not supported");
                break;

            case Types.VARBINARY:
                Message.print("SQLTable", "SQL datatype 'VARBINARY' (" + sqltype + ") not supported");
                break;

            case Types.LONGVARBINARY:
                Message.print("SQLTable", "SQL datatype 'LONGVARBINARY' (" + sqltype + ") not supported");
                break;

            case Types.NULL:
                Message.print("SQLTable", "SQL datatype 'NULL' (" + sqltype + ") not supported");
                break;

            case Types.OTHER:
                Message.print("SQLTable", "SQL datatype 'OTHER' (" + sqltype + ") not supported");
                break;

            case Types.JAVA_OBJECT:
                Message.print("SQLTable", "SQL datatype 'JAVA_OBJECT' (" + sqltype + ") not supported");
                break;

            case Types.DISTINCT:
                Message.print("SQLTable", "SQL datatype 'DISTINCT' (" + sqltype + ") not supported");
                break;

            case Types.STRUCT:
                Message.print("SQLTable", "SQL datatype 'STRUCT' (" + sqltype + ") not supported");
                break;

            case Types.ARRAY:
                Message.print("SQLTable", "SQL datatype 'ARRAY' (" + sqltype + ") not supported");
                break;

            case Types.BLOB:
                Message.print("SQLTable", "SQL datatype 'BLOB' (" + sqltype + ") not supported");
                break;

            case Types.CLOB:
                return 8;

            case Types.NCLOB:
                return 8;

            case Types.SQLXML:
                return 8;

            case Types.REF:
                Message.print("SQLTable", "SQL datatype 'REF' (" + sqltype + ") not supported");
                break;

            case Types.DATALINK:
                return 8;

            case Types.BOOLEAN:
                return 2;

            default:
                Message.print("SQLTable", "SQL datatype (" + sqltype + ") not supported");
                break;
        }

        return 1;
    }

    private static ResultSet getColumnsResultSet(final DatabaseConnection fDatabaseConnection,
                                                 final Connection jdbcConnection, final String connectionString, final String tableName)
            throws Exception {

        String _tableName;

        // ---
        // We may have brackets around the table name, for instance [table2].
        // In this case, we must remove them...
        // ---

        if (tableName.startsWith("[") && tableName.endsWith("]")) {

            _tableName = tableName.substring(1, tableName.length() - 1);
        }
        else {
            _tableName = tableName;
        }

        // ---
        // Some databases store the metadata identifiers in a given case :
        // - put the table name in lower case if the database stores
        // lower case identifiers
        // - put the table name in upper case if the database stores
        // upper case identifiers
        // ---

        DatabaseMetaData md = jdbcConnection.getMetaData();

        if (md.storesLowerCaseIdentifiers()) {
            _tableName = _tableName.toLowerCase();
        }
        if (md.storesUpperCaseIdentifiers()) {
            _tableName = _tableName.toUpperCase();
        }

        String catalog = Settings.get("sqltable." + connectionString + ".catalog");
        String schema = Settings.get("sqltable." + connectionString + ".schema");

        // ---
        // The settings can force the table name to be in uppercase, for instance :
        //
        // sqltable.someDatabaseIni.uppercase=true
        // ---

        String s;

        s = Settings.get("sqltable." + connectionString + ".uppercase", "false");

        if (s.equalsIgnoreCase("true")) {
            _tableName = _tableName.toUpperCase();
        }

        // ---
        // same as above but transposed to lower case
        // ---

        s = Settings.get("sqltable." + connectionString + ".lowercase", "false");

        if (s.equalsIgnoreCase("true")) {
            _tableName = _tableName.toLowerCase();
        }

        // ---
        // A dotted name such as "EXODB.metadata" is split into the
        // schema name "EXODB" and the table name "metadata", which are
        // passed as distinct arguments to the getColumns(...) call.
        // ---

        int dot = _tableName.indexOf('.');

        if (dot > 0) {
            Message.print("SQLTable", "Splitting '" + _tableName + "' into 'scheme.table' parts");
            schema = _tableName.substring(0, dot);
            _tableName = _tableName.substring(dot + 1);
        }

        // ---
        // and now, run the command...
        // ---

        Message.print("SQLTable", "Getting columns of '" + _tableName + "', catalog='" + catalog + "', schema='" + schema + "'");

        ResultSet rs = fDatabaseConnection.getRawColumns(catalog, schema, _tableName, null);

        return rs;
    }

    private static void printResultSetColumns(final ResultSet rs) throws Exception {
        /*
         * Dump the ResultSet columns.
         */
        ResultSetMetaData metaData = rs.getMetaData();
        int columns = metaData.getColumnCount();

        Message.print("SQLTable", "Listing the " + columns + " resultset columns:");

        for (int i = 1; i <= columns; i++) {
            Message.print("SQLTable", "Column " + i + " '" + metaData.getColumnName(i) + "' has datatype "
                    + metaData.getColumnType (i) + " (" + metaData.getColumnTypeName (i) + ")");
        }
    }

    private static int findColumnIndex(final ResultSet rs, final String label) {
        try {
            return rs.findColumn(label);
        }
        catch (final SQLException e) {
            return -1;
        }
    }

    private static SQLColumn[] readColumnsLegacy(final DatabaseConnection fDatabaseConnection, final Connection jdbcConnection,
                                                 final String connectionString, final String tableName) throws Exception {

        final ArrayList<SQLColumn> ret = new ArrayList<SQLColumn>();
        final ResultSet rs = getColumnsResultSet(fDatabaseConnection, jdbcConnection, connectionString, tableName);

        while (rs.next()) {
            /*
             * The different fields of the resultset are : 1 - String TABLE_CAT table catalog (may be null) 2 - String TABLE_SCHEM
             * table schema (may be null) 3 - String TABLE_NAME table name 4 - String COLUMN_NAME column name 5 - short DATA_TYPE SQL
             * type from java.sql.Types 6 - String TYPE_NAME Data source dependent type name 7 - int COLUMN_SIZE column size. For
             * char or date types this is the maximum number of characters, for numeric or decimal types this is precision. ...
             */
            String columnName = rs.getString(4);
            int dataType = rs.getInt(5);
            String typeName = rs.getString(6);
            int columnSize = rs.getInt(7);

            final ColumnDefinition cDef = new ColumnDefinition(columnName, getFieldLength(dataType, columnSize, -1), columnSize);
            final Column column = new Column(columnName, dataType, typeName);

            ret.add(new SQLColumn(column, cDef));

            Message.print("SQLTable", "Column " + ret.size() + " (sql-type:" + typeName + ") : " + cDef);
        }

        rs.close();

        return ret.toArray(new SQLColumn[0]);
    }

    private SQLColumn[] loadColumns() throws Exception {

        if (columns == null) {
            String typeName;

            /*
             * Get the database product name for debugging.
             */
            Connection jdbcConnection = connection.requestConnection();

            DatabaseMetaData metaData = jdbcConnection.getMetaData();
            typeName = metaData.getDatabaseProductName();

            connection.releaseConnection(jdbcConnection, false);

            /*
             * Get the column descriptions.
             */
            Message.print("SQLTable", "Getting columns of table '" + tableName + "' (database '" + typeName + "')");

            ArrayList<SQLColumn> ret = new ArrayList<SQLColumn>();
            SQLColumn[] result;

            jdbcConnection = connection.requestConnection();

            ResultSet rs = null;
            try {
                rs = getColumnsResultSet(connection, jdbcConnection, connection.getConnectionName(), tableName);
                /*
                 * Get the column indexes once.
                 */
                int idx1 = findColumnIndex(rs, "COLUMN_NAME");
                int idx2 = findColumnIndex(rs, "DATA_TYPE");
                int idx3 = findColumnIndex(rs, "TYPE_NAME");
                int idx4 = findColumnIndex(rs, "COLUMN_SIZE");
                int idx5 = findColumnIndex(rs, "ORDINAL_POSITION");
                int idx6 = findColumnIndex(rs, "DECIMAL_DIGITS");

                boolean print = idx1 < 0 || idx2 < 0 || idx3 < 0 || idx4 < 0 || idx5 < 0 || idx6 < 0;

                if (print) {
                    Message.printError("SQLTable", "Unable to find column 'COLUMN_NAME', 'DATA_TYPE', 'TYPE_NAME', "
                            + "'COLUMN_SIZE', 'ORDINAL_POSITION' or 'DECIMAL_DIGITS'");

                    printResultSetColumns(rs);

                    rs.close();

                    Message.printWarning("SQLTable", "Switching to the legacy method of reading column data");

                    SQLColumn[] legacyColumns = readColumnsLegacy(connection, jdbcConnection, connection.getConnectionName(), tableName);

                    connection.releaseConnection(jdbcConnection, false);

                    result = legacyColumns;
                }
                else {
                    while (rs.next()) {
                        /*
                         * The different fields of the resultset are
                         * 1 - String TABLE_CAT table catalog (may be null)
                         * 2 - String TABLE_SCHEM table schema (may be null)
                         * 3 - String TABLE_NAME table name
                         * 4 - String COLUMN_NAME column name
                         * 5 - short DATA_TYPE SQL type from java.sql.Types
                         * 6 - String TYPE_NAME Data source dependent type name
                         * 7 - int COLUMN_SIZE column size. For char or date types this is the maximum number of characters, for numeric or decimal
                         * types this is precision.
                         * ...
                         * 17 - int ORDINAL_POSITION index of column in table
                         * (starting at 1)
                         */
                        String columnName = connection.getString(rs, idx1);
                        int dataType = rs.getInt(idx2);
                        String tName = connection.getString(rs, idx3);
                        int columnSize = rs.getInt(idx4);
                        int decimalDigit = rs.getInt(idx6);
                        int idx = rs.getInt(idx5);

                        /*
                         * The (column, column position) bijection is MANDATORY !
                         */
                        if (columnName.length() == 0) {
                            throw new RuntimeException("SQLTable : Column " + idx + " has an empty name");
                        }

                        if (idx <= 0) {
                            throw new RuntimeException("SQLTable : Wrong ordinal position " + idx + " for column '" + columnName + "'");
                        }

                        final ColumnDefinition cDef = new ColumnDefinition(columnName, getFieldLength(dataType, columnSize,
                                decimalDigit), columnSize);
                        final Column column = new Column(columnName, dataType, tName);

                        while (ret.size() < idx) {
                            ret.add(null);
                        }

                        ret.set(idx - 1, new SQLColumn(column, cDef));

                        Message.print("SQLTable", "Column " + idx + " : '" + columnName + "' (" + tName + "," + dataType + "," +
                            cDef.getTypeDescription() + "), size (" + columnSize + "," + decimalDigit + ")");
                    }

                    rs.close();

                    connection.releaseConnection(jdbcConnection, false);

                    result = ret.toArray(new SQLColumn[0]);
                }
            }
            catch (final Exception e) {
                if (rs != null) {
                    try {
                        rs.close();
                    }
                    catch (final Exception ignored) {
                        // the original exception is rethrown below
                    }
                }

                connection.releaseConnection(jdbcConnection, false);

                throw e;
            }

            if (result.length == 0) {
                Message.printWarning("SQLTable", "Table not found or no columns in table '" + tableName + "'");
                Message.printWarning("SQLTable", "Connection info:");

                DatabaseConnection.printDebugInfo(connection, true, false);

                throw new RuntimeException("SQLTable : Table not found or no columns in table '" + tableName + "'");
            }

            for (int i = 0; i < result.length; i++) {
                if (result[i] == null) {
                    throw new RuntimeException("SQLTable : Found no definition of column " + (i + 1));
                }
            }

            columns = result;

            columnList = new ArrayList<Column>(columns.length);

            for (int i = 0; i < columns.length; i++) {
                columnList.add(columns[i].getColumn());
            }
        }

        return columns;
    }

    private SQLColumn getSQLColumn(final String columnName) throws Exception {

        final SQLColumn[] columns = loadColumns();

        SQLColumn sqlcolumn = null;

        for (int i = 0; i < columns.length; i++) {
            if (columns[i].getName().equalsIgnoreCase(columnName)) {
                sqlcolumn = columns[i];
                break;
            }
        }

        if (sqlcolumn == null) {
            throw new RuntimeException("SQLTable : Column '" + columnName + "' not found in table '" + tableName + "'");
        }

        return sqlcolumn;
    }

    private ArrayList<Column> getColumnList() throws Exception {

        if (columnList == null) {
            loadColumns();
        }

        return columnList;
    }

    /**
     * Returns the table name.
     */
    public final String getTableName() {
        return tableName;
    }

    /**
     * @see com.torvibex.tool.table.I_Table#getColumnDefinitions()
     */
    @Override
    public final ColumnDefinition[] getColumnDefinitions() throws Exception {

        SQLColumn[] columns = loadColumns();
        ColumnDefinition[] cDefs = new ColumnDefinition[columns.length];

        for (int i = 0; i < columns.length; i++) {
            cDefs[i] = columns[i].getDefinition();
        }

        return cDefs;
    }

    /**
     * Returns the definition of the named column, or null if there is none.
     */
    public final ColumnDefinition getColumnDefinition(final String columnName) throws Exception {

        ColumnDefinition[] cdefs = getColumnDefinitions();

        for (int i = 0; i < cdefs.length; i++) {
            if (cdefs[i].getName().equalsIgnoreCase(columnName)) {
                return cdefs[i];
            }
        }

        return null;
    }

    private String getColumnNames() throws Exception {

        if (columnNames != null) {
            return columnNames;
        }

        SQLColumn[] sqlcolumns = loadColumns();
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < sqlcolumns.length; i++) {
            if (i > 0) {
                sb.append(',');
            }

            // Any column name with spaces is enclosed in a pair of
            // double quotes, unless it is already enclosed in brackets,
            // such as "[My DB2 column]".

            String columnName = sqlcolumns[i].getName();

            // ---
            // is there something funny with this column name ?
            // ---

            boolean b1 = columnName.startsWith("[") && columnName.endsWith("]");
            boolean b2 = (columnName.indexOf(' ') >= 0) && !b1;

            if (b2) {
                sb.append('"');
            }

            sb.append(columnName);

            // ---
            // is there something funny with this column name ?
            // ---

            if (b2) {
                sb.append('"');
            }
        }

        columnNames = sb.toString();

        return columnNames;
    }

    private static String toSqlDateLiteral(final Date date) {
        String str;

        // ---
        // the fractional seconds of a "java.sql.Timestamp" are cut off
        // ---

        if (date instanceof Timestamp) {
            str = date.toString();

            int i = str.indexOf(".");

            if (i >= 0) {
                str = str.substring(0, i);
            }

            str = "{ts '" + str + "'}";
        }
        else if (date instanceof java.sql.Date) {
            str = date.toString();
            str = "{d '" + str + "'}";
        }
        else {
            java.sql.Date _date = new java.sql.Date(date.getTime());

            str = _date.toString();
            str = "{d '" + str + "'}";
        }

        return str;
    }

    private static String toSqlValueList(final Object[] allowedValues) throws Exception {

        StringBuilder sb = new StringBuilder("(");

        for (int i = 0; i < allowedValues.length; i++) {
            if (i > 0) {
                sb.append(',');
            }

            if (allowedValues[i] instanceof String) {
                sb.append('\'');
                sb.append(Strings.getSQLString((String) allowedValues[i]));
                sb.append('\'');
            }
            else if (allowedValues[i] instanceof java.util.Date) {
                sb.append(toSqlDateLiteral((Date) allowedValues[i]));
            }
            else {
                sb.append(allowedValues[i]);
            }
        }

        sb.append(')');

        return sb.toString();
    }

    /**
     * Builds the WHERE clause of the SQL request.
     */
    private String buildWhereClause(final RowFilter rowFilter) throws Exception {

        if (rowFilter == null) {
            return null;
        }

        int count = rowFilter.getRestrictionCount();

        if (count == 0) {
            return null;
        }

        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < count; i++) {
            if (i > 0) {
                sb.append(" AND ");
            }

            sb.append(rowFilter.getRestriction(i).getColumnName());

            Object allowedValues[] = rowFilter.getRestriction(i).getAllowedValues();

            if (allowedValues.length == 1) {
                Object oVal = allowedValues[0];

                if (oVal instanceof String) {
                    String val = (String) oVal;

                    if (val.indexOf('%') >= 0 || val.indexOf('?') >= 0) {
                        sb.append(" LIKE ");
                    }
                    else {
                        sb.append("=");
                    }

                    sb.append('\'');
                    sb.append(Strings.getSQLString((String) oVal));
                    sb.append('\'');
                }
                else if (oVal instanceof Date) {
                    sb.append("=");

                    Date date = (Date) oVal;

                    sb.append(toSqlDateLiteral(date));
                }
                else if (oVal == null)
                {
                    sb.append(" IS NULL");
                }
                else {
                    sb.append("=");
                    sb.append(oVal);
                }
            }
            else {
                sb.append(" IN ");
                sb.append(toSqlValueList(allowedValues));
            }
        }

        return sb.toString();
    }

    /**
     * Removes all the rows in the table.
     */
    public final void removeAll() throws Exception {

        String DML = "DELETE FROM " + tableName;
        connection.executeDelete(DML, true);
    }

    /**
     * Removes all rows matching the row filter.
     */
    public final void remove(final RowFilter rowFilter) throws Exception {

        String DML = "DELETE FROM " + tableName;
        String whereClause = buildWhereClause(rowFilter);

        if (whereClause != null) {
            DML += " WHERE " + whereClause;
        }

        connection.executeDelete(DML, true);
    }

    /**
     * Inserts a record in the table from the table column names.
     * <p/>
     * The argument matches the sequence for the insert.
     */
    public final void insert(final Object[] values) throws Exception {

        final StringBuilder sb = new StringBuilder();

        sb.append("INSERT INTO ");
        sb.append(tableName);
        sb.append('(');
        sb.append(getColumnNames());
        sb.append(')');
        sb.append(" VALUES (");

        for (int j = 0; j < values.length; j++) {
            if (j > 0) {
                sb.append(',');
            }

            final Object value = values[j];

            if (value instanceof String) {
                sb.append('\'');
                sb.append(Strings.getSQLString((String) value));
                sb.append('\'');
            }
            else if (value instanceof Date) {
                sb.append(toSqlDateLiteral((Date) value));
            }
            else if (value == null) {
                sb.append("NULL");
            }
            else {
                sb.append(value);
            }
        }

        sb.append(")");

        String DML = sb.toString();

        connection.executeInsert(DML, true);
    }

    /**
     * Prepares the insertion of records with all the table columns.
     * <p/>
     * The returned handle must be closed with closeInsertPreparation().
     */
    public final Object prepareInsert() throws Exception {

        final ArrayList<Column> _columns = getColumnList();
        final Object handle = connection.openPreparedInsert(tableName, _columns, null);

        return handle;
    }

    /**
     * Inserts a record in the table.
     * <p/>
     * The argument matches the columns
     */
    public final void insertPrepared(final Object handle, final Object[] azObjects) throws Exception {
        final ArrayList<Column> _columns = getColumnList();

        if (azObjects.length != _columns.size()) {
            throw new RuntimeException("SQLTable : Wrong number of fields " + azObjects.length + " for insert, expected "
                    + (_columns.size()));
        }

        insertCount++;

        boolean commit = (bulkSize == 0) || ((insertCount % bulkSize) == 0);

        if (commit) {
            Message.print("SQLTable", "SQL commit after " + insertCount + " inserts");
        }

        final ArrayList<Object> _values = new ArrayList<Object>(azObjects.length);

        for (int i = 0; i < azObjects.length; i++) {
            _values.add(azObjects[i]);
        }

        final PreparedStatement ps = (PreparedStatement) handle;

        try {
            connection.executePreparedInsert(ps, tableName, _columns, _values, null, commit);
        }
        catch (final Exception e) {
            Message.printError("SQLTable", "Error while inserting record");
            Message.printError("SQLTable", "The columns are :");

            for (int i = 0; i < _columns.size(); i++) {
                Message.print("SQLTable", " Field " + i + " : " + columns[i].getDefinition());
            }

            Message.printError("SQLTable", "The values are :");

            for (int i = 0; i < _columns.size(); i++) {
                Message.print("SQLTable", " Field " + i + " (" + _columns.get(i).getName() + ") : '" + _values.get(i) + "' ("
                        + (_values.get(i) == null ? null : _values.get(i).getClass().getName()) + ")'");
            }

            throw e;
        }
    }

    /**
     * Commits and closes an open preparation for insert.
     */
    public final void closeInsertPreparation(final Object handle) throws Exception {

        PreparedStatement ps = (PreparedStatement) handle;
        boolean commit = (bulkSize != 0);

        connection.closePreparedInsert(ps, commit);
    }

    /**
     * Inserts a record in the table.
     * <p/>
     * Returns the database results in case of autokey returned
     */
    public final Object[] insert2(final String[] names, final Object[] values, final String autokeys[]) throws Exception {

        if (names.length != values.length) {
            throw new IllegalArgumentException("SQLTable : The number of names " + names.length
                    + " does not match the number of values " + values.length);
        }

        /*
         * Set the columns.
         */
        final ArrayList<Column> aColumns = new ArrayList<Column>(names.length);

        for (int i = 0; i < names.length; i++) {
            aColumns.add(getSQLColumn(names[i]).getColumn());
        }

        /*
         * Set the values.
         */
        final ArrayList<Object> aValues = new ArrayList<Object>(values.length);

        for (int i = 0; i < values.length; i++) {
            aValues.add(values[i]);
        }

        /*
         * Perform the insertion.
         */

        return connection.executeInsert(tableName, aColumns, aValues, autokeys, true);
    }

    /**
     * Prepares the insertion of records with the named columns.
     * <p/>
     * The returned handle must be closed with closeInsertPreparation2().
     */
    public final Object prepareInsert2(final String[] names, final String autokeys[]) throws Exception {

        final ArrayList<Column> aColumns = new ArrayList<Column>(names.length);

        for (int i = 0; i < names.length; i++) {
            aColumns.add(getSQLColumn(names[i]).getColumn());
        }

        final Object handle1 = connection.openPreparedInsert(tableName, aColumns, autokeys);
        return new Object[] {aColumns, autokeys, handle1 };
    }

    /**
     * Inserts a record in the table.
     * <p/>
     * The 2nd argument matches the values. Returns the database results in case of autokey returned
     */
    public final Object[] insertPrepared2(final Object handle, final Object[] values) throws Exception {

        Object handle2[] = (Object[]) handle;
        ArrayList<Column> _columns = (ArrayList<Column>) handle2[0];
        String autokeys[] = (String[]) handle2[1];
        PreparedStatement ps = (PreparedStatement) handle2[2];

        if ((_columns.size()) != values.length) {
            throw new IllegalArgumentException("SQLTable : The number of names " + _columns.size()
                    + " does not match the number of values " + values.length);
        }

        /*
         * Set the values.
         */
        final ArrayList<Object> _values = new ArrayList<Object>(values.length);

        for (int i = 0; i < values.length; i++) {
            _values.add(values[i]);
        }

        /*
         * Now perform the insertion.
         */

        insertCount++;

        boolean commit = (bulkSize == 0) || ((insertCount % bulkSize) == 0);

        if (commit) {
            Message.print("SQLTable", "SQL commit after " + insertCount + " inserts");
        }

        return connection.executePreparedInsert(ps, tableName, _columns, _values, autokeys, commit);
    }

    /**
     * Commits and closes an open preparation for insert.
     */
    public final void closeInsertPreparation2(final Object handle) throws Exception {

        Object handle2[] = (Object[]) handle;
        PreparedStatement ps = (PreparedStatement) handle2[2];

        boolean commit = (bulkSize != 0);

        connection.closePreparedInsert(ps, commit);
    }

    /**
     * Updates the values of the columns in the given rows.
     */
    public final void update(final String[] names, final Object[] values, final RowFilter rowFilter) throws Exception {

        if (names.length != values.length) {
            throw new IllegalArgumentException("SQLTable : The number of names " + names.length
                    + " does not match the number of values " + values.length);
        }

        /*
         * Set the columns.
         */
        final ArrayList<Column> aColumns = new ArrayList<Column>(names.length);

        for (int i = 0; i < names.length; i++) {
            aColumns.add(getSQLColumn(names[i]).getColumn());
        }

        /*
         * Set the values.
         */
        final ArrayList<Object> aValues = new ArrayList<Object>(values.length);

        for (int i = 0; i < values.length; i++) {
            aValues.add(values[i]);
        }

        /*
         * Set the filter.
         */
        String whereClause = buildWhereClause(rowFilter);

        /*
         * Update !
         */
        connection.executeUpdate(tableName, aColumns, aValues, whereClause, true);
    }

    /**
     * Performs a SQL request.
     * <p/>
     * The action is 1 for DISTINCT, 2 for COUNT, 3 for MIN and 4 for MAX.
     */
    @Override
    public final I_QueryResult query(final int action, final ColumnFilter cFilter, final RowFilter rFilter, final int[] orderColumn)
            throws Exception {

        final StringBuilder sb = new StringBuilder();

        /*
         * Create the SELECT clause.
         */
        sb.append("SELECT ");

        switch (action) {
            case 1:
                sb.append("DISTINCT ");
                break;

            case 2:
                sb.append("COUNT(");
                break;

            case 3:
                sb.append("MIN(");
                break;

            case 4:
                sb.append("MAX(");
                break;
        }

        ColumnDefinition[] retColumnDefinitions = null;

        // MIN and MAX take one column each, so their columns are joined by "),MIN(" or "),MAX(".
        final String separator = (action == 3) ? "),MIN(" : ((action == 4) ? "),MAX(" : ",");

        if (cFilter == null) {
            if (action == 2 && loadColumns().length > 1) {
                sb.append('*');
            }
            else {
                sb.append(getColumnNames().replace(",", separator));
            }
            retColumnDefinitions = getColumnDefinitions();
        }
        else {
            retColumnDefinitions = new ColumnDefinition[cFilter.getColumnNameCount()];

            for (int i = 0; i < cFilter.getColumnNameCount(); i++) {
                if (i > 0) {
                    sb.append(separator);
                }

                String columnName = cFilter.getColumnName(i);

                // ---
                // is there something funny with this column name ?
                // ---

                boolean b1 = columnName.startsWith("[") && columnName.endsWith("]");
                boolean b2 = (columnName.indexOf(' ') >= 0) && !b1;

                if (b2) {
                    sb.append('"');
                }

                sb.append(columnName);

                // ---
                // is there something funny with this column name ?
                // ---

                if (b2) {
                    sb.append('"');
                }

                retColumnDefinitions[i] = getColumnDefinition(columnName);
            }
        }

        /*
         * Finish the SELECT clause.
         */
        switch (action) {
            case 2:
                sb.append(")");
                break;

            case 3:
                sb.append(")");
                break;

            case 4:
                sb.append(")");
                break;
        }

        // ---
        // filling the column definitions for the return value
        // ---

        if (action == 2) {
            ColumnDefinition columnDefinition = new ColumnDefinition("_COUNT_", 4);

            retColumnDefinitions = new ColumnDefinition[] {columnDefinition };
        }

        /*
         * Create the FROM clause.
         */

        sb.append(" FROM ");

        {
            // ---
            // if the name contains blanks, we must quote it
            // ---

            boolean b1 = tableName.startsWith("[") && tableName.endsWith("]");
            boolean b2 = (tableName.indexOf(' ') >= 0) && !b1;

            if (b2) {
                sb.append('"');
            }

            sb.append(tableName);

            if (b2) {
                sb.append('"');
            }
        }

        /*
         * Create the WHERE clause.
         */
        if (rFilter != null && rFilter.getRestrictionCount() > 0) {
            sb.append(" WHERE ");

            String whereClause = buildWhereClause(rFilter);
            sb.append(whereClause);
        }

        /*
         * Create the ORDER BY clause.
         */
        if ((orderColumn != null) && (orderColumn.length > 0)) {
            sb.append(" ORDER BY ");

            for (int i = 0; i < orderColumn.length; i++) {
                if (i > 0) {
                    sb.append(',');
                }

                String columnName = null;

                if (cFilter != null) {
                    columnName = cFilter.getColumnName(orderColumn[i] - 1);
                }
                else {
                    columnName = "" + orderColumn[i];
                }

                sb.append(columnName);
            }
        }

        final String DML = sb.toString();

        ResultSet rs = connection.executeQuery(DML);

        SQLQueryResult sqlQueryResult = new SQLQueryResult(this, retColumnDefinitions, connection, rs);

        return sqlQueryResult;
    }

    /**
     * Create an index on the given columns identifies by their names.
     * <p/>
     * TODO : replace the boolean return value by a void with an exception thrown if there was a problem.
     *
     * @return Always true, errors are thrown.
     */
    public final boolean createIndex(final String indexName, final String[] columnNames) throws Exception {

        StringBuilder sb = new StringBuilder();

        sb.append("CREATE INDEX ");
        sb.append(indexName);
        sb.append(" ON ");
        sb.append(tableName);
        sb.append(" (");

        for (int i = 0; i < columnNames.length; i++) {
            if (i > 0) {
                sb.append(',');
            }

            sb.append(columnNames[i]);
        }

        sb.append(')');

        /*
         * Post the DML.
         */
        String DML = sb.toString();

        connection.execute(DML, true);

        return true;
    }

    /**
     * Delete the index with the given name
     * <p/>
     * TODO : replace the boolean return value by a void with an exception thrown if there was a problem.
     *
     * @return Always true, errors are thrown.
     */
    public final boolean dropIndex(final String indexName) throws Exception {

        StringBuilder sb = new StringBuilder();

        sb.append("DROP INDEX ");
        sb.append(indexName);

        /*
         * MySQL (and MariaDB) Sytax: DROP INDEX 'index_name' ON 'table_name'
         */
        String productName = connection.getDatabaseProductName();

        if (productName.equalsIgnoreCase("MySQL") || productName.equalsIgnoreCase("MariaDB")) {
            sb.append(" ON ");
            sb.append(tableName);
        }

        /*
         * Post the DML.
         */
        String DML = sb.toString();

        connection.execute(DML, true);

        return true;
    }

    /**
     * Closes the connection if this table owns it.
     */
    public final void close() throws Exception {

        if (!ownsConnection) {
            return;
        }

        if (connection != null) {
            Message.print("SQLTable", "Closing the connection to table '" + tableName + "'");
            connection.close();
            connection = null;
        }
    }

    /**
     * Tries to removes a table.
     * <p/>
     * If does nothing if the table does not exist in the RDBMS.
     */
    public static void dropSQLTable(final DatabaseConnection connection, final String tableName) throws Exception {

        if (!SQLUtil.tableExists(connection, tableName)) {
            return;
        }
        connection.execute("DROP TABLE " + tableName, true);
    }

    /**
     * Creates a new table.
     * <p/>
     * If the table exists, it is removed then created again.
     *
     * @param connection database connection
     * @param ownsConnection whether the returned table closes the connection
     * @param tableName table to create
     * @param cDef the definition of each field
     * @throws Exception if an error occured
     */
    public static SQLTable createSQLTable(final DatabaseConnection connection, final boolean ownsConnection, final String tableName,
                                          final ColumnDefinition[] cDef) throws Exception {

        /*
         * Drop the table if it already exist.
         */
        dropSQLTable(connection, tableName);

        /*
         * Is Microsoft Access the underlying database ?
         */
        String dbName = connection.getDatabaseProductName();
        boolean isAccess = dbName.toLowerCase().indexOf("access") >= 0;

        Message.print("SQLTable", "Database name is '" + dbName + "'");
        Message.print("SQLTable", "Microsoft Access ? " + isAccess);

        /*
         * Create the table.
         */
        StringBuilder sb = new StringBuilder();

        sb.append("CREATE TABLE ");
        sb.append(tableName);
        sb.append(" (");

        for (int i = 0; i < cDef.length; i++) {
            if (i > 0) {
                sb.append(',');
            }

            sb.append(cDef[i].getName());
            sb.append(' ');

            int type = cDef[i].getType();
            int length = cDef[i].getLength();

            if (isAccess) {
                Message.printDebug("SQLTable", cDef[i].getName() + " type " + type);

                switch (type) {
                    case 2:
                        sb.append("INTEGER");
                        break;

                    case 3:
                        sb.append("INTEGER");
                        break;

                    case 4:
                        sb.append("LONG");
                        break;

                    case 5:
                        sb.append("TEXT(20)");
                        break;

                    case 6:
                        sb.append("SINGLE");
                        break;

                    case 7:
                        sb.append("DOUBLE");
                        break;

                    case 8:
                        sb.append("TEXT(" + length + ")");
                        break;

                    case 9:
                        sb.append("DATETIME");
                        break;

                    case 10:
                        sb.append("DATETIME");
                        break;

                    default:
                        throw new RuntimeException("SQLTable : Illegal field type " + type);
                }
            }

            else {
                switch (type) {
                    case 2:
                        sb.append("SMALLINT");
                        break;

                    case 3:
                        sb.append("SMALLINT");
                        break;

                    case 4:
                        sb.append("INTEGER");
                        break;

                    case 5:
                        sb.append("BIGINT");
                        break;

                    case 6:
                        sb.append("FLOAT");
                        break;

                    case 7:
                        sb.append("DOUBLE PRECISION");
                        break;

                    case 8:
                        sb.append("VARCHAR(" + length + ")");
                        break;

                    case 9:
                        sb.append("DATE");
                        break;

                    case 10:
                        sb.append("TIMESTAMP");
                        break;

                    default:
                        throw new RuntimeException("SQLTable : Illegal field type " + type);
                }
            }
        }

        sb.append(')');

        Message.printDebug("SQLTable", "DML: " + sb);

        String DML = sb.toString();

        connection.execute(DML, true);

        return new SQLTable(connection, ownsConnection, tableName);
    }

    /**
     * Opens a table for reading from a 'datasourceName:tableName' name.
     *
     * @throws Exception
     */
    public static I_Table openReadDataTable(final String tableNameSyntax) throws Exception {

        int index = tableNameSyntax.indexOf(':');

        if (index < 0) {
            throw new RuntimeException("SQLTable : Table name '" + tableNameSyntax
                    + "' should comply to 'datasourceName:tableName' syntax");
        }

        String connectionString = tableNameSyntax.substring(0, index);
        String tableName = tableNameSyntax.substring(index + 1);

        DatabaseConnection connection = ConnectionManager.openShared(connectionString);

        return new SQLTable(connection, false, tableName);
    }

    /**
     * Creates a table for writing from a 'datasourceName:tableName' name.
     *
     * @throws Exception
     */
    public static I_Table openWriteDataTable(final String tableNameSyntax, final ColumnDefinition[] cDef) throws Exception {

        int index = tableNameSyntax.indexOf(':');

        if (index < 0) {
            throw new RuntimeException("SQLTable : Table name '" + tableNameSyntax
                    + "' should comply to 'datasourceName:tableName' syntax");
        }

        String connectionString = tableNameSyntax.substring(0, index);
        String tableName = tableNameSyntax.substring(index + 1);

        DatabaseConnection connection = ConnectionManager.openShared(connectionString);

        return SQLTable.createSQLTable(connection, false, tableName, cDef);
    }
}
