package com.torvibex.toolx.datatable.dbf;

import com.torvibex.tool.message.Message;
import com.torvibex.tool.pattern.Pattern;
import com.torvibex.tool.table.ColumnDefinition;
import com.torvibex.tool.table.ColumnFilter;
import com.torvibex.tool.table.I_QueryResult;
import com.torvibex.tool.table.I_Table;
import com.torvibex.tool.table.RecordList;
import com.torvibex.tool.table.RowFilter;
import com.torvibex.toolx.datatable.BufferedQueryResult;
import com.torvibex.toolx.datatable.FieldIndexSet;
import com.torvibex.toolx.dbf.DBFField;
import com.torvibex.toolx.dbf.DBFFieldCharacter;
import com.torvibex.toolx.dbf.DBFFieldDate;
import com.torvibex.toolx.dbf.DBFFieldDescriptor;
import com.torvibex.toolx.dbf.DBFFieldFloating;
import com.torvibex.toolx.dbf.DBFFieldFormat;
import com.torvibex.toolx.dbf.DBFFieldNumeric;
import com.torvibex.toolx.dbf.DBFFile;
import com.torvibex.toolx.dbf.DBFHeader;
import com.torvibex.toolx.dbf.DBFRecord;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * This is an implementation of the I_Table interface using a DBFFile.
 *
 * Note that it determines the column types based on the field types in
 * the file. This may result in fields that have been declared to be
 * integer to actually return doubles.
 */
public class DBFTable implements I_Table {

    /**
     * The name of the Table. Actually this is the 
     * table filename at the moment
     */
    private String tableName;

    /**
     * The DBFFile (all dbf data for a table are here).
     */
    private DBFFile dbfFile;

    /**
     * Columns types.
     */
    private int[] columnTypes;

    /**
     * The field indexes.
     */
    private FieldIndexSet indexes;

    /**
     * Constructor (for an open)
     * @param tableName
     * @throws Exception
     */
    public DBFTable (String tableName) throws Exception {
        // Opens the existing file at this path; the name is kept exactly as given so getTableName
        // returns it unchanged.
        this.tableName = tableName;
        dbfFile = new DBFFile (tableName); //open
    }

    /**
     * Constructor (for an create)
     * @param tableName
     * @param dbfFile
     * @throws Exception
     */
    public DBFTable (String tableName, DBFFile dbfFile) throws Exception
    {
        this.tableName = tableName;
        this.dbfFile = dbfFile;
    }

