/*
 * Writes a two-dimensional array of strings as text rows. Cells in a row are joined by a one-byte
 * separator, and each row ends with CR LF. Each cell character is escaped with a backslash,
 * written as is, or dropped with a logged message, so only printable ASCII bytes reach the stream.
 * writeFile opens a buffered file stream and hands it to write, which does all the encoding.
 */
package com.torvibex.toolx.datatable.ascii;

import com.torvibex.tool.io.TrackedFileOutputStream;
import com.torvibex.tool.message.Message;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class ASCIITableWriter
{
    public static void write (
        final OutputStream out,
        final String source,
        final byte fieldSeparator,
        final String[][] table)
        throws IOException
    {
        final int len1 = table.length;

        // Masking maps a negative byte into 0..255. For example, (byte)0xA7 becomes 167, and
        // out.write(int) then sends that same low byte.
        final int fieldSeparatorInt = fieldSeparator & 0xFF;

        for (int i = 0; i < len1; i++)
        {
            final String[] row = table[i];
            final int len2 = row.length;

            for (int j = 0; j < len2; j++)
            {
                // A separator goes before every cell except the first, so a row of three cells
                // gets two separators and a row with no cells gets only CR LF.
                if (j > 0)
                {
                    out.write (fieldSeparatorInt);
                }

                // Each cell must be non-null, since length() is called on it directly.
                final String s = row [j];
                final int len3 = s.length ();

                // Escape line breaks, tabs, backslashes and the separator;
                // control and non-ASCII characters are skipped.
                for (int k = 0; k < len3; k++)
                {
                    final char cc = s.charAt (k);
                    final int c = cc;
                    if (c == '\n')
                    {
                        out.write ('\\');
                        out.write ('n');
                    }
                    else if (c == '\r')
                    {
                        out.write ('\\');
                        out.write ('r');
                    }
                    else if (c == '\t')
                    {
                        out.write ('\\');
                        out.write ('t');
                    }
                    else if (c == '\\')
                    {
                        out.write ('\\');
                        out.write (c);
                    }
                    else if (c == fieldSeparatorInt)
                    {
                        out.write ('\\');
                        out.write (c);
                    }
                    else if (c < 32)
                    {
                        Message.print (
                            "ASCIITableWriter",
                            "Not writing ASCII control character #" + c);
                    }
                    else if (c > 127)
                    {
                        Message.print (
                            "ASCIITableWriter",
                            "Not writing non-ASCII character #" + c);
                    }
                    else
                    {
                        out.write (c);
                    }
                }
            }

            // Every row, the last one included, ends with CR LF, and an empty table writes
            // nothing.
            out.write ('\r');
            out.write ('\n');
        }
    }

    public static void writeFile (
        final String fileName,
        final byte fieldSeparator,
        final String[][] table)
        throws IOException
    {
        final BufferedOutputStream out =
            new BufferedOutputStream (
            new TrackedFileOutputStream (fileName),
            4096);

        // The finally block closes the buffered stream, which flushes the 4096-byte buffer and
        // closes the file stream even when write throws.
        try
        {
            write (out, fileName, fieldSeparator, table);
        }
        finally
        {
            out.close ();
        }
    }
}
