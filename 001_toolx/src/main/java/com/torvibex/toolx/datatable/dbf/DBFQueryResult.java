/*
 * A forward-only cursor over the records of a DBF file that belongs to a DBFTable. next walks
 * record numbers from 0 to rowCount-1, first skipping rows the field index set rejects without
 * reading them. It then reads each remaining record and keeps it only if the table's filter
 * matches, storing the values read for the requested columns. The typed getters read that stored
 * row with 1-based column numbers, and close drops every reference.
 */
package com.torvibex.toolx.datatable.dbf;

import com.torvibex.tool.Strings;
import com.torvibex.tool.table.ColumnDefinition;
import com.torvibex.tool.table.I_QueryResult;
import com.torvibex.tool.table.RowFilter;
import com.torvibex.toolx.datatable.FieldIndexSet;
import com.torvibex.toolx.dbf.DBFFile;
import com.torvibex.toolx.dbf.DBFRecord;

import java.util.Date;

final class DBFQueryResult implements I_QueryResult
{
    private DBFTable table;

    private DBFFile file;

    private int rowCount;

    private FieldIndexSet fieldIndexSet;

    private int [] columnIndexes;

    private ColumnDefinition [] columnDefinitions;

    private RowFilter rowFilter;

    private int [] filterIndexes;

    /**
     * Starts at -1 so the first call to next examines record 0.
     */
    private int currentRow;

    /**
     * Null whenever there is no current row: before the first next, after next returned false, and
     * after close.
     */
    private Object [] rowValues;

    DBFQueryResult (
        final DBFTable table,
        final DBFFile file,
        final int rowCount,
        final FieldIndexSet fieldIndexSet,
        final int [] columnIndexes,
        final ColumnDefinition [] columnDefinitions,
        final RowFilter rowFilter,
        final int [] filterIndexes)
    {
        this.table = table;
        this.file = file;
        this.rowCount = rowCount;
        this.fieldIndexSet = fieldIndexSet;
        this.columnIndexes = columnIndexes;
        this.columnDefinitions = columnDefinitions;
        this.rowFilter = rowFilter;
        this.filterIndexes = filterIndexes;

        this.currentRow = - 1;
        this.rowValues = null;
    }

    public final ColumnDefinition [] getColumnDefinitions ()
    {
        return columnDefinitions;
    }

    @Override
    public final boolean next ()
        throws Exception
    {
        // Cleared first so a call that finds no further match returns false instead of still
        // exposing the previous row.
        rowValues = null;

        // With rowCount 3 the loop visits 0, 1 and 2. Once currentRow is 2 the test 2 < 2 fails,
        // so later calls return false at once without reading.
        while (currentRow < rowCount - 1)
        {
            currentRow ++;

            // The index check runs only when both an index set and a filter exist, and it skips a
            // row without reading its record. Rows it keeps are still tested by matchesFilter
            // below.
            if ((fieldIndexSet != null) && (rowFilter != null))
            {
                if (fieldIndexSet.isRejected (
                    currentRow, rowFilter, filterIndexes))
                {
                    continue;
                }
            }

            final DBFRecord record = file.readRecord (currentRow);

            if (table.matchesFilter (record, rowFilter, filterIndexes))
            {
                rowValues = table.readValues (record, columnIndexes);

                break;
            }
        }

        if (rowValues != null)
        {
            return true;
        }

        return false;
    }

    @Override
    public final void close ()
        throws Exception
    {
        table = null;
        file = null;
        // After close, rowCount 0 and currentRow -1 make the loop test -1 < -1 fail, so next
        // returns false without touching the nulled file.
        rowCount = 0;
        fieldIndexSet = null;
        columnIndexes = null;
        columnDefinitions = null;
        rowFilter = null;
        filterIndexes = null;

        currentRow = - 1;
        rowValues = null;
    }

    public final byte getByte (final int columnIndex)
        throws Exception
    {
        // Column numbers are 1-based. The stored value must be a Byte or the cast throws
        // ClassCastException, and calling this before a successful next throws
        // NullPointerException, as in the other getters.
        return ((Byte)rowValues [columnIndex - 1]).byteValue ();
    }

    public final short getShort (final int columnIndex)
        throws Exception
    {
        return ((Short)rowValues [columnIndex - 1]).shortValue ();
    }

    public final int getInt (final int columnIndex)
        throws Exception
    {
        return ((Integer)rowValues [columnIndex - 1]).intValue ();
    }

    public final long getLong (final int columnIndex)
        throws Exception
    {
        return ((Long)rowValues [columnIndex - 1]).longValue ();
    }

    public final float getFloat (final int columnIndex)
        throws Exception
    {
        return ((Float)rowValues [columnIndex - 1]).floatValue ();
    }

    public final double getDouble (final int columnIndex)
        throws Exception
    {
        return ((Double)rowValues [columnIndex - 1]).doubleValue ();
    }

    public final String getString (final int columnIndex)
        throws Exception
    {
        final Object o = rowValues [columnIndex - 1];

        if (o == null)
        {
            return null;
        }
        else
        {
            // A null value stays null; any other value is turned into text and passed through
            // Strings.rtrim.
            return Strings.rtrim (o.toString ());
        }
    }

    public final Date getDate (final int columnIndex)
        throws Exception
    {
        return (Date)rowValues [columnIndex - 1];
    }

    public final Date getDateTime (final int columnIndex)
        throws Exception
    {
        // Same lookup as getDate; both simply cast the stored value to Date.
        return (Date)rowValues [columnIndex - 1];
    }

    @Override
    public final Object getObject (final int columnIndex)
        throws Exception
    {
        return rowValues [columnIndex - 1];
    }

    public final Object [] getObjects ()
        throws Exception
    {
        // Returns the row array itself, so a caller that changes its elements changes what the
        // getters return until the next call to next.
        return rowValues;
    }
}