    /**
     * Create a DBF file with an explicit version number.
     *
     * @param version  the DBF version to use.
     * @param pathname  where to create the DBF file.
     * @param coldefs  the columns that are to be defined.
     * @return
     *  a  DBFTable for the new table.
     * @throws Exception 
     *  if the table cannot be created
     */
    public static DBFTable createDBFTable(
            int version,
            String pathname,
            ColumnDefinition[] coldefs)
    throws Exception {
      // Distill the column definitions into arrays.
      String[] names = new String[coldefs.length];
      byte[] dbfColTypes = new byte[coldefs.length];
      int[] lengths = new int[coldefs.length];
      int[] decimalCounts = new int[coldefs.length];
      for (int i = 0; i < coldefs.length; ++i) {
        names[i] = coldefs[i].getName();
        // Names are cut to their first 11 characters, e.g. "STATION_NAME_LONG" becomes
        // "STATION_NAM"; indexOfField cuts lookups the same way so the full name still finds the
        // column.
        if (names[i].length()>11) {
          names[i] = names[i].substring(0,11);
        }
        boolean gotFmt = false;
        DBFFieldFormat fmt;
        // A recognised format string sets type, width and decimals together; a null format or a
        // null result from fromFormatString falls back to the per-type defaults below.
        if (coldefs[i].getFormat()!=null) {
          fmt = DBFFieldFormat.fromFormatString(coldefs[i].getFormat());
          if (fmt!=null) {
              dbfColTypes[i] = fmt.getType();
              lengths[i] = fmt.getLength();
              decimalCounts[i] = fmt.getDecimalCount();
              gotFmt = true;
          } //if
        } //if
        if (!gotFmt) {
          // toDbfType throws for any type outside 2 to 10, so the default branch of the width
          // switch is reached only for the same types.
          dbfColTypes[i] = toDbfType(coldefs[i].getType());
          // Default field widths per column type
          switch (coldefs[i].getType()) {
            // Type 2 (read back as byte) gets width 4, enough for "-128".
            case 2:
                lengths[i] = 4;
                break;
            // Type 3 (short) gets width 6, enough for "-32768".
            case 3:
                lengths[i] = 6;
                break;
            // Type 4 (integer) gets width 11, enough for "-2147483648".
            case 4:
                lengths[i] = 11;
                break;
              // Type 5 (long) gets width 20, enough for "-9223372036854775808".
              case 5:
                lengths[i] = 20;
                break;
              // Types 6 and 7 also get width 20; their 3 decimals are set in the next switch.
              case 6:
                lengths[i] = 20;
                break;
              case 7:
                lengths[i] = 20;
                break;
            // String width comes from the column definition, clamped to 1..254: 300 becomes 254,
            // and 0 or a negative length becomes 1.
            case 8:
              int defaultWidth = coldefs[i].getLength();
              if (defaultWidth>0) {
                if (defaultWidth>254) {
                  defaultWidth = 254;
                }
              } else {
                defaultWidth = 1;
              }
              lengths[i] = defaultWidth;
              break;
            // Width 8 matches the "yyyyMMdd" text that dateFormat writes.
            case 9:
              lengths[i] = 8;
              break;
            // Width 19 matches "yyyy-MM-dd HH:mm:ss", the text written for a Date in a character
            // field.
            case 10:
              lengths[i] = 19;
              break;
            default:
              throw new RuntimeException (
                  "DBFTable : Unsupported field type "+coldefs[i].getType());
          }
          // Only types 6 and 7 carry decimals, so they are the ones read back as double.
          switch (coldefs[i].getType()) {
            case 6:
              decimalCounts[i] = 3;
              break;
            case 7:
              decimalCounts[i] = 3;
              break;
            default:
              decimalCounts[i] = 0;
          }
        } //if
        // Version 3 files store floating-point ('F') fields as numeric ('N')
        if (dbfColTypes[i]==70 && version==3) {
          // This also replaces any width and decimals taken from a format string: an 'F' field of
          // width 12 with 5 decimals is written as 'N' width 20 with 3 decimals.
          dbfColTypes[i] = 78;
          lengths[i] = 20;
          decimalCounts[i] = 3;
          Message.print("DBFTable",
              "Saving field '"+names[i]+"' as fixed-decimal-point value");
        }
      } //for
      // Create the new DBFFile.
      DBFFile dbf = new DBFFile(pathname,
          version, names, dbfColTypes, lengths, decimalCounts);
      // Return a DBFTable for it.
      return new DBFTable(pathname,dbf);
    } //createDBFTable

    /**
     * Create a DBF file. This implementation creates version 03 DBF files
     * unless a column maps to a floating-point DBF field, in which case
     * version 04 is used.
     *
     * @param pathname  where to create the DBF file.
     * @param coldefs  the columns that are to be defined.
     * @return
     *   a DBFTable for the new data table.
     * @throws Exception 
     *   if the table could not be created
     */
    public static DBFTable createDBFTable (String pathname,
        ColumnDefinition[] coldefs) throws Exception {
        int version = 3;
        // toDbfType throws on an unsupported type, so such a column fails here before any file is
        // created.
        for (int i = 0; i < coldefs.length; ) {
            if (toDbfType(coldefs[i++].getType()) == 70)
              version = 4;
        } //for it
        return (createDBFTable(version, pathname, coldefs));
    } //createDBFTable

    /**
     * Convert a column type to a DBF type code
     * ('N' = 78, 'C' = 67, 'D' = 68).
     *
     * @param type A type code.
     * @return the  converted type.
     */
    private static byte toDbfType (int type) {
        // Types 2 to 5 become numeric 'N', 6 and 7 floating 'F' (stored as 'N' in version 3);
        // 8 and 10 both become character 'C', so a date-time
        // column is stored as text and reads back as a string column.
        switch (type) {
          case 2:
            return 78;
          case 3:
            return 78;
          case 4:
            return 78;
          case 5:
            return 78;
          case 6:
            return 70;
          case 7:
            return 70;
          case 8:
            return 67;
          case 9:
            return 68;
          case 10:
            return 67;
          default:
          throw new RuntimeException ("DBFTable : Unsupported field type "+type);
        }
    } //toDbfType

  /**
   * Creates a date format.
   *
   * @return  the date format.
   */
  private static SimpleDateFormat dateFormat() {
    // A new instance per call, because SimpleDateFormat holds mutable state and is not
    // thread-safe; parsing and formatting use the JVM default time zone.
    return new SimpleDateFormat("yyyyMMdd");
  }
  
  /**
   * Creates a date-time format.
   *
   * @return  the date-time format.
   */
  private static SimpleDateFormat dateTimeFormat() {
    return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
  }
  
