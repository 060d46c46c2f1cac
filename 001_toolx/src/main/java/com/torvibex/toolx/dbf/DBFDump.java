/*
 * A command-line tool that writes a readable text dump of one DBF file. It prints the header
 * values first, then one line per field descriptor, then every record as a zero-padded index
 * followed by its comma-separated field values. main checks the two required arguments,
 * initialises the runtime through Start and calls dump. dump opens the output file and then the
 * DBFFile, reads each record by index, and closes the two in reverse order.
 */
package com.torvibex.toolx.dbf;

import com.torvibex.tool.argument.Arguments;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.start.Start;

import java.io.BufferedOutputStream;
import java.io.PrintStream;

/**
 * Dump the content of a DBF file to a Stream.
 */
public final class DBFDump {
    /**
     * Main method invoked from the command line.
     * @param args Command line arguments.
     */
    public static void main(String[] args) {
        try {
            Arguments arguments = new Arguments(args);
            // Missing arguments end the process with status 2 before Start.init runs; an error
            // during the dump ends it with status 1, and success ends it with status 0.
            if(!arguments.has("dbf")) {
                System.out.println("Expected parameter '-dbf:filename'");
                System.exit(2);
            }
            if(!arguments.has("targetfile")) {
                System.out.println("Expected parameter '-targetfile:filename'");
                System.exit(2);
            }
            Start.init(arguments);

            DBFDump.dump(arguments.getValue("dbf"), arguments.getValue("targetfile"));

            Start.exit(0);
        } catch(Exception e) {
            Message.printError("DBFDump", e, "Error while running application");
            Start.exit(1);
        }
    }

    /**
     * Dump the contents of the specified DBF file into a stream.
     * @param dbfFilePath File path of the DBF file to dump.
     * @param outputStreamPath File path of the file the dump data must be written to.
     * @throws Exception Thrown if any error occurs.
     */
    public static void dump(String dbfFilePath, String outputStreamPath) throws Exception {
        // Output is buffered in 4096-byte blocks; the outer finally closes the PrintStream, which
        // flushes it, even when the DBF file cannot be opened.
        PrintStream out = new PrintStream(new BufferedOutputStream(FileSystem.openOutputStream(outputStreamPath), 4096));
        try {
            DBFFile dbf = new DBFFile(dbfFilePath);
            try {
                DBFHeader header = dbf.getHeader();

                out.println("DBF file     : '"+dbfFilePath+"'");
                // Only the low seven bits of the first header byte are printed as the version.
                out.println("DBF Version  : "+(header.getHeaderBytes()[0] & 0x7F));
                // The update date prints as 1900 plus byte 1, then bytes 2 and 3, joined with
                // dots.
                out.println("Last update  : "+(1900+header.getHeaderBytes()[1])+"."+header.getHeaderBytes()[2]+"."+header.getHeaderBytes()[3]);
                out.println("Header size  : "+header.getHeaderBytes().length);
                out.println("Record count : "+header.getRecordCount());
                out.println("Record size  : "+header.getRecordSize());
                out.println("Field count  : "+header.getFieldCount());
                int fieldIndex;
                DBFFieldDescriptor fieldDescriptor;
                for(fieldIndex=0; fieldIndex<header.getFieldCount(); fieldIndex++) {
                    fieldDescriptor = header.getFieldDescriptor(fieldIndex);
                    out.println(fieldIndex+": '"+fieldDescriptor.getName()+"', type '"+(char)fieldDescriptor.getType()+"', length "+fieldDescriptor.getLength()+", decimals "+fieldDescriptor.getDecimalCount());
                }

                DBFRecord record;
                // fieldIndex is reused here as a digit counter. The loop multiplies temp by ten
                // until it reaches the record count: 250 records gives 1, 10, 100, 1000 and so 3
                // digits, so index 7 prints as 007. Exactly 100 records gives 2 digits, enough for
                // the last index, 99.
                fieldIndex = 0;
                int temp = 1;
                while(temp < header.getRecordCount()) {
                    temp = temp*10;
                    fieldIndex++;
                }
                final int recordCountDigits = fieldIndex;
                out.println("The records :");
                for(int recordIndex=0; recordIndex<header.getRecordCount(); recordIndex++) {
                    record = dbf.readRecord(recordIndex);
                    String s = ""+recordIndex;
                    while(s.length() < recordCountDigits) {
                        s = "0"+s;
                    }
                    out.print(s+":");
                    DBFField field;
                    for(fieldIndex=0; fieldIndex<header.getFieldCount(); fieldIndex++) {
                        if(fieldIndex > 0) {
                            out.print(",");
                        }
                        field = record.getField(fieldIndex);
                        fieldDescriptor = field.getDescriptor();
                        // Values of types B, C, G and M are wrapped in single quotes; values of
                        // other types print bare.
                        final boolean singleQuote = fieldDescriptor.getType() == 'B' || fieldDescriptor.getType() == 'C' || fieldDescriptor.getType() == 'G' || fieldDescriptor.getType() == 'M';
                        if(singleQuote) {
                            out.print("'");
                        }
                        s = field.getStringValue();
                        out.print(s);
                        if(singleQuote) {
                            out.print("'");
                        }
                        // Each value is padded with spaces up to the field's declared length so
                        // columns line up between records. The quotes are not counted, and a value
                        // already that long or longer gets no padding.
                        temp = fieldDescriptor.getLength()-s.length();
                        if(temp > 0) {
                            for(int i=0; i<temp; i++) {
                                out.print(" ");
                            }
                        }
                    }
                    out.println();
                }
            } finally {
                // The DBF file is closed first because it was opened inside the output stream's
                // try block.
                dbf.close();
            }
        } finally {
            out.close();
        }
    }
}
