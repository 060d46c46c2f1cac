package com.torvibex.toolx.datatable.dbf;

import com.torvibex.tool.table.ColumnDefinition;
import com.torvibex.tool.table.I_Table;
import com.torvibex.tool.table.I_TableFactory;

import java.io.File;

/**
 * Factory methods for creating DBF data tables.
 */
public class DBFTableFactory implements I_TableFactory {

  /**
   * Prefix for the pathname.
   */
  public static final String PREFIX = "DBF:";

  /**
   * Prefix for a version 03 DBF file.
   */
  public static final String PREFIX3 = "DBF3:";

  /**
   * Prefix for a version 04 DBF file.
   */
  public static final String PREFIX4 = "DBF4:";

  /**
   * Strip off the prefix of the pathname.
   *
   * @param pathname  the pathname to strip.
   * @return
   *  the pathname without the prefix, the pathname itself if it ends
   *  with ".DBF", or null otherwise.
   */
  private static String stripPrefix(String pathname) {
    // Upper case is used only for the comparison; the returned path is cut from the original, so
    // "dbf3:Data/Roads.dbf" gives "Data/Roads.dbf".
    String up = pathname.toUpperCase();
    // The three prefixes differ at the fourth character, so their order here does not matter.
    if (up.startsWith(PREFIX)) {
      return pathname.substring(PREFIX.length());
    }
    if (up.startsWith(PREFIX3)) {
      return pathname.substring(PREFIX3.length());
    }
    if (up.startsWith(PREFIX4)) {
      return pathname.substring(PREFIX4.length());
    }
    // An unprefixed path ending in ".DBF" in any case is returned whole.
    if (up.endsWith(".DBF")) {
      return pathname;
    }
    // exists, open and drop pass this result on unchecked.
    return null;
  }

  /**
   * See if this factory can handle the pathname.
   *
   *<p>Pathnames starting with "DBF:", "DBF3:" or "DBF4:" (in any case)
   * or ending with ".DBF" are accepted.
   * @param pathname pathname to check
   * @return true if the factory can handle the pathname
   */
  public boolean accepts (String pathname) {
    String path0;
    if ((path0 = stripPrefix(pathname))!=null) {
      return true;
    }
    return false;
  } //accepts

  /**
   * Checks if a table exists
   *
   * @param pathname name of the table/file
   * @return true if table exists
   */
  public boolean exists ( String pathname )
  throws Exception {
    pathname = stripPrefix(pathname);
    return (new File(pathname)).exists();
  } //exists

  /**
   * Create a data table from a DBF pathname
   *
   * @param pathname pathname by which the table data is specified
   * @return the data table
   * @exception Exception if there is a problem with the table
   */
  public I_Table open ( String pathname ) throws Exception {
    pathname = stripPrefix(pathname);
    return new DBFTable(pathname);
  } //open

  /**
   * Open a dbf table file.
   *
   * @param pathname  the name of the dbf file.
   * @param tableColumns  the column definitions (not used).
   * @return
   *  the data table.
   */
  public I_Table open(String pathname, ColumnDefinition[] tableColumns)
  throws Exception {
    // The column definitions are ignored; an existing file is opened.
    return open(pathname);
  }

  /**
   * Removes a DBF file from disk.
   *
   * @param pathname  name of the DBF file
   * @exception Exception if there is a problem with the
   *    DBF file or dropping the table
   */
  public void drop (String pathname) throws Exception {
    pathname = stripPrefix(pathname);
    File file = new File(pathname);
    if (!file.delete() && file.exists()) {
      throw new Exception("DBFTableFactory : Unable to delete table file " + pathname);
    }
  } //drop

  /**
   * Create a dbf table file.
   *
   * @param pathname the name of the dbf file.
   * @param tableColumns the column definitions.
   * @return
   *   the data table.
   */
  public I_Table create (String pathname,
        ColumnDefinition[] tableColumns) throws Exception {
    // A DBF3 prefix forces version 3; otherwise DBFTable chooses the version.
    String newPathname = stripPrefix(pathname);
    // The prefix is checked on the original pathname; "DBF:" and "DBF4:" both take the overload
    // where createDBFTable chooses the version.
    boolean isVersion3 = pathname.toUpperCase().startsWith(PREFIX3);
    return isVersion3 ? DBFTable.createDBFTable(3,newPathname,tableColumns)
      : DBFTable.createDBFTable(newPathname,tableColumns);
  } //create

} //DBFTableFactory