    /**
     * Set up indexes for the records.
     * This should be called immediately after opening an existing DBFTable,
     * or before adding any records to an empty one.
     * @param columns
     * @throws Exception
     */
    public void setIndexes (int[] columns) throws Exception {
        // Passing null drops the indexes, which insert requires.
        if (columns==null) {
            indexes = null;
            return;
        }
        // The index set covers only the records present now; rows appended later would not be in
        // it, which is why insert refuses to run while indexes exist.
        indexes = new FieldIndexSet (this,
            dbfFile.getHeader().getRecordCount(), columns);
    } //setIndexes
    
    // +--------------------------------------------+
    // | Routines that must be implemented by I_Table |
    // +--------------------------------------------+
    /**
     *  Gets the table name.
     *
     * @return  The table's name (which may be a filename).
     */
    public String getTableName() {
      return tableName;    
    } //getTableName
    
    /**
     * Remove all rows in the table. Not implemented.
     */
    public void removeAll() throws Exception {
        throw new RuntimeException ("DBFTable : Not yet implemented");
    } //removeAll
    
    /**
     * Remove rows that match a filter. Not implemented.
     * @param filter
     * @throws Exception
     */
    public void remove (RowFilter filter) throws Exception {
        throw new RuntimeException ("DBFTable : Not yet implemented");
    } //remove

    /**
     * Insert one record into the table.
     */
    public void insert (Object[] values) throws Exception {
            // Allow multiple records to be written, making sure that indexes
            // are not used (they should be created when the insertions are
            // made).
            if (indexes!=null) {
                // Indexes must be cleared with setIndexes(null) before inserting and set again
                // afterwards.
                throw new RuntimeException ("DBFTable : "+
                    "The indexes on the table should be removed before and "+
                    "set after insertion of a number of records");
            }
            // Add a single record.
            DBFRecord rec = dbfFile.createEmptyRecord();
            // Values are matched to fields by position and must hold at least one entry per field;
            // any extra entries are ignored.
            int nFields = dbfFile.getHeader().getFieldCount();          
            for (int i=0;i<nFields;i++) {
                DBFField field = rec.getField(i);
                Object value = values[i];
                // A null value leaves the field as createEmptyRecord made it.
                if (value!=null) {
                    if (field instanceof DBFFieldNumeric) {
                        DBFFieldNumeric fnum = (DBFFieldNumeric)field;
                        // The value is written as its string form, e.g. Integer 42 gives "42" and
                        // Double 1.5 gives "1.5".
                        fnum.setValue (value+"");                        
                    } else if (field instanceof DBFFieldFloating) {
                        DBFFieldFloating ffloat = (DBFFieldFloating)field;
                        ffloat.setValue (value+"");
                    } else if (field instanceof DBFFieldCharacter) {
                        DBFFieldCharacter fchar = (DBFFieldCharacter)field;
                        // A Date in a character field is written as "yyyy-MM-dd HH:mm:ss", 19
                        // characters, the width given to type 10 columns.
                        if (value instanceof Date) {
                            fchar.setValue(dateTimeFormat().format((Date)value));
                        } else {
                            fchar.setValue(value+"");
                        }
                    } else if (field instanceof DBFFieldDate) {
                        DBFFieldDate fdate = (DBFFieldDate)field;
                        // Any non-null value here must be a Date, or the cast throws
                        // ClassCastException.
                        Date dateValue = (Date)value;
                        fdate.setValue(dateFormat().format(dateValue));
                    }
                }
            }                               
            // Each insert appends one record at the end of the file.
            dbfFile.appendRecord (rec);
            
    } //insert

    /**
     * Prepare an insert, returning an object
     * which can be used for a sequence of inserts.
     * @return object for inserts (always null)
     * @throws Exception
     */
    public Object prepareInsert ( ) throws Exception {
        return null;
    } //prepareInsert

    /**
     * Insert a single record into the table, using an
     * object prepared earlier.
     * @param prep prepared object
     * @param values values
     * @throws Exception
     */
    public void insertPrepared (Object prep, Object[] values) throws Exception {
        insert(values);
    } //insertPrepared

    /**
     * Close a series of inserts.
     * @param prep object to destroy
     * @throws Exception
     */
    public void closeInsertPreparation (Object prep) throws Exception {
    } //closeInsertPreparation

    /**
    * Get a value for a specific name
    *
    * @param names names
    * @param values values for names
    * @param name name to look for
    * @return value
    */
   private static Object valueForName (String[] names, Object[] values, String name) {
     // Names match case-insensitively, cut to 11 characters as the field names are, the first
     // match wins, and a missing name gives null.
     for (int i = 0; i < names.length; i++) {
       if ((names[i].length() > 11 ? names[i].substring(0, 11) : names[i]).equalsIgnoreCase(name)) {
         return values[i];
       } //if
     } //for
     return null;
   } //valueForName

