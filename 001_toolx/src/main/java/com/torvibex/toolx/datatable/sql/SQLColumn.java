/*
 * Pairs a connection `Column` with its table `ColumnDefinition`, both fixed at construction; the
 * name it reports always comes from the `Column`.
 */
package com.torvibex.toolx.datatable.sql;

import com.torvibex.tool.connection.Column;
import com.torvibex.tool.table.ColumnDefinition;

final class SQLColumn {

    private Column column;
    private ColumnDefinition definition;



    SQLColumn (Column column, ColumnDefinition definition) {
        this.column = column;
        this.definition = definition;
    }



    final String getName () { return column.getName(); }

    final Column getColumn () { return column; }

    final ColumnDefinition getDefinition () { return definition; }

}