  /**
   * Insert one record into the table, matching names to the table columns.
   *
   *<p>This version goes through the table columns creating a row
   *  but only performs one insert.
   *@param datasetNames names
   *@param values values corresponding to the names
   *@param geometryNames geometry names (not used)
   *@return
   *   always null
   *@throws Exception if the insert fails
   */
  public Object[] insert2 (String[] datasetNames,
            Object[] values, String[] geometryNames) throws Exception {
    // Names and values are paired by position, so both arrays must be the same length.
    if (datasetNames.length!=values.length) {
      throw new IllegalArgumentException ("DBFTable : "+
            "The number of names "+datasetNames.length+" "+
            "does not match the number of values "+values.length)  ;
    }
    ColumnDefinition[] tblCds = getColumnDefinitions();
    Object[] row = new Object[tblCds.length];
    // Table columns with no matching name get null and stay empty; names that match no column are
    // ignored.
    for (int i=0;i<tblCds.length;i++) {
      Object value = valueForName(datasetNames,values,tblCds[i].getName());
      row[i] = value;
    }
    insert(row);
    return null;
  } //insert2


  /**
   * Prepare an insert, returning an object
   * which can be used for a sequence of inserts.
   * @param columnNames column names
   * @param geometryNames geometry names or null
   * @return object for inserts
   * @throws Exception of a failure occurs
   */
  public Object prepareInsert2 (String[] columnNames,
         String[] geometryNames) throws Exception {
    // Slot 0 holds the column names and slot 1 the geometry names; insertPrepared2 reads them back
    // in that order.
    Object[] ctx = new Object[2];
    ctx[0] = columnNames;
    ctx[1] = geometryNames;
    return ctx;
  } //prepareInsert2

  /**
   * Insert a block of information into the table, using an
   * object prepared earlier.
   *
   *<p>Here names/values pairs are given so that the columns can be matched with the database regardless of order.
   * @param prep object from prepareInsert2
   * @param values values to insert
   * @return the result of insert2 (always null)
   * @throws Exception on failure of the insert
   */
  public Object[] insertPrepared2 (Object prep, Object[] values)
        throws Exception {
    // The prep object must be the array built by prepareInsert2.
    Object[] parameters = (Object[])prep;
    String[] names = (String[])parameters[0];
    String[] geometryNames = (String[])parameters[1];
    return insert2(names,values,geometryNames);
  } //insertPrepared2

  /**
   * Close the insert prep.
   *@param context
   */
  public void closeInsertPreparation2 (Object context) throws Exception {
    return;
  } //closeInsertPreparation2
    
    /**
     * Write rows that match a filter. Not implemented.
     * @param names
     * @param filter
     * @throws Exception
     */
    public void update (String[] names, Object[] values, RowFilter filter)
    throws Exception {
        throw new RuntimeException ("DBFTable : Not yet implemented");
    } //update


    /**
     * The column type codes derived from the DBF field types:
     * fields with decimals or floating-point ('F' = 70) fields give 7,
     * character ('C' = 67) fields give 8, date ('D' = 68) fields give 9,
     * numeric ('N' = 78) fields give 5, 4, 3 or 2 depending on their
     * width, and any other field gives 1.
     */
    private int[] columnTypes () {

        // If they haven't been calculated, do so.
        if (this.columnTypes == null) {

            // Get a list of the fields.
            DBFHeader header = this.dbfFile.getHeader();
            // The types are computed once and cached, treating the header's field list as fixed
            // for the life of this table.
            int countOfColumns = header.getFieldCount();

            // Create an array to hold the field types
            this.columnTypes = new int[countOfColumns];

            // For each field, set the type.
            for (int col = 0; col < countOfColumns; ++col) {

                // Get a descriptor for this column.
                DBFFieldDescriptor descriptor = header.getFieldDescriptor(col);

                // What type of column is this?
                byte dataType = descriptor.getType();

                // How wide is the column?
                int fieldLength = descriptor.getLength();

                // How many fraction digits does it have?
                int fracDigits = descriptor.getDecimalCount();

                // A field with fractional digits is read as a double.
                if (fracDigits > 0) {
                    // Decimals are checked before the field type, so an 'N' field of width 10 with
                    // 2 decimals gives 7, while the same field with 0 decimals gives 5.
                    this.columnTypes[col] = 7;
                    continue;
                }//if

                // An 'F' field gives 7 even when it has no decimals.
                if (dataType == 70) {
                    this.columnTypes[col] = 7;
                    continue;
                    } else
                    if (dataType == 67) {
                        this.columnTypes[col] = 8;
                        continue;
                    } else
                    if (dataType == 68) {
                        this.columnTypes[col] = 9;
                        continue;
                    } else
                // this == NUMERIC data type
                if (dataType == 78) {
                    // determine the number's capacity by the size of
                    // the field.
                    if (fieldLength > 9) {
                            // Width 10 or more gives 5, widths 5 to 9 give 4, widths 3 and 4 give
                            // 3, and widths 1 and 2 give 2; so a type 4 column written with width
                            // 11 reads back as 5, and a type 2 column with width 4 reads back as
                            // 3.
                            this.columnTypes[col] = 5;
                    }
                    else if (fieldLength > 4) {
                            this.columnTypes[col] = 4;
                    }
                    else if (fieldLength > 2) {
                            this.columnTypes[col] = 3;
                    }
                    else {
                            this.columnTypes[col] = 2;
                    }
                    // all other types
                } else {
                  // readValue returns null for type 1.
                  this.columnTypes[col] = 1;
                }
            }//for
        }//if

        // Return the array of column types that have been calculated.
        return (this.columnTypes);
    } //columnTypes

    /**
     * Get column definitions for the table.
     *
     * @return the column definitions
     * @exception Exception if the table cannot be interrogated
     */
    @Override
    public ColumnDefinition[] getColumnDefinitions( ) throws Exception {
      // Columns types
      int[] types = columnTypes();
      // Get a list of the fields.
      DBFHeader header = this.dbfFile.getHeader();
      int countOfColumns = header.getFieldCount();
      ColumnDefinition[] coldefs = new ColumnDefinition[countOfColumns];
      for (int i = 0; i < coldefs.length; ++i) {
        // Get a descriptor for this column.
        DBFFieldDescriptor descriptor = header.getFieldDescriptor(i);
        String columnName = descriptor.getName();
        // Only string columns carry a width
        int width = 0;
        if (types[i]==8) {
          width = descriptor.getLength();
        }
        coldefs[i] = new ColumnDefinition(columnName, types[i], width);
      } //for it
      // Return the column definitions.
      return coldefs;
    } //getColumnDefinitions

    /**
     * Get the column definition for a column.
     * @param columnName - The column name.
     * @return the ColumnDefinition, or null if the column does not exist
     */
    public ColumnDefinition getColumnDefinition( String columnName )
       throws Exception {
        // Get the index of the named column.
        int index;
        // An unknown name gives null here, whereas requireFieldIndex throws.
        if ((index = this.indexOfField(columnName))<0) {
            return null;
        }
        // Get the column description for this index.
        DBFFieldDescriptor descriptor =
              this.dbfFile.getHeader().getFieldDescriptor(index);
        String fieldName = descriptor.getName();
        int width = 0;
        int types[] = this.columnTypes();
        if (types[index]==8) {
          width = descriptor.getLength();
        } //if
        ColumnDefinition cd = new ColumnDefinition(fieldName,
              this.columnTypes()[index],width);
        return cd;
    } //getColumnDefinition

    /**
     * Gets the index of the field that matches the name
     * given.
     * <p>
     * Searches through all the field names returned by a header,
     * checking to see if they match the field name passed as an
     * argument.   Returns the index if a match is found.   Failure
     * is indicated by a return value of -1.
     * @param  fieldName the name of the field.
     * @return the index of the field matching the name.
     *          Returns -1 if the field name is not found.
     */
    private int indexOfField (String fieldName) {

            // If the string is longer than 11 characters, trim it.
            if (fieldName.length() > 11) {
                    // This matches the 11-character cut applied when the table was created.
                    fieldName = fieldName.substring(0, 11);
            }//if

        // Get a dbfheader object.
        DBFHeader localHeader = this.dbfFile.getHeader();

        // Get the number of fields in the dbf file.
        int fieldCount = localHeader.getFieldCount();

        // Comparison ignores case, and the first matching field is returned.
        for (int i = 0; i < fieldCount; ++i) {

            // Get a descriptor object.
            DBFFieldDescriptor descriptor =
                localHeader.getFieldDescriptor(i);

            // Retrieve the field's name.
            String readFieldName = descriptor.getName();

            // Compare it to the desired field name.
            if ((fieldName.equalsIgnoreCase(readFieldName))) {

                    // Return the current field index.
                    return i;
            }//if
        }//for

        // Return -1 because no field matching the fieldname was found.
        return -1;
    } //indexOfField

    /**
     * Find the index of a column.
     * @param columnName the name of the column.
     * @return the index of the column
     * @throws RuntimeException if the index could not be found
     */
    private int requireFieldIndex (String columnName) {
        int index;
        // The message names both the column and the file.
        if ((index = indexOfField(columnName))<0)
            throw new RuntimeException ("DBFTable : "+
                "Unable to find field name '"+columnName+"' "+
                "in DBF file '"+dbfFile.getFileName()+"'");
        return index;
    } //requireFieldIndex

    /**
     * Prepare a list of indexes for the column specified
     * in the column filter.
     * @param columns columns to get
     * @return column indexes
     */
    private int[] columnIndexes (ColumnFilter columns) {
        // Retrieve all columns if no column filter is given.
        if (columns==null) {
            // With no filter every field is returned, in file order.
            int count = dbfFile.getHeader().getFieldCount();
            int[] result = new int[count];
            for (int i=0;i<count;i++) result[i] = i;
            return result;
        }
        // Otherwise get the columns in the specified set.
        int count = columns.getColumnNameCount();
        int[] result = new int[count];
        // Filter order is kept, and a name listed twice yields the same index twice.
        for (int i=0;i<count;i++) {
            String columnName = columns.getColumnName(i);
            result[i] = requireFieldIndex(columnName);
        }
        return result;
    } //columnIndexes

    /**
     * Retrieves the value in the field given the field type
     * of the field.
     * @param field the field from which to retrieve the value.
     * @param fieldType the data type of the field
     */
    private Object readValue (DBFField field, int fieldType) throws Exception {
        String value;

        // The field is cast to the class its type implies, so a field whose class does not match
        // its type throws ClassCastException.
        switch (fieldType) {

            case 2: // byte
                // cast here by default as a DBFFieldNumeric
                value = ((DBFFieldNumeric) field).getValue().trim();
                // Blank numeric text reads as zero of the column's type; text that cannot be
                // parsed also gives zero, with a warning.
                if (value.length()==0) return new Byte((byte)0);
                try {
                    return (new Byte(value));
                }
                catch (NumberFormatException e) {
                  Message.printWarning ("DBFTable","Cannot parse byte '"+value+"'");
                  return new Byte((byte)0);
                }

            case 3: // short
                // cast here by default as a DBFFieldNumeric
                value = ((DBFFieldNumeric) field).getValue().trim();
                if (value.length()==0) return new Short((short)0);
                try {
                    return (new Short(value));
                }
                catch (NumberFormatException e) {
                    Message.printWarning ("DBFTable","Cannot parse short '"+value+"'");
                    return new Short((short)0);
                }

            case 4: // integer
                // cast here by default as a DBFFieldNumeric
                value = ((DBFFieldNumeric) field).getValue().trim();
                if (value.length()==0) return 0;
                try {
                    return (new Integer(value));
                }
                catch (NumberFormatException e) {
                  Message.printWarning ("DBFTable","Cannot parse integer '"+value+"'");
                  return 0;
                }

            case 5: // long
                // cast here by default as a DBFFieldNumeric
                value = ((DBFFieldNumeric) field).getValue().trim();
                // Width 10 or more lands here, e.g. "12345678901" reads as a Long.
                if (value.length()==0) return 0L;
                try {
                    return (new Long(value));
                }
                catch (NumberFormatException e) {
                  Message.printWarning ("DBFTable","Cannot parse long '"+value+"'");
                  return 0L;
                }

            case 6: // float
                // Types 6 and 7 accept either a numeric 'N' or a floating 'F' field.
                value =
                    (field instanceof DBFFieldNumeric) ?
                    ((DBFFieldNumeric) field).getValue().trim() :
                    ((DBFFieldFloating) field).getValue().trim();
                if (value.length()==0) return 0.0F;
                try {
                    return (new Float(value));
                }
                catch (NumberFormatException e) {
                  Message.printWarning ("DBFTable","Cannot parse float '"+value+"'");
                  return 0.0F;
                }

            case 7: // double
                value =
                    (field instanceof DBFFieldNumeric) ?
                    ((DBFFieldNumeric) field).getValue().trim() :
                    ((DBFFieldFloating) field).getValue().trim();
                if (value.length()==0) return 0.0;
                try {
                    return (new Double(value));
                }
                catch (NumberFormatException e) {
                  Message.printWarning ("DBFTable","Cannot parse double '"+value+"'");
                  return 0.0;
                }

            case 8: // string
                // Character values are returned untrimmed, with any padding the field holds.
                value = ((DBFFieldCharacter) field).getValue();
                return value;

            case 9: // date
                value = ((DBFFieldDate) field).getValue().trim();
                // A blank or unparsable date gives null, not a default date.
                if (value.length()==0) return null;
                try {
                    return dateFormat().parse (value);
                }
                catch (ParseException pe) {
                    Message.printWarning ("DBFTable","Cannot parse date '"+value+"'");
                    return null;
                }

            case 10: // date-time
                // Date-time values are stored in character fields.
                value = ((DBFFieldCharacter) field).getValue().trim();
                if (value.length()==0) return null;
                try {
                    return dateTimeFormat ().parse (value);
                }
                catch (ParseException pe) {
                    Message.printWarning ("DBFTable","Cannot parse date-time '"+value+"'");
                    return null;
                }

            default:
                // Type 1 and any unlisted type read as null.
                return null;

        }
    } //readValue

    /**
    * Read the values in the given columns of the given record.
    * @param rec The given record.
    * @param columns Column indexes.
    * @return Values in the columns of the record.
    * @exception Exception if one is generated reading the data from the table.
     */
     final Object[] readValues (DBFRecord rec, int[] columns)
     throws Exception {
       int[] columntypes = columnTypes();
       // Column entries are field indexes in the file, and the values come back in the order of
       // columns.
       int countOfColumns = columns.length;
       Object[] values = new Object[countOfColumns];
       for (int i = 0; i < countOfColumns; i++) {
         int column = columns[i];
         DBFField field = rec.getField(column);
         values[i] = readValue(field,columntypes[column]);
       } //for
       return (values);
    }//readValues

    /**
     * Get the indexes for a row filter.
     *@param rowfilter row filter
     *@return matching column indexes
     */
    private int[] restrictionIndexes (RowFilter rowfilter) {
      // A null filter gives null, which matchesFilter treats as accepting every row.
      if (rowfilter==null) return null;
      int n = rowfilter.getRestrictionCount();
      int[] indexes = new int[n];
      for (int i=0;i<n;i++) {
        String columnName = rowfilter.getRestriction(i).getColumnName();
        indexes[i] = requireFieldIndex(columnName);
      }
      return indexes;
   } //restrictionIndexes

    /**
     * Checks if a row passes the row filter.
     * Applies to values that were read in.
     * @param rec dbf record containing the row
     * @param rowfilter filter to check
     * @param restrictionIndexes restriction indexes previously obtained
     * @return true if the record passed the row filter
     */
    final boolean matchesFilter (DBFRecord rec, RowFilter rowfilter,
                             int[] restrictionIndexes) throws Exception {
        // Restriction i is checked against the field at restrictionIndexes[i].
        if (restrictionIndexes==null) return true;
        int[] types = columnTypes();
        int count = rowfilter.getRestrictionCount();
        // Every restriction must pass; within one restriction a single allowed value is enough.
        for (int i=0;i<count;i++) {
            int col = restrictionIndexes[i];
            DBFField field = rec.getField(col);
            Object value = readValue(field,types[col]);
            Object[] values = rowfilter.getRestriction(i).getAllowedValues();
            boolean ok = false;
            Object v1 = value;
            for (int j=0;j<values.length;j++) {
                Object v2 = values[j];
                // A null value (a blank date, logical or memo field) matches only a null allowed value.
                if (v1==null) {
                  if (v2==null) {ok = true;break;}
                } else if (v2 instanceof String) {
                    String v3 = (String)v2;
                    // A String allowed value goes to Pattern.matches, with the field value's text as
                    // the first argument.
                    if (Pattern.matches(v1.toString(),v3)) {
                      ok = true;
                      break;
                    } //if
                } else {
                    // Values of the same class are compared with equals; otherwise their string
                    // forms are compared, so Long 5 matches Integer 5, but Double 5.0 ("5.0") does
                    // not match Integer 5 ("5").
                    if (v2.getClass()==v1.getClass()) {
                        if (v2.equals(v1)) {
                          ok = true;break;
                        } //if
                    } else {
                        String s1 = v2.toString();
                        String s2 = v1.toString();
                        if (s1.equals(s2)) {
                          ok = true;break;
                        } //if
                    } //if
                } //if
            } //for j
            // A restriction with no allowed values rejects every row.
            if (!ok) return false;
        } //for i
        return true;
    } //matchesFilter


    /**
     * Query for specific columns and records from the table.
     *
     *<p>Return a query result with the queried information.
     *
     *@param capabilities one of the capabilities values
     *@param columnFilter filter to apply to columns or null for no filter
     *@param rowFilter filter to apply to rows or null for no filter
     *@param sortColumns sort the results from the first to last column,
     *        or null for original order
     *@return the query results
     *@exception Exception if the query fails
     */
    @Override
    public I_QueryResult query (int capabilities,
                    ColumnFilter columnFilter, RowFilter rowFilter,
                    int[] sortColumns) throws Exception {

        // close sets dbfFile to null, so any query after close fails here.
        if (dbfFile==null) {
            throw new RuntimeException ("DBFTable : This DBF file has been closed");
        } //if

        // Get column information
        int[] columnIndexes = columnIndexes(columnFilter);
        // Column names are resolved before any record is read, so an unknown name throws up front.
        int[] restrictionIndexes = restrictionIndexes(rowFilter);
        ColumnDefinition[] columnDefinitions = getColumnDefinitions();

        // Get search columns - correct in all cases
        ColumnDefinition[] searchColumns = new ColumnDefinition[columnIndexes.length];
        for (int i=0;i<columnIndexes.length;i++) {
            // The result columns follow the order of columnIndexes, not file order.
            searchColumns[i] = columnDefinitions[columnIndexes[i]];
        }

        // Get basic information
        int recordCount = dbfFile.getHeader().getRecordCount();

        // Capabilities 0 without sorting: read the records lazily
        if (capabilities==0 && sortColumns==null) {
            // Only capability 0 without sorting reads records lazily; every other case buffers all
            // matching rows in memory.
            return new DBFQueryResult (this,
                dbfFile,recordCount,indexes,columnIndexes,searchColumns,
                rowFilter,restrictionIndexes);
        }

        // Otherwise, build an in-memory set of records
        Message.print ("DBFTable","Buffering query results");

        Message.print ("DBFTable","Checking all "+recordCount+" records");

        // Create an in-memory result
        BufferedQueryResult result = new BufferedQueryResult
            ( searchColumns, new RecordList() );

        for (int i=0;i<recordCount;i++) {
            // If there is a row filter, check to see if we can reject
            // the row using the indexes.
            if (indexes!=null && rowFilter!=null) {
                // The index can reject a row before its record is read from the file.
                if (indexes.isRejected(i,rowFilter,restrictionIndexes)) continue;
            }
            DBFRecord rec = dbfFile.readRecord(i);
            // Rows the index keeps still go through the full filter.
            if ( matchesFilter (rec,rowFilter,restrictionIndexes) ) {
                Object[] values = readValues(rec,columnIndexes);
                result.addRecord(values,capabilities);
                // Progress is printed only for matching records whose number is a multiple of
                // 1000.
                if ((i%1000)==0) Message.print("DBFTable","Checked record "+i);
            } //if
        } //for i

        Message.print ("DBFTable","Checked all "+recordCount+" records, found "+result.getRecordList().size());

        // If sorting is required, do it here.
        if (sortColumns!=null) result.getRecordList().sort(sortColumns);

        // Return the results.
        return result;
    } //query

    /**
     * Create an index on a table. Not supported.
     * @param indexName name of the index
     * @param names names of columns to index
     * @return always false
     */
    public boolean createIndex (String indexName, String[] names) throws Exception
    {
        return false;
    } //createIndex

    /**
     * Drop an index on a table. Not supported.
     * @param name name of the index to drop
     * @return always false
     */
    public boolean dropIndex (String name) throws Exception {
        return false;            
    } //dropIndex
    
    /**
     * Closes the DBF file, if it is still open.
     * @exception Exception if the file cannot be closed.
     */
    public void close () throws Exception {
      if (dbfFile==null) return;
      // The field is cleared before closing, so a second close returns early and query reports the
      // table as closed even if f.close() throws.
      DBFFile f = dbfFile;
      dbfFile = null;
      f.close();
    } //close

    /**
     * Open an existing DBF file for reading.
     * @param pathname pathname of the DBF file
     * @return the data table
     * @throws Exception if the file cannot be opened
     */
    public static I_Table openReadDataTable ( String pathname ) throws Exception {
      return new DBFTable(pathname);
    } //openReadDataTable

    /**
     * Create a DBF file with the given columns.
     * @param pathname pathname of the DBF file
     * @param tableColumns the columns for the table
     * @return the data table
     * @throws Exception if the table cannot be created
     */
    public static I_Table openWriteDataTable ( String pathname,
               ColumnDefinition[] tableColumns ) throws Exception {
      // This overload lets createDBFTable choose the version.
      return createDBFTable(pathname,tableColumns);
    } //openWriteDataTable

    /**
     * Create a DBF file with the specified version.
     *
     * @param version  the DBF version number.
     * @param pathname  the path to the dbf file.
     * @param tableColumns  the columns for the table.
     * @return
     *  the data table.
     * @throws Exception 
     *  if there is a problem creating the table.
     */
    public static I_Table openWriteDataTable ( int version, String pathname, ColumnDefinition[] tableColumns ) throws Exception {
      return DBFTable.createDBFTable(version,pathname,tableColumns);
    }
} //DBFTable
